package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.sync.SyncPreferences;
import com.welnelor.sync.transaction.TransactionRecord;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The call list of the signed-in main screen, its filters, refresh, row and flag actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallListJobTest {
  private final long now = System.currentTimeMillis();

  @Before
  public void calls() throws Exception {
    signIn("calllist@example.com");
    call("in-1", "Ann Lee", "+15550100001", "IN", "ANSWERED", now - HOUR);
    call("out-1", "Bob Day", "+15550100002", "OUT", "ANSWERED", now - 2 * HOUR);
    call("missed-1", null, "+15550100003", "IN", "MISSED", now - 3 * HOUR);
    call("rejected-1", "Cat Poe", "+15550100004", "IN", "REJECTED", now - 4 * HOUR);
    group("g-sales", "Sales Team North", "calllist@example.com", "mate@example.com");
    group("g-dan", "", "calllist@example.com", "dan@example.com");
    shareCall("out-1", "g-sales");
    shareCall("in-1", "g-dan");
    tag("rejected-1", "vip");
    new SyncPreferences(app()).setCount("CacheSyncCalls", -1); // the first fill is done
  }

  private static StickyListHeadersListView list(MainActivity main) {
    return main.findViewById(R.id.callListView);
  }

  private static List<String> shown(MainActivity main) throws InterruptedException {
    settle(200);
    return callIds(list(main));
  }

  private static View row(MainActivity main, int position) {
    StickyListHeadersListView list = list(main);
    return list.getAdapter().getView(position, null, list.getWrappedList());
  }

  @Test
  public void listShowsCallsOpensDetailsTogglesFlagAndRefreshes() throws Exception {
    MainActivity main = main();
    waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == 4);
    assertEquals(View.VISIBLE, list(main).getVisibility());
    View first = row(main, 0);
    assertEquals("Ann Lee", ((TextView) first.findViewById(R.id.topTextLine)).getText().toString());
    StartTest.screenshot(main, "j14_call_list");

    // Row -> call details of that call
    first.performClick();
    Intent details = nextStarted(main);
    assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("in-1", details.getStringExtra("call_client_id"));

    // Flag icon toggles the flag: cache, outbox, and the row redrawn
    first.findViewById(R.id.iconHolder).performClick();
    CallFlagHandler flags = new CallFlagHandler(app());
    assertEquals(1L, (long) flags.countFlagged());
    TransactionRecord sent = TransactionLogHelper.getInstance(app()).getPendingTransactions()
        .get(TransactionLogHelper.getInstance(app()).getPendingTransactions().size() - 1);
    assertEquals("setCallFlag", sent.action);
    assertTrue(sent.transactionDetails.contains("\"flagged\":true"));
    row(main, 0).findViewById(R.id.iconHolder).performClick();
    assertEquals(0L, (long) flags.countFlagged());

    // Long press -> FlagActivity for that call
    row(main, 1).findViewById(R.id.iconHolder).performLongClick();
    Intent flag = nextStarted(main);
    assertEquals(FlagActivity.class.getName(), flag.getComponent().getClassName());
    assertEquals("out-1", flag.getStringExtra("call_client_id"));

    // Pull to refresh: a manual sync is requested; what the sync stores shows in the list
    SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
    ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    assertTrue(org.robolectric.shadows.ShadowContentResolver.getStatus(
        android.accounts.AccountManager.get(app()).getAccountsByType("welnelor.com")[0],
        "com.welnelor.sync.provider").syncRequests > 0);
    Thread.sleep(1100); // the list observer skips changes that come within a second of the last reload
    call("new-1", "Dee New", "+15550100005", "OUT", "ANSWERED", now);
    waitFor(() -> list(main).getAdapter().getCount() == 5);
    assertEquals("new-1", shown(main).get(0));
  }

  @Test
  public void eachFilterQueriesItsCalls() throws Exception {
    MainActivity main = main();
    waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == 4);
    new CallFlagHandler(app()).toggleFlag("missed-1");

    main.getFlaggedCalls(null);
    assertEquals(List.of("missed-1"), shown(main));
    main.getInboundCalls(null);
    assertEquals(List.of("in-1"), shown(main));
    main.getMissedCalls(null);
    assertEquals(List.of("missed-1", "rejected-1"), shown(main));
    main.getOutboundCalls(null);
    assertEquals(List.of("out-1"), shown(main));
    main.getAllCalls(null);
    assertEquals(List.of("in-1", "out-1", "missed-1", "rejected-1"), shown(main));

    // By group, from its row in the drawer: the list keeps only that group's calls, also under a disposition
    ListView groups = main.findViewById(R.id.group_menu_list);
    rowOf(groups, "Sales Team North").performClick();
    assertEquals(List.of("out-1"), shown(main));
    main.getInboundCalls(null);
    assertEquals(List.of(), shown(main));
    main.getOutboundCalls(null);
    assertEquals(List.of("out-1"), shown(main));
    main.findViewById(R.id.clear_filter).performClick();
    main.getAllCalls(null);

    // By person (a one-person group), from the people list in the drawer
    ListView people = main.findViewById(R.id.people_menu_list);
    rowOf(people, "dan@example.com").performClick();
    assertEquals(List.of("in-1"), shown(main));
    main.findViewById(R.id.clear_filter).performClick();

    // By tag, from the tag list in the drawer
    ListView tags = main.findViewById(R.id.tag_menu_list);
    rowOf(tags, "vip").performClick();
    assertEquals(List.of("rejected-1"), shown(main));
  }

  /** The drawer row whose data holds the given label (group or person name, tag text), bound for tapping. */
  private static View rowOf(ListView list, String label) {
    for (int i = 0; i < rows(list); i++) {
      Cursor c = (Cursor) list.getAdapter().getItem(i);
      for (int col = 0; col < c.getColumnCount(); col++) {
        if (label.equals(c.getString(col))) {
          return MainScreenFixture.row(list, i);
        }
      }
    }
    throw new AssertionError("No row " + label);
  }
}
