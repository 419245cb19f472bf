package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.PermissionsActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sign-in with e-mail and password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobTest extends AccountJobSupport {

  private LoginActivity signIn(String email, String password) {
    LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
    type(login, R.id.usernameField, email);
    type(login, R.id.passwordField, password);
    click(login, R.id.toolbarButton);
    return login;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void signInStoresTheAccountAndGoesOnToPermissions() throws Exception {
    String email = newEmail("signin");
    server.addUser(email, "Secret123!");
    server.setPaid(email, true);
    server.completeCrmOAuth(email, "crm-person");
    server.addCredits(email, 3);

    signIn(" " + email + " ", "Secret123!");

    assertTrue(nextStarted(PermissionsActivity.class).getBooleanExtra("from_login", false));
    AuthPreferences auth = new AuthPreferences(app);
    assertTrue(auth.getAuthenticated());
    assertFalse(auth.getToken().isEmpty());
    assertEquals(email, new UserPreferences(app).getUsername());
    Map<String, Object> notifications = (Map<String, Object>) ((Map<String, Object>) server.user(email).get("preferences")).get("notifications");
    assertEquals(notifications, app.getSharedPreferences("Notifications", 0).getAll());
    assertEquals(3, (int) new AppPreferences(app).getTranscriptionCredits());
    assertTrue(new AppPreferences(app).getFeatures().getJSONObject("zoho").getLong("expire_date") > System.currentTimeMillis());
    ConnectorPreferences connector = new ConnectorPreferences(app);
    assertEquals("zoho2", connector.getType());
    assertEquals("crm-person", connector.getUsername());
  }

  @Test
  public void aWrongPasswordOrAnEmptyFieldShowsWhyAndSignsNobodyIn() {
    String email = newEmail("wrong");
    server.addUser(email, "Secret123!");

    LoginActivity wrong = signIn(email, "Secret123?");
    String failed = wrong.getString(R.string.login_failed_incorrect_username_or_password);
    waitFor("the failure text", () -> failed.equals(text(wrong, R.id.loginMessages)));

    LoginActivity login = signIn("  ", "Secret123!");
    assertEquals(login.getString(R.string.please_enter_your_username), text(login, R.id.loginMessages));
    login = signIn(email, "");
    assertEquals(login.getString(R.string.please_enter_your_password), text(login, R.id.loginMessages));

    assertFalse(new AuthPreferences(app).getAuthenticated());
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
