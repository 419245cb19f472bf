/*
 * Shows and saves the user's choices for six kinds of call and group notifications. onCreate reads
 * each stored index from NotificationPreferences and shows the matching label and value in its row
 * through showSettingOption. Tapping a row calls showPickerDialog, which gives the picker the
 * row's id, its two arrays, the current index and a title. onSettingSelected then takes the new
 * index, redraws the row, updates the preference, snapshots the preferences to JSON in
 * pendingSettings and starts SaveSettingsTask, which sends that JSON over the app's Socket.IO
 * connection. A failed save only shows a toast, and the local choice is kept.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.ui.fragments.NotificationSettingsDialog;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Ack;
import io.socket.client.Socket;

public class NotificationSettingsActivity extends AppCompatActivity {
	Context appContext;
	Activity activity;
	/**
	 * Created in onCreate, so onSettingSelected and showPickerDialog depend on onCreate having
	 * run. Each choice is stored as a position in the option arrays, not as the value string.
	 */
	NotificationPreferences settings; 
	/**
	 * Written on the UI thread by onSettingSelected and read later by SaveSettingsTask in the
	 * background, so the task sends whatever snapshot the field holds when it runs.
	 */
	JSONObject pendingSettings;

	/**
	 * Reads two parallel string arrays at the same index: the label array gives the visible text
	 * and the value array gives the tag. For example, index 2 shows optionsArray[2] and tags the
	 * view with valuesArray[2]. Both arrays need an entry at index, or an
	 * ArrayIndexOutOfBoundsException is thrown. A missing view is skipped silently.
	 */
	private void showSettingOption(int elementId, int stringArray, int valueArray, int index){
		TextView vw = findViewById(elementId);
		if (vw != null){
			Resources res = getResources();
          	String[] optionsArray = res.getStringArray(stringArray);
			String[] valuesArray = res.getStringArray(valueArray);
			vw.setText(optionsArray[index]);
          	vw.setTag(valuesArray[index]);
		}
	}

    /**
     * which is the chosen position in the arrays for viewId. The row is redrawn first, then at
     * most one setter runs for the matching id. An id that matches none still redraws the row and
     * still starts a save of the unchanged preferences.
     */
    public void onSettingSelected(int viewId, int stringArray, int valueArray, int which){

		AppLogger.logStartDebug();
		AppLogger.debug("Selected item, " + viewId + ", was in position: " + which);
		showSettingOption(viewId, stringArray, valueArray, which);
		// Each branch stores the index and logs an analytics select-content event that names the
		// preference that changed.
		if (viewId == R.id.notifications_call_list)   {settings.setCall(which); AppUtils.logSelectContent(activity, viewId, R.string.firebase_call_notification_changed, R.string.firebase_submit);}
		if (viewId == R.id.notifications_call_shared) {settings.setCallShared(which); AppUtils.logSelectContent(activity, viewId, R.string.firebase_shared_call_notification_changed, R.string.firebase_submit);}
		if (viewId == R.id.notifications_call_comment){settings.setCallComment(which); AppUtils.logSelectContent(activity, viewId, R.string.firebase_comment_notification_changed, R.string.firebase_submit);}
		if (viewId == R.id.notifications_call_assigned){settings.setCallFlagAssigned(which); AppUtils.logSelectContent(activity, viewId, R.string.firebase_assignment_notification_changed, R.string.firebase_submit);}
		if (viewId == R.id.notifications_call_reminder){settings.setCallFlagReminder(which); AppUtils.logSelectContent(activity, viewId, R.string.firebase_flag_reminder_notification_changed, R.string.firebase_submit);}
		if (viewId == R.id.notifications_call_group){settings.setGroupAdd(which); AppUtils.logSelectContent(activity, viewId, R.string.firebase_group_addition_notification_changed, R.string.firebase_submit);}

		// The snapshot is taken after the setter so it includes the new choice. The network send
		// then runs off the UI thread.
		pendingSettings = settings.toJson();
		new SaveSettingsTask().execute();
		AppLogger.logEnd();

    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings);
		// The application context is kept because SaveSettingsTask casts it to MainApplication to
		// reach the socket, and uses it to inflate and show the failure toast.
		appContext = this.getApplicationContext();
		this.activity = this;
		settings = new NotificationPreferences(appContext);

		// Visual title bar
		ImageButton backButton = findViewById(R.id.toolbarBackButton);
		TextView textView = findViewById(R.id.toolbarText);
		Button saveButton = findViewById(R.id.toolbarButton);
		// The title and back handler are wired only when all three toolbar views exist.
		if (backButton != null && textView != null && saveButton != null)
		{
			textView.setText(R.string.menu_notifications);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppLogger.debug("Back button clicked");
					NotificationSettingsActivity.this.finish();
				}
			});
		}

		// Each row starts from its stored index. The array pairs here must match the ones
		// showPickerDialog passes for the same id, or the row and the picker will show different
		// options.
		showSettingOption(R.id.notifications_call_list, R.array.notification_call_list, R.array.notification_call_values, settings.getCall());
		showSettingOption(R.id.notifications_call_shared, R.array.notification_call_shared_list, R.array.notification_call_shared_values, settings.getCallShared());
		showSettingOption(R.id.notifications_call_comment, R.array.notification_call_comment_list, R.array.notification_call_comment_values, settings.getCallComment());
		showSettingOption(R.id.notifications_call_assigned, R.array.notification_call_assigned_list, R.array.notification_call_assigned_values, settings.getCallFlagAssigned());
		showSettingOption(R.id.notifications_call_reminder, R.array.notification_flag_reminder_list, R.array.notification_flag_reminder_values, settings.getCallFlagReminder());
		showSettingOption(R.id.notifications_call_group, R.array.notification_added_to_group_list, R.array.notification_added_to_group_values, settings.getGroupAdd());

	}

	/**
	 * Wraps pendingSettings as {"notifications": ...} and emits updateUserPreferences. emit does
	 * not wait for a reply, so doInBackground returns null at once and the Ack runs later, off the
	 * UI thread. That is why the failure toast is posted through runOnUiThread.
	 */
	public class SaveSettingsTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... server) {
			AppLogger.logStartDebug();
			Socket socket = ((MainApplication)appContext).getSocket();
			JSONObject socketInfo = new JSONObject();
			// If put fails, the error is logged and the emit still goes ahead with an empty
			// object.
			try {socketInfo.put("notifications", pendingSettings);} catch (JSONException e) {AppLogger.logException(e);}
			socket.emit("updateUserPreferences", socketInfo, new Ack() {
				@Override
				public void call(Object... response) {
					try {
						// The reply is parsed again from its string form. A missing or non-JSON
						// reply, or one without a success key, throws here and is only logged,
						// with no toast.
						JSONObject data = new JSONObject(response[0].toString());
						AppLogger.debug("Socket response: " + data.toString());
						// Only a JSON boolean true counts as success, because Boolean.equals(true)
						// is false for the string "true" or the number 1. Any other value shows
						// the failure toast.
						if (data.get("success").equals(true)) {
							AppLogger.debug("Notification settings saved");
						} else {
							runOnUiThread(new Runnable() {
                                public void run() {
                                    LayoutInflater inflater = LayoutInflater.from(appContext);
                                    View layout = inflater.inflate(R.layout.toast_flag, findViewById(R.id.toast_flag_container));
                                    ToastHelper helper = ToastHelper.getInstance();
                                    helper.showToast(appContext, layout, R.string.save_preferences_failed);
                                }
                            });
						}
					} catch (Exception e) {
						AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
					}
					AppLogger.debug("Finishing receiving response from socket IO");
				}
			});
			AppLogger.debug("Selected item was in position: which");
			AppLogger.logEnd();
			return null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logStartDebug();
		// Sets the analytics screen name each time the activity comes back to the foreground, not
		// only on first creation.
		AppUtils.setCurrentScreen(this, R.string.firebase_notifications_selected);
		AppLogger.logEnd();
	}

    /**
     * Builds the picker arguments from the tapped view's id. elementId is always set; the six
     * known rows also add their label array, value array, current stored index and title. An
     * unknown id gives a bundle with only elementId.
     */
    public void showPickerDialog(View v) {
		AppLogger.logStartDebug();
        NotificationSettingsDialog newFragment = new NotificationSettingsDialog();
		Bundle bundle = new Bundle();
		int viewId = v.getId();
		bundle.putInt("elementId", viewId);
		if (viewId == R.id.notifications_call_list)   {bundle.putInt("listArrayId", R.array.notification_call_list); bundle.putInt("valueArrayId", R.array.notification_call_values); bundle.putInt("currentValue", settings.getCall()); 			bundle.putString("title", getString(R.string.notification_settings_call));}
		if (viewId == R.id.notifications_call_shared) {bundle.putInt("listArrayId", R.array.notification_call_shared_list); bundle.putInt("valueArrayId", R.array.notification_call_shared_values); bundle.putInt("currentValue", settings.getCallShared()); 	bundle.putString("title", getString(R.string.notification_settings_call_shared));}
		if (viewId == R.id.notifications_call_comment){bundle.putInt("listArrayId", R.array.notification_call_comment_list); bundle.putInt("valueArrayId", R.array.notification_call_comment_values); bundle.putInt("currentValue", settings.getCallComment());	bundle.putString("title", getString(R.string.notification_settings_call_comment));}
		if (viewId == R.id.notifications_call_assigned){bundle.putInt("listArrayId", R.array.notification_call_assigned_list); bundle.putInt("valueArrayId", R.array.notification_call_assigned_values); bundle.putInt("currentValue", settings.getCallFlagAssigned()); 	bundle.putString("title", getString(R.string.notification_settings_call_assigned));}
		if (viewId == R.id.notifications_call_reminder){bundle.putInt("listArrayId", R.array.notification_flag_reminder_list); bundle.putInt("valueArrayId", R.array.notification_flag_reminder_values); bundle.putInt("currentValue", settings.getCallFlagReminder()); 	bundle.putString("title", getString(R.string.notification_settings_flag_reminder));}
		if (viewId == R.id.notifications_call_group){bundle.putInt("listArrayId", R.array.notification_added_to_group_list); bundle.putInt("valueArrayId", R.array.notification_added_to_group_values); bundle.putInt("currentValue", settings.getGroupAdd());	bundle.putString("title", getString(R.string.notification_settings_added_to_group));}
		newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "notificationPickerFragment");
		AppLogger.logEnd();
    }
}
