package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.callflags.NotificationTransactionHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The notifications tab: list, unread badge, a tap marks read and opens the target. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class NotificationsJobTest {
  private final long now = System.currentTimeMillis();

  @Before
  public void cache() throws Exception {
    signIn("notes@example.com");
    call("call-1", "Ann Lee", "+15550100001", "IN", "ANSWERED", now - 3 * HOUR);
    call("call-2", "Bob Day", "+15550100002", "OUT", "ANSWERED", now - 4 * HOUR);
    group("g-sales", "Sales", "notes@example.com", "mate@example.com");
    shareCall("call-2", "g-sales");
  }

  /** A notification as the sync's inbox stores it. */
  private static void notification(String clientId, String action, String subjectId, boolean read, long createdAt)
      throws Exception {
    apply("notification", "addNotification", null, new JSONObject()
        .put("client_id", clientId).put("read", read).put("created_at", createdAt)
        .put("details", new JSONObject().put("action", action)
            .put("author", new JSONObject().put("name", "Mate").put("username", "mate@example.com"))
            .put("apply_to", new JSONObject().put("name", "Sales"))
            .put("subject", new JSONObject().put("id", subjectId).put("name", "Call with Ann"))));
  }

  private static TextView badge(MainActivity main) {
    return main.findViewById(R.id.menu_notifications_unread);
  }

  @Test
  public void listShowsNotificationsAndATapMarksReadAndOpensTheTarget() throws Exception {
    notification("n-flag", "callFlag", "call-1", false, now - HOUR);
    notification("n-group", "groupAddUser", "g-sales", true, now - 2 * HOUR);
    notification("n-share", "groupAddCall", "call-2", false, now - 3 * HOUR);
    MainActivity main = main();
    waitFor(() -> badge(main).getVisibility() == View.VISIBLE && badge(main).getText().toString().equals("2"));

    tab(main, R.id.menu_notifications);
    waitFor(() -> rows(main.findViewById(R.id.notificationsListView)) == 3);
    StartTest.screenshot(main, "j17_notifications");
    View first = row(main.findViewById(R.id.notificationsListView), 0);
    assertEquals("Mate " + main.getString(R.string.assigned_a_flagged_call_to_you),
        ((TextView) first.findViewById(R.id.NotificationHeadingText)).getText().toString());
    assertEquals(View.VISIBLE, first.findViewById(R.id.readIndicatorImageView).getVisibility());

    // Tap: marked read in the cache, the badge counts one less, the call opens
    first.performClick();
    assertEquals(1, new NotificationTransactionHandler(app()).getUnreadCount());
    Intent details = nextStarted(main);
    assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("call-1", details.getStringExtra("call_client_id"));
    waitFor(() -> badge(main).getText().toString().equals("1"));
    waitFor(() -> rows(main.findViewById(R.id.notificationsListView)) == 3
        && row(main.findViewById(R.id.notificationsListView), 0)
            .findViewById(R.id.readIndicatorImageView).getVisibility() == View.GONE);

    // A group notification opens the main screen filtered to that group's calls
    row(main.findViewById(R.id.notificationsListView), 1).performClick();
    Intent group = nextStarted(main);
    assertEquals(MainActivity.class.getName(), group.getComponent().getClassName());
    MainActivity filtered = Robolectric.buildActivity(MainActivity.class, group).setup().get();
    waitFor(() -> {
      se.emilsjolander.stickylistheaders.StickyListHeadersListView calls = filtered.findViewById(R.id.callListView);
      return calls.getAdapter() != null && calls.getAdapter().getCount() == 1
          && "call-2".equals(((Cursor) calls.getAdapter().getItem(0)).getString(1));
    });
    assertEquals("Sales", ((TextView) filtered.findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void unreadCountCountsEachUnreadNotificationOnce() throws Exception {
    MainActivity main = main();
    main.refreshUnreadBadge();
    assertEquals(View.INVISIBLE, badge(main).getVisibility());

    notification("n-1", "callFlag", "call-1", false, now);
    notification("n-1", "callFlag", "call-1", false, now); // the same notification again: stored once
    notification("n-2", "callFlag", "call-1", true, now);  // already read elsewhere
    NotificationTransactionHandler handler = new NotificationTransactionHandler(app());
    assertEquals(1, handler.getUnreadCount());
    main.refreshUnreadBadge();
    assertEquals("1", badge(main).getText().toString());

    for (int i = 0; i < 99; i++) {
      notification("m-" + i, "groupAddCall", "call-2", false, now);
    }
    assertEquals(100, handler.getUnreadCount());
    main.refreshUnreadBadge();
    assertEquals("99+", badge(main).getText().toString());
    assertTrue(badge(main).getVisibility() == View.VISIBLE);
  }
}
