package com.welnelor.settings;

import static com.welnelor.settings.SettingsJobs.accountTab;
import static com.welnelor.settings.SettingsJobs.app;
import static com.welnelor.settings.SettingsJobs.assertStarted;
import static com.welnelor.settings.SettingsJobs.count;
import static com.welnelor.settings.SettingsJobs.sync;
import static com.welnelor.settings.SettingsJobs.tap;
import static com.welnelor.settings.SettingsJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.TestBackend;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.calls.CallRecord;
import com.welnelor.calls.CallRecordSyncHelper;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.ConnectorsActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.ZohoAccessSuspendedActivity;
import com.welnelor.ui.ZohoAccessTrialActivity;
import com.welnelor.ui.ZohoAccessUpgradeActivity;
import com.welnelor.ui.ZohoOAuth2Activity;
import com.welnelor.utility.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The CRM connector from the account tab and from a call, behind its trial / upgrade / expiry gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so that TestBackend's one server is shared
public class CrmConnectorJobTest {

  @Before
  public void freshStatics() throws Exception {
    TestBackend.freshApp();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Free trial, the CRM's sign-in pages, and the CRM contacts that the server's connectCrm brings. */
  @Test
  public void trialSignInAndContacts() throws Exception {
    String email = "j36-crm@example.com";
    MainActivity main = accountTab(email);
    TestBackend.get().addCrmContact(email, Map.of("Type", "Contacts", "Lead_ID", "", "Contact_ID", "c1", "Full_Name", "Ada Lovelace",
        "Phone", "+441234567890", "Mobile", "", "Email", "ada@example.com", "Secondary_Email", ""));
    sync(email);

    Intent open = tap(main, R.id.settingsConnectorsMenu);
    ConnectorsActivity connectors = Robolectric.buildActivity(ConnectorsActivity.class, open).setup().get();
    assertEquals("Free trial", text(connectors, R.id.zohoActionTextView));
    Intent offer = tap(connectors, R.id.zohoActionTextView);
    ZohoAccessTrialActivity trial = Robolectric.buildActivity(ZohoAccessTrialActivity.class, offer).setup().get();
    trial.findViewById(R.id.zohoAccessButton).performClick();
    Intent[] next = new Intent[1];
    waitFor("the CRM sign-in", () -> (next[0] = shadowOf(trial).getNextStartedActivity()) != null);
    assertStarted(ZohoOAuth2Activity.class, next[0]);
    assertEquals(1, AppUtils.getTrialStatus(app(), "zoho"));

    // The CRM's sign-in pages, as the web view shows them to the user, who allows access.
    ZohoOAuth2Activity oauth = Robolectric.buildActivity(ZohoOAuth2Activity.class, next[0]).setup().get();
    WebView web = oauth.findViewById(R.id.webview);
    String start = shadowOf(web).getLastLoadedUrl();
    assertTrue(start, start.contains("/zoho/connect?username=j36-crm%40example.com&user_id="));
    String form = new String(new URL(start).openStream().readAllBytes(), "UTF-8");
    Matcher userId = Pattern.compile("name=\"user_id\" value=\"([^\"]*)\"").matcher(form);
    assertTrue(form, userId.find());
    String base = start.substring(0, start.indexOf("/zoho/"));
    HttpURLConnection allow = (HttpURLConnection) new URL(base + "/zoho/authorize?user_id=" + URLEncoder.encode(userId.group(1), "UTF-8")
        + "&crm_username=ada%40crm.example").openConnection();
    allow.setInstanceFollowRedirects(false);
    assertEquals(302, allow.getResponseCode());
    shadowOf(web).getWebViewClient().onPageFinished(web, base + allow.getHeaderField("Location"));
    assertEquals(View.VISIBLE, oauth.findViewById(R.id.zohoSuccess).getVisibility());
    assertEquals(2, AppUtils.getTrialStatus(app(), "zoho"));

    // The next sync applies the server's connectCrm: the CRM user name, then its contacts page by page.
    sync(email);
    waitFor("the CRM contacts", () -> count("crmContacts") == 1);
    assertEquals("ada@crm.example", new ConnectorPreferences(app()).getUsername());
    assertEquals("ada@crm.example", text(connectors, R.id.zohoTagLineTextView));
    assertEquals("14 day trial", text(connectors, R.id.zohoTrialStatusTextView));
  }

  /** A paid, connected user links a call to the CRM with the call's connector item, then unlinks it. */
  @Test
  public void callItemLinksTheCall() throws Exception {
    String email = "j36-call@example.com";
    TestBackend.signIn(app(), email);
    TestBackend.get().setPaid(email, true);
    assertTrue(TestBackend.get().completeCrmOAuth((String) TestBackend.get().user(email).get("id"), "ada@crm.example"));
    MatrixCursor log = new MatrixCursor(new String[] {"_id", "type", "date", "duration", "number"});
    log.addRow(new Object[] {7L, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60000, 42L, "+441234567890"});
    log.moveToFirst();
    CallRecord call = new CallRecord();
    call.fillFromLogCursor(log);
    CallRecordSyncHelper.onCallAdded(call, app());
    sync(email);
    assertEquals(5, AppUtils.getTrialStatus(app(), "zoho"));

    CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class,
        new Intent(app(), CallDetailsActivity.class).putExtra("call_client_id", call.getClientId())).setup().get();
    SettingsJobs.idle();
    View item = ((LinearLayout) details.findViewById(R.id.topGroupsLayout)).getChildAt(0);
    assertEquals("Zoho CRM", ((TextView) item.findViewById(R.id.groupNameText)).getText().toString());
    assertEquals("Active", ((TextView) item.findViewById(R.id.connectorTrialTextView)).getText().toString());
    item.performClick();
    SettingsJobs.idle();
    assertEquals("Zoho CRM", text(details, R.id.groupNameTextView));
    assertEquals(1, count("calls_connectors"));
    sync(email);
    assertEquals(List.of(Map.of("type", "zoho2", "status", "1")), serverCall(email).get("connector"));

    details.findViewById(R.id.unshareIconContainer).performClick();
    SettingsJobs.idle();
    assertEquals(0, count("calls_connectors"));
    sync(email);
    assertNull(serverCall(email).get("connector"));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> serverCall(String email) {
    return (Map<String, Object>) TestBackend.get().documents(email).get("calls").get(0);
  }

  private static String zoho(boolean trial, Long expires) {
    return "{\"zoho\":{\"is_trial\":" + trial + (expires == null ? "" : ",\"expire_date\":" + expires) + "}}";
  }

  private static ConnectorsActivity connectors(String features, boolean enabled) throws Exception {
    new AppPreferences(app()).setFeatures(new JSONObject(features));
    new ConnectorPreferences(app()).setEnabled(enabled);
    return Robolectric.buildActivity(ConnectorsActivity.class).setup().get();
  }

  /** Each status of the gate (features from the server, enabled from the local connector) and the screen its row leads to. */
  @Test
  public void eachTrialStatusLeadsToItsScreen() throws Exception {
    TestBackend.signIn(app(), "j36-gate@example.com");
    long now = System.currentTimeMillis(), day = 86400000L;
    Object[][] cases = {
        // features, enabled, status, status text, row tapped, screen (null: the disconnect question)
        {"{}", false, 0, "", R.id.zohoActionTextView, ZohoAccessTrialActivity.class},
        {zoho(true, now + 3 * day), false, 1, "3 day trial", R.id.zohoActionImageView, ZohoOAuth2Activity.class},
        {zoho(true, now + 3 * day), true, 2, "3 day trial", R.id.zohoActionImageView, null},
        {zoho(true, now - day), true, 3, "", R.id.zohoActionTextView, ZohoAccessUpgradeActivity.class},
        {zoho(false, now + 30 * day), false, 4, "Active", R.id.zohoActionImageView, ZohoOAuth2Activity.class},
        {zoho(false, now + 30 * day), true, 5, "Active", R.id.zohoActionImageView, null},
        {zoho(false, now - day), true, 6, "Trial", R.id.zohoActionImageView, ZohoAccessSuspendedActivity.class},
        {zoho(false, null), false, 6, "Trial", R.id.zohoActionImageView, ZohoAccessSuspendedActivity.class},
    };
    for (Object[] c : cases) {
      ConnectorsActivity screen = connectors((String) c[0], (Boolean) c[1]);
      assertEquals(c[0].toString(), c[2], AppUtils.getTrialStatus(app(), "zoho"));
      assertEquals(c[0].toString(), c[3], text(screen, R.id.zohoTrialStatusTextView));
      if (c[5] == null) {
        screen.findViewById((Integer) c[4]).performClick();
        SettingsJobs.idle();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.dismiss();
        assertNull(shadowOf(screen).getNextStartedActivity());
      } else {
        Intent next = tap(screen, (Integer) c[4]);
        assertStarted((Class<?>) c[5], next);
        assertEquals(c[2], shadowOf(screen).getNextStartedActivityForResult().requestCode);
      }
    }

    // The suspended screen's only way on: a note to check the inbox, then back.
    ZohoAccessSuspendedActivity suspended = Robolectric.buildActivity(ZohoAccessSuspendedActivity.class).setup().get();
    suspended.findViewById(R.id.zohoAccessButton).performClick();
    assertEquals("Check your inbox", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.action_text)).getText().toString());
    assertTrue(suspended.isFinishing());
  }

  /** An expired trial's upgrade is a purchase: the server answers it unpaid, until (here, the test) the user has paid. */
  @Test
  public void upgradeIsAnsweredUnpaidUntilPaid() throws Exception {
    String email = "j36-upgrade@example.com";
    TestBackend.signIn(app(), email);
    ConnectorsActivity screen = connectors(zoho(true, System.currentTimeMillis() - 86400000L), false);
    Intent offer = tap(screen, R.id.zohoActionTextView);
    ZohoAccessUpgradeActivity upgrade = Robolectric.buildActivity(ZohoAccessUpgradeActivity.class, offer).setup().get();
    TextView error = upgrade.findViewById(R.id.errorMessage);

    upgrade.findViewById(R.id.zohoAccessButton).performClick();
    waitFor("the refusal", () -> error.getVisibility() == View.VISIBLE);
    assertEquals("Something went wrong", error.getText().toString());
    assertEquals(3, AppUtils.getTrialStatus(app(), "zoho"));

    TestBackend.get().setPaid(email, true);
    upgrade.findViewById(R.id.zohoAccessButton).performClick();
    waitFor("the upgrade's note", () -> ShadowToast.getLatestToast() != null);
    assertEquals(4, AppUtils.getTrialStatus(app(), "zoho"));
    assertEquals("Check your inbox", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.action_text)).getText().toString());
    assertNull(shadowOf(upgrade).getNextStartedActivity());
  }

  private static void confirmDisconnect(ConnectorsActivity screen) {
    screen.findViewById(R.id.zohoActionImageView).performClick();
    SettingsJobs.idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    SettingsJobs.idle(); // the dialog posts the button's listener, which starts ConnectorDisconnectTask
  }

  /** The app's background tasks run one after another: once a task queued now has run, the earlier ones have ended. */
  private static void awaitTasks() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... nothing) {
        done.countDown();
        return null;
      }
    }.execute();
    assertTrue(done.await(90, TimeUnit.SECONDS));
    SettingsJobs.idle();
  }

  /** Disconnecting clears the connector and CRM contacts when the server confirms; without its answer nothing changes. */
  @Test
  public void disconnectClearsOnlyWhatTheServerConfirms() throws Exception {
    String email = "j36-unlink@example.com";
    TestBackend.signIn(app(), email);
    sync(email);
    TestBackend.get().setPaid(email, true);
    TestBackend.get().addCrmContact(email, Map.of("Type", "Leads", "Lead_ID", "l1", "Contact_ID", "", "Full_Name", "Grace Hopper",
        "Phone", "+15550100", "Mobile", "", "Email", "", "Secondary_Email", ""));
    String id = (String) TestBackend.get().user(email).get("id");
    TestBackend.get().completeCrmOAuth(id, "ada@crm.example");
    sync(email);
    waitFor("the CRM contacts", () -> count("crmContacts") == 1);
    ConnectorsActivity screen = Robolectric.buildActivity(ConnectorsActivity.class).setup().get();
    assertEquals(5, AppUtils.getTrialStatus(app(), "zoho"));

    confirmDisconnect(screen);
    waitFor("the disconnect", () -> !new ConnectorPreferences(app()).getEnabled());
    awaitTasks();
    assertEquals(0, count("crmContacts"));
    assertEquals("", text(screen, R.id.zohoTagLineTextView));
    assertEquals(4, AppUtils.getTrialStatus(app(), "zoho"));
    assertNull(((Map<?, ?>) TestBackend.get().user(email).get("preferences")).get("connectors"));

    // Connected again, then the server refuses this device's sign-in and drops the socket: the request
    // times out unanswered (30 s), and nothing is cleared.
    TestBackend.get().completeCrmOAuth(id, "ada@crm.example");
    sync(email);
    waitFor("the CRM contacts", () -> count("crmContacts") == 1 && new ConnectorPreferences(app()).getEnabled());
    awaitTasks();
    new AuthPreferences(app()).setToken("revoked");
    confirmDisconnect(screen);
    awaitTasks();
    assertTrue(new ConnectorPreferences(app()).getEnabled());
    assertEquals(1, count("crmContacts"));
    assertEquals(5, AppUtils.getTrialStatus(app(), "zoho"));
  }
}
