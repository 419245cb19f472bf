/*
 * Runs the app's main screen: a navigation drawer of call filters, groups, people and tags, a
 * bottom navigation row, and one fragment container that shows the call list, keypad, people,
 * settings or notifications. Call-list filtering is kept in two parts. One is a disposition clause
 * (whereClause/whereParams) set by the getXxxCalls methods. The other is a group, person or "just
 * you" clause (filterWhere/filterParams) set by applyGroupFilter and filterByPerson. Each handler
 * joins the two parts with "and" and passes them as the "Where" and "Params" extras to
 * showCallList. Four ContentObservers registered in onCreate refresh the drawer menus and badges
 * when providers change, and onResume consumes one-shot extras from the launching Intent.
 */
package com.welnelor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.callflags.NotificationTransactionHandler;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.providers.FlagsProvider;
import com.welnelor.providers.GroupsProvider;
import com.welnelor.providers.NotificationsProvider;
import com.welnelor.providers.TagsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.SyncPreferences;
import com.welnelor.ui.adapter.GroupMenuAdapter;
import com.welnelor.ui.adapter.PeopleMenuAdapter;
import com.welnelor.ui.adapter.TagMenuAdapter;
import com.welnelor.ui.connectors.VerifyEmailTask;
import com.welnelor.ui.fragments.CallListFragment;
import com.welnelor.ui.fragments.KeypadFragment;
import com.welnelor.ui.fragments.NotificationsFragment;
import com.welnelor.ui.fragments.PeopleFragment;
import com.welnelor.ui.fragments.SettingsFragment;
import com.welnelor.ui.loaders.UnreadCountLoader;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.CircularImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The drawer items call these public methods directly with the clicked View. Many of them read the
 * launching Intent's extras as the starting bundle for the call list. Much of the UI work is
 * skipped quietly when a looked-up view is absent from the current layout.
 */
public class MainActivity extends BaseActivity {
    /**
     * Static, so it is shared by every MainActivity instance. It stays null until the first
     * onCreate assigns it, which happens before the authentication check.
     */
    public static FirebaseAnalytics analytics;

    /**
     * Set to this in onCreate. It is used as the context for analytics logging in applyGroupFilter
     * and filterByPerson, and for VerifyEmailTask, so it must not be read before onCreate runs.
     */
    Activity activity;

    /**
     * Stays null until onCreate registers it. onDestroy unregisters all four observers only when
     * every one of them was created.
     */
    private ContentObserver contactGroupObserver;
    private ContentObserver contactTagObserver;
    private ContentObserver callDispositionObserver;
    private ContentObserver unreadNotificationsObserver;

    /**
     * The disposition part of the call-list query. Null means no disposition restriction, as set
     * by getAllCalls. The other getXxxCalls methods give it "?" placeholders whose values sit in
     * whereParams, in the same order.
     */
    private String whereClause;
    /**
     * Values for the placeholders in whereClause. It starts null until the first disposition
     * method runs. applyGroupFilter and filterByPerson copy it into filterArgs without a null
     * check, so one of those methods must have run first, as onCreate does through getAllCalls.
     */
    private String[] whereParams;
    /**
     * Scratch list rebuilt on every filter change. Disposition values go first and filter values
     * follow, which matches the combined clause "whereClause and (filterWhere)" so each "?" binds
     * to the right value.
     */
    List<String> filterArgs;
    /**
     * Group, person or "just you" condition. Every handler wraps it in parentheses after the
     * disposition clause so any OR inside it stays grouped. Null means no such filter, and
     * onCreate and callMenu reset it to null.
     */
    private String filterWhere;
    /**
     * Values for the placeholders in filterWhere. It is reset to an empty array, never null, in
     * onCreate, callMenu and the clear_filter branch.
     */
    private String[] filterParams;
    /**
     * Kept so that the CALL_PHONE permission result (request code 2) can retry the dial. When it
     * is null there, the fragment currently in the container is looked up instead.
     */
    private KeypadFragment keypadFragment;

    /**
     * Records which drawer panel is showing: true for the group/person list, false for the
     * disposition and tag menu. toggleGroupMenu flips it before acting, so callers that want the
     * panel closed set it to true first.
     */
    private boolean groupMenuOpen;

    // Times of the last observer refreshes
    private static Long groupsRefreshedAt = 0L;
    /**
     * Each timestamp belongs to one observer. Because they are static, a refresh done in one
     * activity instance also suppresses the same observer type in another instance for one second.
     */
    private static Long flagsRefreshedAt = 0L;
    private static Long tagsRefreshedAt = 0L;
    private static Long notificationsRefreshedAt = 0L;

