/*
 * Builds a contact detail screen from a contact ID passed in the launching intent's "contact_id"
 * extra. onCreate first calls loadContact, which reads the contact's name, lookup URI, phones,
 * emails and postal address from the contacts provider and fills the detail views. Only after that
 * does onCreate wire the toolbar, the call, text and email tabs, tags and the "more information"
 * toggle, because those read the fields and view text that loadContact sets. The call history for
 * the contact's name is loaded into one cursor that stays open. loadMoreCalls pages through that
 * cursor 20 rows at a time, and onDestroy closes it.
 */
package com.welnelor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.adapter.CallListAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The activity keeps the contact data it loaded as fields, so click listeners created later in
 * onCreate can use those values.
 */
public class ContactActivity extends BaseActivity {

    /**
     * Number of call rows currently added to the call list. It starts at 20 and grows by 20 each
     * time loadMoreCalls runs, so it can exceed the cursor's row count on the last page.
     */
    private int visibleCallLimit = 20;
    private Context appContext;
    private Activity activity;

    /**
     * Set from the provider's display name in loadContact. It stays null when no contact row
     * matches the ID, and onCreate treats that as a reason to finish.
     */
    private String contactName;
    /**
     * The number used by the call and text tabs. It is the first phone row unless a later row is
     * flagged super-primary, in which case the last such row wins.
     */
    private String phoneNumber;
    /**
     * The address used by the email tab, chosen the same way as phoneNumber: first email row,
     * replaced by any row flagged super-primary.
     */
    private String emailAddress;
    /**
     * Lookup URI built from the contact's _ID and LOOKUP_KEY. The edit button passes it with
     * ACTION_EDIT so the system contact editor opens this contact.
     */
    private Uri lookupUri;
    /**
     * Owned by this activity and kept open after onCreate, because loadMoreCalls reads more rows
     * from it later. onDestroy closes it.
     */
    private Cursor callLogCursor;
    /**
     * Counts of notes and grouped comments for the first phone number. They stay 0 when the
     * contact has no phone number, which hides both panels.
     */
    private Integer notesCount = 0;
    private Integer commentsCount = 0;

