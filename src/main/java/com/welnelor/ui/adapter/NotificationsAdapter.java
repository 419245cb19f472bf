/*
 * Renders the notification feed from a cursor and makes each row act on its action type. bindView
 * maps the action string to a numeric case, fills the heading, subtext and icon, and attaches a
 * click handler. Every known case first calls markAsRead, then opens a call, a group or a note.
 * markAsRead and openCallDetails cast the Context to MainActivity, so this adapter must live
 * inside that activity. The date line and the unread dot are set from created_at and read for
 * every row, including unknown actions.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.callflags.NotificationTransactionHandler;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationsAdapter extends CursorAdapter {
	
	public NotificationsAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		return inflater.inflate(R.layout.notification_item, parent, false);
	}
	
	
	/**
	 * Opens MainActivity filtered to a single group: the Where clause and its Params array select
	 * rows whose d.client_id equals the group id. The group name is looked up from the client id
	 * through the repository's local id and passed for display.
	 */
	private void openGroupFromNotification(Context context, String groupId) {
		AppLogger.logStartDebug();

        AppLogger.debug("The group ID received is " + groupId);

        String groupName = null;

        Intent intent = new Intent(context, MainActivity.class);
        String where = "d.client_id = ?";
        String[] params = {groupId};
        intent.putExtra("Where", where);
        intent.putExtra("Params", params);
        intent.putExtra("from_notification_list", true);


        GroupRepository groupHandler = new GroupRepository(context);
        groupName = groupHandler.getGroupName(groupHandler.getGroupId(groupId));
        intent.putExtra("group_name", groupName);

        context.startActivity(intent);
		
		AppLogger.logEnd();
	}

	/**
	 * Set by the callComment click handler to the call client id resolved from the notification's
	 * subject id; it is shared by every row and holds only the last tapped value.
	 */
	private String resolvedCallId;
	/*Define the actions and its behaviours*/
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		// Every column is read into a final at bind time because the click handlers run later,
		// when the shared cursor points at another row.
		final String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
		final String action = cursor.getString(cursor.getColumnIndex("action"));
		final String authorName = cursor.getString(cursor.getColumnIndex("author_name"));
		final String authorUsername = cursor.getString(cursor.getColumnIndex("author_username"));
		final String subjectId = cursor.getString(cursor.getColumnIndex("subject_id"));
		final String subjectName = cursor.getString(cursor.getColumnIndex("subject_name"));
		final Long subjectDate = cursor.getLong(cursor.getColumnIndex("subject_date"));
		final Integer read = cursor.getInt(cursor.getColumnIndex("read"));
		final Long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
		
		ImageView indicatorIV = (ImageView) view.findViewById(R.id.readIndicatorImageView);
		ImageView actionIconIV = (ImageView) view.findViewById(R.id.notificationIcon);
		TextView ntH = (TextView) view.findViewById(R.id.NotificationHeadingText);
		TextView ntS = (TextView) view.findViewById(R.id.NotificationSubText);
		TextView ntDT = (TextView) view.findViewById(R.id.NotificationDateTimeText);
		
		if (indicatorIV != null && actionIconIV != null &&
				ntH != null && ntS != null && ntDT != null) {

			// Blank or whitespace-only author names fall back to the author username in the
			// heading.
			String name = (authorName != null && !authorName.trim().isEmpty()) ? authorName : authorUsername;
			
			int val;
			// The action string is first turned into a number; callComment maps to 0 and any
			// unrecognised action to -1, which selects the fallback branch below.
			switch (action) {
				case "groupAddCall":
					val = 1;
					break;
				case "groupAddUser":
					val = 2;
					break;
				case "callFlag":
					val = 3;
					break;
				case "callTranscription":
					val = 4;
					break;
                case "callComment":
                    val = 0;
                    break;

				default:
					val = -1;
					break;
			}
			
			switch (val) {
				case 1:
					ntH.setText(name + " " + context.getResources().getString(R.string.shared_a_call_with_a_group));
					ntS.setText(AppUtils.replaceSubjectDate(subjectName,subjectDate));
					actionIconIV.setImageResource(R.drawable.share_icon);
					// Add click event
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogger.debug("groupAllCall action clicked");
							markAsRead(clientId, read, context);
							openCallDetails(context, subjectId);
						}
					});
					break;
				case 2:
					ntH.setText(name + " " + context.getResources().getString(R.string.added_you_to_a_group));
					ntS.setText(AppUtils.replaceSubjectDate(subjectName,subjectDate));
					actionIconIV.setImageResource(R.drawable.group_icon);
					// Add click event
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogger.debug("groupAddUser action clicked");
							markAsRead(clientId, read, context);
							openGroupFromNotification(context, subjectId);
						}
					});
					break;
				case 3:
					ntH.setText(name + " " + context.getResources().getString(R.string.assigned_a_flagged_call_to_you));
					ntS.setText(AppUtils.replaceSubjectDate(subjectName,subjectDate));
					actionIconIV.setImageResource(R.drawable.flag_icon);
					// Add click event
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogger.debug("groupAllCall action clicked");
							markAsRead(clientId, read, context);
							openCallDetails(context, subjectId);
						}
					});
					break;
				case 4:
					ntH.setText(name + " " + context.getResources().getString(R.string.notification_transcription_completed));
					ntS.setText(AppUtils.replaceSubjectDate(subjectName, subjectDate));
					actionIconIV.setImageResource(R.drawable.transcript_icon);
					// Add click event
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogger.debug("Attempting to redirect to note for call id: "+subjectId);
							markAsRead(clientId, read, context);
							String uri = "welnelor://note/"+subjectId;
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
							i.putExtra("manually", true);

							context.startActivity(i);
						}
					});
					break;
                case 0:
                    ntH.setText(name + " " + context.getResources().getString(R.string.commented_on_a_call));
                    ntS.setText(AppUtils.replaceSubjectDate(subjectName,subjectDate));
                    actionIconIV.setImageResource(R.drawable.comments_icon);
                    // Add click event
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("groupAllCall action clicked");
                            markAsRead(clientId, read, context);
                            // The subject id is passed through NoteSyncHandler.getCallClientId,
                            // and the result, not the subject id itself, is what opens the call
                            // details.
                            NoteSyncHandler noteSyncHandler = new NoteSyncHandler(context);
                            resolvedCallId = noteSyncHandler.getCallClientId(subjectId);
                            openCallDetails(context, resolvedCallId);
                        }
                    });
                    break;
                default:
					// Unknown actions clear both text lines, show the help icon and remove any
					// click handler a recycled view may still carry.
					ntH.setText(null);
					ntS.setText(null);
					actionIconIV.setImageResource(R.drawable.abouthelp_icon);
					AppLogger.error("Unknown action: "+action);
					// Add click event
					view.setOnClickListener(null);
					break;
			}

			// created_at is read as epoch milliseconds and shown as a medium date, a dash and a
			// short time, both in the default locale.
			Date date = new Date(createdAt);
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
			
			ntDT.setText(dateFormat.format(date) + " - " + timeFormat.format(date));
			
			// Any read value above zero hides the unread dot; zero or negative shows it, matching
			// markAsRead, which treats values below 1 as unread.
			if (read > 0)  {
				indicatorIV.setVisibility(View.GONE);
			} else {
				indicatorIV.setVisibility(View.VISIBLE);
			}
		} else {
			AppLogger.error("One or more of the view elements are null");
		}
	}
	
	/**
	 * Started for a result with request code 1; the cast means the Context must be a MainActivity.
	 */
	private void openCallDetails(Context context, String id) {
		Intent i = new Intent(context, CallDetailsActivity.class);
		i.putExtra("call_client_id", id);
		((MainActivity) context).startActivityForResult(i, 1);
	}
	
	/**
	 * Only unread notifications (read below 1) are written back as read. After the write,
	 * MainActivity.StartNotificationsActivity is invoked with a new View built from the Context;
	 * already-read rows only log.
	 */
	private void markAsRead(String id, final Integer read, Context context) {
		AppLogger.logStartDebug();
		AppLogger.debug("Notification read status: "+read);
		if (read < 1) {
			AppLogger.debug("Notification is unread, setting read status to true");
			NotificationTransactionHandler noth = new NotificationTransactionHandler(context);
			noth.markNotificationRead(id);
			((MainActivity) context).StartNotificationsActivity(new View(context));
		} else {
			AppLogger.debug("Notification is already read, doing nothing");
		}
		AppLogger.logEnd();
	}
}
