package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.DeviceContacts;
import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.ui.connectors.ContactSearchTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The keypad tab: digits, contact search as you type, dialling after the permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class KeypadJobTest {
  private MainActivity main;

  @Before
  public void keypad() throws Exception {
    signIn("keypad@example.com");
    DeviceContacts contacts = DeviceContacts.install();
    contacts.add("Anne Cole", "+1 555-012-3456", false);
    contacts.add("Bob Marsh", "+15559876543", false);
    contacts.add("Dan Moe", "020 7946 0000", false);
    call("c1", "Bob Marsh", "+15559876543", "IN", "ANSWERED", System.currentTimeMillis());
    shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    main = main();
    tab(main, R.id.menu_keypad);
    settle(300);
  }

  private ListView results() {
    return main.findViewById(R.id.contactsList);
  }

  /** The name lines shown in the contact results, without their highlight mark-up. */
  private List<String> names() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < rows(results()); i++) {
      names.add(((TextView) row(results(), i).findViewById(R.id.contactName)).getText().toString());
    }
    return names;
  }

  private void press(int... buttons) {
    for (int id : buttons) {
      main.findViewById(id).performClick();
    }
  }

  @Test
  public void typedDigitsFindTheContactAndDialItAfterPermission() throws Exception {
    // On opening, the keypad lists recent callers found in the contacts
    waitFor(() -> names().equals(List.of("Bob Marsh")));

    // 2-6-6-3 spells "Anne"; the list follows after the typing pause
    press(R.id.buttonTwo, R.id.buttonSix, R.id.buttonSix, R.id.buttonThree, R.id.buttonNine, R.id.buttonBack);
    TextView entry = main.findViewById(R.id.phoneNumberEntry);
    assertEquals("2663", entry.getText().toString());
    waitFor(() -> names().equals(List.of("Anne Cole")));
    StartTest.screenshot(main, "j15_keypad");

    // Picking the contact puts its number in the entry
    ListView list = results();
    list.performItemClick(row(list, 0), 0, 0);
    assertEquals("+15550123456", entry.getText().toString());

    // Dial asks for the phone permissions first, then calls once they are granted
    press(R.id.buttonDial);
    ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
    assertEquals(2, asked.requestCode);
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(main).getAction()); // no call yet
    shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
    main.onRequestPermissionsResult(2, asked.requestedPermissions, granted(asked.requestedPermissions));
    Intent call = nextStarted(main);
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:+15550123456", call.getData().toString());
  }

  @Test
  public void t9MatchesNameLettersOrNumberDigits() throws Exception {
    waitFor(() -> rows(results()) == 1);
    String[][] cases = {
        {"26", "Anne Cole|Bob Marsh|Dan Moe"}, // [abc][mno]: An(ne), Bo(b), (D)an
        {"6277", "Bob Marsh"},                 // Mars(h)
        {"7946", "Dan Moe"},                   // digits of the number, across its spaces
        {"+1555987", "Bob Marsh"},             // "+" kept for the number match
        {"0123", "Anne Cole"},                 // number digits across dashes
        {"999", ""},
    };
    for (String[] c : cases) {
      new ContactSearchTask(main, c[0]).execute();
      String expected = c[1];
      waitFor(() -> String.join("|", names()).equals(expected));
    }
  }

  private static int[] granted(String[] permissions) {
    int[] result = new int[permissions.length];
    java.util.Arrays.fill(result, PackageManager.PERMISSION_GRANTED);
    return result;
  }
}
