/*
 * Keeps the app's local SQLite cache. One shared helper opens the database named "cache" at schema
 * version 18 with write-ahead logging. The Android framework compares the stored version with 18
 * when a database is first requested, then calls onCreate for a new file, onUpgrade for an older
 * one or onDowngrade for a newer one. The tables onCreate builds are the same as those an old file
 * ends up with after the upgrade chain, so a schema change has to be made in both places. reset
 * drops every table, rebuilds them through onCreate and then compacts the file.
 */
package com.welnelor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class CacheDatabase extends SQLiteOpenHelper {
    /**
     * The one shared helper. It is created lazily by getInstance and kept for the life of the
     * process.
     */
    private static CacheDatabase instance = null;

    /**
     * Private so that callers go through getInstance and the file is opened by only one helper.
     */
    private CacheDatabase(Context context) {
        // The version here is the target of onUpgrade. Adding a migration means adding a case for
        // the current value (18) to the switch in onUpgrade and raising this number to 19.
        super(context, "cache", null, 18);
        // Write-ahead logging lets readers keep reading while one connection writes.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Returns the shared helper, building it on the first call. Later calls ignore their context
     * argument.
     */
    public static CacheDatabase getInstance(Context context) {
        if ( instance == null ) {
            // The application context is stored rather than the caller's, so holding the singleton
            // does not keep an activity or service alive.
            instance = new CacheDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Runs only when the file has no schema yet. It builds the eleven tables at their latest
     * shape, matching what the upgrade chain produces from version 10 onward.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.logStartDebug();

        // The last four columns here (rating, recording_file, transcription_status) reach older
        // files through cases 13 and 16 of onUpgrade. Any new column must be added both here and
        // in a new upgrade case.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "client_id TEXT, " +
            "created_at INTEGER," +
            "created_by TEXT," +
            "status INTEGER," +
            "start_at INTEGER," +
            "direction TEXT," +
            "disposition TEXT," +
            "duration INTEGER, " +
            "user_number TEXT," +
            "contact_id INTEGER," +
            "contact_number TEXT," +
            "contact_name TEXT," +
            "contact_email TEXT," +
            "flag_id INTEGER," +
            "lat REAL," +
            "lon REAL," +
            "rating INTEGER DEFAULT 0, " +
            "recording_file TEXT, " +
            "transcription_status INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE flags (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id INTEGER," +
            "call_client_id TEXT," +
            "flagged INTEGER," +
            "due INTEGER," +
            "message TEXT," +
            "reminder INTEGER," +
            "reminder_offset INTEGER," +
            "assigned_to_username TEXT, " +
            "assigned_to_name TEXT)");

        db.execSQL("CREATE TABLE group_members (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "group_id INTEGER," +
            "user_id TEXT," +
            "name TEXT," +
            "username TEXT," +
            "status TEXT)");

        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "client_id TEXT," +
            "created_by TEXT," +
            "name TEXT)");

        db.execSQL("CREATE TABLE calls_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id INTEGER," +
            "group_id INTEGER," +
            "status INTEGER)");

        db.execSQL("CREATE TABLE calls_connectors (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id INTEGER," +
            "connector_type TEXT," +
            "enabled INTEGER)");

        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id INTEGER, " +
            "group_id INTEGER," +
            "created_by TEXT," +
            "created_at INTEGER," +
            "client_id TEXT," +
            "text TEXT," +
            "author_id TEXT," +
            "author_name TEXT, " +
            "author_username TEXT," +
            "modified_at INTEGER," +
            "connectors TEXT)");

        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "client_id TEXT," +
            "action TEXT," +
            "author_name TEXT," +
            "author_username TEXT," +
            "apply_to_name TEXT," +
            "subject_id TEXT, " +
            "call_id TEXT, " +
            "subject_name TEXT, " +
            "subject_date INTEGER, " +
            "read INTEGER, " +
            "created_at INTEGER)");

        // New rows get the colour 'blue1' when none is given. Case 14 gives existing rows the same
        // default.
        db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id INTEGER," +
            "client_id TEXT," +
            "text TEXT," +
            "color TEXT DEFAULT 'blue1')");

        // IF NOT EXISTS matches the statement in case 16, so the same definition is safe to run on
        // a file that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS transcriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id INTEGER, " +
            "client_id TEXT," +
            "text TEXT)");

        // Unlike the other tables, this one's key column is named id rather than _id. Queries
        // against it must use that name.
        db.execSQL("CREATE TABLE IF NOT EXISTS crmContacts(id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "type TEXT," +
            "lead_id TEXT," +
            "contact_id TEXT," +
            "full_name TEXT," +
            "phone TEXT," +
            "mobile TEXT," +
            "email TEXT," +
            "secondary_email TEXT)");

        AppLogger.debug("Finishing method");
    }

    /**
     * Only logs the two versions. Because this override does not throw, opening a file written by
     * a newer build proceeds with its tables left exactly as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.logStartDebug();

        AppLogger.debug("Downgrading database from version " + oldVersion + " to version " + newVersion);

        AppLogger.logEnd();
    }

    /**
     * Brings a file at oldVersion up to the current schema by running every migration step from
     * oldVersion onward. For example, oldVersion 13 adds calls.rating, then tags.color and
     * notifications.call_id, then the recording and transcription columns and the transcriptions
     * table, and finally crmContacts and the conditional flags rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.logStartDebug();

        AppLogger.debug("Upgrading database from version " + oldVersion + " to new version " + newVersion);

        // All migration steps share one transaction. If any statement throws,
        // setTransactionSuccessful is skipped, endTransaction rolls every step back, and the error
        // is reported with its cause rather than rethrown.
        db.beginTransaction();

        try {
            // Cases fall through so every later migration step runs as well
            switch (oldVersion) {
                // Versions 10 and 11 had tables keyed by a column named id. Each table is rebuilt
                // with an _id key, and the old id values are copied into it.
                case 10:
                case 11:
                    // Renaming first frees the name for the new table. The old table is dropped
                    // only after its rows have been copied, so data survives every step inside the
                    // transaction.
                    db.execSQL("ALTER TABLE calls RENAME TO tmp_calls");

                    db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "client_id TEXT, " +
                        "created_at INTEGER," +
                        "created_by TEXT," +
                        "status INTEGER," +
                        "start_at INTEGER," +
                        "direction TEXT," +
                        "disposition TEXT," +
                        "duration INTEGER, " +
                        "user_number TEXT," +
                        "contact_id INTEGER," +
                        "contact_number TEXT," +
                        "contact_name TEXT," +
                        "contact_email TEXT," +
                        "flag_id INTEGER," +
                        "lat REAL," +
                        "lon REAL)");

                    // Copying id into _id keeps each row's key unchanged. Values that point at
                    // calls from other tables, such as call_id in flags, notes and tags, therefore
                    // still match after the rebuild.
                    db.execSQL("INSERT INTO calls (`_id`, `client_id`, `created_at`, `created_by`, `status`, `start_at`, `direction`, `disposition`, `duration`, `user_number`, `contact_id`, `contact_number`, `contact_name`, `contact_email`, `flag_id`, `lat`, `lon`) " +
                        "SELECT `id`, `client_id`, `created_at`, `created_by`, `status`, `start_at`, `direction`, `disposition`, `duration`, `user_number`, `contact_id`, `contact_number`, `contact_name`, `contact_email`, `flag_id`, `lat`, `lon` " +
                        "FROM tmp_calls");

                    db.execSQL("DROP TABLE tmp_calls");

                    db.execSQL("ALTER TABLE flags RENAME TO tmp_flags");

                    // This intermediate flags shape still uses assigned_to_id. Case 12 below
                    // renames that column, so the statement stays as written for files that pass
                    // through both cases.
                    db.execSQL("CREATE TABLE flags (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER," +
                        "call_client_id TEXT," +
                        "flagged INTEGER," +
                        "due INTEGER," +
                        "message TEXT," +
                        "reminder INTEGER," +
                        "reminder_offset INTEGER," +
                        "assigned_to_id TEXT, " +
                        "assigned_to_name TEXT)");

                    db.execSQL("INSERT INTO flags (`_id`, `call_id`, `call_client_id`, `flagged`, `due`, `message`, `reminder`, `reminder_offset`, `assigned_to_id`, `assigned_to_name`) " +
                        "SELECT `id`, `call_id`, `call_client_id`, `flagged`, `due`, `message`, `reminder`, `reminder_offset`, `assigned_to_id`, `assigned_to_name` " +
                        "FROM tmp_flags");

                    db.execSQL("DROP TABLE tmp_flags");

                    db.execSQL("ALTER TABLE group_members RENAME TO tmp_group_members");

                    db.execSQL("CREATE TABLE group_members (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "group_id INTEGER," +
                        "user_id TEXT," +
                        "name TEXT," +
                        "username TEXT," +
                        "status TEXT)");

                    db.execSQL("INSERT INTO group_members(`_id`, `group_id`, `user_id`, `name`, `username`, `status`) " +
                        "SELECT `id`, `group_id`, `user_id`, `name`, `username`, `status` " +
                        "FROM tmp_group_members");

                    db.execSQL("DROP TABLE tmp_group_members");

                    db.execSQL("ALTER TABLE groups RENAME TO tmp_groups");

                    db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "client_id TEXT," +
                        "created_by TEXT," +
                        "name TEXT)");

                    db.execSQL("INSERT INTO groups (`_id`, `client_id`, `created_by`, `name`) " +
                        "SELECT `id`, `client_id`, `created_by`, `name` " +
                        "FROM tmp_groups");

                    db.execSQL("DROP TABLE tmp_groups");

                    db.execSQL("ALTER TABLE calls_groups RENAME TO tmp_calls_groups");

                    db.execSQL("CREATE TABLE calls_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER," +
                        "group_id INTEGER," +
                        "status INTEGER)");

                    db.execSQL("INSERT INTO calls_groups (`_id`, `call_id`, `group_id`, `status`) " +
                        "SELECT `id`, `call_id`, `group_id`, `status` " +
                        "FROM tmp_calls_groups");

                    db.execSQL("DROP TABLE tmp_calls_groups");

                    db.execSQL("ALTER TABLE notes RENAME TO tmp_notes");

                    db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER, " +
                        "group_id INTEGER," +
                        "created_by TEXT," +
                        "created_at INTEGER," +
                        "client_id TEXT," +
                        "text TEXT," +
                        "author_id TEXT," +
                        "author_name TEXT, " +
                        "author_username TEXT," +
                        "modified_at INTEGER," +
                        "connectors TEXT)");

                    db.execSQL("INSERT INTO notes (`_id`, `call_id`, `group_id`, `created_by`, `created_at`, `client_id`, `text`, `author_id`, `author_name`, `author_username`, `modified_at`, `connectors`) " +
                        "SELECT `id`, `call_id`, `group_id`, `created_by`, `created_at`, `client_id`, `text`, `author_id`, `author_name`, `author_username`, `modified_at`, `connectors` " +
                        "FROM tmp_notes");

                    db.execSQL("DROP TABLE tmp_notes");

                    db.execSQL("ALTER TABLE notifications RENAME TO tmp_notifications");

                    // This notifications shape has no call_id column yet. Case 15 adds it, so both
                    // paths end with the same columns.
                    db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "client_id TEXT," +
                        "action TEXT," +
                        "author_name TEXT," +
                        "author_username TEXT," +
                        "apply_to_name TEXT," +
                        "subject_id TEXT, " +
                        "subject_name TEXT, " +
                        "subject_date INTEGER, " +
                        "read INTEGER, " +
                        "created_at INTEGER)");

                    db.execSQL("INSERT INTO notifications (`_id`, `client_id`, `action`, `author_name`, `author_username`, `apply_to_name`, `subject_id`, `subject_name`, `subject_date`, `read`, `created_at`) " +
                        "SELECT `id`, `client_id`, `action`, `author_name`, `author_username`, `apply_to_name`, `subject_id`, `subject_name`, `subject_date`, `read`, `created_at` " +
                        "FROM tmp_notifications");

                    db.execSQL("DROP TABLE tmp_notifications");

                    db.execSQL("ALTER TABLE tags RENAME TO tmp_tags");

                    // Tags are rebuilt without a colour column here. Case 14 adds it later in the
                    // same run.
                    db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER," +
                        "client_id TEXT," +
                        "text TEXT)");

                    db.execSQL("INSERT INTO tags (`_id`, `call_id`, `client_id`, `text`) " +
                        "SELECT `id`, `call_id`, `client_id`, `text` " +
                        "FROM tmp_tags");

                    db.execSQL("DROP TABLE tmp_tags");

                    db.execSQL("ALTER TABLE calls_connectors RENAME TO tmp_calls_connectors");

                    db.execSQL("CREATE TABLE calls_connectors (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER," +
                        "connector_type TEXT," +
                        "enabled INTEGER)");

                    db.execSQL("INSERT INTO calls_connectors (`_id`, `call_id`, `connector_type`, `enabled`) " +
                        "SELECT `id`, `call_id`, `connector_type`, `enabled` " +
                        "FROM tmp_calls_connectors");

                    db.execSQL("DROP TABLE tmp_calls_connectors");
                // Version 12 files already use _id keys, so this rebuild selects _id. Its only
                // change is moving assigned_to_id values into assigned_to_username.
                case 12:
                    db.execSQL("ALTER TABLE flags RENAME TO tmp_flags");

                    db.execSQL("CREATE TABLE flags (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER," +
                        "call_client_id TEXT," +
                        "flagged INTEGER," +
                        "due INTEGER," +
                        "message TEXT," +
                        "reminder INTEGER," +
                        "reminder_offset INTEGER," +
                        "assigned_to_username TEXT, " +
                        "assigned_to_name TEXT)");

                    db.execSQL("INSERT INTO flags (`_id`, `call_id`, `call_client_id`, `flagged`, `due`, `message`, `reminder`, `reminder_offset`, `assigned_to_username`, `assigned_to_name`) " +
                        "SELECT `_id`, `call_id`, `call_client_id`, `flagged`, `due`, `message`, `reminder`, `reminder_offset`, `assigned_to_id`, `assigned_to_name` " +
                        "FROM tmp_flags");

                    db.execSQL("DROP TABLE tmp_flags");
                // ADD COLUMN with a default fills every existing call with rating 0, with no
                // separate UPDATE needed.
                case 13:
                    db.execSQL("ALTER TABLE calls ADD COLUMN rating INTEGER DEFAULT 0");
                case 14:
                    db.execSQL("ALTER TABLE tags ADD COLUMN color TEXT DEFAULT 'blue1'");
                case 15:
                    // Existing notification rows receive the text '1' as their call_id. Rows in a
                    // database built by onCreate have no default and start as NULL.
                    db.execSQL("ALTER TABLE notifications ADD COLUMN call_id TEXT DEFAULT '1'");
                case 16:
                    // Existing calls get a NULL recording_file and transcription_status 0, the
                    // same values that onCreate's table gives new rows.
                    db.execSQL("ALTER TABLE calls ADD COLUMN recording_file TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE calls ADD COLUMN transcription_status INTEGER DEFAULT 0");
                    db.execSQL("CREATE TABLE IF NOT EXISTS transcriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "call_id INTEGER, " +
                        "client_id TEXT," +
                        "text TEXT)");
                // Earlier cases fall into this one, so crmContacts is created with IF NOT EXISTS,
                // and flags is rebuilt only when the helper reports a column named
                // assigned_username.
                case 17:
                    db.execSQL("CREATE TABLE IF NOT EXISTS crmContacts(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "type TEXT," +
                        "lead_id TEXT," +
                        "contact_id TEXT," +
                        "full_name TEXT," +
                        "phone TEXT," +
                        "mobile TEXT," +
                        "email TEXT," +
                        "secondary_email TEXT)");

                    // Some files at this version hold the assignee username in assigned_username
                    // instead. The flags table is rebuilt so that column's values land in
                    // assigned_to_username, and files without that column skip the step entirely.
                    if(AppUtils.columnExists(db, "flags", "assigned_username")){
                        db.execSQL("ALTER TABLE flags RENAME TO tmp_flags");

                        db.execSQL("CREATE TABLE flags (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "call_id INTEGER," +
                            "call_client_id TEXT," +
                            "flagged INTEGER," +
                            "due INTEGER," +
                            "message TEXT," +
                            "reminder INTEGER," +
                            "reminder_offset INTEGER," +
                            "assigned_to_username TEXT, " +
                            "assigned_to_name TEXT)");

                        db.execSQL("INSERT INTO flags (`_id`, `call_id`, `call_client_id`, `flagged`, `due`, `message`, `reminder`, `reminder_offset`, `assigned_to_username`, `assigned_to_name`) " +
                            "SELECT `_id`, `call_id`, `call_client_id`, `flagged`, `due`, `message`, `reminder`, `reminder_offset`, `assigned_username`, `assigned_to_name` " +
                            "FROM tmp_flags");

                        db.execSQL("DROP TABLE tmp_flags");
                    }

                // Versions outside 10 to 17, including anything below 10, fall through to here and
                // run no migration step.
                default:
                    break;
            }

            // This line is reached only if every statement in the chosen cases succeeded. Only
            // then does endTransaction commit the changes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.reportError("Upgrade of database failed [v" + oldVersion + " to v" + newVersion + "]");
            AppLogger.logException(e);
        } finally {
            db.endTransaction();
        }

        AppLogger.debug("Upgrade of database complete");

        AppLogger.logEnd();
    }

    /**
     * Drops the eleven tables that onCreate creates. IF EXISTS keeps a table that is already
     * missing from stopping the rest. It is called only from reset, which wraps it in a
     * transaction.
     */
    private void dropAllTables(SQLiteDatabase db) {
        AppLogger.logStartDebug();

        db.execSQL("DROP TABLE IF EXISTS calls");
        db.execSQL("DROP TABLE IF EXISTS flags");
        db.execSQL("DROP TABLE IF EXISTS group_members");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS calls_groups");
        db.execSQL("DROP TABLE IF EXISTS calls_connectors");
        db.execSQL("DROP TABLE IF EXISTS notes");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS tags");
        db.execSQL("DROP TABLE IF EXISTS transcriptions");
        db.execSQL("DROP TABLE IF EXISTS crmContacts");

        AppLogger.logEnd();
    }

    /**
     * Empties the cache by rebuilding the schema in place, which keeps the current version number
     * and the open helper.
     */
    public void reset() {
        AppLogger.logStartDebug();

        SQLiteDatabase db = getWritableDatabase();
        // Dropping and recreating share one transaction, so other connections see either the old
        // tables or the new empty ones, never a state with no tables.
        db.beginTransaction();
        dropAllTables(db);
        onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
        // VACUUM runs after endTransaction because SQLite refuses VACUUM inside a transaction. It
        // rewrites the file to release the space the dropped tables held.
        db.execSQL("VACUUM");

        AppLogger.logEnd();
    }
}
