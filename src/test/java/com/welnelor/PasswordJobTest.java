package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.ForgotPasswordActivity;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.NumberActivity;
import com.welnelor.ui.ResetPasswordActivity;
import com.welnelor.ui.UpdatePasswordActivity;
import com.welnelor.ui.welcomeActivity;
import com.welnelor.utility.AppUtils;

import io.socket.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Forgot password, reset from the e-mail's link, change password, with the password rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasswordJobTest extends AccountJobSupport {

  /** Whether the server signs this address in with this password, asked as LoginTask asks. */
  private boolean passwordWorks(String email, String password) throws Exception {
    SocketManager manager = new SocketManager();
    Socket socket = manager.connect(AppUtils.loadConfig(app).getJSONObject("socketio"));
    boolean success = manager.authenticate(socket, email, password).getBoolean("success");
    socket.disconnect();
    return success;
  }

  private ResetPasswordActivity forgot(String typed) {
    LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
    type(login, R.id.usernameField, typed);
    login.findViewById(R.id.resetText).performClick();
    ResetPasswordActivity reset = launch(ResetPasswordActivity.class, nextStarted(ResetPasswordActivity.class));
    assertEquals(typed, text(reset, R.id.emailEditText));
    click(reset, R.id.toolbarButton);
    return reset;
  }

  private ForgotPasswordActivity openResetLink(String link) {
    launch(welcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, welcomeActivity.class));
    return launch(ForgotPasswordActivity.class, nextStarted(ForgotPasswordActivity.class));
  }

  private static void choose(Activity screen, String password, String again) {
    type(screen, R.id.password, password);
    type(screen, R.id.newPassword2, again);
    click(screen, R.id.changePasswordButton);
  }

  @Test
  public void forgotPasswordSendsTheResetEmail() {
    String email = newEmail("forgot");
    server.addUser(email, "Secret123!");

    ResetPasswordActivity reset = forgot(email);

    waitFor("the screen to close", reset::isFinishing);
    assertTrue(server.lastMail(email).endsWith("/x/forgot_password/" + server.lastResetToken(email)));
  }

  @Test
  public void forgotPasswordRefusesAMalformedAddressAndSendsNothing() {
    ResetPasswordActivity reset = forgot("someone.example.com");
    assertEquals(reset.getString(R.string.valid_email_address), text(reset, R.id.resetMessage));
    assertNull(server.lastMail("someone.example.com"));
    assertFalse(reset.isFinishing());
  }

  @Test
  public void theResetLinkSetsTheNewPasswordAndSignsIn() throws Exception {
    String email = newEmail("reset");
    server.addUser(email, "Secret123!");
    waitFor("the reset e-mail", forgot(email)::isFinishing);

    ForgotPasswordActivity screen = openResetLink(server.lastMail(email));
    choose(screen, "Better456!", "Better456!");

    nextStarted(NumberActivity.class);
    assertTrue(new AuthPreferences(app).getAuthenticated());
    assertEquals(email, new UserPreferences(app).getUsername());
    assertTrue(passwordWorks(email, "Better456!"));
    assertFalse(passwordWorks(email, "Secret123!"));
  }

  @Test
  public void theResetScreenHoldsToThePasswordRulesAndRefusesAUsedOrExpiredLink() throws Exception {
    String email = newEmail("rules");
    server.addUser(email, "Secret123!");
    waitFor("the reset e-mail", forgot(email)::isFinishing);
    String link = server.lastMail(email);
    ForgotPasswordActivity screen = openResetLink(link);

    String[][] refused = {{"", "", "new_password_required"}, {"Better456!", "", "confirmation_password_required"},
        {"Better456!", "Better457!", "passwords_dont_match"}, {"Bet45!", "Bet45!", "not_valid_password"},
        {"better456!", "better456!", "not_valid_password"}, {"BetterPass", "BetterPass", "not_valid_password"}};
    for (String[] r : refused) {
      choose(screen, r[0], r[1]);
      int message = screen.getResources().getIdentifier(r[2], "string", app.getPackageName());
      assertEquals(r[0], screen.getString(message), text(screen, R.id.resetMessage));
    }
    waitFor("nothing", () -> true);
    assertTrue(passwordWorks(email, "Secret123!"));

    choose(screen, "Better456!", "Better456!");
    nextStarted(NumberActivity.class);
    AuthPreferences.clearAll(app);

    ForgotPasswordActivity used = openResetLink(link);
    choose(used, "Other789!", "Other789!");
    waitFor("the server's refusal", () -> "This password reset link is no longer valid".equals(text(used, R.id.resetMessage)));

    waitFor("another reset e-mail", forgot(email)::isFinishing);
    server.expireLinks(email);
    ForgotPasswordActivity expired = openResetLink(server.lastMail(email));
    choose(expired, "Other789!", "Other789!");
    waitFor("the server's refusal", () -> "This password reset link is no longer valid".equals(text(expired, R.id.resetMessage)));
    assertFalse(new AuthPreferences(app).getAuthenticated());
    assertTrue(passwordWorks(email, "Better456!"));
  }

  @Test
  public void changePasswordWhileSignedIn() throws Exception {
    String email = newEmail("change");
    TestBackend.signIn(app, email);
    UpdatePasswordActivity screen = launch(UpdatePasswordActivity.class, new Intent(app, UpdatePasswordActivity.class));
    type(screen, R.id.oldPassword, "Secret123!");
    type(screen, R.id.newPassword1, "Changed789!");
    type(screen, R.id.newPassword2, "Changed789!");

    click(screen, R.id.changePasswordButton);

    waitFor("the screen to close", screen::isFinishing);
    assertTrue(passwordWorks(email, "Changed789!"));
  }

  @Test
  public void changePasswordRefusesTheSamePasswordWeakOnesAndAWrongCurrentOne() throws Exception {
    String email = newEmail("refuse");
    TestBackend.signIn(app, email);
    UpdatePasswordActivity screen = launch(UpdatePasswordActivity.class, new Intent(app, UpdatePasswordActivity.class));
    String[][] refused = {{"Secret123!", "Secret123!", "Secret123!", "not_new_password"},
        {"Secret123!", "changed789!", "changed789!", "not_valid_password"},
        {"Secret123!", "Changed789!", "Changed780!", "passwords_dont_match"}};
    for (String[] r : refused) {
      type(screen, R.id.oldPassword, r[0]);
      type(screen, R.id.newPassword1, r[1]);
      type(screen, R.id.newPassword2, r[2]);
      click(screen, R.id.changePasswordButton);
      int message = screen.getResources().getIdentifier(r[3], "string", app.getPackageName());
      assertEquals(r[1], screen.getString(message), text(screen, R.id.updatePasswordMessage));
    }

    type(screen, R.id.oldPassword, "Wrong123!");
    type(screen, R.id.newPassword1, "Changed789!");
    type(screen, R.id.newPassword2, "Changed789!");
    click(screen, R.id.changePasswordButton);
    waitFor("the server's refusal", () -> "The current password is not correct".equals(text(screen, R.id.updatePasswordMessage)));
    assertFalse(screen.isFinishing());
    assertTrue(passwordWorks(email, "Secret123!"));
  }
}
