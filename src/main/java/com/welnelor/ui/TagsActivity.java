/*
 * Lets the user view, add and remove tags on one call and pick a colour for a new tag. onCreate
 * reads the call's client id, looks up its database row id and wires the toolbar, the text box,
 * the colour swatches and the "+ text" chip. Typing updates the chip and reloads the suggestion
 * list. Saving, choosing a suggestion or deleting a tag goes through TagsSyncHandler, syncs the
 * call's tags, then rebuilds both lists. Both chip lists are cleared and rebuilt from fresh
 * cursors on every change, never patched in place.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class TagsActivity extends BaseActivity {

    /**
     * Client id taken from the "call_client_id" extra and passed with the row id to every
     * syncCallTags call.
     */
    private String clientId;
    /**
     * Row id that findCallId returns for clientId; every TagsSyncHandler add, delete and query in
     * this class is keyed on it.
     */
    private Long clientRowId;
    private Context context;
    private EditText tagEditText;
    private TextView newTagView;
    /**
     * Swatch that currently shows the check icon. onCreate sets it to the blue swatch, and
     * saveNewTag reads its view id to choose the stored colour name.
     */
    private ImageView selectedColorView;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);

        final Intent intent = getIntent();
        this.activity = this;
        Bundle extras = intent.getExtras();
        this.context = this;

        if (extras != null) {
            this.clientId = extras.getString("call_client_id");

            if (this.clientId != null) {
                AppLogger.debug("Starting tags activity for call with client_id of " + this.clientId);

                CallRepository callRepository = new CallRepository(this.context);
                this.clientRowId = callRepository.findCallId(this.clientId);

                // Set up back button and action bar text
                final ImageButton backButton = findViewById(R.id.toolbarBackButton);
                TextView titleText = findViewById(R.id.toolbarText);
                Button doneButton = findViewById(R.id.toolbarButton);

                // The toolbar is wired only when all three views exist, so a layout missing any
                // one of them leaves back and Done inert.
                if (backButton != null && titleText != null && doneButton != null) {
                    // Set the back button to return the user to the previous screen
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            AppLogger.debug("Back button clicked");
                            // Back and Done both return RESULT_FIRST_USER, so the caller cannot
                            // tell them apart by result code.
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    });

                    titleText.setText(R.string.add_tag);
                    doneButton.setText(R.string.done);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            AppLogger.debug("Done button clicked");
                            // Saves whatever is pending before closing; with an empty box
                            // saveNewTag only logs, so Done then just closes.
                            saveNewTag();
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    });
                }

                // Add a listener to the text box
                this.tagEditText = findViewById(R.id.tagEditText);
                this.newTagView = findViewById(R.id.newTag);
                // Asks for the soft keyboard to be shown as soon as the screen opens, since the
                // text box is the main input.
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                if (this.tagEditText != null) {
                    final ScrollView scrollContent = findViewById(R.id.scroll_content);

                    this.tagEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            AppLogger.debug("Tag text is now: " + s);

                            TextView newTagTextView = findViewById(R.id.newTag);

                            if (newTagTextView != null) {
                                // Example: typing "vip" shows + "vip" on the chip and stores the
                                // typed text as the chip's tag. saveNewTag later reads that tag,
                                // not the edit box.
                                if (s.length() > 0) {
                                    newTagTextView.setText("+ \"" + s + "\"");
                                    newTagTextView.setTag(s);
                                    newTagTextView.setVisibility(View.VISIBLE);

                                    // The typed text is passed as the filter argument to
                                    // getSuggestionsExcluding, so the suggestion list is requeried
                                    // on every keystroke.
                                    loadFrequentTags(s.toString());
                                } else {
                                    // Reset the value
                                    newTagTextView.setVisibility(View.GONE);

                                    loadFrequentTags(null);
                                }
                            }

                            // Returns the scroll view to its top on every text change, where the
                            // new-tag chip sits.
                            if (scrollContent != null) {
                                scrollContent.fullScroll(View.FOCUS_UP);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }

                // Blue starts selected: it gets the check icon and becomes selectedColorView,
                // matching the "blue1" fallback in saveNewTag.
                View colorPicker = this.findViewById(R.id.tagColorSelector);

                if (colorPicker != null) {
                    this.selectedColorView = findViewById(R.id.tagColorPickerBlue);

                    if (this.selectedColorView != null) {
                        this.selectedColorView.setImageResource(R.drawable.validation_check_white_icon);
                        this.selectedColorView.setOnClickListener(this.colorPickerListener);
                    }

                    ImageView greenButton = colorPicker.findViewById(R.id.tagColorPickerGreen);
                    greenButton.setOnClickListener(this.colorPickerListener);

                    ImageView yellowButton = colorPicker.findViewById(R.id.tagColorPickerYellow);
                    yellowButton.setOnClickListener(this.colorPickerListener);

                    ImageView redButton = colorPicker.findViewById(R.id.tagColorPickerRed);
                    redButton.setOnClickListener(this.colorPickerListener);
                }

                // Tapping the "+ text" chip saves the tag but keeps the screen open, unlike Done,
                // which also finishes.
                TextView newTag = this.findViewById(R.id.newTag);

                if (newTag != null) {
                    newTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveNewTag();
                        }
                    });
                }

                // Fills the suggestions, then the call's current tags, before the user types
                // anything.
                this.loadFrequentTags(null);
                this.refreshTagLists();
            }

            // Help text for the 'Zoho' integration
            TextView helpText = findViewById(R.id.tagHelpText);

            // Runs whenever extras exist, even without a client id. showZohoHelp is called only
            // for the two status values tested here.
            int mode = AppUtils.getTrialStatus(this.getApplicationContext(), "zoho");

            if (mode == 2 || mode == 5) {
                this.showZohoHelp(helpText);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logStartDebug();

        AppUtils.setCurrentScreen(this.activity, R.string.firebase_add_tag);

        AppLogger.logEnd();
    }

    // Create an anonymous implementation of OnClickListener
    private View.OnClickListener colorPickerListener = new View.OnClickListener() {
        // The field initialiser runs during construction, so this listener already exists when
        // onCreate attaches it. It first clears the check from the previous swatch, then checks
        // the tapped one and recolours the new-tag chip to match. Tapping the selected swatch
        // clears and re-sets the same icon.
        public void onClick(View v) {
            // Reset any previous views to no check icon
            ImageView iv = (ImageView) v;
            // Relies on selectedColorView being non-null, which onCreate ensures by preselecting
            // blue when the picker exists.
            getSelectedColorView().setImageResource(0);

            // Each swatch id pairs a new-tag background with a text colour. saveNewTag maps the
            // same ids to stored colour names, so the two switches must be kept in step.
            switch (v.getId()) {
                case R.id.tagColorPickerGreen:
                    iv.setImageResource(R.drawable.validation_check_white_icon);
                    setSelectedColorView(iv);
                    if (newTagView != null) {
                        newTagView.setBackgroundResource(R.drawable.welnelor_new_tag_mountain_meadow);
                        newTagView.setTextColor(getResources().getColor(R.color.welnelor_mountain_meadow));
                    }
                    break;
                case R.id.tagColorPickerYellow:
                    iv.setImageResource(R.drawable.validation_check_white_icon);
                    setSelectedColorView(iv);
                    if (newTagView != null) {
                        newTagView.setBackgroundResource(R.drawable.welnelor_new_tag_gold);
                        newTagView.setTextColor(getResources().getColor(R.color.welnelor_gold));
                    }
                    break;
                case R.id.tagColorPickerRed:
                    iv.setImageResource(R.drawable.validation_check_white_icon);
                    setSelectedColorView(iv);
                    if (newTagView != null) {
                        newTagView.setBackgroundResource(R.drawable.welnelor_new_tag_light_scarlett);
                        newTagView.setTextColor(getResources().getColor(R.color.welnelor_light_scarlett));
                    }
                    break;
                case R.id.tagColorPickerBlue:
                    iv.setImageResource(R.drawable.validation_check_white_icon);
                    setSelectedColorView(iv);
                    if (newTagView != null) {
                        newTagView.setBackgroundResource(R.drawable.welnelor_new_tag_picton_blue);
                        newTagView.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ImageView getSelectedColorView() {
        // Read by the colour listener and by saveNewTag to learn which swatch is checked.
        return selectedColorView;
    }

    public void setSelectedColorView(ImageView selectedColorView) {
        // Called only from the colour listener after it moves the check icon.
        this.selectedColorView = selectedColorView;
    }

    private void saveNewTag() {
        // Takes the pending text from the newTag chip's tag, which the text watcher sets and
        // resetNewTagInput clears. Stores it with the chosen colour name, syncs the call's tags
        // and rebuilds both lists.
        AppLogger.logStartDebug();

        TextView newTagTextView = findViewById(R.id.newTag);

        if (newTagTextView != null && this.tagEditText != null) {

            if (newTagTextView.getTag() != null) {
                String newTagText = newTagTextView.getTag().toString();

                // The input is cleared before the blank check, so whitespace-only text is also
                // wiped. Example: "  " sets the tag because its length is 2, trims to "" and is
                // not saved.
                this.resetNewTagInput(newTagTextView);

                // Don't save blank tags
                if (newTagText != null && !newTagText.trim().equals("")) {
                    // Green, red and yellow map to their own names; blue, or any other id, falls
                    // through to "blue1".
                    String colorName = "blue1";
                    switch (this.getSelectedColorView().getId()) {
                        case R.id.tagColorPickerGreen:
                            colorName = "green1";
                            break;
                        case R.id.tagColorPickerRed:
                            colorName = "red1";
                            break;
                        case R.id.tagColorPickerYellow:
                            colorName = "gold1";
                            break;
                    }

                    // Save the tag and sync the call's tags
                    TagsSyncHandler tagManager = new TagsSyncHandler(this.context);
                    // The add and the sync run in sequence, so the sync sees the tag just added.
                    tagManager.addTag(newTagText, colorName, this.clientRowId);
                    tagManager.syncCallTags(this.clientRowId, this.clientId);

                    // Both lists are rebuilt so the new tag appears among the call's tags and the
                    // suggestions are requeried.
                    this.loadFrequentTags(null);
                    this.refreshTagLists();

                    AppUtils.logSelectContent(activity, R.id.newTag, R.string.firebase_tag_created, R.string.firebase_click);
                } else {
                    AppLogger.debug("newTagText was null or blank, not saving");
                }
            } else {
                // Edit box is empty, means the user hit done with nothing in the box, all good
                AppLogger.debug("Edit box was empty, means the user hit done with nothing in the box, all good");
            }
        } else {
            AppLogger.debug("newTag TextView was null, can't continue");
        }

        AppLogger.logEnd();
    }

    private void refreshTagLists() {
        // Rebuilds the chips for the call's current tags, each with its delete icon visible. With
        // at least one tag the toolbar title switches to the edit string; with none the layout is
        // only emptied and its visibility left unchanged.
        AppLogger.logStartDebug();

        FlexboxLayout tagLayout = findViewById(R.id.tagsLayout);

        if (tagLayout != null) {
            // Clear each time so there are no duplicates
            tagLayout.removeAllViews();

            // Call tags
            TagsSyncHandler tagManager = new TagsSyncHandler(this.context);
            Cursor tagDetails = tagManager.getTagsForCall(this.clientRowId);
            int tagCount = tagDetails.getCount();

            if (tagCount > 0) {
                TextView toolbarText = findViewById(R.id.toolbarText);
                toolbarText.setText(R.string.edit_tag);

                tagLayout.setVisibility(View.VISIBLE);

                while (tagDetails.moveToNext()) {
                    String tagText = tagDetails.getString(tagDetails.getColumnIndex("text"));
                    String tagColor = tagDetails.getString(tagDetails.getColumnIndex("color"));
                    Long tagId = tagDetails.getLong(tagDetails.getColumnIndex("_id"));

                    View tagLayoutView = LayoutInflater.from(this.context).inflate(R.layout.tag_layout, tagLayout, false);
                    TextView tagTextView = tagLayoutView.findViewById(R.id.tagText);
                    View tagDeleteView = tagLayoutView.findViewById(R.id.tagDelete);
                    // Only chips for the call's own tags show the delete icon; suggestion chips
                    // leave it as inflated.
                    tagDeleteView.setVisibility(View.VISIBLE);

                    if (tagTextView != null) {
                        tagTextView.setText(tagText);
                        tagTextView.setTag(tagId);

                        // Set background color
                        int tagDrawable = -1;

                        // The stored colour name maps to an index, then to a drawable. Example:
                        // "gold1" gives 2, which selects old_tag_gold. "blue1" (0) and any unknown
                        // name (-1) keep the layout's default background.
                        switch (tagColor) {
                            case ("blue1"):
                                tagDrawable = 0;
                                break;
                            case ("green1"):
                                tagDrawable = 1;
                                break;
                            case ("gold1"):
                                tagDrawable = 2;
                                break;
                            case ("red1"):
                                tagDrawable = 3;
                                break;
                        }

                        switch (tagDrawable) {
                            case (0):
                                break;
                            case (1):
                                tagTextView.setBackground(this.getResources().getDrawable(R.drawable.welnelor_old_tag_mountain_meadow));
                                break;
                            case (2):
                                tagTextView.setBackground(this.getResources().getDrawable(R.drawable.welnelor_old_tag_gold));
                                break;
                            case (3):
                                tagTextView.setBackground(this.getResources().getDrawable(R.drawable.welnelor_old_tag_light_scarlett));
                                break;
                        }

                        // Use the cursor position as the view id so the tag can be removed on click
                        tagTextView.setId(tagDetails.getPosition());
                        tagTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int tagViewId = v.getId();
                                // Chips in this list carry the Long row id as their tag, while
                                // suggestion chips carry the tag text; each click handler casts to
                                // its own type.
                                Long tagViewDatabaseId = (Long) v.getTag();

                                AppLogger.debug("Touched tag has an ID of: " + tagViewId);
                                AppLogger.debug("tag_id=" + tagViewDatabaseId);

                                AppUtils.logSelectContent(activity, R.id.tagsLayout, R.string.firebase_tag_removed, R.string.firebase_click);

                                FlexboxLayout tagLayout = findViewById(R.id.tagsLayout);

                                if (tagLayout != null) {
                                    TextView tagText = tagLayout.findViewById(tagViewId);
                                    // Removes the chip at once, before the database work and the
                                    // full rebuild below.
                                    tagLayout.removeView(tagText);

                                    TagsSyncHandler tagManager = new TagsSyncHandler(context);
                                    // Deletes, syncs, reloads the suggestions (the removed tag may
                                    // reappear there) and then rebuilds this list.
                                    tagManager.deleteTag(tagViewDatabaseId, clientRowId);
                                    tagManager.syncCallTags(clientRowId, clientId);
                                    loadFrequentTags(null);

                                    refreshTagLists();
                                }
                            }
                        });

                        // Rows arrive in cursor order into a layout just emptied, so the position
                        // index places each chip after the previous one.
                        tagLayout.addView(tagLayoutView, tagDetails.getPosition());
                    }
                }

                tagDetails.close();
                // The cursor is closed before tagManager.onStart() is called. loadFrequentTags
                // follows the same order.
                tagManager.onStart();
            } else {
                tagDetails.close();
            }
        }

        AppLogger.logEnd();
    }

    private void showZohoHelp(TextView text) {
        // Appends a space and a "more information" link to the help string. The clickable span
        // covers only the appended part. Example: a help string of length 3 becomes length 4 with
        // the space, so the span runs from 4 to the end.
        AppLogger.logStartDebug();

        String zohoHelpText = this.getString(R.string.tag_help_text_zoho);
        SpannableStringBuilder ssb = new SpannableStringBuilder(zohoHelpText.concat(" "));
        int startPosition = ssb.length();
        ssb.insert(ssb.length(), this.getString(R.string.more_information));
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TagsActivity.this, BrowserActivity.class);
                // BrowserActivity is told which page to show through the "page" extra.
                intent.putExtra("page", "zohoTags");
                TagsActivity.this.startActivity(intent);
            }
        }, startPosition, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        text.setText(ssb);
        // LinkMovementMethod is what lets the TextView route taps to the ClickableSpan; without it
        // the link text does nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        AppLogger.logEnd();
    }

    private void loadFrequentTags(String newTag) {
        // Shows suggested tags for the call, using newTag as the filter argument, or null once
        // input is cleared. The list and its header are hidden when there are none. Every
        // suggestion is drawn gray whatever its stored colour, but the colour is kept and used
        // when the suggestion is added.
        AppLogger.logStartDebug();

        FlexboxLayout tagLayout = findViewById(R.id.frequentTagsLayout);

        if (tagLayout != null) {
            // Clear each time so there are no duplicates
            tagLayout.removeAllViews();

            TagsSyncHandler tagHandler = new TagsSyncHandler(this.context);
            Cursor tagSuggestions = tagHandler.getSuggestionsExcluding(this.clientRowId, newTag);

            TextView allTagsText = findViewById(R.id.tagAllTagsText);

            if (tagSuggestions.getCount() > 0) {
                allTagsText.setVisibility(View.VISIBLE);
                tagLayout.setVisibility(View.VISIBLE);

                while (tagSuggestions.moveToNext()) {
                    String tagText = tagSuggestions.getString(tagSuggestions.getColumnIndex("text"));
                    final String tagColor = tagSuggestions.getString(tagSuggestions.getColumnIndex("color"));

                    View newTagLayout = LayoutInflater.from(this.context).inflate(R.layout.tag_layout, tagLayout, false);
                    final TextView tagTextView = newTagLayout.findViewById(R.id.tagText);

                    if (tagTextView != null) {
                        tagTextView.setText(tagText);
                        // The tag holds the text itself, which the click handler reads back as a
                        // String.
                        tagTextView.setTag(tagText);

                        // Use the cursor position as the view id
                        tagTextView.setId(tagSuggestions.getPosition());
                        tagTextView.setBackground(ContextCompat.getDrawable(this.context, R.drawable.welnelor_old_tag_gray));

                        // Add the suggested tag to the call when touched
                        tagTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int tagViewId = v.getId();
                                String tagViewText = (String) v.getTag();

                                AppLogger.debug("Touched tag has an ID of: " + tagViewId);
                                AppLogger.debug("tag_text=" + tagViewText);

                                // Reset the value
                                resetNewTagInput(newTagView);

                                AppUtils.logSelectContent(activity, R.id.frequentTagsLayout, R.string.firebase_tag_added, R.string.firebase_click);

                                TagsSyncHandler tagManager = new TagsSyncHandler(context);
                                // The suggestion is added with its originally stored colour, not
                                // the swatch currently checked.
                                tagManager.addTag(tagViewText, tagColor, clientRowId);
                                tagManager.syncCallTags(clientRowId, clientId);

                                loadFrequentTags(null);

                                refreshTagLists();
                            }
                        });

                        tagLayout.addView(newTagLayout, tagSuggestions.getPosition());
                    }
                }
            } else {
                allTagsText.setVisibility(View.GONE);
                tagLayout.setVisibility(View.GONE);
            }

            // The cursor is closed in both branches, whether or not it had rows.
            tagSuggestions.close();
            tagHandler.onStart();
        }

        AppLogger.logEnd();
    }

    private void resetNewTagInput(TextView newTagView) {
        // Clearing the edit box fires the text watcher with empty text, which hides the chip and
        // reloads suggestions with a null filter.
        newTagView.setText(null);
        newTagView.setTag(null);
        newTagView.setVisibility(View.GONE);
        this.tagEditText.setText(null);
    }
}
