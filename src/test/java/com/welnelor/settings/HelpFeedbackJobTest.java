package com.welnelor.settings;

import static com.welnelor.settings.SettingsJobs.accountTab;
import static com.welnelor.settings.SettingsJobs.assertStarted;
import static com.welnelor.settings.SettingsJobs.tap;
import static com.welnelor.settings.SettingsJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnelor.TestBackend;
import com.welnelor.R;
import com.welnelor.ui.BrowserActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.Settings2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Help and feedback from the account tab: bug and feedback mail, privacy / terms / help pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so that TestBackend's one server is shared
public class HelpFeedbackJobTest {

  @Before
  public void freshStatics() throws Exception {
    TestBackend.freshApp();
  }

  @Test
  public void mailsAndPagesFromHelpAndFeedback() throws Exception {
    MainActivity main = accountTab("j33-help@example.com");
    Intent help = tap(main, R.id.settingsHelpMenu);
    assertStarted(Settings2Activity.class, help);
    Settings2Activity screen = Robolectric.buildActivity(Settings2Activity.class, help).setup().get();

    Intent bug = tap(screen, R.id.settings_submit_bug);
    assertEquals(Intent.ACTION_SENDTO, bug.getAction());
    String mail = bug.getData().toString();
    assertTrue(mail, mail.startsWith("mailto:bugs@localhost?subject=Bug report&body=\nTechnical Information\nManufacturer="));
    assertTrue(mail, mail.contains("\nBundleID=com.welnelor\nBuildNo=1\nVersion=1.0\n") && mail.endsWith("\n\n"));
    assertEquals("1.0", ((TextView) screen.findViewById(R.id.text_version)).getText().toString());
    assertTrue(tap(screen, R.id.settings_submit_feedback).getData().toString().startsWith("mailto:feedback@localhost?subject=Feedback&body="));

    int[] rows = {R.id.settings_privacy, R.id.settings_tsandcs, R.id.settings_help_center};
    String[] paths = {"/privacy", "/terms", "/help"};
    for (int i = 0; i < rows.length; i++) {
      Intent page = tap(screen, rows[i]);
      ResolveInfo target = screen.getPackageManager().resolveActivity(page, PackageManager.MATCH_DEFAULT_ONLY);
      assertEquals(BrowserActivity.class.getName(), target.activityInfo.name);
      BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page.setClassName(screen, target.activityInfo.name)).setup().get();
      WebView web = browser.findViewById(R.id.browserWebView);
      waitFor("the page", () -> browser.findViewById(R.id.browserWebView) != null && shadowOf(web).getLastLoadedUrl() != null);
      assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+" + paths[i]));
      assertEquals(null, shadowOf(web).getLastAdditionalHttpHeaders().get("Token"));
    }
  }
}
