/*
 * Binds each row of a call's comment cursor into a chat-style list item. newView inflates the row
 * layout, and bindView fills it in three steps. First it formats the call's start time and
 * compares it with the previous row's to decide whether to show a date divider. Then it styles the
 * row as sent or received by comparing the author's username with the stored username. Rows by the
 * current user can be swiped to a delete button, which asks NoteSyncHandler to delete the note,
 * requeries the bound cursor and refreshes the list.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.utility.AppLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentCursorAdapter extends CursorAdapter {

    public CommentCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        final String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
        // start_at and created_at are handed straight to new Date, so both are read as
        // milliseconds since the epoch.
        Long startAt = cursor.getLong(cursor.getColumnIndex("start_at"));
        final String noteClientId = cursor.getString(cursor.getColumnIndex("note_client_id"));
        String activityText = cursor.getString(cursor.getColumnIndex("text"));
        Long timeStamp = cursor.getLong(cursor.getColumnIndex("created_at"));
        String authorName = cursor.getString(cursor.getColumnIndex("author_name"));
        String authorUsername = cursor.getString(cursor.getColumnIndex("author_username"));

        TextView dateDividerText = view.findViewById(R.id.dateDividerText);

        // Show the date of the call before the first comment
        Date callDate = new Date(startAt);
        // The divider key holds the date and the short time, so two calls on the same day but at
        // different minutes produce different strings and each gets its own divider.
        String callDateString =
                DateFormat.getDateInstance(DateFormat.MEDIUM,
                        Locale.getDefault()).
                        format(callDate) + " - " +
                        DateFormat.getTimeInstance(DateFormat.SHORT,
                                Locale.getDefault()).
                                format(callDate);

        // The first row has no predecessor, so it always shows the divider.
        if (cursor.getPosition() == 0) {
            dateDividerText.setText(context.getResources().getString(R.string.call_on) + " " + callDateString);
            dateDividerText.setVisibility(View.VISIBLE);
        } else {
            // Steps the shared cursor back one row to read the previous start_at. The moveToNext
            // that follows is required to leave the cursor on the row being bound, which the
            // adapter and the delete listener below still use.
            cursor.moveToPrevious();
            Long previousStartAt = cursor.getLong(cursor.getColumnIndex("start_at"));
            cursor.moveToNext();
            Date previousCallDate = new Date(previousStartAt);
            String previousCallDateString =
                    DateFormat.getDateInstance(DateFormat.MEDIUM,
                            Locale.getDefault()).
                            format(previousCallDate) + " - " +
                            DateFormat.getTimeInstance(DateFormat.SHORT,
                                    Locale.getDefault()).
                                    format(previousCallDate);
            // If the activity is from a call on a different date, show a date divider
            if (!callDateString.equals(previousCallDateString)) {
                dateDividerText.setText(context.getResources().getString(R.string.call_on) + " " + callDateString);
                dateDividerText.setVisibility(View.VISIBLE);

            } else {
                // Row views are recycled, so a row that needs no divider must clear and hide any
                // divider left from an earlier bind.
                dateDividerText.setText("");
                dateDividerText.setVisibility(View.GONE);
            }
        }

        // Get the UI components of this row
        SwipeLayout swipeLayout = view.findViewById(R.id.commentSwipeLayout);
        ConstraintLayout commentLayout = view.findViewById(R.id.commentItemLayout);
        TextView authorTextView = view.findViewById(R.id.commentAuthorText);
        TextView activityTextView = view.findViewById(R.id.commentText);
        TextView dateTextView = view.findViewById(R.id.commentDateTimeText);
        ImageView deleteButton = view.findViewById(R.id.deleteButton);

        // The cast requires the comment layout's parent in call_comment_list_item to be a
        // FrameLayout, or it throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) commentLayout.getLayoutParams();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The larger padding goes on the side the bubble points away from: right for sent
        // comments, left for received ones.
        int marginNorm = context.getResources().getDimensionPixelOffset(R.dimen.cmmt_norm);
        int marginLrge = context.getResources().getDimensionPixelOffset(R.dimen.cmmt_lrge);

        // If any view is missing, the row keeps its divider but its comment views stay unbound,
        // and only a debug message is logged.
        if (swipeLayout != null &&
                commentLayout != null &&
                authorTextView != null &&
                activityTextView != null &&
                dateTextView != null &&
                deleteButton != null) {
            activityTextView.setText(activityText);
            // Display the date and time on the next line
            Date date = new Date(timeStamp);
            String timeStampText =
                    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).
                            format(date) + " - " +
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);

            dateTextView.setText(timeStampText);

            // Check to see if we are the author.
            // If we are display on the right and offer swipe left for delete
            if (authorUsername.equals(new UserPreferences(context).getUsername())) {
                // Swipe state is set on every bind because a recycled row may have belonged to a
                // different author.
                swipeLayout.setSwipeEnabled(true);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoteSyncHandler noteSyncHandler = new NoteSyncHandler(context);
                        // The delete request passes the note's client id, the call's client id and
                        // an empty string as its third argument.
                        noteSyncHandler.sendDeleteCallNote(noteClientId,
                                clientId,
                                "");

                        // Get the updated cursor for the comments.
                        cursor.requery();

                        // Rebinds the list from the requeried cursor so the row reflects the
                        // updated data.
                        notifyDataSetChanged();
                    }
                });
                commentLayout.setBackground(context.getResources().getDrawable(R.drawable.chat_sent_bkgd));
                commentLayout.setPadding(marginNorm,marginNorm,marginLrge,marginNorm);
                authorTextView.setText(null);
                authorTextView.setVisibility(View.GONE);
            } else {
                // If we are not the author, display on the left with the author.
                swipeLayout.setSwipeEnabled(false);
                // Clearing the listener stops a recycled row from keeping the delete action of a
                // comment the user owns.
                deleteButton.setOnClickListener(null);
                commentLayout.setBackground(context.getResources().getDrawable(R.drawable.chat_rcvd_bkgd));
                commentLayout.setPadding(marginLrge,marginNorm,marginNorm,marginNorm);

                String displayAuthor = "";
                // A name made only of spaces trims to "", so the row falls back to the username;
                // for example "  " shows authorUsername.
                if (authorName.trim().equals("")) {
                    // Just add the author's username
                    displayAuthor = authorUsername;
                } else {
                    // Add the author's real name
                    displayAuthor = authorName;
                }

                authorTextView.setText(displayAuthor);
                authorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            AppLogger.debug("Comment view components are null");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attach set to false gives the row the parent's layout params
        // without adding it; CursorAdapter handles the attaching.
        return LayoutInflater.from(context).inflate(R.layout.call_comment_list_item, parent, false);
    }
}
