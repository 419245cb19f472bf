package com.welnelor.calljobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.CallLog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.StartTest;
import com.welnelor.TestBackend;
import com.welnelor.database.CacheDatabase;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.TagsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Coloured tags added by typing and from suggestions, deleted, shown on the call's tag row and by the other member. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagsJobTest extends CallJobBase {

  /** "text/background drawable" of each chip in the layout. */
  static List<String> chips(ViewGroup layout) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < layout.getChildCount(); i++) {
      TextView chip = text(layout.getChildAt(i));
      out.add(chip.getText() + "/" + chip.getResources().getResourceEntryName(shadowOf(chip.getBackground()).getCreatedFromResId()));
    }
    return out;
  }

  /** The chip's text view (the screens give it their own view ids). */
  static TextView text(android.view.View v) {
    if (v instanceof TextView) return (TextView) v;
    return text(((ViewGroup) v).getChildAt(0));
  }

  static TextView chip(ViewGroup layout, String text) {
    for (int i = 0; i < layout.getChildCount(); i++) {
      TextView chip = text(layout.getChildAt(i));
      if (chip.getText().toString().equals(text)) return chip;
    }
    throw new AssertionError("No chip " + text);
  }

  /** Types a tag, picks its colour and taps the new-tag chip. */
  static void typeTag(TagsActivity tags, String text, int colorButton) {
    tags.findViewById(colorButton).performClick();
    ((EditText) tags.findViewById(R.id.tagEditText)).setText(text);
    tags.findViewById(R.id.newTag).performClick();
  }

  @Test
  public void colouredTagsSuggestionsAndDelete() throws Exception {
    String ann = email("ann"), bob = email("bob");
    TestBackend.get().addUser(bob, "Secret123!");
    signIn(ann);
    sync();
    long now = System.currentTimeMillis();
    String older = addCall("+15551230041", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30);
    String shared = addCall("+15551230042", CallLog.Calls.INCOMING_TYPE, now - 3_600_000, 30);
    shareWithNewGroup(shared, "Team", bob);
    sync();

    // The older call gets a red "urgent" tag.
    CallDetailsActivity details = openFromCallList(1);
    details.findViewById(R.id.addTagButton).performClick();
    TagsActivity tags = next(details, TagsActivity.class);
    typeTag(tags, "urgent", R.id.tagColorPickerRed);
    assertEquals(List.of("urgent/welnelor_old_tag_light_scarlett"), chips(tags.findViewById(R.id.tagsLayout)));
    tags.findViewById(R.id.toolbarButton).performClick();

    // The shared call: "urgent" from the suggestions, a typed green "lead" and gold "quote"; then "quote" deleted.
    details = openFromCallList(0);
    details.findViewById(R.id.addTagButton).performClick();
    tags = next(details, TagsActivity.class);
    ((EditText) tags.findViewById(R.id.tagEditText)).setText("urg");
    chip(tags.findViewById(R.id.frequentTagsLayout), "urgent").performClick();
    assertEquals(null, tags.findViewById(R.id.newTag).getTag()); // "urg" is no longer pending, so Done won't save it
    typeTag(tags, "lead", R.id.tagColorPickerGreen);
    tags.findViewById(R.id.tagColorPickerYellow).performClick();
    ((EditText) tags.findViewById(R.id.tagEditText)).setText("quote");
    tags.findViewById(R.id.toolbarButton).performClick();
    assertTrue(tags.isFinishing());
    details.onActivityResult(2, shadowOf(tags).getResultCode(), null);
    idle();
    StartTest.screenshot(details, "call-tags");
    assertEquals(List.of("urgent/welnelor_old_tag_light_scarlett", "lead/welnelor_old_tag_mountain_meadow", "quote/welnelor_old_tag_gold"),
        chips(details.findViewById(R.id.tagListLayout)));
    details.findViewById(R.id.editTagButton).performClick();
    tags = next(details, TagsActivity.class);
    chip(tags.findViewById(R.id.tagsLayout), "quote").performClick();
    assertEquals(List.of("urgent/welnelor_old_tag_light_scarlett", "lead/welnelor_old_tag_mountain_meadow"), chips(tags.findViewById(R.id.tagsLayout)));
    assertTrue(outbox().contains("tag/setCallTags"));

    sync();
    assertEquals(List.of(), outbox());
    Object serverTags = ((Map<?, ?>) TestBackend.get().documents(ann).get("calls").get(0)).get("tags");
    assertEquals(2, ((List<?>) serverTags).size());

    switchUser(bob);
    sync();
    assertEquals(List.of("text=urgent color=red1", "text=lead color=green1"), rows(CacheDatabase.getInstance(app).getReadableDatabase()
        .rawQuery("SELECT t.text, t.color FROM tags t JOIN calls c ON t.call_id = c._id WHERE c.client_id = ? ORDER BY t._id", new String[] {shared}),
        "text", "color"));
  }
}
