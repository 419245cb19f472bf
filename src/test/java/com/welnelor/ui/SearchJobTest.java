package com.welnelor.ui;

import static com.welnelor.ui.MainScreenFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.flexbox.FlexboxLayout;
import com.welnelor.DeviceContacts;
import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.callflags.TranscriptionSyncHandler;
import com.welnelor.database.repository.CallRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Search from the main screen: text, the filter chips, their removal, the results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SearchJobTest {
  private final long now = System.currentTimeMillis();
  private SearchActivity search;

  @Before
  public void calls() throws Exception {
    signIn("search@example.com");
    call("a", "Ann Lee", "+15550100001", "IN", "ANSWERED", now - HOUR);
    call("b", "Bob Day", "+15550100002", "OUT", "ANSWERED", now - 2 * HOUR);
    call("c", "Cat Poe", "+15550100003", "IN", "MISSED", now - 3 * HOUR);
    call("d", "Dan Moe", "+15550100004", "OUT", "ANSWERED", now - 4 * HOUR);
    note("a", "n-1", "pricing question");
    note("b", "n-2", TranscriptionSyncHandler.TRANSCRIPTION_PREFIX + "about the annual renewal");
    tag("a", "vip");
    new CallFlagHandler(app()).toggleFlag("a");
    new CallRepository(app()).setRecordingFile("b", "rec_b.opus");
    group("g-sales", "Sales", "search@example.com", "mate@example.com");
    shareCall("c", "g-sales");
    DeviceContacts.install().add("Ann Lee", "+15550100001", false);
    shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
  }

  /** A note (or transcription) on a call, as the server sends it. */
  private static void note(String callId, String noteId, String text) throws Exception {
    apply("note", "addCallNote", callId, new JSONObject().put("call_id", callId).put("note", new JSONObject()
        .put("client_id", noteId).put("created_at", 1L).put("modified_at", 1L).put("text", text)
        .put("author", new JSONObject().put("id", "u").put("name", "Me").put("username", "search@example.com"))
        .put("groups", new JSONArray())));
  }

  /** Client ids of the result rows, once the results have settled. */
  private List<String> results() throws InterruptedException {
    settle(300);
    StickyListHeadersListView list = search.findViewById(R.id.callListView);
    return list != null && list.getVisibility() == View.VISIBLE ? callIds(list) : List.of();
  }

  private void press(int button) throws InterruptedException {
    search.findViewById(button).performClick();
    settle(200);
  }

  private void pick(int listId, int position) throws InterruptedException {
    waitFor(() -> {
      View v = search.findViewById(listId);
      ListView list = v instanceof StickyListHeadersListView ? ((StickyListHeadersListView) v).getWrappedList() : (ListView) v;
      return list != null && list.getAdapter() != null && list.getAdapter().getCount() > position;
    });
    View v = search.findViewById(listId);
    ListView list = v instanceof StickyListHeadersListView ? ((StickyListHeadersListView) v).getWrappedList() : (ListView) v;
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    settle(200);
  }

  /** Deletes the chip of the given kind (0 tag ... 6 recording) with its own delete button. */
  private void removeChip(int index) throws InterruptedException {
    FlexboxLayout chips = search.findViewById(R.id.tagsLayout);
    for (int i = 0; i < chips.getChildCount(); i++) {
      View chip = chips.getChildAt(i);
      if (chip.findViewWithTag(index) != null) {
        chip.findViewById(R.id.tagDelete).performClick();
        settle(200);
        return;
      }
    }
    throw new AssertionError("No chip " + index);
  }

  /** A finger tap on the first result row where it shows on the screen. */
  private void tapFirstResult() throws InterruptedException {
    StickyListHeadersListView list = search.findViewById(R.id.callListView);
    View row = list.getWrappedList().getChildAt(0);
    int[] at = new int[2];
    row.getLocationInWindow(at);
    float x = at[0] + row.getWidth() / 2f;
    float y = at[1] + row.getHeight() / 2f;
    long t = android.os.SystemClock.uptimeMillis();
    View root = search.getWindow().getDecorView();
    root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    settle(300);
  }

  private int chips() {
    return ((ViewGroup) search.findViewById(R.id.tagsLayout)).getChildCount();
  }

  @Test
  public void textAndChipsNarrowTheResultsAndRemovingAChipRestoresThem() throws Exception {
    MainActivity main = main();
    main.findViewById(R.id.searchButton).performClick();
    Intent open = nextStarted(main);
    assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
    search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();

    // Text matches names, notes, transcriptions, tags and group names
    ((EditText) search.findViewById(R.id.searchField)).setText("ann");
    settle(800);
    assertEquals(List.of("a", "b"), results());
    StartTest.screenshot(search, "j19_search_text");
    press(R.id.button_clear);
    assertEquals(List.of(), results());

    // On/off chips combine; removing one restores the others' results
    press(R.id.button_notes);
    assertEquals(List.of("a"), results());
    press(R.id.button_recording);
    assertEquals(List.of(), results());
    removeChip(3);
    assertEquals(List.of("b"), results());
    press(R.id.button_transcription);
    assertEquals(List.of("b"), results());
    press(R.id.button_flag);
    assertEquals(List.of(), results());
    removeChip(6);
    removeChip(5);
    assertEquals(List.of("a"), results());
    StartTest.screenshot(search, "j19_search_chips");
    tapFirstResult();
    Intent details = nextStarted(search);
    assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("a", details.getStringExtra("call_client_id"));
    removeChip(4);
    assertEquals(0, chips());
    assertEquals(List.of(), results());

    // Picked chips: a tag, a contact, a group
    press(R.id.button_tag);
    pick(R.id.tags_list, 0);
    assertEquals(List.of("a"), results());
    StartTest.screenshot(search, "j19_search_tag");
    removeChip(0);
    press(R.id.button_contact);
    pick(R.id.list_contacts, 0);
    assertEquals(List.of("a"), results());
    StartTest.screenshot(search, "j19_search_contact");
    removeChip(1);
    press(R.id.button_group);
    pick(R.id.people_groups_list, 0);
    assertEquals(List.of("c"), results());
    assertEquals(1, chips());
  }

  /** Client ids the search query returns for the filter's clause (null when no filter is set, as the screen does). */
  private static List<String> query(CallRepository.CallFilter filter, String text) {
    String where = filter.buildWhereClause();
    Cursor c = new CallRepository(app()).queryCallsWithSearch(text, where.isEmpty() ? null : where);
    List<String> ids = new ArrayList<>();
    while (c.moveToNext()) {
      ids.add(c.getString(c.getColumnIndex("client_id")));
    }
    c.close();
    return ids;
  }

  @Test
  public void twoChangesBeforeTheNextFrameLeaveOneResultList() throws Exception {
    search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
    search.findViewById(R.id.button_notes).performClick();
    search.findViewById(R.id.button_flag).performClick();
    assertEquals(List.of("a"), results());
    assertEquals(1, ((ViewGroup) search.findViewById(R.id.fragmentContainer)).getChildCount());
  }

  @Test
  public void filtersCombineExactAndBooleanFiltersWithAndAndTextFiltersWithOr() throws Exception {
    Long sales = new com.welnelor.database.repositories.GroupRepository(app()).getGroupId("g-sales");
    CallRepository.CallFilter filter = new CallRepository.CallFilter();
    assertEquals(List.of("a", "b", "c", "d"), query(filter, ""));

    // Text: any of name, number, note, transcription, tag or group name
    for (String text : new String[] {"pricing", "renewal", "vip", "sales", "0100004"}) {
      filter.setTagTextFilter(text, false);
      filter.setContactSearch(text, false);
      filter.setNoteTextFilter(text, false);
      filter.setTranscriptionTextFilter(text, false);
      filter.setGroupNameFilter(text, false);
      assertEquals(text, 1, query(filter, text).size());
    }
    filter.clearFilters();
    assertEquals("", filter.buildWhereClause());

    // Exact filters and on/off filters must all hold
    filter.setTagFilter("vip", false);
    filter.setContactFilter("Ann Lee", "+15550100001", false);
    assertEquals(List.of("a"), query(filter, ""));
    filter.setContactFilter("Bob Day", "+15550100002", false);
    assertEquals(List.of(), query(filter, ""));
    filter.clearFilters();
    filter.setGroupIdFilter(sales, false);
    filter.setFlaggedFilter(true, false);
    assertEquals(List.of(), query(filter, ""));
    filter.setFlaggedFilter(false, false);
    assertEquals(List.of("c"), query(filter, ""));
    filter.clearFilters();
    filter.setHasRecordingFilter(true, false);
    filter.setHasTranscriptionFilter(true, false);
    assertEquals(List.of("b"), query(filter, ""));
    filter.setHasNotesFilter(true, false);
    assertEquals(List.of(), query(filter, ""));

    // Text and on/off filters together; a quote in the text stays inside its literal
    filter.clearFilters();
    for (String text : new String[] {"ann", "o'brien"}) {
      filter.setTagTextFilter(text, false);
      filter.setContactSearch(text, false);
      filter.setNoteTextFilter(text, false);
      filter.setTranscriptionTextFilter(text, false);
      filter.setGroupNameFilter(text, false);
      filter.setFlaggedFilter(true, false);
      assertEquals(text.equals("ann") ? List.of("a") : List.of(), query(filter, text));
    }
  }
}
