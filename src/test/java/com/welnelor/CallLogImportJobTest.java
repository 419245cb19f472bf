package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.ImportingActivity;
import com.welnelor.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Call-log import: ImportingActivity reads the phone's call log into the app's call list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogImportJobTest extends AccountJobSupport {

  /** The phone's call log: rows of _id, number, type, date, duration; answers "date > ?" newest first. */
  public static class PhoneCallLog extends ContentProvider {
    static final List<Object[]> ROWS = new ArrayList<>();
    static final String[] COLUMNS = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      assertEquals(CallLog.Calls.DATE + " > ?", selection);
      List<Object[]> rows = new ArrayList<>(ROWS);
      rows.removeIf(r -> (long) r[3] <= Long.parseLong(args[0]));
      rows.sort((a, b) -> Long.compare((long) b[3], (long) a[3]));
      MatrixCursor cursor = new MatrixCursor(projection);
      for (Object[] row : rows) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) values[i] = row[List.of(COLUMNS).indexOf(projection[i])];
        cursor.addRow(values);
      }
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void theLastMonthOfCallsIsImportedIntoTheCallList() throws Exception {
    TestBackend.signIn(app, newEmail("import"));
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    Robolectric.buildContentProvider(PhoneCallLog.class).create(CallLog.AUTHORITY);
    PhoneCallLog.ROWS.clear();
    long now = System.currentTimeMillis(), day = 86_400_000L;
    Set<String> expected = new HashSet<>();
    for (int i = 0; i < 12; i++) {
      String number = "+35387123456" + (i % 10) + i / 10;
      int type = i % 3 == 0 ? CallLog.Calls.OUTGOING_TYPE : i % 3 == 1 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE;
      PhoneCallLog.ROWS.add(new Object[] {(long) i + 1, number, type, now - (i + 1) * day, i % 3 == 2 ? 0L : 60L});
      expected.add(number);
    }
    PhoneCallLog.ROWS.add(new Object[] {99L, "+353870000000", CallLog.Calls.INCOMING_TYPE, now - 40 * day, 30L});

    launch(ImportingActivity.class, new Intent(app, ImportingActivity.class));

    assertTrue(started(MainActivity.class).getBooleanExtra("newAccount", false));
    Set<String> listed = new HashSet<>();
    try (Cursor calls = new CallRepository(app).queryCalls(null, null)) {
      while (calls.moveToNext()) listed.add(calls.getString(calls.getColumnIndexOrThrow("contact_number")));
    }
    assertEquals(expected, listed);
  }
}
