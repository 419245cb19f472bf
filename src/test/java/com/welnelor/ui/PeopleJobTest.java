package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.DeviceContacts;
import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.sync.transaction.TransactionRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The people tab: contacts and groups, their search, add contact, add group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PeopleJobTest {
  private MainActivity main;
  private long anne;

  @Before
  public void people() throws Exception {
    signIn("people@example.com");
    DeviceContacts contacts = DeviceContacts.install();
    anne = contacts.add("Anne Cole", "+15550123456", false);
    contacts.add("Bob Marsh", "+15559876543", true);
    contacts.add("Dan Moe", "+442079460000", false);
    group("g-sales", "Sales Team North", "people@example.com", "mate@example.com");
    group("g-ops", "Ops", "people@example.com", "ops@example.com");
    group("g-dan", "", "people@example.com", "dan@example.com");
    shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    main = main();
    tab(main, R.id.menu_people);
  }

  /** Texts of the given view id in each row of the list. */
  private static List<String> texts(ListView list, int id) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < rows(list); i++) {
      texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
    }
    return texts;
  }

  private List<String> contacts() {
    return texts(main.findViewById(R.id.people_contacts_list), R.id.contactName);
  }

  private List<String> groups() {
    return texts(main.findViewById(R.id.people_groups_list), R.id.menu_items_text_large);
  }

  private void type(String text) throws InterruptedException {
    ((EditText) main.findViewById(R.id.peopleSearchText)).setText(text);
    settle(800);
  }

  @Test
  public void contactsAndGroupsListSearchOpenAndAdd() throws Exception {
    // Contacts tab: starred first, then by name; a contact opens its page
    waitFor(() -> contacts().equals(List.of("Bob Marsh", "Anne Cole", "Dan Moe")));
    ListView contactList = main.findViewById(R.id.people_contacts_list);
    row(contactList, 1).performClick();
    Intent contact = nextStarted(main);
    assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
    assertEquals(String.valueOf(anne), contact.getStringExtra("contact_id"));

    type("an");
    waitFor(() -> contacts().equals(List.of("Anne Cole", "Dan Moe")));

    main.findViewById(R.id.toolbarButton).performClick();
    Intent add = nextStarted(main);
    assertEquals(Intent.ACTION_INSERT, add.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_TYPE, add.getType());

    // Groups tab: named groups; a group opens its details; the search narrows the list
    main.findViewById(R.id.groupsTabLabel).performClick();
    waitFor(() -> groups().equals(List.of("Ops", "Sales Team North")));
    row(main.findViewById(R.id.people_groups_list), 1).performClick();
    Intent details = nextStarted(main);
    assertEquals(GroupDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("g-sales", details.getStringExtra("group_client_id"));

    type("sales");
    waitFor(() -> groups().equals(List.of("Sales Team North")));
    StartTest.screenshot(main, "j16_people_groups");
    type("");
    waitFor(() -> groups().equals(List.of("Ops", "Sales Team North")));

    // Add group: EditGroupActivity creates it (cache and outbox) and comes back to the people groups
    main.findViewById(R.id.toolbarButton).performClick();
    Intent create = nextStarted(main);
    assertEquals(EditGroupActivity.class.getName(), create.getComponent().getClassName());
    EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, create).setup().get();
    ((EditText) edit.findViewById(R.id.groupNameEditText)).setText("Support");
    EditText member = edit.findViewById(R.id.memberSearchEditText);
    member.setText("sue@example.com");
    member.onEditorAction(EditorInfo.IME_ACTION_DONE);
    edit.findViewById(R.id.toolbarButton).performClick();
    assertTrue(new GroupRepository(app()).getGroupId(clientIdOf("Support")) > 0);
    TransactionRecord sent = last();
    assertEquals("createGroup", sent.action);
    assertTrue(sent.transactionDetails.contains("sue@example.com"));

    Intent back = nextStarted(edit);
    MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
    main = again;
    waitFor(() -> main.findViewById(R.id.people_groups_list) != null
        && groups().equals(List.of("Ops", "Sales Team North", "Support")));
  }

  private static String clientIdOf(String groupName) {
    android.database.Cursor c = new GroupRepository(app()).searchGroupsByName(groupName);
    c.moveToFirst();
    String id = c.getString(c.getColumnIndex("client_id"));
    c.close();
    return id;
  }

  private static TransactionRecord last() {
    List<TransactionRecord> pending = TransactionLogHelper.getInstance(app()).getPendingTransactions();
    return pending.get(pending.size() - 1);
  }
}
