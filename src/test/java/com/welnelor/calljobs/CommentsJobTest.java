package com.welnelor.calljobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.TestBackend;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.ContactCommentsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Comments on a shared call: add, delete one's own, the other member's reply, all comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsJobTest extends CallJobBase {

  static List<String> comments(CallDetailsActivity details) {
    ViewGroup list = details.findViewById(R.id.commentsLayout);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.commentText)).getText().toString());
    return out;
  }

  static void comment(CallDetailsActivity details, String text) {
    ((EditText) details.findViewById(R.id.commentEntryText)).setText(text);
    details.findViewById(R.id.addCommentImage).performClick();
    idle();
  }

  @Test
  public void commentsOnASharedCall() throws Exception {
    String ann = email("ann"), bob = email("bob");
    TestBackend.get().addUser(bob, "Secret123!");
    signIn(ann);
    sync();
    String call = addCall("+15551230051", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 600_000, 30);
    shareWithNewGroup(call, "Team", bob);
    sync();

    CallDetailsActivity details = openFromCallList(0);
    comment(details, "Please call back");
    comment(details, "Wrong call");
    assertEquals(List.of("Please call back", "Wrong call"), comments(details));
    ((ViewGroup) details.findViewById(R.id.commentsLayout)).getChildAt(1).findViewById(R.id.deleteButton).performClick();
    idle();
    assertEquals(List.of("Please call back"), comments(details));
    assertEquals(List.of("note/addCallNote", "note/addCallNote", "note/deleteCallNote"), outbox());
    sync();
    assertEquals(List.of(), outbox());

    // Bob sees Ann's comment by her name, cannot delete it, and replies.
    switchUser(bob);
    sync();
    details = openFromCallList(0);
    View annsComment = ((ViewGroup) details.findViewById(R.id.commentsLayout)).getChildAt(0);
    assertEquals(ann, ((TextView) annsComment.findViewById(R.id.commentAuthorText)).getText().toString());
    annsComment.findViewById(R.id.deleteButton).performClick();
    comment(details, "On it");
    StartTest.screenshot(details, "call-comments");
    assertEquals(List.of("Please call back", "On it"), comments(details));
    assertEquals(List.of("note/addCallNote"), outbox());
    assertEquals("2", ((TextView) details.findViewById(R.id.allUserCommentsText)).getText().toString());

    details.findViewById(R.id.allUserCommentsLayout).performClick();
    ContactCommentsActivity all = next(details, ContactCommentsActivity.class);
    ListView list = all.findViewById(R.id.callCommentsListView);
    waitFor(() -> list.getAdapter() != null);
    assertEquals(2, list.getAdapter().getCount());
    sync();
    assertTrue(TestBackend.get().documents(ann).get("calls").toString().contains("On it"));
  }
}
