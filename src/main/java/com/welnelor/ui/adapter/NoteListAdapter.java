/*
 * Binds rows of call notes, each joined with its call's contact and start time, into a list where
 * a divider reading call on and the call's date and time appears above the first note of each
 * call. A row shows the divider when its call's formatted medium date and short time differ from
 * the previous row's, so consecutive notes of the same call fall under one divider. Each row's
 * delete button sends a delete for that note, queries the cursor again and refreshes the list.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.utility.AppLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class NoteListAdapter extends CursorAdapter {

    public NoteListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
        String number = cursor.getString(cursor.getColumnIndex("contact_number"));
        String name = cursor.getString(cursor.getColumnIndex("contact_name"));
        Long start = cursor.getLong(cursor.getColumnIndex("start_at"));

        String noteClientId = cursor.getString(cursor.getColumnIndex("note_client_id"));
        String noteText =  cursor.getString(cursor.getColumnIndex("text"));
        Long createdAt =  cursor.getLong(cursor.getColumnIndex("created_at"));

        TextView dateDividerText = (TextView) view.findViewById(R.id.dateDividerText);

        ImageView dogEar = (ImageView) view.findViewById(R.id.dogEarImageView);
        ImageView dogEarSand = (ImageView) view.findViewById(R.id.dogEarWildSandImageView);

        // The dog-ear image is shown and the sand variant hidden only when the layout contains
        // both.
        if (dogEar != null && dogEarSand != null) {
            dogEar.setVisibility(View.VISIBLE);
            dogEarSand.setVisibility(View.GONE);
        }

        Date callDate = new Date(start);

        String callDateTime = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(callDate) + " - " +
                DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(callDate);

        // The first row always gets a divider, and that one alone is underlined.
        if (cursor.getPosition() == 0) {
            SpannableString content = new SpannableString(context.getResources().getString(R.string.call_on) + " " + callDateTime);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            dateDividerText.setText(content);
            dateDividerText.setVisibility(View.VISIBLE);
        } else {
            // Peeks at the previous row and then moves back, so the cursor is again on the row
            // being bound when the note columns are used below.
            cursor.moveToPrevious();
            Long previousCallStart = cursor.getLong(cursor.getColumnIndex("start_at"));
            cursor.moveToNext();

            Date previousCallDate = new Date(previousCallStart);
            String previousCallDateTime = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(previousCallDate) + " - " +
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(previousCallDate);

            // Comparison is done on the formatted strings, so two calls starting in the same
            // minute on the same day share one divider.
            if (!callDateTime.equals(previousCallDateTime)) {
                dateDividerText.setText(context.getResources().getString(R.string.call_on) + " " + callDateTime);
                dateDividerText.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden because recycled views may still hold an
                // earlier divider.
                dateDividerText.setText("");
                dateDividerText.setVisibility(View.GONE);
            }
        }

        final TextView noteTextView = (TextView) view.findViewById(R.id.noteText);
        final TextView dateTimeTextView = (TextView) view.findViewById(R.id.noteDateTimeText);
        final ImageView deleteButton = (ImageView) view.findViewById(R.id.deleteButton);

        // All three views must exist; otherwise the note is not shown and only a debug message is
        // logged.
        if (noteTextView != null && dateTimeTextView != null && deleteButton != null) {
            noteTextView.setText(noteText);

            Date createdDate = new Date(createdAt);
            dateTimeTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(createdDate) + " - " +
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(createdDate));

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    NoteSyncHandler noteSyncHandler = new NoteSyncHandler(context);
                    // The delete is sent with the note's client id and its call's client id.
                    noteSyncHandler.sendDeleteCallNote(noteClientId, clientId, "");

                    // Querying the cursor again and notifying the adapter rebinds the list, so
                    // rows and dividers are recalculated from the data after the delete.
                    cursor.requery();
                    notifyDataSetChanged();
                }
            });
        } else {
            AppLogger.debug("Note view components are null");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.call_note_list_item, parent, false);
    }
}
