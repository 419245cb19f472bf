/*
 * Shows the details screen for one call, identified by the "call_client_id" intent extra. loadCall
 * copies the call's database row into fields. updateHeader, updateFlagView, updateTags and
 * updateTabs then draw the header, flag and delete controls, tag list and a three-tab area (share,
 * notes, details) from those fields. Each tab change puts in a new CallDetailsFragment. loadCall
 * has to run before those drawing methods, which is why onActivityResult and the flag toggle
 * reload the row before redrawing. Swipes and flings change tabs, move to the neighbouring call in
 * a passed-in list, or collapse and expand the header. A tags content observer redraws the tag
 * list and is unregistered in onDestroy.
 */
package com.welnelor.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.transition.TransitionManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.CallConnectorHandler;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.callflags.FlagRecord;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.providers.TagsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.SyncPreferences;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.ui.fragments.CallDetailsFragment;
import com.welnelor.ui.fragments.DeleteCallDialogFragment;
import com.welnelor.ui.fragments.CallNumberDialogFragment;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.CircularImageView;
import com.welnelor.utility.SwipeDetector;
import com.welnelor.utility.ToastHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallDetailsActivity extends BaseActivity {
    private ImageButton backButton;
    /**
     * Bound in onCreate from the main layout; updateFlagView dereferences both without a null
     * check, so it may only run after onCreate has found them.
     */
    ImageView flagImageView;
    ImageView deleteImageView;
    private TagsObserver tagsObserver;
    /**
     * Holds the same object as context; the anonymous listeners use it because inside them "this"
     * is the listener, not the activity.
     */
    private Activity activity;

    /**
     * One of "share", "notes" or "details", compared with equals in updateTabs and the swipe
     * methods. onCreate may overwrite it from the intent extras, including the free-form
     * "option_matched" string. A value matching none of the three leaves every label unselected,
     * and setLayoutId is never called on the new fragment.
     */
    private String selectedTab = "share";
    /**
     * Stays empty until the first tab change, so the first updateTabs call matches no case in its
     * switch and puts in the fragment without slide animations.
     */
    private String previousTab = "";

    /**
     * Stays 0 until loadCall finds the row; onCreate treats callId > 0 as "the call exists" before
     * drawing the header and tabs.
     */
    private Long callId = 0L;
    private String callClientId;
    private String disposition;
    private String direction;
    private String contactNumber;
    private String contactName;
    private String contactId;
    private String assignedToUsername;
    private String assignedToName;
    private Long startAt;
    /**
     * Null until loadCall succeeds; updateFlagView unboxes it in a plain if, so it must not run
     * before a successful load.
     */
    private Boolean flagged;
    /**
     * Also unboxed in updateTags, which reloads the call first so this is current.
     */
    private Integer tagCount;
    private String callCreatedBy;
    private String connectorType;
    /**
     * Client ids of the calls matched by the "query_where"/"query_params" extras, in query order;
     * the header swipe moves through this list.
     */
    private ArrayList<String> clientIds;
    /**
     * Index of this call within clientIds; left at 0 when the list doesn't contain it.
     */
    private int currentPosition;

    private UserPreferences currentUser;
    private Context context;
    /**
     * Created 300 ms after onCreate, once the tab row has a screen position; the touch handlers
     * check for null because touches can arrive earlier.
     */
    private GestureDetector gestureDetector;

    /**
     * Only shows the confirmation dialog; the deletion itself is done by the public deleteCall
     * method.
     */
    private void showDeleteDialog() {
        AppLogger.logStartDebug();
        DeleteCallDialogFragment deleteCallDialogFragment = new DeleteCallDialogFragment();
        deleteCallDialogFragment.show(getSupportFragmentManager(), "deleteCallDialogFragment");
        AppLogger.logEnd();
    }

    /**
     * Copies the call's row into fields for the drawing methods. Columns are read straight away
     * with no moveToFirst, so this relies on findCallByClientId returning a cursor already placed
     * on its row. When no row exists, the fields keep their earlier values and callId stays as it
     * was, 0 on the first load.
     */
    private void loadCall() {
        AppLogger.logStartDebug();

        CallRepository callRepository = new CallRepository(this);
        Cursor c = callRepository.findCallByClientId(callClientId);
        // Only the row-found branch changes state; with zero rows the whole screen becomes the
        // call_not_found layout, whose back button ends the activity with result 1.
        if (c.getCount() > 0) {
            this.callId = c.getLong(c.getColumnIndex("_id"));
            this.disposition = c.getString(c.getColumnIndex("disposition"));
            this.direction = c.getString(c.getColumnIndex("direction"));
            this.contactNumber = c.getString(c.getColumnIndex("contact_number"));
            this.contactName = c.getString(c.getColumnIndex("contact_name"));
            this.contactId = c.getString(c.getColumnIndex("contact_id"));
            this.startAt = c.getLong(c.getColumnIndex("start_at"));
            // The column holds an integer, so any positive value counts as flagged: 1 gives true,
            // 0 gives false.
            this.flagged = c.getInt(c.getColumnIndex("flagged")) > 0;
            this.tagCount = c.getInt(c.getColumnIndex("tag_count"));
            this.assignedToUsername = c.getString(c.getColumnIndex("assigned_to_username"));
            this.assignedToName = c.getString(c.getColumnIndex("assigned_to_name"));
            String createdBy = c.getString(c.getColumnIndex("created_by"));
            this.callCreatedBy = c.getString(c.getColumnIndex("call_created_by"));
            String recordingFile = c.getString(c.getColumnIndex("recording_file"));
            int transcriptionStatus = c.getInt(c.getColumnIndex("transcription_status"));
            // Non-null connector type also allows the tag list to show in updateTags even when the
            // call was made by someone else.
            this.connectorType = c.getString(c.getColumnIndex("connector_type"));
            AppLogger.debug("Records found for call client_id: " + c.getCount());
        } else {
            AppLogger.warn("Call record not found for client_id: " + callClientId);
            setContentView(R.layout.call_not_found);
            backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.debug("Back button clicked");
                        setResult(1);
                        finish();
                    }
                });
            }
        }
        // Closed on both branches before the repository refresh, so no cursor is left open
        // whichever way the lookup went.
        c.close();
        callRepository.refresh();
        AppLogger.logEnd();
    }

    /**
     * Shows the flag state and due date and sets the flag and delete click handlers.
     */
    private void updateFlagView() {

        // Reads flagged, callId, assignedToUsername, assignedToName and callCreatedBy, so the call
        // must have been loaded and currentUser set first.
        AppLogger.logStartDebug();

        // These views can be absent from the layout; the due-date part is then skipped, but the
        // flag and delete icons are still updated.
        ConstraintLayout dueDateLayout = (ConstraintLayout) findViewById(R.id.addDueDateLayout);
        TextView textView = (TextView) findViewById(R.id.addDueDateText);

        if (this.flagged) {
            CallFlagHandler callFlagHandler = new CallFlagHandler(this);
            // The flag record is fetched by the numeric row id, while toggling below goes by
            // client id.
            FlagRecord fr = callFlagHandler.getFlag(callId);
            if (dueDateLayout != null && textView != null) {

                // The due value is epoch milliseconds; a positive value is shown as a medium date,
                // " - " and a short time in the default locale. 0 or less shows the "add due date"
                // prompt instead.
                if (fr.due > 0) {
                    java.util.Date d = new Date();
                    d.setTime(fr.due);
                    Calendar due = Calendar.getInstance();
                    due.setTime(d);
                    textView.setText(DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(due.getTime()) + " - " + DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(due.getTime()));
                } else {
                    textView.setText(R.string.add_due_date);
                }
                dueDateLayout.setVisibility(View.VISIBLE);
                // Opens FlagActivity with request code 1; onActivityResult reloads and redraws
                // only when that screen returns a positive result code.
                dueDateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent notesActivity = new Intent(context, FlagActivity.class);
                        notesActivity.putExtra("call_client_id", callClientId);
                        ((CallDetailsActivity) context).startActivityForResult(notesActivity, 1);
                    }
                });
            }

            // Red icon when the current user is the assignee, matched either by username or by
            // display name, or when nobody is assigned (null or empty username). Otherwise the
            // transparent icon marks a flag owned by another user.
            if (currentUser.getUsername().equals(assignedToUsername) || currentUser.getName().equals(assignedToName) || assignedToUsername == null || assignedToUsername.equals("")) {
                flagImageView.setImageResource(R.drawable.flag_icon_red);
            } else {
                flagImageView.setImageResource(R.drawable.flag_icon_trans);
            }
        } else {
            if (dueDateLayout != null) {
                dueDateLayout.setVisibility(View.GONE);
            }

            // An unflagged call always gets the gray icon and no due-date row.
            flagImageView.setImageResource(R.drawable.flag_icon_gray);
        }
        // The click listener below reads the client id back from this tag rather than from the
        // field.
        flagImageView.setTag(callClientId);
        // A flag assigned to another user (username and name both differ, and an assignee username
        // is set) can't be toggled here; tapping shows a toast naming the assignee. Every other
        // case gets the toggle listener.
        if (this.flagged && !currentUser.getUsername().equals(this.assignedToUsername) && !currentUser.getName().equals(this.assignedToName) && this.assignedToUsername != null && !this.assignedToUsername.equals("")) {

            if (!currentUser.getUsername().equals(this.assignedToUsername) && this.assignedToUsername != null) {
                flagImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View mainView = inflater.inflate(R.layout.toast_flag, (ViewGroup) ((CallDetailsActivity) context).findViewById(R.id.toast_flag_container));
                        ToastHelper.getInstance();
                        String message = getString(R.string.flag_assigned_to) + assignedToName;
                        ToastHelper.showToast(context, mainView, message);
                    }
                });
            } else {
                flagImageView.setOnClickListener(null);
            }
        } else {
            // Toggle path. This is also the listener run by callOnClick in onCreate for the
            // "action_flag" extra.
            flagImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String client_id = (String) view.getTag();
                    AppLogger.debug("Toggling flag for call with client_id=" + client_id);
                    CallFlagHandler callFlagHandler = new CallFlagHandler(view.getContext());
                    // toggleFlag returns the new state. loadCall and updateFlagView then rerun so
                    // the fields, icon, due-date row and this listener itself match the stored
                    // flag.
                    FlagRecord fr = callFlagHandler.toggleFlag(client_id);
                    AppLogger.debug("Flagged state is now: " + fr.flagged);
                    loadCall();
                    updateFlagView();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    CallDetailsActivity activity = ((CallDetailsActivity) context);
                    View mainView = inflater.inflate(R.layout.toast_flag, (ViewGroup) activity.findViewById(R.id.toast_flag_container));
                    ToastHelper.getInstance();
                    // The toast text follows the state after toggling: "flagged" when now set,
                    // "flag removed" when now cleared.
                    final int msg;
                    if (fr.flagged) {
                        msg = R.string.flagged;
                        AppUtils.logSelectContent(activity, R.id.flagImageView, R.string.firebase_call_flagged, R.string.firebase_click);
                    } else {
                        AppUtils.logSelectContent(activity, R.id.flagImageView, R.string.firebase_call_unflagged, R.string.firebase_click);
                        msg = R.string.flag_removed;
                    }
                    ToastHelper.showToast(context, mainView, msg);
                }
            });
        }
        // Only the user who created the call gets a delete listener; nothing is set here for other
        // users.
        if (currentUser.getId().equals(callCreatedBy)) {
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });
        }

        AppLogger.logEnd();
    }

    /**
     * Redraws the tab row and puts in a fresh CallDetailsFragment for selectedTab. It is called
     * again on every tab change and after child screens return. Each call redoes hit areas,
     * underline sizes, label styles and listeners. It then replaces the fragment, using
     * previousTab to choose the slide direction.
     */
    private void updateTabs() {

        AppLogger.logStartDebug();

        AppLogger.debug("Currently selected tab: " + selectedTab);

        // Each label's touch area grows by 100 px on every side through a TouchDelegate on its
        // parent. For example, a hit rect of (10, 10, 110, 50) becomes (-90, -90, 210, 150).
        TextView shareLabel = (TextView) findViewById(R.id.shareTabLabel);
        View shareView = (View) shareLabel.getParent();
        Rect shareRect = new Rect();
        shareLabel.getHitRect(shareRect);
        shareRect.top -= 100;
        shareRect.left -= 100;
        shareRect.right += 100;
        shareRect.bottom += 100;
        shareView.setTouchDelegate(new TouchDelegate(shareRect, shareLabel));
        TextView notesLabel = (TextView) findViewById(R.id.notesTabLabel);
        View notesView = (View) notesLabel.getParent();
        Rect notesRect = new Rect();
        notesLabel.getHitRect(notesRect);
        notesRect.top -= 100;
        notesRect.left -= 100;
        notesRect.right += 100;
        notesRect.bottom += 100;
        notesView.setTouchDelegate(new TouchDelegate(notesRect, notesLabel));
        TextView detailsLabel = (TextView) findViewById(R.id.detailsTabLabel);
        View detailsView = (View) detailsLabel.getParent();
        Rect detailsRect = new Rect();
        detailsLabel.getHitRect(detailsRect);
        detailsRect.top -= 100;
        detailsRect.left -= 100;
        detailsRect.right += 100;
        detailsRect.bottom += 100;
        detailsView.setTouchDelegate(new TouchDelegate(detailsRect, detailsLabel));
        View shareLine = findViewById(R.id.shareLine);
        View notesLine = findViewById(R.id.notesLine);
        View detailsLine = findViewById(R.id.detailsLine);

        // Each underline gets a third of the display width, using integer division: 1080 px gives
        // 360 px per line, and 1081 px also gives 360.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        shareLine.getLayoutParams().width = width / 3;
        notesLine.getLayoutParams().width = width / 3;
        detailsLine.getLayoutParams().width = width / 3;

        shareLine.setVisibility(View.VISIBLE);

        // Without the fragment container, the labels keep their previous styles and listeners and
        // no fragment is shown; only the hit areas and underline widths above are updated.
        if (findViewById(R.id.fragmentContainer) != null) {

            // Create a new Fragment
            CallDetailsFragment callDetailsFragment = new CallDetailsFragment();
            callDetailsFragment.setCallClientId(callClientId);

            // determine the size of the icon
            final float scale = this.getResources().getDisplayMetrics().density;

            // The 25 dp icon size is converted to pixels and truncated: density 3.0 gives 75 px,
            // density 1.5 gives 37 (37.5 cut down).
            int dimension = Float.valueOf(25 * scale).intValue();

            shareLabel.setText(R.string.share);
            // Selected label: blue icon and text, only its own underline visible, click listener
            // removed so tapping the current tab does nothing, and its layout given to the
            // fragment. Unselected label: gray icon, black text, and a click that records the old
            // tab in previousTab before switching and redrawing.
            if (selectedTab.equals("share")) {
                AppUtils.setCurrentScreen(this, R.string.firebase_call_details_share);
                Drawable shareIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.share_selected_icon);
                shareIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_picton_blue), PorterDuff.Mode.SRC_ATOP);
                shareLine.setVisibility(View.VISIBLE);
                notesLine.setVisibility(View.INVISIBLE);
                detailsLine.setVisibility(View.INVISIBLE);
                shareIcon.setBounds(0, 0, dimension, dimension);
                shareLabel.setCompoundDrawables(shareIcon, null, null, null);
                shareLabel.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                shareLabel.setOnClickListener(null);
                callDetailsFragment.setLayoutId(R.layout.activity_call_details_share);
            } else {

                Drawable shareIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.share_selected_icon);
                shareIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_gray), PorterDuff.Mode.SRC_ATOP);
                shareIcon.setBounds(0, 0, dimension, dimension);
                shareLabel.setCompoundDrawables(shareIcon, null, null, null);
                shareLabel.setTextColor(getResources().getColor(R.color.welnelor_black));
                shareLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previousTab = selectedTab;
                        selectedTab = "share";
                        updateTabs();
                    }
                });
            }
            notesLabel.setText(R.string.notes);
            // Same selected/unselected rules as the share label, for the notes tab.
            if (selectedTab.equals("notes")) {
                AppUtils.setCurrentScreen(this, R.string.firebase_call_details_notes);
                shareLine.setVisibility(View.INVISIBLE);
                notesLine.setVisibility(View.VISIBLE);
                detailsLine.setVisibility(View.INVISIBLE);
                Drawable notesIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.notes_icon);
                notesIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_picton_blue), PorterDuff.Mode.SRC_ATOP);
                notesIcon.setBounds(0, 0, dimension, dimension);
                notesLabel.setCompoundDrawables(notesIcon, null, null, null);
                notesLabel.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                notesLabel.setOnClickListener(null);
                callDetailsFragment.setLayoutId(R.layout.activity_call_details_notes);
            } else {
                Drawable notesIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.notes_icon);
                notesIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_gray), PorterDuff.Mode.SRC_ATOP);
                notesIcon.setBounds(0, 0, dimension, dimension);
                notesLabel.setCompoundDrawables(notesIcon, null, null, null);
                notesLabel.setTextColor(getResources().getColor(R.color.welnelor_black));
                notesLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previousTab = selectedTab;
                        selectedTab = "notes";
                        updateTabs();
                    }
                });
            }
            detailsLabel.setText(R.string.details);
            // Same rules again for the details tab, the last in the share, notes, details order.
            if (selectedTab.equals("details")) {
                AppUtils.setCurrentScreen(this, R.string.firebase_call_details_details);
                shareLine.setVisibility(View.INVISIBLE);
                notesLine.setVisibility(View.INVISIBLE);
                detailsLine.setVisibility(View.VISIBLE);
                Drawable detailStarIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.details_icon);
                detailStarIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_picton_blue), PorterDuff.Mode.SRC_ATOP);
                detailStarIcon.setBounds(0, 0, dimension, dimension);
                detailsLabel.setCompoundDrawables(detailStarIcon, null, null, null);
                detailsLabel.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                detailsLabel.setOnClickListener(null);
                callDetailsFragment.setLayoutId(R.layout.activity_call_details_details);
            } else {

                Drawable detailStarIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.details_icon);
                detailStarIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_gray), PorterDuff.Mode.SRC_ATOP);
                detailStarIcon.setBounds(0, 0, dimension, dimension);
                detailsLabel.setCompoundDrawables(detailStarIcon, null, null, null);
                detailsLabel.setTextColor(getResources().getColor(R.color.welnelor_black));
                detailsLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previousTab = selectedTab;
                        selectedTab = "details";
                        updateTabs();
                    }
                });
            }
            // The fragment also receives all of the activity's intent extras as its arguments,
            // next to the client id and layout id set directly.
            callDetailsFragment.setArguments(getIntent().getExtras());

            // Add the fragment to the fragment container
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();

            // The underline screen positions are read before any animation, so the offsets below
            // are the distances between the resting lines.
            int shareLoc[] = new int[2];
            shareLine.getLocationOnScreen(shareLoc);
            int notesLoc[] = new int[2];
            notesLine.getLocationOnScreen(notesLoc);
            int detailsLoc[] = new int[2];
            detailsLine.getLocationOnScreen(detailsLoc);

            // Moving right (share to notes or details, notes to details) uses the slide-from-right
            // animations; moving left uses slide-from-left. The new underline starts at the old
            // one's x and slides to its own place. For example, share at x 0 and notes at x 360
            // gives the notes line a start offset of -360 that animates back to 0.
            switch (previousTab) {
                case "share":
                    fragmentManager.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                    if (selectedTab.equals("notes")) {
                        slideTo(notesLine, shareLoc[0] - notesLoc[0]);
                    } else {
                        slideTo(detailsLine, shareLoc[0] - detailsLoc[0]);
                    }
                    break;
                case "notes":
                    if (selectedTab.equals("share")) {
                        fragmentManager.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right, R.anim.slide_from_right, R.anim.slide_to_left);
                        slideTo(shareLine, notesLoc[0] - shareLoc[0]);
                    } else {
                        fragmentManager.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                        slideTo(detailsLine, notesLoc[0] - detailsLoc[0]);
                    }
                    break;
                case "details":
                    fragmentManager.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right, R.anim.slide_from_right, R.anim.slide_to_left);
                    if (selectedTab.equals("notes")) {
                        slideTo(notesLine, detailsLoc[0] - notesLoc[0]);
                    } else {
                        slideTo(shareLine, detailsLoc[0] - shareLoc[0]);
                    }
                    break;
            }

            // Replace removes whatever fragment the container held, so only one tab fragment
            // exists at a time.
            fragmentManager.replace(R.id.fragmentContainer, callDetailsFragment);

            // Commit the transaction
            fragmentManager.commitAllowingStateLoss();
        }

        AppLogger.logEnd();
    }

    /**
     * Redraws the tag list. It reloads the call first because the tags observer calls this
     * directly after any tag change, so tagCount might otherwise be out of date.
     */
    private void updateTags() {
        AppLogger.logStartDebug();
        loadCall();
        LinearLayout tagListLayout = (LinearLayout) findViewById(R.id.tagListLayout);
        LinearLayout tagLayout = (LinearLayout) findViewById(R.id.tagLayout);
        TextView addTag = (TextView) findViewById(R.id.addTagButton);
        ImageView editTag = (ImageView) findViewById(R.id.editTagButton);

        // Layouts without the tag views skip drawing entirely.
        if (tagListLayout == null || tagLayout == null) {
            AppLogger.logEnd();
            return;
        }

        // A fresh local UserPreferences, separate from the currentUser field set in onCreate.
        UserPreferences currentUser = new UserPreferences(context);

        // Old rows are removed first so repeated calls don't stack duplicate tag entries.
        tagListLayout.removeAllViews();

        // The tag list and edit button are shown only when the call has tags and either has a
        // connector type or was created by the current user. Otherwise only the add button shows.
        // For example, two tags, no connector and another creator gives the add button and no
        // list.
        if (this.tagCount > 0 && (this.connectorType != null || (this.callCreatedBy != null && this.callCreatedBy.equals(currentUser.getId())))) {

            editTag.setVisibility(View.VISIBLE);
            addTag.setVisibility(View.GONE);
            editTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTagsActivity(context, callClientId);
                }
            });
            tagLayout.setVisibility(View.VISIBLE);
            tagListLayout.setVisibility(View.VISIBLE);

            TagsSyncHandler tagsSyncRepository = new TagsSyncHandler(context);
            // One inflated row per tag of this call; inflate with attachToRoot false returns the
            // row itself, which is then added explicitly below.
            Cursor cursor = tagsSyncRepository.getTagsForCall(this.callId);

            while (cursor.moveToNext()) {

                View tagEntryLayout = LayoutInflater.from(context).inflate(R.layout.tag_layout, tagListLayout, false);

                // now fill in the tag text and color
                String text = cursor.getString(cursor.getColumnIndex("text"));
                String color = cursor.getString(cursor.getColumnIndex("color"));

                TextView tagTextTextView = (TextView) tagEntryLayout.findViewById(R.id.tagText);

                if (tagTextTextView != null) {
                    tagTextTextView.setText(text);
                    // blue1 keeps the layout's default background
                    switch (color) {
                        // Matching is by exact string; any value other than these three cases
                        // keeps the layout's default background, as blue1 does.
                        case "green1":
                            tagTextTextView.setBackground(getResources().getDrawable(R.drawable.welnelor_old_tag_mountain_meadow));
                            break;
                        case "gold1":
                            tagTextTextView.setBackground(getResources().getDrawable(R.drawable.welnelor_old_tag_gold));
                            break;
                        case "red1":
                            tagTextTextView.setBackground(getResources().getDrawable(R.drawable.welnelor_old_tag_light_scarlett));
                            break;
                    }
                }

                // now add the entry to our parent layout
                tagListLayout.addView(tagEntryLayout);
            }

            // The cursor is closed after the loop; onStart is called on the handler only after
            // that, on this branch.
            cursor.close();
            tagsSyncRepository.onStart();

        } else {
            editTag.setVisibility(View.GONE);
            addTag.setVisibility(View.VISIBLE);

            addTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTagsActivity(context, callClientId);
                }
            });
        }
        AppLogger.logEnd();
    }

    /**
     * Every touch goes to the gesture detector before the views; when it reports a handled fling,
     * the event stops here and no child view receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Request codes: 1 flag screen, 2 tags screen, 3 contact notes, 4 share, 5 contact comments, 6
     * edit group, as logged. Cases that may change the stored call reload it before redrawing; the
     * others only rebuild the tab fragment. Unknown codes are logged with no redraw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logStartDebug();
        AppLogger.debug("Received result with requestCode: " + requestCode);
        switch (requestCode) {
            case 1:
                AppLogger.debug("Processing result from FlagActivity");
                // The flag screen's result is acted on only when positive; 0 or a negative code
                // leaves the screen as it is.
                if (resultCode > 0) {
                    loadCall();
                    updateFlagView();
                    updateTabs();
                }
                break;
            case 2:
                AppLogger.debug("Processing result from TagsActivity");
                // updateTags reloads the call again on its own, so the row is read twice here.
                loadCall();
                updateTags();
                break;
            case 3:
                AppLogger.debug("Processing result from ContactNotesActivity");
                updateTabs();
                break;
            case 4:
                AppLogger.debug("Processing result from ShareActivity");
                loadCall();
                updateTabs();
                break;
            case 5:
                AppLogger.debug("Processing result from ContactCommentsActivity");
                updateTabs();
                break;
            case 6:
                AppLogger.debug("Processing result from EditGroupActivity");
                updateTabs();
                break;
            default:
                AppLogger.error("Not sure what the requestCode was for, add case's in the switch to catch it, refreshing everything");
                break;
        }
        AppLogger.logEnd();
    }

    /**
     * Order matters. The views are bound, then the call is loaded, then currentUser is set, then
     * the header, flag controls and tabs are drawn. Without extras or a client id, the
     * call_not_found layout is shown instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);

        Intent intent = getIntent();
        activity = this;

        Bundle extras = intent.getExtras();

        this.context = this;
        backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView toolbarText = (TextView) findViewById(R.id.toolbarText);
        Button toolbarButton = (Button) findViewById(R.id.toolbarButton);
        flagImageView = (ImageView) findViewById(R.id.flagImageView);
        deleteImageView = (ImageView) findViewById(R.id.detailsDelete);

        if (extras != null) {
            this.callClientId = extras.getString("call_client_id");
            if (this.callClientId != null) {
                AppLogger.debug("Starting call details activity for call with client_id of " + this.callClientId);
                // When no row is found, loadCall already switches to the not-found layout; callId
                // stays 0, so the header, flag view and tabs below are skipped.
                loadCall();

                AppLogger.debug("Starting content observer for tags from MainActivity");
                // Registered before checking whether the call exists, with notifyForDescendants
                // false. Only notifications for TagsProvider.CONTENT_URI itself reach it, on the
                // main thread through this Handler.
                tagsObserver = new TagsObserver(new Handler());

                Context applicationContext = getApplicationContext();
                ContentResolver contentResolver = applicationContext.getContentResolver();
                contentResolver.registerContentObserver(TagsProvider.CONTENT_URI, false, tagsObserver);

                // A second lookup just for the connector type; a call with a connector type gets
                // syncConnector run for it on every opening of this screen.
                CallRepository callRepo = new CallRepository(context);
                Cursor callCursor = callRepo.findCallByClientId(this.callClientId);
                if (callCursor != null && callCursor.getCount() > 0) {
                    String connectorType = callCursor.getString(callCursor.getColumnIndex("connector_type"));
                    if (connectorType != null) {
                        CallConnectorHandler callConnectorHandler = new CallConnectorHandler(context);
                        callConnectorHandler.syncConnector(this.callClientId);
                    }
                }
                if (callCursor != null) {
                    callCursor.close();
                }

                // Must be set before updateFlagView and updateHeader, which both read it.
                currentUser = new UserPreferences(context);
                if (backButton != null && toolbarText != null && toolbarButton != null && flagImageView != null) {
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogger.debug("Back button clicked");
                            setResult(1);
                            finish();
                        }
                    });


                    // The title uses startAt, epoch milliseconds, with a long date and a short
                    // time: DateFormat.format accepts the boxed Long as a Number of milliseconds.
                    if (callId > 0) {

                        String title = DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault()).format(startAt) + " " + DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(startAt);
                        toolbarText.setAllCaps(false);
                        toolbarText.setText(title);
                        toolbarButton.setVisibility(View.INVISIBLE);

                        flagImageView.setVisibility(View.VISIBLE);
                        // The delete icon appears only for the call's creator and only when the
                        // disposition is non-empty.
                        if (currentUser.getId().equals(callCreatedBy) && disposition != null && !disposition.equals("")) {
                            deleteImageView.setVisibility(View.VISIBLE);
                        }
                        updateFlagView();

                    } else {
                        toolbarText.setText(R.string.call_details);
                    }
                }

                if (callId > 0) {
                    // updateHeader also draws the tag list through updateTags at its end.
                    updateHeader();

                    // if flag is set then make sure we are on the Notes tab and call flag
                    if (extras.getBoolean("action_flag", false)) {
                        AppLogger.debug("Tab set by action_flag");
                        selectedTab = "notes";
                        // callOnClick runs whichever listener updateFlagView installed. It toggles
                        // the flag, which clears it if already set, unless the flag belongs to
                        // another user, in which case the assignee toast appears.
                        flagImageView.callOnClick();
                    }
                    if (extras.getBoolean("action_tag", false)) {
                        AppLogger.debug("Tab set by action_tag");
                        openTagsActivity(context, callClientId);
                    }
                    if (extras.getBoolean("action_note", false)) {
                        AppLogger.debug("Tab set by action_note");
                        selectedTab = "notes";
                    }
                    // Checked last, so a non-blank "option_matched" wins over the earlier extras;
                    // the raw string becomes the tab name without checking it against the three
                    // tabs.
                    if (extras.getString("option_matched") != null && !extras.getString("option_matched").trim().isEmpty()) {
                        AppLogger.debug("Tab set by option_matched");
                        selectedTab = extras.getString("option_matched");
                    }
                    AppLogger.debug("onCreate() Currently selected tab: " + this.selectedTab);

                    // First tab draw; previousTab is still empty, so there is no slide animation.
                    updateTabs();
                }

                // All three extras are needed to build the list for swiping between calls.
                if (extras.containsKey("query_where") && extras.containsKey("query_params") && extras.containsKey("client_id_position")) {
                    final String queryWhere = extras.getString("query_where");
                    final String[] queryParams = extras.getStringArray("query_params");
                    CallRepository callRepositoryList = new CallRepository(this);
                    Cursor cursor = callRepositoryList.queryCalls(queryWhere, queryParams);
                    clientIds = new ArrayList<>();
                    // Walks the query result in order and records where this call sits. For
                    // example, rows a, b, c with this call being b give clientIds [a, b, c] and
                    // currentPosition 1.
                    cursor.moveToFirst();
                    for (int position = 0; position < cursor.getCount(); position++) {
                        String cid = cursor.getString(cursor.getColumnIndex("client_id"));
                        if (callClientId.equals(cid)) {
                            currentPosition = position;
                        }
                        clientIds.add(cid);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    ConstraintLayout callDetailsHeaderLayout = (ConstraintLayout) findViewById(R.id.callDetailsHeaderLayout);
                    if (callDetailsHeaderLayout != null) {
                        SwipeDetector swipeDetector = new SwipeDetector(callDetailsHeaderLayout);
                        swipeDetector.setSwipeListener(new SwipeDetector.SwipeListener() {
                            @Override
                            public void onSwipe(View view, SwipeDetector.SwipeDirection direction) {
                                // A swipe from right to left opens the next call and a swipe from
                                // left to right opens the previous one, each guarded so nothing
                                // happens at either end. The new activity gets the same query
                                // extras and recomputes its position itself. This one finishes so
                                // the back stack doesn't grow with each swipe.
                                if (direction == SwipeDetector.SwipeDirection.RIGHT_TO_LEFT && (currentPosition + 1 < clientIds.size())) {
                                    currentPosition++;
                                    Intent newIntent = new Intent(getApplicationContext(), CallDetailsActivity.class);
                                    newIntent.putExtra("call_client_id", clientIds.get(currentPosition));
                                    newIntent.putExtra("client_id_position", currentPosition);
                                    newIntent.putExtra("query_where", queryWhere);
                                    newIntent.putExtra("query_params", queryParams);
                                    activity.startActivity(newIntent);
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    finish();
                                }
                                if (direction == SwipeDetector.SwipeDirection.LEFT_TO_RIGHT && (currentPosition - 1 >= 0)) {
                                    currentPosition--;
                                    Intent newIntent = new Intent(getApplicationContext(), CallDetailsActivity.class);
                                    newIntent.putExtra("call_client_id", clientIds.get(currentPosition));
                                    newIntent.putExtra("client_id_position", currentPosition);
                                    newIntent.putExtra("query_where", queryWhere);
                                    newIntent.putExtra("query_params", queryParams);
                                    activity.startActivity(newIntent);
                                    activity.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

                                    finish();
                                }
                            }
                        });
                    }
                }

                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fragmentContainer);
                if (frameLayout != null) {
                    // Asks the container's parents not to intercept its touches, so the swipe
                    // detector on the fragment area receives them.
                    frameLayout.requestDisallowInterceptTouchEvent(true);
                    SwipeDetector frameSwipeDetector = new SwipeDetector(frameLayout);
                    frameSwipeDetector.setSwipeListener(new SwipeDetector.SwipeListener() {
                        @Override
                        public void onSwipe(View view, SwipeDetector.SwipeDirection direction) {
                            // Tab order is share, notes, details; swipes past either end are
                            // ignored in showNextTab and showPreviousTab.
                            if (direction == SwipeDetector.SwipeDirection.RIGHT_TO_LEFT) { // next tab
                                showNextTab();
                            }
                            if (direction == SwipeDetector.SwipeDirection.LEFT_TO_RIGHT) { // previous tab
                                showPreviousTab();
                            }
                        }
                    });
                }

                // Delayed 300 ms so the layout has been placed and the share label's screen y is
                // real; that y becomes the tab row line for fling handling.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View tabLabel = findViewById(R.id.shareTabLabel);
                        if (tabLabel != null) {
                            int[] location = new int[2];
                            tabLabel.getLocationOnScreen(location);

                            gestureDetector = new GestureDetector(context, new TabSwipeListener(location[1]));
                        }

                    }
                }, 300);
            } else {
                // Same not-found screen as loadCall uses, with a back button that ends with result
                // 1.
                AppLogger.warn("call_client_id was null or not found");
                setContentView(R.layout.call_not_found);
                backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
                if (backButton != null) {
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogger.debug("Back button clicked");
                            setResult(1);
                            finish();
                        }
                    });
                }
            }

        } else {
            AppLogger.warn("No extras passed with intent, unable to determine the call_client_id");
            setContentView(R.layout.call_not_found);
            backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.debug("Back button clicked");
                        setResult(1);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * The observer exists only on the path where a client id was given, hence the null check
     * before unregistering.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.logStartDebug();
        if (tagsObserver != null) {
            context.getContentResolver().unregisterContentObserver(tagsObserver);
        }
        AppLogger.logEnd();
    }

    /**
     * Refreshes the tag list when the tags provider reports a change.
     */
    public class TagsObserver extends ContentObserver {

        TagsObserver(Handler handler) {
            super(handler);
        }

        /**
         * @param selfChange true if this is a self-change notification.
         */
        @Override
        public void onChange(boolean selfChange) {
            // Sends the single-argument callback to the two-argument one, so either route redraws
            // the tags.
            this.onChange(selfChange, null);
        }

        /**
         * @param selfChange true if this is a self-change notification.
         * @param uri        the uri of the change.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateTags();
        }
    }

    /**
     * Code 1 comes from the call request in updateHeader's details click, and code 2 from its
     * READ_CONTACTS request. Case 1 checks CALL_PHONE directly rather than the results array, so
     * the dial dialog opens whenever that one permission is held, whatever happened to the others.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    {
                        AppUtils.logSelectContent(activity, R.id.placeCallImageView, R.string.firebase_call_placed, R.string.firebase_click);
                        CallNumberDialogFragment dialConfirmDialogFragment = new CallNumberDialogFragment();
                        dialConfirmDialogFragment.setPhoneNumber(contactNumber);
                        dialConfirmDialogFragment.show(getSupportFragmentManager(), "dialConfirmDialogFragment");
                    }
                }
                break;
            }
            case 2: {
                // When granted, sets the sync start time to 30 days before now, clears the cache
                // state and turns on periodic sync.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Thirty days before now: calling at noon on the 31st of a month sets the call
                    // log sync date to noon on the 1st of that month, in milliseconds.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -30);
                    SyncPreferences syncPreferences = new SyncPreferences(this.getApplicationContext());
                    syncPreferences.setCallLogSyncDate(calendar.getTimeInMillis());
                    CacheSyncAdapter.clearCacheState(this.getApplicationContext());
                    CacheSyncAdapter.enablePeriodicSync(context);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Draws the vector at its intrinsic size into an ARGB_8888 bitmap; Bitmap.createBitmap throws
     * IllegalArgumentException if either intrinsic dimension is 0 or less.
     */
    private static Bitmap toBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * The context is cast to CallDetailsActivity, so callers must pass this activity. Request code
     * 2 sends the result to onActivityResult's tags case.
     */
    private void openTagsActivity(Context context, String callClientId) {
        Intent tagsActivity = new Intent(context, TagsActivity.class);
        tagsActivity.putExtra("call_client_id", callClientId);
        ((CallDetailsActivity) context).startActivityForResult(tagsActivity, 2);
    }

    /**
     * Touches that reach the activity itself go to the gesture detector as well; before it exists
     * they are reported as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Moves one tab to the right and sets previousTab so updateTabs slides from the right; on
     * "details" or an unknown value nothing changes.
     */
    protected void showNextTab() {
        switch (selectedTab) {
            case "share":
                selectedTab = "notes";
                previousTab = "share";
                updateTabs();
                break;
            case "notes":
                selectedTab = "details";
                previousTab = "notes";
                updateTabs();
                break;
        }
    }

    /**
     * Mirror of showNextTab: moves one tab to the left, and on "share" or an unknown value nothing
     * changes.
     */
    protected void showPreviousTab() {
        switch (selectedTab) {
            case "details":
                selectedTab = "notes";
                previousTab = "details";
                updateTabs();
                break;
            case "notes":
                selectedTab = "share";
                previousTab = "notes";
                updateTabs();
                break;
        }
    }

    /**
     * Deletes the local row first; only on success is a sync transaction queued and the activity
     * finished with result 1. A failed delete is logged and the screen stays open.
     */
    public void deleteCall() {
        // delete the selected call
        CallRepository callDeleteRecord = new CallRepository(this);

        // check if the call was deleted successfully
        if (callDeleteRecord.deleteCall(callClientId)) {

            // save to transaction table
            TransactionSyncPayload deleteCallPayload = new TransactionSyncPayload();
            deleteCallPayload.callId = callClientId;
            deleteCallPayload.type = "call";
            deleteCallPayload.action = "deleteCalls";
            // The payload lists only this call. For client id abc the details become {"call_ids":
            // ["abc"]}.
            deleteCallPayload.transactionDetails = "{\"call_ids\": [\"" + callClientId + "\"]}";
            AppLogger.debug("transaction_details=" + deleteCallPayload.transactionDetails);
            CacheSyncAdapter.saveTransactionEntry(context.getApplicationContext(), deleteCallPayload);

            setResult(1);
            finish();
        } else {
            // failed - can't do anything about it
            AppLogger.error("Delete call failed");
        }
    }

    /**
     * Draws the direction icon from disposition and direction, then the contact name or number and
     * photo, sets the tap-to-call handler and finally redraws the tags. It needs loadCall's fields
     * and is called once from onCreate when the call exists.
     */
    public void updateHeader() {

        AppLogger.logStartDebug();

        ImageView callIconImageView = (ImageView) findViewById(R.id.directionImageView);
        if (callIconImageView != null) {

            // set the appropriate icon based on disposition and direction
            if (this.disposition != null && this.direction != null) {
                AppLogger.debug("disposition=" + this.disposition + " direction=" + direction);
                // Order matters: earlier pairs win. ANSWERED with IN or OUT and NO ANSWER with OUT
                // are matched before the direction-free missed checks. An answered INTERNAL call
                // gets the not-answered icon.
                if (this.disposition.equals("ANSWERED") && this.direction.equals("IN")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_incoming);
                } else if (this.disposition.equals("ANSWERED") && this.direction.equals("OUT")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_outgoing);
                } else if (this.disposition.equals("NO ANSWER") && this.direction.equals("OUT")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_outgoing);
                } else if (this.disposition.equals("MISSED") || disposition.equals("REJECTED") || this.disposition.equals("HANGUP") || this.disposition.equals("HANGUP-WHISPER-CALLER") || this.disposition.equals("HANGUP-WHISPER-CALLED")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_missed_icon);
                } else if (this.disposition.equals("ANSWERED") && this.direction.equals("INTERNAL")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_not_answered_icon);
                } else if ((this.disposition.equals("NO ANSWER") && this.direction.equals("IN")) || this.disposition.equals("NOT ANSWERED") || this.disposition.equals("NOT-ANSWERED") || this.disposition.equals("DESTINATION IS VOXNUMBER")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_missed_icon);
                } else if (this.disposition.equals("CONGESTION") || this.disposition.equals("FAILED") || this.disposition.equals("NO CREDIT")) {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_gray));
                    callIconImageView.setImageResource(R.drawable.call_missed_icon);
                } else {
                    callIconImageView.setColorFilter(context.getResources().getColor(R.color.welnelor_icon_gray));
                    callIconImageView.setImageResource(R.drawable.call_live_icon);
                }
            } else {
                // Resource 0 clears the icon when either value is missing.
                callIconImageView.setImageResource(0);
            }
        }

        // set the name from the contact name if present else the contact number
        TextView remotePartyNameTextView = (TextView) findViewById(R.id.remotePartyNameNumberTextView);
        ImageView contactPhotoImageView = (ImageView) findViewById(R.id.contactPhotoImageView);
        AppLogger.debug("contact_name=" + contactName + " contact_number=" + contactNumber);

        // Without READ_CONTACTS, the permission is requested with code 2 and only the formatted
        // number is shown; no name or photo is looked up.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2);

            String formattedPhone = AppUtils.formatNationalNumber(context, contactNumber);
            remotePartyNameTextView.setText(formattedPhone);
        } else {
            // The literal string "null" is treated like a missing id, and the contact is then
            // looked up by phone number.
            if (this.contactId == null || this.contactId.equals("null") || this.contactId.equals("")) {
                this.contactId = AppUtils.getContactIdByPhone(context, contactNumber);
            }
            if (this.contactId != null && !this.contactId.equals("null")) {
                this.contactName = AppUtils.getContactDisplayName(context, this.contactId);
            }

            if (remotePartyNameTextView != null) {
                // Falls back from the contact name to the formatted number, and from that to the
                // "withheld" text when formatting gives null or blank.
                if (this.contactName == null || this.contactName.trim().equals("")) {
                    String formattedPhone = AppUtils.formatNationalNumber(context, this.contactNumber);
                    if (formattedPhone != null && !formattedPhone.trim().isEmpty()) {
                        remotePartyNameTextView.setText(formattedPhone);
                    } else {
                        remotePartyNameTextView.setText(getString(R.string.withheld));
                    }
                } else {
                    remotePartyNameTextView.setText(this.contactName);
                    Bitmap bitmap = null;

                    if (this.contactId != null) {
                        bitmap = AppUtils.loadCircularContactPhoto(context, this.contactId);
                    }
                    // When there is no contact photo, an avatar is generated from the name at the
                    // size of the call_details_contact_image dimension.
                    if (bitmap == null) {
                        bitmap = AppUtils.createAvatarBitmap(this.contactName, context, null, context.getResources().getDimensionPixelSize(R.dimen.call_details_contact_image));
                    }
                    contactPhotoImageView.setImageBitmap(bitmap);
                }
            }
        }

        LinearLayout detailsContainer = (LinearLayout) findViewById(R.id.detailsContainer);
        if (detailsContainer != null) {
            detailsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calling needs CALL_PHONE and READ_CALL_LOG. If either is missing, those plus
                    // READ_PHONE_STATE, and READ_PHONE_NUMBERS on Android O and later, are
                    // requested with code 1, and onRequestPermissionsResult opens the dial dialog
                    // once CALL_PHONE is granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.CALL_PHONE);
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                        permissions.add(Manifest.permission.READ_CALL_LOG);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                        }
                        String[] perA = new String[permissions.size()];
                        perA = permissions.toArray(perA);
                        ActivityCompat.requestPermissions(activity, perA, 1);
                    } else {
                        AppUtils.logSelectContent(activity, R.id.placeCallImageView, R.string.firebase_call_placed, R.string.firebase_click);
                        CallNumberDialogFragment dialConfirmDialogFragment = new CallNumberDialogFragment();
                        dialConfirmDialogFragment.setPhoneNumber(contactNumber);
                        dialConfirmDialogFragment.show(getSupportFragmentManager(), "dialConfirmDialogFragment");
                    }
                }
            });
        }
        // Run last, so the tag list is drawn after the header's contact details.
        updateTags();
        AppLogger.logEnd();
    }

    /**
     * Jumps the view to offset x at once, then animates translationX back to 0 over 200 ms. From
     * the user's side, the view slides from where the old underline was into its own place.
     */
    private void slideTo(View v, int x) {
        v.setTranslationX(x);
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Handles flings for the whole screen through the activity's gesture detector. A long upward
     * fling across the tab row collapses the header, a long downward fling restores it, and short
     * horizontal flings below the tab row change tabs.
     */
    private class TabSwipeListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Screen y of the tab row, re-read from the share label at the start of each fling; set to
         * 0 after collapsing so a horizontal fling anywhere counts as below the row.
         */
        int tabTopY;
        int initialTabTopY;

        /**
         * Captured once when the listener is created, so collapsing, which swaps in new params,
         * can be undone by putting these back.
         */
        ConstraintLayout.LayoutParams originalTabParams;
        private boolean expanded = false;

        private float defaultTextSize;

        TabSwipeListener(int tabY) {
            tabTopY = tabY;
            initialTabTopY = tabY;
            originalTabParams = (ConstraintLayout.LayoutParams) ((ConstraintLayout) findViewById(R.id.tabLayout)).getLayoutParams();
            // The toolbar title goes back to 20 sp when the header is restored; setTextSize with a
            // float uses sp.
            defaultTextSize = 20f;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            View tabLabel = findViewById(R.id.shareTabLabel);
            int[] location = new int[2];
            tabLabel.getLocationOnScreen(location);
            tabTopY = location[1];
            // Collapse needs the finger to start below the tab row, end above it, travel more than
            // 500 px up and drift less than 250 px sideways. For example, start y 1200, end y 600
            // and tab row y 900 qualifies.
            if ((e1.getY() - e2.getY() > 500) && (e1.getY() > tabTopY) && (e2.getY() < tabTopY) && Math.abs(e1.getX() - e2.getX()) < 250) {
                // Once collapsed, further upward flings are consumed without changing anything.
                if (!expanded) {
                    ConstraintLayout tagConstraint = (ConstraintLayout) findViewById(R.id.tagConstrainView);
                    tagConstraint.setVisibility(View.GONE);

                    LinearLayout detailsContainer = (LinearLayout) findViewById(R.id.detailsContainer);
                    detailsContainer.setVisibility(View.GONE);

                    ConstraintLayout pictureContainer = (ConstraintLayout) findViewById(R.id.pictureContainer);
                    pictureContainer.setVisibility(View.GONE);

                    ConstraintLayout addDueDateLayout = (ConstraintLayout) findViewById(R.id.addDueDateLayout);
                    addDueDateLayout.setVisibility(View.GONE);

                    ConstraintLayout imgLayout = (ConstraintLayout) findViewById(R.id.callDetailsHeaderLayout);
                    ConstraintSet cloneLayout = new ConstraintSet();
                    cloneLayout.clone(imgLayout);

                    // Attaching the tab row's top to the top of the include view pulls it up over
                    // the hidden header sections.
                    cloneLayout.connect(R.id.tabLayout, ConstraintSet.TOP, R.id.include, ConstraintSet.TOP, 0);

                    ConstraintLayout tabLayout = (ConstraintLayout) findViewById(R.id.tabLayout);
                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );
                    lp.setMargins(0, 0, 0, 0);
                    // Wrap-content params with no margins replace the original ones for as long as
                    // the header stays collapsed.
                    tabLayout.setLayoutParams(lp);

                    // The transition has to start before the layout changes so they animate
                    // instead of jumping.
                    TransitionManager.beginDelayedTransition(imgLayout);

                    CircularImageView contactPhotoImageView = (CircularImageView) findViewById(R.id.contactPhotoImageView);
                    final CircularImageView miniThumbnail = (CircularImageView) findViewById(R.id.profileThumbnail);

                    Drawable drawable = contactPhotoImageView.getDrawable();
                    // The small thumbnail copies the contact photo. A bitmap drawable is used
                    // directly and a vector is drawn into a new bitmap; any other drawable type
                    // leaves the thumbnail as it was.
                    if (drawable instanceof BitmapDrawable) {
                        miniThumbnail.setBorderWidth(0);
                        miniThumbnail.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
                    } else if (drawable instanceof VectorDrawable) {
                        miniThumbnail.setImageBitmap(toBitmap((VectorDrawable) drawable));
                    }

                    // Kept invisible for 300 ms so it appears after the header transition rather
                    // than during it.
                    miniThumbnail.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            miniThumbnail.setVisibility(View.VISIBLE);
                        }
                    }, 300);

                    TextView toolbarText = (TextView) findViewById(R.id.toolbarText);
                    toolbarText.setTextSize(14);

                    TransitionManager.beginDelayedTransition((ConstraintLayout) findViewById(R.id.include));
                    TransitionManager.beginDelayedTransition((FrameLayout) findViewById(R.id.fragmentContainer));

                    cloneLayout.applyTo(imgLayout);

                    tabTopY = 0;
                    expanded = true;
                }

                return true;
            } else if ((e2.getY() - e1.getY() > 500) && Math.abs(e1.getX() - e2.getX()) < 250 && expanded) {
                ConstraintLayout tagConstraint = (ConstraintLayout) findViewById(R.id.tagConstrainView);
                // INVISIBLE keeps each section's space during the transition; 300 ms later they
                // become VISIBLE again. The due-date row is touched only for flagged calls,
                // because it stays hidden otherwise.
                tagConstraint.setVisibility(View.INVISIBLE);

                LinearLayout detailsContainer = (LinearLayout) findViewById(R.id.detailsContainer);
                detailsContainer.setVisibility(View.INVISIBLE);

                ConstraintLayout pictureContainer = (ConstraintLayout) findViewById(R.id.pictureContainer);
                pictureContainer.setVisibility(View.INVISIBLE);

                ConstraintLayout addDueDateLayout = (ConstraintLayout) findViewById(R.id.addDueDateLayout);
                if (flagged)
                    addDueDateLayout.setVisibility(View.INVISIBLE);

                ConstraintLayout imgLayout = (ConstraintLayout) findViewById(R.id.callDetailsHeaderLayout);
                ConstraintSet cloneLayout = new ConstraintSet();
                cloneLayout.clone(imgLayout);

                // Reattaches the tab row below the tag view, the collapsed layout's counterpart.
                cloneLayout.connect(R.id.tabLayout, ConstraintSet.TOP, R.id.tagConstrainView, ConstraintSet.BOTTOM, 0);
                TransitionManager.beginDelayedTransition(imgLayout);

                TextView toolbarText = (TextView) findViewById(R.id.toolbarText);
                toolbarText.setTextSize(defaultTextSize);

                CircularImageView miniProTodoThumbnail = (CircularImageView) findViewById(R.id.profileThumbnail);
                miniProTodoThumbnail.setVisibility(View.GONE);

                TransitionManager.beginDelayedTransition((ConstraintLayout) findViewById(R.id.include));
                TransitionManager.beginDelayedTransition((FrameLayout) findViewById(R.id.fragmentContainer));

                cloneLayout.applyTo(imgLayout);
                ConstraintLayout tabLayout = (ConstraintLayout) findViewById(R.id.tabLayout);
                tabLayout.setLayoutParams(originalTabParams);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConstraintLayout tabLayout = (ConstraintLayout) findViewById(R.id.tabLayout);
                        int[] location = new int[2];
                        tabLayout.getLocationOnScreen(location);

                        ConstraintLayout tagConstraint = (ConstraintLayout) findViewById(R.id.tagConstrainView);
                        tagConstraint.setVisibility(View.VISIBLE);

                        LinearLayout detailsContainer = (LinearLayout) findViewById(R.id.detailsContainer);
                        detailsContainer.setVisibility(View.VISIBLE);

                        ConstraintLayout pictureContainer = (ConstraintLayout) findViewById(R.id.pictureContainer);
                        pictureContainer.setVisibility(View.VISIBLE);

                        ConstraintLayout addDueDateLayout = (ConstraintLayout) findViewById(R.id.addDueDateLayout);
                        if (flagged)
                            addDueDateLayout.setVisibility(View.VISIBLE);
                    }
                }, 300);
                // The restore branch falls through: its vertical travel is over 500 px, so the
                // check below returns false after it.
                tabTopY = initialTabTopY;
                expanded = false;
            }

            // Flings with more than 250 px of vertical travel are never tab changes.
            if (Math.abs(e1.getY() - e2.getY()) > 250) return false;

            // A tab change needs more than 120 px of horizontal travel at more than 1500 px per
            // second, with both points below the tab row. For example, x from 800 to 600 at
            // velocity -2000 moves to the next tab.
            if (e1.getX() - e2.getX() > 120
                    && Math.abs(velocityX) > 1500 && e1.getY() > tabTopY && e2.getY() > tabTopY) {
                // right to left swipe
                AppLogger.error(tabTopY + "");
                AppLogger.error(e1.getY() + "");
                showNextTab();
                return true;
            } else if (e2.getX() - e1.getX() > 120
                    && Math.abs(velocityX) > 1500 && e1.getY() > tabTopY && e2.getY() > tabTopY) {
                // left to right swipe
                showPreviousTab();
                return true;
            }
            return false;
        }
    }

}