    public MainActivity() {
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                AppLogger.debug("Service connected.");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                AppLogger.debug("Service disconnected.");
            }
        };
    }

    /**
     * Loads the groups cursor and binds it to the drawer list. The adapter is created on the first
     * call, and on later calls it only gets the new cursor. The list is sized to its rows, and
     * touches inside it are kept from the parent scroller. When groups exist, the header is shown,
     * the group counts are updated, and the group named by the title's tag is selected again so
     * the call list follows any change to that group.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void populateGroupMenu() {
        AppLogger.logStartDebug();

        TextView menuGroupTitle = findViewById(R.id.menu_group_title);
        View view_divider = findViewById(R.id.view_divider);

        GroupRepository groupRepository = new GroupRepository(this);
        // The cursor is read twice: once by the adapter and again below, where the method counts
        // and scans its rows.
        Cursor cursor = groupRepository.getGroupsWithMemberCount(true);

        // Check to see if the group adapter has ever been defined, and if not, define instead of update
        ListView drawerGroupList = findViewById(R.id.group_menu_list);
        // When the layout has no such list, adapter binding and sizing are skipped, but the count
        // and title logic below still run on the cursor.
        if (drawerGroupList != null) {
            // Reusing an existing adapter keeps the list's scroll and identity when an observer
            // calls this method again. Only the first population creates the GroupMenuAdapter.
            if (drawerGroupList.getAdapter() == null) {
                AppLogger.debug("Setting up the adapter for drawer group list");
                drawerGroupList.setAdapter(new GroupMenuAdapter(this, cursor));
            } else {
                AppLogger.debug("Updating the adapter for drawer group list");
                ((GroupMenuAdapter) drawerGroupList.getAdapter()).changeCursor(cursor);
            }

            // Set height of the ListView
            AppUtils.setListViewHeightToChildren(drawerGroupList,false);

            // Prevent scrolling on top of a scrollable object
            drawerGroupList.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false means the touch is not consumed, so the ListView still
                    // handles the tap or scroll itself. Only the parent's interception has been
                    // turned off.
                    return false;
                }
            });

        }

        // If there is no data in the cursor, adjust the UI accordingly
        if (cursor.getCount() > 0) {
            if (menuGroupTitle != null) { menuGroupTitle.setVisibility(View.VISIBLE); }
            // Passes one more than the number of group rows. For example, three groups give
            // updateGroupCount(4), which sets the "all" icon's group length and, while the title
            // shows the "all" text, the title icon and drawer header picture as well.
            updateGroupCount(cursor.getCount()+1);

            // Re-apply the filter for the group shown in the title
            TextView titleText = findViewById(R.id.title);
            // The title's tag holds a group client id only after applyGroupFilter's group branch
            // has run. Both filter methods clear it at their start, so a person or "all" selection
            // is never reapplied here.
            if (titleText != null && titleText.getTag() != null) {
                String startClientId = String.valueOf(titleText.getTag());

                AppLogger.debug("Found Group Client Id for Title:" + startClientId);

                // Update the menu item in the group/person list
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    AppLogger.debug(cursor.getString(cursor.getColumnIndex("client_id")));

                    // Every row whose client_id equals the tagged id reapplies the filter. The
                    // loop does not stop at the first match.
                    if (cursor.getString(cursor.getColumnIndex("client_id")).equals(startClientId)) {
                        AppLogger.debug("Updating selected group");
                        // A new detached View has no id, so applyGroupFilter takes its default,
                        // group-filter branch. The tag and visibility changes made there land on
                        // this throwaway view, not on a row in the drawer.
                        applyGroupFilter(new View(getApplicationContext()), startClientId, cursor.getString(cursor.getColumnIndex("name")));
                    }
                }
            }
        } else {
            // Hide certain elements
            if (view_divider != null) { view_divider.setVisibility(View.GONE); }
            if (menuGroupTitle != null) { menuGroupTitle.setVisibility(View.GONE); }
            // With no groups, the divider and group title stay hidden and the title-based
            // reselection does not run.
            AppLogger.error("No groups found");
        }

        AppLogger.logEnd();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void populatePeopleMenu() {
        AppLogger.logStartDebug();

        GroupRepository groupRepository = new GroupRepository(this);
        Cursor cursor = groupRepository.getGroupSuggestions();

        // Check to see if the people adapter has ever been defined, and if not, define instead of update
        ListView drawerIndividualList = findViewById(R.id.people_menu_list);
        // The adapter is set or updated even before the cursor is checked for rows. An empty
        // cursor simply shows an empty list.
        if (drawerIndividualList != null) {
            if (drawerIndividualList.getAdapter() == null) {
                AppLogger.debug("Setting up the adapter for drawer individual list");
                drawerIndividualList.setAdapter(new PeopleMenuAdapter(this, cursor));
            } else {
                AppLogger.debug("Updating the adapter for drawer individual list");
                ((PeopleMenuAdapter) drawerIndividualList.getAdapter()).changeCursor(cursor);
            }
        }

        // If there is data in the cursor, adjust the UI accordingly
        if (cursor != null && cursor.getCount() > 0) {
            // Update menu items
            TextView menuGroupTitle = findViewById(R.id.menu_group_title);
            if (menuGroupTitle != null) { menuGroupTitle.setVisibility(View.VISIBLE); }
        }

        // The list is sized after the adapter holds the new cursor, because the height is computed
        // from the rows the adapter produces.
        if (drawerIndividualList != null) {
            // Set height of the ListView
            AppUtils.setListViewHeightToChildren(drawerIndividualList,false);

            // Prevent scrolling on top of a scrollable object
            drawerIndividualList.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        AppLogger.logEnd();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void populateTagMenu() {
        AppLogger.logStartDebug();

        ListView drawerTagList = findViewById(R.id.tag_menu_list);
        LinearLayout menuTagTitle = findViewById(R.id.include_tags_header);
        View tagDivider = findViewById(R.id.tag_divider);

        // Fetch cursor for the tag list adapter
        TagsSyncHandler tagsSyncHandler = new TagsSyncHandler(this);
        Cursor cursor = tagsSyncHandler.getPopularTags();

        if (drawerTagList != null) {
            // The header and divider are hidden when the count is zero, but they are not made
            // visible again here when tags reappear.
            if (cursor.getCount() > 0) {
                drawerTagList.setVisibility(View.VISIBLE);

                // Check to see if the tag adapter has ever been defined, and if not, define instead of update
                if (drawerTagList.getAdapter() == null) {
                    AppLogger.debug("Setting up the adapter for drawer group list");
                    drawerTagList.setAdapter(new TagMenuAdapter(this, cursor));
                } else {
                    AppLogger.debug("Updating the adapter for drawer group list");
                    ((TagMenuAdapter) drawerTagList.getAdapter()).changeCursor(cursor);
                }
            } else {
                AppLogger.error("No recent tags found");
                drawerTagList.setVisibility(View.GONE);
                // The cursor is closed only in the branches where no adapter receives it. When an
                // adapter takes the cursor, the cursor stays open for the adapter to read.
                cursor.close();

                // Hide the tags header too
                if (menuTagTitle != null) { menuTagTitle.setVisibility(View.GONE); }
                if (tagDivider != null) { tagDivider.setVisibility(View.GONE); }
            }
        } else {
            cursor.close();

            // Hide the tags header when there is no tag list
            if (menuTagTitle != null) { menuTagTitle.setVisibility(View.GONE); }
            if (tagDivider != null) { tagDivider.setVisibility(View.GONE); }
        }

        // Runs on a new TagsSyncHandler every time the menu is populated, whether or not the tag
        // list exists.
        tagsSyncHandler.onStart();

        if (drawerTagList != null) {
            // Set height of the ListView
            AppUtils.setListViewHeightToChildren(drawerTagList,false);

            // Prevent scrolling on top of a scrollable object
            drawerTagList.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        AppLogger.logEnd();
    }

    /**
     * Reacts to changes in GroupsProvider. It skips any change that arrives within one second of
     * its last refresh. Otherwise it refreshes the profile icons and then chooses the work from
     * the "action" query parameter of the notified uri.
     */
    public class GroupsObserver extends ContentObserver {
        GroupsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form passes a null uri. Down that path only the profile icons are
            // refreshed and the timestamp is stamped, with no menu or list rebuild.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // First, ensure we didn't just run this process recently
            if (groupsRefreshedAt + 1000 > System.currentTimeMillis()) {
                AppLogger.verbose("Group update just happened, skipping");
            } else {
                AppLogger.verbose("Refreshing groups as enough time has elapsed");

                // Update the profile picture in the drawer and title
                applyProfileIcons();

                // Refresh the menus and call list depending on the action
                if (uri != null) {
                    // The action comes from the uri the notifier passed. When it is absent, only
                    // the two drawer menus are rebuilt and the call list is left alone.
                    String action = uri.getQueryParameter("action");
                    if (action != null) {
                        AppLogger.debug("Receiver Group onChange notification with Action: " + action);

                        // Maintain the current where statement and parameters
                        Bundle bundle;
                        // Starts from the launching Intent's extras, so whatever Where and Params
                        // they carry are reused for the rebuilt call list.
                        if (getIntent().getExtras() != null) {
                            bundle = getIntent().getExtras();
                        } else { bundle = new Bundle(); }

                        switch (action) {
                            case "removeGroup":
                            case "createGroup":
                            case "updateGroup":
                                // Changes to groups themselves can alter both drawer lists and the
                                // rows the current filter matches, so both menus and the call list
                                // are rebuilt.
                                populateGroupMenu();
                                populatePeopleMenu();

                                // Refresh the calllist
                                showCallList(bundle);
                                break;

                            case "addCallGroup":
                            case "removeCallGroup":
                                // A call being added to or removed from a group affects only the
                                // call list, so the menus are left as they are.
                                showCallList(bundle);
                                break;

                            case "removeNotificationGroup":
                                // This action is consumed with no refresh. An action not listed
                                // here also does nothing, but it still stamps the refresh time
                                // below.
                                break;

                            case "removeGroupUser":
                                populateGroupMenu();
                                populatePeopleMenu();

                                // Refresh the calllist
                                showCallList(bundle);
                                break;
                        }
                    } else {
                        // Refresh the group and people menu
                        populateGroupMenu();
                        populatePeopleMenu();
                    }
                }

                // Stamped only when the work runs, so changes skipped inside the window do not
                // extend it. A burst keeps being refreshed at most once per second.
                groupsRefreshedAt = System.currentTimeMillis();
            }
        }
    }


    /**
     * Reacts to changes in TagsProvider by rebuilding the tag menu and the unread badge. It
     * ignores the uri and uses the same one-second window as the other observers, with its own
     * timestamp.
     */
    public class TagsObserver extends ContentObserver {
        TagsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // First, ensure we didn't just run this process recently
            if (tagsRefreshedAt + 1000 > System.currentTimeMillis()) {
                AppLogger.verbose("Tags update just happened, skipping");
            } else {
                AppLogger.verbose("Refreshing tags as enough time has elapsed");
                // Update the tag list in the menu
                populateTagMenu();

                // Refresh the notification count badge
                refreshUnreadBadge();

                tagsRefreshedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * Reacts to changes in FlagsProvider by recounting flagged calls for the drawer badge and
     * refreshing the unread badge. It skips changes within one second of its last refresh.
     */
    public class FlagsObserver extends ContentObserver {
        FlagsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // First, ensure we didn't just run this process recently
            if (flagsRefreshedAt + 1000 > System.currentTimeMillis()) {
                AppLogger.verbose("Flags update just happened, skipping");
            } else {
                AppLogger.verbose("Refreshing flags as enough time has elapsed");

                // Update number of available flags
                refreshFlagCount();

                // Refresh the notification count badge
                refreshUnreadBadge();

                flagsRefreshedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * Reacts to changes in NotificationsProvider by recounting unread notifications for the bottom
     * badge, at most once per second.
     */
    public class UnreadNotificationsObserver extends ContentObserver {
        UnreadNotificationsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // First, ensure we didn't just run this process recently
            if (notificationsRefreshedAt + 1000 > System.currentTimeMillis()) {
                AppLogger.verbose("Notifications update just happened, skipping");
            } else {
                AppLogger.verbose("Refreshing notifications as enough time has elapsed");

                // Refresh the notification count badge
                refreshUnreadBadge();

                notificationsRefreshedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * Undoes the blue highlight on whichever disposition or tag row in the calls menu carries the
     * "DispositionSelected" tag. It clears the tag, turns the text black and the icon gray, and
     * restores the default icon for the fixed disposition rows. Callers run it before tagging the
     * new row, because findViewWithTag would otherwise find the row they just tagged.
     */
    private void clearDispositionHighlight() {
        View callsMenu = findViewById(R.id.callist_menu);
        if (callsMenu != null) {
            View callListItems = callsMenu.findViewWithTag("DispositionSelected");
            if (callListItems != null) {
                // Clearing the tag first means a later call finds no selected row, even when the
                // id below matches no case.
                callListItems.setTag(null);

                TextView menuText = null;
                ImageView menuIcon = null;
                switch (callListItems.getId()) {
                    case R.id.nav_allcalls:
                        menuText = callListItems.findViewById(R.id.calllist_all_call_text);
                        menuIcon = callListItems.findViewById(R.id.calllist_all_call_icon);
                        if (menuIcon != null) { menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); menuIcon.setImageResource(R.drawable.nav_calls); }
                        break;

                    case R.id.nav_flagged:
                        menuText = callListItems.findViewById(R.id.calllist_flagged_call_text);
                        menuIcon = callListItems.findViewById(R.id.calllist_flagged_call_icon);
                        if (menuIcon != null) { menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); menuIcon.setImageResource(R.drawable.flag_icon); }
                        break;

                    case R.id.nav_inbound:
                        menuText = callListItems.findViewById(R.id.calllist_inbound_call_text);
                        menuIcon = callListItems.findViewById(R.id.calllist_inbound_call_icon);
                        if (menuIcon != null) { menuIcon.setImageResource(R.drawable.call_incoming); menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); }
                        break;

                    case R.id.nav_missed:
                        menuText = callListItems.findViewById(R.id.calllist_missed_call_text);
                        menuIcon = callListItems.findViewById(R.id.calllist_missed_call_icon);
                        if (menuIcon != null) { menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); menuIcon.setImageResource(R.drawable.call_missed_icon); }
                        break;

                    case R.id.nav_outbound:
                        menuText = callListItems.findViewById(R.id.calllist_outbound_call_text);
                        menuIcon = callListItems.findViewById(R.id.calllist_outbound_call_icon);
                        if (menuIcon != null) { menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); menuIcon.setImageResource(R.drawable.call_outgoing); }
                        break;

                    // Tag rows added by TagMenuAdapter use this id. filterByTag tags them, and
                    // only their colors are reset here because they have no fixed default icon.
                    case R.id.menu_item_filter:
                        menuText = callListItems.findViewById(R.id.square_menu_items_text);
                        menuIcon = callListItems.findViewById(R.id.square_menu_items_icon);
                        break;
                }

                if (menuText != null) {
                    // Highlight the menu text in black to indicate not selected
                    menuText.setTextColor(getResources().getColor(R.color.welnelor_black));
                }

                // Applies to every case that found an icon, so the gray filter is set even for tag
                // rows.
                if (menuIcon != null) {
                    menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray));
                }
            }
        }
    }

    /**
     * Undoes the selection in the group/person panel. It finds the row tagged "PersonSelected",
     * clears the tag, makes it visible again and turns its text black. The visibility reset
     * matters because applyGroupFilter hides a selected row that has no menu_items_text, such as
     * the "all" and "just you" rows.
     */
    private void clearPersonHighlight() {
        View groupMenu = findViewById(R.id.group_menu);
        if (groupMenu != null) {
            View groupMenuItems = groupMenu.findViewWithTag("PersonSelected");
            if (groupMenuItems != null) {
                groupMenuItems.setTag(null);

                // Reverses the hiding done by applyGroupFilter. In the same way, the clear_filter
                // row that onCreate hides starts showing once any other selection is made.
                groupMenuItems.setVisibility(View.VISIBLE);
                TextView menuText = null;

                switch (groupMenuItems.getId()) {
                    case R.id.circular_menu_item_filter:
                        menuText = groupMenuItems.findViewById(R.id.menu_items_text);
                        break;

                    case R.id.individual_menu_item_filter:
                        menuText = groupMenuItems.findViewById(R.id.square_menu_items_text);
                        break;
                }

                if (menuText != null) {
                    // Highlight the menu text in black to indicate not selected
                    menuText.setTextColor(getResources().getColor(R.color.welnelor_black));
                }
            }
        }
    }

    /**
     * Asks for READ_CONTACTS only when it is not yet granted, using request code 3. The result
     * handler for code 3 then sets up syncing and opens the people screen. When the permission is
     * already granted nothing happens here, so callers open the people screen themselves.
     */
    private void requestContactsPermission() {
        // Request the contacts permission if necessary
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // No permission defined. Request permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 3);
        }
    }


    /**
     * Decodes the Base64 profile picture stored in UserPreferences and puts one bitmap on four
     * image views: the "just you" and "all" rows, the drawer header and the title. When the stored
     * picture is empty, the icons are left unchanged. It runs from onResume and from
     * GroupsObserver.
     */
    private void applyProfileIcons() {
        // Load user profile
        UserPreferences userPreferences = new UserPreferences(getApplicationContext());
        if (userPreferences.getProfilePicture().length() > 0)
        {
            AppLogger.debug("Found user profile, will attach it in the drawer group list");
            // Flag 0 is Base64.DEFAULT, so the decoder accepts standard Base64 with line breaks.
            byte[] decodedBytes = Base64.decode(userPreferences.getProfilePicture(), 0);

            // Resample the image so it doesn't eat up unnecessary memory
            int drawerIconSize = getResources().getDimensionPixelSize(R.dimen.profile_icon_drawer) / 2;

            Bitmap drawerIcon = AppUtils.decodeSampledBitmap(decodedBytes, drawerIconSize, drawerIconSize);

            // Attach icon to the drawer instance
            NavigationView navigationView = findViewById(R.id.nav_view);

            CircularImageView justYouIcon = findViewById(R.id.just_you_icon);
            CircularImageView allIcon = findViewById(R.id.all_icon);
            CircularImageView menuHeaderPic =  navigationView.getHeaderView(0).findViewById(R.id.menu_header_pic);
            CircularImageView titleIcon = findViewById(R.id.title_icon);

            // All four views must be found. If any one is missing, none of them gets the picture.
            if (justYouIcon != null && allIcon != null && menuHeaderPic != null && titleIcon != null) {
                justYouIcon.setImageBitmap(drawerIcon);
                allIcon.setImageBitmap(drawerIcon);
                menuHeaderPic.setImageBitmap(drawerIcon);
                titleIcon.setImageBitmap(drawerIcon);
            }
        }
    }

    /**
     * Shows NotificationsFragment in the shared container; it does not open a separate activity.
     * The title, search button and navigation icon are set directly first, so they change even
     * when configureToolbar gives up because one of its views is missing.
     */
    public void StartNotificationsActivity(View view) {
        AppLogger.logStartDebug();

        TextView titleText = findViewById(R.id.title);
        Button searchButton = findViewById(R.id.searchButton);
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (titleText != null) { titleText.setText(R.string.menu_notifications); }
        if (searchButton != null) { searchButton.setVisibility(View.INVISIBLE); }
        if (toolbar != null) { toolbar.setNavigationIcon(null); }

        // Do the actual work
        showSection("notifications");

        replaceFragment(new NotificationsFragment());

        AppLogger.logEnd();
    }

    /**
     * Returns to the unfiltered call list. The group/person filter fields are reset before
     * getAllCalls because getAllCalls combines whatever filterWhere holds. getAllCalls then puts
     * its own CallListFragment, with arguments, into the container.
     */
    public void callMenu(View view) {
        AppLogger.logStartDebug();

        showSection("call");

        replaceFragment(new CallListFragment(MainActivity.this));
        filterWhere = null;
        filterParams = new String[]{};
        getAllCalls(view);

        AppLogger.logEnd();
    }

    /**
     * Hides the verification banner. Storing the current time makes the once-a-day check in
     * onCreate keep the banner hidden for the next 24 hours.
     */
    public void closeVerificationEmail (View view) {
        AppLogger.logStartDebug();

        LinearLayout verificationEmailContainer = findViewById(R.id.verifyEmailContainer);
        if (verificationEmailContainer != null) {
            verificationEmailContainer.setVisibility(View.GONE);
        }

        // Update setting so user doesn't see this for another day
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setVerifyEmailLastCheck(System.currentTimeMillis());

        AppLogger.logEnd();
    }

    /**
     * Paints all five bottom navigation icons and labels gray, then paints the chosen section blue
     * and reports the screen to analytics. It does nothing unless all ten views are found. An
     * unknown section leaves every item gray.
     */
    public void highlightNavItem(String section) {
        AppLogger.logStartDebug();

        ImageView menuCalls = findViewById(R.id.menu_calls);
        ImageView menuPeople = findViewById(R.id.menu_people);
        ImageView menuKeypad = findViewById(R.id.menu_keypad);
        ImageView menuAccount = findViewById(R.id.menu_account);
        ImageView menuNotifications = findViewById(R.id.menu_notifications);

        TextView menuCallsText = findViewById(R.id.menu_calls_text);
        TextView menuPeopleText = findViewById(R.id.menu_people_text);
        TextView menuKeypadText = findViewById(R.id.menu_keypad_text);
        TextView menuAccountText = findViewById(R.id.menu_account_text);
        TextView menuNotificationsText = findViewById(R.id.menu_notifications_text);

        if (menuCalls != null && menuPeople != null && menuKeypad != null && menuAccount != null && menuNotifications != null &&
            menuCallsText != null && menuPeopleText != null && menuKeypadText != null && menuAccountText != null && menuNotificationsText != null) {
                menuCalls.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray));
                menuCallsText.setTextColor(getResources().getColor(R.color.welnelor_icon_gray));
                menuPeople.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray));
                menuPeopleText.setTextColor(getResources().getColor(R.color.welnelor_icon_gray));
                menuKeypad.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray));
                menuKeypadText.setTextColor(getResources().getColor(R.color.welnelor_icon_gray));
                menuAccount.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray));
                menuAccountText.setTextColor(getResources().getColor(R.color.welnelor_icon_gray));
                menuNotifications.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray));
                menuNotificationsText.setTextColor(getResources().getColor(R.color.welnelor_icon_gray));

                switch (section) {
                    case "call":
                        AppUtils.setCurrentScreen(this, R.string.firebase_call_list);
                        menuCalls.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
                        menuCallsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                        break;

                    case "people":
                        AppUtils.setCurrentScreen(this, R.string.firebase_people_management);
                        menuPeople.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
                        menuPeopleText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                        break;

                    case "keypad":
                        AppUtils.setCurrentScreen(this, R.string.firebase_keypad);
                        menuKeypad.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
                        menuKeypadText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                        break;

                    case "account":
                        AppUtils.setCurrentScreen(this, R.string.firebase_account_management);
                        menuAccount.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
                        menuAccountText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                        break;

                    case "notifications":
                        AppUtils.setCurrentScreen(this, R.string.firebase_notification_list);
                        menuNotifications.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
                        menuNotificationsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
                        break;

                    default:
                        AppLogger.error("No navigation selected");
                        break;
                }

                AppLogger.logEnd();
        }
    }

    /**
     * Sets up the toolbar, drawer lock and filter bar for a section. Only "call" unlocks the
     * drawer and shows the filter navigation icon. Every other section locks the drawer closed, so
     * the drawer cannot be swiped open away from the call list. The whole method is skipped unless
     * all eight views are found.
     */
    public void configureToolbar(String section) {
        AppLogger.logStartDebug();

        Button searchButton = findViewById(R.id.searchButton);
        TextView titleText = findViewById(R.id.title);
        ImageView titleIcon = findViewById(R.id.title_icon);
        // AppBarLayout is a LinearLayout, so the looked-up view is held through its parent type.
        LinearLayout actionBarContainer = (AppBarLayout) findViewById(R.id.actionBarContainer);
        ImageView callListDividerBar = findViewById(R.id.callListDividerBar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ConstraintLayout filterConstraintLayout = findViewById(R.id.filterConstraintLayout);

        if (searchButton != null && titleText != null && titleIcon != null &&
                actionBarContainer != null && toolbar != null && drawerLayout != null && filterConstraintLayout != null && callListDividerBar != null) {

            switch (section) {
                case "call":
                    searchButton.setVisibility(View.VISIBLE);
                    // "call" resets the title to the "all" text. applyGroupFilter calls this first
                    // and then overwrites the title for the chosen group.
                    titleText.setText(R.string.all);

                    titleIcon.setVisibility(View.VISIBLE);
                    actionBarContainer.setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(R.drawable.filter_icon);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    filterConstraintLayout.setVisibility(View.VISIBLE);
                    callListDividerBar.setVisibility(View.VISIBLE);
                    break;

                case "people":
                    // "people" and "keypad" hide the whole action bar container, so the title and
                    // search button are left untouched.
                    actionBarContainer.setVisibility(View.GONE);
                    toolbar.setNavigationIcon(null);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    filterConstraintLayout.setVisibility(View.GONE);
                    callListDividerBar.setVisibility(View.INVISIBLE);
                    break;

                case "keypad":
                    actionBarContainer.setVisibility(View.GONE);
                    toolbar.setNavigationIcon(null);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    filterConstraintLayout.setVisibility(View.GONE);
                    callListDividerBar.setVisibility(View.INVISIBLE);
                    break;

                case "account":
                    searchButton.setVisibility(View.INVISIBLE);
                    titleText.setText(R.string.menu_account);

                    titleIcon.setVisibility(View.GONE);
                    actionBarContainer.setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(null);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    filterConstraintLayout.setVisibility(View.GONE);
                    callListDividerBar.setVisibility(View.INVISIBLE);
                    break;

                case "notifications":
                    searchButton.setVisibility(View.INVISIBLE);
                    titleText.setText(R.string.notifications);

                    titleIcon.setVisibility(View.GONE);
                    actionBarContainer.setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(null);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    filterConstraintLayout.setVisibility(View.GONE);
                    callListDividerBar.setVisibility(View.INVISIBLE);
                    break;

                default:
                    AppLogger.error("No navigation selected");
                    break;
            }

            AppLogger.logEnd();
        }
    }

    /**
     * Drawer click handler for the fixed group-panel rows. The clicked view's id picks the branch
     * in applyGroupFilter. With no client id, only the clear_filter and just_you_filter rows
     * change the call list.
     */
    public void filterPeople(View view) { applyGroupFilter(view, null, null); }

    /**
     * Clears the disposition clause and shows every call that matches the current group or person
     * filter. With filterWhere "d.name = ?" and filterParams ["Sales"], the list gets Where
     * "d.name = ?" and Params ["Sales"]. With no filter, Where is null and Params is empty.
     */
    public void getAllCalls(View view) {
        ImageView filterImageView = findViewById(R.id.filterImageView);
        TextView filterTextView = findViewById(R.id.clearFilterText);
        TextView menuItemsText;
        FrameLayout menuItems;
        ImageView menuItemsIcon;

        // Modify the filter text to reflect the current filter
        if (filterTextView != null) { filterTextView.setText(R.string.menu_all_calls); }

        // Disposition modifications
        menuItemsText = findViewById(R.id.calllist_all_call_text);
        menuItems = findViewById(R.id.nav_allcalls);
        menuItemsIcon = findViewById(R.id.calllist_all_call_icon);
        if (menuItemsText != null && menuItems != null && menuItemsIcon != null) {
            // The previous row must be reset before this one is tagged. Otherwise the clear step
            // would find this row and undo the new highlight.
            clearDispositionHighlight();

            // Highlight the corresponding menu option
            menuItemsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            menuItems.setTag("DispositionSelected");
            menuItemsIcon.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
            menuItemsIcon.setImageResource(R.drawable.nav_calls);
        }

        // Update firebase analytics
        AppUtils.logSelectContent(MainActivity.this, R.id.nav_allcalls, R.string.firebase_all_filtering, R.string.firebase_click);

        if (filterImageView != null) { filterImageView.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); filterImageView.setImageResource(R.drawable.nav_calls); }

        // Maintain the current where statement and parameters
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        whereClause = null;

        // Define the where statement
        whereParams = new String[]{};
        filterArgs = new ArrayList<>();
        Collections.addAll(filterArgs, whereParams);
        if (filterParams != null) { Collections.addAll(filterArgs, filterParams); }
        // Unlike the other disposition methods, no "and (...)" join is needed, because the
        // disposition clause is null. The filter stands alone.
        if (filterWhere != null) { bundle.putString("Where", filterWhere); } else { bundle.putString("Where", whereClause); }
        bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

        showCallList(bundle);

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closes the drawer for a drawer click, and is harmless when called at start-up with the
        // drawer already closed.
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }
    }

    /**
     * Shows flagged calls under the current group or person filter. With filterWhere "d.name = ?"
     * and ["Sales"], Where becomes "flagged > ? and (d.name = ?)" and Params becomes ["0",
     * "Sales"]. The disposition value comes first because its placeholder comes first.
     */
    public void getFlaggedCalls(View view) {
        TextView filterTextView = findViewById(R.id.clearFilterText);
        TextView menuItemsText;
        FrameLayout menuItems;
        ImageView menuItemsIcon;

        // Update firebase analytics
        AppUtils.logSelectContent(MainActivity.this, R.id.nav_flagged, R.string.firebase_flag_filtering, R.string.firebase_click);

        // Modify the filter text to reflect the current filter
        if (filterTextView != null) { filterTextView.setText(R.string.menu_flagged); }

        // Disposition modifications
        menuItemsText = findViewById(R.id.calllist_flagged_call_text);
        menuItems = findViewById(R.id.nav_flagged);
        menuItemsIcon = findViewById(R.id.calllist_flagged_call_icon);
        if (menuItemsText != null && menuItems != null && menuItemsIcon != null) {
            clearDispositionHighlight();

            // Highlight the corresponding menu option
            menuItemsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            menuItems.setTag("DispositionSelected");
            menuItemsIcon.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
            menuItemsIcon.setImageResource(R.drawable.flag_icon);
        }

        // Maintain the current where statement and parameters
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        // Define the where statement
        whereClause = "flagged > ?";
        // The threshold is bound as a parameter rather than written into the clause, so it is
        // passed as the string "0".
        whereParams = new String[]{"0"};

        filterArgs = new ArrayList<>();
        Collections.addAll(filterArgs, whereParams);
        if (filterParams != null) { Collections.addAll(filterArgs, filterParams); }
        if (filterWhere != null) { bundle.putString("Where", whereClause + " and (" + filterWhere + ")"); } else { bundle.putString("Where", whereClause); }
        bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

        showCallList(bundle);

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }
    }

    /**
     * Shows incoming calls that were answered: direction IN, excluding the REJECTED and MISSED
     * dispositions. Any group or person filter is appended in parentheses, and its values follow
     * these three in Params.
     */
    public void getInboundCalls(View view) {
        ImageView filterImageView = findViewById(R.id.filterImageView);
        TextView filterTextView = findViewById(R.id.clearFilterText);
        TextView menuItemsText;
        FrameLayout menuItems;
        ImageView menuItemsIcon;

        // Update firebase analytics
        AppUtils.logSelectContent(MainActivity.this, R.id.nav_inbound, R.string.firebase_inbound_filtering, R.string.firebase_click);

        // Modify the filter text to reflect the current filter
        if (filterTextView != null) { filterTextView.setText(R.string.menu_inbound); }

        // Disposition modifications
        menuItemsText = findViewById(R.id.calllist_inbound_call_text);
        menuItems = findViewById(R.id.nav_inbound);
        menuItemsIcon = findViewById(R.id.calllist_inbound_call_icon);
        if (menuItemsText != null && menuItems != null && menuItemsIcon != null) {
            clearDispositionHighlight();

            // Highlight the corresponding menu option
            menuItemsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            menuItems.setTag("DispositionSelected");
            menuItemsIcon.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
            menuItemsIcon.setImageResource(R.drawable.call_incoming);
        }

        if (filterImageView != null) { filterImageView.setImageResource(R.drawable.call_incoming); filterImageView.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); }

        // Maintain the current where statement and parameters
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        // Define the where statement
        whereClause = "disposition != ? AND disposition != ? AND direction = ?";
        whereParams = new String[]{"REJECTED", "MISSED", "IN"};

        filterArgs = new ArrayList<>();
        Collections.addAll(filterArgs, whereParams);
        if (filterParams != null) { Collections.addAll(filterArgs, filterParams); }
        if (filterWhere != null) { bundle.putString("Where", whereClause + " and (" + filterWhere + ")"); } else { bundle.putString("Where", whereClause); }
        bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

        showCallList(bundle);

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }
    }

    /**
     * Shows incoming calls that were missed or rejected. The parentheses around the OR keep the
     * direction test applied to both dispositions. For example, with a group filter the clause
     * reads "direction = ? AND ( disposition = ? OR disposition = ? ) and (d.name = ?)" with
     * Params ["IN", "MISSED", "REJECTED", "Sales"].
     */
    public void getMissedCalls(View view) {
        ImageView filterImageView = findViewById(R.id.filterImageView);
        TextView filterTextView = findViewById(R.id.clearFilterText);
        TextView menuItemsText;
        FrameLayout menuItems;
        ImageView menuItemsIcon;

        // Update firebase analytics
        AppUtils.logSelectContent(MainActivity.this, R.id.nav_missed, R.string.firebase_missed_filtering, R.string.firebase_click);

        // Modify the filter text to reflect the current filter
        if (filterTextView != null) { filterTextView.setText(R.string.menu_missed); }

        // Disposition modifications
        menuItemsText = findViewById(R.id.calllist_missed_call_text);
        menuItems = findViewById(R.id.nav_missed);
        menuItemsIcon = findViewById(R.id.calllist_missed_call_icon);
        if (menuItemsText != null && menuItems != null && menuItemsIcon != null) {
            clearDispositionHighlight();

            // Highlight the corresponding menu option
            menuItemsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            menuItems.setTag("DispositionSelected");
            menuItemsIcon.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
            menuItemsIcon.setImageResource(R.drawable.call_missed_icon);
        }

        if (filterImageView != null) { filterImageView.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); filterImageView.setImageResource(R.drawable.call_missed_icon); }

        // Maintain the current where statement and parameters
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        // Define the where statement
        whereClause = "direction = ? AND ( disposition = ? OR disposition = ? )";
        whereParams = new String[]{"IN", "MISSED", "REJECTED"};

        filterArgs = new ArrayList<>();
        Collections.addAll(filterArgs, whereParams);
        if (filterParams != null) { Collections.addAll(filterArgs, filterParams); }
        if (filterWhere != null) { bundle.putString("Where", whereClause + " and (" + filterWhere + ")"); } else { bundle.putString("Where", whereClause); }
        bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

        showCallList(bundle);

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }
    }

    /**
     * Shows outgoing calls: direction OUT, plus any group or person filter. With no filter, Where
     * is "direction = ?" and Params is ["OUT"].
     */
    public void getOutboundCalls(View view) {
        ImageView filterImageView = findViewById(R.id.filterImageView);
        TextView filterTextView = findViewById(R.id.clearFilterText);
        TextView menuItemsText;
        FrameLayout menuItems;
        ImageView menuItemsIcon;

        // Update firebase analytics
        AppUtils.logSelectContent(MainActivity.this, R.id.nav_outbound, R.string.firebase_outbound_filtering, R.string.firebase_click);

        // Modify the filter text to reflect the current filter
        if (filterTextView != null) { filterTextView.setText(R.string.menu_outbound); }

        // Disposition modifications
        menuItemsText = findViewById(R.id.calllist_outbound_call_text);
        menuItems = findViewById(R.id.nav_outbound);
        menuItemsIcon = findViewById(R.id.calllist_outbound_call_icon);
        if (menuItemsText != null && menuItems != null && menuItemsIcon != null) {
            clearDispositionHighlight();

            // Highlight the corresponding menu option
            menuItemsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            menuItems.setTag("DispositionSelected");
            menuItemsIcon.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
            menuItemsIcon.setImageResource(R.drawable.call_outgoing);
        }

        if (filterImageView != null) { filterImageView.setColorFilter(getResources().getColor(R.color.welnelor_icon_gray)); filterImageView.setImageResource(R.drawable.call_outgoing); }

        // Maintain the current where statement and parameters
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        // Define the where statement
        whereClause = "direction = ?";
        whereParams = new String[]{"OUT"};

        filterArgs = new ArrayList<>();
        Collections.addAll(filterArgs, whereParams);
        if (filterParams != null) { Collections.addAll(filterArgs, filterParams); }
        if (filterWhere != null) { bundle.putString("Where", whereClause + " and (" + filterWhere + ")"); } else { bundle.putString("Where", whereClause); }
        bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

        showCallList(bundle);

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }
    }

    /**
     * Keeps the new KeypadFragment in a field, so that the CALL_PHONE permission result can ask it
     * to dial again.
     */
    public void keypadMenu(View view) {
        AppLogger.logStartDebug();

        showSection("keypad");

        keypadFragment = new KeypadFragment();
        replaceFragment(keypadFragment);

        AppLogger.logEnd();
    }

    /**
     * Shows the unread-notification count on the bottom navigation badge, using
     * NotificationTransactionHandler's count. Counts above 99 are capped in the text. Zero or less
     * hides the badge and keeps its layout space. Called by three observers and by this activity's
     * loaders.
     */
    public void refreshUnreadBadge() {
        AppLogger.logStartDebug();

        NotificationTransactionHandler notificationTransactionHandler = new NotificationTransactionHandler(this);

        TextView unreadNotifications = findViewById(R.id.menu_notifications_unread);
        if (unreadNotifications != null) {
            AppLogger.debug("unreadNotifications is not null");

            int unreadCount = notificationTransactionHandler.getUnreadCount();

            if (unreadCount > 0) {
                String unreadCountDisplay;
                // Example: 150 unread shows "99+" at text size 5, and 7 unread shows "7" at size
                // 6. The smaller size fits the three-character label inside the badge.
                if (unreadCount > 99) {
                    unreadNotifications.setTextSize(5);
                    unreadCountDisplay = "99+";
                } else {
                    unreadCountDisplay = Integer.toString(unreadCount);
                    unreadNotifications.setTextSize(6);
                }

                AppLogger.debug("There are " + unreadCountDisplay + " unread notifications");
                unreadNotifications.setVisibility(View.VISIBLE);
                unreadNotifications.setText(unreadCountDisplay);
            } else {
                AppLogger.debug("There are no unread notifications");
                unreadNotifications.setVisibility(View.INVISIBLE);
            }
        }

        AppLogger.logEnd();
    }

    /**
     * Shows the number of flagged calls on the drawer's flag badge. The count is formatted with
     * the default locale, so 12 shows as that locale's digits for twelve. At zero the badge is
     * hidden and its text cleared.
     */
    public void refreshFlagCount() {
        CallFlagHandler callFlagHandler = new CallFlagHandler(this);
        Long count = callFlagHandler.countFlagged();

        FrameLayout flagLayout = findViewById(R.id.flag_count_layout);
        TextView flagCount = findViewById(R.id.flag_count_number_text);
        if (flagCount != null && flagLayout != null) {
            if (count > 0) {
                flagLayout.setVisibility(View.VISIBLE);
                flagCount.setText(String.format(Locale.getDefault(), "%d", count));
            } else {
                flagLayout.setVisibility(View.INVISIBLE);
                flagCount.setText("");
            }
        }
    }

    /**
     * Switches the drawer between the group/person panel and the disposition-and-tag panel. The
     * flag flips first, and the branch then follows its new value. The view changes need both the
     * trigger and the group menu, and the whole toggle needs the NavigationView. Without the
     * NavigationView the flag still flips but nothing on screen changes.
     */
    public void toggleGroupMenu() {
        AppLogger.logStartDebug();

        groupMenuOpen = !groupMenuOpen;

        NavigationView navigationView = findViewById(R.id.nav_view);
        ImageView groupMenuTrigger = findViewById(R.id.group_menu_button);
        View groupMenu = findViewById(R.id.group_menu);

        if (navigationView != null) {
            Menu navigationMenu = navigationView.getMenu();
            if (groupMenuOpen) {
                AppLogger.debug("Opening group list in the drawer");

                if (groupMenuTrigger != null && groupMenu != null) {
                    groupMenuTrigger.setColorFilter(getResources().getColor(R.color.welnelor_white));
                    groupMenuTrigger.setImageResource(R.drawable.arrow_up);

                    groupMenu.setVisibility(View.VISIBLE);
                    RelativeLayout callsMenu = findViewById(R.id.callist_menu);
                    if (callsMenu != null) { callsMenu.setVisibility(View.GONE); }

                    // Removes the NavigationView's own menu items while the group panel is shown.
                    // The closing branch does not add them back.
                    navigationMenu.clear();
                }
            } else {
                AppLogger.debug("Opening disposition menu the drawer");

                if (groupMenuTrigger != null && groupMenu != null) {
                    groupMenuTrigger.setColorFilter(getResources().getColor(R.color.welnelor_white));
                    groupMenuTrigger.setImageResource(R.drawable.arrow_down);

                    groupMenu.setVisibility(View.GONE);
                    RelativeLayout callsMenu = findViewById(R.id.callist_menu);
                    if (callsMenu != null) { callsMenu.setVisibility(View.VISIBLE); }
                }

                // Populate tags
                populateTagMenu();
            }
        }

        AppLogger.logEnd();
    }

    /**
     * Back closes an open drawer first, and only with the drawer closed does it go to the default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logStartDebug();

        // Assigned before the authentication check, so the static field is set even when the
        // activity leaves for the welcome screen.
        analytics = FirebaseAnalytics.getInstance(this);

        // Make context accessible
        activity = this;

        // Get auth preferences reference
        AuthPreferences authPreferences = new AuthPreferences(getApplicationContext());

        // Resets selection and filter state so that the first getAllCalls below builds a list with
        // no group or person filter.
        groupMenuOpen = false;
        filterWhere = null;
        filterParams = new String[]{};

        if (!authPreferences.getAuthenticated()) {
            Intent welcomeActivityIntent = new Intent(this, welcomeActivity.class);
            // finishAffinity closes this activity and the ones below it in the task, so back from
            // the welcome screen does not return here.
            finishAffinity();
            startActivity(welcomeActivityIntent);
        } else {
            setContentView(R.layout.activity_main);

            // Define the toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            new UnreadCountLoader(this).execute();

            // Identify the user for analytics
            UserPreferences userPreferences = new UserPreferences(getApplicationContext());
            // The username serves as both the analytics user id and a user property, and it is
            // also handed to MainApplication.
            analytics.setUserId(userPreferences.getUsername());
            analytics.setUserProperty("userId", userPreferences.getUsername());
            MainApplication.setUserEmail(userPreferences.getUsername());

            // Display reminder if the account isn't verified
            if (!userPreferences.getEmailVerified()) {
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                // Shows the banner at most once a day. A last check of 0 always shows it, while
                // one made 23 hours ago keeps it hidden. The time is stored as soon as the banner
                // is shown, so the next launch on the same day skips it.
                if ((System.currentTimeMillis() - appPreferences.getVerifyEmailLastCheck()) > TimeUnit.DAYS.toMillis(1)) {
                    appPreferences.setVerifyEmailLastCheck(System.currentTimeMillis());

                    LinearLayout verificationEmailContainer = findViewById(R.id.verifyEmailContainer);
                    if (verificationEmailContainer != null) {
                        verificationEmailContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Populate the navigation drawer
            NavigationView navigationView = findViewById(R.id.nav_view);
            // The drawer is populated only when the layout includes the NavigationView. Group menu
            // population also updates the group count and title icon.
            if (navigationView != null) {
                populateGroupMenu();

                TextView usernameText = navigationView.findViewById(R.id.just_you_username);
                if (usernameText != null) { usernameText.setText(userPreferences.getUsername()); }

                refreshFlagCount();

                populatePeopleMenu();
            }

            // Mark "clear filter" as selected and hide it initially
            LinearLayout clear_filter = findViewById(R.id.clear_filter);
            // Pre-tagging the hidden "all" row as selected means the first clearPersonHighlight
            // makes it visible again, while the row the user picks takes the selection.
            if (clear_filter != null) {
                clear_filter.setTag("PersonSelected");
                clear_filter.setVisibility(View.GONE);
            }

            // The toolbar must be the support action bar before ActionBarDrawerToggle is built on
            // it.
            setSupportActionBar(toolbar);
            FloatingActionButton fab = findViewById(R.id.fab);
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (fab != null && drawer != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });

                // syncState aligns the toggle with the drawer's current open or closed state after
                // the listener is attached.
                ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(mActionBarDrawerToggle);
                mActionBarDrawerToggle.syncState();

                // Set initial menu to "All Calls with no filtering"
                if (navigationView != null) {
                    // With the drawer indicator off, the toolbar shows the filter navigation icon
                    // set by configureToolbar, and this listener makes that icon open the drawer.
                    mActionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    mActionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { drawer.openDrawer(GravityCompat.START); }
                    });

                    // The visible title is the custom title TextView, so the action bar's own
                    // title is blanked.
                    setTitle("");
                    // Builds the first call list. getAllCalls does not read its View argument, so
                    // any view will do here.
                    getAllCalls(navigationView);
                    populateTagMenu();
                }

                // Highlight the calls menu item initially
                ImageView menuCalls = findViewById(R.id.menu_calls);
                if (menuCalls != null) { menuCalls.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue)); menuCalls.setImageResource(R.drawable.nav_calls); }

                TextView menuCallsText = findViewById(R.id.menu_calls_text);
                if (menuCallsText != null) { menuCallsText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue)); }
            }

            // Display account management view immediately if passed through `Intent`.
            Intent incomingIntent = getIntent();
            Bundle groupBundle = incomingIntent.getExtras();
            // Opens the account screen on top of the main screen when the launch asks for the
            // profile.
            if (groupBundle != null && groupBundle.getBoolean("action_profile", false)) {
                Intent accountGroupIntent = new Intent(getApplicationContext(), AccountActivity.class);
                startActivity(accountGroupIntent);
            }

            // Display people menu immediately if passed through `Intent`.
            if (groupBundle != null && groupBundle.getBoolean("start_people_menu")) {
                // The people screen opens at once. If the permission request is still pending, its
                // code-3 result opens the people screen again once the user answers.
                requestContactsPermission();
                peopleMenu(this.getCurrentFocus());
            }

            // If the activity was launched with direct `VIEW` action (most likely from a link), then handle the link.
            if (incomingIntent.getAction() != null && incomingIntent.getAction().equals(Intent.ACTION_VIEW)) {
                AppLogger.info("We just have been redirected from an external link.");
                Uri data = incomingIntent.getData();

                if (data != null && data.getPathSegments().size() > 0) {
                    AppLogger.debug("Attemptiny to route using host: " + data.getHost());

                    String dataPath = data.getPathSegments().get(0);

                    switch (data.getHost()) {
                        case "share":
                            openCallDetails(dataPath, false, false, false);
                            break;

                        case "note":
                            openCallDetails(dataPath, false, false, true);
                            break;

                        case "tag":
                            openCallDetails(dataPath, true, false, false);
                            break;

                        case "flag":
                            openCallDetails(dataPath, false, true, false);
                            break;

                        case "group":
                            String[] whereParams = {dataPath};
                            // Written into the Intent itself, not only into the bundle, so that
                            // onResume finds "Where" and shows the filtered list again before it
                            // removes these extras.
                            incomingIntent.putExtra("Where", "d.client_id = ?");
                            incomingIntent.putExtra("Params", whereParams);
                            showCallList(incomingIntent.getExtras());
                            break;

                        default:
                            openCallDetails(dataPath, false, false, false);
                            break;

                    }
                }
            }

            // If the activity was launched from a notification, then load up the group list.
            if (incomingIntent.hasExtra("from_notification_list")) {
                // The header title is set from the "group_name" extra only when extras exist. The
                // list uses the extras bundle as its arguments.
                showCallList(groupBundle);
                TextView headerTitle = findViewById(R.id.title);
                if (groupBundle != null) {
                    headerTitle.setText(groupBundle.getString("group_name"));
                }
            }

            // Check whether we should display the "Call Recording & Transcription" dialog.
            AppPreferences appPreferences = new AppPreferences(MainActivity.this);
            // A stored 0 means the dialog has never been shown. The current time is stored before
            // starting it, so the dialog is shown once per install of these preferences.
            if (appPreferences.getTranscriptionDialog() == 0) {
                appPreferences.setTranscriptionDialog(System.currentTimeMillis());

                AppLogger.debug("Displaying call recording/transcription dialog as we haven't before");
                Intent transcriptionDialogIntent = new Intent(MainActivity.this, DialogActivity.class);
                transcriptionDialogIntent.putExtra("action", "transcription_promotion");
                startActivity(transcriptionDialogIntent);
            }
        }

        // Runs after both branches, including the one that leaves for the welcome screen. Each
        // Handler is made on the main thread, so onChange callbacks run on the UI thread. If one
        // registration throws, the later ones are not attempted.
        try {
            // Monitor for data changes
            AppLogger.info("Starting content observer for tags from MainActivity");
            contactTagObserver = new TagsObserver(new Handler());
            getApplicationContext().getContentResolver().registerContentObserver(TagsProvider.CONTENT_URI, false, contactTagObserver);

            AppLogger.info("Starting content observer for groups from MainActivity");
            contactGroupObserver = new GroupsObserver(new Handler());
            getApplicationContext().getContentResolver().registerContentObserver(GroupsProvider.CONTENT_URI, false, contactGroupObserver);

            AppLogger.info("Starting content observer for flags from MainActivity");
            callDispositionObserver = new FlagsObserver(new Handler());
            getApplicationContext().getContentResolver().registerContentObserver(FlagsProvider.CONTENT_URI, false, callDispositionObserver);

            AppLogger.info("Starting content observer for unread notifications from MainActivity");
            unreadNotificationsObserver = new UnreadNotificationsObserver(new Handler());
            getApplicationContext().getContentResolver().registerContentObserver(NotificationsProvider.CONTENT_URI, false, unreadNotificationsObserver);

        } catch (Exception err) {
            AppLogger.error("Exception thrown setting up content observers; " + err.getMessage());
        }

        AppLogger.logEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logStartDebug();

        // Only unregister observers that have actually been defined
        AppLogger.info("Stopping content observer for groups and tags from MainActivity");
        if (contactGroupObserver != null && contactTagObserver != null &&
            callDispositionObserver != null && unreadNotificationsObserver != null) {
                Context applicationContext = getApplicationContext();
                if (applicationContext != null) {
                    ContentResolver contentResolver = applicationContext.getContentResolver();
                    if (contentResolver != null) {
                        // First make sure content observer definitions are available
                        if (contactGroupObserver != null) { contentResolver.unregisterContentObserver(contactGroupObserver); }
                        if (contactTagObserver != null) { contentResolver.unregisterContentObserver(contactTagObserver); }
                        if (callDispositionObserver != null) { contentResolver.unregisterContentObserver(callDispositionObserver); }
                        if (unreadNotificationsObserver != null) { contentResolver.unregisterContentObserver(unreadNotificationsObserver); }
                    } else { AppLogger.info("resolver is null"); }
                } else { AppLogger.info("context is null"); }
        } else { AppLogger.info("contentGroupObserver and contentTagObserver is null"); }

        AppLogger.logEnd();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SyncPreferences syncPreferences = new SyncPreferences(getApplicationContext());
        Calendar cal = Calendar.getInstance();

        switch (requestCode) {
            case 1:
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // Set default call log sync date to 30 days ago
                        cal.add(Calendar.DATE, -30);
                        syncPreferences.setCallLogSyncDate(cal.getTimeInMillis());

                        // Enable background sync
                        CacheSyncAdapter.clearCacheState(getApplicationContext());
                        CacheSyncAdapter.enablePeriodicSync(getApplicationContext());
                    }
                break;

                // We requested phone calling permission.
            case 2:
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        // Try to make the call again
                        if (keypadFragment == null) {
                            // When the field is null, for example after the activity was rebuilt,
                            // the fragment is taken from the container, but only if it is a
                            // KeypadFragment.
                            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                            if (current instanceof KeypadFragment) { keypadFragment = (KeypadFragment) current; }
                        }
                        if (keypadFragment != null) { keypadFragment.onClickDial(); }
                    }
                break;

            case 3:
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // Set default call log sync date to 30 days ago
                    cal.add(Calendar.DATE, -30);
                    syncPreferences.setCallLogSyncDate(cal.getTimeInMillis());

                    // Enable background sync
                    CacheSyncAdapter.clearCacheState(getApplicationContext());
                    CacheSyncAdapter.enablePeriodicSync(getApplicationContext());
                }

                // Now display the people menu
                peopleMenu(this.getCurrentFocus());
                break;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();

        // Update the profile picture in the drawer and title
        applyProfileIcons();

        // See if the user has any recent notifications pertaining to groups they belong to
        new UnreadCountLoader(MainActivity.this).execute();

        Intent intent = getIntent();
        Bundle groupBundle = intent.getExtras();

        // An Intent with no extras and one with an empty bundle are treated alike: nothing more
        // happens.
        if (groupBundle == null || groupBundle.isEmpty()) {
            AppLogger.debug("Main Activity called with no extras");
        }  else {
            AppLogger.debug("Main Activity call with extras");

            // If called for a newly created account
            if (groupBundle.containsKey("newAccount")) {
                // Removed at once so returning to this screen does not show the welcome banner
                // again.
                intent.removeExtra("newAccount");

                LinearLayout verificationEmailContainer = findViewById(R.id.verifyEmailContainer);
                TextView verifyEmailHeader = findViewById(R.id.verifyEmailHeader);
                TextView verifyEmailBody = findViewById(R.id.verifyEmailBody);
                Button verifyEmailButton = findViewById(R.id.verifyEmailButton);

                if (verifyEmailHeader != null) { verifyEmailHeader.setText(R.string.welcome_aboard); }
                if (verifyEmailBody != null) { verifyEmailBody.setText(R.string.welcome_message); }
                if (verifyEmailButton != null) { verifyEmailButton.setVisibility(View.GONE); }
                if (verificationEmailContainer != null) { verificationEmailContainer.setVisibility(View.VISIBLE); }
            }

            // If an alternative where clause IS included, use this
            else if (groupBundle.containsKey("Where")) {
                showCallList(groupBundle);

                ImageView currFragFilterImage = findViewById(R.id.filterImageView);
                if (currFragFilterImage != null) {
                    if (groupBundle.containsKey("Image")) {
                        currFragFilterImage.setImageResource(groupBundle.getInt("Image"));
                    }
                }

                if (groupBundle.containsKey("Title")) {
                    TextView newTitleText = findViewById(R.id.title);
                    if (newTitleText != null) {
                        newTitleText.setText(groupBundle.getString("Title"));
                    }
                }
            }

            // If we need to show the people menu
            if (groupBundle.containsKey("start_people_menu") && groupBundle.getBoolean("start_people_menu")) {
                requestContactsPermission();
                peopleMenu(new View(getApplicationContext()));
            }

            // If we need to change the group menu
            if (groupBundle.containsKey("group_client_id") && groupBundle.get("group_client_id") != null && groupBundle.containsKey("group_name")) {
                applyGroupFilter(new View(getApplicationContext()), groupBundle.getString("group_client_id"), groupBundle.getString("group_name"));
            }

            // If we want to filter by a tag
            if (groupBundle.containsKey("tag")) {
                // A blank view has no tag-row children, so the list is filtered by the tag but no
                // drawer row is highlighted.
                filterByTag(new View(getApplicationContext()), groupBundle.getString("tag"));
            }

            // If we want to filter by a contact
            if (groupBundle.containsKey("contact")) {
                showCallList(groupBundle);
            }

            // If we need to show the group menu
            if (groupBundle.containsKey("start_group_menu")) {
                // Only the key's presence is checked here, not its value.
                requestContactsPermission();
                peopleMenu(new View(getApplicationContext()));
            }

            // Clear Intent
            intent.removeExtra("Where");
            intent.removeExtra("Params");
            intent.removeExtra("Label");
            intent.removeExtra("Image");
            intent.removeExtra("Title");
            intent.removeExtra("group_client_id");
            intent.removeExtra("group_name");
            intent.removeExtra("tag");
            intent.removeExtra("start_people_menu");
            // PeopleFragment reads start_group_menu when its view is made, after this method.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getIntent().removeExtra("start_group_menu");
                }
            });
        }

        AppLogger.logEnd();
    }

    @Override
    public void onStart() {
        // An IllegalArgumentException from the superclass start is logged and not thrown, so the
        // cache sync below is still requested.
        try {
            super.onStart();
        } catch (IllegalArgumentException e) {
            AppLogger.warn("Exception thrown trying to run super.onStart()" + e.getMessage());
        }

        // Request a manual sync of the cache
        CacheSyncAdapter.requestManualSync(getApplicationContext());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Requests one more sync only when the activity is finishing for good, not on a plain stop
        // such as switching apps.
        if (this.isFinishing()) {
            // Request a manual sync of the cache before the activity goes away
            CacheSyncAdapter.requestManualSync(getApplicationContext());
        }
    }

    /**
     * Shows the people screen. The View argument is unused, so callers may pass getCurrentFocus or
     * a blank view, and the result may be null.
     */
    public void peopleMenu(View view) {
        AppLogger.logStartDebug();

        showSection("people");
        replaceFragment(new PeopleFragment());

        AppLogger.logEnd();
    }

    /**
     * Bottom-navigation handler for people. The section is highlighted first, so the navigation
     * changes even while the permission prompt is showing. If permission is missing, the code-3
     * result opens the screen later; otherwise the screen opens at once.
     */
    public void peopleMenuClick(View view) {
        AppLogger.logStartDebug();

        showSection("people");

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // No permission defined. Request permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 3);
        } else {
            // We already have permission, so update people menu
            peopleMenu(this.getCurrentFocus());
        }

        AppLogger.logEnd();
    }

    public void resendVerificationEmail(View view) {
        AppLogger.logStartDebug();

        // Needs the activity field set by onCreate. The email is marked as sent before the task
        // runs.
        VerifyEmailTask verifyEmailTask = new VerifyEmailTask(activity, AppUtils.loadConfig(activity));
        verifyEmailTask.markEmailSent();
        verifyEmailTask.execute();

        AppLogger.logEnd();
    }

    /**
     * Opens search as a separate activity over this one; the current call list is left unchanged.
     */
    public void searchCalls(View view) {
        AppLogger.logStartDebug();

        Intent searchCallsIntent = new Intent(this, SearchActivity.class);
        startActivity(searchCallsIntent);

        AppLogger.logEnd();
    }

    /**
     * Shows the settings screen in the container. The divider is hidden directly as well, so it is
     * hidden even when configureToolbar skipped its work because a view was missing.
     */
    public void settingsMenu(View view) {
        AppLogger.logStartDebug();

        showSection("account");

        replaceFragment(new SettingsFragment());

        // Hide these elements
        ImageView callListDividerBar = findViewById(R.id.callListDividerBar);
        if (callListDividerBar != null) { callListDividerBar.setVisibility(View.INVISIBLE); }

        AppLogger.logEnd();
    }

    public void startGroupMenu(View view) { toggleGroupMenu(); }

    /**
     * Filters the call list by one tag. The disposition clause is left out, and only the group or
     * person filter is combined. For tag "urgent" with filterWhere "d.name = ?" and ["Sales"],
     * Where is "f.text = ? and (d.name = ?)" and Params is ["urgent", "Sales"]. The clicked tag
     * row is tagged "DispositionSelected", so the next disposition or tag choice clears its
     * highlight.
     */
    public void filterByTag(View view, String tagName) {
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        // Modify the disposition text and icon to reflect the filtering
        TextView filterTextView = findViewById(R.id.clearFilterText);
        ImageView filterImageView = findViewById(R.id.filterImageView);

        clearDispositionHighlight();
        // Highlight the corresponding menu option
        view.setTag("DispositionSelected");

        TextView menuText = view.findViewById(R.id.square_menu_items_text);
        ImageView menuIcon = view.findViewById(R.id.square_menu_items_icon);

        // Only the text's presence is checked before both the text and the icon are colored.
        if (menuText != null) {
            // Highlight the menu text and icon in blue
            menuText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            menuIcon.setColorFilter(getResources().getColor(R.color.welnelor_picton_blue));
        }

        String[] params = {tagName};
        filterArgs = new ArrayList<>();
        Collections.addAll(filterArgs, params);
        if (filterParams != null) { Collections.addAll(filterArgs, filterParams); }
        if (filterWhere != null) { bundle.putString("Where", "f.text = ? and (" + filterWhere + ")"); } else { bundle.putString("Where", "f.text = ?"); }
        bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

        showCallList(bundle);

        // Update the filter text to reflect the changes
        if (filterTextView != null) { filterTextView.setText(tagName); }
        // The filter bar switches to the tag icon and the tag's name, while the disposition icon
        // set earlier is replaced.
        if (filterImageView != null) { filterImageView.setImageResource(R.drawable.tag_icon); }

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }
    }

    /**
     * Applies a selection from the group panel. The clear_filter row drops the group filter. The
     * just_you_filter row keeps calls that are in no group. Any other view with a non-empty client
     * id and name filters by group name. The disposition clause is kept in every case. Afterwards
     * the clicked row is marked, the title and header icons are updated, the drawer closes and the
     * panel switches back to dispositions. groupName must not be null when the default branch
     * runs.
     */
    public void applyGroupFilter(View drawerItem, final String groupClientId, String groupName) {
        AppLogger.logStartDebug();

        // Runs first because it resets the title to "all". The branches below then overwrite it
        // for the actual selection.
        configureToolbar("call");

        // Title IDs
        TextView titleText = findViewById(R.id.title);
        TextView headerText = findViewById(R.id.usernameHeaderText);
        CircularImageView titleIcon = findViewById(R.id.title_icon);
        CircularImageView menuHeaderPic = findViewById(R.id.menu_header_pic);

        // Change the list view based on the user's selections from the group/person menu
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        if (titleText != null) {
            // The client id tag and the click-to-edit listener are set again only in the group
            // branch. populateGroupMenu therefore reselects only a group, never "all" or "just
            // you".
            titleText.setTag(null);
            titleText.setOnClickListener(null);
        }

        clearPersonHighlight();

        CircularImageView circularIcon = null;
        TextView text = null;
        switch (drawerItem.getId()) {
            case R.id.clear_filter:
                AppUtils.logSelectContent(activity, R.id.clear_filter, R.string.firebase_all_filtering, R.string.firebase_click);

                AppLogger.debug("Displaying ALL CALLS");
                if (titleText != null) { titleText.setText(R.string.all); }
                if (headerText != null) { headerText.setText(R.string.all); }
                circularIcon = drawerItem.findViewById(R.id.all_icon);

                // Adjust the title bar icon and header icon
                if (titleIcon != null && menuHeaderPic != null) {
                    titleIcon.setVisibility(View.VISIBLE);
                    titleIcon.setImageDrawable(circularIcon.getDrawable());
                    menuHeaderPic.setImageDrawable(circularIcon.getDrawable());
                }


                // Remove the filter where clause
                filterWhere = null;
                filterParams = new String[]{};

                // Update filter arguments
                filterArgs = new ArrayList<>();
                // Relies on whereParams having been set by a disposition method; onCreate ensures
                // this through getAllCalls. With no group filter, Where is the disposition clause
                // alone, and it may be null.
                Collections.addAll(filterArgs, whereParams);
                bundle.putString("Where", whereClause);
                bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

                // Show the new call list
                showCallList(bundle);
                break;

            case R.id.just_you_filter:
                AppUtils.logSelectContent(activity, R.id.just_you_filter, R.string.firebase_just_you_filtering, R.string.firebase_click);

                AppLogger.debug("Filtering calls that are JUST YOURS");
                if (titleText != null) { titleText.setText(R.string.just_you); }
                if (headerText != null) { headerText.setText(R.string.just_you); }
                circularIcon = drawerItem.findViewById(R.id.just_you_icon);

                // Adjust the title bar icon and header icon
                if (titleIcon != null && menuHeaderPic != null) {
                    titleIcon.setVisibility(View.VISIBLE);
                    titleIcon.setImageDrawable(circularIcon.getDrawable());
                    menuHeaderPic.setImageDrawable(circularIcon.getDrawable());
                }

                // Only calls that belong to no group
                filterWhere = "a._id NOT IN (SELECT call_id FROM calls_groups)";
                filterParams = new String[]{};

                // Update filter arguments
                filterArgs = new ArrayList<>();
                Collections.addAll(filterArgs, whereParams);
                Collections.addAll(filterArgs, filterParams);
                if (whereClause != null) {
                    bundle.putString("Where", whereClause + " and (" + filterWhere + ")");
                } else {
                    bundle.putString("Where", filterWhere);
                }
                bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

                showCallList(bundle);
                break;

            default:
                // GROUP_CLIENT_ID specified means that this was a selection made from the group/person menu
                if (groupClientId != null && !groupClientId.isEmpty() && !groupName.isEmpty()) {
                    AppUtils.logSelectContent(activity, R.id.menu_items_text, R.string.firebase_group_filtering, R.string.firebase_click);

                    AppLogger.debug("Filtering calls for a group/person");
                    circularIcon = drawerItem.findViewById(R.id.menu_items_icon);

                    String filterName = groupName;

                    if (titleText != null) {
                        // The title and header show the name after AppUtils.truncate with a limit
                        // of 12. The query below uses the full name.
                        filterName = AppUtils.truncate(groupName, 12);
                        titleText.setText(filterName);
                        titleText.setTag(groupClientId);

                        AppLogger.debug("setting tag for title: " + groupClientId);

                        // Open the group editor when the title is clicked
                        titleText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { MainActivity.this.openEditGroup(groupClientId); }
                        });

                    }

                    if (headerText != null) { headerText.setText(filterName); }

                    // Define the where clause for the group
                    filterWhere = "d.name = ?";
                    filterParams = new String[]{groupName};

                    // Update filter arguments
                    filterArgs = new ArrayList<>();
                    Collections.addAll(filterArgs, whereParams);
                    Collections.addAll(filterArgs, filterParams);
                    if (whereClause != null) {
                        bundle.putString("Where", whereClause + " and (" + filterWhere + ")");
                    } else {
                        bundle.putString("Where", filterWhere);
                    }
                    bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

                    text = drawerItem.findViewById(R.id.menu_items_text);
                    showCallList(bundle);
                    break;
                }
        }

        // Highlight the corresponding menu option
        drawerItem.setTag("PersonSelected");

        // Modify the contents in order to show the top bar
        if (text != null) {
            text.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
        } else { drawerItem.setVisibility(View.GONE); }

        // Adjust the title bar icon and header icon
        if (circularIcon != null && titleIcon != null && menuHeaderPic != null) {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageDrawable(circularIcon.getDrawable());
            menuHeaderPic.setImageDrawable(circularIcon.getDrawable());
            if (drawerItem.getId() == R.id.clear_filter) {
                titleIcon.setVisibility(View.VISIBLE);
                titleIcon.setGroupLength(circularIcon.getGroupLength());
                menuHeaderPic.setGroupLength(circularIcon.getGroupLength());
            } else {
                titleIcon.setVisibility(View.VISIBLE);
                titleIcon.setGroupLength(1);
                menuHeaderPic.setGroupLength(1);
            }
        }

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }

        // Setting the flag to true before toggling always leaves the drawer on the disposition
        // panel, with tags reloaded.
        groupMenuOpen = true;
        toggleGroupMenu();

        AppLogger.logEnd();
    }

    /**
     * Sets the member count on the "all" icon. The title icon and drawer header picture get the
     * same count only while the title shows the "all" text, so a group title keeps its own icon.
     */
    public void updateGroupCount(int count) {
        AppLogger.logStartDebug();

        NavigationView navigationView = findViewById(R.id.nav_view);

        TextView titleText = findViewById(R.id.title);
        CircularImageView titleIcon = findViewById(R.id.title_icon);
        CircularImageView allIcon = findViewById(R.id.all_icon);

        if (allIcon != null) {
            AppLogger.debug("Setting up ALL icon group count");
            allIcon.setGroupLength(count);
        }

        // Compares against the current localized "all" string, so the match follows the device
        // language.
        if (titleText != null && (titleText.getText().equals(this.getResources().getString(R.string.all)))) {
            AppLogger.debug("Setting up title icon");
            if (titleIcon != null) {
                titleIcon.setVisibility(View.VISIBLE);
                titleIcon.setGroupLength(count);

                if (navigationView != null) {
                    View navigationHeader = navigationView.getHeaderView(0);
                    if (navigationHeader != null) {
                        CircularImageView menuHeaderPic = navigationHeader.findViewById(R.id.menu_header_pic);
                        menuHeaderPic.setGroupLength(count);
                    }
                }
            }
        }

        AppLogger.logEnd();
    }

    public void openEditGroup(String groupId) {
        AppLogger.logStartDebug();

        Intent editGroupIntent = new Intent(getApplicationContext(), EditGroupActivity.class);
        editGroupIntent.putExtra("group_client_id", groupId);
        // Started for a result with request code 1. The editor gets the group's client id as its
        // only extra.
        startActivityForResult(editGroupIntent, 1);

        AppLogger.logEnd();
    }

    /**
     * Both steps need their full view sets. Either one can skip its work on its own when a view is
     * missing.
     */
    public void showSection(String section) {
        highlightNavItem(section);
        configureToolbar(section);
    }

    /**
     * Filters the call list by a person's client id, combined with the current disposition clause.
     * Unlike groups, the title gets no tag or click listener, so populateGroupMenu does not
     * reapply a person. The title icon uses the row's circular icon when there is one, and its
     * square icon otherwise.
     */
    public void filterByPerson(View drawerItem, final String personClientId, String personName) {
        AppLogger.logStartDebug();

        // Title IDs
        TextView titleText = findViewById(R.id.title);
        TextView headerText = findViewById(R.id.usernameHeaderText);
        CircularImageView titleIcon = findViewById(R.id.title_icon);
        CircularImageView menuHeaderPic = findViewById(R.id.menu_header_pic);

        // Change the list view based on the user's selections from the group/person menu
        Bundle bundle;
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else { bundle = new Bundle(); }

        if (titleText != null) {
            titleText.setTag(null);
            titleText.setOnClickListener(null);
        }

        clearPersonHighlight();

        CircularImageView circularIcon = null;
        ImageView smallIcon = null;
        switch (drawerItem.getId()) {
            default:
                // A client id specified means that this was a selection made from the group/person menu
                if (personClientId != null && !personClientId.isEmpty() && !personName.isEmpty()) {
                    AppUtils.logSelectContent(activity, R.id.menu_items_text, R.string.firebase_group_filtering, R.string.firebase_click);

                    AppLogger.debug("Filtering calls for a person");
                    circularIcon = drawerItem.findViewById(R.id.menu_items_icon);
                    smallIcon = drawerItem.findViewById(R.id.square_menu_items_icon);

                    String filterName = personName;

                    if (titleText != null) {
                        filterName = AppUtils.truncate(personName, 12);
                        titleText.setText(filterName);
                        titleText.setOnClickListener(null);
                    }

                    if (headerText != null) { headerText.setText(filterName); }

                    // Define the where clause for the person
                    filterWhere = "d.client_id = ?";
                    filterParams = new String[]{personClientId};

                    // Update filter arguments
                    filterArgs = new ArrayList<>();
                    Collections.addAll(filterArgs, whereParams);
                    Collections.addAll(filterArgs, filterParams);
                    if (whereClause != null) {
                        bundle.putString("Where", whereClause + " and (" + filterWhere + ")");
                    } else {
                        bundle.putString("Where", filterWhere);
                    }
                    bundle.putStringArray("Params", filterArgs.toArray(new String[0]));

                    showCallList(bundle);
                    break;
                }
        }

        TextView menuItem = drawerItem.findViewById(R.id.square_menu_items_text);
        // The row is marked and colored only if it has square-row text, so only such rows can
        // later be reset by clearPersonHighlight.
        if (menuItem != null) {
            menuItem.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
            drawerItem.setTag("PersonSelected");
        }

        // Adjust the title bar icon and header icon
        if (titleIcon != null && menuHeaderPic != null) {
            if (circularIcon != null) {
                titleIcon.setVisibility(View.VISIBLE);
                titleIcon.setImageDrawable(circularIcon.getDrawable());
                menuHeaderPic.setImageDrawable(circularIcon.getDrawable());
                if (drawerItem.getId() == R.id.clear_filter) {
                    titleIcon.setVisibility(View.VISIBLE);
                    titleIcon.setGroupLength(circularIcon.getGroupLength());
                    menuHeaderPic.setGroupLength(circularIcon.getGroupLength());
                } else {
                    titleIcon.setVisibility(View.VISIBLE);
                    titleIcon.setGroupLength(1);
                    menuHeaderPic.setGroupLength(1);
                }
            } else if (smallIcon != null) {
                titleIcon.setVisibility(View.VISIBLE);
                titleIcon.setGroupLength(1);
                menuHeaderPic.setGroupLength(1);
                titleIcon.setImageDrawable(smallIcon.getDrawable());
                menuHeaderPic.setImageDrawable(smallIcon.getDrawable());
            }
        }

        // Close the drawer once the view has concluded
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) { drawer.closeDrawer(GravityCompat.START); }

        // Always ends on the disposition panel, the same as applyGroupFilter.
        groupMenuOpen = true;
        toggleGroupMenu();

        AppLogger.logEnd();
    }

    /**
     * Builds a new CallListFragment for every filter change, with the bundle as its arguments, and
     * swaps it into the container. The fragment does its own query from "Where" and "Params".
     */
    public void showCallList(Bundle bundle) {
        Fragment callListFragment = new CallListFragment(MainActivity.this);
        callListFragment.setArguments(bundle);

        replaceFragment(callListFragment);
    }

    /**
     * Opens the details for one call. Each action extra is added only when its flag is true, and
     * all three flags must be non-null. Asking for notes when this activity was launched with the
     * "manually" extra finishes this activity before the details open.
     */
    public void openCallDetails(String clientId, Boolean openTags, Boolean showFlag, Boolean startNotes) {
        Intent recordingDetailIntent = new Intent(this, CallDetailsActivity.class);
        recordingDetailIntent.putExtra("call_client_id", clientId);

        if (openTags) { recordingDetailIntent.putExtra("action_tag", true); }
        if (showFlag) { recordingDetailIntent.putExtra("action_flag", true); }

        if (startNotes) {
            recordingDetailIntent.putExtra("action_note", true);

            Intent mainActivityIntent = this.getIntent();
            if (mainActivityIntent != null && mainActivityIntent.getBooleanExtra("manually", false)) { this.finish(); }
        }

        startActivity(recordingDetailIntent);
    }

    /**
     * Every section switch goes through this method. The new fragment fades in and replaces
     * whatever is in the container. commitAllowingStateLoss lets the commit happen even after the
     * activity state has been saved, but such a commit is not part of that saved state.
     */
    public void replaceFragment(Fragment fragment) {
        fragment.setEnterTransition(new Fade());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);

        fragmentTransaction.commitAllowingStateLoss();
    }
}
