package com.welnelor.ui.loaders;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.callflags.NotificationTransactionHandler;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

/**
 * Reads the unread notification count off the main thread and shows it on the notifications menu
 * badge.
 */
public class UnreadCountLoader extends AsyncTask<String, String, String> {

	/**
	 * This field is static, so a newer loader replaces the activity seen by this one.
	 */
	private static WeakReference<Activity> activityRef;

	/**
	 * The count stays 0 when the activity is gone, which hides the badge.
	 */
	private int unreadCount;

	public UnreadCountLoader(Activity activity) {
		activityRef = new WeakReference<>(activity);
	}

    @Override
    protected void onPreExecute() {
        AppLogger.logStartDebug();
        super.onPreExecute();
        AppLogger.logEnd();
    }

	@Override
	protected String doInBackground(String... args) {

        AppLogger.logStartDebug();
		Activity activity = activityRef.get();

        if (activity != null) {
            NotificationTransactionHandler notificationTransactionHandler = new NotificationTransactionHandler(activity);
            unreadCount = notificationTransactionHandler.getUnreadCount();
        }

        AppLogger.logEnd();

		return null;
	}

	@Override
	protected void onPostExecute(String row) {

        AppLogger.logStartDebug();

		Activity activity = activityRef.get();
		if (activity != null) {

			TextView unreadTextView = (TextView) activity.findViewById(R.id.menu_notifications_unread);

			if (unreadTextView != null) {

				// Zero or negative hides the badge with INVISIBLE, which keeps its layout space.
				if (unreadCount > 0) {

					unreadTextView.setVisibility(View.VISIBLE);

                    String unreadCountString;

                    // The text is capped at three characters: 150 shows "99+" at size 5, while 42
                    // shows "42" at size 6.
                    if (unreadCount > 99) {

                        // setTextSize with a single argument takes scaled pixels (sp).
                        unreadTextView.setTextSize(5);
                        unreadCountString = "99+";

                    } else {

                        unreadCountString = Integer.toString(unreadCount);
                        unreadTextView.setTextSize(6);

                    }

					AppLogger.debug("There are " + unreadCountString  + " unread notifications");
					unreadTextView.setText(unreadCountString);

				} else {

					AppLogger.debug("There are no unread notifications");
                    unreadTextView.setVisibility(View.INVISIBLE);
				}
			} else {
				AppLogger.debug("unreadNotifications is null");
			}

		} else {
			AppLogger.debug("Activity is null");
		}

        AppLogger.logEnd();
	}
}
