package com.welnelor.calljobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.TestBackend;
import com.welnelor.account.AppPreferences;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.CallDetailsActivity;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** A call's details opened from the call list: header, tabs, swipe to the next call, dial confirm, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallDetailsJobTest extends CallJobBase {

  /** A quick horizontal swipe by finger across the view, from 80% to 10% of its width (or back), through the activity. */
  static void swipe(android.app.Activity activity, View view, boolean rightToLeft) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float y = at[1] + view.getHeight() / 2f, from = at[0] + view.getWidth() * 0.8f, to = at[0] + view.getWidth() * 0.1f;
    if (!rightToLeft) {
      float x = from;
      from = to;
      to = x;
    }
    long t = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
    for (int i = 1; i <= 5; i++)
      activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 96, MotionEvent.ACTION_UP, to, y, 0));
    idle();
  }

  @Test
  public void detailsFromTheCallList() throws Exception {
    String ann = email("ann");
    signIn(ann);
    sync();
    long now = System.currentTimeMillis();
    String older = addCall("+15551230001", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30);
    String newer = addCall("+15551230002", CallLog.Calls.OUTGOING_TYPE, now - 3_600_000, 60);
    sync();
    assertEquals(2, TestBackend.get().documents(ann).get("calls").size());

    CallDetailsActivity details = openFromCallList(0);
    assertEquals(newer, details.getIntent().getStringExtra("call_client_id"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the screen has been up for a moment
    StartTest.screenshot(details, "call-details");
    assertTrue(((TextView) details.findViewById(R.id.remotePartyNameNumberTextView)).getText().toString().contains("123-0002"));
    assertNotNull(details.findViewById(R.id.shareCallButton));

    // Tabs: a tap on "Notes", then a swipe over the tab area to the next tab, "Details".
    details.findViewById(R.id.notesTabLabel).performClick();
    idle();
    assertNotNull(details.findViewById(R.id.noteEntryText));
    swipe(details, details.findViewById(R.id.fragmentContainer), true);
    assertNotNull(details.findViewById(R.id.callRatingBar));

    // A swipe over the header opens the next call of the list (the older one) and closes this one.
    swipe(details, details.findViewById(R.id.pictureContainer), true);
    Intent nextCall = shadowOf(details).getNextStartedActivity();
    assertEquals(older, nextCall.getStringExtra("call_client_id"));
    assertTrue(details.isFinishing());

    // Dial confirm: with the call permissions granted, a tap on the caller asks before calling.
    CallDetailsActivity second = org.robolectric.Robolectric.buildActivity(CallDetailsActivity.class, nextCall).setup().get();
    shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
    second.findViewById(R.id.detailsContainer).performClick();
    press(second, "dialConfirmDialogFragment", DialogInterface.BUTTON_POSITIVE);
    Intent dial = shadowOf(second).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    assertEquals("tel:+15551230001", dial.getDataString());

    // Delete: the creator sees the delete icon; after the confirmation the call leaves the cache, the outbox
    // sends "deleteCalls" and the server no longer has it.
    assertEquals(View.VISIBLE, second.findViewById(R.id.detailsDelete).getVisibility());
    second.findViewById(R.id.detailsDelete).performClick();
    press(second, "deleteCallDialogFragment", DialogInterface.BUTTON_POSITIVE);
    assertTrue(second.isFinishing());
    assertEquals(0, new CallRepository(app).findCallByClientId(older).getCount());
    assertEquals(List.of("call/deleteCalls"), outbox());
    se.emilsjolander.stickylistheaders.StickyListHeadersListView list = main.findViewById(R.id.callListView);
    waitFor(() -> list.getAdapter().getCount() == 1); // the call list under it follows
    sync();
    assertEquals(List.of(), outbox());
    List<Object> left = TestBackend.get().documents(ann).get("calls");
    assertEquals(1, left.size());
    assertFalse(left.toString().contains(older));
  }

  /** The answer to the call-permission request (code 1) asks to dial and leaves the contact sync settings alone. */
  @Test
  public void grantingTheCallPermissionOnlyAsksToDial() throws Exception {
    signIn(email("ann"));
    String call = addCall("+15551230003", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000, 10);
    new AppPreferences(app).setSyncContacts(false);
    CallDetailsActivity details = org.robolectric.Robolectric.buildActivity(CallDetailsActivity.class,
        new Intent(app, CallDetailsActivity.class).putExtra("call_client_id", call)).setup().get();

    details.findViewById(R.id.detailsContainer).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    shadowOf((android.app.Application) app).grantPermissions(request.requestedPermissions);
    int[] granted = new int[request.requestedPermissions.length];
    details.onRequestPermissionsResult(1, request.requestedPermissions, granted);
    idle();

    assertNotNull(details.getSupportFragmentManager().findFragmentByTag("dialConfirmDialogFragment"));
    assertFalse(new AppPreferences(app).getSyncContacts());
  }

  /** Only the creator deletes a call: the other member of its group gets no delete; the creator's delete reaches them. */
  @Test
  public void onlyTheCreatorDeletesACall() throws Exception {
    String ann = email("ann"), bob = email("bob");
    TestBackend.get().addUser(bob, "Secret123!");
    signIn(ann);
    sync();
    String call = addCall("+15551230004", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000, 10);
    shareWithNewGroup(call, "Team", bob);
    sync();

    switchUser(bob);
    sync();
    CallDetailsActivity details = openFromCallList(0);
    assertEquals(call, details.getIntent().getStringExtra("call_client_id"));
    assertEquals(View.GONE, details.findViewById(R.id.detailsDelete).getVisibility());
    details.findViewById(R.id.detailsDelete).performClick();
    idle();
    assertEquals(null, details.getSupportFragmentManager().findFragmentByTag("deleteCallDialogFragment"));

    switchUser(ann);
    sync();
    details = openFromCallList(0);
    details.findViewById(R.id.detailsDelete).performClick();
    press(details, "deleteCallDialogFragment", DialogInterface.BUTTON_POSITIVE);
    sync();
    switchUser(bob);
    sync();
    assertEquals(0, (int) new CallRepository(app).countCalls());
  }
}
