/*
 * Mirrors group data into the local SQLite cache and turns user actions on groups into queued sync
 * transactions. Incoming work arrives through handleTransaction, which stores the context and
 * payload in fields and dispatches on the action string to private handlers. Those handlers parse
 * transaction.transactionDetails as JSON, write the groups, group_members, calls_groups, notes and
 * notifications tables, and notify the content providers. The public send and create methods go
 * the other way: they build a TransactionSyncPayload, save it, process it and request a manual
 * sync. The remaining public methods read the cache by local _id or client_id and return values or
 * open cursors that the caller closes.
 */
package com.welnelor.database.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.TransactionHandler;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.columns.CallStatusColumns;
import com.welnelor.database.columns.ClientColumns;
import com.welnelor.database.columns.GroupMemberColumns;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.data.Record;
import com.welnelor.data.models.Call;
import com.welnelor.providers.CallsGroupsProvider;
import com.welnelor.providers.CallsProvider;
import com.welnelor.providers.GroupsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRepository implements TransactionHandler {
    /**
     * Each query method that uses this field first reassigns it to a freshly fetched handle, so it
     * carries no state between calls.
     */
    SQLiteDatabase database;
    /**
     * Set by the constructor and overwritten by handleTransaction with the context of each
     * incoming payload.
     */
    private Context context;
    /**
     * The payload being applied. It is set only in handleTransaction and read by the private
     * transaction handlers and JSON parsers, so those must run after it is set; it is null before
     * the first payload.
     */
    private TransactionSyncPayload transaction;

    public GroupRepository(Context context) {
        this.context = context;
    }

    /**
     * Applies createGroup: inserts the groups row from parseGroupValues, then one group_members
     * row per entry of the transaction's users list, each pointing at the new local row id.
     * Returns that id, -1 if SQLiteDatabase.insert fails, or 0 when the group values could not be
     * parsed. The group row and each member row commit in separate transactions, so a failed
     * member leaves the group and the other members in place.
     */
    private Long insertGroup() {
        AppLogger.debug("Starting method");

        // Starting at 0 makes a parse failure come back as 0.
        Long resultId = (long) 0;
        ContentValues values = parseGroupValues();
        SQLiteDatabase writeDb = CacheDatabase.getInstance(context).getWritableDatabase();

        if (values != null) {
            AppLogger.debug("Adding group");

            try {
                writeDb.beginTransaction();
                resultId = writeDb.insert("groups", null, values);
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error("Exception thrown trying to save record to table:" + e.getMessage());
            } finally {
                writeDb.endTransaction();
            }
        }

        // Insert group_users
        JSONArray group_users = getUsersFromTransaction();
        if (group_users != null) {
            writeDb = CacheDatabase.getInstance(context).getWritableDatabase();

            ContentValues userValues;
            for (int i = 0; i < group_users.length(); i++) {
                AppLogger.debug("Adding user " + i);
                userValues = new ContentValues();

                try {
                    // The local row id, not the client id, is stored as group_id; getGroupId,
                    // getGroupMembers and the delete paths all match on it.
                    userValues.put("group_id", resultId.toString());
                    // A JSON null id or name is stored as "". username uses getString, so an entry
                    // without a username throws, the outer catch skips it, and the loop moves on.
                    userValues.put("user_id", (group_users.getJSONObject(i).isNull("id")) ? "" : group_users.getJSONObject(i).getString("id"));
                    userValues.put("name", (group_users.getJSONObject(i).isNull("name")) ? "" : group_users.getJSONObject(i).optString("name"));
                    userValues.put("username", group_users.getJSONObject(i).getString("username"));

                    try {
                        writeDb.beginTransaction();
                        writeDb.insert("group_members", null, userValues);
                        // Observers of GroupsProvider are notified once per member, inside that
                        // member's transaction.
                        context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
                        writeDb.setTransactionSuccessful();
                    } catch (Exception e) {
                        AppLogger.error("Exception thrown trying to save record to table:" + e.getMessage());
                    } finally {
                        writeDb.endTransaction();
                    }
                } catch (Exception e) {
                    AppLogger.error("Exception thrown trying to retrieve transaction user details" + e.getMessage());
                }
            }
        }

        AppLogger.logEnd();

        return resultId;
    }

    /**
     * Applies deleteGroup. The client id is taken through parseGroupValues, so it can sit under
     * details.group, which is where deleteGroupAndNotify puts it, or at the top level.
     */
    private Long deleteGroupFromDetails() {
        ContentValues groupDetails = parseGroupValues();
        return deleteGroupRecords(groupDetails.getAsString("client_id"));
    }

    /**
     * Extracts the groups columns client_id, created_by and name, from details.group when present
     * and otherwise from the top level. optString leaves a missing key as "", and the isNull check
     * stores "" for an explicit JSON null name. Example: {"group":{"client_id":"g1","name":null}}
     * gives client_id "g1", created_by "" and name "". Returns null only when the details text is
     * not a JSON object or "group" is not an object.
     */
    private ContentValues parseGroupValues() {
        AppLogger.debug("Starting method");

        ContentValues values = new ContentValues();
        Boolean parseFail = false;
        JSONObject transactionDetails;
        JSONObject groupDetails;

        try {
            // Parse out the group details
            transactionDetails = new JSONObject(transaction.transactionDetails);
            if (transactionDetails.has("group")) {
                groupDetails = transactionDetails.getJSONObject("group");

                values.put("client_id", groupDetails.optString("client_id"));
                values.put("created_by", groupDetails.optString("created_by"));
                values.put("name", (groupDetails.isNull("name")) ? "" : groupDetails.optString("name"));
            } else {
                // sometimes group itself in the transaction details
                values.put("client_id", transactionDetails.optString("client_id"));
                values.put("name", (transactionDetails.isNull("name")) ? "" : transactionDetails.optString("name"));
                values.put("created_by", transactionDetails.optString("created_by"));

            }

        } catch (JSONException e) {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
            parseFail = true;
        }

        if (parseFail) {
            values = null;
        }

        AppLogger.logEnd();

        return values;
    }

    /**
     * Removes, in order, member rows, call links, notifications whose subject_id is the group key,
     * and finally the groups row. Member rows and call links are found by the group's local id,
     * the rest by the client id passed in. The result is
     * never 0: a step that removes nothing is reported as 1, so repeating a delete still counts as
     * done.
     */
    private Long deleteGroupRecords(String groupClientId) {
        AppLogger.logStartDebug();

        Integer deleted;
        Long response = (long) 0;

        // make group members are deleted; their group_id, like that of calls_groups, is the local key
        String groupId = getGroupId(groupClientId).toString();
        SQLiteDatabase db = CacheDatabase.getInstance(context).getWritableDatabase();
        // The query only decides whether to delete and log; its rows are never read.
        Cursor cursor = db.query("group_members", GroupMemberColumns.columns, "group_id = ?", new String[]{groupId}, null, null, null, null);

        if (cursor.getCount() > 0) {
            AppLogger.debug("Deleting group member with primary key: " + groupId);
            deleted = db.delete("group_members", "group_id = ?", new String[]{groupId});
            AppLogger.debug("Rows deleted: " + deleted);
        }
        cursor.close();


        //remove calls from group
        SQLiteDatabase callDatabase = CacheDatabase.getInstance(context).getWritableDatabase();
        Cursor callCursor = callDatabase.query("calls_groups", CallStatusColumns.columns, "group_id = ?", new String[]{groupId}, null, null, null, null);
        if (callCursor.getCount() > 0) {
            AppLogger.debug("Removing calls from group");
            deleted = callDatabase.delete("calls_groups", "group_id = ?", new String[]{groupId});

            AppLogger.debug("Rows deleted: " + deleted);
            context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
        }
        callCursor.close();

        // Remove Notification associated w/ group
        SQLiteDatabase db1 = CacheDatabase.getInstance(context).getWritableDatabase();
        // This only checks that the notifications table is non-empty. The delete filters by
        // subject_id, so it can still remove 0 rows, which the block below turns into 1.
        Cursor cursor1 = db1.rawQuery("SELECT * FROM notifications", null);
        if (cursor1.getCount() > 0) {
            AppLogger.debug("Deleting Notification with subject id: " + groupClientId);
            deleted = db1.delete("notifications", "subject_id = ?", new String[]{groupClientId});
            AppLogger.debug("Rows deleted: " + deleted);
            response = Long.valueOf(deleted);
        }
        if (response > 0) {
            AppLogger.debug("Deleted rows: " + response);
            context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
        } else {
            AppLogger.debug("Deleted zero rows, notification must have already been deleted");
            response = (long) 1;
        }
        cursor1.close();

        // delete group
        SQLiteDatabase db2 = CacheDatabase.getInstance(context).getWritableDatabase();
        // The groups row is matched by client id. When it is missing, response keeps the value
        // from the notification step, which is at least 1.
        Cursor cursor2 = db2.query("groups", ClientColumns.columns, "client_id = ?", new String[]{groupClientId}, null, null, null, null);

        if (cursor2.getCount() > 0) {
            AppLogger.debug("Deleting group with primary key: " + groupClientId);
            deleted = db2.delete("groups", "client_id = ?", new String[]{groupClientId});
            AppLogger.debug("Rows deleted: " + deleted);
            response = Long.valueOf(deleted);
        }

        if (response > 0) {
            AppLogger.debug("Deleted rows: " + response);
            context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
        } else {
            AppLogger.debug("Deleted zero rows, group must have already been deleted");
            response = (long) 1;
        }

        cursor2.close();


        AppLogger.logEnd();

        return response;
    }

    /**
     * Applies groupInviteUser. The group key is details.group_id, or details.client_id when that
     * is empty, and it is resolved to a local id. When no local group exists, the whole details go
     * to insertGroup, which creates the group instead of adding a member. Otherwise one member row
     * is built from details.user, or from the last entry of details.users, and inserted. Returns
     * the new row id, -1 on insert failure, or 0.
     */
    private Long addGroupMember() {
        AppLogger.logStartDebug();

        Long resultId = (long) 0;
        Boolean parseFail = false;
        JSONObject JO = null;
        ContentValues values = null;
        Long localGroupId;

        try {
            JO = new JSONObject(transaction.transactionDetails);

            // Need to combine the group_id and client_id just in case one of them are missing
            String groupKey = JO.optString("group_id");
            if (groupKey.equals(""))
                groupKey = JO.optString("client_id");

            AppLogger.error(transaction.transactionDetails);
            AppLogger.error(groupKey);
            localGroupId = getGroupId(groupKey);

        } catch (JSONException e) {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
            localGroupId = resultId;
            parseFail = true;
        }

        // A parse failure also reaches this branch, because localGroupId was set to 0; insertGroup
        // then fails to parse the same text and returns 0.
        if (localGroupId == 0) {
            AppLogger.debug("No entries found, will create a new one");
            resultId = insertGroup();
        } else if (!parseFail) {
            values = new ContentValues();
            // buildGroupMemberValues returns null on a JSON error, and the null check below then
            // skips the insert.
            if (JO.has("user")) {
                values = buildGroupMemberValues(localGroupId);
            } else {
                try {
                    JSONArray users = JO.getJSONArray("users");
                    // Only the last array entry is taken, so the invited user is expected at the
                    // end of users.
                    JSONObject user = users.getJSONObject(users.length() - 1);

                    values.put("group_id", localGroupId);
                    values.put("user_id", (user.isNull("id")) ? "" : user.optString("id"));
                    values.put("name", (user.isNull("name")) ? "" : user.optString("name"));
                    values.put("username", user.optString("username"));
                    values.put("status", user.optString("status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            SQLiteDatabase writeDb = CacheDatabase.getInstance(context).getWritableDatabase();

            if (values != null) {
                AppLogger.debug("Adding member to group");

                try {
                    writeDb.beginTransaction();
                    resultId = writeDb.insert("group_members", null, values);
                    writeDb.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLogger.error("Exception thrown trying to save record to table:" + e.getMessage());
                } finally {
                    writeDb.endTransaction();
                }
            }
        }

        AppLogger.logEnd();

        return resultId;
    }

    /**
     * Applies groupRemoveUser. With a users array, replaceGroupMembers rebuilds the member list
     * from it and 1 is returned. With a single user who is the signed-in user, the whole group is
     * dropped locally and 1 is returned: its calls through CallRepository, its call links and
     * members, then its remaining records through deleteGroupRecords. Removing anyone else deletes
     * just that member row and returns the count, which handleTransaction turns into 1 when it is
     * 0.
     */
    private Long removeGroupMember() {
        AppLogger.logStartDebug();

        Long resultId = (long) 0;
        String groupKey = "";
        Long localGroupId;
        Boolean parseFail = false;
        JSONObject JO = new JSONObject();


        try {
            JO = new JSONObject(transaction.transactionDetails);

            // group_id wins over client_id; with neither, the empty key makes getGroupId return 0.
            if (JO.has("group_id")) {
                groupKey = JO.optString("group_id");
            } else if (JO.has("client_id")) {
                groupKey = JO.optString("client_id");
            }
            localGroupId = getGroupId(groupKey);

        } catch (JSONException e) {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
            localGroupId = resultId;
            parseFail = true;
        }

        if (!parseFail) {
            if (JO.has("users")) {
                replaceGroupMembers(localGroupId);

                resultId = (long) 1;
            } else {
                ContentValues values = buildGroupMemberValues(localGroupId);

                SQLiteDatabase writeDb = CacheDatabase.getInstance(context).getWritableDatabase();

                AppLogger.debug("Deleting group member username: " + values.getAsString("username") + " group_id: " + values.getAsString("group_id"));
                UserPreferences userprefs = new UserPreferences(context);

                // The match is on username, the same field sendRemoveUser fills.
                if (userprefs.getUsername().equals(values.getAsString("username"))) {
                    // Call ids are read before the links are deleted, since the links are the only
                    // way to find the group's calls.
                    Cursor callsCursor = writeDb.rawQuery("SELECT * FROM calls_groups WHERE group_id = ?", new String[]{localGroupId.toString()});
                    String[] callsToDelete = new String[callsCursor.getCount()];

                    callsCursor.moveToFirst();

                    int column;

                    for (int i = 0; i < callsCursor.getCount(); i++) {
                        column = callsCursor.getColumnIndex("call_id");
                        Long callToDelete = callsCursor.getLong(column);
                        callsToDelete[i] = Long.toString(callToDelete);
                        callsCursor.moveToNext();
                    }

                    callsCursor.close();


                    // Delete all calls that are associated with the group
                    new CallRepository(context).deleteCallsByIds(callsToDelete);


                    // Delete from CallsGroups
                    Cursor cgCursor = writeDb.rawQuery("DELETE FROM calls_groups WHERE group_id = ?", new String[]{localGroupId.toString()});
                    AppLogger.debug("Deleted " + cgCursor.getCount() + " from CacheCallsGroups");
                    cgCursor.close();

                    // Delete from GroupMembers
                    Cursor gmCursor = writeDb.rawQuery("DELETE FROM group_members WHERE group_id = ?", new String[]{localGroupId.toString()});
                    AppLogger.debug("Deleted " + gmCursor.getCount() + " from CacheGroupMembers");
                    gmCursor.close();

                    // delete group
                    deleteGroupRecords(groupKey);
                    // notify providers
                    context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
                    context.getApplicationContext().getContentResolver().notifyChange(CallsGroupsProvider.CONTENT_URI, null);
                    context.getApplicationContext().getContentResolver().notifyChange(CallsProvider.CONTENT_URI, null);

                    resultId = 1L;
                } else {
                    // The group_id in values is the local id set by buildGroupMemberValues.
                    Integer removed = writeDb.delete("group_members", "group_id = ? AND username = ?", new String[]{values.getAsString("group_id"), values.getAsString("username")});
                    AppLogger.debug("Rows deleted: " + removed);
                    resultId = Long.valueOf(removed.longValue());
                }
                context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);

            }
        }

        AppLogger.logEnd();

        return resultId;

    }

    /**
     * Applies removeCallGroup; setCallGroup also calls it when the details name no group. The
     * local call id comes from transaction.callId. Then, in one database transaction, it deletes
     * the call's calls_groups links, its group notes with their notifications, the notifications
     * about the call, and the call row itself. Returns the number of links removed, or 1 when
     * there were none.
     */
    private Long removeCallFromGroup() {
        AppLogger.logStartDebug();

        // get call_id
        CallRepository cr = new CallRepository(context);
        Long localCallId = cr.findCallId(transaction.callId);
        AppLogger.debug(String.format(Locale.US, "Remove group for call %d", localCallId));

        Integer groupResult = 0, callNoteNotificationResult = 0, groupNotificationResult = 0, resultCall = 0;

        UserPreferences userPreferences = new UserPreferences(context);
        String userId = userPreferences.getId();

        // deleteCallNotes receives this handle, so its deletes join the open transaction.
        SQLiteDatabase database = CacheDatabase.getInstance(context).getWritableDatabase();
        database.beginTransaction();
        groupResult = database.delete("calls_groups",
                "call_id=?",
                new String[]{localCallId.toString()});

        deleteCallNotes(localCallId.toString(), database);

        groupNotificationResult = database.delete("notifications",
                "subject_id=?",
                new String[]{transaction.callId});

        // A call created by the signed-in user stays in the cache; only calls created by others
        // are removed.
        resultCall = database.delete("calls",
                "client_id=? AND created_by!=?",
                new String[]{transaction.callId, userId});

        AppLogger.debug("Group add Notifications Deleted: " + callNoteNotificationResult);
        AppLogger.debug("Groups deleted: " + groupResult);
        AppLogger.debug("Call Share Notifications Deleted: " + groupNotificationResult);
        AppLogger.debug("Calls deleted: " + resultCall);
        if (groupResult > 0) {
            AppLogger.debug("Deleted the group from the call");
            context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
        } else {
            AppLogger.debug("Nothing was deleted, so it appears we had bad data and the group was never actually assigned to the call");
            // Reporting 1 means the transaction counts as handled even with nothing to remove.
            groupResult = 1;
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        AppLogger.logEnd();
        return Long.valueOf(groupResult);
    }

    /**
     * An unknown call is built from the details and saved, and 1 is returned. Null details, or the
     * literal text "null", also return 1. Details with neither "group" nor "groups" are handled as
     * a removal. Otherwise every existing link for the call is dropped and at most one new link is
     * inserted. The result is the new row id, 1 when no entry was enabled, or 0 when nothing was
     * added.
     */
    private Long setCallGroup() {
        AppLogger.logStartDebug();

        CallRepository cr = new CallRepository(context);
        Long resultId = (long) 0;

        // findCallId gives 0 for a call that is not cached yet.
        Long localCallId = cr.findCallId(transaction.callId);

        if (localCallId == 0) {
            AppLogger.debug("Call not found. Adding it to cache data");
            AppLogger.debug(transaction.transactionDetails);
            JSONObject json;
            try {
                json = new JSONObject(transaction.transactionDetails);
            } catch (JSONException e) {
                // With unparseable details, Call is built from null.
                json = null;
                AppLogger.logException(e);
            }

            Call call = new Call(json, context);
            call.save();

            return 1L;
        }

        // This check follows the unknown-call branch, so it only applies to calls that are already
        // cached.
        if (transaction.transactionDetails == null || transaction.transactionDetails.equals("null"))
        {
            AppLogger.debug("The transaction details are null, nothing to process");
            AppLogger.logEnd();
            return 1L;
        }
        
        JSONObject transactionDetails = null;
        try {
            transactionDetails = new JSONObject(transaction.transactionDetails);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        // Doing a quick check here to ensure that group or groups field exists in the JSON
        if (transactionDetails != null && !transactionDetails.has("group") && !transactionDetails.has("groups")) {
            AppLogger.debug("This is actually a remove request, calling removeCallGroup()");

            resultId = removeCallFromGroup();

            AppLogger.logEnd();
            return resultId;
        }


        AppLogger.debug("Checking for groups already associated with this call");
        // Writable despite its name, because the existing links are deleted through it.
        SQLiteDatabase readDb = CacheDatabase.getInstance(context).getWritableDatabase();
        Cursor cursor = readDb.query("calls_groups",
                CallStatusColumns.columns, "call_id = ?", new String[]{localCallId.toString()}, null, null, null, null);
        if (cursor.getCount() > 0) {
            AppLogger.debug("Removing associated groups from call");
            // Existing links are cleared first and at most one is inserted below, so the call ends
            // up in at most one group.
            Integer deletedElementsCount = readDb.delete("calls_groups", "call_id = ?", new String[]{localCallId.toString()});
            AppLogger.debug("Rows deleted: " + deletedElementsCount);
        }
        cursor.close();

        ContentValues values = buildCallGroupValues(localCallId);
        SQLiteDatabase writeDb = CacheDatabase.getInstance(context).getWritableDatabase();
        if (values != null) {
            // group_id is absent when no entry was enabled. getGroupId always yields a number, so
            // "" only matches when group_id was stored as text.
            if (values.getAsString("group_id") == null || values.getAsString("group_id").equals("")) {
                AppLogger.debug("No group to add");
                // The call's links were removed above, which is the whole change, so it counts as
                // handled.
                resultId = 1L;
            } else {
                AppLogger.debug("Adding call group");
                try {
                    writeDb.beginTransaction();
                    resultId = writeDb.insert("calls_groups", null, values);
                    writeDb.setTransactionSuccessful();

                    context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);

                } catch (Exception e) {
                    AppLogger.logException(e);
                } finally {
                    writeDb.endTransaction();
                }
            }
        }
        AppLogger.logEnd();
        return resultId;
    }

    /**
     * Applies updateGroup: overwrites client_id, created_by and name on the groups row with the
     * same client id. created_by is written too, as "" when the details lack it. Returns the
     * number of rows updated, or 0 on a parse failure or when no row matches. Member changes are
     * not applied here.
     */
    private Long updateGroup() {
        AppLogger.logStartDebug();

        Long resultId = (long) 0;
        ContentValues values = parseGroupValues();
        SQLiteDatabase writeDb = CacheDatabase.getInstance(context).getWritableDatabase();
        if (values != null) {
            AppLogger.debug("Updating group");

            try {
                writeDb.beginTransaction();
                resultId = (long) writeDb.update("groups", values, "client_id = ?", new String[]{values.getAsString("client_id")});
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error("Exception thrown trying to save record to table:" + e.getMessage());
            } finally {
                writeDb.endTransaction();
            }
        }

        // Observers are notified even when nothing was updated.
        context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);

        AppLogger.logEnd();

        return resultId;
    }

    /**
     * Applies one sync transaction to the cache. Each call replaces context and transaction, which
     * the handlers read, so an instance handles one payload at a time. Unknown actions are
     * reported and return 0. deleteGroup and groupRemoveUser turn a 0 result into 1, so removing
     * something that is already gone counts as done.
     */
    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload payload) {
        AppLogger.logStartDebug();

        this.context = context;
        this.transaction = payload;
        Long result = 0L;

        switch (payload.action) {
            case "setCallGroup":
                result = setCallGroup();
                break;

            case "removeCallGroup":
                result = removeCallFromGroup();
                break;

            case "deleteGroup":
                result = deleteGroupFromDetails();
                // check here the zero row, because we are trying to perform something that might not even exist
                if (result == 0) {
                    AppLogger.debug("Zero rows affected, which is fine. Proceeding");
                    result = 1L;
                }
                break;

            case "createGroup":
                result = insertGroup();
                break;

            case "updateGroup":
                result = updateGroup();
                break;

            case "groupInviteUser":
                result = addGroupMember();
                break;

            case "groupRemoveUser":
                result = removeGroupMember();

                // check here the zero row, because we are trying to perform something that might not even exist
                if (result == 0) {
                    AppLogger.debug("Zero rows affected, which is fine. Proceeding");
                    result = 1L;
                }
                break;

            default:
                AppLogger.reportError("Undefined action: " + payload.action);
                break;
        }

        AppLogger.logEnd();

        return result;
    }

    /**
     * Applies a member edit. For each entry, a positive priority queues an invite, a negative one
     * queues a removal, and zero does nothing; then an updateGroup transaction carries the new
     * name. Record.description goes out as the display name and Record.name as the username,
     * matching the parameter order of sendInviteUser. The updateGroup payload names the signed-in
     * user as creator and holds an empty users list; updateGroup writes only the groups row.
     */
    public void updateGroupMembers(String clientId, String name, Map<String, Record> users) {
        AppLogger.logStartDebug();

        try {
            for (Map.Entry<String, Record> entry : users.entrySet()) {
                Record user = entry.getValue();
                String key = entry.getKey();
                if (user.priority > 0) {
                    AppLogger.debug("Operation value of " + user.priority + ", adding username: " + key);
                    sendInviteUser(clientId, user.description, user.name);
                } else if (user.priority < 0) {
                    AppLogger.debug("Operation value of " + user.priority + ", removing username: " + key);
                    sendRemoveUser(clientId, user.name);
                } else {
                    AppLogger.debug("Operation value of zero, doing nothing for username: " + key);
                }
            }
            JSONArray tempUsers = new JSONArray();
            JSONObject tempGroup = new JSONObject();
            tempGroup.put("client_id", clientId);
            tempGroup.put("name", name);
            tempGroup.put("users", tempUsers);
            tempGroup.put("created_by", new UserPreferences(context).getId());
            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("group", tempGroup);

            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            transactionPayload.type = "group";
            transactionPayload.action = "updateGroup";

            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            // The same three steps close every send method here: save the entry, process it, then
            // request a manual sync.
            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);

        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }

    /**
     * Resolves a group client id to its local _id. Returns 0 when no row or more than one row
     * matches, and callers across this class read 0 as "not cached"; two rows sharing client_id
     * "g1" also give 0.
     */
    public Long getGroupId(String client_id) {
        AppLogger.logStartDebug();

        SQLiteDatabase readDb = CacheDatabase.getInstance(context).getReadableDatabase();

        String[] projection = {"_id"};

        Cursor cursor = readDb.query(
                "groups",                         // The table to query
                projection,                       // The columns to return
                "client_id = ?",                  // The columns for the WHERE clause
                new String[] {client_id},     // The values for the WHERE clause
                null,                             // don't group the rows
                null,                             // don't filter by row groups
                null,                             // The sort order
                null);
        Long localId = (long) 0;

        if (cursor.getCount() == 1) {
            cursor.moveToFirst();

            int column = cursor.getColumnIndex("_id");
            localId = cursor.getLong(column);

            AppLogger.debug("Found record with primary key of:" + localId);
        } else {
            AppLogger.debug("Unable to find primary key for client_id: " + client_id);
        }

        cursor.close();
        AppLogger.logEnd();

        return localId;
    }

    /**
     * Returns the group's name. For a group with a blank name, such as those made by
     * createGroupWithUser, it returns the first other member's name or username instead. Returns
     * "" for an unknown id.
     */
    public String getGroupName(Long groupId) {
        AppLogger.logStartDebug();

        String results = "";
        database = CacheDatabase.getInstance(context).getReadableDatabase();
        UserPreferences userPreferences = new UserPreferences(context);

        Cursor cursor = database.rawQuery("SELECT name FROM groups WHERE _id = ? ", new String[]{groupId.toString()});
        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int column = cursor.getColumnIndex("name");
            results = cursor.getString(column);

            if (results.trim().equals("")) {
                results = getFirstOtherMemberName(groupId);
            }
        }
        cursor.close();
        AppLogger.logEnd();

        return results;
    }

    /**
     * Reverse of getGroupId: returns the client id for a local _id, or null unless exactly one row
     * matches.
     */
    public String getGroupClientId(Long groupId) {
        AppLogger.logStartDebug();

        SQLiteDatabase readDb = CacheDatabase.getInstance(context).getReadableDatabase();

        String[] projection = {"client_id"};

        Cursor cursor = readDb.query(
                "groups",                         // The table to query
                projection,                       // The columns to return
                "_id = ?",                        // The columns for the WHERE clause
                new String[] {groupId.toString()},                // The values for the WHERE clause
                null,                             // don't group the rows
                null,                             // don't filter by row groups
                null,                             // The sort order
                null);
        String client_id = null;

        if (cursor.getCount() == 1) {
            cursor.moveToFirst();

            int column = cursor.getColumnIndex("client_id");
            client_id = cursor.getString(column);

            AppLogger.debug("Found record with client_id of:" + client_id);
        } else {
            AppLogger.debug("Unable to find client_id for primary key: " + groupId);
        }

        cursor.close();
        AppLogger.logEnd();

        return client_id;
    }

    /**
     * Rebuilds a group's member list in one transaction: every row for the local id is deleted,
     * then one row is inserted per entry of the transaction's users list. The result is rows
     * deleted minus rows inserted; 3 deleted and 2 reinserted gives 1. removeGroupMember ignores
     * it.
     */
    private Long replaceGroupMembers(Long localGroupId) {
        AppLogger.logStartDebug();
        Long response = (long) 0;
        Integer elements = 0;
        Long elementsInserted = (long) 0;


        SQLiteDatabase writeDb = CacheDatabase.getInstance(context).getWritableDatabase();
        writeDb.beginTransaction();
        AppLogger.debug("Deleting group member with primary key: " + localGroupId.toString());
        elements = writeDb.delete("group_members", "group_id = ?", new String[]{localGroupId.toString()});
        AppLogger.debug("Rows deleted: " + elements);

        JSONArray group_users = getUsersFromTransaction();
        if (group_users != null) {
            ContentValues userValues;
            for (int i = 0; i < group_users.length(); i++) {
                AppLogger.debug("Adding user " + i);
                userValues = new ContentValues();

                // These catches skip a bad entry, so one broken user does not abort the rebuild.
                try {
                    userValues.put("group_id", localGroupId);
                    userValues.put("user_id", (group_users.getJSONObject(i).isNull("id")) ? "" : group_users.getJSONObject(i).getString("id"));
                    userValues.put("name", (group_users.getJSONObject(i).isNull("name")) ? "" : group_users.getJSONObject(i).optString("name"));
                    userValues.put("username", group_users.getJSONObject(i).getString("username"));

                    try {
                        writeDb.insert("group_members", null, userValues);
                        elementsInserted += 1;
                    } catch (Exception e) {
                        AppLogger.error("Exception thrown trying to save record to table:" + e.getMessage());
                    }
                } catch (Exception e) {
                    AppLogger.error("Exception thrown trying to retrieve transaction user details" + e.getMessage());
                }
            }
        }
        // Committed even when some entries failed, so the group keeps only the members that could
        // be inserted.
        writeDb.setTransactionSuccessful();
        writeDb.endTransaction();


        response = elements - elementsInserted;
        AppLogger.debug("Total rows deleted: " + response);

        AppLogger.logEnd();

        return response;
    }

    /**
     * Builds and sends a transaction to remove a call from a group
     *
     * @param clientId client_id associated with the call
     */
    public void sendRemoveCallGroup(String clientId) {
        AppLogger.logStartDebug();
        try {

            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("call_id", clientId);


            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            // callId is set on the payload because removeCallFromGroup reads transaction.callId,
            // not the call_id in the details.
            transactionPayload.callId = clientId;
            transactionPayload.type = "group";
            transactionPayload.action = "removeCallGroup";


            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }

    /**
     * COUNT always returns one row, so an unknown group yields 0.
     */
    public Integer getGroupMemberCount(Long group_id) {
        AppLogger.logStartDebug();

        Integer result = 0;
        database = CacheDatabase.getInstance(context).getReadableDatabase();

        Cursor cursor = database.rawQuery("" +
                "SELECT COUNT(a._id) as group_member_count " +
                "FROM group_members a " +
                " WHERE a.group_id = ? ", new String[]{group_id.toString()});

        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int column = cursor.getColumnIndex("group_member_count");
            result = cursor.getInt(column);

            AppLogger.debug("Group members: " + result);
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }


    /**
     * Removes a call's group notes, meaning those with group_id neither null nor 0, together with
     * the notifications whose subject_id is each note's client_id. Notifications go first because
     * the notes' client ids are needed to find them. It uses the caller's handle and opens no
     * transaction of its own.
     */
    private void deleteCallNotes(String localCallId, SQLiteDatabase database) {

        Cursor NoteNoti;

        NoteNoti = database.query("notes",
                null, "call_id=? AND group_id is not NULL AND group_id != 0", new String[]{localCallId}, null, null, null);

        Integer num = 0;
        int bycolumn;
        while (NoteNoti.moveToNext()) {
            bycolumn = NoteNoti.getColumnIndex("client_id");
            String client = NoteNoti.getString(bycolumn);
            num += database.delete("notifications",
                    "subject_id=?",
                    new String[]{client});
        }


        Integer result = database.delete("notes",
                "call_id=? AND group_id is not NULL AND group_id != 0", new String[]{localCallId});

        AppLogger.debug("Deleted Notes Notification " + num + " totally");
        AppLogger.debug("Deleted Notes " + result + " totally");
        NoteNoti.close();

        AppLogger.logEnd();
    }

    /**
     * Lists up to three groups created by the signed-in user, ordered by how many calls are linked
     * to each. The LEFT JOIN keeps groups without calls, counted as 0.
     */
    public Cursor getTopGroups() {
        AppLogger.logStartDebug();

        database = CacheDatabase.getInstance(context).getReadableDatabase();
        UserPreferences userPreferences = new UserPreferences(context);

        Cursor cursor = database.rawQuery("" +
                "SELECT a._id, a.client_id, a.name, COUNT(c._id) as group_call_count " +
                " FROM groups a " +
                " LEFT JOIN calls_groups c ON a._id = c.group_id" +
                " WHERE created_by = ? " +
                " GROUP BY a._id, a.client_id, a.name" +
                " ORDER BY group_call_count DESC " +
                " LIMIT 3 ", new String[]{userPreferences.getId()});

        AppLogger.logEnd();
        return cursor;
    }

    /**
     * Queues createGroup for a new unnamed group holding the signed-in user (name, username and
     * id) and the given username, and returns the generated client id. If building the JSON fails,
     * nothing is queued but the id is still returned. The empty name is what
     * findGroupClientIdByUsername and getGroupSuggestions look for.
     */
    private String createGroupWithUser(String username) {
        AppLogger.logStartDebug();

        String group_client_id = AppUtils.generateClientId();

        try {

            JSONArray users = new JSONArray();
            // load up userprefs and set as first group member
            UserPreferences userprefs = new UserPreferences(context);
            JSONObject userInfo = new JSONObject();
            userInfo.put("name", userprefs.getName());
            userInfo.put("username", userprefs.getUsername());
            userInfo.put("id", userprefs.getId());
            users.put(userInfo);

            userInfo = new JSONObject();
            userInfo.put("username", username);
            users.put(userInfo);


            JSONObject group = new JSONObject();
            group.put("client_id", group_client_id);
            group.put("name", "");
            group.put("users", users);
            group.put("created_by", userprefs.getId());


            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("group", group);


            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            transactionPayload.type = "group";
            transactionPayload.action = "createGroup";


            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();

        return group_client_id;
    }

    /**
     * Builds the calls_groups row. With details.group it uses that group's client id and status,
     * which defaults to true. With details.groups, every entry whose status.enabled is true
     * overwrites the same keys, so the last enabled one wins: A enabled, B disabled and C enabled
     * gives C. With none enabled the values stay empty, which setCallGroup reports as no group to
     * add. Any JSON error returns null.
     */
    private ContentValues buildCallGroupValues(Long localCallId) {
        AppLogger.logStartDebug();

        ContentValues values = new ContentValues();
        JSONObject JO;
        Boolean parseFail = false;

        try {
            JO = new JSONObject(transaction.transactionDetails);
            GroupRepository groupRepository = new GroupRepository(context);
            AppLogger.debug(JO.toString());
            if (JO.has("group")) {
                AppLogger.debug("Have group field");

                //Retrieve group entry
                JSONObject group_object = JO.getJSONObject("group");
                // A client id that is not cached gives group_id 0, and the row is still built.
                Long group_id = groupRepository.getGroupId(group_object.getString("client_id"));

                values.put("call_id", localCallId);
                // The Boolean is bound as 1 or 0, the same values the groups branch writes.
                values.put("status", group_object.optBoolean("status", true));
                values.put("group_id", group_id);
            } else {
                AppLogger.debug("Have groups field");
                JSONArray groups = JO.getJSONArray("groups");

                AppLogger.debug("groups in array: " + groups.length());
                JSONObject group_object;
                JSONObject status_object;
                Long group_id;
                for (int i = 0; i < groups.length(); i++) {
                    //Retrieve group entry
                    group_object = JO.getJSONArray("groups").getJSONObject(i);
                    // status must be an object holding enabled; an entry without one throws, and
                    // the whole result becomes null.
                    status_object = group_object.getJSONObject("status");
                    AppLogger.debug("client_id=" + group_object.getString("client_id") + " status=" + status_object.getBoolean("enabled"));

                    if (status_object.getBoolean("enabled")) {
                        group_id = groupRepository.getGroupId(group_object.getString("client_id"));

                        AppLogger.debug("group_id=" + group_id);

                        values.put("call_id", localCallId);
                        values.put("group_id", group_id);
                        values.put("status", status_object.getBoolean("enabled") ? 1 : 0);
                    }
                }
            }

        } catch (JSONException e) {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
            parseFail = true;
        }

        if (parseFail) {
            values = null;
        }
        AppLogger.logEnd();

        return values;
    }

    /**
     * Links a call to the unnamed group that the signed-in user shares with username, first
     * queuing creation of that group when none is cached. The name sent with setCallGroup is
     * looked up locally. If the group row is not in the table yet, getGroupId gives 0 and the name
     * sent is "".
     */
    public void assignCallToGroup(String callClientId, String username) {
        AppLogger.logStartDebug();

        String group_client_id = findGroupClientIdByUsername(username);

        // if no group found, will create a group with userprefs then add the user passed in
        if (group_client_id == null) {
            AppLogger.debug("No group found, will now create one");
            group_client_id = createGroupWithUser(username);
        } else {
            AppLogger.debug("Found existing group with client_id: " + group_client_id);
        }
        AppLogger.debug("Using group_client_id: " + group_client_id);

        sendSetCallGroup(callClientId, group_client_id, getGroupName(getGroupId(group_client_id)));

        AppLogger.logEnd();
    }

    /**
     * Queues createGroup for a named group and returns the generated client id. Its members come
     * from users, a raw map read as username keys to display-name values. A display name is only
     * added when it differs from the username: {"ann":"ann"} gives {"username":"ann"}, while
     * {"ann":"Ann B"} also carries the name. The signed-in user is recorded as creator but is not
     * added as a member here.
     */
    public String createGroupWithMembers(String name, Map users) {
        AppLogger.logStartDebug();

        String group_client_id = AppUtils.generateClientId();



        try {


            JSONArray usersArray = new JSONArray();
            Iterator<Map.Entry<String, String>> iterator = users.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> inputItem = iterator.next();

                String userName = inputItem.getValue();
                String userKey = inputItem.getKey();

                JSONObject userInfo = new JSONObject();
                if (!userName.equals(userKey)) {
                    userInfo.put("name", userName);
                }
                userInfo.put("username", userKey);
                usersArray.put(userInfo);
            }

            JSONObject group = new JSONObject();
            group.put("client_id", group_client_id);
            group.put("name", name);
            group.put("users", usersArray);
            group.put("created_by", new UserPreferences(context).getId());

            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("group", group);


            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            transactionPayload.type = "group";
            transactionPayload.action = "createGroup";


            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);

            context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);


        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();

        return group_client_id;
    }

    /**
     * Lists unnamed groups (name null or ""), one row per group client id, each showing a member
     * other than the signed-in user, sorted by that member's name. For a group with several other
     * members, SQLite's grouping decides which one shows.
     */
    public Cursor getGroupSuggestions() {
        AppLogger.logStartDebug();
        String groupEmpty = "";
        SQLiteDatabase readDb = CacheDatabase.getInstance(context).getReadableDatabase();

        UserPreferences userPreferences = new UserPreferences(context);
        String username = userPreferences.getUsername();


        Cursor cursor = readDb.rawQuery("SELECT b._id, b.client_id, a.name, a.username " +
                " FROM group_members a " +
                " LEFT JOIN groups b ON a.group_id = b._id" +
                " WHERE (b.name IS NULL OR b.name = ?) AND a.username != ? GROUP BY b.client_id ORDER BY a.name ASC", new String[]{groupEmpty, username});

        AppLogger.logEnd();

        return cursor;
    }

    /**
     * Returns every member row of a local group, with all columns; the caller closes the cursor.
     */
    public Cursor getGroupMembers(Long group_id) {
        AppLogger.logStartDebug();
        database = CacheDatabase.getInstance(context).getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM group_members WHERE group_id = ?", new String[]{group_id.toString()});

        AppLogger.logEnd();
        return cursor;
    }

    /**
     * Finds named groups whose name contains the term, with member counts. The term is wrapped in
     * % for LIKE, and groups without members still appear with a count of 0.
     */
    public Cursor searchGroupsByName(String searchTerm) {
        AppLogger.logStartDebug();
        database = CacheDatabase.getInstance(context).getReadableDatabase();
        String query = "SELECT a._id, a.client_id, a.name, a.created_by, COUNT(b._id) AS group_member_count" +
                " FROM groups a" +
                " LEFT JOIN group_members b" +
                " ON a._id = b.group_id" +
                " WHERE a.name != '' AND " +
                "a.name IS NOT NULL AND " +
                "a.name LIKE ?" +
                " GROUP BY a.client_id" +
                " ORDER BY a.name";
        Cursor cursor = database.rawQuery(query, new String[]{"%" + searchTerm + "%"});
        AppLogger.logEnd();

        return cursor;
    }

    /**
     * Finds the first unnamed group that username belongs to and returns its client id, or null
     * when there is none. LIMIT 1 means the loop runs at most once.
     */
    private String findGroupClientIdByUsername(String username) {
        AppLogger.logStartDebug();
        database = CacheDatabase.getInstance(context).getReadableDatabase();
        Cursor cursor = database.rawQuery("" +
                "SELECT b.client_id, b.name " +
                " FROM group_members a " +
                " LEFT JOIN groups b ON a.group_id = b._id" +
                " WHERE username = ? AND (b.name IS NULL OR b.name = ?)" +
                " LIMIT 1", new String[]{username, ""});

        int column;
        String result = null;
        while (cursor.moveToNext()) {
            column = cursor.getColumnIndex("client_id");
            result = cursor.getString(column);
            column = cursor.getColumnIndex("name");
            AppLogger.debug("group_client_id=" + result + " group_name=" + cursor.getString(column));
        }
        cursor.close();

        AppLogger.logEnd();

        return result;
    }

    /**
     * Returns the creator id stored on the group. It falls back to getFirstOtherMemberName when
     * that id is blank, and returns "" when the group id is unknown.
     */
    public String getGroupCreator(Long localGroupId) {
        AppLogger.logStartDebug();

        String result = "";
        database = CacheDatabase.getInstance(context).getReadableDatabase();
        UserPreferences userPreferences = new UserPreferences(context);

        Cursor cursor = database.rawQuery("SELECT created_by FROM groups WHERE _id = ? ", new String[]{localGroupId.toString()});
        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int column = cursor.getColumnIndex("created_by");
            result = cursor.getString(column);

            if (result.trim().equals("")) {
                result = getFirstOtherMemberName(localGroupId);
            }
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }

    /**
     * Builds a group_members row from details.user for the given local group id. status is copied
     * as text: "created" from sendInviteUser or "deleted" from sendRemoveUser. Returns null when
     * details.user is missing or not an object.
     */
    private ContentValues buildGroupMemberValues(Long localGroupId) {
        AppLogger.logStartDebug();

        ContentValues values = new ContentValues();
        JSONObject tDetails;
        JSONObject user;
        Boolean parseFail = false;


        try {
            tDetails = new JSONObject(transaction.transactionDetails);
            user = tDetails.getJSONObject("user");

            values.put("group_id", localGroupId);
            values.put("user_id", (user.isNull("id")) ? "" : user.optString("id"));
            values.put("name", (user.isNull("name")) ? "" : user.optString("name"));
            values.put("username", user.optString("username"));
            values.put("status", user.optString("status"));
        } catch (JSONException e) {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
            parseFail = true;
        }

        if (parseFail) {
            values = null;
        }

        AppLogger.logEnd();

        return values;
    }

    /**
     * Returns details.group.users, or details.users when there is no group object. Returns null
     * when the chosen array is missing or the details do not parse.
     */
    private JSONArray getUsersFromTransaction() {
        AppLogger.logStartDebug();

        JSONArray users = new JSONArray();
        Boolean parseFail = false;

        JSONObject tDetails = null;

        try {
            tDetails = new JSONObject(transaction.transactionDetails);

            if (tDetails.has("group")) {
                users = tDetails.getJSONObject("group").getJSONArray("users");
            } else {
                users = tDetails.getJSONArray("users");
            }
        } catch (JSONException e) {
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
            parseFail = true;
        }

        if (parseFail) {
            users = null;
        }

        AppLogger.logEnd();

        return users;
    }

    /**
     * True only when the group row exists and its created_by equals the signed-in user's id.
     */
    public Boolean isGroupCreator(Long localGroupId) {
        AppLogger.logStartDebug();
        Boolean result = false;

        database = CacheDatabase.getInstance(context).getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT created_by FROM groups WHERE _id = ? ", new String[]{localGroupId.toString()});
        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            UserPreferences userPreferences = new UserPreferences(context);

            int column = cursor.getColumnIndex("created_by");
            String groupCreator = cursor.getString(column);

            if (groupCreator.equals(userPreferences.getId())) {
                result = true;
            }
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }

    /**
     * Queues setCallGroup. callId is set on the payload because setCallGroup finds the call
     * through transaction.callId. The group.client_id in the details is what buildCallGroupValues
     * resolves to the local group.
     */
    public void sendSetCallGroup(String callClientId, String groupClientId, String groupName) {
        AppLogger.logStartDebug();
        try {
            UserPreferences userPreferences = new UserPreferences(context);
            JSONObject group = new JSONObject();
            group.put("client_id", groupClientId);
            group.put("name", groupName);
            group.put("created_by", userPreferences.getId());

            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("call_id", callClientId);
            transactionDetails.put("group", group);


            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            transactionPayload.callId = callClientId;
            transactionPayload.type = "group";
            transactionPayload.action = "setCallGroup";


            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }

    /**
     * True only for an existing group whose name is empty after trimming; an unknown id gives
     * false.
     */
    public Boolean isGroupNameBlank(Long localGroupId) {
        AppLogger.logStartDebug();
        Boolean result = false;

        database = CacheDatabase.getInstance(context).getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT name FROM groups WHERE _id = ? ", new String[]{localGroupId.toString()});
        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int column = cursor.getColumnIndex("name");
            String name = cursor.getString(column);

            if (name.trim().equals(""))
                result = true;
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }

    /**
     * Picks a member of the group other than the signed-in user and returns their name, or their
     * username when the name is blank. Returns "" when there is no such member. With several
     * others, the one returned follows SQLite's row order, since there is no ORDER BY.
     */
    public String getFirstOtherMemberName(Long localGroupId) {
        AppLogger.logStartDebug();
        String result = "";

        database = CacheDatabase.getInstance(context).getReadableDatabase();
        UserPreferences userPreferences = new UserPreferences(context);
        Cursor cursor = database.rawQuery("SELECT name, username FROM group_members WHERE group_id = ? AND username != ?", new String[]{localGroupId.toString(), userPreferences.getUsername()});
        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int column = cursor.getColumnIndex("name");
            String name = cursor.getString(column);

            AppLogger.debug("name=" + name);
            column = cursor.getColumnIndex("username");
            String username = cursor.getString(column);

            AppLogger.debug("username=" + username);

            if (name.trim().equals("")) {
                result = username;
            } else {
                result = name;
            }
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }

    /**
     * Holds no resources; it only logs.
     */
    public void release() {
        AppLogger.logStartDebug();

        AppLogger.logEnd();
    }

    /**
     * Lists named groups with their distinct member counts, sorted by name. With includeCalls, the
     * INNER JOIN keeps only groups linked to at least one call. COUNT(DISTINCT b._id) keeps those
     * links from multiplying the count: 2 members and 3 links make 6 joined rows but a count of 2.
     */
    public Cursor getGroupsWithMemberCount(boolean includeCalls) {
        AppLogger.logStartDebug();

        database = CacheDatabase.getInstance(context).getReadableDatabase();

        String query = "SELECT * FROM (SELECT a._id, a.client_id, a.name, COUNT(DISTINCT b._id) AS group_member_count FROM groups a " +
                (includeCalls ? "INNER JOIN calls_groups cg ON a._id = cg.group_id " : "") +
                "LEFT JOIN group_members b ON a._id" +
                " = b.group_id " +
                "WHERE a.name != '' AND a.name IS NOT NULL " +
                "GROUP BY a._id, a.client_id, a.name " +
                "ORDER BY a.name" +
                ") t " +
                "WHERE t._id IS NOT NULL";
        Cursor cursor = database.rawQuery(query, null);

        AppLogger.logEnd();
        return cursor;
    }

    /**
     * Queues createGroup for the new group, then setCallGroup linking the call to it, in that
     * order, and returns the group's client id.
     */
    public String createGroupAndAssign(String clientId, String groupName, Map users) {
        AppLogger.logStartDebug();

        String groupClientId = createGroupWithMembers(groupName, users);

        AppLogger.debug("Using group_client_id: " + groupClientId);

        sendSetCallGroup(clientId, groupClientId, groupName);
        AppLogger.logEnd();

        return groupClientId;
    }

    /**
     * Searches groups by name and, for unnamed groups, by members other than the signed-in user.
     * The member conditions sit in the ON clause, so for named groups the member columns are null
     * and only the group name can match. The first argument fills the username in the ON clause
     * and the three terms follow. Results are ordered by group_call_count, the number of joined
     * rows per group.
     */
    public Cursor searchGroups(String searchTerm) {
        AppLogger.logStartDebug();

        String term = "%" + searchTerm + "%";
        AppLogger.debug("Searching for: " + term);
        database = CacheDatabase.getInstance(context).getReadableDatabase();
        UserPreferences userPreferences = new UserPreferences(context);

        Cursor cursor = database.rawQuery("" +
                "SELECT DISTINCT a._id, a.client_id, a.name, COUNT(b._id) as group_call_count " +
                " FROM groups a " +
                " LEFT JOIN calls_groups b ON a._id = b.group_id" +
                " LEFT JOIN group_members c ON a._id = c.group_id" +
                " AND a.name = '' " +
                " AND c.username != ? " +
                " WHERE (a.name LIKE ? OR c.username LIKE ? OR c.name LIKE ?)" +
                " GROUP BY a._id, a.client_id, a.name" +
                "  ORDER BY group_call_count DESC",
                new String[]{
                        userPreferences.getUsername(),
                        term,
                        term,
                        term
                });

        AppLogger.logEnd();
        return cursor;
    }

    /**
     * Like getGroupClientId, but returns the first match whenever any row exists.
     */
    public String getGroupClientIdById(Long group_id) {
        AppLogger.logStartDebug();

        database = CacheDatabase.getInstance(context).getReadableDatabase();
        String result = null;

        Cursor cursor = database.rawQuery("SELECT client_id FROM groups WHERE _id = ? ", new String[]{group_id.toString()});
        AppLogger.debug("Records returned: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int column = cursor.getColumnIndex("client_id");
            result = cursor.getString(column);
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }

    /**
     * Searches distinct member names and usernames for the term, leaving out the signed-in user
     * and every username key in uuiUsers. Each exclusion appends its own placeholder and argument,
     * so the argument list stays in SQL order. username is also returned as _id for adapters that
     * need that column. group_call_count is the number of member rows for that username and name
     * pair.
     */
    public Cursor searchGroupMembers(String searchTerm, Map<String, String> uuiUsers) {
        AppLogger.logStartDebug();

        String term = "%" + searchTerm + "%";
        AppLogger.debug("Searching for: " + term);
        database = CacheDatabase.getInstance(context).getReadableDatabase();
        List<String> parameters = new ArrayList<String>();
        UserPreferences userPreferences = new UserPreferences(context);
        parameters.add(term);
        parameters.add(term);
        parameters.add(userPreferences.getUsername());

        StringBuilder sql = new StringBuilder();
        for (Map.Entry<String, String> user : uuiUsers.entrySet()) {
            String userName = user.getKey();
            sql.append(" AND username != ? ");
            parameters.add(userName);
        }

        String query = "SELECT DISTINCT username as _id, username, name, COUNT(*) as group_call_count " +
                " FROM group_members a " +
                " WHERE (name LIKE ? OR username LIKE ?) AND username != ? " + sql;

        query += " GROUP BY username, name " +
                " ORDER BY group_call_count DESC";

        String[] args = parameters.toArray(new String[parameters.size()]);

        Cursor cursor = database.rawQuery(query, args);

        AppLogger.logEnd();
        return cursor;
    }

    /**
     * Queues groupInviteUser. The userId parameter is stored as the username, and userName as the
     * display name, which is added only when non-blank. group_id holds the group's client id,
     * which addGroupMember resolves.
     */
    public void sendInviteUser(String clientId, String userName, String userId) {
        AppLogger.logStartDebug();
        try {

            JSONObject user = new JSONObject();
            user.put("username", userId);
            if (userName != null && !userName.trim().equals("")) {
                user.put("name", userName);
            }
            user.put("status", "created");
            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("group_id", clientId);
            transactionDetails.put("user", user);


            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            transactionPayload.type = "group";
            transactionPayload.action = "groupInviteUser";


            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }

    /**
     * True when another group already has exactly this name. Passing the group's own client id
     * excludes that group, so renaming "g1" to its current name finds no clash; with null, every
     * group is checked.
     */
    public Boolean hasGroupWithName(String name, String clientId) {
        AppLogger.logStartDebug();
        Boolean result = false;
        database = CacheDatabase.getInstance(context).getWritableDatabase();
        String selection = "name = ?";
        Integer selectionArgsLength = 1;
        if (clientId != null) {
            selectionArgsLength = 2;
            selection = selection + " AND client_id != ? ";
        }
        String[] selectionArgs = new String[selectionArgsLength];
        selectionArgs[0] = name;
        if (clientId != null) {
            selectionArgs[1] = clientId;
        }

        Cursor cursor = database.query("groups", new String[] {"_id"}, selection, selectionArgs, null, null, null, null);
        AppLogger.debug("Groups with the same name:" + cursor.getCount());
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        AppLogger.logEnd();

        return result;
    }

    /**
     * Queues groupRemoveUser with status "deleted". No users array is sent, so removeGroupMember
     * takes the single-user path and deletes the whole group locally when the username is the
     * signed-in user's.
     */
    public void sendRemoveUser(String clientId, String userId) {
        AppLogger.logStartDebug();
        try {

            JSONObject user = new JSONObject();
            user.put("username", userId);
            user.put("status", "deleted");
            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("group_id", clientId);
            transactionDetails.put("user", user);


            /**
             * Saving transaction data
             */
            TransactionSyncPayload transactionPayload = new TransactionSyncPayload();
            transactionPayload.type = "group";
            transactionPayload.action = "groupRemoveUser";


            transactionPayload.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transactionPayload.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transactionPayload);
            CacheSyncAdapter.processTransaction(context, transactionPayload);
            CacheSyncAdapter.requestManualSync(context);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }

    /**
     * Deletes a group locally and then queues deleteGroup. It collects call ids from the links
     * first and deletes those calls, then the links and member rows, and deleteGroupRecords
     * removes the notifications and the groups row. If the queued deleteGroup is later applied
     * through handleTransaction, deleteGroupFromDetails finds nothing left and reports 1.
     */
    public void deleteGroupAndNotify(String groupClientId) {
        AppLogger.logStartDebug();

        Long localGroupId = getGroupId(groupClientId);

        SQLiteDatabase databaseCallGroup = CacheDatabase.getInstance(context).getWritableDatabase();
        Cursor cursor1 = databaseCallGroup.rawQuery("SELECT * FROM calls_groups WHERE group_id = ?", new String[]{localGroupId.toString()});

        String[] local_callIds = new String[cursor1.getCount()];

        cursor1.moveToFirst();

        int column = 0;

        for (int i = 0;  i < cursor1.getCount(); i++) {
            column = cursor1.getColumnIndex("call_id");
            Long local_callId = cursor1.getLong(column);

            local_callIds[i] = Long.toString(local_callId);

            cursor1.moveToNext();

        }
        cursor1.close();

        // Delete all calls that are associated with the group
        new CallRepository(context).deleteCallsByIds(local_callIds);

        // Delete from CallsGroups
        Cursor cursor2 = databaseCallGroup.rawQuery("DELETE FROM calls_groups WHERE group_id = ?", new String[]{localGroupId.toString()});
        AppLogger.debug("Deleted " + cursor2.getCount() + " from CacheCallsGroups");
        cursor2.close();

        // Delete from GroupMembers
        Cursor cursor3 = databaseCallGroup.rawQuery("DELETE FROM group_members WHERE group_id = ?", new String[]{localGroupId.toString()});
        AppLogger.debug("Deleted " + cursor3.getCount() + " from CacheGroupMembers");
        cursor3.close();

        // delete group
        deleteGroupRecords(groupClientId);

        /**
         * Our group has been removed locally, so notify the server to do the same
         */
        try{
            // Only the client id is sent, under "group", which is where parseGroupValues looks
            // first.
            JSONObject group_client_id = new JSONObject();

            group_client_id.put("client_id", groupClientId);

            JSONObject transactionDetails = new JSONObject();
            transactionDetails.put("group", group_client_id);

            TransactionSyncPayload transaction = new TransactionSyncPayload();
            transaction.type = "group";
            transaction.action = "deleteGroup";

            transaction.transactionDetails = transactionDetails.toString();
            AppLogger.debug("transaction_details=" + transaction.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transaction);
            CacheSyncAdapter.processTransaction(context, transaction);
            CacheSyncAdapter.requestManualSync(context);
        }catch (JSONException e){
            AppLogger.logException(e);
        }

        AppLogger.logEnd();
    }
}
