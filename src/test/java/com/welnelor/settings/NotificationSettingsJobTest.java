package com.welnelor.settings;

import static com.welnelor.settings.SettingsJobs.accountTab;
import static com.welnelor.settings.SettingsJobs.assertStarted;
import static com.welnelor.settings.SettingsJobs.tap;
import static com.welnelor.settings.SettingsJobs.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.TestBackend;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.NotificationSettingsActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A notification choice made in NotificationSettingsDialog is kept and sent as "updateUserPreferences". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so that TestBackend's one server is shared
public class NotificationSettingsJobTest {

  @Before
  public void freshStatics() throws Exception {
    TestBackend.freshApp();
  }

  @SuppressWarnings("unchecked")
  private static Object serverValue(String email, String key) {
    Map<String, Object> preferences = (Map<String, Object>) TestBackend.get().user(email).get("preferences");
    return ((Map<String, Object>) preferences.get("notifications")).get(key);
  }

  @Test
  public void reminderChoiceIsKeptAndSent() throws Exception {
    MainActivity main = accountTab("j35-alerts@example.com");
    Intent open = tap(main, R.id.settingsNotificationMenu);
    assertStarted(NotificationSettingsActivity.class, open);
    NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class, open).setup().get();
    TextView reminder = screen.findViewById(R.id.notifications_call_reminder);
    assertEquals("Push notification and e-mail", reminder.getText().toString());

    reminder.performClick();
    SettingsJobs.idle();
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(3, choices.getCheckedItemPosition());
    choices.performItemClick(null, 0, 0);

    waitFor("the server's preference", () -> Integer.valueOf(0).equals(serverValue("j35-alerts@example.com", "call_flag_reminder")));
    assertEquals("Off", reminder.getText().toString());
    assertEquals("0", reminder.getTag());
    assertEquals(Integer.valueOf(0), new NotificationPreferences(screen).getCallFlagReminder());
    assertEquals(1, serverValue("j35-alerts@example.com", "call"));
  }
}
