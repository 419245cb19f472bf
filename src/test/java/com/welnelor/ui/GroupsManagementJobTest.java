package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;


/**
 * Group management (GroupsActivity: list, edit, delete) and the filter screens (FilterActivity,
 * FilterPeopleActivity). No screen of the app starts these activities, so they are opened as Android opens
 * a declared activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class GroupsManagementJobTest {
  private final long now = System.currentTimeMillis();

  @Before
  public void groups() throws Exception {
    signIn("groups@example.com");
    group("g-sales", "Sales", "groups@example.com", "mate@example.com", "boss@example.com");
    group("g-ops", "Ops", "groups@example.com", "ops@example.com");
    group("g-dan", "", "groups@example.com", "dan@example.com");
    call("mine", "Ann Lee", "+15550100001", "IN", "ANSWERED", now - HOUR);
    call("shared", "Bob Day", "+15550100002", "OUT", "ANSWERED", now - 2 * HOUR);
    shareCall("shared", "g-sales");
  }

  private static List<String> names(ListView list) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < rows(list); i++) {
      names.add(((TextView) row(list, i).findViewById(R.id.nameTextView)).getText().toString());
    }
    return names;
  }

  private static TransactionRecord lastSent() {
    List<TransactionRecord> pending = TransactionLogHelper.getInstance(app()).getPendingTransactions();
    return pending.get(pending.size() - 1);
  }

  @Test
  public void groupsAreListedEditedAndDeleted() throws Exception {
    GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
    ListView list = groups.findViewById(R.id.groupsListView);
    waitFor(() -> names(list).equals(List.of("Ops", "Sales"))); // named groups, by name
    assertEquals("3", ((TextView) row(list, 1).findViewById(R.id.memberCountView)).getText().toString());
    StartTest.screenshot(groups, "j20_groups");

    // Edit: the row opens the group editor; a rename comes back and the list shows it
    row(list, 0).performClick();
    Intent edit = nextStarted(groups);
    assertEquals("g-ops", edit.getStringExtra("group_client_id"));
    EditGroupActivity editor = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().get();
    ((EditText) editor.findViewById(R.id.groupNameEditText)).setText("Operations");
    editor.findViewById(R.id.toolbarButton).performClick();
    assertEquals("updateGroup", lastSent().action);
    shadowOf(groups).receiveResult(edit, shadowOf(editor).getResultCode(), null);
    waitFor(() -> names(list).equals(List.of("Operations", "Sales")));

    // Delete: the trash icon asks first; yes removes the group, its calls and members, and tells the server
    row(list, 1).findViewById(R.id.trashImageView).performClick();
    Dialog confirm = ShadowDialog.getLatestDialog();
    ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> names(list).equals(List.of("Operations")));
    assertEquals(0L, (long) new GroupRepository(app()).getGroupId("g-sales"));
    assertEquals("deleteGroup", lastSent().action);
    assertTrue(lastSent().transactionDetails.contains("g-sales"));
  }

  @Test
  public void filterScreensListGroupsAndPeopleAndFilterTheCallList() throws Exception {
    FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
    LinearLayout top = filter.findViewById(R.id.topGroupsLayout);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < top.getChildCount(); i++) {
      shown.add(((TextView) top.getChildAt(i).findViewById(R.id.groupNameText)).getText().toString());
    }
    assertEquals(List.of("Ops", "Sales"), shown);

    // Individuals -> FilterPeopleActivity: the user's groups with the most calls first; a one-person group
    // shows the person
    filter.individualFilter(null);
    Intent people = nextStarted(filter);
    FilterPeopleActivity peopleScreen = Robolectric.buildActivity(FilterPeopleActivity.class, people).setup().get();
    LinearLayout topPeople = peopleScreen.findViewById(R.id.topPeopleLayout);
    assertEquals("Sales", ((TextView) topPeople.getChildAt(0).findViewById(R.id.groupNameText)).getText().toString());
    assertEquals(3, topPeople.getChildCount());
    List<String> names = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      names.add(((TextView) topPeople.getChildAt(i).findViewById(R.id.groupNameText)).getText().toString());
    }
    assertTrue(names.contains("dan@example.com"));

    // "Just you": the main screen lists only the calls shared with no group
    filter.youFilter(null);
    Intent you = nextStarted(filter);
    assertTrue(filter.isFinishing());
    assertEquals(List.of("mine"), callsShownBy(you));

    // Clear filter: all calls again
    FilterActivity again = Robolectric.buildActivity(FilterActivity.class).setup().get();
    again.clearFilter(null);
    Intent all = nextStarted(again);
    assertNull(all.getStringExtra("Where"));
    assertEquals(List.of("mine", "shared"), callsShownBy(all));
  }

  private static List<String> callsShownBy(Intent intent) throws InterruptedException {
    new com.welnelor.sync.SyncPreferences(app()).setCount("CacheSyncCalls", -1);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    settle(500);
    return callIds(main.findViewById(R.id.callListView));
  }
}
