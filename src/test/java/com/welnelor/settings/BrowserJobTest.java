package com.welnelor.settings;

import static com.welnelor.settings.SettingsJobs.accountTab;
import static com.welnelor.settings.SettingsJobs.tap;
import static com.welnelor.settings.SettingsJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.welnelor.TestBackend;
import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.ui.BrowserActivity;
import com.welnelor.ui.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** BrowserActivity's welnelor_browser:// pages, the Token header pages and page not found. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so that TestBackend's one server is shared
public class BrowserJobTest {

  @Before
  public void freshStatics() throws Exception {
    TestBackend.freshApp();
  }

  private static BrowserActivity open(Intent intent) {
    return Robolectric.buildActivity(BrowserActivity.class, intent.setClassName("com.welnelor", BrowserActivity.class.getName())).setup().get();
  }

  /** Whispers from the account tab: the page of the configured server, loaded with the sign-in's Token header. */
  @Test
  public void tokenPageFromTheAccountTab() throws Exception {
    MainActivity main = accountTab("j34-browser@example.com");
    Intent whispers = tap(main, R.id.settingsWhispersMenu);
    assertEquals("welnelor_browser://whispers", whispers.getDataString());

    BrowserActivity browser = open(whispers);
    WebView web = browser.findViewById(R.id.browserWebView);
    waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
    String url = shadowOf(web).getLastLoadedUrl();
    Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
    assertEquals(new AuthPreferences(browser).getToken(), headers.get("Token"));
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/whispers"));

    // What the web view gets with that header: the server's page for this account.
    HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
    page.setRequestProperty("Token", headers.get("Token"));
    assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Signed in as j34-browser@example.com"));
  }

  /** An unknown key closes the screen; a page the server does not have shows page not found, whose back button closes it. */
  @Test
  public void unknownKeyAndMissingPage() throws Exception {
    BrowserActivity unknown = open(new Intent(Intent.ACTION_VIEW, Uri.parse("welnelor_browser://nowhere")));
    assertTrue(unknown.isFinishing());

    BrowserActivity help = open(new Intent(Intent.ACTION_VIEW, Uri.parse("welnelor_browser://help")));
    WebView web = help.findViewById(R.id.browserWebView);
    waitFor("the help page", () -> shadowOf(web).getLastLoadedUrl() != null);
    help.new ResponseCheckTask().execute(shadowOf(web).getLastLoadedUrl().replace("/help", "/missing"));
    waitFor("page not found", () -> help.findViewById(R.id.browserWebView) == null);
    assertNull(help.findViewById(R.id.loadingImageView));
    help.findViewById(R.id.toolbarBackButton).performClick();
    assertTrue(help.isFinishing());
  }
}
