package com.welnelor.calljobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.TestBackend;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.callflags.FlagRecord;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.FlagActivity;
import com.welnelor.ui.FlagAssignToActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Flag a shared call, set its due date, time, reminder, message and assignee; the assignee sees it as theirs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlagJobTest extends CallJobBase {

  private FlagRecord flag(String call) {
    return new CallFlagHandler(app).getFlag(new CallRepository(app).findCallId(call));
  }

  @Test
  public void flagDueDateReminderMessageAndAssignee() throws Exception {
    String ann = email("ann"), bob = email("bob");
    TestBackend.get().addUser(bob, "Secret123!");
    signIn(ann);
    sync();
    String call = addCall("+15551230031", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 600_000, 30);
    shareWithNewGroup(call, "Team", bob);
    sync();

    CallDetailsActivity details = openFromCallList(0);
    details.findViewById(R.id.flagImageView).performClick();
    assertTrue(flag(call).flagged);
    assertEquals(View.VISIBLE, details.findViewById(R.id.addDueDateLayout).getVisibility());

    details.findViewById(R.id.addDueDateLayout).performClick();
    FlagActivity flagScreen = next(details, FlagActivity.class);
    Calendar due = Calendar.getInstance();
    due.add(Calendar.DATE, 2);
    flagScreen.findViewById(R.id.dateTextView).performClick();
    idle();
    DatePickerDialog datePicker = (DatePickerDialog) ((DialogFragment) flagScreen.getSupportFragmentManager().findFragmentByTag("datePickerFragment")).getDialog();
    datePicker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
    datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(); // a dialog's button click reaches its listener through the main looper
    flagScreen.findViewById(R.id.timeTextView).performClick();
    idle();
    TimePickerDialog timePicker = (TimePickerDialog) ((DialogFragment) flagScreen.getSupportFragmentManager().findFragmentByTag("timePickerFragment")).getDialog();
    timePicker.updateTime(9, 30);
    timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    flagScreen.findViewById(R.id.reminderOffsetTextView).performClick();
    pick(flagScreen, "flagOffsetPickerFragment", 3); // 1 hour before
    ((EditText) flagScreen.findViewById(R.id.reminderMessageField)).setText("Send the quote");

    flagScreen.findViewById(R.id.assignedUserTextView).performClick();
    FlagAssignToActivity assign = next(flagScreen, FlagAssignToActivity.class);
    ListView members = assign.findViewById(R.id.groupUserList);
    waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
    for (int i = 0; i < 2; i++) {
      View row = members.getAdapter().getView(i, null, members);
      if (bob.equals(row.findViewById(R.id.nameTextView).getTag())) row.performClick();
    }
    assertTrue(assign.isFinishing());
    flagScreen.onActivityResult(0, shadowOf(assign).getResultCode(), shadowOf(assign).getResultIntent());
    assertEquals(bob, ((TextView) flagScreen.findViewById(R.id.assignedUserTextView)).getText().toString());
    flagScreen.findViewById(R.id.toolbarButton).performClick();
    assertTrue(flagScreen.isFinishing());
    details.onActivityResult(1, shadowOf(flagScreen).getResultCode(), null);

    due.set(Calendar.HOUR_OF_DAY, 9);
    due.set(Calendar.MINUTE, 30);
    FlagRecord saved = flag(call);
    assertEquals(due.getTimeInMillis() / 60_000, saved.due / 60_000);
    assertEquals(saved.due - 3_600_000, (long) saved.reminder);
    assertEquals(60, (int) saved.reminderOffset);
    assertEquals("Send the quote", saved.message);
    assertEquals(bob, saved.assignedToUsername);

    // A call flagged for someone else: a tap names the assignee and changes nothing.
    int queued = outbox().size();
    assertEquals(R.drawable.flag_icon_trans, shadowOf(((ImageView) details.findViewById(R.id.flagImageView)).getDrawable()).getCreatedFromResId());
    details.findViewById(R.id.flagImageView).performClick();
    assertTrue(flag(call).flagged);
    assertEquals(queued, outbox().size());
    assertEquals(List.of("flag/setCallFlag"), outbox().subList(queued - 1, queued));
    sync();
    Map<?, ?> serverFlag = (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestBackend.get().documents(ann).get("calls").get(0)).get("flag")).get(0);
    assertEquals(bob, serverFlag.get("assigned_user_id"));
    assertEquals("Send the quote", serverFlag.get("message"));

    // Bob's device: the flag is his (stored unassigned, as the current user's own), with its due date and message.
    switchUser(bob);
    sync();
    FlagRecord seen = flag(call);
    assertTrue(seen.flagged);
    assertEquals(saved.due, seen.due);
    assertEquals("Send the quote", seen.message);
    CallDetailsActivity bobsDetails = openFromCallList(0);
    assertEquals(R.drawable.flag_icon_red, shadowOf(((ImageView) bobsDetails.findViewById(R.id.flagImageView)).getDrawable()).getCreatedFromResId());
  }

  /** A new flag saved as it opens reminds 15 minutes before it is due, as its offset says. */
  @Test
  public void aNewFlagSavedAsItOpensRemindsAtItsOffset() throws Exception {
    signIn(email("ann"));
    String call = addCall("+15551230033", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 600_000, 30);
    FlagActivity flagScreen = org.robolectric.Robolectric.buildActivity(FlagActivity.class,
        new android.content.Intent(app, FlagActivity.class).putExtra("call_client_id", call)).setup().get();
    flagScreen.findViewById(R.id.toolbarButton).performClick();
    FlagRecord saved = flag(call);
    assertEquals(15, (int) saved.reminderOffset);
    assertEquals(saved.due - 900_000, (long) saved.reminder);
  }

  /** A flag set by another member, as the sync applies it: assigned to me it reads "Me"; for someone else it is theirs. */
  @Test
  public void aFlagFromAnotherMember() throws Exception {
    signIn(email("ann"));
    String ann = new com.welnelor.account.UserPreferences(app).getUsername();
    String call = addCall("+15551230032", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 600_000, 30);
    long due = System.currentTimeMillis() + 86_400_000;
    android.content.Intent open = new android.content.Intent(app, FlagActivity.class).putExtra("call_client_id", call);

    receiveFlag(1, call, due, ann, "Ann Smith");
    FlagActivity mine = org.robolectric.Robolectric.buildActivity(FlagActivity.class, open).setup().get();
    assertEquals(app.getString(R.string.me), ((TextView) mine.findViewById(R.id.assignedUserTextView)).getText().toString());

    receiveFlag(2, call, due, "bob@example.com", "Bob Jones");
    FlagActivity theirs = org.robolectric.Robolectric.buildActivity(FlagActivity.class, open).setup().get();
    assertEquals("Bob Jones", ((TextView) theirs.findViewById(R.id.assignedUserTextView)).getText().toString());
    CallDetailsActivity details = org.robolectric.Robolectric.buildActivity(CallDetailsActivity.class,
        new android.content.Intent(app, CallDetailsActivity.class).putExtra("call_client_id", call)).setup().get();
    assertEquals(R.drawable.flag_icon_trans, shadowOf(((ImageView) details.findViewById(R.id.flagImageView)).getDrawable()).getCreatedFromResId());
    details.findViewById(R.id.flagImageView).performClick();
    assertTrue(flag(call).flagged);
    assertEquals(List.of("Call/addCall"), outbox());
  }

  /** A "setCallFlag" transaction from the server, handed to the app's handler as the sync does. */
  private void receiveFlag(long serverId, String call, long due, String username, String name) throws Exception {
    com.welnelor.sync.payload.TransactionSyncPayload t = new com.welnelor.sync.payload.TransactionSyncPayload();
    t.id = serverId;
    t.callId = call;
    t.type = "flag";
    t.action = "setCallFlag";
    t.transactionDetails = new org.json.JSONObject().put("call_id", call).put("flag", new org.json.JSONObject().put("call_id", call)
        .put("flagged", true).put("due", due).put("reminder", due - 900_000).put("reminder_offset", 15).put("message", "")
        .put("assigned_to_username", username).put("assigned_to_name", name)).toString();
    assertTrue(com.welnelor.sync.CacheSyncAdapter.processTransaction(app, t) > 0);
  }
}
