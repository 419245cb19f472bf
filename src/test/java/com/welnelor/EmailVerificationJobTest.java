package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.AccountActivity;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.NumberActivity;
import com.welnelor.ui.VerifyUserActivity;
import com.welnelor.ui.welcomeActivity;
import com.welnelor.utility.AppUtils;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** E-mail verification: the link from the e-mail, and the resend from AccountActivity and the MainActivity banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailVerificationJobTest extends AccountJobSupport {

  /** Opens a link from an e-mail as Android does: the activity whose intent filter takes it, which hands it on. */
  private VerifyUserActivity openLink(String link) {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
    assertEquals(welcomeActivity.class.getName(), target.activityInfo.name);
    launch(welcomeActivity.class, view.setClassName(app, target.activityInfo.name));
    Intent next = nextStarted(VerifyUserActivity.class);
    return launch(VerifyUserActivity.class, next);
  }

  @Test
  public void resendFromTheProfileThenTheLinkVerifiesTheSignedInUser() throws Exception {
    String email = newEmail("verify");
    TestBackend.signIn(app, email);
    Socket signedIn = ((MainApplication) app).getSocket(); // as MainApplication.onCreate connects a signed-in user
    waitFor("the signed-in socket", signedIn::connected);
    AccountActivity account = launch(AccountActivity.class, new Intent(app, AccountActivity.class));
    assertEquals(View.VISIBLE, account.findViewById(R.id.resendEmailButton).getVisibility());

    click(account, R.id.resendEmailButton);
    waitFor("the verification e-mail", () -> server.lastMail(email) != null);
    String link = server.lastMail(email);
    assertTrue(link, link.endsWith("/x/validate_user/" + server.lastVerificationToken(email)));

    openLink(link);

    Intent next = nextStarted(NumberActivity.class);
    assertTrue(next.getBooleanExtra("action_profile", false));
    assertTrue(new UserPreferences(app).getEmailVerified());
    assertEquals(1, server.user(email).get("email_verified"));
  }

  @Test
  public void theMainScreenBannerResendsTheVerificationEmail() throws Exception {
    String email = newEmail("banner");
    TestBackend.signIn(app, email);
    MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
    assertEquals(View.VISIBLE, main.findViewById(R.id.verifyEmailContainer).getVisibility());

    click(main, R.id.verifyEmailButton);

    waitFor("the banner's sent state", () -> main.getString(R.string.email_sent).equals(text(main, R.id.verifyEmailHeader)));
    assertEquals(View.GONE, main.findViewById(R.id.verifyEmailButton).getVisibility());
    assertTrue(server.lastMail(email).contains("/x/validate_user/"));
  }

  @Test
  public void theLinkSignsInASignedOutUser() throws Exception {
    String email = newEmail("signedout");
    server.addUser(email, "Secret123!");

    openLink(requestMail(email));

    nextStarted(NumberActivity.class);
    assertTrue(new AuthPreferences(app).getAuthenticated());
    assertEquals(email, new UserPreferences(app).getUsername());
    assertTrue(new UserPreferences(app).getEmailVerified());
  }

  @Test
  public void aUsedExpiredOrUnknownLinkSaysSo() throws Exception {
    String email = newEmail("used");
    TestBackend.signIn(app, email);
    String link = requestMail(email);
    openLink(link);
    nextStarted(NumberActivity.class);

    VerifyUserActivity used = openLink(link);
    waitFor("the already-verified text", () -> used.getString(R.string.email_already_verified).equals(text(used, R.id.textLine1)));
    assertEquals(View.VISIBLE, used.findViewById(R.id.loginButton).getVisibility());

    String other = newEmail("expired");
    server.addUser(other, "Secret123!");
    String old = requestMail(other);
    server.expireLinks(other);
    VerifyUserActivity expired = openLink(old);
    waitFor("the expired text", () -> expired.getString(R.string.link_has_expired).equals(text(expired, R.id.textLine1)));
    assertEquals(expired.getString(R.string.we_just_sent_new_verification_email), text(expired, R.id.textLine2));
    assertNotEquals(old, server.lastMail(other));

    openLink(old.substring(0, old.lastIndexOf('/') + 1) + "no-such-token");
    nextStarted(LoginActivity.class);
  }

  /** Another device asks the server for the verification e-mail, as VerifyEmailTask does; returns its link. */
  private String requestMail(String email) throws Exception {
    Socket socket = new SocketManager().connect(AppUtils.loadConfig(app).getJSONObject("socketio"));
    boolean[] answered = new boolean[1];
    socket.emit("requestVerifyEmail", new JSONObject().put("username", email), (Ack) args -> answered[0] = true);
    waitFor("the server's answer", () -> answered[0]);
    socket.disconnect();
    return server.lastMail(email);
  }
}
