/*
 * Keeps the local cache's calls table and its calls_groups and calls_connectors link tables in
 * step with sync transactions, and answers the call, note, tag and count queries that other code
 * runs against that cache. Sync work enters through handleTransaction, which stores the context
 * and payload in fields and routes by action to upsertCall, updateRating or
 * deleteCallFromTransaction. The private helpers read that stored payload, so they only work after
 * handleTransaction has set it. Inserts and updates either build values from one of two JSON
 * layouts in buildCallValues or take the fuller insertCallFromJson and updateCallFromJson path,
 * which also writes tags and link rows. The nested CallFilter turns list filter settings into a
 * WHERE fragment for queryCallsWithSearch and tells its observers when those settings change.
 */
package com.welnelor.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.callflags.TransactionHandler;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.providers.CallsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.io.File;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TransactionHandler so sync code can hand it call transactions, and the same instance
 * also serves reads. handleTransaction keeps its payload in a field that the private helpers read,
 * so one instance handles one transaction at a time.
 */
public class CallRepository implements TransactionHandler
{
    /**
     * Set by the constructor and replaced by each handleTransaction call. Every database lookup
     * and change notification goes through it, and queryCalls and queryCallsWithSearch return null
     * while it is null.
     */
    private Context                 context = null;
    /**
     * The transaction being handled, assigned only in handleTransaction. Its callId, action,
     * processed flag and transactionDetails JSON string are read by the private write helpers,
     * which must therefore not run before it is set.
     */
    private TransactionSyncPayload  payload = null;
    /**
     * Reassigned to the readable database by the query methods. The write methods declare their
     * own local db instead, so none of them depends on what this field holds.
     */
    private SQLiteDatabase          db;

    /**
     * Values of the calls.transcription_status column. setHasTranscriptionFilter matches
     * TRANSCRIPTION_COMPLETE, while setTranscriptionStatus writes whatever Integer it is given
     * without checking it against these.
     */
    public static final Integer TRANSCRIPTION_NONE = 0;
    public static final Integer TRANSCRIPTION_REQUESTED = 1;
    public static final Integer TRANSCRIPTION_COMPLETE = 2;


    /**
     * Stores only the context. The cache database is fetched from CacheDatabase.getInstance on
     * each call, so construction does no database work.
     */
    public CallRepository(Context mContext)
    {
        context = mContext;
    }

    /**
     * Looks for the tags of the contact's previous call, so that they can be copied
     * to a call that was just updated.
     *
     * @return cursor with the text and color of the tags
     */
    private Cursor queryPreviousTags(Long mCallId)
    {
        AppLogger.logStartDebug();

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // The innermost query finds the given call's contact_number. The middle query picks, among
        // calls with a lower _id and that number, the one with the latest start_at (LIMIT 1), and
        // the outer query returns that call's tags. Example: calls 5, 7 and 9 share the number
        // with start_at 100, 300 and 200. For call 10 call 7 wins, and for call 8 only 5 and 7
        // qualify, so 7 still wins. With no earlier call the cursor is empty.
        String query = "" +
                "SELECT a.text, a.color" +
                " FROM tags a" +
                " LEFT JOIN calls b on b._id = a.call_id" +
                " WHERE b._id IN (" +
                    "SELECT b._id FROM calls b " +
                    " WHERE _id < ? AND contact_number IN " +
                        "(SELECT contact_number FROM calls WHERE _id = ?) ORDER BY b.start_at DESC LIMIT 1)";

        // The id is bound twice because the statement has two placeholders: the _id bound and the
        // contact lookup. The cursor is returned open, and updateCall closes it.
        Cursor c = db.rawQuery(query, new String[]{ mCallId.toString(), mCallId.toString() });

        AppLogger.logEnd();

        return c;
    }