    /**
     * The order of steps matters here: loadContact must run before anything that reads
     * contactName, phoneNumber, emailAddress or the second-entry views. Everything is skipped when
     * the intent has no extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Intent contactIntent = getIntent();
        Bundle extras = contactIntent.getExtras();

        activity = this;
        appContext = getApplicationContext();

        if (extras != null) {
            // loadContact fills the detail views through runOnUiThread. Because onCreate already
            // runs on the UI thread, that Runnable executes immediately, so the entries are
            // populated before the checks further down.
            loadContact(extras.getString("contact_id"));

            // A null name means the provider returned no row for this ID, or loadContact already
            // called finish on a null cursor. The return stops the setup code from using missing
            // data.
            if (contactName == null) {
                finish();
                return;
            }

            final ImageButton backButton = findViewById(R.id.toolbarBackButton);
            TextView toolbarText = findViewById(R.id.toolbarText);
            ImageView flagImage = findViewById(R.id.flagImageView);

            // The toolbar views are optional in the layout, so the back, title and edit wiring is
            // skipped as a group if any of them is absent.
            if (backButton != null && toolbarText != null && flagImage != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.debug("Back button clicked");

                        Intent backIntent = new Intent(appContext, MainActivity.class);
                        backIntent.putExtra("start_people_menu", true);

                        finish();
                    }
                });

                // The contact name appears as entered, not upper-cased, and the flag icon is
                // repurposed as a black edit button.
                toolbarText.setAllCaps(false);
                toolbarText.setText(contactName);
                flagImage.setColorFilter(getResources().getColor(R.color.welnelor_black));
                flagImage.setBackground(getResources().getDrawable(R.drawable.edit_icon));
                flagImage.setVisibility(View.VISIBLE);
                flagImage.setOnClickListener(new ImageView.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.logSelectContent(activity, R.id.flagImageView, R.string.firebase_edit_contact, R.string.firebase_click);

                        AppLogger.debug("Edit contact button pressed");
                        // Hands editing to the system contacts editor through ACTION_EDIT with the
                        // contact's item MIME type and lookup URI.
                        Intent editIntent = new Intent(Intent.ACTION_EDIT);
                        editIntent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        startActivity(editIntent);
                    }
                });
            }

            TextView remotePartyText = findViewById(R.id.remotePartyNameNumberTextView);

            CallRepository repository = new CallRepository(this);
            // Looks up the start time of the most recent call logged under this exact display
            // name. It is null when there is none, and then the "last spoke" text is left
            // unchanged.
            Long callDate = repository.getLastCallStartByName(contactName);

            if ((callDate != null) && (remotePartyText != null)) {
                DateFormat date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                String callDateString = date.format(callDate);
                String todayString = date.format(Calendar.getInstance().getTimeInMillis());

                // The check for "today" compares the long-format date strings. A call at any time
                // on the current calendar day formats to the same string as now, so its date part
                // is replaced with the localized "today" string, while the time part still shows,
                // for example "today" and "3:05 PM".
                if (callDateString.equals(todayString)) {
                    callDateString = getString(R.string.today);
                }

                DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                String timeString = time.format(callDate);
                remotePartyText.setText(String.format(getResources().getString(R.string.last_spoke_at), callDateString, timeString));
            }

            // Shown before the tabs are wired. It reads its own cursor and closes it again.
            showTags(contactName);

            LinearLayout callTabLayout = findViewById(R.id.callTabLayout);
            LinearLayout textTabLayout = findViewById(R.id.textTabLayout);

            // The call and text tabs get click listeners only when a phone number was found.
            // Otherwise both icons are tinted gray and tapping them does nothing.
            if (!TextUtils.isEmpty(phoneNumber)) {
                callTabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A call is offered only when both CALL_PHONE and READ_CALL_LOG are
                        // granted. If either is missing, the tap only requests permissions, and
                        // the user must tap again after granting them.
                        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) &&
                                (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            AppUtils.logSelectContent(activity, R.id.callTabLayout, R.string.firebase_call_contact, R.string.firebase_click);

                                            AppLogger.debug("Call button clicked");
                                            Uri callUri = Uri.parse("tel:" + phoneNumber);

                                            if (phoneNumber.equals("01189998819991197253")) {
                                                Intent viewIntent = new Intent("android.intent.action.VIEW",
                                                        Uri.parse("http://www.youtube.com/watch?v=ab8GtuPdrUQ&feature=player_embedded"));
                                                startActivity(viewIntent);
                                            } else {
                                                Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
                                                try {
                                                    startActivity(callIntent);
                                                } catch (SecurityException securityException) {
                                                    AppLogger.warn("We do not have permission to place calls");
                                                }
                                            }

                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            };

                            // A yes/no confirmation dialog runs before the call starts. The
                            // negative button and dismissal fall through to no action.
                            AlertDialog phoneChooser = new AlertDialog.Builder(activity).create();

                            phoneChooser.setTitle(R.string.contact_call_title);
                            phoneChooser.setMessage(String.format(getResources().getString(R.string.contact_call_prompt), contactName));

                            phoneChooser.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), dialogClickListener);
                            phoneChooser.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), dialogClickListener);

                            phoneChooser.show();
                        } else {
                            // Requests the broader set of phone permissions at once, using request
                            // code 1.
                            List<String> permissionList = new ArrayList<>();

                            permissionList.add(Manifest.permission.CALL_PHONE);
                            permissionList.add(Manifest.permission.READ_PHONE_STATE);
                            permissionList.add(Manifest.permission.READ_CALL_LOG);
                            // READ_PHONE_NUMBERS was added in API 26, so it is requested only on
                            // Oreo and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
                            }

                            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), 1);
                        }
                    }
                });

                textTabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        AppUtils.logSelectContent(activity, R.id.textTabLayout, R.string.firebase_text_contact, R.string.firebase_click);

                                        AppLogger.debug("Text button clicked");
                                        // Opens the default messaging app addressed to
                                        // phoneNumber, using an sms: URI built with Uri.fromParts
                                        // so the number is encoded as the scheme-specific part.
                                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
                                        startActivity(smsIntent);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog phoneChooser = new AlertDialog.Builder(activity).create();

                        phoneChooser.setTitle(R.string.contact_text_title);
                        phoneChooser.setMessage(String.format(getResources().getString(R.string.contact_text_prompt), contactName));

                        phoneChooser.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), dialogClickListener);
                        phoneChooser.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), dialogClickListener);

                        phoneChooser.show();
                    }
                });
            } else {
                // With no phone number, only the tab icons are grayed. No listener is attached, so
                // taps are ignored.
                ImageView callTabImage = findViewById(R.id.callTabImage);
                callTabImage.setImageTintList(getResources().getColorStateList(R.color.welnelor_gray));

                ImageView textTabImage = findViewById(R.id.textTabImage);
                textTabImage.setImageTintList(getResources().getColorStateList(R.color.welnelor_gray));
            }

            LinearLayout emailTabLayout = findViewById(R.id.emailTabLayout);

            // The email tab is colored blue and made clickable only when an address was found.
            // Otherwise it is grayed and left without a listener.
            if (!TextUtils.isEmpty(emailAddress)) {
                ImageView emailTabImage = findViewById(R.id.emailTabImage);
                emailTabImage.setImageTintList(getResources().getColorStateList(R.color.welnelor_picton_blue));

                TextView emailText = findViewById(R.id.emailText);
                emailText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));

                emailTabLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        AppUtils.logSelectContent(activity, R.id.emailTabLayout, R.string.firebase_email_contact, R.string.firebase_click);

                                        AppLogger.debug("Email button clicked");

                                        // ACTION_SENDTO with a mailto: URI limits the choice to
                                        // email apps and fills in the recipient.
                                        String uriText = "mailto:" + emailAddress;
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                        emailIntent.setData(Uri.parse(uriText));

                                        startActivity(emailIntent);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog emailChooser = new AlertDialog.Builder(activity).create();

                        emailChooser.setTitle(R.string.contact_email_title);
                        emailChooser.setMessage(String.format(getResources().getString(R.string.contact_email_prompt), contactName));

                        emailChooser.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), dialogClickListener);
                        emailChooser.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), dialogClickListener);

                        emailChooser.show();
                    }
                });
            } else {
                ImageView emailTabImage = findViewById(R.id.emailTabImage);
                emailTabImage.setImageTintList(getResources().getColorStateList(R.color.welnelor_gray));

                TextView emailText = findViewById(R.id.emailText);
                emailText.setTextColor(getResources().getColor(R.color.welnelor_gray));
            }

            TextView firstName = findViewById(R.id.contactFirstName);
            // 32 is the space character. The first name is everything before the first space, so
            // "Ann Lee" shows "Ann". A name without a space, or one starting with a space (index
            // 0), is shown whole.
            int space = contactName.indexOf(32);

            String firstNameText = contactName;

            if (space > 0) {
                firstNameText = contactName.substring(0, space);
            }

            firstName.setText(firstNameText);

            final Button moreInformationButton = findViewById(R.id.more_information_button);
            moreInformationButton.setText(R.string.show_all_information);

            TextView numberEntry2 = findViewById(R.id.numberEntry2);
            TextView emailEntry2 = findViewById(R.id.emailEntry2);
            TextView postalEntry = findViewById(R.id.postalEntry);

            // These entries were filled by loadContact only when a second phone number, a second
            // email address or a postal address exists. If all three are empty, there is nothing
            // extra to reveal, so the button is removed.
            if (TextUtils.isEmpty(numberEntry2.getText().toString()) & TextUtils.isEmpty(emailEntry2.getText().toString()) & TextUtils.isEmpty(postalEntry.getText().toString())) {
                moreInformationButton.setVisibility(View.GONE);
            } else {
                moreInformationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView numberLabel2 = findViewById(R.id.numberLabel2);
                        ImageView numberImage2 = findViewById(R.id.numberImage2);
                        TextView emailLabel2 = findViewById(R.id.emailLabel2);
                        ImageView emailImage2 = findViewById(R.id.emailImage2);
                        TextView postalLabel = findViewById(R.id.postalLabel);

                        AppLogger.debug("More info button pressed");

                        // The toggle state is the button's current label. Showing reveals only the
                        // groups that have text, and hiding collapses all three groups back to
                        // GONE.
                        if (moreInformationButton.getText().toString().equals(getResources().getString(R.string.show_all_information))) {
                            AppUtils.logSelectContent(activity, R.id.more_information_button, R.string.firebase_contact_more_information, R.string.firebase_click);

                            if (!TextUtils.isEmpty(numberEntry2.getText().toString())) {
                                numberLabel2.setVisibility(View.VISIBLE);
                                numberImage2.setVisibility(View.VISIBLE);
                                numberEntry2.setVisibility(View.VISIBLE);
                            }

                            if (!TextUtils.isEmpty(emailEntry2.getText().toString())) {
                                emailLabel2.setVisibility(View.VISIBLE);
                                emailImage2.setVisibility(View.VISIBLE);
                                emailEntry2.setVisibility(View.VISIBLE);
                            }

                            if (!TextUtils.isEmpty(postalEntry.getText().toString())) {
                                postalLabel.setVisibility(View.VISIBLE);
                                postalEntry.setVisibility(View.VISIBLE);
                            }

                            moreInformationButton.setText(R.string.show_less_information);
                        } else {
                            AppUtils.logSelectContent(activity, R.id.more_information_button, R.string.firebase_contact_less_information, R.string.firebase_click);

                            numberLabel2.setVisibility(View.GONE);
                            numberImage2.setVisibility(View.GONE);
                            numberEntry2.setVisibility(View.GONE);

                            emailLabel2.setVisibility(View.GONE);
                            emailImage2.setVisibility(View.GONE);
                            emailEntry2.setVisibility(View.GONE);

                            postalLabel.setVisibility(View.GONE);
                            postalEntry.setVisibility(View.GONE);

                            moreInformationButton.setText(R.string.show_all_information);
                        }
                    }
                });
            }

            // This selection and its argument are also passed to CallListAdapter and rebuilt in
            // loadMoreCalls. The history is matched on the contact's display name, not on the
            // number.
            String[] callArguments = {contactName};
            String callSelection = "a.contact_name = ?";

            callLogCursor = repository.queryCalls(
                    callSelection,
                    callArguments
            );

            // With no matching calls, the loading container stays visible and the call list stays
            // hidden.
            if (callLogCursor.getCount() > 0) {
                LinearLayout loadingLayout = findViewById(R.id.loadingContainer);
                loadingLayout.setVisibility(View.GONE);

                // The adapter is used only to build row views by position. Rows are added to a
                // plain LinearLayout rather than a ListView, so every visible row is built up
                // front.
                CursorAdapter adapter = new CallListAdapter(this, callLogCursor, callSelection, callArguments);
                LinearLayout callListLayout = findViewById(R.id. contact_call_list);

                // Adds the first min(count, visibleCallLimit) rows. With 45 calls, rows 0 to 19
                // are added here.
                for (int i = 0; i < callLogCursor.getCount() && i < visibleCallLimit; i++) {
                    View view = adapter.getView(i, null, callListLayout);
                    callListLayout.addView(view);
                }

                callListLayout.setVisibility(View.VISIBLE);

                // The "show more" button appears only when rows remain beyond the first page. With
                // exactly 20 calls it stays hidden.
                if (callLogCursor.getCount() > visibleCallLimit) {
                    Button showMoreButton = findViewById(R.id.showMoreCallsButton);

                    showMoreButton.setVisibility(View.VISIBLE);
                    showMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadMoreCalls();
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the call cursor that loadMoreCalls may still have been reading. The null check covers
     * the early finish paths, where the cursor was never queried.
     */
    @Override
    protected void onDestroy() {
        if (callLogCursor != null) {
            callLogCursor.close();
        }

        super.onDestroy();
    }

