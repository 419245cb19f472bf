package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.AccountActivity;
import com.welnelor.ui.fragments.SignOutDialog;
import com.welnelor.ui.welcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Profile: name, photo and number on AccountActivity, and signing out, through SignOutDialog when work is pending. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobTest extends AccountJobSupport {

  private AccountActivity signedInProfile(String email) throws Exception {
    TestBackend.signIn(app, email);
    return launch(AccountActivity.class, new Intent(app, AccountActivity.class));
  }

  @Test
  public void nameAndNumberAreSaved() throws Exception {
    String email = newEmail("profile");
    AccountActivity profile = signedInProfile(email);
    assertEquals(email, text(profile, R.id.account_email));
    type(profile, R.id.account_full_name, "Ada Lovelace");
    type(profile, R.id.account_number, "+353871234567");

    click(profile, R.id.toolbarButton);

    assertTrue(profile.isFinishing());
    waitFor("the name on the server", () -> "Ada Lovelace".equals(server.user(email).get("name")));
    assertEquals("Ada", server.user(email).get("firstname"));
    assertEquals("Ada Lovelace", new UserPreferences(app).getName());
    assertEquals("+353871234567", new AuthPreferences(app).getNumber());
  }

  @Test
  public void aChangedNumberThatFailsTheCheckIsNotSaved() throws Exception {
    AccountActivity profile = signedInProfile(newEmail("badnumber"));
    String before = new AuthPreferences(app).getNumber();
    type(profile, R.id.account_number, "0871 23ab");

    click(profile, R.id.toolbarButton);

    assertEquals(before, new AuthPreferences(app).getNumber());
  }

  @Test
  public void aChosenPhotoIsUploadedAndItsThumbnailKept() throws Exception {
    AccountActivity profile = signedInProfile(newEmail("photo"));
    Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.BLUE);
    File file = new File(app.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    click(profile, R.id.photoLayout);
    Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

    waitFor("the server's thumbnail", () -> decodedWidth() == 200);
    assertEquals(profile.getString(R.string.account_saved), text(profile, R.id.account_message));
  }

  private int decodedWidth() {
    byte[] bytes = Base64.decode(new UserPreferences(app).getProfilePicture(), 0);
    Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    return stored == null ? -1 : stored.getWidth();
  }

  @Test
  public void signOutWithNothingPendingGoesStraightToTheWelcomeScreen() throws Exception {
    AccountActivity profile = signedInProfile(newEmail("signout"));

    click(profile, R.id.signoutButton);

    nextStarted(welcomeActivity.class);
    assertFalse(new AuthPreferences(app).getAuthenticated());
    assertEquals("", new AuthPreferences(app).getToken());
    assertEquals("", new UserPreferences(app).getUsername());
  }

  @Test
  public void signOutWithPendingWorkAsksFirstThenClearsIt() throws Exception {
    AccountActivity profile = signedInProfile(newEmail("pending"));
    new CallRepository(app).queueRating("a-call", 4);
    assertTrue(TransactionLogHelper.getInstance(app).hasPendingWork());

    click(profile, R.id.signoutButton);
    waitFor("the dialog", () -> profile.getSupportFragmentManager().findFragmentByTag("SignOutDialogFragment") != null);
    SignOutDialog dialog = (SignOutDialog) profile.getSupportFragmentManager().findFragmentByTag("SignOutDialogFragment");
    assertTrue(new AuthPreferences(app).getAuthenticated());
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    nextStarted(welcomeActivity.class);
    assertFalse(new AuthPreferences(app).getAuthenticated());
    assertFalse(TransactionLogHelper.getInstance(app).hasPendingWork());
  }
}