    /**
     * Reads call_id from the transaction JSON and deletes the call whose client_id has that value.
     * It returns 1 once the JSON parses, whatever deleteCall reports, and 0 only when parsing
     * throws.
     */
    private Long deleteCallFromTransaction()
    {
        String mClientId = "";

        try
        {
            JSONObject mContent = new JSONObject(payload.transactionDetails);

             mClientId = mContent.optString("call_id");

             if (mClientId != null)
             {
                 deleteCall(mClientId);
                 return 1L;
             }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return 0L;

    }


    /**
     *
     * Updates the call whose client_id matches the transaction, or inserts a new one
     * when none exists.
     *
     * @return the row id of the updated or inserted call, 0 if none.
     *
     */
    private Long upsertCall()
    {
        AppLogger.logStartDebug();

        Long mRowId = 0L;

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        AppLogger.debug("Searching for " + payload.callId);

        /*
         *   Check if we have a row that matches the clientId. If there is one
         *   then we should update rather than insert.
         */
        Cursor c = db.query("calls",
                new String[]
                { "_id", "client_id" },
                "client_id = ?",
                new String[] { payload.callId }, null, null, null, null);

        // Exactly one match is updated through updateCall, which gets the stored client_id.
        // Several matches are only logged and leave the row id at 0, so the caller sees the same 0
        // as for a failed write. No match inserts a new call.
        if (c.getCount() == 1)
        {
            c.moveToFirst();
            mRowId = c.getLong(c.getColumnIndex("_id"));
            String mClientId = c.getString(c.getColumnIndex("client_id"));
            AppLogger.debug("Found one existing entry so we update it, id: " + mRowId);
            updateCall(mRowId, mClientId);
        }
        else if (c.getCount() > 1)
        {
            AppLogger.error("Found more than one entry, that shouldn't ever happen?!");
        }
        else
        {
            AppLogger.debug("No entries found, will create a new one");
            mRowId = insertCall();
        }

        c.close();

        AppLogger.logEnd();

        return mRowId;
    }

    /**
     * Applies a rateCall transaction by copying an integer rating from the transaction JSON onto
     * the calls row whose client_id equals payload.callId. It returns 1 in every completed case,
     * including a missing rating key, a parse error or no matching row, which are only logged.
     */
    private Long updateRating()
    {
        AppLogger.logStartDebug();

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        ContentValues values = null;

        try
        {
            JSONObject mOriginalContent = new JSONObject(payload.transactionDetails);

            if (mOriginalContent.has("rating"))
            {
                values = new ContentValues();
                // optInt coerces the value: a numeric string such as "4" becomes 4, and a value it
                // cannot convert becomes 0.
                values.put( "rating", mOriginalContent.optInt("rating"));
            }
        }
        catch (JSONException e)
        {
            AppLogger.error("Error parsing the transaction: " + e.getMessage());
        }


        if (values != null)
        {

            int mResult;

            try
            {
                db.beginTransaction();

                mResult = db.update("calls",
                        values, "client_id = ?", new String[]
                                { payload.callId });

                // The change notification is sent inside the transaction, before it commits, and
                // it is sent even when no row matched.
                context.getApplicationContext().getContentResolver().notifyChange(
                        CallsProvider.CONTENT_URI, null);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            if (mResult == 1)
            {
                AppLogger.debug("Row was updated successfully");
            }
            else
            {
                AppLogger.error("Row was not updated although no exception was thrown");
            }

        }
        else
        {
            AppLogger.error( "Unable to update record as content values was null");

        }

        AppLogger.logEnd();

        return 1L;

    }

    /**
     *
     * Builds the cache database values of a call from the current transaction.
     *
     * @param mCallId           the client id to use when the call fields are not nested in "details".
     * @return  ContentValues   the cache database content values or null if there was an error.
     *
     */
    private ContentValues buildCallValues(String mCallId)
    {
        AppLogger.logStartDebug();

        ContentValues values = null;
        // Starts true and is cleared only after every put has succeeded. Any JSONException
        // part-way through therefore discards the partly filled values, and the method returns
        // null.
        boolean mError = true;

        try
        {
            JSONObject mTransactionDetails = new JSONObject(payload.transactionDetails);

            values = new ContentValues();
            // In the nested layout this transaction-level client_id is what gets stored. In the
            // flat layout it is replaced below by the argument, because a later put with the same
            // key overwrites the earlier one.
            values.put("client_id" , mTransactionDetails.optString("client_id"));

            /**
             * SCENARIO A: references the connector call format, where the call fields
             * are nested in a "details" object.
             */
            if ( mTransactionDetails.has("details"))
            {
                JSONObject mDetails = mTransactionDetails.getJSONObject("details");

                // The contact block is read only when it is a JSON object. Once it is,
                // email_addresses is required: getJSONArray throws when that key is missing, which
                // nulls the whole result, and only an empty array skips the email.
                if ( mTransactionDetails.has("contact") && mTransactionDetails.get("contact") instanceof JSONObject)
                {
                    JSONObject mContact = mTransactionDetails.getJSONObject("contact");
                    values.put( "contact_id", mContact.optString("client_id"));

                    if (mContact.has("name"))
                        values.put( "contact_name", mContact.getJSONObject("name").optString("display"));

                    if (mContact.getJSONArray("email_addresses").length() > 0 )
                        values.put( "contact_email", mContact.getJSONArray("email_addresses").getString(0));
                }

                values.put( "created_by", mTransactionDetails.optString("created_by"));
                // created_at takes the transaction-level date. optLong yields 0 when a key is
                // absent, and the same holds for start_at below.
                values.put( "created_at", mTransactionDetails.optLong("date"));

                values.put( "direction", mDetails.optString("direction"));
                values.put( "disposition", mDetails.optString("disposition"));
                values.put( "duration", mDetails.optInt("duration"));

                if (mDetails.has("rating"))
                    values.put( "rating", mDetails.optInt("rating"));

                values.put( "start_at", mDetails.optLong("call_start"));
                // The contact is the far end of the call: the caller (call_origin) for direction
                // IN, and the callee (call_destination) for any other direction, including a
                // missing one. Example: IN from 4420 to 4430 gives contact_number from 4420 and
                // user_number from 4430, each passed through addPlusPrefix.
                values.put( "contact_number", AppUtils.addPlusPrefix(mDetails.optString(mDetails.optString("direction").equals("IN") ? "call_origin" : "call_destination")));
                // status is set to 1 for every call built here, in both layouts.
                values.put( "status", 1);

                // user_number is the opposite side from contact_number. getString makes that
                // number required, unlike the optString used for contact_number, so a missing one
                // nulls the result.
                if (mDetails.optString("direction").equals("IN") )
                    values.put( "user_number", AppUtils.addPlusPrefix(mDetails.getString("call_destination")));
                else
                    values.put( "user_number", AppUtils.addPlusPrefix(mDetails.getString("call_origin")));

            }
            else
            {
                /**
                 *
                 * SCENARIO B: the call fields are at the top level of the transaction.
                 *
                 */
                values.put("client_id" , mCallId);

                // The cached formatted number is used when its key is present, otherwise the raw
                // number. With neither key, the empty string reaches addPlusPrefix.
                String mFormattedNumber = mTransactionDetails.optString("cached_formatted_number", mTransactionDetails.optString("number"));

                values.put( "contact_number", AppUtils.addPlusPrefix(mFormattedNumber));

                // Unlike the nested layout, this only checks that the key exists. A contact that
                // is not a JSON object makes getJSONObject throw, and the whole result becomes
                // null.
                if (mTransactionDetails.has("contact"))
                {
                    JSONObject mContact = mTransactionDetails.getJSONObject("contact");
                    values.put( "contact_id", mContact.optString("client_id"));

                    if (mContact.has("name"))
                        values.put( "contact_name", mContact.getJSONObject("name").optString("display"));

                    if (mContact.getJSONArray("email_addresses").length() > 0 )
                        values.put( "contact_email", mContact.getJSONArray("email_addresses").getString(0));
                }

                values.put( "created_by", mTransactionDetails.optString("created_by"));
                values.put( "created_at", mTransactionDetails.optLong("date"));
                values.put( "direction", mTransactionDetails.optString("direction"));
                values.put( "disposition", mTransactionDetails.optString("disposition"));
                values.put( "duration", mTransactionDetails.optInt("duration"));

                // optDouble gives NaN when a coordinate is missing, and that NaN is what gets
                // stored.
                values.put( "lat", mTransactionDetails.optDouble("latitude"));
                values.put( "lon", mTransactionDetails.optDouble("longitude"));

                if (mTransactionDetails.has("rating"))
                    values.put( "rating", mTransactionDetails.optInt("rating"));

                // In this layout start_at repeats created_at, because both come from date.
                values.put( "start_at", mTransactionDetails.optLong("date"));
                values.put( "status", 1);

                // prefer the device number, else fall back to the user's side of the call
                if (mTransactionDetails.has("device_number"))
                    values.put( "user_number", AppUtils.addPlusPrefix(mTransactionDetails.getString("device_number")));
                else
                {
                    // Without device_number, the user side follows the same direction rule as the
                    // nested layout, and the chosen number is required.
                    if (mTransactionDetails.optString("direction").equals("IN") )
                        values.put( "user_number", AppUtils.addPlusPrefix(mTransactionDetails.getString("call_destination")));
                    else
                        values.put( "user_number", AppUtils.addPlusPrefix(mTransactionDetails.getString("call_origin")));
                }
            }

            mError = false;
        }
        catch (JSONException e)
        {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
        }

        if (mError)
            values = null;

        AppLogger.logEnd();

        return values;
    }

    /** {@inheritDoc} */
    @Override
    public Long handleTransaction(Context mContext, TransactionSyncPayload mPayload)
    {
        AppLogger.logStartDebug();

        // Both fields are stored before routing because every helper below reads them from the
        // fields rather than taking arguments.
        context = mContext;
        payload = mPayload;
        Long mReturnValue = 0L;

        AppLogger.debug("This log is for " + mPayload.action );

        // Results by action: addCall and updateCall return the call's row id (0 when nothing was
        // written). rateCall always returns 1, and changeCallInfo returns 1 without touching the
        // database. An unknown action returns 0 after reportError, and a null action makes the
        // switch throw NullPointerException.
        switch (mPayload.action)
        {
            case "addCall":
            case "updateCall":
                mReturnValue = upsertCall();
                break;

            case "rateCall":
                mReturnValue = updateRating();
                break;

            case "deleteCalls":
                mReturnValue = deleteCallFromTransaction();
                // Here 0 comes only from a JSON parse failure in deleteCallFromTransaction. It is
                // lifted to 1, so deleteCalls never reports 0.
                if (mReturnValue == 0)
                {
                    AppLogger.debug("Zero rows affected, which is fine. Proceeding");
                    mReturnValue = 1L;
                }
                break;

            case "changeCallInfo":
                mReturnValue = 1L;
                break;

            default:
                AppLogger.reportError("Undefined action: " + payload.action);
        }

        AppLogger.logEnd();

        return mReturnValue;
    }

    /**
     * Queries the calls together with the note and transcription that match the search text.
     *
     * @param mQuery    The search text.
     * @param where     Optional where clause.
     * @return          The cursor, or null if the context was null.
     */
    public Cursor queryCallsWithSearch(String mQuery, String where)
    {
        AppLogger.logStartDebug();
        Cursor c = null;

        if (context != null)
        {

            db = CacheDatabase.getInstance(context).getReadableDatabase();

            // Each LEFT JOIN can repeat a call's row, and GROUP BY a._id folds the rows back to
            // one per call, with tag_count and note_count counted over the joined rows. The note
            // and transcription subqueries give the first text of that call containing the search
            // text, or null when there is none.
            String query = ""
                    + "SELECT a._id, a.client_id, a.disposition, a.direction, a.contact_number, a.contact_name, a.contact_id, a.start_at, a.duration, a.user_number, a.created_by AS call_created_by, a.recording_file, a.transcription_status,"
                    + " b.flagged, b.assigned_to_username, b.assigned_to_name,"
                    + " c.group_id,"
                    + " d.created_by,"
                    + " e.connector_type,"
                    + " COUNT(f._id) AS tag_count,"
                    + " COUNT(g._id) AS note_count,"
                    + " (SELECT nt.text FROM notes nt WHERE nt.call_id = g.call_id AND nt.text LIKE ?) AS note,"
                    + " (SELECT trs.text FROM transcriptions trs WHERE trs.call_id = tr.call_id AND trs.text LIKE ?) AS transcription,"
                    + " (SELECT COUNT(_id) FROM notes WHERE call_id = a._id AND (connectors = e.connector_type OR group_id = c.group_id)) AS comment_count"
                    + " FROM calls a"
                    + " LEFT JOIN flags b ON a._id = b.call_id"
                    + " LEFT JOIN calls_groups c ON a._id = c.call_id"
                    + " LEFT JOIN groups d ON c.group_id = d._id"
                    + " LEFT JOIN calls_connectors e ON a._id = e.call_id"
                    + " LEFT JOIN tags f ON a._id = f.call_id"
                    + " LEFT JOIN notes g ON a._id = g.call_id"
                    + " LEFT JOIN transcriptions tr ON tr.call_id = a._id";


            // where is appended verbatim and gets no bound arguments, so it must not contain ?
            // placeholders. The only two bound values go to the LIKE subqueries, which come
            // earlier in the statement. CallFilter.buildWhereClause produces clauses of that kind,
            // with their literals already quoted.
            if (where != null)
            {
                query += " WHERE " + where ;
            }

            query +=  " GROUP BY a._id, a.client_id, a.disposition, a.direction, a.contact_number, a.contact_name, a.start_at, b.flagged, b.assigned_to_username, c.group_id, d.created_by ";
            query += " ORDER BY start_at DESC";

            // the search text is bound for both LIKE clauses
            String mLike = "%" + mQuery + "%";

            // Example: a search for "smith" binds "%smith%" to both LIKEs, while an empty search
            // binds "%%", which matches any non-null text. The cursor is left open for the caller
            // to close.
            c = db.rawQuery(query, new String[] { mLike, mLike });

        }
        else
        {
            AppLogger.info("Context was null");
            return null;
        }

        AppLogger.logEnd();

        return c;
    }

    /**
     * Finds the primary id of the call whose client_id matches the first argument.
     *
     * @param mClientId    The client_id which is the id provided to the web service by the caller. Not null.
     *
     * @return             0 if the record was not found or there was more than one found.
     *
     */
    public Long findCallId(String mClientId)
    {
        AppLogger.logStartDebug();

        Cursor c;
        Long mId = 0L;
        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        String[] projection = { "_id" };
        String selection = "client_id = ?";
        String[] selectionArgs = { mClientId };

        c = db.query(
                "calls", projection, selection, selectionArgs, null, null, null, null);

        // Zero matches and several matches both leave mId at 0. setRecordingFile, sendRating and
        // deleteRecording then update _id 0, which no auto-assigned SQLite rowid uses, and only
        // log that nothing changed.
        if (c.getCount() == 1)
        {
            c.moveToFirst();
            mId = c.getLong(c.getColumnIndex("_id"));
            AppLogger.debug("Found record with primary key of:" + mId);
        }
        else
        {
            AppLogger.debug("Unable to find primary key for client_id: " + mClientId);
        }

        c.close();

        AppLogger.logEnd();

        return mId;
    }

    /**
     *
     * Returns the start_at time for the latest call.
     *
     * @param mNumber
     * @return
     */
    public Long getLastCallStartByNumber(String mNumber)
    {
        AppLogger.logStartDebug();
        // Stays null, not 0, both for a null number and for a number with no calls; otherwise it
        // holds the greatest start_at among that number's calls. The match is exact against the
        // stored contact_number, which the write paths pass through addPlusPrefix, so the argument
        // must be in that form.
        Long mLastCall = null;

        Cursor c;

        if (mNumber != null)
        {

            db = CacheDatabase.getInstance(context).getReadableDatabase();

            String query = "" +
                    "SELECT start_at" +
                    " FROM calls WHERE contact_number = ? " +
                    " ORDER BY start_at DESC LIMIT 1";

            c = db.rawQuery(query, new String[]{mNumber});

            if (c.getCount() > 0)
            {
                c.moveToFirst();
                mLastCall = c.getLong(c.getColumnIndex("start_at"));
            }

            c.close();
        }

        AppLogger.logEnd();

        return mLastCall;
    }

    /**
     * Same lookup as getLastCallStartByNumber, keyed on the exact contact_name. A name with no
     * calls gives null.
     */
    public Long getLastCallStartByName(String mName)
    {
        AppLogger.logStartDebug();

        db = CacheDatabase.getInstance(context).getReadableDatabase();
        Long mLastCall = null;

        String query = "" +
                "SELECT start_at" +
                " FROM calls WHERE contact_name = ? " +
                " ORDER BY start_at DESC LIMIT 1";

        Cursor c = db.rawQuery(query, new String[]{mName});

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            mLastCall = c.getLong(c.getColumnIndex("start_at"));
        }

        c.close();

        AppLogger.logEnd();

        return mLastCall;
    }

    /**
     *
     * These notes are not grouped - they are not related to any group and they are also
     * unassociated with ANY connector.
     *
     * @param mNumber
     * @return
     */
    public Integer countNotesForNumber(String mNumber)
    {
        AppLogger.logStartDebug();
        Cursor c;

        Integer mResult = 0;

        // A null or blank number returns 0 without querying.
        if (mNumber != null && ! mNumber.trim().isEmpty())
        {
            try
            {

                db = CacheDatabase.getInstance(context).getReadableDatabase();

                // The note conditions sit in the ON clause, so calls of the number that have no
                // such notes still produce rows, and COUNT(b._id) counts only the matching notes.
                // Grouping by contact_number yields one row. Example: three calls with two
                // ungrouped, connector-less notes between them give note_count 2. A number with no
                // calls gives no row, and the result stays 0.
                String query = "" +
                        "SELECT a.contact_number, a.contact_name, COUNT(b._id) AS note_count" +
                        " FROM calls a" +
                        " LEFT JOIN notes b ON a._id = b.call_id AND group_id IS NULL " +
                        " AND (connectors IS NULL OR connectors = '')" +
                        " WHERE a.contact_number = ? " +
                        " GROUP BY a.contact_number";

                c = db.rawQuery(query, new String[]{mNumber});

                AppLogger.debug("Records returned: " + c.getCount());

                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    mResult = c.getInt(c.getColumnIndex("note_count"));
                    AppLogger.debug("Notes found: " + mResult);
                }

                c.close();
            }
            catch (Exception e)
            {
                AppLogger.logException(e);
            }
        }

        AppLogger.logEnd();

        return mResult;
    }

