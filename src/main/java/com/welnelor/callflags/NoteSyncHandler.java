/*
 * Turns note sync transactions into rows of the local notes table, reads those rows back for a
 * call, and builds outgoing note transactions. handleTransaction stores the context and payload in
 * fields and then dispatches on the action to insertCallNote or removeCallNote. Both of those
 * resolve the call's local key and parse the payload through buildNoteValues, so the transaction
 * field must be set before they run. The send methods build a JSON "note" object, then save,
 * process and sync it through CacheSyncAdapter. insertComments loads a server comment array
 * directly, and every query method returns an open cursor that the caller must close.
 */
package com.welnelor.callflags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.account.UserPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.columns.NoteColumns;
import com.welnelor.providers.NotesProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies note transactions to the local notes table, reads notes back for a call, and queues new
 * notes or deletions for sync. A transaction whose text starts with
 * TranscriptionSyncHandler.TRANSCRIPTION_PREFIX is stored through TranscriptionSyncHandler instead of the
 * notes table.
 */
public class NoteSyncHandler implements TransactionHandler {

    /**
     * Holds the readable handle most recently opened by a query method. Each query reassigns it,
     * so it carries no state between calls.
     */
    private SQLiteDatabase database;
    /**
     * Replaced by the context argument of each handleTransaction call; otherwise it is the one
     * given to the constructor.
     */
    private Context context;
    /**
     * The payload being applied, set only by handleTransaction. insertCallNote, removeCallNote and
     * buildNoteValues all read it, so calling them on their own would use a stale or null payload.
     */
    private TransactionSyncPayload transaction;

    /**
     * Only the context is stored here, which lets the query and send methods work before any
     * transaction has been handled.
     */
    public NoteSyncHandler(Context context) {
        this.context = context;
    }

    /**
     * Inserts the note from the current transaction into the database
     *
     * @return The row ID of the new note, or 0 if nothing was saved.
     */
    private Long insertCallNote() {

        AppLogger.logStartDebug();

        // The result stays 0 when the call is not found locally, when buildNoteValues returns null
        // after a parse failure, or when the insert throws.
        Long result = 0L;

        // Maps the payload's call client id to the local primary key; only a positive key is
        // treated as found.
        Long localCallId = new CallRepository(this.context).findCallId(this.transaction.callId);
        if(localCallId > 0) {
            AppLogger.debug("The call primary key is: "+localCallId);
            ContentValues values = buildNoteValues(localCallId);
            SQLiteDatabase db = CacheDatabase.getInstance(this.context).getWritableDatabase();

            if (values != null) {
                // The containsKey check keeps startsWith from running on a missing text value. A
                // text starting with the transcription prefix is handed to
                // TranscriptionSyncHandler, whose return value becomes the result, and no notes
                // row is written.
                if (values.containsKey("text") && values.getAsString("text").startsWith(TranscriptionSyncHandler.TRANSCRIPTION_PREFIX)) {

                    AppLogger.debug("Adding transcription");
                    TranscriptionSyncHandler t = new TranscriptionSyncHandler(this.context);
                    result = t.saveTranscription(values);

                }else{

                    AppLogger.debug("Adding note");
                    // If insert throws, setTransactionSuccessful is skipped, so endTransaction
                    // rolls the write back and the exception is only logged.
                    try {
                        db.beginTransaction();
                        result = db.insert("notes", null, values);
                        db.setTransactionSuccessful();
                    }catch (Exception ex) {
                        AppLogger.error("Exception thrown trying to save record to table:" + ex.getMessage());
                        AppLogger.logException(ex);
                    } finally {
                        db.endTransaction();
                    }
                }
            }

        }else{
            AppLogger.error("Unable to find the call to add the note to, call client_id:"+this.transaction.callId);
        }

        AppLogger.logEnd();

        return result;
    }

