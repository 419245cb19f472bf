package com.welnelor.settings;

import static com.welnelor.settings.SettingsJobs.accountTab;
import static com.welnelor.settings.SettingsJobs.app;
import static com.welnelor.settings.SettingsJobs.assertStarted;
import static com.welnelor.settings.SettingsJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.TestBackend;
import com.welnelor.account.AppPreferences;
import com.welnelor.ui.DialogActivity;
import com.welnelor.ui.MainActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** DialogActivity's transcription promotion and out-of-credits mail, each sending the sign-up tracking ("trackSignup"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so that TestBackend's one server is shared
public class DialogJobTest {
  private final int sdk = Build.VERSION.SDK_INT;

  @Before
  public void freshStatics() throws Exception {
    TestBackend.freshApp();
  }

  @After
  public void sameAndroid() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
  }

  private static long tracked(String email) {
    return TestBackend.get().trackings().stream().filter(t -> email.equals(t.get("username"))).count();
  }

  private static DialogActivity open(Intent intent, String action) {
    assertStarted(DialogActivity.class, intent);
    assertEquals(action, intent.getStringExtra("action"));
    return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
  }

  private static String text(DialogActivity dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** On a phone that records calls (below Android 10): the first start's promotion, then the account tab's add-credits mail. */
  @Test
  public void promotionAndOutOfCreditsMail() throws Exception {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    String email = "j37-dialog@example.com";
    TestBackend.signIn(app(), email);
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    SettingsJobs.idle();
    DialogActivity promotion = open(shadowOf(first).getNextStartedActivity(), "transcription_promotion");
    assertEquals("Get started", text(promotion, R.id.actionButton));
    promotion.findViewById(R.id.actionButton).performClick();
    assertTrue(new AppPreferences(app()).getCallRecording());
    assertTrue(promotion.isFinishing());
    waitFor("the promotion's tracking", () -> tracked(email) == 1);
    Map<String, Object> tracking = TestBackend.get().trackings().stream().filter(t -> email.equals(t.get("username"))).findFirst().get();
    assertEquals("Stage 1 AC", tracking.get("signup_action"));
    assertTrue(tracking.toString(), ((Map<?, ?>) tracking.get("tracking")).keySet().containsAll(
        java.util.List.of("locale", "country", "timezone", "device_make", "device_model", "device_os", "device_os_version", "app_version")));

    SettingsJobs.sync(email); // the server's credits: none
    MainActivity main = accountTab();
    assertEquals("0 credits remaining", ((TextView) main.findViewById(R.id.transcriptionCreditsRemainingTextView)).getText().toString());
    DialogActivity outOfCredits = open(SettingsJobs.tap(main, R.id.transcriptionAddCreditsTextView), "out_of_transcription_credits");
    Intent mail = SettingsJobs.tap(outOfCredits, R.id.actionButton);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:support@localhost?subject=Transcription credits&body=Hello, I would like more transcription credits for my account "
        + email + ".", mail.getDataString());
    assertTrue(outOfCredits.isFinishing());
    waitFor("the mail's tracking", () -> tracked(email) == 2);
  }

  /** From Android 10 calls are not recorded: the promotion only says so and closes; the account tab has no credits row. */
  @Test
  public void noRecordingFromAndroid10() throws Exception {
    String email = "j37-dialog10@example.com";
    TestBackend.signIn(app(), email);
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    SettingsJobs.idle();
    DialogActivity promotion = open(shadowOf(first).getNextStartedActivity(), "transcription_promotion");
    assertEquals(app().getString(R.string.transcription_unavailable_detail), text(promotion, R.id.messageText));
    assertEquals(View.GONE, promotion.findViewById(R.id.actionButton).getVisibility());
    promotion.findViewById(R.id.closeButton).performClick();
    assertTrue(promotion.isFinishing());
    waitFor("the tracking", () -> tracked(email) == 1);

    MainActivity main = accountTab();
    assertEquals(View.GONE, main.findViewById(R.id.settingsTranscriptionsMenu).getVisibility());
  }
}
