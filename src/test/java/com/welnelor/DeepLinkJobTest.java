package com.welnelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.ForgotPasswordActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.VerifyUserActivity;
import com.welnelor.ui.fragments.CallListFragment;
import com.welnelor.ui.welcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Deep links: the e-mail links welcomeActivity takes, and the welnelor:// links MainActivity takes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkJobTest extends AccountJobSupport {

  /** Opens a link as Android does: the activity whose intent filter takes it. */
  private <T extends android.app.Activity> T open(String link, Class<T> taker) {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    assertEquals(taker.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    return launch(taker, view.setClass(app, taker));
  }

  @Test
  public void emailLinksOpenTheirScreensWithTheirToken() {
    open("https://127.0.0.1/x/forgot_password/r-token", welcomeActivity.class);
    assertEquals("r-token", nextStarted(ForgotPasswordActivity.class).getStringExtra("token"));
    open("https://127.0.0.1/x/validate_user/v-token", welcomeActivity.class);
    assertEquals("v-token", nextStarted(VerifyUserActivity.class).getStringExtra("token"));
  }

  @Test
  public void appLinksOpenTheCallOnTheRightTab() throws Exception {
    TestBackend.signIn(app, newEmail("applinks"));
    String[][] links = {{"share", ""}, {"note", "action_note"}, {"tag", "action_tag"}, {"flag", "action_flag"}, {"call", ""}};
    for (String[] link : links) {
      open("welnelor://" + link[0] + "/call-" + link[0], MainActivity.class);
      Intent details = started(CallDetailsActivity.class);
      assertEquals("call-" + link[0], details.getStringExtra("call_client_id"));
      for (String extra : new String[] {"action_note", "action_tag", "action_flag"}) {
        assertEquals(link[0] + " " + extra, extra.equals(link[1]), details.getBooleanExtra(extra, false));
      }
    }
  }

  @Test
  public void aGroupLinkShowsThatGroupsCalls() throws Exception {
    TestBackend.signIn(app, newEmail("grouplink"));
    MainActivity main = open("welnelor://group/group-7", MainActivity.class);
    waitFor("nothing", () -> true);

    Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    assertTrue(list instanceof CallListFragment);
    Bundle filter = list.getArguments();
    assertEquals("d.client_id = ?", filter.getString("Where"));
    assertArrayEquals(new String[] {"group-7"}, filter.getStringArray("Params"));
  }
}
