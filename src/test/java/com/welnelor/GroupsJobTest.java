package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.database.TransactionLogHelper;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.sync.transaction.TransactionRecord;
import com.welnelor.ui.EditGroupActivity;
import com.welnelor.ui.GroupDetailsActivity;
import com.welnelor.ui.MainActivity;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Groups made, renamed, re-membered, left and deleted from the people screen's group list (EditGroupActivity,
 * GroupDetailsActivity), through the cache, the outbox and the sync, and as another member sees them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsJobTest {
  Application app;

  @Before
  public void setUp() throws Exception {
    app = CallJobSupport.reset();
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
  }

  /** The people screen's groups tab of a main screen opened with these extras (null: the app's start). */
  static ListView groupsTab(Intent intent) throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    CallJobSupport.main = main;
    if (intent == null) {
      main.peopleMenuClick(null);
      CallJobSupport.idle();
      main.findViewById(R.id.groupsTabLabel).performClick();
    }
    CallJobSupport.waitFor(() -> main.findViewById(R.id.people_groups_list) != null // loaded: a list, or none to show
        && (((ListView) main.findViewById(R.id.people_groups_list)).getAdapter() != null
        || main.findViewById(R.id.people_groups_list).getVisibility() == View.GONE));
    return main.findViewById(R.id.people_groups_list);
  }

  /** The group's row in the list tapped: the details screen it opens. */
  static GroupDetailsActivity openGroup(ListView list, String name) {
    while (shadowOf(CallJobSupport.main).getNextStartedActivity() != null) { }
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Cursor row = (Cursor) list.getAdapter().getItem(i);
      if (name.equals(row.getString(row.getColumnIndex("name")))) list.getAdapter().getView(i, null, list).performClick();
    }
    Intent open = shadowOf(CallJobSupport.main).getNextStartedActivity();
    return Robolectric.buildActivity(GroupDetailsActivity.class, open).setup().get();
  }

  /** "+ group" on the groups tab: the EditGroupActivity it opens. */
  static EditGroupActivity addGroup() {
    View tab = CallJobSupport.main.findViewById(R.id.groupsTabLabel);
    View toolbar = null;
    for (View v = tab; toolbar == null; v = (View) v.getParent()) toolbar = v.findViewById(R.id.toolbarButton);
    while (shadowOf(CallJobSupport.main).getNextStartedActivity() != null) { }
    toolbar.performClick();
    return Robolectric.buildActivity(EditGroupActivity.class, shadowOf(CallJobSupport.main).getNextStartedActivity()).setup().get();
  }

  static void addMember(EditGroupActivity edit, String email) {
    EditText search = edit.findViewById(R.id.memberSearchEditText);
    search.setText(email);
    search.onEditorAction(EditorInfo.IME_ACTION_DONE);
  }

  static void removeMember(EditGroupActivity edit, String email) {
    LinearLayout rows = edit.findViewById(R.id.groupMembersLayout);
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i);
      if (email.contentEquals(((TextView) row.findViewById(R.id.usernameTextView)).getText())
          || email.contentEquals(((TextView) row.findViewById(R.id.nameTextView)).getText())) {
        row.findViewById(R.id.iconImageView).performClick();
        return;
      }
    }
    throw new AssertionError(email + " is not listed");
  }

  /** Done on the editor; it returns to a new main screen on the groups tab, as the app does. */
  static ListView done(EditGroupActivity edit) throws Exception {
    edit.findViewById(R.id.toolbarButton).performClick();
    return groupsTab(shadowOf(edit).getNextStartedActivity());
  }

  static List<String> outbox(Application app) {
    List<String> actions = new ArrayList<>();
    for (TransactionRecord t : TransactionLogHelper.getInstance(app).getPendingTransactions()) actions.add(t.action);
    return actions;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> serverGroup(String email) {
    List<Object> groups = CallJobSupport.server().documents(email).get("groups");
    return groups.isEmpty() ? null : (Map<String, Object>) groups.get(0);
  }

  static List<String> members(Map<String, Object> group) {
    List<String> usernames = new ArrayList<>();
    for (Object u : (List<?>) group.get("users")) usernames.add((String) ((Map<?, ?>) u).get("username"));
    return usernames;
  }

  /** A transaction sent from another device of the user with this token, speaking the app's protocol. */
  static void fromOtherDevice(String token, String type, String action, JSONObject details) throws Exception {
    JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8"));
    IO.Options options = new IO.Options();
    options.forceNew = true;
    Socket socket = IO.socket("http://127.0.0.1:" + config.getJSONObject("socketio").getString("port") + "/private", options);
    CountDownLatch signedIn = new CountDownLatch(1), answered = new CountDownLatch(1);
    socket.on("authenticated", args -> signedIn.countDown());
    socket.on(Socket.EVENT_CONNECT, args -> {
      try {
        socket.emit("authenticate", new JSONObject().put("token", token));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    socket.connect();
    assertTrue(signedIn.await(10, TimeUnit.SECONDS));
    socket.emit("addTransaction", new JSONObject().put("id", 1).put("device_id", "other-" + System.nanoTime()).put("type", type)
        .put("action", action).put("call_id", "").put("transaction_details", details.toString()), (Ack) args -> answered.countDown());
    assertTrue(answered.await(10, TimeUnit.SECONDS));
    socket.disconnect();
  }

  /**
   * A group deleted by its creator (on another of her devices) leaves nothing of it on a member's phone: the
   * sync's deleteGroup takes the group's member rows too, which the cache keys by the group's local id.
   */
  @Test
  public void groupDeletedElsewhereLeavesNoMembersBehind() throws Exception {
    String b = CallJobSupport.newUser("dan");
    String a = CallJobSupport.signIn("eve");
    String annToken = CallJobSupport.token;
    String groupId = new GroupRepository(app).createGroupWithMembers("Ops", Map.of(a, "Eve", b, "Dan"));
    CallJobSupport.sync();

    CallJobSupport.switchTo(b);
    CallJobSupport.sync();
    GroupRepository groups = new GroupRepository(app);
    long local = groups.getGroupId(groupId);
    assertEquals(2, groups.getGroupMembers(local).getCount());

    fromOtherDevice(annToken, "group", "deleteGroup", new JSONObject().put("group", new JSONObject().put("client_id", groupId)));
    CallJobSupport.sync();
    assertEquals(0L, (long) groups.getGroupId(groupId));
    assertEquals(0, groups.getGroupMembers(local).getCount());
    assertEquals(0, groups.searchGroupMembers("eve", Map.of()).getCount());
  }

  @Test
  public void createEditSeenAndLeftByAMemberThenDeleted() throws Exception {
    String b = CallJobSupport.newUser("bob"), c = CallJobSupport.newUser("cat");
    String a = CallJobSupport.signIn("ann");
    String call = CallJobSupport.addCall("+441632960020", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60000, 20);

    // Create "Sales" with Bob.
    groupsTab(null);
    EditGroupActivity create = addGroup();
    ((EditText) create.findViewById(R.id.groupNameEditText)).setText("Sales");
    addMember(create, b);
    ListView list = done(create);
    assertEquals(1, list.getAdapter().getCount());
    assertTrue(outbox(app).contains("createGroup"));
    CallJobSupport.sync();
    assertEquals("Sales", serverGroup(b).get("name"));

    // Rename to "Sales EU", add Cat, remove Bob; share the call with the group.
    GroupDetailsActivity details = openGroup(list, "Sales");
    String groupId = details.getIntent().getStringExtra("group_client_id");
    details.findViewById(R.id.flagImageView).performClick(); // the creator's edit icon
    EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    EditText name = edit.findViewById(R.id.groupNameEditText);
    assertEquals("Sales", name.getText().toString());
    name.setText("Sales EU");
    addMember(edit, c);
    removeMember(edit, b);
    list = done(edit);
    GroupRepository groups = new GroupRepository(app);
    assertEquals("Sales EU", groups.getGroupName(groups.getGroupId(groupId)));
    assertEquals(List.of("groupRemoveUser", "groupInviteUser", "updateGroup"), outbox(app));
    groups.sendSetCallGroup(call, groupId, "Sales EU");
    CallJobSupport.sync();
    assertEquals("Sales EU", serverGroup(c).get("name"));
    assertEquals(List.of(a, c), members(serverGroup(c)));
    assertNull(serverGroup(b));

    // Cat, on her phone: the group, its members and call; she may leave it but not edit it.
    CallJobSupport.switchTo(c);
    CallJobSupport.sync();
    details = openGroup(groupsTab(null), "Sales EU");
    assertEquals(1, ((LinearLayout) details.findViewById(R.id.group_call_list)).getChildCount());
    details.findViewById(R.id.group_member_button).performClick();
    assertEquals(2, ((ListView) details.findViewById(R.id.group_members_list)).getAdapter().getCount());
    while (shadowOf(app).getNextStartedActivity() != null) { }
    details.findViewById(R.id.flagImageView).performClick();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.leave_this_group), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    CallJobSupport.idle();
    assertEquals(0L, (long) new GroupRepository(app).getGroupId(groupId));
    CallJobSupport.sync();
    assertEquals(List.of(a), members(serverGroup(a)));

    // Ann deletes it.
    CallJobSupport.switchTo(a);
    CallJobSupport.sync();
    details = openGroup(groupsTab(null), "Sales EU");
    while (shadowOf(app).getNextStartedActivity() != null) { }
    details.findViewById(R.id.flagImageView).performClick();
    edit = Robolectric.buildActivity(EditGroupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    edit.findViewById(R.id.deleteGroupButton).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    CallJobSupport.idle();
    assertEquals(0L, (long) new GroupRepository(app).getGroupId(groupId));
    assertEquals(List.of("deleteGroup"), outbox(app));
    CallJobSupport.sync();
    assertNull(serverGroup(a));
  }
}
