package com.welnelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.data.Record;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.adapter.GroupSearchAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates a group, or edits the one named by the group_client_id extra: its name and its members
 * other than the current user. Members are found by searching the members of cached groups, or
 * added by typing an e-mail address. Saving or deleting sets result 1.
 */
public class EditGroupActivity extends BaseActivity {

    private GroupRepository groupRepository;
    private UserPreferences userPreferences;
    private String groupClientId;
    private String callClientId;
    private boolean fromPeopleMenu;
    /**
     * Keyed by username. A Record holds the username as name and the display name as description;
     * priority is 1 for a member added here, -1 for an existing member removed here, 0 otherwise.
     */
    private final Map<String, Record> members = new LinkedHashMap<>();

    private EditText groupNameEditText;
    private EditText memberSearchEditText;
    private ListView memberSearchListView;
    private View groupMembersScrollView;
    private LinearLayout groupMembersLayout;
    private GroupSearchAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);

        groupRepository = new GroupRepository(this);
        userPreferences = new UserPreferences(this);

        Bundle extras = getIntent().getExtras();
        String partialGroupName = null;
        if (extras != null) {
            groupClientId = extras.getString("group_client_id");
            callClientId = extras.getString("call_client_id");
            fromPeopleMenu = extras.getBoolean("from_people_menu", false);
            partialGroupName = extras.getString("partial_group_name");
        }

        groupNameEditText = findViewById(R.id.groupNameEditText);
        memberSearchEditText = findViewById(R.id.memberSearchEditText);
        memberSearchListView = findViewById(R.id.memberSearchListView);
        groupMembersScrollView = findViewById(R.id.groupMembersScrollView);
        groupMembersLayout = findViewById(R.id.groupMembersLayout);

        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        TextView toolbarText = findViewById(R.id.toolbarText);
        Button toolbarButton = findViewById(R.id.toolbarButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.debug("Back button clicked");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        toolbarButton.setText(R.string.done);
        toolbarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroup();
            }
        });

        if (groupClientId == null) {
            toolbarText.setText(R.string.create_group);
            groupNameEditText.setText(partialGroupName);
        } else {
            toolbarText.setText(R.string.manage_groups);
            loadGroup();

            Button deleteGroupButton = findViewById(R.id.deleteGroupButton);
            deleteGroupButton.setVisibility(View.VISIBLE);
            deleteGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete();
                }
            });
        }

        searchAdapter = new GroupSearchAdapter(this, null);
        memberSearchListView.setAdapter(searchAdapter);

        memberSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchMembers(s.toString().trim());
            }
        });

        // Done on a typed e-mail address adds that person, who may not be in any cached group yet.
        memberSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = v.getText().toString().trim();
                if (actionId == EditorInfo.IME_ACTION_DONE && AppUtils.isValidEmail(text)) {
                    addMember(text, text);
                    return true;
                }
                return false;
            }
        });

        showMembers();
    }

    private void loadGroup() {
        Long localGroupId = groupRepository.getGroupId(groupClientId);

        if (!groupRepository.isGroupNameBlank(localGroupId)) {
            groupNameEditText.setText(groupRepository.getGroupName(localGroupId));
        }

        Cursor cursor = groupRepository.getGroupMembers(localGroupId);
        while (cursor.moveToNext()) {
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!userPreferences.getUsername().equals(username)) {
                Record member = new Record();
                member.name = username;
                member.description = name != null ? name : "";
                members.put(username, member);
            }
        }
        cursor.close();
    }

    /**
     * Called by GroupSearchAdapter when a search result is picked.
     */
    public void addMember(String name, String username) {
        AppLogger.debug("Adding member: " + username);

        Record member = members.get(username);
        if (member == null) {
            member = new Record();
            member.name = username;
            member.description = name;
            member.priority = 1;
            members.put(username, member);
        } else if (member.priority < 0) {
            member.priority = 0;
        }

        memberSearchEditText.setText("");
        showMembers();
    }

    private void removeMember(String username) {
        AppLogger.debug("Removing member: " + username);

        Record member = members.get(username);
        if (member.priority > 0) {
            members.remove(username);
        } else {
            member.priority = -1;
        }

        showMembers();
    }

    private void showMembers() {
        groupMembersLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (final Record member : members.values()) {
            if (member.priority < 0) {
                continue;
            }
            View row = inflater.inflate(R.layout.group_member_list_item_search_result, groupMembersLayout, false);
            boolean hasName = member.description != null && !member.description.trim().isEmpty();
            ((TextView) row.findViewById(R.id.nameTextView)).setText(hasName ? member.description : member.name);
            ((TextView) row.findViewById(R.id.usernameTextView)).setText(hasName ? member.name : null);
            ImageView removeIcon = row.findViewById(R.id.iconImageView);
            removeIcon.setImageResource(R.drawable.trash_icon);
            removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMember(member.name);
                }
            });
            groupMembersLayout.addView(row);
        }
    }

    /**
     * Members already shown and the current user are left out of the results.
     */
    private void searchMembers(String term) {
        if (term.isEmpty()) {
            searchAdapter.changeCursor(null);
            memberSearchListView.setVisibility(View.GONE);
            groupMembersScrollView.setVisibility(View.VISIBLE);
            return;
        }

        Map<String, String> shown = new LinkedHashMap<>();
        for (Record member : members.values()) {
            if (member.priority >= 0) {
                shown.put(member.name, member.description);
            }
        }
        searchAdapter.changeCursor(groupRepository.searchGroupMembers(term, shown));
        memberSearchListView.setVisibility(View.VISIBLE);
        groupMembersScrollView.setVisibility(View.GONE);
    }

    private void saveGroup() {
        AppLogger.logStartDebug();

        String name = groupNameEditText.getText().toString().trim();
        if (name.isEmpty() && groupClientId == null) {
            groupNameEditText.setError("Enter a name for the group");
            return;
        }
        if (!name.isEmpty() && groupRepository.hasGroupWithName(name, groupClientId)) {
            groupNameEditText.setError("A group with this name already exists");
            return;
        }

        if (groupClientId == null) {
            // Username to display name, the creator first
            Map<String, String> users = new LinkedHashMap<>();
            users.put(userPreferences.getUsername(), userPreferences.getName());
            for (Record member : members.values()) {
                users.put(member.name, member.description);
            }
            if (callClientId != null) {
                groupRepository.createGroupAndAssign(callClientId, name, users);
            } else {
                groupRepository.createGroupWithMembers(name, users);
            }
        } else {
            groupRepository.updateGroupMembers(groupClientId, name, members);
        }

        finishEditing();
        AppLogger.logEnd();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.group_delete_warning)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupRepository.deleteGroupAndNotify(groupClientId);
                        finishEditing();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Opened from the people screens, the group list is shown afresh in a new MainActivity, as
     * when leaving a group.
     */
    private void finishEditing() {
        setResult(1);
        if (fromPeopleMenu) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("start_people_menu", true);
            intent.putExtra("start_group_menu", true);
            startActivity(intent);
            finishAffinity();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        searchAdapter.changeCursor(null);
        super.onDestroy();
    }
}