    /**
     * Reports this screen as the current one to the app's analytics helper each time the activity
     * comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logStartDebug();

        AppUtils.setCurrentScreen(this, R.string.firebase_contact_details);

        AppLogger.logEnd();
    }

    /**
     * Replaces the contents of the tag list with one inflated chip per tag row stored for this
     * contact name. The tag section is made visible only when at least one row exists.
     */
    private void showTags(final String contactName) {
        AppLogger.logStartDebug();

        Cursor tagCursor = new CallRepository(this).queryTagsByContactName(contactName);

        if (tagCursor.getCount() > 0) {
            tagCursor.moveToFirst();

            LinearLayout tagListLayout = findViewById(R.id.tagListLayout);
            LinearLayout tagLayout = findViewById(R.id.tagLayout);

            if (tagListLayout != null && tagLayout != null) {
                // Clears any earlier chips so that calling this again does not duplicate them.
                tagListLayout.removeAllViews();
                tagLayout.setVisibility(View.VISIBLE);
                tagListLayout.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                tagLayoutParams.setMarginEnd(8);

                // A do/while is used because moveToFirst already placed the cursor on the first
                // row. Each pass reads the "text" and "color" columns of the current row.
                do {
                    View tagView = LayoutInflater.from(this).inflate(R.layout.tag_layout, tagListLayout, false);
                    final String tagText = tagCursor.getString(tagCursor.getColumnIndex("text"));
                    final String tagColor = tagCursor.getString(tagCursor.getColumnIndex("color"));
                    TextView textView = tagView.findViewById(R.id.tagText);

                    if (textView != null) {
                        textView.setText(tagText);

                        int randomColor = -1;

                        // Maps the stored color name to an index. A color outside these four names
                        // leaves -1, which matches no case below, so that tag keeps the default
                        // background, just like "blue1".
                        switch(tagColor) {
                            case "blue1":
                                randomColor = 0;
                                break;
                            case "green1":
                                randomColor = 1;
                                break;
                            case "gold1":
                                randomColor = 2;
                                break;
                            case "red1":
                                randomColor = 3;
                                break;
                        }

                        // Indexes 1 to 3 swap in a tinted background drawable, and index 0 keeps
                        // the layout's default.
                        switch (randomColor) {
                            case 0:
                                // Blue tags keep the default background
                                break;
                            case 1:
                                textView.setBackground(getResources().getDrawable(R.drawable.welnelor_old_tag_mountain_meadow));

                                break;
                            case 2:
                                textView.setBackground(getResources().getDrawable(R.drawable.welnelor_old_tag_gold));

                                break;
                            case 3:
                                textView.setBackground(getResources().getDrawable(R.drawable.welnelor_old_tag_light_scarlett));

                                break;
                        }
                    }

                    // The chip is added even when it has no tagText view, so the number of chips
                    // always equals the number of tag rows.
                    tagListLayout.addView(tagView);
                } while (tagCursor.moveToNext());
            }
        }

        // Closed on every path, including when the cursor had no rows.
        tagCursor.close();

        AppLogger.logEnd();
    }

