/*
 * Runs the app's background sync as an Android sync adapter. Each onPerformSync checks for a
 * token, account auto-sync and master sync, then fills a local cache from the server over a
 * Socket.IO socket and refreshes user preferences. It also queues changed device contacts, may
 * import call recordings once, uploads queued local transactions in order, and applies server
 * transactions newer than the saved log position. Server requests block the sync thread, polling
 * every 250 ms for up to 30 seconds, and share volatile response fields guarded by
 * currentCallback. Paging counters in SyncPreferences use -1 for a finished cache, so an
 * interrupted fill resumes on the next run.
 */
package com.welnelor.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welnelor.MainApplication;
import com.welnelor.calls.CallRecord;
import com.welnelor.calls.CallRecordSyncHelper;
import com.welnelor.contactsync.ContactStateDatabase;
import com.welnelor.contactsync.fields.EmailReader;
import com.welnelor.contactsync.fields.EventReader;
import com.welnelor.contactsync.fields.ImReader;
import com.welnelor.contactsync.fields.NameReader;
import com.welnelor.contactsync.fields.NicknameReader;
import com.welnelor.contactsync.fields.NoteReader;
import com.welnelor.contactsync.fields.OrganizationReader;
import com.welnelor.contactsync.fields.PhoneReader;
import com.welnelor.contactsync.fields.PhotoReader;
import com.welnelor.contactsync.fields.PostalAddressReader;
import com.welnelor.contactsync.fields.RelationReader;
import com.welnelor.contactsync.fields.SipReader;
import com.welnelor.contactsync.fields.WebsiteReader;
import com.welnelor.payload.ContactBatch;
import com.welnelor.payload.ContactPayload;
import com.welnelor.payload.LabeledValue;
import com.welnelor.payload.LinkedAccount;
import com.welnelor.payload.Note;
import com.welnelor.payload.Organization;
import com.welnelor.payload.StructuredName;
import com.welnelor.contact.ContactState;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.callflags.CallConnectorHandler;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.callflags.IgnoredTransactionHandler;
import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.callflags.NotificationTransactionHandler;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.callflags.TransactionHandler;
import com.welnelor.callflags.UserSyncHandler;
import com.welnelor.data.models.Call;
import com.welnelor.data.models.Group;
import com.welnelor.data.models.NotificationRecord;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.providers.CallsConnectorsProvider;
import com.welnelor.providers.CallsGroupsProvider;
import com.welnelor.providers.CallsProvider;
import com.welnelor.providers.FlagsProvider;
import com.welnelor.providers.GroupsProvider;
import com.welnelor.providers.NotificationsProvider;
import com.welnelor.providers.ProfileProvider;
import com.welnelor.providers.TagsProvider;
import com.welnelor.sync.transaction.TransactionRecord;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.Murmur2Hash;
import com.welnelor.utility.TranscriptionUploader;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onPerformSync runs on a thread that AbstractThreadedSyncAdapter starts, so the sleeps and
 * blocking socket waits in this class stay off the main thread; the static helpers further down
 * can be called without an adapter instance.
 */
