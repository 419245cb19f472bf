/*
 * Binds call-log cursor rows to list items and groups them under sticky day headers. bindView
 * reads one row's columns and then sets the direction icon, the contact lines, the search excerpt,
 * tag chips, recording and transcript badges, share and flag icons, and the click handlers.
 * getHeaderId and getHeaderView both read start_at, so rows share a header exactly when they fall
 * on the same local calendar day. The context field is set only in newView, so header views and
 * highlighting depend on newView having run first. A row click opens call details with this
 * adapter's query filter, and flag toggles query the cursor again and refresh the list.
 */
package com.welnelor.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.callflags.FlagRecord;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.FlagActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import top.oply.opuslib.OpusTool;

public class CallListAdapter extends CursorAdapter implements StickyListHeadersAdapter {
    /**
     * Built once with the default locale at class load, so a locale change while the process lives
     * does not change the day header text.
     */
    @SuppressLint("ConstantLocale")
    private final static org.joda.time.format.DateTimeFormatter dayHeaderFormat = org.joda.time.format.DateTimeFormat.forPattern("EEEE, dd MMM").withLocale(Locale.getDefault());
    /**
     * Used only to cut a timestamp down to its day in getHeaderId; the SHORT style has no time
     * part.
     */
    private final static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * searchText and withNotes are set only by the first constructor; the second leaves withNotes
     * false, so bindView never reads the note, transcription or comment_count columns for it.
     */
    private String searchText;
    private boolean withNotes;
    /**
     * Assigned in newView rather than in a constructor; getHeaderView and highlightMatches read
     * it.
     */
    private Context context;

    /**
     * Overwritten with the cursor position on every bindView call, and read by openCallDetails
     * when a row is clicked.
     */
    private int position;
    /**
     * queryWhere and queryParams are set only by the second constructor and are passed unchanged
     * to the details screen.
     */
    private String queryWhere;
    private String queryParams[];

    public CallListAdapter(Context context, Cursor c, boolean withNotes, String searchText) {
        super(context, c, 0);
        this.withNotes = withNotes;
        this.searchText = searchText;
    }