    /**
     * Queries the contacts provider for the row whose _ID equals id. Per matching row, it then
     * reads phones, emails and postal addresses keyed by that ID, sets the lookupUri, contactName,
     * phoneNumber and emailAddress fields, and loads the notes and comments counts. Finally it
     * posts a Runnable that fills the photo, detail entries and count panels.
     */
    public void loadContact(String id) {
        AppLogger.logStartDebug();

        // Content URIs for the contact table and for the phone, email and postal data tables. The
        // data tables are filtered by CONTACT_ID = id.
        final Uri CONTACTS         = ContactsContract.Contacts.CONTENT_URI;
        final Uri PHONE            = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final Uri EMAIL            = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final Uri POSTAL           = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
        final String ID_SELECTION  = ContactsContract.Contacts._ID + " = ?";
        final String FOREIGN_KEY  = Phone.CONTACT_ID + " = ?";

        CharSequence phoneNumber1      = null;
        CharSequence phone1Type        = null;
        CharSequence phoneNumber2      = null;
        CharSequence phone2Type        = null;
        CharSequence emailAddress1     = null;
        CharSequence email1Type        = null;
        CharSequence emailAddress2     = null;
        CharSequence email2Type        = null;
        Cursor       emailCursor       = null;
        Cursor       postalCursor      = null;
        CharSequence postalAddress1    = null;

        final String LOOKUP = Contacts.LOOKUP_KEY;

        final String PRIMARY    = Phone.IS_SUPER_PRIMARY;

        // The decor view's context is this activity, so the queries run through the activity's
        // ContentResolver.
        Context context = getWindow().getDecorView().getContext();
        ContentResolver cr = context.getContentResolver();
        Cursor contacts = cr.query(CONTACTS,
                null,
                ID_SELECTION,
                new String[] {id}, null);

        // A null cursor means the provider query failed. The activity finishes, leaving
        // contactName null so onCreate also stops.
        if (contacts == null) {
            finish();
            return;
        }

        // The ID selection normally matches at most one row. If none matches, no fields are set,
        // and only the counts and view filling below still run.
        while (contacts.moveToNext()) {
            lookupUri = Contacts.getLookupUri(
                    contacts.getLong(contacts.getColumnIndex(Contacts._ID)),
                    contacts.getString(contacts.getColumnIndex(LOOKUP))
            );

            contactName = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            String selection = CommonDataKinds.Phone.CONTACT_ID + " = ?";

            // HAS_PHONE_NUMBER is read as a string and parsed. A value of 0 skips the phone query
            // and leaves phoneNumber null, which disables the call and text tabs.
            if (Integer.parseInt(contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                Cursor phones = cr.query(PHONE, null, selection, new String[]{id}, null);

                // index counts phone rows in provider order. Only rows 0 and 1 are kept for
                // display as the first and second number; later rows can still become the default
                // number if they are super-primary.
                int index = 0;

                while (phones.moveToNext()) {
                    String phoneNumberString = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                    CharSequence phoneNumber = phoneNumberString;
                    int phoneType = phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE));
                    CharSequence phoneTypeString;

                    // Phone types outside these six constants, custom labels included, are shown
                    // as "Unknown". The label strings are hard-coded English.
                    switch (phoneType) {
                        case CommonDataKinds.Phone.TYPE_HOME:
                            phoneTypeString = "Home";
                            break;
                        case CommonDataKinds.Phone.TYPE_MOBILE:
                            phoneTypeString = "Mobile";
                            break;
                        case CommonDataKinds.Phone.TYPE_OTHER:
                            phoneTypeString = "Other";
                            break;
                        case CommonDataKinds.Phone.TYPE_WORK:
                            phoneTypeString = "Work";
                            break;
                        case CommonDataKinds.Phone.TYPE_MAIN:
                            phoneTypeString = "Main";
                            break;
                        case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            phoneTypeString = "Work Mobile";
                            break;
                        default:
                            phoneTypeString = "Unknown";
                            break;
                    }

                    if (index == 0) {
                        // Set the first number
                        phoneNumber1 = phoneNumber;
                        phone1Type   = phoneTypeString;
                        this.phoneNumber = phoneNumberString;
                    }

                    if (index == 1) {
                        // Set the second number
                        phoneNumber2 = phoneNumber;
                        phone2Type   = phoneTypeString;
                    }

                    // Overrides the default number with any super-primary row. Example: rows [A
                    // Home, B Mobile super-primary] display A first and B second, but calls and
                    // texts go to B.
                    boolean isPrimary = phones.getInt(phones.getColumnIndex(PRIMARY)) != 0;

                    // See if there is a primary phone number
                    if (isPrimary) {
                        this.phoneNumber = phoneNumberString;
                    }

                    AppLogger.debug("Default phone is " + this.phoneNumber);
                    index++;
                }
                phones.close();
            } else {
                AppLogger.debug("No number found");
            }

            // Same pattern as the phones: the first two rows are kept for display, and the default
            // address is the first row or the last super-primary row.
            emailCursor = cr.query(EMAIL, null, FOREIGN_KEY, new String[]{id}, null);

            int index = 0;

            // Go through the list of email addresses for this contact
            while(emailCursor.moveToNext()){
                String emailAddressString = emailCursor.getString(emailCursor.getColumnIndex(CommonDataKinds.Email.DATA));
                CharSequence emailAddress = emailAddressString;
                int emailType = emailCursor.getInt(emailCursor.getColumnIndex(CommonDataKinds.Email.TYPE));
                CharSequence emailTypeString;

                // Only Home, Work and Other get names, and every other email type shows as
                // "Unknown".
                switch(emailType){
                    case CommonDataKinds.Email.TYPE_HOME:
                        emailTypeString = "Home";
                        break;
                    case CommonDataKinds.Email.TYPE_WORK:
                        emailTypeString = "Work";
                        break;
                    case CommonDataKinds.Email.TYPE_OTHER:
                        emailTypeString = "Other";
                        break;
                    default:
                        emailTypeString = "Unknown";
                        break;
                }

                if (index == 0) {
                    // Set the first email
                    emailAddress1 = emailAddress;
                    email1Type = emailTypeString;
                    this.emailAddress = emailAddressString;
                }

                if (index == 1) {
                    // Set the second email
                    emailAddress2 = emailAddress;
                    email2Type = emailTypeString;
                }

                boolean isPrimary = emailCursor.getInt(emailCursor.getColumnIndex(CommonDataKinds.Email.IS_SUPER_PRIMARY)) != 0;

                // See if there is a primary email address
                if (isPrimary) {
                    this.emailAddress = emailAddressString;
                }

                if (this.emailAddress != null) {
                    AppLogger.debug("Default email is " + this.emailAddress);
                }

                index++;
            }
            emailCursor.close();

            postalCursor = cr.query(POSTAL, null, FOREIGN_KEY, new String[]{id}, null);

            // Each row overwrites the previous one, so only the last postal address is kept for
            // display.
            while (postalCursor.moveToNext()) {
                postalAddress1 = postalCursor.getString(postalCursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA));
                AppLogger.debug("The postal address is " + postalAddress1);
            }

