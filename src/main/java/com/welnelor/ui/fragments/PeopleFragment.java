/*
 * PeopleFragment is a screen with two tabs that switches its container between a contacts list and
 * a groups list and filters either one from a shared search box. onCreateView builds everything:
 * the toolbar action button, the tab labels and underlines, two debounced TextWatchers, and a
 * clear-search button. Each tab click swaps which watcher is attached to the search box, cancels
 * the other watcher's pending timer, recolours the labels and rebinds the toolbar button. Each
 * watcher task runs on a Timer thread, posts to the UI thread, and replaces the child fragment
 * with one that carries the search text under "search". On the groups tab, the toolbar button
 * opens EditGroupActivity through startCreateGroup.
 */
package com.welnelor.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.EditGroupActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PeopleFragment extends Fragment {
    /**
     * Kept after onCreateView returns so click listeners and delayed timer tasks can look up views
     * such as hiddenButton and peopleSearchText.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextWatcher contactSearchWatcher;
        TextView contactsTabLabel;
        TextView groupsTabLabel;
        final View contactsTabBottom;
        final View groupsTabBottom;
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_people, container, false);
        ImageButton backButton = (ImageButton) this.rootView.findViewById(R.id.toolbarBackButton);
        TextView textView = (TextView) this.rootView.findViewById(R.id.toolbarText);
        final Button actionButton = (Button) this.rootView.findViewById(R.id.toolbarButton);
        // The toolbar is set up only when all three views exist; if any one is missing, none of
        // them is configured.
        if (!(backButton == null || textView == null || actionButton == null)) {
            // The back button is hidden, and its listener only logs.
            backButton.setVisibility(View.GONE);
            textView.setTextSize(20.0f);
            backButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                }
            });
            textView.setText(R.string.people);
            actionButton.setText(R.string.add_contact_button);
            actionButton.setAllCaps(false);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (PeopleFragment.this.getActivity() != null) {
                        AppUtils.logSelectContent(PeopleFragment.this.getActivity(), R.id.toolbarButton, R.string.firebase_add_contact, R.string.firebase_click);
                    }
                    AppLogger.debug("+ contact button pressed");

                    // ACTION_INSERT with the contacts content type asks the system contacts app to
                    // open its new-contact editor.
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    PeopleFragment.this.startActivity(intent);
                }
            });
        }
        ContactsFragment contactsFragment = new ContactsFragment();
        // The initial contacts list is placed only when getFragmentManager() is non-null; otherwise the container
        // stays empty until a tab is tapped or a search fires.
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.people_constraint_layout, contactsFragment);
            // commitAllowingStateLoss lets the commit go through even after the host state has
            // been saved; the transaction can then be lost on restore.
            transaction.commitAllowingStateLoss();
        }
        contactsTabLabel = (TextView) this.rootView.findViewById(R.id.contactsTabLabel);
        groupsTabLabel = (TextView) this.rootView.findViewById(R.id.groupsTabLabel);
        contactsTabBottom = this.rootView.findViewById(R.id.contactsTabBottom);
        groupsTabBottom = this.rootView.findViewById(R.id.groupsTabBottom);
        // Each tab underline gets half the display width, for example 1080 px wide gives 540 px
        // each. When getActivity() is null, the widths from the layout are kept.
        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // widthPixels is the current display width in pixels, so a rotation gives a different
            // half.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int half = width / 2;
            contactsTabBottom.getLayoutParams().width = half;
            groupsTabBottom.getLayoutParams().width = half;
        }
        // The contacts label starts highlighted because the contacts list is the one shown first.
        contactsTabLabel.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
        // Both watchers rebuild the list 500 ms after the last keystroke
        contactSearchWatcher = new TextWatcher() {
            // Holds the timer from the most recent edit so that the next onTextChanged can cancel
            // it.
            Timer timer;

            // This watcher rebuilds a GroupsFragment and is attached only while the groups tab is
            // active.
            public void afterTextChanged(final Editable s) {
                // A new Timer is created for each edit because a cancelled java.util.Timer cannot
                // schedule further tasks.
                final Timer taskTimer = new Timer();
                this.timer = taskTimer;
                this.timer.schedule(new TimerTask() {
                    public void run() {
                        // The task is one-shot, so cancelling its own timer ends that timer's
                        // background thread after this run.
                        taskTimer.cancel();
                        AppLogger.debug("Search text has changed");
                        if (PeopleFragment.this.getActivity() != null) {
                            // TimerTask runs on the timer's thread, but view and fragment changes
                            // must happen on the main thread.
                            PeopleFragment.this.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Fragment fragment = new GroupsFragment();
                                    Button hiddenButton = (Button) PeopleFragment.this.rootView.findViewById(R.id.hiddenButton);
                                    if (hiddenButton != null) {
                                        // The clear button is shown only while there is text to
                                        // clear. For example, "" hides it and "an" shows it.
                                        if (s.toString().equals("")) {
                                            hiddenButton.setVisibility(View.INVISIBLE);
                                        } else {
                                            hiddenButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("search", s.toString());
                                    fragment.setArguments(bundle);
                                    if (PeopleFragment.this.getFragmentManager() != null) {
                                        FragmentTransaction transaction = PeopleFragment.this.getChildFragmentManager().beginTransaction();
                                        // replace discards whichever list fragment is in the
                                        // container and shows a new one built with the current
                                        // text.
                                        transaction.replace(R.id.people_constraint_layout, fragment);
                                        transaction.commitAllowingStateLoss();
                                    }
                                }
                            });
                        }
                    }
                }, 500);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // For each edit, onTextChanged runs before afterTextChanged. If "a" and then "b" are
            // typed quickly, "a" schedules T1, then "b" cancels T1 here and schedules T2, so only
            // T2 fires, 500 ms later, with "ab".
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (this.timer != null) {
                    this.timer.cancel();
                }
            }
        };
        final TextWatcher filterWatcher = new TextWatcher() {
            Timer timer;

            // This watcher rebuilds a ContactsFragment and is attached while the contacts tab is
            // active, including at startup.
            public void afterTextChanged(final Editable s) {
                final Timer taskTimer = new Timer();
                this.timer = taskTimer;
                this.timer.schedule(new TimerTask() {
                    public void run() {
                        taskTimer.cancel();
                        AppLogger.debug("Search text has changed");
                        if (PeopleFragment.this.getActivity() != null) {
                            PeopleFragment.this.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Fragment fragment = new ContactsFragment();
                                    Button hiddenButton = (Button) PeopleFragment.this.rootView.findViewById(R.id.hiddenButton);
                                    if (hiddenButton != null) {
                                        if (s.toString().equals("")) {
                                            hiddenButton.setVisibility(View.INVISIBLE);
                                        } else {
                                            hiddenButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("search", s.toString());
                                    fragment.setArguments(bundle);
                                    // Unlike the groups watcher, this branch commits without first
                                    // checking getFragmentManager().
                                    FragmentTransaction transaction = PeopleFragment.this.getChildFragmentManager().beginTransaction();
                                    transaction.replace(R.id.people_constraint_layout, fragment);
                                    transaction.commitAllowingStateLoss();
                                }
                            });
                        }
                    }
                }, 500);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (this.timer != null) {
                    this.timer.cancel();
                }
            }
        };
        // The search box starts in contacts mode, with the contacts hint and filterWatcher
        // attached, to match the list added above.
        EditText searchText = (EditText) this.rootView.findViewById(R.id.peopleSearchText);
        searchText.setHint(R.string.contacts_search_hint);
        searchText.removeTextChangedListener(contactSearchWatcher);
        searchText.addTextChangedListener(filterWatcher);
        // Switches to the contacts tab: labels, underlines, toolbar action, search hint and
        // watcher all change together.
        contactsTabLabel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (PeopleFragment.this.getActivity() != null) {
                    AppUtils.logSelectContent(PeopleFragment.this.getActivity(), R.id.contactsTabLabel, R.string.firebase_people_contacts, R.string.firebase_click);
                }
                contactsTabLabel.setTextColor(PeopleFragment.this.getResources().getColor(R.color.welnelor_picton_blue));
                groupsTabLabel.setTextColor(PeopleFragment.this.getResources().getColor(R.color.welnelor_gray));
                // The listener is set again on every switch because the groups tab replaces it
                // with the create-group action.
                Button addButton = (Button) PeopleFragment.this.rootView.findViewById(R.id.toolbarButton);
                if (addButton != null) {
                    addButton.setText(R.string.add_contact_button);
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            AppUtils.logSelectContent(PeopleFragment.this.getActivity(), R.id.toolbarButton, R.string.firebase_add_contact, R.string.firebase_click);
                            AppLogger.debug("+ contact button pressed");

                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            PeopleFragment.this.startActivity(intent);
                        }
                    });
                }
                contactsTabBottom.setVisibility(View.VISIBLE);
                groupsTabBottom.setVisibility(View.INVISIBLE);
                EditText searchText = (EditText) PeopleFragment.this.rootView.findViewById(R.id.peopleSearchText);
                searchText.setHint(R.string.contacts_search_hint);
                // Calling onTextChanged here cancels any pending groups search, so it cannot
                // replace the contacts list after this switch.
                contactSearchWatcher.onTextChanged(searchText.getText(), 0, 0, 0);
                searchText.removeTextChangedListener(contactSearchWatcher);
                searchText.addTextChangedListener(filterWatcher);
                // The new fragment gets no arguments, so it is not filtered even if the search box
                // still holds text; filtering resumes on the next edit.
                ContactsFragment contactsFragment = new ContactsFragment();
                FragmentTransaction transaction = PeopleFragment.this.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.people_constraint_layout, contactsFragment);
                transaction.commitAllowingStateLoss();
            }
        });
        // Switches to the groups tab, mirroring the contacts handler with the two watchers and
        // fragments exchanged.
        groupsTabLabel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (PeopleFragment.this.getActivity() != null) {
                    AppUtils.logSelectContent(PeopleFragment.this.getActivity(), R.id.groupsTabLabel, R.string.firebase_people_groups, R.string.firebase_click);
                }
                groupsTabLabel.setTextColor(PeopleFragment.this.getResources().getColor(R.color.welnelor_picton_blue));
                contactsTabLabel.setTextColor(PeopleFragment.this.getResources().getColor(R.color.welnelor_gray));
                Button addButton = (Button) PeopleFragment.this.rootView.findViewById(R.id.toolbarButton);
                if (addButton != null) {
                    addButton.setText(R.string.add_group_button);
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            AppUtils.logSelectContent(PeopleFragment.this.getActivity(), R.id.toolbarButton, R.string.firebase_add_group, R.string.firebase_click);
                            AppLogger.debug("+ group button pressed");
                            PeopleFragment.this.startCreateGroup();
                        }
                    });
                }
                contactsTabBottom.setVisibility(View.INVISIBLE);
                groupsTabBottom.setVisibility(View.VISIBLE);
                EditText searchText = (EditText) PeopleFragment.this.rootView.findViewById(R.id.peopleSearchText);
                searchText.setHint(R.string.groups_search_hint);
                // Cancels any pending contacts search before contactSearchWatcher takes over the
                // box.
                filterWatcher.onTextChanged(searchText.getText(), 0, 0, 0);
                searchText.removeTextChangedListener(filterWatcher);
                searchText.addTextChangedListener(contactSearchWatcher);
                // As with the contacts tab, the groups list starts without a search argument.
                GroupsFragment groupsFragment = new GroupsFragment();
                FragmentTransaction transaction = PeopleFragment.this.getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.people_constraint_layout, groupsFragment);
                transaction.commitAllowingStateLoss();
            }
        });
        // hiddenButton acts as the clear-search control; the watchers show or hide it as the text
        // changes.
        Button hiddenButton = (Button) this.rootView.findViewById(R.id.hiddenButton);
        if (hiddenButton != null) {
            hiddenButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (PeopleFragment.this.getActivity() != null) {
                        AppUtils.logSelectContent(PeopleFragment.this.getActivity(), R.id.hiddenButton, R.string.firebase_clear_search_filter, R.string.firebase_click);
                    }
                    EditText searchText = (EditText) PeopleFragment.this.rootView.findViewById(R.id.peopleSearchText);
                    Button hiddenButton = (Button) PeopleFragment.this.rootView.findViewById(R.id.hiddenButton);
                    if (searchText != null && hiddenButton != null) {
                        // setText("") fires the attached watcher, which after 500 ms rebuilds the
                        // current tab's list with an empty search and hides the button again.
                        searchText.setText("");
                        hiddenButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // The fragment's context is used as an Activity here, to read the extras of the Intent
        // that started it.
        Activity activity = (Activity) getContext();
        if (activity != null) {
            Bundle bundle = activity.getIntent().getExtras();
            // When the start_group_menu extra is present, the groups tab is opened at startup.
            if (bundle != null && bundle.containsKey("start_group_menu")) {
                bundle.remove("start_group_menu");
                // performClick runs the same handler as a user tap, including the analytics call
                // and the watcher swap.
                groupsTabLabel.performClick();
            }
        }
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            public void run() {
            }
        }).start();
    }

    /**
     * Opens EditGroupActivity to create a group, passing the current user's id as its creator and
     * flagging that the request came from this screen.
     */
    private void startCreateGroup() {
        AppLogger.logStartDebug();
        if (getActivity() != null) {
            AppUtils.logSelectContent(getActivity(), R.id.toolbarButton, R.string.firebase_create_group, R.string.firebase_click);
        }
        Intent intent = new Intent(getContext(), EditGroupActivity.class);
        // UserPreferences is built from the fragment's context to read the stored id of the
        // signed-in user.
        intent.putExtra("created_by", new UserPreferences(getContext()).getId());
        intent.putExtra("from_people_menu", true);
        // Request code 1 identifies this launch when the result comes back to the fragment's
        // result callback.
        startActivityForResult(intent, 1);
        AppLogger.logEnd();
    }
}