    /**
     * Counts the comments in a particular group.
     *
     */
    public Integer countCommentsInGroup(String mNumber, Long mGroupId)
    {
        AppLogger.logStartDebug();
        Cursor c = null;

        Integer mResult = 0;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Same shape as countNotesForNumber, but it keeps only notes whose group_id equals the
        // given id, whatever their connectors. Values bind in placeholder order: the group id
        // first (in the ON clause), then the number.
        String query = "" +
                "SELECT a.contact_number, a.contact_name, COUNT(b._id) AS note_count" +
                " FROM calls a" +
                " LEFT JOIN notes b ON a._id = b.call_id AND group_id = ? " +
                " WHERE a.contact_number = ? " +
                " GROUP BY a.contact_number";

        c = db.rawQuery(query, new String[]{mGroupId.toString(), mNumber});

        AppLogger.debug("Records returned: " + c.getCount());

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            mResult = c.getInt(c.getColumnIndex("note_count"));
            AppLogger.debug("Comments found: " + mResult);
        }

        c.close();

        AppLogger.logEnd();

        return mResult;
    }

    /**
     * These are comments that are in any group.
     *
     */
    public Integer countGroupedComments(String mNumber)
    {
        AppLogger.logStartDebug();
        Cursor c = null;

        Integer mResult = 0;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Here the group_id condition is in WHERE, after the join, so rows whose note is missing
        // or ungrouped are dropped. A number with no grouped notes yields no row and 0. The count
        // spans the notes of all groups together.
        String query = "" +
                "SELECT a.contact_number, a.contact_name, COUNT(b._id) AS note_count" +
                " FROM calls a" +
                " LEFT JOIN notes b ON a._id = b.call_id" +
                " WHERE a.contact_number = ? " +
                " AND group_id IS NOT NULL GROUP BY a.contact_number";

        c = db.rawQuery(query, new String[]{mNumber});

        AppLogger.debug("Records returned: " + c.getCount());

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            mResult = c.getInt(c.getColumnIndex("note_count"));
            AppLogger.debug("Comments found: " + mResult);
        }

        c.close();

        AppLogger.logEnd();

        return mResult;
    }

    /**
     *
     * Returns notes sorted by date.
     *
     * @param mNumber
     * @return
     */
    public Cursor queryNotesForNumber(String mNumber)
    {
        AppLogger.logStartDebug();
        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Notes must be ungrouped and without connectors, as in countNotesForNumber. The
        // b.client_id IS NOT NULL test in WHERE removes calls that matched no such note, so each
        // row is one note. Rows run oldest call first and, within a call, oldest note first. The
        // caller closes the cursor.
        String query = "" +
                "SELECT a._id, a.client_id, a.contact_number, a.contact_name, a.start_at," +
                " b.client_id as note_client_id, b.text, b.created_at" +
                " FROM calls a" +
                " LEFT JOIN notes b ON a._id = b.call_id AND group_id IS NULL AND (connectors IS NULL OR connectors = '')" +
                " WHERE a.contact_number = ? AND b.client_id IS NOT NULL ORDER BY a.start_at ASC, b.created_at ASC";

        c = db.rawQuery(query, new String[]{mNumber});

        AppLogger.logEnd();

        return c;
    }

    /**
     * Values are built first even on the JSON path, so a transaction that buildCallValues cannot
     * parse inserts nothing and returns 0.
     */
    private Long insertCall()
    {
        AppLogger.logStartDebug();

        Long mRowId = 0L;

        ContentValues values = buildCallValues(payload.callId);

        if (values != null)
        {
            // A processed payload is inserted from the values built above, with no tags or link
            // rows. An unprocessed one is parsed again and handed to insertCallFromJson, which
            // writes tags, group and connector links and ignores the values built above.
            if (payload.processed)
            {
                SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

                try
                {
                    db.beginTransaction();

                    // insert returns -1 on failure, and that -1 becomes the returned row id.
                    mRowId = db.insert("calls", null, values);

                    context.getApplicationContext().getContentResolver().notifyChange(
                            CallsProvider.CONTENT_URI, null);

                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }
            else
            {
                try
                {
                    JSONObject mTransaction = new JSONObject(payload.transactionDetails);
                    mRowId = insertCallFromJson(mTransaction);
                }
                catch (JSONException e)
                {
                    AppLogger.error("Exception thrown parsing JSON: " + e.getMessage());
                }
            }
        }


        AppLogger.logEnd();

        return mRowId;
    }

    /** Query all the calls and group by counts. **/
    public Cursor queryCallCountsByNumber()
    {
        AppLogger.logStartDebug();

        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Returns one row per contact_number with its call count, most-called number first. The
        // count column is literally named COUNT(_id), so callers read it by index 0 or by that
        // exact name.
        String query = "SELECT COUNT(_id), contact_number FROM calls GROUP BY contact_number ORDER BY COUNT(contact_number) DESC";

        c = db.rawQuery(query, null);

        AppLogger.debug("Records returned: " + c.getCount());

        AppLogger.logEnd();

        return c;
    }



    /**
     *
     * Updates an existing call from the current transaction. Unless the transaction carries a
     * rules template, the tags of the contact's previous call are copied to the updated call.
     *
     * @param mRowId       The _ID of the call.
     * @param mClientId    The client_id which is the id provided to the web service by the caller.
     *
     * @return             The _ID of the call.
     *
     */
    private Long updateCall(Long mRowId, String mClientId)
    {
        AppLogger.logStartDebug();

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        JSONObject mContent = null;

        try {
            mContent = new JSONObject(payload.transactionDetails);
        } catch (JSONException e) {
            AppLogger.error("Exception thrown parsing JSON: " + e.getMessage());
        }

        // A transaction carrying rules_template_id goes through updateCallFromJson, which reads
        // its own flat layout and takes tags, group and connector links from the JSON. On that
        // path the previous call's tags are not copied. Details that fail to parse fall to the
        // else branch, where buildCallValues fails too and only an error is logged.
        if ( mContent != null && mContent.has("rules_template_id") )
        {
            updateCallFromJson(mRowId, mContent);
        }
        else
        {

            // The stored client_id is passed so that, in the flat layout, the row keeps the
            // client_id it already has.
            ContentValues values = buildCallValues(mClientId);

            if (values != null)
            {

                int rowsAffected = 0;

                try
                {
                    db.beginTransaction();

                    rowsAffected = db.update(
                            "calls", values, "_id = ?",
                            new String[]{mRowId.toString()});

                    context.getApplicationContext().getContentResolver().notifyChange(
                            CallsProvider.CONTENT_URI, null);

                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }

                // Tags are copied only after a one-row update: for each tag of the contact's
                // previous call (see queryPreviousTags), addTag links a copy to this row. Example:
                // if call 7 was the previous call for the number and has tags vip and billing,
                // updating call 10 adds both to call 10.
                if (rowsAffected == 1)
                {
                    AppLogger.debug("Row was updated successfully");

                    // set tags
                    Cursor c = queryPreviousTags(mRowId);

                    if (c.getCount() > 0)
                    {
                        c.moveToFirst();

                        TagsSyncHandler mHandler = new TagsSyncHandler(context);

                        do
                        {
                            mHandler.addTag(
                                    c.getString(c.getColumnIndex("text")),
                                    c.getString(c.getColumnIndex("color")),
                                    mRowId);
                        }
                        while (c.moveToNext());

                    }

                    c.close();
                }
                else
                {
                    AppLogger.error("Row was not updated although no exception was thrown");
                }

            }
            else
            {
                AppLogger.error("Unable to update record as content values was null");
            }
        }

        AppLogger.logEnd();

        return mRowId;
    }

    /**
     *
     * Returns the notes of a number that belong to a particular connector.
     *
     * @return
     */
    public Cursor queryNotesByConnector(String mNumber, String mConnector)
    {
        AppLogger.logStartDebug();
        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // connectors is compared for exact equality in WHERE, so only notes of that connector
        // appear, and calls without such notes drop out. The order matches queryNotesForNumber,
        // and the binding order is number, then connector.
        String query = "" +
                "SELECT a._id, a.client_id, a.contact_number, a.contact_name, a.start_at," +
                " b.client_id as note_client_id, b.text, b.created_at, b.author_id, b.author_name, b.author_username" +
                " FROM calls a" +
                " LEFT JOIN notes b ON a._id = b.call_id" +
                " WHERE a.contact_number = ? AND b.client_id IS NOT NULL" +
                " AND b.connectors = ? " +
                " ORDER BY a.start_at ASC, b.created_at ASC";

        c = db.rawQuery(query, new String[] { mNumber, mConnector });

        AppLogger.logEnd();

        return c;
    }

    /** Stores the recording file name of a call. **/
    public void setRecordingFile(String mClientId, String mFileName)
    {
        AppLogger.logStartDebug();

        // A client_id that matches no call gives id 0, so the update touches nothing and only an
        // error is logged. The file name is stored as given.
        Long mRowId = findCallId(mClientId);

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put( "recording_file", mFileName);

        int rowsAffected = 0;

        try
        {
            db.beginTransaction();

            rowsAffected = db.update(
                    "calls", values, "_id = ?",
                    new String[]{mRowId.toString()});

            context.getApplicationContext().getContentResolver().notifyChange(
                    CallsProvider.CONTENT_URI, null);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        if (rowsAffected == 1)
        {
            AppLogger.debug("Row was updated successfully");
        }
        else
        {
            AppLogger.error("Row was not updated although no exception was thrown");
        }

        AppLogger.logEnd();

    }

    public Cursor queryTagsByContactName(String mName)
    {
        AppLogger.logStartDebug();
        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Returns the tags of the single most recent call (highest start_at) with exactly this
        // contact_name. Unlike queryPreviousTags, no _id limit applies. The caller closes the
        // cursor.
        String query = "" +
                "SELECT a.text, a.color" +
                " FROM tags a" +
                " LEFT JOIN calls b on b._id = a.call_id" +
                " WHERE b._id IN (" +
                "SELECT b._id FROM calls b " +
                " WHERE contact_name = ? ORDER BY b.start_at DESC LIMIT 1)";

        c = db.rawQuery(query, new String[]{mName});

        AppLogger.logEnd();

        return c;
    }


    /**
     *  Returns ALL the notes for a particular number
     */
    public Cursor queryNotesForNumberAll(String mNumber)
    {
        AppLogger.logStartDebug();
        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Unlike queryNotesForNumber, no group or connector condition applies, and the author
        // columns are included. Each row is still one note, oldest call and oldest note first.
        String query = ""
                + "SELECT a._id, a.client_id, a.contact_number, a.contact_name, a.start_at,"
                + " b.client_id as note_client_id, b.text, b.created_at, b.author_id, b.author_name, b.author_username"
                + " FROM calls a"
                + " LEFT JOIN notes b ON a._id = b.call_id"
                + " WHERE a.contact_number = ? AND b.client_id IS NOT NULL"
                + " ORDER BY a.start_at ASC, b.created_at ASC";

        c = db.rawQuery(query, new String[]{mNumber});

        AppLogger.logEnd();

        return c;
    }

    /**
     *
     * Finds the call with the given client id, moved to its first row.
     *
     * @param mClientId
     * @return
     */
    /**
     * The database is the shared cache database, which stays open for the other repositories.
     */
    public void close()
    {
    }

    /**
     * Null becomes the empty string so the bind argument is never null, and that then matches only
     * calls stored with client_id "". Returns null when the context is null, because queryCalls
     * does.
     */
    public Cursor findCallByClientId(String mClientId)
    {
        if (mClientId == null)
            mClientId = "";

        Cursor c = queryCalls("a.client_id = ?", new String[] { mClientId } );

        // moveToFirst is called for the caller. When nothing matches, the cursor has no current
        // row, so callers test getCount before reading.
        if (c != null)
            c.moveToFirst();

        return c;
    }

    /**
     * @return  The amount of records in the calls table.
     */
    public Integer countCalls()
    {
        AppLogger.logStartDebug();

        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Counts by fetching every _id and taking the cursor's row count, so an empty table gives
        // 0.
        String query = "SELECT _id FROM calls";

        c = db.rawQuery(query, null);

        AppLogger.debug("Records returned: " + c.getCount());

        Integer mReturn = c.getCount();

        c.close();

        AppLogger.logEnd();

        return mReturn;

    }

    /**
     * The method is similar to countNotesForNumber. However, it can also filter
     * notes by connectors.
     *
     * @param mNumber           The number to check.
     * @param mConnector          The connectors to check.
     * @return
     */
    public Integer countNotesByConnector(String mNumber, String mConnector)
    {
        AppLogger.logStartDebug();
        Cursor c;

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Like countNotesForNumber, but the ON clause keeps only notes whose connectors equal the
        // given value, with no group condition. The binding order is connector, then number,
        // following the placeholders.
        String query = ""
                + "SELECT a.contact_number, a.contact_name, COUNT(b._id) AS note_count"
                + " FROM calls a"
                + " LEFT JOIN notes b ON a._id = b.call_id AND connectors = ? "
                + " WHERE a.contact_number = ? "
                + " GROUP BY a.contact_number";

        c = db.rawQuery(query, new String[]{mConnector, mNumber});

        AppLogger.debug("Records returned: " + c.getCount());

        Integer mResult = 0;

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            mResult = c.getInt(c.getColumnIndex("note_count"));
            AppLogger.debug("Comments found: " + mResult);
        }

        c.close();

        AppLogger.logEnd();

        return mResult;
    }

    /**
     * Sets the transcription status of the call with the given client id.
     *
     */
    public void sendRating(String mClientId, Integer mStatus)
    {
        AppLogger.logStartDebug();

        // Resolves the client_id to an _id and writes mStatus to transcription_status. A miss
        // gives id 0, so no row changes.
        Long mCallId = findCallId(mClientId);

        setTranscriptionStatus(mCallId, mStatus);

        AppLogger.logEnd();

    }

    /**
     * Updates a call from a JSONObject.
     *
     * @param mRowId
     * @param mContent
     * @return
     */
    private Long updateCallFromJson(Long mRowId, JSONObject mContent)
    {
        AppLogger.logStartDebug();

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        // Three sets of values are gathered while parsing: the calls row, the calls_groups link
        // and the calls_connectors link. The links are written only after the calls row update.
        ContentValues values = new ContentValues();
        ContentValues mGroupValues = new ContentValues();
        ContentValues mConnectorValues = new ContentValues();

        try
        {
            // client_id, direction, call_origin, call_destination and created_by are read with
            // getString, so they are required. When one is missing, parsing stops, the update
            // still runs with the keys read so far, and the later group, connector and tag steps
            // are skipped.
            values.put("client_id", mContent.getString("client_id"));
            values.put("direction", mContent.getString("direction"));

            String mContact = null;

            if (mContent.getString("direction").equals("IN"))
            {
                values.put("user_number", AppUtils.addPlusPrefix(mContent.getString("call_destination")));
                values.put("contact_number", AppUtils.addPlusPrefix(mContent.getString("call_origin")));

                // isNull is true both for a missing key and for an explicit JSON null, so either
                // gives an empty contact_name rather than the text "null".
                if (! mContent.isNull("call_origin_name"))
                    mContact = mContent.optString("call_origin_name");
            }
            else
            {
                values.put("user_number", AppUtils.addPlusPrefix(mContent.getString("call_origin")));
                values.put("contact_number", AppUtils.addPlusPrefix(mContent.getString("call_destination")));

                if (! mContent.isNull("call_destination_name"))
                    mContact = mContent.optString("call_destination_name");
            }

            if (mContact != null)
                values.put("contact_name", mContact);
            else
                values.put("contact_name", "");

            values.put("created_by", mContent.getString("created_by"));
            values.put("created_at", mContent.optLong("created_at"));
            values.put("disposition", mContent.optString("disposition"));
            values.put("duration", mContent.optInt("duration"));

            // parseCoordinates gets an empty string when location is missing. lat and lon are
            // written only when it returns an array, taken from elements 0 and 1.
            String[] coords = AppUtils.parseCoordinates(mContent.optString("location"));

            if (coords != null)
            {
                values.put("lat", coords[0]);
                values.put("lon", coords[1]);
            }

            if (mContent.has("rating"))
                values.put("rating", mContent.optInt("rating"));

            values.put("start_at", mContent.optLong("call_start"));
            values.put("status", 1);

            // Sharing

            if (mContent.has("sharing") && mContent.get("sharing") instanceof JSONArray)
            {
                // Only the first sharing entry is used. Its group_id is passed through
                // GroupRepository.getGroupId, and the result is what calls_groups stores.
                JSONArray mObject = mContent.getJSONArray("sharing");

                if (mObject.length() > 0)
                {
                    JSONObject mSharing = mObject.getJSONObject(0);

                    GroupRepository mRepo = new GroupRepository(context);

                    mGroupValues.put("group_id", mRepo.getGroupId(mSharing.getString("group_id")).longValue());

                }
            }

            // Connectors

            if (mContent.has("connector") && mContent.get("connector") instanceof JSONArray)
            {
                JSONArray mConnectors = mContent.getJSONArray("connector");

                if (mConnectors.length() > 0)
                {
                    // Only the first connector entry is used: its type and status become
                    // connector_type and enabled.
                    JSONObject mConnector = mConnectors.getJSONObject(0);

                    mConnectorValues.put( "connector_type", mConnector.getString("type"));
                    mConnectorValues.put( "enabled", mConnector.getString("status"));
                }
            }

            // TAGS

            if (mContent.has("tags") && mContent.get("tags") instanceof JSONArray)
            {
                JSONArray mTags = mContent.getJSONArray("tags");

                // Tags are added during parsing, before the calls row update below, and only for a
                // positive row id. Entries without both text and color are skipped, and a
                // malformed entry is logged without stopping the others.
                if (mRowId > 0)
                {
                    if (mTags != null && mTags.length() > 0 )
                    {
                        TagsSyncHandler mHandler = new TagsSyncHandler(context);

                        for (int i = 0; i < mTags.length(); i++ )
                        {
                            // Extract each tag object from the array and add it to the call
                            try
                            {
                                JSONObject mTag = mTags.getJSONObject(i);

                                if (mTag.has("text") && mTag.has("color"))
                                {
                                    mHandler.addTag(
                                            mTag.getString("text"),
                                            mTag.getString("color"),
                                            mRowId);

                                }
                            }
                            catch (JSONException e)
                            {
                                AppLogger.error("Exception thrown parsing tag JSONObject: " + e.getMessage());
                            }


                        } // ~for

                    }

                } // ~ if parent call _id > 0


            }

        }
        catch (JSONException e)
        {
            AppLogger.error("Exception thrown parsing JSON: " + e.getMessage());
        }

        int mResult;

        try
        {
            // The update targets the _id given by the caller, not the client_id in the JSON, so
            // the JSON's client_id overwrites the row's stored one.
            db.beginTransaction();

            mResult = db.update("calls",
                    values, "_id = ?", new String[]
                            { mRowId.toString() });

            context.getApplicationContext().getContentResolver().notifyChange(
                    CallsProvider.CONTENT_URI, null);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        if (mResult == 0)
        {
            AppLogger.error("Row was not updated although no exception was thrown");
        }

        // The group link needs a positive group id, and status 1 is added before it is written.
        // getAsLong returns null when the key was never put, which the null test covers.
        if ( mRowId > 0 && (mGroupValues.getAsLong("group_id") != null && mGroupValues.getAsLong("group_id") > 0) )
        {
            mGroupValues.put( "status", 1);
            writeCallLink(db, "calls_groups", mGroupValues, mRowId);
        }

        // A connector link is written only for a non-blank connector_type, and enabled keeps the
        // status string as read.
        if ( mRowId > 0 && (mConnectorValues.getAsString("connector_type") != null && !mConnectorValues.getAsString("connector_type").trim().isEmpty()) )
            writeCallLink(db, "calls_connectors", mConnectorValues, mRowId);

        // A second notification follows the link writes, so observers also see the calls_groups
        // and calls_connectors changes.
        if (mRowId > 0)
            context.getApplicationContext().getContentResolver().notifyChange(
                    CallsProvider.CONTENT_URI, null);

        AppLogger.logEnd();

        return mRowId;

    }

    /** Updates the call's row in a link table, or inserts one when the call has none. **/
    private void writeCallLink(SQLiteDatabase db, String mTable, ContentValues mValues, Long mRowId)
    {
        // Updates first and inserts only when the update changed no row, so updating a call twice
        // does not add a second link row. call_id is put into the caller's ContentValues only on
        // the insert path, and it stays there after the method returns.
        try
        {
            db.beginTransaction();
            if (db.update(mTable, mValues, "call_id = ?", new String[] { mRowId.toString() }) == 0)
            {
                mValues.put( "call_id", mRowId);
                db.insert(mTable, null, mValues);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     *
     * Inserts a call from a JSONObject.
     *
     * @param mContent          The object representing the row of values.
     * @return                  The row id, or -1 if the insert failed.
     */
    public Long insertCallFromJson(JSONObject mContent)
    {
        AppLogger.logStartDebug();

        Long mRowId = 0L;
        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        ContentValues mGroupValues = new ContentValues();
        ContentValues mConnectorValues = new ContentValues();
        JSONObject mTagObject;
        JSONArray mTags = null;

        try
        {
            // Same required keys as in updateCallFromJson; a missing location means none. A
            // missing required key stops parsing at that point, and the insert still runs with
            // the values gathered so far.
            values.put("client_id", mContent.getString("client_id"));
            values.put("direction", mContent.getString("direction"));

            String mContact = null;

            if (mContent.getString("direction").equals("IN"))
            {
                values.put("user_number", AppUtils.addPlusPrefix(mContent.getString("call_destination")));
                values.put("contact_number", AppUtils.addPlusPrefix(mContent.getString("call_origin")));

                if (! mContent.isNull("call_origin_name"))
                    mContact = mContent.optString("call_origin_name");
            }
            else
            {
                values.put("user_number", AppUtils.addPlusPrefix(mContent.getString("call_origin")));
                values.put("contact_number", AppUtils.addPlusPrefix(mContent.getString("call_destination")));

                if (! mContent.isNull("call_destination_name"))
                    mContact = mContent.optString("call_destination_name");
            }

            if (mContact != null)
                values.put("contact_name", mContact);
            else
                values.put("contact_name", "");


            values.put("created_by", mContent.getString("created_by"));
            values.put("created_at", mContent.optLong("created_at"));
            values.put("disposition", mContent.optString("disposition"));
            values.put("duration", mContent.optInt("duration"));

            String[] coords = AppUtils.parseCoordinates(mContent.optString("location"));

            if (coords != null)
            {
                values.put("lat", coords[0]);
                values.put("lon", coords[1]);
            }

            if (mContent.has("rating"))
                values.put("rating", mContent.optInt("rating"));

            values.put("start_at", mContent.optLong("call_start"));
            values.put("status", 1);

            // Sharing

            if (mContent.has("sharing") && mContent.get("sharing") instanceof JSONArray)
            {
                JSONArray mObject = mContent.getJSONArray("sharing");

                if (mObject.length() > 0)
                {
                    JSONObject mSharing = mObject.getJSONObject(0);

                    GroupRepository mRepo = new GroupRepository(context);

                    mGroupValues.put("group_id", mRepo.getGroupId(mSharing.getString("group_id")).longValue());

                }
            }

            // Connectors

            if (mContent.has("connector") && mContent.get("connector") instanceof JSONArray)
            {
                JSONArray mConnectors = mContent.getJSONArray("connector");

                if (mConnectors.length() > 0)
                {
                    JSONObject mConnector = mConnectors.getJSONObject(0);

                    mConnectorValues.put( "connector_type", mConnector.getString("type"));
                    mConnectorValues.put( "enabled", mConnector.getString("status"));
                }
            }

            // TAGS

            if (mContent.has("tags") && mContent.get("tags") instanceof JSONArray)
            {
                mTags = mContent.getJSONArray("tags");
            }

        }
        catch (JSONException e)
        {
            AppLogger.error("Exception thrown parsing JSON: " + e.getMessage());
        }

        // The insert runs even after a parse error, using the values read before it. A failed
        // insert returns -1, which the mRowId > 0 checks below treat as no row, so no tags, links
        // or notification follow.
        try
        {
            db.beginTransaction();
            mRowId = db.insert("calls", null, values);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // Now that we have the call ID from the insert,
        // we can add the RowId of the newly inserted call
        // to the call_id of the newly inserted tags.

        if (mRowId > 0)
        {
            if (mTags != null && mTags.length() > 0 )
            {
                TagsSyncHandler mHandler = new TagsSyncHandler(context);

                for (int i = 0; i < mTags.length(); i++ )
                {
                    // Extract each tag object from the array and add it to the call
                    try
                    {
                        mTagObject = mTags.getJSONObject(i);

                        if (mTagObject.has("text") && mTagObject.has("color"))
                        {
                            mHandler.addTag(
                                    mTagObject.getString("text"),
                                    mTagObject.getString("color"),
                                    mRowId);

                        }
                    }
                    catch (JSONException e)
                    {
                        AppLogger.error("Exception thrown parsing tag JSONObject: " + e.getMessage());
                    }


                } // ~for

            }

        } // ~ if parent call _id > 0

        // A new call has no link rows yet, so the group and connector links are inserted directly
        // instead of going through writeCallLink.
        if ( mRowId > 0 && (mGroupValues.getAsLong("group_id") != null && mGroupValues.getAsLong("group_id") > 0) )
        {
            mGroupValues.put( "call_id", mRowId);
            mGroupValues.put( "status", 1);


            try
            {
                db.beginTransaction();
                Long tableRowId = db.insert("calls_groups", null, mGroupValues);
                AppLogger.verbose("calls_groups added: " + tableRowId);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }

        if ( mRowId > 0 && (mConnectorValues.getAsString("connector_type") != null && !mConnectorValues.getAsString("connector_type").trim().isEmpty()) )
        {
            mConnectorValues.put( "call_id", mRowId);

            try
            {
                db.beginTransaction();
                Long tableRowId = db.insert("calls_connectors", null, mConnectorValues);
                AppLogger.verbose("calls_connectors_id added: " + tableRowId);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }

        // A successful insert gets one notification after all its writes; a failed insert sends
        // none.
        if (mRowId > 0)
            context.getApplicationContext().getContentResolver().notifyChange(
                    CallsProvider.CONTENT_URI, null);

        AppLogger.logEnd();

        return mRowId;

    }

    /**
     *
     * Creates a transaction and adds it to the queue.
     *
     * @param mCallId           A clientId
     * @param mRating           The rating
     */
    public void queueRating(String mCallId, Integer mRating)
    {

        // The rating is recorded as a rateCall transaction, not written directly: the payload is
        // saved as a transaction entry, processed at once, and then a manual sync is requested.
        // When such a payload reaches handleTransaction, rateCall routes to updateRating, which
        // reads rating from this JSON and matches payload.callId against client_id, so mCallId
        // must be a client_id.
        AppLogger.logStartDebug();

        try
        {
            JSONObject mContent = new JSONObject();
            // The Integer goes to put(String, Object), so a null rating removes the key, and
            // updateRating then finds no rating to write.
            mContent.put("rating", mRating);

            TransactionSyncPayload mPayload = new TransactionSyncPayload();
            mPayload.callId = mCallId;
            mPayload.type = "call";
            mPayload.action = "rateCall";
            mPayload.transactionDetails = mContent.toString();

            AppLogger.debug("transaction_details=" + mPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, mPayload);
            CacheSyncAdapter.processTransaction(context, mPayload);
            CacheSyncAdapter.requestManualSync(context);

        }
        catch (JSONException e)
        {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }


    /**
     * Classifies a call by its links. It returns 1 when the call has a group with a positive id,
     * else 2 when connector_type is non-blank and not the text "null", else 0. The 0 also covers
     * an _id that matches no call, and a group wins over a connector when both exist.
     */
    public int getCallLinkType(Long mColId)
    {
        Cursor c;

        CallRepository repo = new CallRepository(context);

        int mType = 0;

        // Runs queryCalls on a fresh repository with the same context, binding the id as a string.
        c = repo.queryCalls("a._id = ? ", new String[] { String.valueOf(mColId) });

        if (c.getCount() == 1)
        {
            c.moveToFirst();

            long mGroupId = c.getLong(c.getColumnIndex("group_id"));
            String mConnectors = c.getString(c.getColumnIndex("connector_type"));

            if (mGroupId > 0)
            {
                // group
                mType = 1;
            }
            else if (mConnectors != null && ! mConnectors.trim().isEmpty() && ! mConnectors.trim().equals("null"))
            {
                // connector
                mType = 2;
            }

        }

        c.close();

        return mType;
    }


    /**
     * Queries the calls, optionally filtered by a where clause and its arguments.
     *
     * @return  The cursor, or null if the context was null.
     */
    public Cursor queryCalls(String where, String[] selectArgs)
    {
        AppLogger.logStartDebug();
        Cursor c = null;

        if (context != null)
        {

            db = CacheDatabase.getInstance(context).getReadableDatabase();

            // Uses the same joins and grouping as queryCallsWithSearch, minus the transcriptions
            // join and plus lon, lat and rating. CallFilter fragments that reference tr therefore
            // only fit queryCallsWithSearch.
            String query =
                    "SELECT a._id, a.client_id, a.disposition, a.direction, a.contact_number, a.contact_name, a.contact_id, a.start_at, a.duration, a.user_number," +
                            " a.lon, a.lat, a.rating, a.created_by AS call_created_by, a.recording_file, a.transcription_status, b.flagged, b.assigned_to_username," +
                            " b.assigned_to_name, c.group_id, d.created_by, e.connector_type, COUNT(f._id) AS tag_count, COUNT(g._id) AS note_count" +
                            " FROM calls a" +
                            " LEFT JOIN flags b ON a._id = b.call_id" +
                            " LEFT JOIN calls_groups c ON a._id = c.call_id" +
                            " LEFT JOIN groups d ON c.group_id = d._id" +
                            " LEFT JOIN calls_connectors e ON a._id = e.call_id" +
                            " LEFT JOIN tags f ON a._id = f.call_id" +
                            " LEFT JOIN notes g ON a._id = g.call_id " ;


            // where is appended as given, and selectArgs binds to its placeholders. With no where,
            // selectArgs must hold no values, since the base statement has no placeholders.
            if (where != null)
            {
                query +=  " WHERE " + where;
            }

            query +=  " GROUP BY a._id, a.client_id, a.disposition, a.direction, a.contact_number, a.contact_name, a.start_at, b.flagged, b.assigned_to_username, c.group_id, d.created_by ";
            query += " ORDER BY start_at DESC";

            c = db.rawQuery(query, selectArgs);

        }
        else
        {
            AppLogger.info("Context was null");
            return null;
        }

        AppLogger.logEnd();

        return c;
    }


    /**
     *
     * Returns notes sorted by date.
     *
     * @param mNumber
     * @return
     */
    public Cursor queryNotesByGroup(String mNumber, Long mGroupId)
    {
        AppLogger.logStartDebug();
        Cursor c;

        AppLogger.error("contact_number=" + mNumber);
        AppLogger.error("group_id=" + mGroupId);

        db = CacheDatabase.getInstance(context).getReadableDatabase();

        // Returns the notes of the number whose group_id equals the given id, one row per note,
        // oldest call and oldest note first. The binding order is number, then group id.
        String query = "" +
                "SELECT a._id, a.client_id, a.contact_number, a.contact_name, a.start_at," +
                " b.client_id as note_client_id, b.text, b.created_at, b.author_id, b.author_name, b.author_username" +
                " FROM calls a" +
                " LEFT JOIN notes b ON a._id = b.call_id" +
                " WHERE a.contact_number = ? AND b.client_id IS NOT NULL AND b.group_id = ? " +
                " ORDER BY a.start_at ASC, b.created_at ASC";


        c = db.rawQuery(query, new String[] { mNumber, mGroupId.toString() });

        AppLogger.logEnd();

        return c;
    }

    /**
     * Deletes the call with the given client id.
     *
     * @param mClientId
     */
    public boolean deleteCall(String mClientId)
    {
        // Returns true only when exactly one row with that client_id was deleted, and a null id
        // returns false without touching the database. The change notification is sent inside the
        // transaction even when nothing was deleted.
        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();
        int rowsAffected = 0;

        if (mClientId != null)
        {
            try
            {
                db.beginTransaction();

                rowsAffected = db.delete("calls",
                        "client_id = ?",
                        new String[] { mClientId });

                context.getApplicationContext().getContentResolver().notifyChange(
                        CallsProvider.CONTENT_URI, null);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            if (rowsAffected == 1)
            {
                AppLogger.debug("Row was deleted successfully");
                return true;
            }
            else
            {
                AppLogger.error("Row was not deleted although no exception was thrown");
            }

        }
        else
        {
            AppLogger.error( "Unable to delete record as content values was null");
        }

        AppLogger.logEnd();
        return false;
    }

    /**
     * Deletes several calls by their _id in a single statement.
     *
     * @param mCallIds
     */
    public void deleteCallsByIds(String[] mCallIds)
    {
        AppLogger.logStartDebug();

        String mParams = "";

        // Builds one placeholder per id. Example: three ids give "?, ?, ?" and the clause _id IN
        // (?, ?, ?), so each id is bound rather than spliced into the SQL.
        for (int i = 0; i < mCallIds.length; i++)
        {
            if (i == 0)
                mParams = mParams.concat("?");
            else
                mParams = mParams.concat(", ?");
        }

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

        // Unlike deleteCall, this runs as one statement outside an explicit transaction, and it
        // notifies observers whatever the count.
        int rowsAffected = db.delete("calls",
                "_id IN (" + mParams + ")",
                mCallIds);

        AppLogger.debug("Calls deleted: " + rowsAffected);

        context.getApplicationContext().getContentResolver().notifyChange(
                CallsProvider.CONTENT_URI, null);

        AppLogger.logEnd();
    }

    /**
     * Holds the filters of the call list and notifies its observers when they change.
     *
     */
    public static class CallFilter extends Observable
    {
        /**
         * Each field holds a ready SQL fragment, or the empty string when that filter is off, and
         * buildWhereClause and hasFilters test that emptiness. The fragments use the aliases a, b,
         * d, f, g and tr from queryCallsWithSearch.
         */
        private String tagTextFilter = "";
        private String tagExactFilter = "";
        private String noteTextFilter = "";
        private String contactSearchFilter = "";
        private String contactExactFilter = "";
        private String hasNotesFilter = "";
        private String flaggedFilter = "";
        private String transcriptionStatusFilter = "";
        private String transcriptionTextFilter = "";
        private String hasRecordingFilter = "";
        private String groupNameFilter = "";
        private String groupIdFilter = "";

        /**
         * Sets the contact name and number.
         *
         * @param mName
         * @param mNumber
         * @param mNotify
         */
        public void setContactFilter(String mName, String mNumber, boolean mNotify)
        {

            // The exact contact filter needs both a non-blank name and a non-blank number. If
            // either is missing, the filter is cleared rather than applied to one field alone.
            if (mName != null && ! mName.trim().isEmpty()
                    && mNumber != null && ! mNumber.trim().isEmpty() )
            {
                // quotes are doubled so the values stay inside the SQL string literals
                contactExactFilter = " (a.contact_name = '" + mName.replace("'", "''") + "' AND a.contact_number = '" + mNumber.replace("'", "''") + "') ";
            }
            else
            {
                contactExactFilter = "";
            }

            // Passing mNotify false lets a caller change several filters and then send one
            // notification, as clearFilters does.
            if (mNotify)
                notifyFilterChanged();
        }

        public void setNoteTextFilter(String mQuery, boolean mNotify)
        {

            if (mQuery != null && ! mQuery.trim().isEmpty() )
            {
                // Example: "it's" becomes g.text LIKE '%it''s%' COLLATE NOCASE. A % or _ typed by
                // the user is not escaped, so it keeps its LIKE wildcard meaning.
                noteTextFilter = " g.text LIKE '%" + mQuery.replace("'", "''") + "%' COLLATE NOCASE ";
            }
            else
            {
                noteTextFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();
        }

        public void setContactSearch(String mQuery, boolean mNotify)
        {
            if (mQuery != null && ! mQuery.trim().isEmpty() )
            {
                String mEscaped = mQuery.replace("'", "''");
                // Matches the text anywhere in either the contact name or the number, ignoring
                // case; for example, "ann" matches a contact named Joanne.
                contactSearchFilter = " (a.contact_name LIKE '%" + mEscaped + "%' COLLATE NOCASE OR a.contact_number LIKE '%" + mEscaped + "%' COLLATE NOCASE) ";
            }
            else
            {
                contactSearchFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();
        }

        public void setTagTextFilter(String mQuery, boolean mNotify)
        {

            if (mQuery != null && ! mQuery.trim().isEmpty() )
            {
                // Matches tags containing the text, whereas setTagFilter requires f.text to equal
                // it.
                tagTextFilter = " f.text LIKE '%" + mQuery.replace("'", "''") + "%' COLLATE NOCASE ";
            }
            else
            {
                tagTextFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        public void setTranscriptionTextFilter(String mQuery, boolean mNotify)
        {

            if (mQuery != null && ! mQuery.trim().isEmpty() )
            {
                // Refers to tr, the transcriptions join that queryCallsWithSearch has and
                // queryCalls lacks.
                transcriptionTextFilter = " tr.text LIKE '%" + mQuery.replace("'", "''") + "%' COLLATE NOCASE ";
            }
            else
            {
                transcriptionTextFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        public void setTagFilter(String mTag, boolean mNotify)
        {
            if (mTag != null && ! mTag.trim().isEmpty() )
            {
                // Exact equality with the tag text, with no LIKE wildcards.
                tagExactFilter = " f.text = '" + mTag.replace("'", "''") + "' ";
            }
            else
            {
                tagExactFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        public void setFlaggedFilter(boolean mFlagged, boolean mNotify)
        {

            if (mFlagged)
            {
                // flagged comes from the flags join, so calls without a flags row have b.flagged
                // null and drop out.
                flaggedFilter = " b.flagged = 1";
            }
            else
            {
                flaggedFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        public void setHasNotesFilter(boolean mHasNotes, boolean mNotify)
        {
            if (mHasNotes)
            {
                // A call passes when the notes join produced at least one row for it.
                hasNotesFilter = " g._id IS NOT NULL ";
            }
            else
            {
                hasNotesFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        public void setHasRecordingFilter(boolean mHasRecording, boolean mNotify)
        {
            if (mHasRecording)
            {
                // A null file name and a whitespace-only one both count as no recording.
                hasRecordingFilter = " (a.recording_file IS NOT NULL AND length(trim(a.recording_file)) > 0) ";
            }
            else
            {
                hasRecordingFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        /**
         * Only keeps the calls with a completed, non-empty transcription.
         *
         * @param mHasTranscription
         * @param mNotify
         */
        public void setHasTranscriptionFilter(boolean mHasTranscription, boolean mNotify)
        {
            if (mHasTranscription)
            {
                // Both the status and a non-blank transcription row are required; for example,
                // status 2 with an empty transcription text still fails.
                transcriptionStatusFilter = " (a.transcription_status = " + TRANSCRIPTION_COMPLETE + " AND tr.text IS NOT NULL AND length(trim(tr.text)) > 0) ";
            }
            else
            {
                transcriptionStatusFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        public void setGroupNameFilter(String mName, boolean mNotify)
        {
            if (mName != null && ! mName.trim().isEmpty() )
            {
                // Matches against d.name from the groups join, so only calls linked to a group can
                // pass.
                groupNameFilter = " d.name LIKE '%" + mName.replace("'", "''") + "%' COLLATE NOCASE ";
            }
            else
            {
                groupNameFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();

        }

        /**
         * Builds three parts and joins them with AND. The exact filters (tag, contact, group id)
         * are joined by AND. The text filters (tag text, contact search, note text, transcription
         * text, group name) form one parenthesized OR group, so one matching text is enough. The
         * boolean filters (notes, flagged, transcription, recording) form a parenthesized AND
         * group. Example: tag vip, search ann and flagged give f.text = 'vip' AND (contact
         * fragment) AND ( b.flagged = 1). With nothing set, the result is the empty string.
         */
        public String buildWhereClause()
        {
            boolean hasAndGroup = false;
            StringBuilder mWhere = new StringBuilder();


            // APPEND the _exact_ filtering criteria

            if ( ! this.tagExactFilter.isEmpty())
            {
                mWhere.append(this.tagExactFilter);
                // hasAndGroup records that something has been appended, so the next part is
                // prefixed with AND.
                hasAndGroup = true;
            }


            if ( ! this.contactExactFilter.isEmpty())
            {
                if (hasAndGroup)
                    mWhere.append(" AND ");

                hasAndGroup = true;
                mWhere.append(this.contactExactFilter);

            }

            if ( ! this.groupIdFilter.isEmpty())
            {
                if (hasAndGroup)
                    mWhere.append(" AND ");

                hasAndGroup = true;
                mWhere.append(this.groupIdFilter);
            }


            // APPEND the LIKE queries, joined with OR

            if ( ! this.tagTextFilter.isEmpty() || ! this.contactSearchFilter.isEmpty() ||  ! this.noteTextFilter.isEmpty() || ! this.transcriptionTextFilter.isEmpty() || ! this.groupNameFilter.isEmpty())
            {
                if (hasAndGroup)
                    mWhere.append(" AND ");
                else
                    mWhere.append ("");

                hasAndGroup = true;
                mWhere.append("(");
                String mOr = "";
                // mOr is empty until the first non-empty fragment is appended and " OR " after
                // that, so separators appear only between fragments.
                for (String mFragment : new String[] { this.tagTextFilter, this.contactSearchFilter, this.noteTextFilter, this.transcriptionTextFilter, this.groupNameFilter })
                {
                    if (mFragment.isEmpty())
                        continue;
                    mWhere.append(mOr).append(mFragment);
                    mOr = " OR ";
                }
                mWhere.append(")");
            }



            // APPEND the 4 boolean filters, joined with AND

            if (   ! this.hasNotesFilter.isEmpty()
                    || ! this.flaggedFilter.isEmpty()
                    || ! this.transcriptionStatusFilter.isEmpty()
                    || ! this.hasRecordingFilter.isEmpty())
            {
                if (hasAndGroup)
                    mWhere.append(" AND ");
                else
                    mWhere.append ("");

                mWhere.append(" (");

                boolean mFirstItem = true;

                if (! this.hasNotesFilter.isEmpty())
                {
                    mWhere.append(this.hasNotesFilter);
                    mFirstItem = false;
                }

                if (! this.flaggedFilter.isEmpty())
                {
                    if (! mFirstItem)
                        mWhere.append(" AND ");

                    mWhere.append(this.flaggedFilter);
                    mFirstItem = false;
                }


                if (! this.transcriptionStatusFilter.isEmpty())
                {
                    if (! mFirstItem)
                        mWhere.append(" AND ");

                    mWhere.append(this.transcriptionStatusFilter);
                    mFirstItem = false;
                }


                if (! this.hasRecordingFilter.isEmpty())
                {
                    if (! mFirstItem)
                        mWhere.append(" AND ");

                    mWhere.append(this.hasRecordingFilter);
                }

                mWhere.append(")");
            }

            return mWhere.toString();
        }

        public boolean hasFilters()
        {
            // True exactly when buildWhereClause would return a non-empty string, since both check
            // the same twelve fragments.
            return  ! this.tagTextFilter.isEmpty()   || 
                    ! this.tagExactFilter.trim().isEmpty()   ||
                    ! this.noteTextFilter.trim().isEmpty()   ||
                    ! this.transcriptionStatusFilter.trim().isEmpty()   ||
                    ! this.contactSearchFilter.trim().isEmpty()  ||
                    ! this.contactExactFilter.trim().isEmpty()  ||
                    ! this.hasNotesFilter.trim().isEmpty()   ||
                    ! this.flaggedFilter.trim().isEmpty()  ||
                    ! this.transcriptionTextFilter.trim().isEmpty()   ||
                    ! this.hasRecordingFilter.trim().isEmpty()  ||
                    ! this.groupNameFilter.trim().isEmpty()  ||
                    ! this.groupIdFilter.trim().isEmpty();
        }

        /** Notifies the observers that the filters changed. **/
        public void notifyFilterChanged()
        {
            // Observable ignores notifyObservers unless setChanged was called first, so both calls
            // are needed every time.
            setChanged();
            notifyObservers();
        }

        public void setGroupIdFilter(Long mId, boolean mNotify)
        {
            if (mId != null && mId > 0 )
            {
                // The id is a Long, so it is concatenated without quotes. A null or non-positive
                // id clears the filter.
                groupIdFilter = " d._id = " + mId + " ";
            }
            else
            {
                groupIdFilter = "";
            }

            if (mNotify)
                notifyFilterChanged();
        }

        /** Reverts all the filters to a blank string. **/
        public void clearFilters()
        {
            AppLogger.logStartDebug();

            // Every setter runs with notify false and one notification follows, so observers run
            // once for the whole reset.
            setTagTextFilter(null,          false);
            setTagFilter(null,              false);
            setNoteTextFilter(null,         false);
            setTranscriptionTextFilter(null,false);
            setContactSearch(null,          false);
            setContactFilter(null, null,    false);
            setHasNotesFilter(false,        false);
            setFlaggedFilter(false,         false);
            setHasTranscriptionFilter(false,false);
            setHasRecordingFilter(false,    false);
            setGroupNameFilter((String)null,false);
            setGroupIdFilter((Long)null,    false);

            notifyFilterChanged();

            AppLogger.logEnd();
        }
    }

    /** Currently only logs its start and end. **/
    public void refresh()
    {
        AppLogger.logStartDebug();
        AppLogger.logEnd();
    }

    /**
     *
     * Deletes the recording file and clears the recording_file column of the call.
     * The call record itself stays; use the deleteCall method to remove it.
     *
     * @param mClientId
     * @param insertedFilePath
     */
    public void deleteRecording(String mClientId, String insertedFilePath)
    {
        AppLogger.logStartDebug();

        // The stored name is resolved inside the recording directory. The column is cleared only
        // after the file has actually been deleted, so a missing, read-only or undeletable file
        // leaves recording_file unchanged.
        String mFilePath = AppUtils.getRecordingDirectory(context) + "/" + insertedFilePath;

        File mFile = new File(mFilePath);

        if (mFile.exists() && mFile.canWrite())
        {
            if (mFile.delete())
            {
                AppLogger.debug("File deleted, updating database");

                // If the lookup fails, the id is 0: the file is already gone, but no row is
                // updated, and this is only logged.
                Long mRowId = findCallId(mClientId);

                SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();

                ContentValues values = new ContentValues();
                values.putNull("recording_file");

                int rowsAffected = 0;

                try
                {
                    db.beginTransaction();

                    rowsAffected = db.update(
                            "calls", values, "_id = ?",
                            new String[]{mRowId.toString()});

                    context.getApplicationContext().getContentResolver().notifyChange(
                            CallsProvider.CONTENT_URI, null);

                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }

                if (rowsAffected == 1)
                {
                    AppLogger.debug("Row was updated successfully");
                }
                else
                {
                    AppLogger.error("Row was not updated although no exception was thrown");
                }
            }
            else
            {
                AppLogger.warn("Unable to delete recording file");
            }
        }
        else
        {
            AppLogger.warn("File does not exist or can not be written to: " + mFilePath);
        }



        AppLogger.logEnd();
    }

    /**
     * Writes mStatus as given to transcription_status of the row with that _id, without checking
     * it against the TRANSCRIPTION_ constants. An id that matches no row is only logged.
     */
    public void setTranscriptionStatus(Long mCallId, Integer mStatus)
    {
        AppLogger.logStartDebug();

        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("transcription_status", mStatus);
        int rowsAffected = 0;

        try
        {
            db.beginTransaction();

            rowsAffected = db.update("calls",
                    values, "_id = ?", new String[]
                            { mCallId.toString() });

            context.getApplicationContext().getContentResolver().notifyChange(
                    CallsProvider.CONTENT_URI, null);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        if (rowsAffected == 1)
        {
            AppLogger.debug("Row was updated successfully");
        }
        else
        {
            AppLogger.error("Row was not updated although no exception was thrown");
        }

        AppLogger.logEnd();
    }
}