public class CacheSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Shared by every instance in the process. disableSync sets it to true and enablePeriodicSync
     * sets it back to false; onSyncCanceled ends the whole process only while it is true.
     */
    private static Boolean syncCancelled = false;
    /**
     * Upper bound for each blocking socket wait. The loops poll every 250 ms, so a silent server
     * costs about 120 polls, roughly 30 seconds, before the request is abandoned.
     */
    private final Long SOCKET_TIMEOUT_MS = 30000L;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). onPerformSync adds it to the last contact
     * check time to decide whether the stale-contact sweep is due.
     */
    private final static Long DAY_MILLIS = 86400000L;
    /**
     * Parsed reply of the most recent Ack-based request. sendTransactionLog and
     * sendTransactionsSince read it after a successful wait; a timeout leaves the previous reply
     * in place, so it is only meaningful right after a success.
     */
    private volatile JSONObject socketResponse;
    /**
     * Outcome of the current request. Most request methods reset it to false before emitting, the
     * callbacks set it from the reply's success key, and every timeout branch forces it back to
     * false.
     */
    private volatile Boolean socketSuccess;
    /**
     * Busy-wait flag. It is set to true before an emit and cleared either by the matching callback
     * or by the timeout branch of the polling loop, whichever comes first.
     */
    private volatile Boolean waitingForSocket;
    /**
     * Text form of the last reply, reset to null before each request and filled by the callbacks
     * that parse from a string.
     */
    private volatile String socketRawResponse;
    /**
     * Identity of the request in flight. Each Ack callback returns at once unless it is still the
     * current one, so a reply that arrives after its request timed out (currentCallback set to
     * null) or after a newer request started cannot overwrite the shared fields or apply stale
     * data.
     */
    private volatile Ack currentCallback;
    /**
     * Records each transaction type that processTransactions handled successfully, keyed by the
     * type string; entries are only ever put, always with the value true.
     */
    private HashMap<String, Boolean> processedTypes = new HashMap<>();

    /**
     * Each construction registers its own ClearAuthReceiver with the given context, which
     * disconnects the application's socket when the matching broadcast arrives.
     */
    CacheSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // The receiver reacts only to the "ClearAuthentication" action, sent from within the app.
        IntentFilter filter = new IntentFilter("ClearAuthentication");
        // The overload that takes RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU);
        // earlier releases have no export flag and use the two-argument registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(new ClearAuthReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new ClearAuthReceiver(), filter);
        }
    }

    /**
     * The saved username doubles as the Android account name, so getSyncAccount and
     * requestManualSync both depend on it being set.
     */
    private static String getAccountName(Context context) {
        return new UserPreferences(context).getUsername();
    }

    /**
     * Pages through the server's calls 50 at a time, starting from the page index stored under
     * CacheSyncCalls. Each call with no local row for its client_id is inserted, along with its
     * comments, tags and flags. A timeout or JSON error returns false and leaves the counter on
     * the unfinished page, so the next sync resumes there; true comes back only once the counter
     * reaches -1.
     */
    private boolean syncCalls() {
        AppLogger.logStartDebug();
        Socket socket = getSocket();
        SyncPreferences cacheStore = cacheStore();
        // Paging stops once a full page ends with a call started before this cutoff. The request
        // asks for sortDirection desc, so the last call on a page is its oldest, and everything
        // after it is older still.
        Date thirtyDayCheckCutoff = dateAfterOffset(Calendar.MONTH, -1); //Date one month ago
        do {
            JSONObject getCallResponse = null;
            try {
                // The stored index is a page number; sendGetEvent turns it into a document offset,
                // so index 3 asks for documents 150 to 199.
                getCallResponse = sendGetEvent(socket, "getCalls", cacheStore.getCount("CacheSyncCalls"));
            } catch (SocketResponseTimeout e) {
                AppLogger.warn("Did not get response from server. Will retry later.");
                return false;
            }
            JSONArray calls;
            Long callId;
            try {
                // A reply without a documents array throws JSONException, which ends the method
                // with false and keeps the page index for a retry.
                calls = getCallResponse.getJSONArray("documents");
                // Declared outside the loop so that, once the loop finishes, it still holds the
                // last call of the page, which the paging decision below inspects.
                JSONObject call = null;
                for (int i = 0; i < calls.length(); i++) {
                    call = calls.getJSONObject(i);
                    AppLogger.verbose(i + ":" + call.getString("client_id"));
                    // client_id is the deduplication key: a call that is already stored is skipped
                    // as a whole, so its comments, tags and flags are not added a second time
                    // either.
                    if (Call.existsByClientId(call.getString("client_id"), getContext())) {
                        AppLogger.debug("Call record already exists, will not add again");
                    } else {
                        AppLogger.debug("Adding new call record");
                        CallRepository callRepository = new CallRepository(getContext());
                        // insertCallFromJson returns the new local row ID, and 0 marks a failed
                        // insert; in that case nothing is attached, because comments, tags and
                        // flags all need that ID.
                        callId = callRepository.insertCallFromJson(call);
                        if (callId == 0) {
                            AppLogger.error("Failed to save call record");
                        } else {
                            //Add comments
                            NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());
                            // Only a real JSONArray is accepted; a missing key, null, string or
                            // object value is skipped without error, and the same rule holds for
                            // tags and flags below.
                            if (call.has("comments")) {
                                if (call.get("comments") instanceof JSONArray) {
                                    Integer numberAdded = noteSyncHandler.insertComments(call.getJSONArray("comments"), callId);
                                    AppLogger.verbose("Comments/notes added: " + numberAdded);
                                }
                            }
                            //Add tags
                            TagsSyncHandler tagsSyncHandler = new TagsSyncHandler(getContext());
                            if (call.has("tags")) {
                                if (call.get("tags") instanceof JSONArray) {
                                    tagsSyncHandler.addTagsFromArray(call.getJSONArray("tags"), callId);
                                    AppLogger.verbose("Tags added");
                                }
                            }
                            CallFlagHandler callFlagHandler = new CallFlagHandler(getContext());
                            // Flags are the only children that also receive the call's client_id;
                            // the insert count is reduced to a yes/no for the log and otherwise
                            // ignored.
                            if (call.has("flag") && (call.get("flag") instanceof JSONArray)) {
                                Boolean inserted = callFlagHandler.insertFlagsFromJson(call.getJSONArray("flag"), callId, call.getString("client_id")) > 0;
                                AppLogger.verbose("Flag added: " + inserted);
                            }
                        }
                    }
                }
                // Example: a page of 50 whose last call started ten days ago advances the counter
                // and loops for the next page. A page of 50 ending with a call from two months
                // ago, or any page shorter than 50 including an empty one, sets -1 and ends the
                // loop.
                if (calls.length() == 50 && call != null) {
                    Date callTime = new Date(call.getLong("call_start"));
                    if (callTime.after(thirtyDayCheckCutoff)) {
                        //The page was full and its last call is recent, fetch the next page
                        cacheStore.incrementCount("CacheSyncCalls");
                    } else {
                        //The last call on this page is older than a month, so we are done
                        cacheStore.setCount("CacheSyncCalls", -1);
                    }
                } else {
                    cacheStore.setCount("CacheSyncCalls", -1);
                }
            } catch (JSONException e) {
                AppLogger.warn("Error parsing get calls event response: " + e.getMessage());
                AppLogger.warn("Fetch response: " + getCallResponse.toString());
                AppLogger.logException(e);
                return false;
            }
        }
        while (cacheStore.getCount("CacheSyncCalls") != -1);
        AppLogger.logEnd();
        return true;
    }

    /**
     * Pages through the server's groups 50 at a time under the CacheSyncGroups counter and saves
     * each group whose client_id is not stored yet. No date cutoff applies: paging continues until
     * a page holds fewer than 50 documents. It returns false on a timeout or JSON error, leaving
     * the counter on the unfinished page.
     */
    private boolean syncGroups() {
        AppLogger.logStartDebug();
        Socket socket = getSocket();
        SyncPreferences cacheStore = cacheStore();
        do {
            JSONObject response = null;
            try {
                response = requestPage(socket, "getGroups", cacheStore.getCount("CacheSyncGroups"));
            } catch (SocketResponseTimeout e) {
                AppLogger.warn("Timeout waiting for socket io response. Will retry later.");
                return false;
            }
            // The last_transaction marker is read only from the reply to page index 0. Its
            // server_transaction_id becomes the saved log position, which sendTransactionsSince
            // later sends as the point to continue from.
            if (cacheStore.getCount("CacheSyncGroups") == 0) {
                AppLogger.verbose("response=" + response);
                JSONObject lastTransactionData = response.optJSONObject("last_transaction");
                if (lastTransactionData != null) {
                    // -1 is the fallback that optLong returns when the field is absent or not
                    // numeric; in that case the saved position is left as it was.
                    long logId = lastTransactionData.optLong("server_transaction_id", -1);
                    if (logId != -1) {
                        new SyncPreferences(getContext()).setLastLogId(logId);
                        AppLogger.debug("Last transaction ID " + logId);
                    } else {
                        AppLogger.error("Last transaction data missing ID");
                    }
                } else {
                    AppLogger.warn("Last transaction not found");
                }
            }
            JSONArray documents;
            try {
                documents = response.getJSONArray("documents");
                for (int i = 0; i < documents.length(); i++) {
                    JSONObject document = documents.getJSONObject(i);
                    AppLogger.verbose(i + ":" + document.getString("client_id"));
                    if (Group.existsByClientId(document.getString("client_id"), getContext())) {
                        AppLogger.debug("Group record already exists, will not add again");
                    } else {
                        AppLogger.debug("Creating group");
                        new Group(document, getContext()).save();
                    }
                }
                // Exactly 50 means more may follow. Example: 120 groups take pages 0, 1 and 2 with
                // 50, 50 and 20 documents, and the short third page sets -1 to end the loop.
                if (documents.length() == 50) {
                    cacheStore.incrementCount("CacheSyncGroups");
                } else {
                    cacheStore.setCount("CacheSyncGroups", -1);
                }
            } catch (JSONException e) {
                AppLogger.error("Error parsing get calls event response: " + e.getMessage());
                AppLogger.logException(e);
                return false;
            }
        }
        while (cacheStore.getCount("CacheSyncGroups") != -1);
        AppLogger.logEnd();
        return true;
    }

    /**
     * Same paging scheme as syncCalls, applied to notifications under the CacheSyncNotifications
     * counter. Entries are deduplicated by client_id, and paging stops when a full page ends with
     * a created_at older than a month. It uses requestPage, which omits the appType field that
     * sendGetEvent adds.
     */
    private boolean syncNotifications() {
        AppLogger.logStartDebug();
        Socket socket = getSocket();
        SyncPreferences cacheStore = cacheStore();
        Date thirtyDayCheckCutoff = dateAfterOffset(Calendar.MONTH, -1); //Date one month ago
        do {
            JSONObject getNotificationResponse = null;
            try {
                getNotificationResponse = requestPage(socket, "getNotifications", cacheStore.getCount("CacheSyncNotifications"));
            } catch (SocketResponseTimeout e) {
                AppLogger.warn("Did not get response from server. Will retry later.");
                return false;
            }
            try {
                JSONArray documents = getNotificationResponse.getJSONArray("documents");
                JSONObject notification = null;
                for (int i = 0; i < documents.length(); i++) {
                    notification = documents.getJSONObject(i);
                    AppLogger.verbose(i + ":" + notification.getString("client_id"));
                    if (NotificationRecord.hasNotificationFor(notification.getString("client_id"), getContext())) {
                        AppLogger.debug("Call record already exists, will not add again");
                    } else {
                        AppLogger.debug("Adding notification");
                        new NotificationRecord(notification, getContext()).save();
                    }
                }
                if (documents.length() == 50 && notification != null) {
                    // created_at is passed to the Date constructor, so it is read as milliseconds
                    // since the epoch, just as call_start is in syncCalls.
                    Date callTime = new Date(notification.getLong("created_at"));
                    if (callTime.after(thirtyDayCheckCutoff)) {
                        //The page was full and its last notification is recent, fetch the next page
                        cacheStore.incrementCount("CacheSyncNotifications");
                    } else {
                        //The last notification on this page is older than a month, so we are done
                        cacheStore.setCount("CacheSyncNotifications", -1);
                    }
                } else {
                    cacheStore.setCount("CacheSyncNotifications", -1);
                }
            } catch (JSONException e) {
                AppLogger.error("Error parsing get notifications event response: " + e.getMessage());
                AppLogger.logException(e);
                return false;
            }
        }
        while (cacheStore.getCount("CacheSyncNotifications") != -1);
        AppLogger.logEnd();
        return true;
    }

    /**
     * Walks the device contacts changed after the stored contact timestamp, oldest first, and
     * queues for upload those with no contact_state row or whose vCard hash differs from the
     * stored one. Queued contacts are written to the transaction log in batches of 10, and at most
     * 20 batches are added per run. The timestamp advances contact by contact, so a run that stops
     * early resumes after the last contact it examined.
     */
    private void syncContacts() {
        AppLogger.logStartDebug();
        SyncPreferences prefs = cacheStore();
        // clearCacheState sets this to 0, which makes every contact with a positive update time
        // fall into the query below.
        Long lastDateSynced = prefs.getContactSyncTimestamp();
        AppLogger.debug(String.format(Locale.US, "Find contacts updated since %tc", lastDateSynced));
        ContentResolver resolver = getContext().getContentResolver();
        // Ascending order lets the stored timestamp move forward one contact at a time, so
        // contacts not reached in this run still lie above it for the next query.
        String sortOrder = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " asc";
        Cursor cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?",
                new String[]{lastDateSynced.toString()},
                sortOrder);
        ContactStateDatabase cDb = new ContactStateDatabase(getContext());
        TransactionLogHelper tl = TransactionLogHelper.getInstance(getContext());
        Integer transactionsAdded = 0;
        if (cursor != null && cursor.getCount() > 0) {
            // This batch is built with the marker "u", while removeStaleContacts builds its
            // batches with "d"; both go through insertContactsTransaction.
            ContactBatch pendingContacts = new ContactBatch("u");
            while (cursor.moveToNext()) {
                String display_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                Long lastChange = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                AppLogger.debug(String.format("Processing contact '%s' last updated at %tc", display_name, lastChange));
                // Data.LOOKUP_KEY and Contacts.LOOKUP_KEY name the same column, so this reads the
                // lookup key from the Contacts row returned by the query.
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                String vcardUri = ContactsContract.Contacts.CONTENT_VCARD_URI + "";
                AppLogger.debug("lookup_key=" + lookupKey + " CONTENT_VCARD_URI=" + vcardUri);
                // The hash covers the contact's whole vCard as served by the contacts provider; it
                // is null when the vCard cannot be opened or read.
                Integer vCardHash = hashContactCursor(cursor);
                AppLogger.debug("vCardHash=" + vCardHash);
                ContactState contactState = cDb.findContactByLookupKey(lookupKey);
                Boolean processContact = false;
                if (contactState == null) {
                    AppLogger.debug("No contact_state record found");
                    processContact = true;
                } else {
                    AppLogger.debug("contact_state record found");
                    // Both sides are Integer objects compared with equals, so a null current hash
                    // never matches and a contact whose vCard cannot be read is always treated as
                    // changed.
                    if (contactState.hash.equals(vCardHash)) {
                        AppLogger.debug("Hash matched on stored in contact_state");
                    } else {
                        AppLogger.debug("Hash was different, we need to process and transmit this contact");
                        processContact = true;
                    }
                }
                if (processContact) {
                    ContactPayload contactPayload = buildContactRecord(lookupKey);
                    pendingContacts.contacts.add(contactPayload);
                    // The state row is written as soon as the contact is queued, recording the
                    // hash that later runs compare against and the payload id as its sourceId.
                    ContactState cs = new ContactState();
                    cs.lookupKey = lookupKey;
                    cs.hash = vCardHash;
                    cs.sourceId = contactPayload.id;
                    cDb.insertContact(cs);
                    // Example: 205 changed contacts fill 20 batches of 10, and the break comes
                    // right after the 200th. Because the break skips the timestamp update for that
                    // contact, the stored time stops at contact 199. Next run re-reads contact
                    // 200, finds its hash already stored and skips it, then queues the remaining
                    // five.
                    if (pendingContacts.contactCount() == 10) {
                        tl.insertContactsTransaction(pendingContacts);
                        transactionsAdded++;
                        pendingContacts.clearContacts();
                        if (transactionsAdded == 20) {
                            AppLogger.debug("We have added the maximum number of contact update transactions. Will continue at next sync");
                            break;
                        }
                    }
                } else {
                    AppLogger.debug("Contact didn't really change, will NOT queue for transmission");
                }
                // Set for every examined contact, queued or not, so unchanged contacts are not
                // fetched again by the next query.
                cacheStore().setContactSyncTimestamp(lastChange);
            }
            // Flushes the final partial batch. After the 20-batch break the batch is already
            // empty, since the break follows clearContacts.
            if (pendingContacts.contactCount() > 0) {
                tl.insertContactsTransaction(pendingContacts);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        AppLogger.logEnd();
    }

    /**
     * Asks the server for the current user with the getUserInfo event and an empty string payload,
     * blocking until the Ack or the 30-second timeout. On a success reply the callback applies the
     * user fields, then the notification and connector preferences nested under user.preferences,
     * so those writes happen on the thread that delivers the Ack rather than on the sync thread.
     * Nothing is returned; a timeout simply leaves the stored preferences unchanged.
     */
    private void fetchUserInfo(final Context context) {
        AppLogger.logStartDebug();
        MainApplication application = (MainApplication) context.getApplicationContext();

        Socket socket = application.getSocket();
        // Armed before emitting, so a reply that arrives immediately clears it after it was set
        // rather than before, and the polling loop sees the change.
        waitingForSocket = true;
        Long startTime = System.currentTimeMillis();
        String event = "getUserInfo";
        socketRawResponse = null;
        String jsonString = "";
        Ack callback = new Ack() {
            @Override
            public void call(Object... objects) {
                if (currentCallback != this) {
                    return;
                }
                AppLogger.debug("Sending event to socket IO");
                // The reply is turned into text and parsed again, so a JSONObject reply and a
                // reply sent as a JSON string are both accepted.
                socketRawResponse = objects[0].toString();
                AppLogger.verbose("Socket response: " + socketRawResponse);
                try {
                    socketResponse = new JSONObject(socketRawResponse);
                    if (socketResponse.getBoolean("success")) {
                        AppLogger.debug("Received success from socket.io server");
                        // Each nested section is applied only when present as a JSON object, so a
                        // partial reply updates just the parts it carries.
                        if (socketResponse.has("user") && socketResponse.get("user") instanceof JSONObject) {
                            JSONObject user = socketResponse.getJSONObject("user");
                            applyUserPrefs(context, user);

                            if (user.has("preferences") && user.get("preferences") instanceof JSONObject) {
                                JSONObject preferences = user.getJSONObject("preferences");
                                if (preferences.has("notifications") && preferences.get("notifications") instanceof JSONObject) {
                                    JSONObject notifications = preferences.getJSONObject("notifications");
                                    applyNotificationPrefs(context, notifications);
                                }
                                if (preferences.has("connectors") && preferences.get("connectors") instanceof JSONObject) {
                                    JSONObject connectors = preferences.getJSONObject("connectors");
                                    applyConnectorPrefs(context, connectors);
                                }
                            }
                        }
                    } else {
                        AppLogger.warn("Did not receive success response from socket.io server");
                    }
                } catch (Exception ex) {
                    AppLogger.error("Exception processing SocketIO response:" + ex.getMessage());
                }
                waitingForSocket = false;
                AppLogger.debug("Finishing sending event to socket IO");
            }
        };
        currentCallback = callback;
        socket.emit(event, jsonString, callback);
        // Polls every 250 ms. On timeout currentCallback is cleared first, so a reply that arrives
        // later is ignored instead of applying preferences after the sync moved on.
        while (waitingForSocket) {
            SystemClock.sleep(250);
            if (System.currentTimeMillis() > (startTime + SOCKET_TIMEOUT_MS)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                currentCallback = null;
                waitingForSocket = false;
                break;
            }
        }
        AppLogger.logEnd();
    }

    /**
     * Sync runs only when three things hold together: a non-empty auth token, auto-sync switched
     * on for the app's account and authority, and the device-wide master sync switch. Checking the
     * account may create it as a side effect.
     */
    private static Boolean isSyncEnabled(Context context) {
        AppLogger.logStartDebug();
        Boolean isEnabled = false;
        AuthPreferences authPreferences = new AuthPreferences(context);
        Boolean isAccountSyncEnabled = isAccountSyncEnabled(context);
        Boolean isMasterSyncEnabled = ContentResolver.getMasterSyncAutomatically();
        // Assumes getToken returns a non-null string, since equals is called on it directly; an
        // empty string counts as having no token.
        Boolean hasToken = !authPreferences.getToken().equals("");
        AppLogger.debug("hasToken()=" + hasToken.toString());
        AppLogger.debug("isSyncEnabled=" + isAccountSyncEnabled);
        AppLogger.debug("isMasterSyncEnabled=" + isMasterSyncEnabled);
        if (!authPreferences.getToken().equals("") && isAccountSyncEnabled && isMasterSyncEnabled) {
            AppLogger.debug("Master sync and data sync are enabled, we also have a valid token");
            isEnabled = true;
        }
        AppLogger.logEnd();
        return isEnabled;
    }

    private static Boolean isAccountSyncEnabled(Context context) {
        AppLogger.logStartDebug();
        AccountManager manager = AccountManager.get(context);
        Boolean isEnabled = false;
        try {
            // Index 0 throws when no account of this type exists. The account is then created from
            // the saved username and the check is repeated; with no username saved, none can be
            // created and sync counts as off.
            Account account = manager.getAccountsByType("welnelor.com")[0];
            // Only the first account of the type is checked, against the same authority string
            // that requestSync, addPeriodicSync and setSyncAutomatically use.
            isEnabled = ContentResolver.getSyncAutomatically(account, "com.welnelor.sync.provider");
        } catch (ArrayIndexOutOfBoundsException e) {
            AppLogger.debug("No account exists, creating and trying again");
            if (getSyncAccount(context) != null) {
                isEnabled = isAccountSyncEnabled(context);
            }
        }
        AppLogger.logEnd();
        return isEnabled;
    }

    /**
     * Uploads pending local transactions one at a time with the addTransaction event, in the order
     * getPendingTransactions returns them, and passes each reply to processServerResponse. The
     * first JSON, send or reply-processing failure ends the whole run, so no later entry can reach
     * the server before an earlier one. Otherwise the list is fetched again after each pass, which
     * also picks up entries added in the meantime, until a pass sends nothing.
     */
    private void sendTransactionLog(Context context) {
        AppLogger.logStartDebug();
        TransactionLogHelper tl = TransactionLogHelper.getInstance(context);
        Boolean continueProcessing;
        Boolean stopProcessing;
        do {
            Boolean hasErrors = false;
            List<TransactionRecord> entries = tl.getPendingTransactions();
            if (entries.size() > 0) {
                AppLogger.debug(": Transaction log entries found: " + entries.size());
            }
            // continueProcessing turns true only when at least one entry was accepted, so an empty
            // list ends the loop after a single fetch.
            continueProcessing = false;
            stopProcessing = false;
            for (TransactionRecord entry : entries) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("id", entry.id);
                    jsonObject.put("call_id", entry.callId);
                    jsonObject.put("type", entry.type);
                    jsonObject.put("action", entry.action);
                    // Every entry carries the device_id; getOrCreateDeviceId creates and stores it
                    // on first use and returns the stored value afterwards.
                    jsonObject.put("device_id", getOrCreateDeviceId(context));
                    jsonObject.put("transaction_details", entry.transactionDetails);
                } catch (JSONException ex) {
                    AppLogger.error(": Exception thrown building JSON: " + ex.getMessage());
                    hasErrors = true;
                }
                if (!hasErrors) {
                    // On success sendEventAndWait leaves the parsed reply in socketResponse, and
                    // it is read here before any other request can replace it.
                    if (sendEventAndWait(context, "addTransaction", jsonObject)) {
                        AppLogger.debug(": Transaction was sent successfully");
                        // The entry's ID goes along as a string; a false result stops the run just
                        // as a failed send does, keeping the remaining entries in order.
                        if (tl.processServerResponse(socketResponse, entry.id.toString())) {
                            continueProcessing = true;
                        } else {
                            AppLogger.error("Processing the transaction response was NOT successful");
                            stopProcessing = true;
                        }
                    } else {
                        AppLogger.warn("Unable to send transaction, will try again later");
                        stopProcessing = true;
                    }
                } else {
                    AppLogger.warn("As there was an error stopping sync as we must maintain transaction order");
                    stopProcessing = true;
                }
                if (stopProcessing) {
                    AppLogger.warn("Due to an error we are breaking out of the loop as transactions must be in order");
                    break;
                }
            }

        } while (continueProcessing && !stopProcessing);
        if (stopProcessing) {
            AppLogger.warn("Will not check for further transaction as we must maintain transaction order");
        } else {
            AppLogger.debug(": No entries were left to processed, breaking out of loop");
        }
        AppLogger.logEnd();
    }

    /**
     * Forces a full contact re-scan on the next sync: the change timestamp drops to 0, contact
     * sync is switched on and every stored contact hash is cleared, so each device contact is
     * again queued as if new.
     */
    public static void clearCacheState(Context context) {
        AppLogger.logStartDebug();
        SyncPreferences pref = new SyncPreferences(context);
        pref.setContactSyncTimestamp(0L);
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setSyncContacts(true);
        ContactStateDatabase cdb = new ContactStateDatabase(context);
        cdb.clearContactState();
        AppLogger.logEnd();
    }

    /**
     * Wipes local sync state: the transaction log, the cache database, every account of the app's
     * type, the paging counters, the contact and recording sync times and the profile-picture
     * flag. Counters go back to 0, which the sync methods read as "start from the first page",
     * unlike -1, which means finished.
     */
    public static void clearAllData(Context context) {
        AppLogger.logStartDebug();
        TransactionLogHelper tl = TransactionLogHelper.getInstance(context);
        tl.resetDatabase();
        CacheDatabase cdb = CacheDatabase.getInstance(context);
        cdb.reset();
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("welnelor.com");
        for (Account account : accounts) {
            // removeAccountExplicitly exists from API 22 (LOLLIPOP_MR1); older releases use
            // removeAccount, which finishes asynchronously and here gets no callback or handler.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccount(account, null, null);
            } else {
                am.removeAccountExplicitly(account);
            }
        }
        SyncPreferences pref = new SyncPreferences(context);
        pref.setCount("CacheSyncCalls", 0);
        pref.setCount("CacheSyncNotes", 0);
        pref.setCount("CacheSyncGroups", 0);
        pref.setCount("CacheSyncNotifications", 0);
        AppPreferences appPrefs = new AppPreferences(context);
        appPrefs.setLastContactSync(0L);
        appPrefs.setLastRecordingSync(0L);
        pref.setCount("ProfilePictureLoaded", 0);
        AppLogger.logEnd();
    }

    /**
     * Asks the framework for an immediate sync when the user is authenticated. MANUAL and
     * EXPEDITED together ask for the run to start right away regardless of backoff, but
     * onPerformSync still checks isSyncEnabled, so with account auto-sync off the requested run
     * does nothing.
     */
    public static void requestManualSync(Context context) {
        AppLogger.logStartDebug();
        AuthPreferences authPreferences = new AuthPreferences(context);
        if (authPreferences.getAuthenticated()) {
            AppLogger.setUserId(getAccountName(context));
            final Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            // getSyncAccount also adds the account to AccountManager if it does not exist yet, and
            // returns null only when no username is saved.
            final Account account = getSyncAccount(context);
            if (account != null) {
                ContentResolver.requestSync(account, "com.welnelor.sync.provider", bundle);
            } else {
                AppLogger.error("Sync account was null, cannot request sync");
            }
        } else {
            AppLogger.debug("No username has been saved, not attempting to start manual sync");
        }
        AppLogger.logEnd();
    }

    /**
     * Signals observers of six content URIs, through the application's resolver, that their data
     * changed. It first pauses the sync thread for a fixed second, and it runs once near the end
     * of each sync run.
     */
    private void notifyProviders(Context context) {
        AppLogger.logStartDebug();
        AppLogger.debug("Sleeping before notifying all content observers of change");
        SystemClock.sleep(1000);
        AppLogger.debug("Sleep is over notifying all content observers of change");
        context.getApplicationContext().getContentResolver().notifyChange(CallsGroupsProvider.CONTENT_URI, null);
        context.getApplicationContext().getContentResolver().notifyChange(CallsProvider.CONTENT_URI, null);
        context.getApplicationContext().getContentResolver().notifyChange(FlagsProvider.CONTENT_URI, null);
        context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
        context.getApplicationContext().getContentResolver().notifyChange(NotificationsProvider.CONTENT_URI, null);
        context.getApplicationContext().getContentResolver().notifyChange(TagsProvider.CONTENT_URI, null);
        AppLogger.debug("Notification complete");
        AppLogger.logEnd();
    }

    /**
     * The framework's arguments are not read; everything runs from the application context. The
     * order is fixed: the cache fill must succeed first, or the run ends before any upload or
     * download. The recording import waits for the calls cache to finish, local transactions go up
     * before server transactions come down, and providers are notified only after both.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AppLogger.logStartDebug();
        Context context = getContext().getApplicationContext();
        if (isSyncEnabled(context)) {
            AppLogger.debug("Sync adapter is enabled, starting sync run");
            AppLogger.debug("Last server transaction log position is: " + new SyncPreferences(getContext()).getLastLogId());
            if (AppUtils.isNetworkConnected(context)) {
                AppLogger.debug("We have a network connection, will check for transactions to process");
                // No error is recorded in syncResult, so the next attempt comes from the next
                // periodic or requested sync, and the paging counters make it resume where this
                // one stopped.
                if (!populateCache()) {
                    AppLogger.warn("Failed populating cache. Aborting sync. Will retry later.");
                    return;
                }
                fetchUserInfo(context);
                AppPreferences appPreferences = new AppPreferences(context);
                if (appPreferences.getSyncContacts()) {
                    Long lastContactSync = appPreferences.getLastContactSync();
                    // Holds milliseconds, not seconds, until a day has passed since the last
                    // contact check. Example: a check 20 hours ago leaves 14,400,000 ms, and the
                    // log line below divides by 1000 to show 14400 seconds.
                    Long secondsLeft = (lastContactSync + DAY_MILLIS - System.currentTimeMillis());
                    AppLogger.debug("secondsLeft: " + secondsLeft);
                    // Without READ_CONTACTS neither the stale-contact sweep nor the contact scan
                    // runs, and the last check time is not updated.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // The sweep runs on the first check (time 0) or once more than a day has
                        // passed. The check time is then stored on every run that has the
                        // permission, and syncContacts runs whether or not the sweep did.
                        if (lastContactSync == 0 || secondsLeft < 0) {
                            AppLogger.debug("We have read contacts permission");
                            AppLogger.debug("Time to check contacts");
                            removeStaleContacts();
                        } else {
                            AppLogger.debug("Not checking contacts for another " + secondsLeft / 1000 + " seconds");
                            AppLogger.warn("Have not been granted contact read permissions");
                        }
                        appPreferences.setLastContactSync(System.currentTimeMillis());
                        // When the sweep runs it comes first, so deletions for changed contacts
                        // reach the transaction log before their re-uploads: the sweep removes
                        // their state rows and syncContacts then treats them as new.
                        syncContacts();
                    } else {
                        AppLogger.warn("Have not been granted contact read permissions");
                    }
                } else {
                    AppLogger.debug("Contact sync disabled");
                }
                // READ_EXTERNAL_STORAGE gates the one-time import of call recordings from the
                // recording directory.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    AppLogger.debug("We have read external storage access, will see if we need to import recordings");
                    Long lastRecordingSync = appPreferences.getLastRecordingSync();
                    if (lastRecordingSync == 0) {
                        AppLogger.debug("Call recordings import hasn't been run");
                        // The import runs only after the paged call fetch has finished, and the
                        // import time is stored only then, so a run that skips it tries again next
                        // time.
                        if (cacheStore().getCount("CacheSyncCalls") == -1) {
                            AppLogger.debug("Call sync has completed, attempting to import recordings");
                            AppUtils.importCallRecordings(AppUtils.getRecordingDirectory(getContext()), getContext());
                            appPreferences.setLastRecordingSync(System.currentTimeMillis());
                        } else {
                            AppLogger.debug("Initial call sync hasn't finished yet, not importing recordings");
                        }
                    } else {
                        AppLogger.debug("Call recordings import has already been run, not doing it again.");
                    }
                } else {
                    AppLogger.debug("We don't have read on external storage, not going to try to import recordings");
                }
                // Uploads come before downloads, so local changes reach the server before
                // getTransactionsSince asks for everything after the saved position.
                sendTransactionLog(context);
                sendTransactionsSince(context);
                notifyProviders(context);
                TranscriptionUploader transcriptionUploader = new TranscriptionUploader(context);
                // run is invoked directly, so the transcription upload happens on this sync thread
                // after the providers were notified.
                transcriptionUploader.run();
            } else {
                AppLogger.debug("Network is not connected, doing nothing");
            }
        } else {
            AppLogger.debug("Sync is disabled, doing nothing");
        }
        AppLogger.logEnd();
    }

    /**
     * The framework calls this when a running sync is cancelled. Only after disableSync set
     * syncCancelled does it end the whole process with exit status 255. Other cancellations are
     * logged, and since the default behaviour of interrupting the sync thread is replaced here,
     * the running sync continues.
     */
    @Override
    public void onSyncCanceled() {
        AppLogger.logStartDebug();
        if (syncCancelled) {
            AppLogger.warn("Killing sync process as we have been asked to correctly");
            System.exit(255);
        } else {
            AppLogger.warn("We have been asked to cancel sync, but not properly, ignoring");
        }
        AppLogger.logEnd();
    }

    /**
     * Registers a periodic sync at the interval stored in SyncPreferences and turns on auto-sync
     * for the account. Clearing syncCancelled means a later cancellation by the framework no
     * longer ends the process.
     */
    public static void enablePeriodicSync(final Context context) {
        AppLogger.logStartDebug();
        Account account = getSyncAccount(context);
        if (account != null) {
            SyncPreferences pref = new SyncPreferences(context);
            ContentResolver.addPeriodicSync(account, "com.welnelor.sync.provider", Bundle.EMPTY, pref.getSyncInterval());
            ContentResolver.setSyncAutomatically(account, "com.welnelor.sync.provider", true);
            syncCancelled = false;
        } else {
            AppLogger.error("The account object can't be created.");
        }
        AppLogger.logEnd();
    }

    /**
     * Hash of the vCard for a lookup key, or null when it cannot be read. hashContactCursor hashes
     * the same way, so hashes stored by syncContacts and those computed by removeStaleContacts are
     * comparable.
     */
    private Integer getVcardHash(String lookupKey) {
        byte[] vCardText = readVcard(lookupKey);
        if (vCardText == null) {
            return null;
        }
        return Murmur2Hash.hash(vCardText, 0);
    }

    /**
     * Order matters: auto-sync is switched off and syncCancelled is set before cancelSync, so the
     * onSyncCanceled that a cancellation of a running sync triggers sees the flag and ends the
     * process. Any exception from these calls is logged and not rethrown.
     */
    public static void disableSync(Context context) {
        AppLogger.logStartDebug();
        Account account = getSyncAccount(context);
        try {
            ContentResolver.setSyncAutomatically(account, "com.welnelor.sync.provider", false);
            syncCancelled = true;
            ContentResolver.cancelSync(account, "com.welnelor.sync.provider");
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
        }
        AppLogger.logEnd();
    }

    /**
     * Fills the local cache in a fixed order: profile picture, groups, calls, notifications. Each
     * part is skipped when its counter is already -1. The first failed part returns false, so
     * later parts wait for a future run. The profile picture is fetched on a best-effort basis,
     * and its failure never stops the rest.
     */
    private boolean populateCache() {
        AppLogger.logStartDebug();
        SyncPreferences cacheStore = cacheStore();
        // ProfilePictureLoaded becomes 1 only after a non-empty picture was saved, so an empty or
        // failed result is requested again on every run.
        if (cacheStore.getCount("ProfilePictureLoaded") == 1) {
            AppLogger.debug("Profile picture already loaded");
        } else {
            fetchProfilePicture(getContext());
        }
        if (cacheStore.getCount("CacheSyncGroups") == -1) {
            AppLogger.debug("Groups cache already populated");
        } else {
            if (!syncGroups()) {
                AppLogger.warn("Failed to populate groups. Will not continue with populating cache. Will retry later.");
                return false;
            }
        }
        if (cacheStore.getCount("CacheSyncCalls") == -1) {
            AppLogger.debug("Calls cache already populated");
            // getCacheSyncCallLog is a position kept apart from the CacheSyncCalls counter; it is
            // reset only when it is not already -1.
            if (cacheStore.getCacheSyncCallLog() != -1) {
                //Reset the leftover call log cache position
                cacheStore.resetCacheSyncCallLog();
            }
        } else {
            if (!syncCalls()) {
                AppLogger.warn("Failed to populate calls. Will not continue with populating cache. Will retry later.");
                return false;
            }
        }
        if (cacheStore.getCount("CacheSyncNotifications") == -1) {
            AppLogger.debug("Notifications cache already populated");
        } else {
            if (!syncNotifications()) {
                AppLogger.warn("Failed to populate notification. Will not continue with populating cache. Will retry later.");
                return false;
            }
        }
        AppLogger.logEnd();
        return true;
    }

    //region Sync account management

    private static Account getSyncAccount(Context context) {
        // Builds the account from the saved username and tries to add it to AccountManager.
        // addAccountExplicitly returns false when the account already exists, and either way the
        // same Account value is returned. A null or blank username gives null, which callers treat
        // as having no sync account.
        AppLogger.logStartDebug();
        Account account = null;
        String accountName = getAccountName(context);
        if (accountName != null && !TextUtils.isEmpty(accountName.trim())) {
            // Create the account type and default account
            account = new Account(accountName, "welnelor.com");
            // Get an instance of the Android account manager
            AccountManager accountManager = (AccountManager) context.getSystemService(
                    Context.ACCOUNT_SERVICE);

            if (null != accountManager) {
                if (accountManager.addAccountExplicitly(account, null, null)) {
                    AppLogger.debug("Sync account added successfully");
                } else {
                    AppLogger.debug("The account exists");
                }
            }
        }
        AppLogger.logEnd();
        return account;
    }

    //endregion

    //region applyPrefs

    private void applyNotificationPrefs(Context context, JSONObject jsonObject) {
        // Copies each of six integer notification settings from the server object when its key is
        // present and its value differs from the stored one, then notifies NotificationsProvider
        // once if anything changed. A present value that is not an integer throws JSONException,
        // which stops the remaining checks, but settings already written stay written and still
        // trigger the notification.
        AppLogger.logStartDebug();
        NotificationPreferences notificationPreferencesStore = new NotificationPreferences(context);
        boolean changed = false;
        try {
            int existingPref = notificationPreferencesStore.getCall();
            if (jsonObject.has("call") && jsonObject.getInt("call") != existingPref) {
                AppLogger.debug("Changing call from '" + existingPref + "' to '" + jsonObject.getInt("call") + "'");
                notificationPreferencesStore.setCall(jsonObject.getInt("call"));
                changed = true;
            }
            existingPref = notificationPreferencesStore.getCallShared();
            if (jsonObject.has("call_shared") && jsonObject.getInt("call_shared") != existingPref) {
                AppLogger.debug("Changing call_shared from '" + existingPref + "' to '" + jsonObject.getInt("call_shared") + "'");
                notificationPreferencesStore.setCallShared(jsonObject.getInt("call_shared"));
                changed = true;
            }
            existingPref = notificationPreferencesStore.getGroupAdd();
            if (jsonObject.has("group_add") && jsonObject.getInt("group_add") != existingPref) {
                AppLogger.debug("Changing group_add from '" + existingPref + "' to '" + jsonObject.getInt("group_add") + "'");
                notificationPreferencesStore.setGroupAdd(jsonObject.getInt("group_add"));
                changed = true;
            }
            existingPref = notificationPreferencesStore.getCallFlagReminder();
            if (jsonObject.has("call_flag_reminder") && jsonObject.getInt("call_flag_reminder") != existingPref) {
                AppLogger.debug("Changing call_flag_reminder from '" + existingPref + "' to '" + jsonObject.getInt("call_flag_reminder") + "'");
                notificationPreferencesStore.setCallFlagReminder(jsonObject.getInt("call_flag_reminder"));
                changed = true;
            }
            existingPref = notificationPreferencesStore.getCallFlagAssigned();
            if (jsonObject.has("call_flag_assigned") && jsonObject.getInt("call_flag_assigned") != existingPref) {
                AppLogger.debug("Changing call_flag_assigned from '" + existingPref + "' to '" + jsonObject.getInt("call_flag_assigned") + "'");
                notificationPreferencesStore.setCallFlagAssigned(jsonObject.getInt("call_flag_assigned"));
                changed = true;
            }
            existingPref = notificationPreferencesStore.getCallComment();
            if (jsonObject.has("call_comment") && jsonObject.getInt("call_comment") != existingPref) {
                AppLogger.debug("Changing call_comment from '" + existingPref + "' to '" + jsonObject.getInt("call_comment") + "'");
                notificationPreferencesStore.setCallComment(jsonObject.getInt("call_comment"));
                changed = true;
            }
        } catch (JSONException ex) {
            AppLogger.error("Exception thrown checking notification prefs: " + ex.getMessage());
        }
        if (changed) {
            context.getApplicationContext().getContentResolver().notifyChange(NotificationsProvider.CONTENT_URI, null);
        }
        AppLogger.logEnd();
    }

    /**
     * Same compare-and-set pattern for first name, last name, name and email verification, using
     * AppUtils.hasDifferentValue for each comparison. ProfileProvider is notified once if any
     * field changed, including when a later field threw.
     */
    private void applyUserPrefs(Context context, JSONObject jsonObject) {
        AppLogger.logStartDebug();
        UserPreferences userPreferences = new UserPreferences(context);
        boolean changed = false;
        try {
            String existingPref = userPreferences.getFirstname();
            if (AppUtils.hasDifferentValue(jsonObject, "firstname", existingPref)) {
                AppLogger.debug("Changing firstname from '" + existingPref + "' to '" + jsonObject.getString("firstname") + "'");
                userPreferences.setFirstname(jsonObject.getString("firstname"));
                changed = true;
            }
            existingPref = userPreferences.getLastname();
            if (AppUtils.hasDifferentValue(jsonObject, "lastname", existingPref)) {
                AppLogger.debug("Changing lastname from '" + existingPref + "' to '" + jsonObject.getString("lastname") + "'");
                userPreferences.setLastname(jsonObject.getString("lastname"));
                changed = true;
            }
            existingPref = userPreferences.getName();
            if (AppUtils.hasDifferentValue(jsonObject, "name", existingPref)) {
                AppLogger.debug("Changing name from '" + existingPref + "' to '" + jsonObject.getString("name") + "'");
                userPreferences.setName(jsonObject.getString("name"));
                changed = true;
            }
            // Email verification is stored as a boolean but compared as text: the stored value
            // becomes "1" or "0", and the new value is true only when the server's string form is
            // exactly "1".
            existingPref = userPreferences.getEmailVerified() ? "1" : "0";
            if (AppUtils.hasDifferentValue(jsonObject, "email_verified", existingPref)) {
                AppLogger.debug("Changing email_verified from '" + existingPref + "' to '" + jsonObject.getString("email_verified") + "'");
                userPreferences.setEmailVerified(jsonObject.getString("email_verified").equals("1"));
                changed = true;
            }

        } catch (JSONException ex) {
            AppLogger.error("Exception thrown checking user prefs: " + ex.getMessage());
        }
        if (changed) {
            context.getApplicationContext().getContentResolver().notifyChange(ProfileProvider.CONTENT_URI, null);
        }
        AppLogger.logEnd();
    }

    /**
     * Same compare-and-set pattern for the connector's type, username and enabled flag. enabled is
     * compared as a boolean, and getBoolean accepts a JSON boolean or the strings "true" and
     * "false"; anything else throws and is logged. CallsConnectorsProvider is notified once on any
     * change.
     */
    private void applyConnectorPrefs(Context context, JSONObject jsonObject) {
        AppLogger.logStartDebug();
        ConnectorPreferences connectorPreferences = new ConnectorPreferences(context);
        boolean changed = false;
        try {
            String existingPref = connectorPreferences.getType();
            if (AppUtils.hasDifferentValue(jsonObject, "type", existingPref)) {
                AppLogger.debug("Changing type from '" + existingPref + "' to '" + jsonObject.getString("type") + "'");
                connectorPreferences.setType(jsonObject.getString("type"));
                changed = true;
            }
            existingPref = connectorPreferences.getUsername();
            if (AppUtils.hasDifferentValue(jsonObject, "username", existingPref)) {
                AppLogger.debug("Changing username from '" + existingPref + "' to '" + jsonObject.getString("username") + "'");
                connectorPreferences.setUsername(jsonObject.getString("username"));
                changed = true;
            }
            Boolean booleanPref = connectorPreferences.getEnabled();
            if (jsonObject.has("enabled") && jsonObject.getBoolean("enabled") != booleanPref) {
                AppLogger.debug("Changing enabled from '" + booleanPref + "' to '" + jsonObject.getBoolean("enabled") + "'");
                connectorPreferences.setEnabled(jsonObject.getBoolean("enabled"));
                changed = true;
            }
        } catch (JSONException ex) {
            AppLogger.error("Exception thrown checking connector prefs: " + ex.getMessage());
        }
        if (changed) {
            context.getApplicationContext().getContentResolver().notifyChange(CallsConnectorsProvider.CONTENT_URI, null);
        }
        AppLogger.logEnd();
    }

    //endregion

    //region Transaction processing

    private void processTransactions(Context context, JSONObject responseObject) {
        // Applies server transactions from a getTransactionsSince reply in array order. The list
        // may sit under transactions as an array, under transactions.transactions when
        // transactions is an object, or under message. credits and features in the same reply are
        // stored as app preferences. Entries that cannot be read are reported and passed over,
        // while the first entry whose handler fails stops the loop, leaving the saved position
        // just before it.
        AppLogger.logStartDebug();
        JSONArray transactionsArray = null;
        try {
            if (responseObject.has("transactions")) {
                if (responseObject.get("transactions") instanceof JSONObject) {
                    transactionsArray = responseObject.getJSONObject("transactions").getJSONArray("transactions");
                } else {
                    transactionsArray = responseObject.getJSONArray("transactions");
                }
            } else if (responseObject.has("message")) {
                transactionsArray = responseObject.getJSONArray("message");
            }
            // A JSON error in credits or features lands in the same catch after transactionsArray
            // may already be set, so the transactions are still processed.
            if (responseObject.has("credits")) {
                JSONObject existingCredits = responseObject.getJSONObject("credits");
                if (existingCredits != null) {
                    new AppPreferences(context).parseTranscriptionCredits(existingCredits);
                }
            }
            if (responseObject.has("features")) {
                JSONObject existingFeatures = responseObject.getJSONObject("features");
                new AppPreferences(context).setFeatures(existingFeatures);
            }
        } catch (JSONException ex) {
            AppLogger.error("Response object was missing the transactions field, can not continue:" + ex.getMessage());
        }
        if (transactionsArray != null) {
            for (int i = 0; i < transactionsArray.length(); i++) {
                JSONObject transactionItem = null;
                try {
                    transactionItem = transactionsArray.getJSONObject(i);
                } catch (JSONException e) {
                    AppLogger.error("Unable to retrieve transaction from position: " + i);
                }
                if (transactionItem != null) {
                    AppLogger.debug("Processing transaction: " + transactionItem.toString());
                    Boolean errors = false;
                    TransactionSyncPayload transaction = new TransactionSyncPayload();
                    try {
                        // All five fields are required: getLong and getString throw when any is
                        // missing, and getString also turns numbers into text, so a numeric
                        // call_id is accepted.
                        transaction.id = transactionItem.getLong("server_transaction_id");
                        transaction.callId = transactionItem.getString("call_id");
                        transaction.type = transactionItem.getString("type");
                        transaction.action = transactionItem.getString("action");
                        transaction.transactionDetails = transactionItem.getString("transaction_details");
                    } catch (JSONException e) {
                        AppLogger.error("Exception thrown reading fields from the transaction: " + e.getMessage());
                        errors = true;
                    }
                    if (errors) {
                        AppLogger.reportError("Due to earlier error I can not process this entry");
                    } else {
                        AppLogger.debug("Successfully parsed JSON into transactionLogEntry object, processing that sucker");
                        Long processed = processTransaction(context, transaction);
                        // null means the type had no handler; a value of 0 or less means the
                        // handler failed, and processTransaction reports failures on entries with
                        // a server ID as -5.
                        if (processed == null || processed <= 0) {
                            AppLogger.reportError("There was an error processing this transaction, halting all transaction processing");
                            break;
                        }
                        //Success we are all good
                        processedTypes.put(transaction.type, true);
                    }
                } else {
                    AppLogger.reportError("Transaction was null, can't process this transaction entry");
                }
            }
        } else {
            AppLogger.reportError("Transactions array was missing or null, nothing to process");
        }
        AppLogger.logEnd();
    }

    /**
     * Returns the position last saved by saveLogPosition or by syncGroups; sendTransactionsSince
     * sends it as server_transaction_id.
     */
    private static Long getLastTransactionId(Context context) {
        AppLogger.logExecuteDebug();
        Long lastTransactionId = new SyncPreferences(context).getLastLogId();
        AppLogger.debug("Last transaction log ID: " + lastTransactionId);
        return lastTransactionId;
    }

    //endregion

    private void fetchProfilePicture(final Context context) {
        // Requests the profile picture with the getProfilePicture event and stores the result
        // string in UserPreferences when it is not blank, then marks ProfilePictureLoaded as 1.
        // The callback casts objects[0] to JSONObject before its try block, so a reply of another
        // type throws there, the flag is not cleared, and the wait runs to the 30-second timeout.
        AppLogger.logStartDebug();
        MainApplication application = (MainApplication) context.getApplicationContext();
        Socket socket = application.getSocket();
        waitingForSocket = true;
        Long startTime = System.currentTimeMillis();
        String event = "getProfilePicture";
        socketRawResponse = null;
        socketSuccess = false;
        String jsonString = "";
        Ack callback = new Ack() {
            @Override
            public void call(Object... objects) {
                if (currentCallback != this) {
                    return;
                }
                AppLogger.debug("Sending getProfilePicture to socket IO");
                socketResponse = (JSONObject) objects[0];
                AppLogger.debug(" Socket response: " + socketResponse.toString());
                try {
                    if (socketResponse.getBoolean("success")) {
                        AppLogger.debug("Received success from socket.io server");
                        socketSuccess = true;
                    } else {
                        AppLogger.warn("Did not receive success response from socket.io server");
                        socketSuccess = false;
                    }
                } catch (Exception ex) {
                    AppLogger.warn("Exception processing SocketIO response:" + ex.getMessage());
                }
                waitingForSocket = false;
                AppLogger.debug("Finishing sending event to socket IO");
            }
        };
        currentCallback = callback;
        socket.emit(event, jsonString, callback);
        while (waitingForSocket) {
            SystemClock.sleep(250);
            if (System.currentTimeMillis() > (startTime + SOCKET_TIMEOUT_MS)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                currentCallback = null;
                waitingForSocket = false;
                socketSuccess = false;
                break;
            }
        }
        // Read after the loop; a success reply without a result key throws in getString and is
        // logged, leaving ProfilePictureLoaded unset so the next run asks again.
        if (socketSuccess) {
            AppLogger.debug("Received a success message, loading image");
            try {
                AppLogger.debug(socketResponse.toString());
                String result = socketResponse.getString("result");
                // Trimming first means data made only of whitespace also counts as no picture.
                if (!result.trim().isEmpty()) {
                    UserPreferences userPreferences = new UserPreferences(context);
                    userPreferences.setProfilePicture(result);
                    AppLogger.debug("Profile picture saved");
                    cacheStore().setCount("ProfilePictureLoaded", 1);
                } else {
                    AppLogger.debug("Image data was empty, no profile picture has been set");
                }
            } catch (JSONException ex) {
                AppLogger.warn("Exception thrown trying to download contact image: " + ex.getMessage());
            }
        }
        AppLogger.logEnd();
    }

    /**
     * Checks every stored contact state against the current vCard hash of its contact and queues a
     * deletion for each contact that no longer exists or has changed. It uses the stored hash as
     * the payload id, the value buildContactRecord set as the id when that vCard was hashed, and
     * sends them in "d" batches of 10. Each such state row is deleted at once, so syncContacts
     * later treats a changed contact as new.
     */
    private void removeStaleContacts() {
        AppLogger.logStartDebug();
        ContactStateDatabase cDb = new ContactStateDatabase(getContext());
        TransactionLogHelper tl = TransactionLogHelper.getInstance(getContext());
        ContactBatch pendingContacts = new ContactBatch("d");
        List<ContactState> contacts = cDb.getAllContacts();
        AppLogger.debug(String.format(Locale.US, "Checking %d contact states", contacts.size()));
        for (ContactState contact : contacts) {
            // Each check reopens the vCard through the contacts provider, so the cost grows with
            // the number of stored states.
            Integer currentHash = getVcardHash(contact.lookupKey);
            if (currentHash == null || !currentHash.equals(contact.hash)) {
                AppLogger.debug("Contact not found or hash changed. Will delete old contact. " + contact.hash.toString() + ":" + (currentHash == null ? "NULL" : currentHash.toString()));
                ContactPayload contactPayload = new ContactPayload();
                contactPayload.id = contact.hash.toString();
                pendingContacts.contacts.add(contactPayload);
                cDb.deleteContact(contact);
            }
            // Runs for every state, but the count only changes when one was queued. Example: 25
            // stale contacts produce batches of 10 and 10 here and a final batch of 5 after the
            // loop.
            if (pendingContacts.contactCount() == 10) {
                tl.insertContactsTransaction(pendingContacts);
                pendingContacts.clearContacts();
            }
        }
        if (pendingContacts.contactCount() > 0) {
            tl.insertContactsTransaction(pendingContacts);
        }
        AppLogger.logEnd();
    }

    /**
     * Opens the contact's vCard through CONTENT_VCARD_URI with the lookup key appended and reads
     * it whole. It returns null when the provider has no such contact (FileNotFoundException),
     * returns no descriptor, or the stream cannot be created.
     */
    private byte[] readVcard(String lookupKey) {
        byte[] vCardText = null;
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        AssetFileDescriptor fd;
        try {
            fd = getContext().getContentResolver().openAssetFileDescriptor(contactUri, "r"); // "r" is the mode to read from the file
            if (fd != null) {
                FileInputStream fis = fd.createInputStream();
                vCardText = readStream(fis);
            }
        } catch (FileNotFoundException | NullPointerException e) {
            AppLogger.error("Vcard for the contact " + lookupKey + " not found");
        } catch (IOException e) {
            AppLogger.error("Problem creating stream from the assetFileDescriptor.");
        }
        return vCardText;
    }

    /**
     * Static, so it can be called without an adapter instance; a random UUID is created and stored
     * only when getDeviceId returns null, and is reused after that.
     */
    public static String getOrCreateDeviceId(Context context) {
        AppLogger.logStartDebug();

        //Getting or creating the device id. Making sure that the same ID is sent with every request for a device.
        SyncPreferences prefs = new SyncPreferences(context);
        String deviceId = prefs.getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            AppLogger.debug("Generated new device_id: " + deviceId);
            prefs.setDeviceId(deviceId);
        } else {
            AppLogger.debug("Using existing device_id: " + deviceId);
        }

        AppLogger.logEnd();
        return deviceId;
    }

    //region Support methods

    private Integer hashContactCursor(Cursor cursor) {
        // Reads the lookup key from the cursor's current row and hashes that contact's vCard; the
        // result is null when the vCard cannot be read.
        byte[] vCardText = readVcardFromCursor(cursor);
        if (vCardText == null) {
            return null;
        }
        return Murmur2Hash.hash(vCardText, 0);
    }

    /**
     * Creates a new SyncPreferences over the adapter's context on each call; the counters it reads
     * and writes are stored, not kept in the wrapper.
     */
    private SyncPreferences cacheStore() {
        return new SyncPreferences(getContext());
    }

    /**
     * Sends one paged request and blocks until its ResponseCallback fires or 30 seconds pass,
     * throwing SocketResponseTimeout on timeout. It differs from requestPage only in adding
     * appType native. Each call gets its own ResponseCallback, so a late reply to a timed-out
     * request lands on an abandoned object and cannot be mistaken for the next page.
     */
    private JSONObject sendGetEvent(Socket socketClient, String eventName, int from) throws SocketResponseTimeout {
        AppLogger.debug("Send " + eventName + " event: " + from);
        JSONObject optionsObject = new JSONObject();
        try {
            optionsObject.put("size", 50);
            // from is a document offset, not a page number: page 2 starts at document 100 and page
            // 0 at document 0.
            optionsObject.put("from", from * 50);
            optionsObject.put("version", 2);
            optionsObject.put("sortDirection", "desc");
            optionsObject.put("appType", "native");
        } catch (JSONException e) {
            AppLogger.error("Error building json object for get calls event parameters: " + e.getMessage());
            AppLogger.logException(e);
        }
        Long socketStartTime = System.currentTimeMillis();
        ResponseCallback socketCallback = new ResponseCallback();
        socketClient.emit(eventName, optionsObject, socketCallback);
        while (!socketCallback.done) {
            SystemClock.sleep(250);
            if (System.currentTimeMillis() > (socketStartTime + SOCKET_TIMEOUT_MS)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                // Throwing instead of returning null lets callers tell a timeout from a reply and
                // keep their page counter for a retry.
                throw new SocketResponseTimeout();
            }
        }
        return socketCallback.result;
    }

    /**
     * Asks the server for transactions after the saved log position with getTransactionsSince,
     * sending the device_id, that position and a fixed version "5". A successful reply goes to
     * processTransactions. A timeout, a failure reply or a JSON error applies nothing and leaves
     * the position unchanged, so the next sync asks again from the same point.
     */
    private void sendTransactionsSince(Context context) {
        AppLogger.logStartDebug();
        MainApplication application = (MainApplication) context.getApplicationContext();
        Socket socket = application.getSocket();
        waitingForSocket = true;
        Long startTime = System.currentTimeMillis();
        String event = "getTransactionsSince";
        socketRawResponse = null;
        socketSuccess = false;
        Boolean hasErrors = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", getOrCreateDeviceId(context));
            jsonObject.put("server_transaction_id", getLastTransactionId(context));
            jsonObject.put("version", "5");
        } catch (JSONException ex) {
            hasErrors = true;
            AppLogger.error("Exception creating JSON object:" + ex.getMessage());
        }
        if (!hasErrors) {
            AppLogger.debug(": Sending message to socketio: " + jsonObject.toString());
            Ack callback = new Ack() {
                @Override
                public void call(Object... objects) {
                    if (currentCallback != this) {
                        return;
                    }
                    AppLogger.debug("Sending event to socket IO");
                    // The reply is cast straight to JSONObject before the try block, so a reply of
                    // another type throws there, the flag stays set, and the wait runs to the
                    // timeout with nothing applied.
                    socketResponse = (JSONObject) objects[0];
                    AppLogger.debug(" Socket response: " + socketResponse.toString());
                    try {
                        if (socketResponse.getBoolean("success")) {
                            AppLogger.debug("Received success from socket.io server");
                            socketSuccess = true;
                        } else {
                            AppLogger.warn("Did not receive success response from socket.io server");
                            socketSuccess = false;
                        }
                    } catch (Exception ex) {
                        AppLogger.error("Exception processing SocketIO response:" + ex.getMessage());
                    }
                    waitingForSocket = false;
                    AppLogger.debug("Finishing sending event to socket IO");
                }
            };
            currentCallback = callback;
            socket.emit(event, jsonObject, callback);
            while (waitingForSocket) {
                SystemClock.sleep(250);
                if (System.currentTimeMillis() > (startTime + SOCKET_TIMEOUT_MS)) {
                    AppLogger.warn("Timeout waiting for socket.io server response");
                    currentCallback = null;
                    waitingForSocket = false;
                    socketSuccess = false;
                    break;
                }
            }
            if (socketSuccess == null) {
                socketSuccess = false;
            }
            if (socketSuccess) {
                processTransactions(context, socketResponse);
            }
        }
        AppLogger.logEnd();
    }

    /**
     * The cursor must sit on a row with a lookup key column; the contacts query in syncContacts
     * passes a null projection, so every column is present.
     */
    private byte[] readVcardFromCursor(Cursor cursor) {
        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
        return readVcard(lookupKey);
    }

    /**
     * Copies the stream into memory in chunks of up to 4096 bytes and closes both streams in the
     * finally block. Example: a 10,000-byte vCard takes at least three reads, such as 4096, 4096
     * and 1808, before read returns -1. toByteArray still works after close, since closing a
     * ByteArrayOutputStream has no effect.
     */
    private byte[] readStream(FileInputStream is) {
        ByteArrayOutputStream bo = null;
        try {
            byte[] data = new byte[4096];
            bo = new ByteArrayOutputStream();
            int nRead;
            while ((nRead = is.read(data)) != -1) {
                bo.write(data, 0, nRead);
            }
        } catch (Exception e) {
            AppLogger.error("Exception reading vcard: " + e.getMessage());
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (Exception e) {
                    AppLogger.error("Exception reading vcard: " + e.getMessage());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    AppLogger.error("Exception reading vcard: " + e.getMessage());
                }
            }
        }
        // Whatever was read before a failure is still returned
        return bo != null ? bo.toByteArray() : null;
    }

    /**
     * Inserts a transaction into the local log and turns any result of 0 or less into 0, so
     * callers only need to test for 0 to detect a failed insert.
     */
    public static Long saveTransactionEntry(Context context, TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();
        Long recordId = TransactionLogHelper.getInstance(context).insertTransaction(transaction);
        if (recordId <= 0) {
            recordId = 0L;
        }
        AppLogger.logEnd();
        return recordId;
    }

    /**
     * Fetches the socket held by MainApplication on each call, so every request in this class goes
     * through that socket.
     */
    private Socket getSocket() {
        MainApplication application = (MainApplication) getContext().getApplicationContext();
        return application.getSocket();
    }

    /**
     * Reads SOURCE_ID for one raw contact. If the cursor returns several rows the last one wins,
     * and null comes back when there is no cursor, no row or no value.
     */
    private String lookupSourceId(String rawContactId) {
        AppLogger.logStartDebug();
        String sourceId = null;
        ContentResolver resolver = getContext().getContentResolver();
        Cursor contactCur = resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.SOURCE_ID},
                ContactsContract.RawContacts._ID + "=?",
                new String[]{String.valueOf(rawContactId)}, null);
        if (contactCur != null) {
            try {
                while (contactCur.moveToNext()) {
                    sourceId = contactCur.getString(contactCur.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID));
                    AppLogger.debug("source_id=" + sourceId);
                }
            } finally {
                contactCur.close();
            }
        }
        AppLogger.logEnd();
        return sourceId;
    }

    /**
     * Imports call-log entries newer than the stored call-log date and hands each one to
     * CallRecordSyncHelper.onCallUpdated. It needs READ_CALL_LOG and an authenticated user. The
     * stored date moves to the newest entry's date before any entry is processed.
     */
    public static void importCallLog(Context context, SyncPreferences syncPreferences) {
        AppLogger.logStartDebug();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            AppLogger.debug("Have call log permissions");
            AuthPreferences authPrefs = new AuthPreferences(context);
            if (!authPrefs.getAuthenticated()) {
                AppLogger.debug("User not logged in, will not import.");
                return;
            }
            Long lastCall = syncPreferences.getCallLogSyncDate();
            // -1 means the starting date was never set; nothing is imported until other code sets
            // it.
            if (lastCall == -1) {
                AppLogger.debug("Last call is not set, cancel import.");
                return;
            }
            String[] projection = new String[]{
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cur = contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    projection,
                    CallLog.Calls.DATE + " > ?",
                    new String[]{lastCall.toString()},
                    CallLog.Calls.DATE + " DESC");
            if (cur != null) {
                AppLogger.debug("Importing " + cur.getCount() + " calls");
                if (cur.moveToFirst()) {
                    syncPreferences.setCallLogSyncDate(cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE)));
                    do {
                        CallRecord callRecord = new CallRecord();
                        callRecord.fillFromLogCursor(cur);
                        CallRecordSyncHelper.onCallUpdated(callRecord, context);
                    }
                    while (cur.moveToNext());
                }
                cur.close();
            }
        } else {
            AppLogger.warn("Do not have call log permissions, can will not attempt to import call log");
        }
        AppLogger.logEnd();
    }

    /**
     * Same paged request as sendGetEvent, minus the appType field; syncGroups and
     * syncNotifications use it, and a timeout throws SocketResponseTimeout.
     */
    private JSONObject requestPage(Socket socket, String event, int page) throws SocketResponseTimeout {
        AppLogger.debug("Send " + event + " event: " + page);
        JSONObject jsonQueryParameters = new JSONObject();
        try {
            jsonQueryParameters.put("size", 50);
            jsonQueryParameters.put("from", page * 50);
            jsonQueryParameters.put("version", 2);
            jsonQueryParameters.put("sortDirection", "desc");
        } catch (JSONException e) {
            AppLogger.error("Error building json object for get calls event parameters: " + e.getMessage());
            AppLogger.logException(e);
        }
        Long socketStartTime = System.currentTimeMillis();
        ResponseCallback socketCallback = new ResponseCallback();
        socket.emit(event, jsonQueryParameters, socketCallback);
        while (!socketCallback.done) {
            SystemClock.sleep(250);
            if (System.currentTimeMillis() > (socketStartTime + SOCKET_TIMEOUT_MS)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                throw new SocketResponseTimeout();
            }
        }
        return socketCallback.result;
    }

    /**
     * Generic blocking emit, used here for addTransaction. It returns true only when a reply with
     * success true arrives within 30 seconds, and leaves the parsed reply in socketResponse for
     * the caller. On a timeout or failure reply it returns false, and socketResponse may still
     * hold an older reply, so callers read it only after true.
     */
    private Boolean sendEventAndWait(Context context, String eventName, JSONObject jsonObject) {
        AppLogger.logStartDebug();
        MainApplication application = (MainApplication) context.getApplicationContext();
        Socket socket = application.getSocket();
        waitingForSocket = true;
        Long startTime = System.currentTimeMillis();
        socketRawResponse = null;
        socketSuccess = false;
        AppLogger.debug("Event: " + eventName);
        AppLogger.verbose("Request json: " + jsonObject.toString());
        Ack callback = new Ack() {
            @Override
            public void call(Object... objects) {
                if (currentCallback != this) {
                    return;
                }
                AppLogger.debug("Sending event to socket IO");
                socketRawResponse = objects[0].toString();
                AppLogger.verbose("Socket response: " + socketRawResponse);
                try {
                    // Parsing the text form accepts a JSONObject reply; a reply that is not JSON
                    // throws, is logged, and leaves socketSuccess false while the wait still ends.
                    socketResponse = new JSONObject(socketRawResponse);
                    if (socketResponse.getBoolean("success")) {
                        AppLogger.debug("Received success from socket.io server");
                        socketSuccess = true;
                    } else {
                        AppLogger.warn("Did not receive success response from socket.io server");
                        socketSuccess = false;
                    }
                } catch (Exception ex) {
                    AppLogger.error("Exception processing SocketIO response:" + ex.getMessage());
                }
                waitingForSocket = false;
                AppLogger.debug("Finishing sending event to socket IO");
            }
        };
        currentCallback = callback;
        socket.emit(eventName, jsonObject, callback);
        while (waitingForSocket) {
            SystemClock.sleep(250);
            if (System.currentTimeMillis() > (startTime + SOCKET_TIMEOUT_MS)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                currentCallback = null;
                waitingForSocket = false;
                socketSuccess = false;
                break;
            }
        }
        if (socketSuccess == null) {
            socketSuccess = false;
        }
        AppLogger.logEnd();
        return socketSuccess;
    }

    /**
     * Within this class only processTransaction calls this, after a handler succeeds, so the
     * stored position moves forward one server transaction at a time.
     */
    private static void saveLogPosition(Long logId, Context context) {
        AppLogger.logExecuteDebug();
        new SyncPreferences(context).setLastLogId(logId);
        AppLogger.debug("Saved new log position: " + logId);
    }

    //endregion

    //region Static methods

    public static Long findLatestTransactionId(Context context, String type) {
        // Calls insertTransactionByType on the transaction log for the given type and returns its
        // result, or 0 when that result is 0 or less.
        AppLogger.logStartDebug();
        Long recordId = TransactionLogHelper.getInstance(context).insertTransactionByType(type);
        if (recordId <= 0) {
            recordId = 0L;
        }
        AppLogger.logEnd();
        return recordId;
    }

    /**
     * Static, so it can be used outside a sync run; the handler is built fresh for each call. An
     * unknown type returns null with no position saved, which processTransactions treats as a
     * failure and stops on.
     */
    public static Long processTransaction(Context context, TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();
        TransactionHandler transactionHandler = createTypeHandler(transaction.type, context);
        Long returnValue = null;
        if (null == transactionHandler) {
            AppLogger.error("modelClass was null, which means the type was unknown and we have no code to handle it!");
        } else {
            AppLogger.debug("Type class loaded: " + transactionHandler.getClass().getCanonicalName());
            returnValue = transactionHandler.handleTransaction(context, transaction);
            //Save the new log position when the transaction was processed successfully
            if (transaction.id != null) {
                // The position advances only on a positive result. A failure (null included) is
                // returned as -5, so callers always see a non-positive value for it. Without a
                // server ID, the handler's result is passed through and no position is saved.
                if (returnValue != null && returnValue > 0) {
                    saveLogPosition(transaction.id, context);
                    AppLogger.debug("Finished processing server transaction ID: " + transaction.id);
                } else {
                    AppLogger.error("Error processing transaction log entry");
                    returnValue = -5L;
                }
            }
        }
        AppLogger.logEnd();
        return returnValue;
    }

    /**
     * Maps a type name, compared in lower case, to a new handler. For example "Flag" and "flag"
     * both give a CallFlagHandler, while an unlisted type such as "photo" leaves the result null.
     * Contacts transactions go to IgnoredTransactionHandler. A null type throws in toLowerCase,
     * and the catch logs it and also returns null.
     */
    private static TransactionHandler createTypeHandler(String type, Context context) {
        TransactionHandler transactionHandler = null;
        try {
            switch (type.toLowerCase()) {
                case ("call"):
                    transactionHandler = new CallRepository(context);
                    break;
                case ("connector"):
                    transactionHandler = new CallConnectorHandler(context);
                    break;
                case ("contacts"):
                    transactionHandler = new IgnoredTransactionHandler(context);
                    break;
                case ("flag"):
                    transactionHandler = new CallFlagHandler(context);
                    break;
                case ("group"):
                    transactionHandler = new GroupRepository(context);
                    break;
                case ("note"):
                    transactionHandler = new NoteSyncHandler(context);
                    break;
                case ("notification"):
                    transactionHandler = new NotificationTransactionHandler(context);
                    break;
                case ("tag"):
                    transactionHandler = new TagsSyncHandler(context);
                    break;
                case ("user"):
                    transactionHandler = new UserSyncHandler(context);
                    break;
                default:
                    AppLogger.error("Type is not handled: " + type);
            }
        } catch (Exception ex) {
            AppLogger.error("Exception loading class: " + ex.getMessage());
        }
        return transactionHandler;
    }

    //endregion

    private class ClearAuthReceiver extends BroadcastReceiver {

        /**
         * Handles the ClearAuthentication broadcast by disconnecting the application's socket; as
         * an inner class it reaches the adapter's getSocket, and any other action does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("On receive");
            final String action = intent.getAction();
            if (action == null) {
                AppLogger.warn("No action nothing to do");
            } else {
                AppLogger.debug("Action: " + action);
                switch (action) {
                    case "ClearAuthentication":
                        getSocket().disconnect();
                }
            }
        }
    }

    /**
     * Checked exception thrown by the paged requests when no reply arrives in time; callers catch
     * it, return false and keep their page counter for a retry.
     */
    private class SocketResponseTimeout extends Exception {
    }

    /**
     * One-shot Ack for the paged requests. call stores the reply before the volatile write to
     * done, and the waiting thread reads result only after seeing done, so the stored reply is
     * visible to it.
     */
    private class ResponseCallback implements Ack {

        public JSONObject result;
        public volatile boolean done = false;

        @Override
        public void call(Object... objects) {
            result = (JSONObject) objects[0];
            done = true;
        }
    }

    /**
     * Shifts the current time by the given Calendar field and amount. Moving back one month from a
     * day that the previous month lacks lands on that month's last day, because Calendar clamps
     * the day of month.
     */
    private Date dateAfterOffset(int field, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, offset);
        return calendar.getTime();
    }

    /**
     * Builds the upload payload for one contact from all its Data rows. Each row's MIME type picks
     * a reader, and the result is appended to the matching list, so three phone rows give three
     * phone entries. It also picks a raw contact, whose SOURCE_ID or, failing that, its ID becomes
     * the payload id. That id is then replaced by the vCard hash whenever the vCard can be read,
     * and syncContacts stores the final id as the state's sourceId.
     */
    private ContactPayload buildContactRecord(String lookupKey) {
        AppLogger.logStartDebug();
        ContactPayload contactPayload = new ContactPayload();
        Cursor cursor = getContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.LOOKUP_KEY + " = ?",
                new String[]{lookupKey},
                null);
        if (cursor != null) {
            String superPrimaryRawContactId = null;
            String primaryRawContactId = null;
            String rawContactId = null;
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                // The raw contact is chosen by priority: the last super-primary row seen wins,
                // then the first primary row seen before any super-primary, and otherwise the last
                // other row.
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.IS_SUPER_PRIMARY)) == 1) {
                    superPrimaryRawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    AppLogger.debug("This is the super primary, raw_contact_id=" + superPrimaryRawContactId);
                } else if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.IS_PRIMARY)) == 1 && superPrimaryRawContactId == null && primaryRawContactId == null) {
                    primaryRawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    AppLogger.debug("This is the primary, raw_contact_id=" + primaryRawContactId);
                } else {
                    rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    AppLogger.debug("raw_contact_id=" + rawContactId);
                }
                switch (mimeType) {
                    case (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a StructuredName record");
                        StructuredName structuredName = NameReader.readName(getContext(), cursor);
                        contactPayload.names.add(structuredName);
                        break;
                    case (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Phone record");
                        LabeledValue phone = PhoneReader.readPhone(getContext(), cursor);
                        contactPayload.phones.add(phone);
                        break;
                    case (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Email record");
                        LabeledValue email = EmailReader.readEmail(getContext(), cursor);
                        contactPayload.emails.add(email);
                        break;
                    case (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a StructuredPostal record");
                        LabeledValue address = PostalAddressReader.readPostalAddress(getContext(), cursor);
                        contactPayload.addresses.add(address);
                        break;
                    case (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Nickname record");
                        LabeledValue nickname = NicknameReader.readNickname(getContext(), cursor);
                        contactPayload.nicknames.add(nickname);
                        break;
                    case (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Im record");
                        LabeledValue im = ImReader.readIm(getContext(), cursor);
                        contactPayload.ims.add(im);
                        break;
                    case (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Organization record");
                        Organization organization = OrganizationReader.readOrganization(getContext(), cursor);
                        contactPayload.organizations.add(organization);
                        break;
                    case (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Photo record");
                        LinkedAccount photo = PhotoReader.readPhoto(getContext(), cursor);
                        contactPayload.accounts.add(photo);
                        break;
                    case (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Relation record");
                        LabeledValue relation = RelationReader.readRelation(getContext(), cursor);
                        contactPayload.relations.add(relation);
                        break;
                    case (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Event record");
                        LabeledValue event = EventReader.readEvent(getContext(), cursor);
                        contactPayload.dates.add(event);
                        break;
                    case (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Website record");
                        LabeledValue website = WebsiteReader.readWebsite(getContext(), cursor);
                        contactPayload.websites.add(website);
                        break;
                    case (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Note record");
                        Note note = NoteReader.readNote(getContext(), cursor);
                        contactPayload.notes.add(note);
                        break;
                    case (ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE):
                        AppLogger.debug("This is a Sip Address record");
                        LabeledValue sip = SipReader.readSip(getContext(), cursor);
                        contactPayload.sipAddresses.add(sip);
                        break;
                    default:
                        AppLogger.debug("Unknown record: " + mimeType);

                }
            }
            // Closed before lookupSourceId and getVcardHash run their own provider queries.
            cursor.close();
            String rawContactIdToTest = superPrimaryRawContactId != null ? superPrimaryRawContactId : primaryRawContactId != null ? primaryRawContactId : rawContactId;
            if (rawContactIdToTest != null) {
                AppLogger.debug("We have a super primary raw_contact_id, time to get the source_id");
                contactPayload.id = lookupSourceId(rawContactIdToTest);
                if (contactPayload.id == null) {
                    contactPayload.id = rawContactIdToTest;
                }
                // lookupKey is set only when some raw contact was chosen; with no Data rows it
                // stays unset, and the id comes only from the vCard hash, if one can be computed.
                contactPayload.lookupKey = lookupKey;
            }
            AppLogger.debug("The source_id is unreliable, so we will use the hash as the id for now");
            Integer vCardHash = getVcardHash(lookupKey);
            if (vCardHash != null) {
                contactPayload.id = vCardHash.toString();
            }
        }
        AppLogger.logEnd();
        return contactPayload;
    }
}