            postalCursor.close();
        }

        contacts.close();

        CallRepository callRepository = new CallRepository(appContext);

        // Notes and comments are counted against the formatted first displayed number, not the
        // default phoneNumber. Without any phone number, both counts stay 0.
        if (phoneNumber1 != null) {
            notesCount = callRepository.countNotesForNumber(
                    AppUtils.formatPhoneNumber(getWindow().getDecorView().getContext(), phoneNumber1.toString()));
            commentsCount = callRepository.countGroupedComments(
                    AppUtils.formatPhoneNumber(getWindow().getDecorView().getContext(), phoneNumber1.toString()));
        }

        // Final copies are needed because the anonymous Runnable below can capture only final or
        // effectively final locals.
        final CharSequence phoneNumber1Final      = phoneNumber1;
        final CharSequence phone1TypeFinal        = phone1Type;
        final CharSequence phoneNumber2Final      = phoneNumber2;
        final CharSequence phone2TypeFinal        = phone2Type;
        final CharSequence emailAddress1Final     = emailAddress1;
        final CharSequence email1TypeFinal        = email1Type;
        final CharSequence emailAddress2Final     = emailAddress2;
        final CharSequence email2TypeFinal        = email2Type;
        final CharSequence postalAddress1Final    = postalAddress1;

        // Because loadContact is called from onCreate on the UI thread, this Runnable runs
        // immediately and not later. onCreate relies on that when it reads numberEntry2,
        // emailEntry2 and postalEntry.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout layout    = findViewById(R.id.contactPhotoLayout);
                ImageView contactImg  = findViewById(R.id.contactPhotoImageView);
                TextView contactInits = findViewById(R.id.contactInitials);

                Uri photoURI = AppUtils.getContactPhotoUri(appContext, id);

                // Without a photo, the initials replace the photo frame, but only when the name
                // yields non-blank initials. Otherwise the layout's default photo views stay as
                // they are.
                if (photoURI == null) {
                    if (contactName != null && !TextUtils.isEmpty(contactName.trim())) {
                        String initials = AppUtils.getInitials(contactName);

                        if (!TextUtils.isEmpty(initials.trim())) {
                            layout.setVisibility(View.GONE);
                            contactImg.setVisibility(View.GONE);
                            contactInits.setVisibility(View.VISIBLE);
                            contactInits.setText(initials);
                        }
                    }
                } else {
                    // The contact's last-updated time is used as Glide's cache signature. An
                    // edited contact gets a new key, so a stale cached photo is not reused even
                    // though the disk cache keeps all versions.
                    long lastUpdated = AppUtils.getContactLastUpdated(appContext, id);

                    // Loads the photo as a 250x250 circle crop, showing the nocontact drawable
                    // until the image arrives.
                    com.bumptech.glide.Glide.with(appContext)
                        .load(photoURI)
                        .apply(
                            new RequestOptions()
                                .placeholder(R.drawable.nocontact)
                                .override(250,250)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .signature(new com.bumptech.glide.signature.ObjectKey(Long.valueOf(lastUpdated)))
                                .circleCrop()
                        )
                        .into(contactImg);
                }

                TextView numberLabel1 = findViewById(R.id.numberLabel);
                ImageView numberImage1 = findViewById(R.id.numberImage);
                TextView numberEntry1 = findViewById(R.id.numberEntry);
                TextView numberLabel2 = findViewById(R.id.numberLabel2);
                TextView numberEntry2 = findViewById(R.id.numberEntry2);

                // With no first number, the whole first phone row is hidden. The second row has no
                // else branch because it is hidden by default and revealed only by the "more
                // information" toggle.
                if (!TextUtils.isEmpty(phoneNumber1Final)) {
                    numberLabel1.setText(phone1TypeFinal);
                    numberEntry1.setText(phoneNumber1Final.toString());
                } else {
                    numberLabel1.setVisibility(View.GONE);
                    numberImage1.setVisibility(View.GONE);
                    numberEntry1.setVisibility(View.GONE);
                }

                // Setting numberEntry2 text here is what makes the second number count as "more
                // information" in onCreate.
                if (!TextUtils.isEmpty(phoneNumber2Final)) {
                    numberLabel2.setText(phone2TypeFinal);
                    numberEntry2.setText(phoneNumber2Final.toString());
                }

                TextView emailLabel1 = findViewById(R.id.emailLabel);
                ImageView emailImage1 = findViewById(R.id.emailImage);
                TextView emailEntry1 = findViewById(R.id.emailEntry);
                TextView emailLabel2 = findViewById(R.id.emailLabel2);
                TextView emailEntry2 = findViewById(R.id.emailEntry2);

                // Email entries follow the same rule as the phones: the first row is hidden when
                // empty, and the second is filled only for the toggle to reveal.
                if (!TextUtils.isEmpty(emailAddress1Final)) {
                    emailLabel1.setText(email1TypeFinal);
                    emailEntry1.setText(emailAddress1Final);
                } else {
                    emailLabel1.setVisibility(View.GONE);
                    emailImage1.setVisibility(View.GONE);
                    emailEntry1.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(emailAddress2Final)) {
                    emailLabel2.setText(email2TypeFinal);
                    emailEntry2.setText(emailAddress2Final);
                }

                TextView postalLabel1 = findViewById(R.id.postalLabel);
                TextView postalEntry1 = findViewById(R.id.postalEntry);

                // The label gets its text only when an address exists. An empty postalEntry keeps
                // the toggle from treating the address as hidden information.
                if (!TextUtils.isEmpty(postalAddress1Final)) {
                    postalLabel1.setText(R.string.address);
                    postalEntry1.setText(postalAddress1Final);
                }

                ConstraintLayout notesLayout = findViewById(R.id.contactNotesLayout);

                // The panel is shown only for a positive count. Its click opens
                // ContactNotesActivity with the same formatted first number that was used for
                // counting.
                if (notesCount > 0) {
                    notesLayout.setVisibility(View.VISIBLE);

                    TextView countTextView = findViewById(R.id.allUserNotesText);

                    countTextView.setText(String.format(Locale.getDefault(), "%1d", notesCount));

                    notesLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logSelectContent(activity, R.id.contactNotesLayout, R.string.firebase_contact_notes, R.string.firebase_click);

                            // Both detail screens receive the formatted first number as
                            // "contact_number", matching the key used by countNotesForNumber and
                            // countGroupedComments.
                            Intent intent = new Intent(getWindow().getDecorView().getContext(), ContactNotesActivity.class);
                            intent.putExtra("contact_number", AppUtils.formatPhoneNumber(getWindow().getDecorView().getContext(), phoneNumber1Final.toString()));
                            startActivityForResult(intent, 03);
                        }
                    });
                } else {
                    notesLayout.setVisibility(View.GONE);
                }

                ConstraintLayout commentsLayout = findViewById(R.id.contactCommentsLayout);

                if (commentsCount > 0) {
                    commentsLayout.setVisibility(View.VISIBLE);

                    TextView countTextView = findViewById(R.id.allUserCommentsText);

                    countTextView.setText(String.format(Locale.getDefault(), "%1d", commentsCount));

                    commentsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logSelectContent(activity, R.id.contactCommentsLayout, R.string.firebase_contact_comments, R.string.firebase_click);

                            Intent intent = new Intent(getWindow().getDecorView().getContext(), ContactCommentsActivity.class);
                            intent.putExtra("contact_number", AppUtils.formatPhoneNumber(getWindow().getDecorView().getContext(), phoneNumber1Final.toString()));
                            startActivityForResult(intent, 05);
                        }
                    });
                } else {
                    commentsLayout.setVisibility(View.GONE);
                }
            }
        });

        AppLogger.logEnd();
    }

    /**
     * Appends the next page of up to 20 call rows from the open callLogCursor, then advances
     * visibleCallLimit. This relies on onCreate having queried the cursor, which is true whenever
     * the button that calls this is visible.
     */
    private void loadMoreCalls() {
        // Only add calls when some are not shown yet
        if (callLogCursor.getCount() > visibleCallLimit) {
            String[] callArguments = {contactName};
            String callSelection = "a.contact_name = ?";

            // A fresh adapter over the same cursor produces the rows. Rows that are already shown
            // are not rebuilt.
            CursorAdapter adapter = new CallListAdapter(this, callLogCursor, callSelection, callArguments);
            LinearLayout callListLayout = findViewById(R.id. contact_call_list);

            // Adds rows visibleCallLimit to visibleCallLimit+19, stopping at the cursor's end.
            // With 45 calls, the first press adds rows 20 to 39 and the second adds 40 to 44.
            for (int i = visibleCallLimit; i < callLogCursor.getCount() && i < visibleCallLimit + 20; i++) {
                View view = adapter.getView(i, null, callListLayout);
                callListLayout.addView(view);
            }

            // The limit always grows by a full 20, even on a short last page, so it can pass the
            // row count. In the 45-call example it becomes 60.
            visibleCallLimit += 20;

            // Hide the button once every call is shown
            if (callLogCursor.getCount() <= visibleCallLimit) {
                Button showMoreButton = findViewById(R.id.showMoreCallsButton);

                showMoreButton.setVisibility(View.GONE);
            }
        }
    }
}
