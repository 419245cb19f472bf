/*
 * Builds a call search screen around one CallRepository.CallFilter, with filter buttons, chips and
 * picker lists. The buttons, the debounced search field and the tag, contact and group pickers all
 * write into searchState. When it notifies its observers, update turns the filter into a where
 * clause and either shows a fresh CallListFragment for it or clears the results. While the contact
 * or group picker is shown, typed text filters that list instead of the call filter. Each active
 * filter appears as a chip in tagsLayout, tagged with an index from 0 to 6 that TagDeleteListener
 * and TagRestoreRunnable use to undo that filter. Fragments are added and found by their class
 * simple name.
 */
package com.welnelor.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.fragments.CallListFragment;
import com.welnelor.ui.fragments.GroupsFragment;
import com.welnelor.ui.fragments.StickyContactsFragment;
import com.welnelor.ui.fragments.TagListFragment;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseActivity
        implements Observer, TagListFragment.TagSelectedListener,
        StickyContactsFragment.OnContactPickedListener, GroupsFragment.OnGroupSelectedListener {

    /**
     * Single holder of the search criteria; this activity observes it, and TagRestoreRunnable
     * changes it directly when a chip is deleted.
     */
    CallRepository.CallFilter searchState;
    /**
     * All seven filter buttons are tinted to show an active filter, but only the tag, contact and
     * group buttons are ever enlarged, to mark their open picker list.
     */
    ImageButton tagButton;
    ImageButton contactButton;
    ImageButton notesButton;
    ImageButton flagButton;
    ImageButton transcriptionButton;
    ImageButton recordingButton;
    ImageButton groupButton;
    /**
     * Holds at most one chip per filter kind; each chip's text view carries an Integer tag from 0
     * (tag) to 6 (recording) that is used to find and reuse it.
     */
    FlexboxLayout tagsLayout;

    private FrameLayout fragmentContainer;
    private EditText searchField;
    private ImageButton clearButton;

    // One timer for the search field, replaced on each edit to debounce typing.
    private Timer timer = new Timer();

    // Turns off all the filter buttons.
    private void resetFilterButtons() {
        // Only the three picker buttons are shrunk; shrinkButton does nothing for a button that
        // was never enlarged.
        tintButton(tagButton, false);
        shrinkButton(tagButton);
        tintButton(contactButton, false);
        shrinkButton(contactButton);
        tintButton(notesButton, false);
        tintButton(flagButton, false);
        tintButton(transcriptionButton, false);
        tintButton(recordingButton, false);
        tintButton(groupButton, false);
        shrinkButton(groupButton);
    }

    // Returns the text in the search field.
    public String getSearchText() {
        // Null only when the layout has no search field.
        return searchField != null ? searchField.getText().toString() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        fragmentContainer = findViewById(R.id.fragmentContainer);
        tagsLayout = findViewById(R.id.tagsLayout);

        searchState = new CallRepository.CallFilter();
        // Registering here is what routes every notified filter change to update; onDestroy
        // removes the observers again.
        searchState.addObserver(this);

        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        TextView toolbarText = findViewById(R.id.toolbarText);
        Button toolbarButton = findViewById(R.id.toolbarButton);

        // The back listener is set only when all three toolbar views are found; toolbarButton
        // itself is not used otherwise.
        if(backButton != null && toolbarText != null && toolbarButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });
        }

        tagButton = findViewById(R.id.button_tag);
        contactButton = findViewById(R.id.button_contact);
        notesButton = findViewById(R.id.button_notes);
        flagButton = findViewById(R.id.button_flag);
        transcriptionButton = findViewById(R.id.button_transcription);
        recordingButton = findViewById(R.id.button_recording);
        groupButton = findViewById(R.id.button_group);

        // Ensure that all filter buttons are turned off.
        resetFilterButtons();

        searchField = findViewById(R.id.searchField);
        clearButton = findViewById(R.id.button_clear);

        // Clearing resets the buttons, text, filters, chips and any open picker list. Setting the
        // text to empty also fires the search field watcher, so its empty-text branch runs once
        // more 500 ms later.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logStartDebug();

                resetFilterButtons();

                // Reset the search field.
                searchField.setText("");
                clearButton.setVisibility(View.GONE);

                searchState.clearFilters();

                // Remove all items from the tags container.
                tagsLayout.removeAllViews();

                // Notify the sticky contacts list to clear search results.
                if (isFragmentShown(StickyContactsFragment.class.getSimpleName())) {
                    // The open picker is reloaded with no search text so it lists everything
                    // again; only one of contacts or groups is refreshed, contacts first.
                    StickyContactsFragment contactFragment = (StickyContactsFragment) getSupportFragmentManager().findFragmentByTag(StickyContactsFragment.class.getSimpleName());
                    if (contactFragment != null) {
                        contactFragment.searchContacts(null, true);
                        contactFragment.loadContacts();
                    }
                }
                else if (isFragmentShown(GroupsFragment.class.getSimpleName())) {
                    GroupsFragment groupsFragment = (GroupsFragment) getSupportFragmentManager().findFragmentByTag(GroupsFragment.class.getSimpleName());
                    if(groupsFragment != null) {
                        // Reuses the fragment's existing arguments when present, so other keys
                        // survive while fromSearch and search are overwritten.
                        Bundle extras = groupsFragment.getArguments() != null ? groupsFragment.getArguments() : new Bundle();
                        extras.putBoolean("fromSearch", true);
                        extras.putString("search", "");
                        groupsFragment.setArguments(extras);
                        groupsFragment.loadGroups();
                    }
                }

                AppLogger.logEnd();
            }
        });

        // Respond to changes in the search field.
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Make the tag button smaller if it is selected.
                shrinkButton(tagButton);
                // Initialize timer for a delay between keystrokes.
                timer.cancel();
                // A cancelled Timer can't schedule again, so a new one is made each time, and
                // cancelling drops the pending search. Example: keys typed at 0 ms and 200 ms
                // leave only the second task, which runs at 700 ms.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                        // The TimerTask runs on the Timer's own thread, so all view and filter
                        // work is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.logStartDebug();
                                // Reads the editable when the task runs, so it sees the latest
                                // text rather than the text at scheduling time.
                                String text = editable.toString();
                                // Blank text such as "  " takes the empty branch; non-blank text
                                // is passed on untrimmed.
                                if (text != null && !text.trim().isEmpty()) {
                                    // Show the clear button.
                                    clearButton.setVisibility(View.VISIBLE);

                                    // An open picker list takes the text instead of the call
                                    // filter, so call results are not rebuilt while picking.
                                    if (isFragmentShown(StickyContactsFragment.class.getSimpleName())) {
                                        StickyContactsFragment contactFragment = (StickyContactsFragment) getSupportFragmentManager().findFragmentByTag(StickyContactsFragment.class.getSimpleName());
                                        if (contactFragment != null) {
                                            contactFragment.searchContacts(text, true);
                                            contactFragment.loadContacts();
                                        }
                                    }
                                    else if (isFragmentShown(GroupsFragment.class.getSimpleName())) {
                                        GroupsFragment groupsFragment = (GroupsFragment) getSupportFragmentManager().findFragmentByTag(GroupsFragment.class.getSimpleName());
                                        if(groupsFragment != null) {
                                            Bundle extras = groupsFragment.getArguments() != null ? groupsFragment.getArguments() : new Bundle();
                                            extras.putBoolean("fromSearch", true);
                                            extras.putString("search", text);
                                            groupsFragment.setArguments(extras);
                                            groupsFragment.loadGroups();
                                        }
                                    }
                                    else {
                                        // Sets all five text filters and notifies, which leads to
                                        // update and a new result list.
                                        applySearchText(text, true);
                                    }
                                } else {
                                    // Hide the clear button if no filters are present.
                                    if (!searchState.hasFilters()) {
                                        clearButton.setVisibility(View.GONE);
                                    }

                                    // Read once, before applySearchText, so the notify choice and
                                    // the list refresh below agree.
                                    boolean contactFragmentShown = isFragmentShown(StickyContactsFragment.class.getSimpleName());
                                    boolean groupFragmentShown = isFragmentShown(GroupsFragment.class.getSimpleName());

                                    // Only notify the filter change when no picker list is shown.
                                    applySearchText(null, !contactFragmentShown && !groupFragmentShown);

                                    if (contactFragmentShown) {
                                        StickyContactsFragment contactFragment = (StickyContactsFragment) getSupportFragmentManager().findFragmentByTag(StickyContactsFragment.class.getSimpleName());
                                        if (contactFragment != null) {
                                            contactFragment.searchContacts(null, true);
                                            contactFragment.loadContacts();
                                        }
                                    }
                                    else if (groupFragmentShown) {
                                        GroupsFragment groupsFragment = (GroupsFragment) getSupportFragmentManager().findFragmentByTag(GroupsFragment.class.getSimpleName());
                                        if(groupsFragment != null) {
                                            Bundle extras = groupsFragment.getArguments() != null ? groupsFragment.getArguments() : new Bundle();
                                            extras.putBoolean("fromSearch", true);
                                            extras.putString("search", "");
                                            groupsFragment.setArguments(extras);
                                            groupsFragment.loadGroups();
                                        }
                                    }
                                }

                                AppLogger.logEnd();
                            }
                        });
                        }
                    }, 500);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (searchState != null) {
            // After this, changes to searchState no longer call update on this destroyed activity.
            searchState.deleteObservers();
        }

        // Drops any pending search and ends the timer thread.
        timer.cancel();

        super.onDestroy();
    }

    /**
     * Shared click handler for the seven filter buttons. Picker buttons (tag, contact, group)
     * toggle their list open and closed; the other four only switch their filter on, and turning
     * one off happens through its chip's delete button.
     */
    public void onFilterOptionClicked(View view) {

        // Read now so the contact and group lists can open already narrowed by the typed text.
        String text = searchField.getText().toString();

        switch (view.getId()) {
            case R.id.button_tag:
                // Open list of tags where you can select one, which will them show on the screen like a chip
                if (!isFragmentShown(TagListFragment.class.getSimpleName())) {
                    enlargeButton(tagButton);
                    shrinkButton(contactButton);
                    shrinkButton(groupButton);
                    showFragment(new TagListFragment());
                }
                else {
                    // Apply all the taglist search filters
                    if (searchState.hasFilters()) {
                        searchState.notifyFilterChanged();
                    }

                    // Closing the tag list re-runs the search only when some filter is set;
                    // otherwise the container is left as it is.
                    shrinkButton(tagButton);
                    removeFragment(TagListFragment.class.getSimpleName());
                }
                break;

            case R.id.button_contact:
                // Pull up list of sticky contacts
                if (!isFragmentShown(StickyContactsFragment.class.getSimpleName())) {
                    StickyContactsFragment fragment = new StickyContactsFragment();
                    if (text != null && !text.trim().isEmpty()) {
                        // Seeds the new list with the current text before the fragment is added.
                        fragment.searchContacts(text, false);
                    }
                    enlargeButton(contactButton);
                    shrinkButton(tagButton);
                    shrinkButton(groupButton);
                    showFragment(fragment);
                }
                else {
                    shrinkButton(contactButton);
                    removeFragment(StickyContactsFragment.class.getSimpleName());
                    // Apply all the other Search filters
                    if (searchState.hasFilters()) {
                        searchState.notifyFilterChanged();
                    }
                    else if (text != null && !TextUtils.isEmpty(text.trim())) {
                        applySearchText(text, true);
                    }
                    else {
                        // With no filters and no text, leftover views in the container are dropped
                        // so nothing stale stays on screen.
                        fragmentContainer.removeAllViews();
                    }
                }
                break;

            case R.id.button_group:
                // Pull up list of groups
                if(!isFragmentShown(GroupsFragment.class.getSimpleName())) {
                    enlargeButton(groupButton);
                    shrinkButton(tagButton);
                    shrinkButton(contactButton);
                    GroupsFragment fragment = new GroupsFragment();
                    Bundle extras = new Bundle();
                    extras.putBoolean("fromSearch", true);
                    if (text != null && !text.trim().isEmpty()) {
                        extras.putString("search", text);
                    }
                    else {
                        // The search key is always present, and empty when the field is blank.
                        extras.putString("search", "");
                    }
                    fragment.setArguments(extras);
                    showFragment(fragment);
                }
                else {
                    shrinkButton(groupButton);
                    // Closing the group list re-runs the search when filters or text exist;
                    // otherwise the container is left as it is.
                    removeFragment(GroupsFragment.class.getSimpleName());
                    // Apply all the other Search filters
                    if (searchState.hasFilters()) {
                        searchState.notifyFilterChanged();
                    }
                    else if (text != null && !TextUtils.isEmpty(text.trim())) {
                        applySearchText(text, true);
                    }
                }
                break;

            case R.id.button_notes:
                // This will pull up a modified Call List that only shows items that contain
                // notes.
                tintButton(notesButton, true);
                // Notes uses chip index 3, which must match its case in TagRestoreRunnable, as 4
                // to 6 must for flag, transcription and recording. The check avoids a second chip
                // on a repeated press, while the filter is set to true each time.
                if (!hasTagView(3)) {
                    addTagView(ContextCompat.getDrawable(this, R.drawable.comments_icon), 3, null);
                }
                searchState.setHasNotesFilter(true, true);
                break;

            case R.id.button_flag:
                // This will pull up a modified Call list that only shows items that are "flagged"
                tintButton(flagButton, true);
                if (!hasTagView(4)) {
                    addTagView(ContextCompat.getDrawable(this, R.drawable.flag_icon), 4, null);
                }
                searchState.setFlaggedFilter(true, true);
                break;

            case R.id.button_transcription:
                // This will pull up a modified Call list that shows only items that have
                // transcripts
                tintButton(transcriptionButton, true);
                if (!hasTagView( 5)) {
                    addTagView(ContextCompat.getDrawable(this, R.drawable.transcript_black_icon), 5, null);
                }
                searchState.setHasTranscriptionFilter(true, true);
                break;

            case R.id.button_recording:
                // This will pull up a modified Call list that shows only items that have recordings
                // attached to them
                tintButton(recordingButton, true);
                if (!hasTagView(6)) {
                    addTagView(ContextCompat.getDrawable(this, R.drawable.microphone_icon_black), 6, null);
                }
                searchState.setHasRecordingFilter(true, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logStartDebug();

        // Set the current screen name.
        AppUtils.setCurrentScreen(this, R.string.firebase_search_selected);

        AppLogger.logEnd();
    }

    // The search criteria has changed.
    @Override
    public void update(Observable observable, Object arg) {
        AppLogger.logStartDebug();
        // Only searchState is observed here, so the observable is always a CallFilter.
        CallRepository.CallFilter searchCriteria = (CallRepository.CallFilter) observable;
        // An empty clause means no criteria are set; it decides between showing results and
        // clearing them.
        String where = searchCriteria.buildWhereClause();

        if(!where.isEmpty()) {
            // Make all the buttons smaller if any are currently selected.
            shrinkButton(tagButton);
            shrinkButton(contactButton);
            shrinkButton(groupButton);

            // Show the clear button.
            clearButton.setVisibility(View.VISIBLE);

            Bundle extras = new Bundle();
            // "Search" and "Where" are the argument keys given to the new CallListFragment.
            extras.putBoolean("Search", true);
            extras.putString("Where", where);

            // Update the call list with the search query.
            CallListFragment fragment = new CallListFragment(this);
            fragment.setArguments(extras);

            // Make the search fragment visible, in place of the previous results.
            removeFragment(CallListFragment.class.getSimpleName());
            showFragment(fragment);
        }
        else {
            // Hide the clear button.
            clearButton.setVisibility(View.GONE);

            // If the search fragment is currently shown then clear the container.
            if(isFragmentShown(CallListFragment.class.getSimpleName())) {
                // Only the container's views are removed; the fragment stays registered with the
                // manager under its tag.
                fragmentContainer.removeAllViews();
            }
        }
        AppLogger.logEnd();
    }

    // Shows the fragment that is passed in.
    private void showFragment(Fragment fragment) {
        AppLogger.logStartDebug();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The class simple name is the tag that isFragmentShown and removeFragment look up, so
        // each fragment class has one tag.
        transaction.add(R.id.fragmentContainer, fragment, fragment.getClass().getSimpleName());
        // Done at once, so that a second change before the next frame finds this list and replaces it.
        transaction.commitNowAllowingStateLoss();
        AppLogger.logEnd();
    }

    // Returns true if the named fragment is currently attached to the activity.
    private boolean isFragmentShown(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but hidden, or has no view, counts as not shown.
        return fragment != null && fragment.isVisible();
    }

    // Removes the named fragment.
    private void removeFragment(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        // Does nothing when no fragment carries the tag.
        if(fragment != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitNowAllowingStateLoss();
        }
    }

    // Sets tag, contact, note, transcription, and group filters. Typically used by widgets
    // that allow the user to enter text that can be searched.
    private void applySearchText(String text, boolean notify) {
        AppLogger.logStartDebug();
        // Set the tag, contact, note, transcription and group filters with the text from the search field.
        searchState.setTagTextFilter(text, false);
        searchState.setContactSearch(text, false);
        searchState.setNoteTextFilter(text, false);
        searchState.setTranscriptionTextFilter(text, false);
        searchState.setGroupNameFilter(text, false);
        // Each setter above gets false, and this single notifyFilterChanged covers all five
        // changes. Passing null as text clears all five text filters.
        if (notify) {
            searchState.notifyFilterChanged();
        }
        AppLogger.logEnd();
    }

    private void shrinkButton(ImageButton button) {
        // The button's tag records its scale: true after enlargeButton, false after a shrink, and
        // anything else counts as not enlarged. Example: a fresh button has no tag, so shrinking
        // it returns without animating.
        boolean isEnlarged = (button.getTag() != null && button.getTag() instanceof Boolean) ? (Boolean) button.getTag() : false;
        if (!isEnlarged) {
            return;
        }
        animateButtonScale(button, false, 1.1f, 1.1f, 1.0f, 1.0f);
    }

    /**
     * Package-private so TagRestoreRunnable can untint a button when its chip is deleted; true
     * gives the picton blue color, false gives black, applied to the button's drawable.
     */
    void tintButton(ImageButton button, boolean select) {
        if (select) {
            DrawableCompat.setTint(button.getDrawable(), ContextCompat.getColor(this, R.color.welnelor_picton_blue));
        }
        else {
            DrawableCompat.setTint(button.getDrawable(), ContextCompat.getColor(this, R.color.welnelor_black));
        }
    }

    // The specified tag has been selected from the TagListFragment list.
    @Override
    public void onTagSelected(Long id, String name) {
        AppLogger.logStartDebug();
        // Ignores ids of zero or less and blank names. Only one tag chip (index 0) exists, so
        // picking a second tag replaces the chip text and sets the tag filter to the new name.
        if (id != null && id > 0 && name != null && !name.trim().isEmpty()) {
            // The selected tag should be displayed and
            // applied to the search.
            tintButton(tagButton, true);
            shrinkButton(tagButton);
            addTagView(ContextCompat.getDrawable(this, R.drawable.tag_icon), 0, name);
            searchState.setTagFilter(name, true);
        }
        AppLogger.logEnd();
    }

    // A contact has been selected from the StickContactsFragment list.
    @Override
    public void onContactPicked(String name, String number) {
        AppLogger.logStartDebug();
        // Both name and number must be non-blank; the chip shows the name while the filter gets
        // both.
        if (name != null && !name.trim().isEmpty() && number != null && !number.trim().isEmpty()) {
            tintButton(contactButton, true);
            shrinkButton(contactButton);
            addTagView(ContextCompat.getDrawable(this, R.drawable.contacts_icon), 1, name);
            searchState.setContactFilter(name, number, true);
        }
        AppLogger.logEnd();
    }

    // A group has been selected from the GroupsFragment list.
    @Override
    public void onGroupSelected(String name, Long id) {
        AppLogger.logStartDebug();
        // Only the id is checked, so a null name gives a chip with no text.
        if (id != null && id > 0) {
            tintButton(groupButton, true);
            shrinkButton(groupButton);
            addTagView(ContextCompat.getDrawable(this, R.drawable.group_icon), 2, name);
            searchState.setGroupIdFilter(id, true);
        }
        AppLogger.logEnd();
    }

    /**
     * The index is boxed to an Integer, which matches the Integer tag set in addTagView through
     * equals.
     */
    private boolean hasTagView(Object index) {
        return (tagsLayout != null && tagsLayout.findViewWithTag(index) != null);
    }

    private void addTagView(Drawable drawable, int index, String name) {
        TextView tagView = null;

        AppLogger.logStartDebug();

        if (tagsLayout != null) {

            // Ensure that the tags container is visible.
            tagsLayout.setVisibility(View.VISIBLE);

            // If a tag of the same type exists then just reuse it.
            // Otherwise a brand new tag will be created.
            View sameTagView = tagsLayout.findViewWithTag(index);
            // The lookup finds the chip's text view itself, since that is where the tag is set,
            // and findViewById on it returns the same view.
            if (sameTagView != null) {
                tagView = sameTagView.findViewById(R.id.tagText);
            } else {
                // Inflated without attaching and then added at the end, so new chips appear after
                // existing ones.
                View newTagView = LayoutInflater.from(this).inflate(R.layout.tag_layout, tagsLayout, false);
                tagView = newTagView.findViewById(R.id.tagText);
                tagView.setPaddingRelative(AppUtils.dpToPx(this, 28), AppUtils.dpToPx(this, 4),
                        AppUtils.dpToPx(this, 25), AppUtils.dpToPx(this, 4));
                tagView.setBackground(ContextCompat.getDrawable(this, R.drawable.welnelor_old_tag_gray));
                ImageView tagIconImage = newTagView.findViewById(R.id.tag_icon);
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                AppUtils.dpToPx(this, 16), AppUtils.dpToPx(this, 16));
                layoutParams.setMarginStart(AppUtils.dpToPx(this, 8));
                tagIconImage.setLayoutParams(layoutParams);
                tagIconImage.setImageDrawable(drawable);
                ImageButton deleteButton = newTagView.findViewById(R.id.tagDelete);
                deleteButton.setVisibility(View.VISIBLE);
                // The listener keeps this chip's root view and its index, used later to remove the
                // chip and undo its filter.
                deleteButton.setOnClickListener(new TagDeleteListener(this, newTagView, index));
                tagsLayout.addView(newTagView);
            }
        }

        // Stays null when tagsLayout is missing, so nothing is labelled. A reused chip keeps its
        // icon and delete listener and only gets new text.
        if (tagView != null) {
            tagView.setTag(index);
            tagView.setText(name);
        }

        AppLogger.logEnd();
    }

    private void enlargeButton(ImageButton button) {
        // Animates even when the button is already enlarged, scaling from 1.0 to 1.1 on both axes.
        animateButtonScale(button, true, 1.0f, 1.0f, 1.1f, 1.1f);
    }

    private void animateButtonScale(final ImageButton button, final boolean scaleUp, final float startx, final float starty, final float endx, final float endy) {
        // Posted to the UI thread so callers on any thread can use it; both pivots are 0.5 of the
        // button's own size, so it scales about its centre.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation animation = new ScaleAnimation(
                        startx, endx,
                        starty, endy,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                // Keeps the final scale after the 250 ms animation, since a view animation does
                // not change the view's real size.
                animation.setFillAfter(true);
                animation.setDuration(250);
                button.startAnimation(animation);
                // Records the new state for shrinkButton to read.
                button.setTag(scaleUp);
            }
        });
    }
}
