package com.welnelor.calljobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.TestBackend;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.sync.transaction.TransactionRecord;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.EditGroupActivity;
import com.welnelor.ui.ShareActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sharing a call with a new group, by quick share and group search, and unsharing, as the other member sees it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobTest extends CallJobBase {

  @Test
  public void shareWithANewGroupQuickShareSearchAndUnshare() throws Exception {
    String ann = email("ann"), bob = email("bob");
    TestBackend.get().addUser(bob, "Secret123!");
    signIn(ann);
    sync();
    long now = System.currentTimeMillis();
    String first = addCall("+15551230011", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30);
    String second = addCall("+15551230012", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 30);
    String third = addCall("+15551230013", CallLog.Calls.INCOMING_TYPE, now - 1_800_000, 30);
    sync();

    // Share the older call: "Share call", a new group "Team" typed in the share search, bob added by e-mail.
    CallDetailsActivity details = openFromCallList(2);
    details.findViewById(R.id.shareCallButton).performClick();
    ShareActivity share = next(details, ShareActivity.class);
    ((EditText) share.findViewById(R.id.shareWithEditText)).setText("Team");
    share.findViewById(R.id.createGroupTextView).performClick();
    EditGroupActivity edit = next(share, EditGroupActivity.class);
    assertEquals("Team", ((EditText) edit.findViewById(R.id.groupNameEditText)).getText().toString());
    EditText member = edit.findViewById(R.id.memberSearchEditText);
    member.setText(bob);
    member.onEditorAction(EditorInfo.IME_ACTION_DONE);
    edit.findViewById(R.id.toolbarButton).performClick();
    assertTrue(edit.isFinishing());
    shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), null);
    assertTrue(share.isFinishing());
    shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, shadowOf(share).getResultCode(), null);
    idle();
    StartTest.screenshot(details, "shared-call");
    assertEquals("Team", ((TextView) details.findViewById(R.id.groupNameTextView)).getText().toString());
    assertEquals(List.of("group/createGroup", "group/setCallGroup"), outbox());

    // The second call by the group search on the share screen.
    details = openFromCallList(1);
    details.findViewById(R.id.shareCallButton).performClick();
    share = next(details, ShareActivity.class);
    ((EditText) share.findViewById(R.id.shareWithEditText)).setText("tea");
    ListView matches = share.findViewById(R.id.groupSearchMatchesListView);
    waitFor(() -> matches.getAdapter() != null && matches.getVisibility() == View.VISIBLE);
    matches.getAdapter().getView(0, null, matches).performClick();
    assertTrue(share.isFinishing());

    // The third call by the top group on its share tab.
    details = openFromCallList(0);
    LinearLayout topGroups = details.findViewById(R.id.topGroupsLayout);
    assertEquals("Team", ((TextView) topGroups.getChildAt(1).findViewById(R.id.groupNameText)).getText().toString());
    topGroups.getChildAt(1).performClick();
    assertEquals("Team", ((TextView) details.findViewById(R.id.groupNameTextView)).getText().toString());

    // Unshare the first call again.
    details = openFromCallList(2);
    details.findViewById(R.id.unshareIconContainer).performClick();
    assertEquals(View.VISIBLE, details.findViewById(R.id.shareCallButton).getVisibility());

    sync();
    assertEquals(List.of(), outbox());
    switchUser(bob);
    sync();
    assertEquals(List.of("client_id=" + third + " group_name=Team", "client_id=" + second + " group_name=Team"),
        rows(CacheDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT a.client_id, g.name AS group_name FROM calls a"
            + " JOIN calls_groups c ON a._id = c.call_id JOIN groups g ON c.group_id = g._id ORDER BY a.start_at DESC", null), "client_id", "group_name"));
  }

  /**
   * An e-mail invite shares with a two-person group, made once per address, which the share screen then offers as a
   * quick share under the person's name; an invalid or own address is refused.
   */
  @Test
  public void shareByEmailInvite() throws Exception {
    String ann = email("ann"), cid = email("cid");
    TestBackend.get().addUser(cid, "Secret123!");
    signIn(ann);
    sync();
    String first = addCall("+15551230021", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3_600_000, 30);
    String second = addCall("+15551230022", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 1_800_000, 30);
    String third = addCall("+15551230023", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 900_000, 30);

    ShareActivity share = shareScreen(first);
    TextView error = share.findViewById(R.id.errorMessageTextView);
    for (String refused : new String[] {"not-an-address", ann}) {
      ((EditText) share.findViewById(R.id.shareWithEditText)).setText(refused);
      share.findViewById(R.id.addImageView).performClick();
      assertEquals(View.VISIBLE, error.getVisibility());
      assertTrue(!share.isFinishing());
    }
    assertEquals(share.getString(R.string.you_cannot_share_a_call_with_your_own_account), error.getText().toString());
    ((EditText) share.findViewById(R.id.shareWithEditText)).setText(cid);
    share.findViewById(R.id.addImageView).performClick();
    assertTrue(share.isFinishing());
    sync();
    share = shareScreen(second);
    ((EditText) share.findViewById(R.id.shareWithEditText)).setText(cid);
    share.findViewById(R.id.addImageView).performClick();
    assertEquals(List.of("group/setCallGroup"), outbox());
    share = shareScreen(third);
    View quick = ((LinearLayout) share.findViewById(R.id.topGroupsLayout)).getChildAt(1);
    assertEquals(cid, ((TextView) quick.findViewById(R.id.groupNameText)).getText().toString());
    quick.performClick();
    assertTrue(share.isFinishing());
    sync();

    switchUser(cid);
    sync();
    assertEquals(List.of("client_id=" + third + " members=2", "client_id=" + second + " members=2", "client_id=" + first + " members=2"),
        rows(CacheDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT a.client_id, (SELECT COUNT(*) FROM group_members m"
            + " WHERE m.group_id = c.group_id) AS members FROM calls a JOIN calls_groups c ON a._id = c.call_id ORDER BY a.start_at DESC", null),
            "client_id", "members"));
  }

  /** A top group other than the last, tapped on the details' share tab, is sent with its own name. */
  @Test
  public void quickShareSendsTheTappedGroupsOwnName() throws Exception {
    signIn(email("ann"));
    sync();
    long now = System.currentTimeMillis();
    String first = addCall("+15551230031", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30);
    String second = addCall("+15551230032", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 30);
    addCall("+15551230033", CallLog.Calls.INCOMING_TYPE, now - 1_800_000, 30);
    sync();
    shareWithNewGroup(first, "Alpha", email("bob"));
    shareWithNewGroup(second, "Beta", email("cid"));

    CallDetailsActivity details = openFromCallList(0);
    View row = ((LinearLayout) details.findViewById(R.id.topGroupsLayout)).getChildAt(1);
    String shown = ((TextView) row.findViewById(R.id.groupNameText)).getText().toString();
    row.performClick();
    List<TransactionRecord> sent = TransactionLogHelper.getInstance(app).getPendingTransactions();
    assertEquals(shown, new JSONObject(sent.get(sent.size() - 1).transactionDetails).getJSONObject("group").getString("name"));
  }

  private ShareActivity shareScreen(String call) {
    return org.robolectric.Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("call_client_id", call)).setup().get();
  }
}
