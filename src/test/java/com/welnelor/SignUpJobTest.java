package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.AccountCreationActivity;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.NewAccountLandingActivity;
import com.welnelor.ui.PermissionsActivity;
import com.welnelor.ui.welcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sign-up from the welcome pager, and account creation with its password rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpJobTest extends AccountJobSupport {

  private welcomeActivity submit(String email) {
    welcomeActivity welcome = launch(welcomeActivity.class, new Intent(app, welcomeActivity.class));
    type(welcome, R.id.usernameField, email);
    ((TextView) welcome.findViewById(R.id.usernameField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    return welcome;
  }

  @Test
  public void signUpFromTheWelcomePagerStoresTheSessionAndGoesOnToPermissions() {
    String email = newEmail("signup");
    welcomeActivity welcome = submit(email);

    Intent next = nextStarted(PermissionsActivity.class);
    assertFalse(next.getBooleanExtra("from_login", true));
    assertTrue(welcome.isFinishing());
    AuthPreferences auth = new AuthPreferences(app);
    assertTrue(auth.getAuthenticated());
    assertFalse(auth.getToken().isEmpty());
    assertEquals(email, new UserPreferences(app).getUsername());
    assertFalse(new UserPreferences(app).getEmailVerified());
    assertTrue(server.lastMail(email).contains("/validate_user/"));
  }

  @Test
  public void signUpWithAnExistingAccountOpensSignInWithTheAddress() {
    String email = newEmail("existing");
    server.addUser(email, "Secret123!");
    server.verify(email);

    submit(email);

    Intent next = nextStarted(LoginActivity.class);
    assertEquals(email, next.getStringExtra("username"));
    assertTrue(next.getBooleanExtra("isLogin", false));
    assertFalse(new AuthPreferences(app).getAuthenticated());
  }

  @Test
  public void signUpWithAnUnverifiedAccountAsksToCheckTheMail() {
    String email = newEmail("unverified");
    server.addUser(email, "Secret123!");

    submit(email);

    nextStarted(NewAccountLandingActivity.class);
    assertFalse(new AuthPreferences(app).getAuthenticated());
    assertTrue(server.lastMail(email).contains("/validate_user/"));
  }

  @Test
  public void anEmptyOrMalformedAddressShowsTheErrorAndSendsNothing() {
    for (String email : new String[] {"", "not-an-address", "two@@example.com"}) {
      welcomeActivity welcome = submit(email);
      waitFor("nothing", () -> true);
      TextView error = welcome.findViewById(R.id.errorMessage);
      assertEquals(View.VISIBLE, error.getVisibility());
      assertEquals(welcome.getString(R.string.valid_email_address), error.getText().toString());
      assertNull(shadowOf(app).getNextStartedActivity());
      assertFalse(welcome.isFinishing());
    }
    assertFalse(new AuthPreferences(app).getAuthenticated());
  }

  @Test
  public void accountCreationSendsAPasswordThatMeetsTheRules() {
    String email = newEmail("create");
    AccountCreationActivity create = launch(AccountCreationActivity.class,
        new Intent(app, AccountCreationActivity.class).putExtra("username", email).putExtra("signupTrackingID", 7L));

    for (String weak : new String[] {"Abc1!", "abcdefg1", "ABCDEFG1", "Abcdefgh"}) {
      type(create, R.id.accountCreatePassword, weak);
      click(create, R.id.submit);
      assertEquals(weak, create.getString(R.string.not_valid_new_password), text(create, R.id.accountCreationMessage));
    }
    waitFor("nothing", () -> true);
    assertNull(shadowOf(app).getNextStartedActivity());

    type(create, R.id.accountCreatePassword, "Abcdefg1");
    click(create, R.id.submit);

    nextStarted(PermissionsActivity.class);
    assertTrue(new AuthPreferences(app).getAuthenticated());
    assertEquals(email, new UserPreferences(app).getUsername());
  }
}