    /**
     * Removes the note from the current transaction from the database
     *
     * @return The number of rows deleted.
     */
    private Long removeCallNote() {

        AppLogger.logStartDebug();

        Long result = 0L;

        Long localCallId = new CallRepository(this.context).findCallId(this.transaction.callId);
        if(localCallId > 0) {
            // For a delete payload only client_id matters here. The "note" shape built by
            // sendDeleteCallNote supplies it from note.client_id, and the bare server shape
            // supplies it from the top level.
            ContentValues values = buildNoteValues(localCallId);

            SQLiteDatabase db = CacheDatabase.getInstance(this.context).getWritableDatabase();

            // Checks that the call has any notes at all before deleting. The delete itself matches
            // by the note's client_id, not by call_id. Example: a call with three notes and
            // payload client_id X removes only the row with client_id X and returns 1; a call with
            // no notes returns 0 without deleting anything.
            Cursor existingNoteCursor = db.query("notes", NoteColumns.columns, "call_id = ?", new String[]{localCallId.toString()}, null, null, null, null);
            Integer deletedRows = 0;

            if (existingNoteCursor.getCount() > 0) {

                AppLogger.debug("Deleting note with primary key: " + localCallId);
                deletedRows = db.delete("notes", "client_id = ? ",
                        new String[]{values.getAsString("client_id")});
                AppLogger.debug("Rows deleted: " + deletedRows);
                result = (long) deletedRows;

            }

            // The cursor is used only for its count and is closed before returning.
            existingNoteCursor.close();
        }

        AppLogger.logEnd();

        return result;
    }

    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload transaction){
        AppLogger.logStartDebug();

        //Assigned variables
        this.context = context;
        this.transaction = transaction;

        //Declared variables
        Long result = 0L;

        // Each recognised action notifies observers of NotesProvider.CONTENT_URI, even when
        // nothing was saved or deleted. An unknown action reports an error and returns 0.
        switch(transaction.action){
            case "addCallNote":
                result = insertCallNote();
                // Sent after the insert so that observers re-query and see the new row.
                context.getApplicationContext().getContentResolver().notifyChange(NotesProvider.CONTENT_URI, null);
                break;
            case "deleteNote":
                result = removeCallNote();
                // A delete that removes no rows is turned into 1, so a note that is already absent
                // locally counts as handled rather than failed.
                if (result == 0) {
                    AppLogger.debug("Zero rows affected, which is fine. Proceeding");
                    result = 1L;
                }

                context.getApplicationContext().getContentResolver().notifyChange(NotesProvider.CONTENT_URI, null);
                break;
            case "deleteCallNote":
                result = removeCallNote();
                // Same zero-to-one rule as deleteNote: a missing note still counts as a completed
                // delete.
                if (result == 0) {
                    AppLogger.debug("Zero rows affected, which is fine. Proceeding");
                    result = 1L;
                }

                context.getApplicationContext().getContentResolver().notifyChange(NotesProvider.CONTENT_URI, null);
                break;
            default:
                AppLogger.reportError("Undefined action: " + transaction.action);
        }

        AppLogger.logEnd();

        return result;
    }

    /**
     * Returns only call-level notes: no group and no connector. A connector is treated as absent
     * when it is NULL, empty, or the text 'null'. buildNoteValues stores optString results, which
     * give "" for a missing key, so app notes without a connector match here. ORDER BY sits inside
     * the selection string because the orderBy argument is null.
     */
    public Cursor queryCallNotes(Long localCallId) {

        AppLogger.logStartDebug();

        //Assign to the class' safe database object
        this.database = CacheDatabase.getInstance(this.context).getReadableDatabase();

        // Query for items
        Cursor cursor = database.query("notes", NoteColumns.columns, "call_id = ? "
                        + "AND (connectors is NULL OR connectors = '' OR connectors = 'null') "
                        + "AND group_id is NULL ORDER BY created_at",
                new String[]{localCallId.toString()},
                null, null, null, null);

        AppLogger.logEnd();

        return cursor;
    }

    /**
     * Returns the notes shared with one group, oldest first by created_at, whatever their
     * connectors value. groupId is the local group key, the same one buildNoteValues and
     * insertComments store in group_id.
     */
    public Cursor queryCallGroupNotes(Long localCallId, Long groupId) {

        AppLogger.logStartDebug();

        //Assign to the class' safe database object
        this.database = CacheDatabase.getInstance(this.context).getReadableDatabase();

        // Query for items
        Cursor cursor = database.query("notes", NoteColumns.columns, "call_id = ? "
                        + "AND group_id = ? ORDER BY created_at",
                new String[]{localCallId.toString(),groupId.toString()},
                null, null, null, null);

        AppLogger.logEnd();

        return cursor;
    }

    /**
     * Matches connectors exactly, so only notes saved with this connector string are returned; the
     * caller closes the cursor.
     */
    public Cursor queryCallConnectorNotes(Long localCallId, String connector) {

        AppLogger.logStartDebug();

        //Assign to the class' safe database object
        this.database = CacheDatabase.getInstance(this.context).getReadableDatabase();

        // Query for items
        Cursor cursor = database.query("notes", NoteColumns.columns, "call_id = ? "
                        + "AND connectors = ? ORDER BY created_at",
                new String[]{localCallId.toString(),connector},
                null, null, null, null);

        AppLogger.logEnd();

        return cursor;
    }

    /**
     * Only logs start and end; no field or table is cleared.
     */
    public void reset(){

        AppLogger.logStartDebug();
        AppLogger.logEnd();

    }

    /**
     * Inserts server comments for one call and returns how many were stored. Transcriptions saved
     * through TranscriptionSyncHandler are included in that count.
     */
    public int insertComments(JSONArray comments, Long localCallId){

        AppLogger.logStartDebug();

        //Declared variables
        Integer recordsInserted = 0;
        Boolean save;
        ContentValues values;
        JSONObject commentObject;

        //Assign to the class' safe database object
        SQLiteDatabase db = CacheDatabase.getInstance(this.context).getWritableDatabase();

        // Each comment gets fresh values. A non-object element leaves values empty, and the size
        // check before the insert then skips it.
        for(int i=0; i<comments.length();i++){
            save = true; //Default to save adding a record
            values = new ContentValues();
            commentObject = null;

            try{
                if(comments.get(i) instanceof  JSONObject){
                    commentObject = comments.getJSONObject(i);
                }
                if(commentObject != null) {
                    values.put("call_id", localCallId);
                    values.put("client_id", commentObject.optString("comment_id"));

                    // The text key is built from the language. Example: language "en" reads
                    // "text_en"; if that key is absent, no text column is stored.
                    String commentLanguage = commentObject.optString("language");
                    if (commentObject.has("text_" + commentLanguage)) {
                        values.put("text", commentObject.optString("text_" + commentLanguage));
                    }
                    values.put("created_by", commentObject.optString("created_by"));
                    values.put("author_id", commentObject.optString("created_by"));
                    values.put("author_name", commentObject.optString("display_name"));
                    values.put("author_username", commentObject.optString("username"));
                    values.put("created_at", commentObject.optLong("created_at"));

                    // A transcription comment is never inserted into notes. It counts toward the
                    // total only when saveTranscription returns a positive id.
                    if (commentObject.optString("text_" + commentLanguage).startsWith(TranscriptionSyncHandler.TRANSCRIPTION_PREFIX)) {
                        TranscriptionSyncHandler t = new TranscriptionSyncHandler(this.context);
                        save = false;
                        if (t.saveTranscription(values) > 0 ) {
                            recordsInserted++;
                        }
                    }else {
                        // getBoolean throws when "shared" is missing. The catch below only logs,
                        // and save stays true, so that comment is still inserted with the fields
                        // already put and no group or connector.
                        if (commentObject.getBoolean("shared")) {

                            // Sharing details are applied only when getCallLinkType returns a
                            // value above zero. Otherwise a shared comment is stored as a plain
                            // call note.
                            if (new CallRepository(this.context).getCallLinkType(localCallId) > 0) {

                                // An array share uses only its first entry, mapped from group
                                // client id to local group id. If that group is not found locally,
                                // the whole comment is skipped. An empty array stores the comment
                                // with no group.
                                if (commentObject.has("shared_with") && (commentObject.get("shared_with") instanceof JSONArray)) {

                                    JSONArray shared_with = commentObject.getJSONArray("shared_with");

                                    if (shared_with.length() > 0) {

                                        String sharedWithClientId = shared_with.getString(0);
                                        Long sharedHouseholdId = new GroupRepository(this.context).getGroupId(sharedWithClientId);
                                        if(sharedHouseholdId > 0) {
                                            AppLogger.debug("Adding group share");
                                            values.put("group_id", sharedHouseholdId);
                                        }else{
                                            save = false;
                                        }
                                    }

                                }else if(commentObject.has("shared_with") && (commentObject.get("shared_with") instanceof String)){

                                    AppLogger.debug("Adding connector share");
                                    values.put("connectors", commentObject.optString("shared_with"));

                                }

                            }
                        }else{
                            AppLogger.info("Comment was marked as shared, but the call isn't shared.");
                        }
                    }
                }
            }catch(JSONException ex){
                AppLogger.error("Error thrown: "+ex.getMessage());
            }

            // Each comment is inserted in its own transaction, and observers are notified once per
            // comment. Only positive row ids add to the count.
            if(save && values.size() > 0) {
                try {
                    db.beginTransaction();
                    long newNoteId = db.insert("notes", null, values);
                    if (newNoteId > 0) {
                        recordsInserted++;
                    }
                    context.getApplicationContext().getContentResolver().notifyChange(NotesProvider.CONTENT_URI, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

        }

        AppLogger.logEnd();

        return recordsInserted;
    }

    /**
     * Parses the payload's details into column values. The "note" shape is what the send methods
     * build. The "details" shape is taken as server data with top-level ids, groups and
     * connectors. Any other shape yields only client_id, which is enough for deletes. Returns null
     * on any JSONException, so callers must check for null.
     */
    private ContentValues buildNoteValues(Long localCallId){
        AppLogger.logStartDebug();

        //Declared variables
        Boolean error = false; // Default to no errors
        ContentValues values = new ContentValues();

        try {

            JSONObject commentObject = new JSONObject(this.transaction.transactionDetails);

            if(commentObject.has("note")){

                AppLogger.debug("Transaction came from the app");
                JSONObject note = commentObject.getJSONObject("note");
                // optJSONArray gives null when groups is absent, for example in
                // sendAddConnectorNote payloads; the group step is then skipped.
                JSONArray groups = note.optJSONArray("groups");

                values.put("call_id", localCallId);
                values.put("client_id", note.optString("client_id"));
                values.put("created_at", note.optLong("created_at"));
                values.put("modified_at", note.optLong("modified_at"));

                // getJSONObject throws when author is missing, which makes the whole result null,
                // so app payloads must carry an author.
                JSONObject author = note.getJSONObject("author");
                values.put("author_id", author.optString("id"));
                values.put("author_name", author.optString("name"));
                values.put("author_username", author.optString("username"));

                if(groups != null && groups.length() > 0){
                    AppLogger.debug("Transaction as a group array");
                    // Only the first group is used. Its client id is mapped to a local key, and
                    // that key is stored as returned by getGroupId.
                    JSONObject group = groups.getJSONObject(0);

                    GroupRepository g = new GroupRepository(this.context);
                    Long groupId = g.getGroupId(group.optString("client_id"));

                    values.put("group_id", groupId);
                }

                values.put("text", note.optString("text"));
                values.put("created_by", note.optString("created_by"));
                // A missing callConnector gives "". That empty value is what lets queryCallNotes
                // treat the note as call-level.
                values.put("connectors", note.optString("callConnector"));

            }else if(commentObject.has("details")){

                AppLogger.debug("Transaction came from the server");
                JSONObject details = commentObject.getJSONObject("details");
                JSONArray groups = commentObject.optJSONArray("groups");
                JSONArray connectors = commentObject.optJSONArray("connectors");

                values.put("call_id", localCallId);
                values.put("client_id", commentObject.optString("client_id"));
                values.put("text", details.optString("text"));
                values.put("created_by", commentObject.optString("created_by"));
                values.put("created_at", commentObject.optString("created_at"));
                values.put("modified_at", commentObject.optLong("modified_at"));

                // In the server shape the author is optional; without it the author columns are
                // simply left out.
                if(details.has("author")){

                    AppLogger.debug("Transaction as an author");
                    JSONObject author = details.getJSONObject("author");
                    values.put("author_id", author.optString("id"));
                    values.put("author_name", author.optString("name"));
                    values.put("author_username", author.optString("username"));

                }

                if(groups != null && groups.length() > 0){
                    AppLogger.debug("Transaction as a group array");
                    JSONObject group = groups.getJSONObject(0);

                    GroupRepository g = new GroupRepository(this.context);
                    Long groupId = g.getGroupId(group.optString("client_id"));

                    values.put("group_id", groupId);
                }

                // Only the first connector's "type" value is stored as the note's connectors
                // string.
                if(connectors != null && connectors.length() > 0){
                    JSONObject connector = connectors.getJSONObject(0);
                    values.put("connectors", connector.optString("type"));
                }

            }else{
                AppLogger.debug("Transaction from server to delete");
                values.put("client_id", commentObject.optString("client_id"));
            }

        } catch (JSONException ex) {
            AppLogger.error("Unable to parse transaction details: " + ex.getMessage());
            error = true;
        }

        if(error){
            values = null;
        }

        AppLogger.logEnd();

        return values;
    }

    /**
     * The detailsObject carries callConnector at its top level, beside "note". buildNoteValues
     * reads only inside "note" for this shape, so the connector does not affect the local delete.
     * The note client id is what removeCallNote matches on.
     */
    public void sendDeleteCallNote(String noteClientId, String callClientId, String connector){

        AppLogger.logStartDebug();

        //Get local call_id from client_id
        CallRepository callRepo = new CallRepository(this.context);
        Long callId = callRepo.findCallId(callClientId);

        // Nothing is queued unless the call exists locally with a positive key.
        if(callId != null && callId > 0){
            try {

                //Get the user's account details
                UserPreferences account = new UserPreferences(this.context);

                JSONObject author = new JSONObject();
                author.put("id", account.getId());
                author.put("name", account.getName());
                author.put("username", account.getUsername());

                JSONObject callObject = new JSONObject();
                callObject.put("client_id", callClientId);

                //Build the note
                JSONObject noteObject = new JSONObject();
                noteObject.put("client_id", noteClientId);
                noteObject.put("groups", new JSONArray());
                noteObject.put("author", author);

                JSONObject detailsObject = new JSONObject();
                detailsObject.put("note", noteObject);
                detailsObject.put("call_id", callClientId);
                detailsObject.put("callConnector", connector);

                TransactionSyncPayload payload = new TransactionSyncPayload();
                payload.callId = callClientId;
                payload.type = "note";
                payload.action = "deleteCallNote";
                payload.transactionDetails = detailsObject.toString();

                AppLogger.debug("transaction_details="+payload.transactionDetails);

                // The entry is saved before it is processed locally, and then a sync is requested.
                // The empty groups array means no group_id is set during processing.
                CacheSyncAdapter.saveTransactionEntry(this.context, payload);
                CacheSyncAdapter.processTransaction(this.context, payload);
                CacheSyncAdapter.requestManualSync(this.context);

            } catch (JSONException ex) {
                AppLogger.logException(ex);
            }
        }else{
            AppLogger.error("Unable to find call with client_id="+callClientId);
        }

        AppLogger.logEnd();
    }

    /**
     * Builds a call-level note with a new client id and the same millisecond timestamp for created
     * and modified. With empty groups and no callConnector, the stored row has no group and
     * connectors "", so queryCallNotes returns it.
     */
    public void sendAddCallNote(String callClientId, String noteText){

        AppLogger.logStartDebug();

        //Get local call_id from client_id
        CallRepository callRepo = new CallRepository(this.context);
        Long callId = callRepo.findCallId(callClientId);

        if(callId != null && callId > 0){
            try {

                //Get the user's account details
                UserPreferences account = new UserPreferences(this.context);

                JSONObject author = new JSONObject();
                author.put("id", account.getId());
                author.put("name", account.getName());
                author.put("username", account.getUsername());

                JSONObject callObject = new JSONObject();
                callObject.put("id", callClientId);
                callObject.put("client_id", callClientId);

                Long timestamp = System.currentTimeMillis(); //Current date stamp in milliseconds
                JSONObject noteObject = new JSONObject();
                noteObject.put("client_id", AppUtils.generateClientId());
                noteObject.put("created_at", timestamp);
                noteObject.put("modified_at", timestamp);
                noteObject.put("text", noteText);
                noteObject.put("author", author);
                noteObject.put("call", callObject);
                noteObject.put("groups", new JSONArray());

                JSONObject detailsObject = new JSONObject();
                detailsObject.put("note", noteObject);
                detailsObject.put("call_id", callClientId);

                TransactionSyncPayload payload = new TransactionSyncPayload();
                payload.callId = callClientId;
                payload.type = "note";
                payload.action = "addCallNote";
                payload.transactionDetails = detailsObject.toString();

                AppLogger.debug("transaction_details="+payload.transactionDetails);

                // Same save, process, sync order as the delete, under the addCallNote action.
                CacheSyncAdapter.saveTransactionEntry(this.context, payload);
                CacheSyncAdapter.processTransaction(this.context, payload);
                CacheSyncAdapter.requestManualSync(this.context);

            } catch (JSONException ex) {
                AppLogger.logException(ex);
            }
        }else{
            AppLogger.error("Unable to find call with client_id="+callClientId);
        }

        AppLogger.logEnd();
    }

    /**
     * householdId is a local group key. It is turned back into the group's client id, because
     * buildNoteValues maps client ids to local keys during processing.
     */
    public void sendAddGroupNote(String callClientId, Long householdId, String noteText){

        AppLogger.logStartDebug();

        //Get local call_id from client_id
        CallRepository callRepo = new CallRepository(this.context);
        Long callId = callRepo.findCallId(callClientId);

        if(callId != null && callId > 0){
            try {

                //Get the user's account details
                UserPreferences account = new UserPreferences(this.context);

                JSONObject author = new JSONObject();
                author.put("id", account.getId());
                author.put("name", account.getName());
                author.put("username", account.getUsername());

                JSONObject callObject = new JSONObject();
                callObject.put("id", callClientId);
                callObject.put("client_id", callClientId);

                Long timestamp = System.currentTimeMillis(); //Current date stamp in milliseconds
                JSONObject noteObject = new JSONObject();
                noteObject.put("client_id", AppUtils.generateClientId());
                noteObject.put("created_at", timestamp);
                noteObject.put("modified_at", timestamp);
                noteObject.put("text", noteText);
                noteObject.put("author", author);
                noteObject.put("call", callObject);

                JSONArray groups = new JSONArray();

                GroupRepository g = new GroupRepository(this.context);
                String householdClientId = g.getGroupClientId(householdId);
                // If the group has no client id, groups stays empty and the note is stored as a
                // call-level note instead of a group note. Example: an unknown householdId makes
                // the note appear in queryCallNotes rather than queryCallGroupNotes.
                if(householdClientId != null) {
                    JSONObject householdObject = new JSONObject();
                    householdObject.put("client_id", householdClientId);
                    groups.put(householdObject);
                }

                noteObject.put("groups", groups);

                JSONObject detailsObject = new JSONObject();
                detailsObject.put("note", noteObject);
                detailsObject.put("call_id", callClientId);

                TransactionSyncPayload payload = new TransactionSyncPayload();
                payload.callId = callClientId;
                payload.type = "note";
                payload.action = "addCallNote";
                payload.transactionDetails = detailsObject.toString();

                AppLogger.debug("transaction_details="+payload.transactionDetails);

                CacheSyncAdapter.saveTransactionEntry(this.context, payload);
                CacheSyncAdapter.processTransaction(this.context, payload);
                CacheSyncAdapter.requestManualSync(this.context);

            } catch (JSONException ex) {
                AppLogger.logException(ex);
            }

        }else{
            AppLogger.error("Unable to find call with client_id="+callClientId);
        }

        AppLogger.logEnd();
    }

    public void sendAddConnectorNote(String callClientId, String connector, String noteText){

        AppLogger.logStartDebug();

        //Get local call_id from client_id
        CallRepository callRepo = new CallRepository(this.context);
        Long callId = callRepo.findCallId(callClientId);

        if(callId != null && callId > 0){
            try {

                //Get the user's account details
                UserPreferences account = new UserPreferences(this.context);

                JSONObject author = new JSONObject();
                author.put("id", account.getId());
                author.put("name", account.getName());
                author.put("username", account.getUsername());

                JSONObject callObject = new JSONObject();
                callObject.put("id", callClientId);
                callObject.put("client_id", callClientId);

                Long timestamp = System.currentTimeMillis(); //Current date stamp in milliseconds
                JSONObject noteObject = new JSONObject();
                noteObject.put("client_id", AppUtils.generateClientId());
                noteObject.put("created_at", timestamp);
                noteObject.put("modified_at", timestamp);
                noteObject.put("text", noteText);
                noteObject.put("author", author);
                noteObject.put("call", callObject);
                // callConnector inside "note" becomes the connectors column, so the saved row is
                // returned by queryCallConnectorNotes for this connector.
                noteObject.put("callConnector", connector);

                JSONObject detailsObject = new JSONObject();
                detailsObject.put("note", noteObject);
                detailsObject.put("call_id", callClientId);

                TransactionSyncPayload payload = new TransactionSyncPayload();
                payload.callId = callClientId;
                payload.type = "note";
                payload.action = "addCallNote";
                payload.transactionDetails = detailsObject.toString();

                AppLogger.debug("transaction_details="+payload.transactionDetails);

                CacheSyncAdapter.saveTransactionEntry(this.context, payload);
                CacheSyncAdapter.processTransaction(this.context, payload);
                CacheSyncAdapter.requestManualSync(this.context);

            } catch (JSONException ex) {
                AppLogger.logException(ex);
            }

        }else{
            AppLogger.error("Unable to find call with client_id="+callClientId);
        }

        AppLogger.logEnd();
    }

    /**
     * Finds the client id of the call that owns a note. Returns null when no note has this client
     * id. Because of the LEFT JOIN, it also returns null when the note exists but its call row
     * does not.
     */
    public String getCallClientId(String noteClientId) {
        AppLogger.logStartDebug();

        String cid = null;
        String query = "SELECT b.client_id FROM notes a LEFT JOIN calls b ON a.call_id = b._id  WHERE a.client_id = ? ";

        this.database = CacheDatabase.getInstance(this.context).getReadableDatabase();

        Cursor cursor = this.database.rawQuery(query, new String[]{noteClientId});

        AppLogger.debug("Records returned: "+cursor.getCount());
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            // The result column is b.client_id, so the index for "client_id" refers to the call's
            // client id, not the note's.
            cid = cursor.getString(cursor.getColumnIndex("client_id"));
            AppLogger.debug("Call client_id found: "+cid);
        }

        cursor.close(); // Close cursor

        AppLogger.logEnd();
        return cid;
    }
}
