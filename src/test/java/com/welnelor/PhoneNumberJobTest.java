package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.welnelor.account.AuthPreferences;
import com.welnelor.ui.CountryActivity;
import com.welnelor.ui.ImportingActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.NumberActivity;
import com.welnelor.ui.PermissionsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Phone number with its country, and the permissions screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneNumberJobTest extends AccountJobSupport {

  @Test
  public void aNumberInTheChosenCountryIsSavedAndTheImportStarts() throws Exception {
    TestBackend.signIn(app, newEmail("number"));
    NumberActivity number = launch(NumberActivity.class, new Intent(app, NumberActivity.class).putExtra("import", true));
    assertEquals("+1", text(number, R.id.countryCode));

    click(number, R.id.selectCountryButton);
    CountryActivity country = launch(CountryActivity.class, nextStarted(CountryActivity.class));
    ListView common = country.findViewById(R.id.common_countries);
    common.getAdapter().getView(0, null, common).performClick();
    Intent chosen = nextStarted(NumberActivity.class);
    assertEquals("IE", chosen.getStringExtra("country_iso"));
    assertTrue(country.isFinishing());

    NumberActivity irish = launch(NumberActivity.class, chosen);
    assertEquals("+353", text(irish, R.id.countryCode));
    type(irish, R.id.phoneNumberEntry, "087 123 4567");
    click(irish, R.id.enterNumberButton);

    nextStarted(ImportingActivity.class);
    assertEquals("+353871234567", new AuthPreferences(app).getNumber());
    waitFor("the server to take the number", irish::isFinishing);
  }

  @Test
  public void anInvalidNumberIsRefused() throws Exception {
    TestBackend.signIn(app, newEmail("invalid"));
    for (String typed : new String[] {"", "12345", "+1 555 0100", "call me"}) {
      NumberActivity number = launch(NumberActivity.class, new Intent(app, NumberActivity.class));
      type(number, R.id.phoneNumberEntry, typed);
      click(number, R.id.enterNumberButton);
      assertEquals(typed, View.VISIBLE, number.findViewById(R.id.phone_number_error).getVisibility());
    }
    waitFor("nothing", () -> true);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("", new AuthPreferences(app).getNumber());
  }

  private PermissionsActivity askAndGrant(boolean fromLogin) {
    PermissionsActivity screen = launch(PermissionsActivity.class, new Intent(app, PermissionsActivity.class).putExtra("from_login", fromLogin));
    click(screen, R.id.permissionsButton);
    String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
    List<String> list = Arrays.asList(asked);
    assertTrue(list.containsAll(Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)));
    shadowOf(app).grantPermissions(asked);
    int[] granted = new int[asked.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    screen.onRequestPermissionsResult(6, asked, granted);
    assertFalse(PermissionsActivity.lacksPhonePermissions(app));
    return screen;
  }

  @Test
  public void permissionsAreAskedForThenTheScreenRoutesOn() throws Exception {
    TestBackend.signIn(app, newEmail("permissions"));
    assertTrue(PermissionsActivity.lacksPhonePermissions(app));
    askAndGrant(false);
    assertTrue(nextStarted(NumberActivity.class).getBooleanExtra("import", false));

    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+353871234567");
    PermissionsActivity fromLogin = askAndGrant(true);
    started(MainActivity.class);
    assertEquals("+353871234567", new AuthPreferences(app).getNumber());
    waitFor("the server to take the number", fromLogin::isFinishing);
  }
}
