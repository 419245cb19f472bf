package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.welnelor.account.AppPreferences;
import com.welnelor.calls.AudioService;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.utility.AudioPlayerService;
import com.welnelor.utility.AudioRecordingService;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Call capture, from the phone-state broadcasts Android sends through to the outbox, the server and the shade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CallCaptureJobTest.PeekService.class)
public class CallCaptureJobTest {

  /** Android's peekService: the binder of a service some client has bound. Robolectric answers null. */
  @Implements(BroadcastReceiver.class)
  public static class PeekService extends ShadowBroadcastReceiver {
    static IBinder bound;

    @Implementation
    protected IBinder peekService(Context context, Intent service) {
      return bound;
    }
  }

  @Before
  public void setUp() throws Exception {
    TestBackend.freshApp();
    PeekService.bound = null;
    ContentResolver.setMasterSyncAutomatically(true);
  }

  @After
  public void tearDown() throws Exception {
    TestBackend.freshApp();
  }

  /** One PHONE_STATE broadcast as Android sends it to an app that may read the call log: with the number. */
  static void phoneState(Application app, String state, String number) {
    Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The next start (not a bind: those carry no extras) of this service. */
  static Intent started(Application app, Class<?> service) {
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null)
      if (i.getComponent().getClassName().equals(service.getName()) && i.getExtras() != null) return i;
    return null;
  }

  /** The notification of this call (its id is the hash of the call's client id). */
  static Notification callNotification(Application app, String clientId) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(clientId.hashCode());
  }

  static List<Notification> shade(Application app) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test
  public void aRecordedIncomingCallReachesTheCacheTheServerAndTheShade() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = SyncJobTest.newId("ann") + "@example.com";
    TestBackend.signIn(app, a);
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    new AppPreferences(app).setCallRecording(true);
    SyncJobTest.sync(); // the first sync, which imports the recordings made before it

    phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+1 555 0123");
    String clientId = SyncJobTest.rows("SELECT client_id FROM calls").trim();
    assertEquals("IN|+15550123\n", SyncJobTest.rows("SELECT direction, contact_number FROM calls"));
    assertEquals("Ongoing call with +15550123", callNotification(app, clientId).extras.getString(Notification.EXTRA_TITLE));

    phoneState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "+1 555 0123");
    // Android runs the started AudioService, which starts and binds the recorder.
    Intent audioIntent = started(app, AudioService.class);
    assertEquals("startRecording", audioIntent.getStringExtra("action"));
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, AudioService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    ServiceController<AudioRecordingService> recorder = Robolectric.buildService(AudioRecordingService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecordingService.class), recorder.get().onBind(null));
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class, audioIntent).create().startCommand(0, 1);
    recorder.withIntent(started(app, AudioRecordingService.class)).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    PeekService.bound = audio.get().onBind(null);
    Thread.sleep(300);

    phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, "+1 555 0123");
    assertEquals("IN|ANSWERED\n", SyncJobTest.rows("SELECT direction, disposition FROM calls"));
    Notification ended = callNotification(app, clientId);
    assertEquals("Call with +15550123 ended", ended.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your call recording is ready", ended.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("SHARE|TAG|FLAG", ended.actions[0].title + "|" + ended.actions[1].title + "|" + ended.actions[2].title);
    File recording = new File(com.welnelor.utility.AppUtils.getRecordingDirectory(app),
        com.welnelor.sync.CacheSyncAdapter.getOrCreateDeviceId(app) + "_" + clientId + ".opus");
    assertTrue(recording.length() > 0);
    assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
    // The recording is on its call: the details show its player.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
        new ComponentName(app, AudioPlayerService.class), Robolectric.buildService(AudioPlayerService.class).create().get().onBind(null));
    ActivityController<CallDetailsActivity> details =
        Robolectric.buildActivity(CallDetailsActivity.class, new Intent().putExtra("call_client_id", clientId)).setup();
    details.get().findViewById(R.id.notesTabLabel).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, details.get().findViewById(R.id.recordingTranscriptionLayout).getVisibility());
    details.destroy();

    // The outbox carries addCall and updateCall to the server.
    SyncJobTest.sync();
    List<Object> calls = TestBackend.get().documents(a).get("calls");
    assertEquals(1, calls.size());
    Map<?, ?> call = (Map<?, ?>) calls.get(0);
    assertEquals(clientId + "|IN|ANSWERED|+15550123", call.get("client_id") + "|" + call.get("direction") + "|" + call.get("disposition") + "|" + call.get("number"));

    // The flag action opens the call's flag and clears the notification.
    ended.actions[2].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("welnelor://flag/" + clientId, shadowOf(app).getNextStartedActivity().getDataString());
    assertEquals(null, callNotification(app, clientId));

    // A missed call that follows, while AudioService lives on, was not recorded.
    phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, "+1 555 0199");
    String missedId = SyncJobTest.rows("SELECT client_id FROM calls WHERE contact_number = '+15550199'").trim();
    phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, "+1 555 0199");
    assertEquals("Touch to open", callNotification(app, missedId).extras.getString(Notification.EXTRA_TEXT));
  }

  /** Android 9+ sends an app that may read the call log each state twice, with and without the number, in either order. */
  static void phoneStateTwice(Application app, String state, String number, boolean numberFirst) {
    phoneState(app, state, numberFirst ? number : null);
    phoneState(app, state, numberFirst ? null : number);
  }

  @Test
  public void missedIncomingAnsweredIncomingAndOutgoingCallsAreToldApart() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    TestBackend.signIn(app, SyncJobTest.newId("ann") + "@example.com");
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);

    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_RINGING, "+15550001", true);
    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_IDLE, "+15550001", false);
    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_RINGING, "+15550002", false);
    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550002", true);
    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_IDLE, "+15550002", true);
    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550003", false);
    phoneStateTwice(app, TelephonyManager.EXTRA_STATE_IDLE, "+15550003", false);

    assertEquals("+15550001|IN|MISSED\n+15550002|IN|ANSWERED\n+15550003|OUT|ANSWERED\n",
        SyncJobTest.rows("SELECT contact_number, direction, disposition FROM calls ORDER BY _id"));
    StringBuilder titles = new StringBuilder();
    for (Notification n : shade(app)) titles.append(n.extras.getString(Notification.EXTRA_TITLE)).append('|');
    assertTrue(titles.toString(), titles.toString().contains("Missed call from +15550001|"));
    assertTrue(titles.toString(), titles.toString().contains("Call with +15550002 ended|"));
    assertTrue(titles.toString(), titles.toString().contains("Call with +15550003 ended|"));
    assertEquals(3, shade(app).size());
    // Every finished call has left the queue, reported as added and updated.
    assertEquals(6, com.welnelor.database.TransactionLogHelper.getInstance(app).getPendingTransactions().size());
  }
}
