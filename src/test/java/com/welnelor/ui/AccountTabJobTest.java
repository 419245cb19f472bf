package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.TestBackend;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.UserPreferences;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account tab: name and photo, rows to the settings screens, the contact-sync and call-recording
 * switches, transcription credits with the out-of-credits dialog, rate app. Call recording and credits are
 * shown on devices below Android 10 only, so the tab is opened as on such a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AccountTabJobTest {
  private static final String EMAIL = "account@example.com";
  private MainActivity main;

  @Before
  public void signedIn() throws Exception {
    signIn(EMAIL);
    Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.RED);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.PNG, 100, png);
    new UserPreferences(app()).setProfilePicture(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
    main = main();
  }

  /** Opens the account tab as on an Android 9 device. */
  private void openAccountTab() throws InterruptedException {
    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    try {
      tab(main, R.id.menu_account);
      settle(200);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  private Intent tap(int id) {
    main.findViewById(id).performClick();
    return nextStarted(main);
  }

  private String screenOf(Intent intent) {
    return main.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
  }

  @Test
  public void accountTabShowsTheUserAndLeadsToEachSetting() throws Exception {
    openAccountTab();
    String name = new UserPreferences(app()).getName();
    assertEquals(name.isEmpty() ? EMAIL : name, ((TextView) main.findViewById(R.id.account_full_name)).getText().toString());
    ImageView photo = main.findViewById(R.id.menu_profile_pic);
    assertEquals(Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(8, 8));
    StartTest.screenshot(main, "j18_account");

    assertEquals(AccountActivity.class.getName(), tap(R.id.settingsProfileMenu).getComponent().getClassName());
    assertEquals(UpdatePasswordActivity.class.getName(), tap(R.id.settingsPasswordMenu).getComponent().getClassName());
    assertEquals(ConnectorsActivity.class.getName(), tap(R.id.settingsConnectorsMenu).getComponent().getClassName());
    assertEquals(NotificationSettingsActivity.class.getName(),
        tap(R.id.settingsNotificationMenu).getComponent().getClassName());
    assertEquals(Settings2Activity.class.getName(), tap(R.id.settingsHelpMenu).getComponent().getClassName());
    Intent shop = tap(R.id.settingsBuyNumbersMenu);
    assertEquals("welnelor_browser://shop", shop.getDataString());
    assertEquals(BrowserActivity.class.getName(), screenOf(shop));
    assertEquals("welnelor_browser://numbers", tap(R.id.settingsWelnelorNumbersMenu).getDataString());
    assertEquals("welnelor_browser://whispers", tap(R.id.settingsWhispersMenu).getDataString());
    assertEquals("welnelor_browser://callrules", tap(R.id.settingsCallRulesMenu).getDataString());
    Intent rate = tap(R.id.rateApp);
    assertEquals(Intent.ACTION_VIEW, rate.getAction());
    assertEquals(main.getString(R.string.rate_app_url), rate.getDataString());

    // The switches keep their settings
    AppPreferences prefs = new AppPreferences(app());
    boolean sync = prefs.getSyncContacts();
    ((Switch) main.findViewById(R.id.contactSyncSwitch)).performClick();
    assertEquals(!sync, prefs.getSyncContacts());
    Switch recording = main.findViewById(R.id.callRecordingSwitch);
    assertEquals(View.VISIBLE, main.findViewById(R.id.settingsCallRecordingMenu).getVisibility());
    assertFalse(recording.isChecked());
    recording.performClick();
    assertTrue(prefs.getCallRecording());
    assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode); // storage and microphone asked for
  }

  /** The server's credit count, as its sign-in and sync replies hand it to the app. */
  private static void creditsFromServer() throws Exception {
    new AppPreferences(app()).parseTranscriptionCredits(
        new JSONObject().put("transcriptions", TestBackend.get().credits(EMAIL)));
  }

  @Test
  public void creditsShowTheirCountAndNoneLeadsToTheOutOfCreditsDialog() throws Exception {
    creditsFromServer(); // a new user has none
    openAccountTab();
    TextView remaining = main.findViewById(R.id.transcriptionCreditsRemainingTextView);
    assertEquals("0 credits remaining", remaining.getText().toString());
    TextView add = main.findViewById(R.id.transcriptionAddCreditsTextView);
    assertEquals(View.VISIBLE, add.getVisibility());
    clearStarted(main);
    add.performClick();
    Intent out = nextStarted(main);
    assertEquals(DialogActivity.class.getName(), out.getComponent().getClassName());
    assertEquals("out_of_transcription_credits", out.getStringExtra("action"));
    DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, out).setup().get();
    assertEquals(dialog.getString(R.string.out_of_credits_heading),
        ((TextView) dialog.findViewById(R.id.headerText)).getText().toString());

    // Credits bought on the server reach the app with the next sync reply; the tab then shows them
    TestBackend.get().addCredits(EMAIL, 5);
    creditsFromServer();
    tab(main, R.id.menu_calls);
    openAccountTab();
    assertEquals("5 credits remaining",
        ((TextView) main.findViewById(R.id.transcriptionCreditsRemainingTextView)).getText().toString());
    assertEquals(View.GONE, main.findViewById(R.id.transcriptionAddCreditsTextView).getVisibility());
  }
}