    public CallListAdapter(Context context, Cursor c, String queryWhere, String queryParams[]) {
        super(context, c, 0);

        this.queryWhere = queryWhere;
        this.queryParams = queryParams;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Captured before any other cursor access so that openCallDetails can send a row position.
        position = cursor.getPosition();

        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
        String disposition = cursor.getString(cursor.getColumnIndex("disposition"));
        String direction = cursor.getString(cursor.getColumnIndex("direction"));
        String number = cursor.getString(cursor.getColumnIndex("contact_number"));
        String name = cursor.getString(cursor.getColumnIndex("contact_name"));
        Long start = cursor.getLong(cursor.getColumnIndex("start_at"));
        // Any positive stored value counts as flagged.
        boolean flagged = cursor.getInt(cursor.getColumnIndex("flagged")) > 0;
        String assignedUsername = cursor.getString(cursor.getColumnIndex("assigned_to_username"));
        String assignedName = cursor.getString(cursor.getColumnIndex("assigned_to_name"));
        long group = cursor.getLong(cursor.getColumnIndex("group_id"));
        String callConnectorType = cursor.getString(cursor.getColumnIndex("connector_type"));
        String callCreatedBy = cursor.getString(cursor.getColumnIndex("call_created_by"));
        int countTags = cursor.getInt(cursor.getColumnIndex("tag_count"));
        int countNotes = cursor.getInt(cursor.getColumnIndex("note_count"));
        String fileName = cursor.getString(cursor.getColumnIndex("recording_file"));
        int transcriptionStatus = cursor.getInt(cursor.getColumnIndex("transcription_status"));

        String notes = null;
        String transcription = null;
        int commentCount = 0;

        // These three columns are read only in search mode, so the cursor needs them only when
        // withNotes is true.
        if (withNotes) {
            notes = cursor.getString(cursor.getColumnIndex("note"));
            transcription = cursor.getString(cursor.getColumnIndex("transcription"));
            commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
        }

        ImageView directionImage = (ImageView) view.findViewById(R.id.directionImageView);
        TextView topText = (TextView) view.findViewById(R.id.topTextLine);
        TextView bottomText = (TextView) view.findViewById(R.id.bottomTextLine);
        TextView noteText = (TextView) view.findViewById(R.id.text_notes);
        TextView transcriptionText = (TextView) view.findViewById(R.id.text_transcriptions);
        ImageView shareImage = (ImageView) view.findViewById(R.id.sharedImageView);
        TextView createdTimeText = (TextView) view.findViewById(R.id.timeTextView);
        ImageView flagImage = (ImageView) view.findViewById(R.id.flagImageView);
        ImageView noteImage = (ImageView) view.findViewById(R.id.noteImageView);
        ImageView sharedWithImage = (ImageView) view.findViewById(R.id.sharedWithImageView);
        LinearLayout tagLayout = (LinearLayout) view.findViewById(R.id.tagLayout);
        LinearLayout iconHolder = (LinearLayout) view.findViewById(R.id.iconHolder);
        ImageView btnPlayRecording = (ImageView) view.findViewById(R.id.recordingImageView);
        ImageView transcriptImage = (ImageView) view.findViewById(R.id.transcriptImageView);

        // Stays null unless the search text matched a note or transcription; it is then passed to
        // the details screen as option_matched.
        String optionMatched = null;

        // Checks run in order, and the first disposition and direction pair that matches picks the
        // icon. For example ANSWERED with IN shows the incoming icon, while NO ANSWER with IN
        // shows the missed icon. Any other non-null pair gets the live icon with no tint, and a
        // null value on either side clears the image.
        if (disposition != null && direction != null) {
            if (disposition.equals("ANSWERED") && direction.equals("IN")) {
                directionImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
                directionImage.setImageResource(R.drawable.call_incoming);
            } else if ((disposition.equals("ANSWERED") || disposition.equals("NO ANSWER")) && direction.equals("OUT")) {
                directionImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
                directionImage.setImageResource(R.drawable.call_outgoing);
            } else if (disposition.equals("MISSED") || disposition.equals("REJECTED") || disposition.equals("HANGUP") ||
                    disposition.equals("HANGUP-WHISPER-CALLER") || disposition.equals("HANGUP-WHISPER-CALLED")) {

                directionImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
                directionImage.setImageResource(R.drawable.call_missed_icon);
            } else if (disposition.equals("ANSWERED") && direction.equals("INTERNAL")) {
                directionImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
                directionImage.setImageResource(R.drawable.call_not_answered_icon);
            } else if ((disposition.equals("NO ANSWER") && direction.equals("IN")) || disposition.equals("NOT ANSWERED")
                    || disposition.equals("NOT-ANSWERED") || disposition.equals("DESTINATION IS VOXNUMBER")) {

                directionImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
                directionImage.setImageResource(R.drawable.call_missed_icon);
            } else if (disposition.equals("CONGESTION") || disposition.equals("FAILED") || disposition.equals("NO CREDIT")) {
                directionImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
                directionImage.setImageResource(R.drawable.call_missed_icon);
            } else {
                directionImage.setColorFilter(null);
                directionImage.setImageResource(R.drawable.call_live_icon);
            }
        } else {
            directionImage.setColorFilter(null);
            directionImage.setImageResource(0);
        }

        // Only a non-null name that is blank or whitespace enters this branch; an empty number
        // then shows as withheld, otherwise the formatted number appears on top.
        if (name != null && name.trim().isEmpty()) {
            if (number != null && number.trim().isEmpty()) {
                topText.setText(context.getString(R.string.withheld));
                bottomText.setText(R.string.unknown);
            } else {
                topText.setText(AppUtils.formatNationalNumber(context, number));
                bottomText.setText(R.string.unknown);
            }
        } else {
            // Reached when the name is null or has text; a null name shows as withheld, and the
            // bottom line falls back to unknown when the formatted number is null or blank.
            if (name != null && !name.trim().isEmpty()) {
                topText.setText(name);
            } else {
                topText.setText(context.getString(R.string.withheld));
            }

            String bnn = AppUtils.formatNationalNumber(context, number);

            if (bnn != null && !bnn.trim().isEmpty()) {
                bottomText.setText(bnn);
            } else {
                bottomText.setText(context.getString(R.string.unknown));
            }
        }

        bottomText.setVisibility(View.VISIBLE);

        // Matching is case-insensitive and a note match takes precedence: when both note and
        // transcription contain the text, only the note excerpt is shown.
        if (withNotes && searchText != null && !searchText.trim().isEmpty() &&
                ((notes != null && !notes.trim().isEmpty() && notes.toLowerCase().contains(searchText.toLowerCase())) ||
                        (transcription != null && !transcription.trim().isEmpty() && transcription.toLowerCase().contains(searchText.toLowerCase())))) {

            if (notes != null && !notes.trim().isEmpty() && notes.toLowerCase().contains(searchText.toLowerCase())) {
                highlightMatches(noteText, notes, searchText);
                noteText.setVisibility(View.VISIBLE);
                transcriptionText.setVisibility(View.GONE);

                // A matching note on a call that has comments marks the match as share rather than
                // notes.
                if (commentCount > 0) {
                    optionMatched = "share";
                } else {
                    optionMatched = "notes";
                }

            } else {
                noteText.setVisibility(View.GONE);

                // Reached only when the note did not match; a transcription match is reported as
                // notes.
                if (transcription != null && !transcription.trim().isEmpty() && transcription.toLowerCase().contains(searchText.toLowerCase())) {
                    highlightMatches(transcriptionText, transcription, searchText);
                    transcriptionText.setVisibility(View.VISIBLE);
                    optionMatched = "notes";
                } else {
                    transcriptionText.setVisibility(View.GONE);
                }
            }

        } else {
            noteText.setVisibility(View.GONE);
            transcriptionText.setVisibility(View.GONE);
        }

        // Gives the current user's id, username and name for the tag, share and flag checks below.
        UserPreferences up = new UserPreferences(context);

        // Tags show only when the row has a connector type or was created by the current user; in
        // all other cases the layout is emptied and hidden.
        if (countTags > 0 && (callConnectorType != null || (callCreatedBy != null && callCreatedBy.equals(up.getId())))) {
            // Recycled row views still hold chips from an earlier row, so old chips are removed
            // before new ones are added.
            tagLayout.removeAllViews();
            tagLayout.setVisibility(View.VISIBLE);

            TagsSyncHandler tagsSyncHandler = new TagsSyncHandler(context);
            Cursor dbTagCursor = tagsSyncHandler.getTagsForCall(id);

            // One chip is inflated and added for each tag row linked to this call id.
            while (dbTagCursor.moveToNext()) {
                View viewCustomTag = LayoutInflater.from(context).inflate(R.layout.tag_call_list_layout, tagLayout, false);

                String theText = dbTagCursor.getString(dbTagCursor.getColumnIndex("text"));
                String color = dbTagCursor.getString(dbTagCursor.getColumnIndex("color"));
                TextView tag = (TextView) viewCustomTag.findViewById(R.id.tagText);

                if (tag != null) {
                    tag.setText(theText);

                    // Only gold1, green1 and red1 replace the chip background; any other color
                    // keeps the background from the inflated layout.
                    switch (color) {
                        case "gold1":
                            tag.setBackground(context.getDrawable(R.drawable.welnelor_old_tag_gold));
                            break;

                        case "green1":
                            tag.setBackground(context.getDrawable(R.drawable.welnelor_old_tag_mountain_meadow));
                            break;

                        case "red1":
                            tag.setBackground(context.getDrawable(R.drawable.welnelor_old_tag_light_scarlett));
                            break;
                    }
                }

                tagLayout.addView(viewCustomTag);
            }

            // The tag cursor is closed once all chips are added, so it is not left open for every
            // bound row.
            dbTagCursor.close();

        } else {
            tagLayout.removeAllViews();
            tagLayout.setVisibility(View.GONE);
        }

        if (transcriptImage != null) {
            if (transcriptionStatus == CallRepository.TRANSCRIPTION_COMPLETE) {
                transcriptImage.setVisibility(View.VISIBLE);
            } else {
                transcriptImage.setVisibility(View.GONE);
            }
        }

        if (btnPlayRecording != null) {
            // The play button is shown only when openOpusFile returns a positive value and getTotalDuration() is
            // also positive. The file is closed whatever the result.
            if (fileName != null && !fileName.equals("")) {
                // Recordings are looked up by file name inside the app's recording directory.
                String filePath = AppUtils.getRecordingDirectory(context) + "/" + fileName;

                OpusTool customTool = new top.oply.opuslib.OpusTool();

                if (customTool.openOpusFile(filePath) > 0 && customTool.getTotalDuration() > 0) {
                    btnPlayRecording.setVisibility(View.VISIBLE);
                } else {
                    btnPlayRecording.setVisibility(View.GONE);
                }

                // Also runs when opening failed, matching the rule in the comment above.
                customTool.closeOpusFile();

            } else {
                btnPlayRecording.setVisibility(View.GONE);
            }
        }

        // With no group and no connector the call is not shared. Otherwise the creator, or any row
        // with a connector type, gets the share icon, and every remaining row gets the shared-with
        // icon.
        if (group <= 0 && callConnectorType == null) {
            shareImage.setVisibility(View.GONE);
            sharedWithImage.setVisibility(View.GONE);
        } else if ((callCreatedBy != null && callCreatedBy.equals(up.getId())) || callConnectorType != null) {
            shareImage.setImageResource(R.drawable.share_icon);
            shareImage.setVisibility(View.VISIBLE);
            sharedWithImage.setVisibility(View.GONE);
        } else {
            sharedWithImage.setImageResource(R.drawable.shared_with_icon);
            sharedWithImage.setVisibility(View.VISIBLE);
            shareImage.setVisibility(View.GONE);
        }

        Date callDate = new Date(start);
        // Only the time of day is shown; the date is supplied by the sticky day header.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(callDate);
        createdTimeText.setText(time);

        if (flagged) {
            flagImage.setVisibility(View.VISIBLE);

            // The flag is red when the current user matches the assignee by username or by name,
            // or when nobody is assigned, and transparent when it belongs to someone else.
            if (up.getUsername().equals(assignedUsername) || (up.getName().equals(assignedName) || assignedUsername == null || assignedUsername.equals(""))) {
                flagImage.setImageResource(R.drawable.flag_icon_red);
                flagImage.setColorFilter(null);
            } else {
                flagImage.setImageResource((R.drawable.flag_icon_trans));
                flagImage.setColorFilter(null);
            }
        } else {
            // An unflagged row still shows a gray, black-tinted flag, which gives the icon holder
            // a visible target to tap.
            flagImage.setImageResource((R.drawable.flag_icon_gray));
            flagImage.setVisibility(View.VISIBLE);
            flagImage.setColorFilter(context.getResources().getColor(R.color.welnelor_black));
        }

        if (countNotes > 0) {
            noteImage.setImageResource(R.drawable.note_icon);
            noteImage.setVisibility(View.VISIBLE);
        } else {
            noteImage.setVisibility(View.GONE);
        }

        // All click handlers are attached only when the layout has an icon holder.
        if (iconHolder != null) {
            final String clientIdTag = clientId;
            // The client id is stored on the holder because the toggle and long-press handlers
            // read it back from the clicked view.
            iconHolder.setTag(clientId);

            // Copied into a final local so the click listener below can capture it.
            final String finalOptionMatched = optionMatched;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.debug("Loading call details activity where call_client_id=" + clientIdTag);
                    openCallDetails(context, clientIdTag, finalOptionMatched);
                }
            });

            // A flag assigned to another user by both username and name cannot be toggled here;
            // tapping only shows a toast naming the assignee.
            if (flagged && !up.getUsername().equals(assignedUsername) && !up.getName().equals(assignedName) && assignedUsername != null && !assignedUsername.equals("")) {
                // If flag is assigned to another user, only display toast message
                if (!up.getUsername().equals(assignedUsername)) {
                    final String assigneeFullName = assignedName;

                    iconHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            LayoutInflater inflater = LayoutInflater.from(context);
                            // Requires the context to be an Activity, as the toast root is looked
                            // up in its view tree.
                            View toastLayout = inflater.inflate(R.layout.toast_flag, (ViewGroup) ((Activity) context).findViewById(R.id.toast_flag_container));
                            ToastHelper flagToast = ToastHelper.getInstance();
                            String toastMessage = context.getResources().getString(R.string.flag_assigned_to) + assigneeFullName;
                            flagToast.showToast(context, toastLayout, toastMessage);
                        }
                    });
                } else {
                    iconHolder.setOnClickListener(null);
                }
            } else {
                // Covers unflagged rows and flags owned by the current user or by nobody; each tap
                // toggles the flag.
                iconHolder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final String clientId = (String) v.getTag();
                        AppLogger.debug("Toggling flag for call with client_id=" + clientId);

                        CallFlagHandler callFlagHandler = new CallFlagHandler(v.getContext());
                        // The toggle returns the new state, which picks the toast text and the
                        // analytics event below.
                        FlagRecord updatedFlag = callFlagHandler.toggleFlag(clientId);

                        AppLogger.debug("Flagged state is now: " + updatedFlag.flagged);

                        // The cursor is queried again and the list notified so that the flag icon
                        // and flag-dependent handlers are rebound from the updated data.
                        cursor.requery();
                        notifyDataSetChanged();

                        LayoutInflater inflater = LayoutInflater.from(context);
                        View toastLayout = inflater.inflate(R.layout.toast_flag, (ViewGroup) ((Activity) context).findViewById(R.id.toast_flag_container));
                        ToastHelper flagToast = ToastHelper.getInstance();
                        int toastMessageId;

                        if (updatedFlag.flagged) {
                            toastMessageId = R.string.flagged;
                            AppUtils.logSelectContent(((Activity) context), R.id.flagImageView, R.string.firebase_call_flagged, R.string.firebase_click);
                        } else {
                            AppUtils.logSelectContent(((Activity) context), R.id.flagImageView, R.string.firebase_call_unflagged, R.string.firebase_click);
                            toastMessageId = R.string.flag_removed;
                        }

                        flagToast.showToast(context, toastLayout, toastMessageId);
                    }
                });
            }

            // The long press is attached whatever the flag state and always opens the flag screen.
            iconHolder.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    AppLogger.debug("Flag long pressed, starting activity");
                    final String clientId = (String) v.getTag();
                    AppLogger.debug("Loading flag activity where call_client_id=" + clientId);
                    openFlagActivity(context, clientId);
                    // Returning true consumes the long press, so the normal click handler does not
                    // also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Also stores the context in the adapter field that getHeaderView and highlightMatches need.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.call_list_item, parent, false);
        return view;
    }

    /**
     * Truncates start_at to local midnight by formatting it as a date-only string and parsing it
     * back. For example 09:00 and 18:45 on the same day both become that day's midnight in
     * milliseconds, so the two rows get one shared header.
     */
    @Override
    public long getHeaderId(int position) {
        final Cursor cursor = (Cursor) getItem(position);
        final long start = cursor.getLong(cursor.getColumnIndex("start_at"));
        final long dateTime;

        try {
            dateTime = shortDateFormat.parse(shortDateFormat.format(start)).getTime();
        } catch (ParseException e) {
            AppLogger.reportError("Throwing exception on parsing call date.");
            // A parse failure puts the row under header id 0 instead of throwing.
            return 0;
        }

        return dateTime;
    }

    /**
     * Header views are recycled through a HeaderHolder tag, so findViewById runs only when a new
     * header is inflated.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        final HeaderHolder holder;

        if (view == null) {
            holder = new HeaderHolder();
            view = LayoutInflater.from(context).inflate(R.layout.content_sticky_list_header, viewGroup, false);

            holder.text = (TextView) view.findViewById(R.id.text);

            view.setTag(holder);
        } else {
            holder = (HeaderHolder) view.getTag();
        }

        final Cursor cursor = (Cursor) getItem(position);

        if (cursor != null) {
            final long start = cursor.getLong(cursor.getColumnIndex("start_at"));
            // Converts the timestamp to a local date so it can be compared with today and
            // yesterday in the device time zone.
            final org.joda.time.LocalDate local = new org.joda.time.DateTime(start).toLocalDate();

            if (org.joda.time.LocalDate.now().equals(local)) {
                holder.text.setText(context.getString(R.string.today));
            } else if (org.joda.time.LocalDate.now().minusDays(1).equals(local)) {
                holder.text.setText(context.getString(R.string.yesterday));
            } else {
                // Older days use the EEEE, dd MMM pattern, which gives for example Monday, 05 Mar
                // in an English locale.
                holder.text.setText(dayHeaderFormat.print(start));
            }
        }

        return view;
    }

    /**
     * Shows an excerpt of the text that starts shortly before the first match and puts a
     * background highlight on every case-insensitive occurrence of searchText.
     */
    private void highlightMatches(final TextView textView, final String text, final String searchText) {

        // Posted to the view's message queue, so the text is replaced after the current binding
        // work has finished.
        textView.post(new Runnable() {

            @Override
            public void run() {
                AppLogger.logStartDebug();

                String signifier = "\u2026";
                // Line breaks are turned into spaces so the excerpt reads as a single line.
                String tempText = text.replace("\n", " ").replace("\r", " ");

                int max_length = tempText.length();
                int posPartText = 10;
                // This first search is case-sensitive, unlike the check in bindView; when case
                // differs it returns -1 and the excerpt starts at 0.
                int beginIndex = tempText.indexOf(searchText);
                // Backs up ten characters so that some text before the match stays visible. A
                // match at index 25 gives an excerpt from index 15 with an ellipsis in front,
                // while a match at index 4 starts at 0 with no ellipsis.
                beginIndex = beginIndex >= posPartText ? beginIndex - posPartText : 0;

                String printed_text = (beginIndex > 0 ? signifier : "") + tempText.substring(beginIndex, max_length) + "";
                textView.setText(printed_text);

                Spannable wordToSpan = new SpannableString(textView.getText());
                // Positions are searched in printed_text, which already includes any ellipsis, so
                // the span offsets line up with the displayed string.
                int beginPos = printed_text.toLowerCase().indexOf(searchText.toLowerCase());

                for (int i = 0; i < tempText.length() && beginPos != -1; i++) {

                    // Each search starts at i, and i is set to the last match and then
                    // incremented, so the next search begins one character after the start of the
                    // previous match.
                    beginPos = printed_text.toLowerCase().indexOf(searchText.toLowerCase(), i);

                    if (beginPos == -1) {
                        break;
                    }

                    // Spans run from the match start for searchText.length() characters, for
                    // example 3 and 7 for a four-letter term found at index 3.
                    wordToSpan.setSpan(new BackgroundColorSpan(ContextCompat.getColor(CallListAdapter.this.context, R.color.welnelor_highlighted_text)), beginPos, beginPos + searchText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textView.setText(wordToSpan, TextView.BufferType.SPANNABLE);

                    i = beginPos;
                }

                AppLogger.logEnd();
            }
        });
    }

    /**
     * Starts the flag screen for one call, keyed by its client id, with request code 0.
     */
    private void openFlagActivity(Context context, String clientId) {
        final Intent intent = new Intent(context, FlagActivity.class);
        intent.putExtra("call_client_id", clientId);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    /**
     * Request code 1 separates call-details results from flag-screen results in the hosting
     * Activity.
     */
    private void openCallDetails(Context context, String clientId, String optionMatched) {
        final Intent intent = new Intent(context, CallDetailsActivity.class);
        intent.putExtra("call_client_id", clientId);
        intent.putExtra("client_id_position", position);
        intent.putExtra("query_where", queryWhere);
        intent.putExtra("query_params", queryParams);

        // The option_matched extra is added only when the search matched a note or transcription,
        // so callers can tell no match from a match.
        if (optionMatched != null && !optionMatched.trim().isEmpty()) {
            intent.putExtra("option_matched", optionMatched);
        }

        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Holds the header text view so recycled headers skip the lookup.
     */
    class HeaderHolder {
        TextView text;
    }
}
