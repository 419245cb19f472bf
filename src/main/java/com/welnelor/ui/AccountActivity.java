/*
 * Shows and edits the signed-in user's profile. populateViews inflates the layout, fills the name,
 * email, phone, verification state and photo from UserPreferences and AuthPreferences, and
 * attaches every listener. The toolbar Done button stores a changed phone number or name and
 * starts SaveAccountNameTask. Picking a photo runs from addImage through onActivityResult, which
 * scales, rotates, Base64-encodes, uploads and stores the image. Sign-out either shows a
 * confirmation dialog when transactions are pending, or wipes local data, disconnects the socket
 * and returns to the welcome screen. A ContentObserver registered in onCreate and removed in
 * onDestroy reruns populateViews on each profile change, rebuilding the whole screen.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.providers.ProfileProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.connectors.ProfilePictureTask;
import com.welnelor.ui.connectors.SaveAccountNameTask;
import com.welnelor.ui.connectors.VerifyEmailTask;
import com.welnelor.ui.fragments.SignOutDialog;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import io.socket.client.Socket;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {
    Activity activity;
    Context context;
    Bitmap photo;
    /**
     * Each populateViews run resets nameValid and phoneValid to true; isValidPhone recomputes
     * phoneValid when the number field loses focus and when Done is pressed.
     */
    Boolean nameValid;
    Boolean phoneValid;
    /**
     * Set to false on each populateViews run and to true once Done is pressed; its value is passed
     * to SaveAccountNameTask.
     */
    Boolean updateRequested;
    /**
     * Request code shared by addImage and onActivityResult, so the picker's result can be told
     * apart from other results.
     */
    static private int imageRequestCode = 1;
    ImageView photoView;
    UserPreferences profile;
    AuthPreferences phoneStore;
    TextView messageView;
    /**
     * Config loaded from AppUtils.loadConfig; VerifyEmailTask receives it when the resend-email
     * button is tapped.
     */
    JSONObject settings;
    JSONObject pictureJson;

    /**
     * Created and registered in onCreate, and unregistered in onDestroy.
     */
    ProfileObserver profileObserver;

    // ----------------------------------------------------------------------------------------------------------------
    public void addImage(View view) {
        // Asks any app that can return content for an image. The chosen URI comes back in
        // onActivityResult under imageRequestCode.
        AppLogger.logStartDebug();
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(photoPickerIntent, imageRequestCode);
        AppLogger.logEnd();
    }

    /**
     * Runs from onCreate and again from ProfileObserver on every profile change. Each run
     * therefore calls setContentView afresh, re-reads all preferences, and re-attaches every
     * listener to the new views.
     */
    void populateViews() {
        // Set the content View
        setContentView(R.layout.activity_account);

        Intent signupIntent = new Intent(this, MainActivity.class);

        messageView = findViewById(R.id.account_message);
        context = getApplicationContext();
        activity = this;
        settings = AppUtils.loadConfig(getApplicationContext());
        profile = new UserPreferences(getApplicationContext());
        phoneStore = new AuthPreferences(getApplicationContext());
        updateRequested = false;

        // Tints the body layer of the photo frame's layered background transparent. mutate() comes
        // first so the tint does not spread to other users of the same drawable resource.
        FrameLayout circle = findViewById(R.id.photoLayout);
        Drawable hollowCircle = circle.getBackground();
        if (hollowCircle instanceof LayerDrawable) {
            // cast to 'LayerDrawable'
            LayerDrawable layerDrawable = (LayerDrawable) hollowCircle;
            Drawable drawable = layerDrawable.findDrawableByLayerId(R.id.body);
            if (drawable != null) {
                Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, android.R.color.transparent));
            }
        }

        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        TextView toolbarText = findViewById(R.id.toolbarText);
        Button doneButton = findViewById(R.id.toolbarButton);

        // Toolbar wiring is skipped entirely if any of the three views is absent from the layout.
        if (backButton != null && toolbarText != null && doneButton != null) {
            toolbarText.setText(R.string.profile);

            doneButton.setText(R.string.done);
            doneButton.setSingleLine();
            doneButton.setVisibility(View.VISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });

            // Hides the keyboard, saves whichever of phone and name changed, and starts one upload
            // if either did. It then closes the screen in every case, including when the number
            // was rejected.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Done button clicked");
                    updateRequested = true;
                    messageView.setText("");
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }

                    EditText name = findViewById(R.id.account_full_name);
                    EditText number = findViewById(R.id.account_number);
                    Boolean update = false;

                    if (name != null && number != null) {
                        // These locals shadow the fields of the same names with fresh preference
                        // objects over the application context.
                        AuthPreferences phoneStore = new AuthPreferences(context);
                        UserPreferences profile = new UserPreferences(context);

                        // For example, "+447700" has its plus stripped and passes, while "07700-1"
                        // fails and appends the invalid-number message to messageView.
                        phoneValid = isValidPhone(number.getText().toString());
                        // A valid number that differs from the stored one is saved and marks an update.
                        // Otherwise phoneValid chooses the message.
                        if (phoneValid && !number.getText().toString().equals(phoneStore.getNumber())) {
                            AppLogger.debug("Phone number passed checks, will update it");
                            AppUtils.logSelectContent(activity, R.id.account_number, R.string.firebase_phone_number_updated, R.string.firebase_submit);

                            phoneStore.setNumber(number.getText().toString());
                            update = true;
                        } else {
                            // Only bother to update if it has changed
                            if (!phoneValid) {
                                AppLogger.debug("Phone number failed to pass checks, won't proceed");
                                number.setHint(R.string.add_number_title);
                                number.setHintTextColor(getResources().getColor(R.color.welnelor_cinnabar));
                            } else {
                                AppLogger.debug("Phone number didn't change, no point updating");
                            }
                        }

                        // The name has no format check here: any text that differs from the stored
                        // name is saved, including an empty one.
                        if (!name.getText().toString().equals(profile.getName())) {
                                AppLogger.debug("Name was updated, will update it");
                                AppUtils.logSelectContent(activity, R.id.account_full_name, R.string.firebase_name_updated, R.string.firebase_submit);

                                profile.setName(name.getText().toString());
                                update = true;
                        } else {
                            // Only bother to update if it has changed
                            if (!nameValid) {
                                AppLogger.debug("Name failed to pass checks, won't proceed");
                                name.setText("");
                                name.setHint(R.string.name_hint);
                                name.setHintTextColor(getResources().getColor(R.color.welnelor_cinnabar));
                            } else {
                                AppLogger.debug("Name was unchanged or blank, no point updating");
                            }
                        }

                        // A single SaveAccountNameTask covers both name and phone changes; it is
                        // not started when neither changed.
                        if (update) {
                            AppLogger.debug("Details changed, sending update to server");
                            new SaveAccountNameTask(activity, updateRequested).execute();
                        }
                    }
                    finish();
                }
            });
        }

        ImageView photoView = findViewById(R.id.contactPhotoImageView);
        Button signOutButton = (Button)findViewById(R.id.signoutButton);
        // The stored picture is the Base64 string written by onActivityResult. An empty string
        // means no photo, which leaves the layout's own image; flag 0 is Base64.DEFAULT.
        if (profile.getProfilePicture().length() > 0) {
            byte[] bitmapData = Base64.decode(profile.getProfilePicture(), 0);

            // Both sampling bounds are half of the profile_picture dimension, so the decoded
            // bitmap is sized for a square view.
            int height = getResources().getDimensionPixelSize(R.dimen.profile_picture)/2;
            int width  = getResources().getDimensionPixelSize(R.dimen.profile_picture)/2;

            Bitmap bitmapImage = AppUtils.decodeSampledBitmap(bitmapData, height, width);

            if (photoView != null) {
                photoView.setImageBitmap(bitmapImage);
            }
        }

        TextView name = findViewById(R.id.account_full_name);
        if (name != null) {
            name.setText(profile.getName());
        }

        final TextView email = findViewById(R.id.account_email);
        if (email != null) {
            email.setText(profile.getUsername());
        }

        final TextView number = findViewById(R.id.account_number);
        if (number != null) {
            number.setText(phoneStore.getNumber());
        }

        // Both flags start true for each fresh build of the views.
        nameValid = true;
        phoneValid = true;

        if (signOutButton != null) {
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logStartDebug();

                    // If there is still unprocessed data, ask for confirmation before logging out;
                    //  otherwise clear the local data and log out straight away
                    boolean hasUnprocessed = TransactionLogHelper.getInstance(context).hasPendingWork();
                    Intent loginIntent;

                    if (hasUnprocessed) {
                        AppLogger.debug("UNPROCESSED TRANSACTIONS - showing confirm logout alert");

                        // On this path the dialog takes over the sign-out decision; nothing is
                        // cleared here.
                        SignOutDialog signOut = new SignOutDialog();
                        signOut.show(getSupportFragmentManager(), "SignOutDialogFragment");
                    } else {
                        // Disable sync
                        CacheSyncAdapter.disableSync(context);
                        // Clear all locally cached data
                        CacheSyncAdapter.clearAllData(context);

                        // Clear the stored account details
                        AuthPreferences.clearAll(context);

                        // Disconnect the socket
                        Socket socket = ((MainApplication)context).getSocket();
                        // context holds the application context, which is cast to MainApplication
                        // to reach its shared socket. Without a socket there is nothing to
                        // disconnect.
                        if (socket != null) {
                            // Repeats disconnect() for as long as connected() returns true, so the loop ends only
                            // once connected() returns false.
                            while (socket.connected()) {
                                AppLogger.debug("Socket connected, disconnecting...");
                                socket.disconnect();
                            }
                        }

                        // Take user back to the welcome screen
                        loginIntent = new Intent(context, welcomeActivity.class);

                        // finishAffinity closes this activity and those beneath it in the task
                        // with the same affinity, so back cannot return to the signed-in screens.
                        finishAffinity();
                        startActivity(loginIntent);

                        AppLogger.logEnd();
                    }
                }
            });
        }

        final ImageView verified = findViewById(R.id.account_verified);
        final TextView textVerified = findViewById(R.id.textVerified);
        Button resendEmailButton = findViewById(R.id.resendEmailButton);
        // The verification flag drives three views: a check or a red-tinted cross icon, the
        // verified or unverified label, and whether the resend-email button is shown.
        if (verified != null) {
            if (profile.getEmailVerified()) {
                verified.setImageResource(R.drawable.validation_check_icon);
                if (resendEmailButton != null) {
                    resendEmailButton.setVisibility(View.GONE);
                }
                if (textVerified != null) {
                    textVerified.setText(R.string.verified);
                }
            } else {
                verified.setImageResource(R.drawable.validation_cross_icon);
                verified.setColorFilter(context.getResources().getColor(R.color.welnelor_red));
                if (resendEmailButton != null) {
                    resendEmailButton.setVisibility(View.VISIBLE);
                }
                if (textVerified != null) {
                    textVerified.setText(R.string.unverified);
                }
            }
        }

        if (resendEmailButton != null) {
            resendEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logStartDebug();
                    // Each tap starts a new VerifyEmailTask with the loaded config, so repeated
                    // taps start repeated tasks.
                    new VerifyEmailTask(activity, settings).execute();
                    AppLogger.logEnd();
                }
            });
        }


        // Tapping either field, or the name field losing focus, clears messageView so stale errors
        // disappear.
        if (name != null) {
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logStartDebug();
                    messageView.setText("");
                    AppLogger.logEnd();
                }
            });

            name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        messageView.setText("");
                    }
                }
            });
        }

        if (number != null) {
            number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logStartDebug();
                    messageView.setText("");
                    AppLogger.logEnd();
                }
            });

            number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Leaving the number field validates it at once. A failure appends an
                        // invalid-number line to messageView.
                        phoneValid = isValidPhone(number.getText().toString());
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logStartDebug();
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result that carries data is handled; a cancel or any other
        // request code stops after super.
        if (requestCode == imageRequestCode && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                try {
                    int orientation = 0;

                    //  Get orientation from the media store
                    String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
                    // MediaStore's ORIENTATION column gives the rotation in degrees. If the
                    // provider returns no cursor or no row, orientation stays 0 and the image is
                    // not rotated.
                    Cursor c = context.getContentResolver().query(selectedImage, projection, null, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                orientation = c.getInt(0);
                            }
                        } finally {
                            c.close();
                        }
                    }
                    // The image is decoded already downscaled by loadBitmap, so rotation works on
                    // the smaller bitmap.
                    photo = loadBitmap(selectedImage);

                    //  Rotate photo if needed
                    photo = rotateBitmap(photo, orientation);

                    photoView = findViewById(R.id.contactPhotoImageView);
                    photoView.setImageBitmap(photo);

                    // The same Base64 string is sent in the JSON body and stored locally, so
                    // populateViews can redraw it later.
                    String photoString = AppUtils.toBase64(photo);
                    pictureJson = new JSONObject();
                    try {
                        pictureJson.put("profile_picture", photoString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new ProfilePictureTask(this, pictureJson, photo).execute();

                    AppUtils.logSelectContent(this, R.id.contactPhotoImageView, R.string.firebase_profile_image_updated, R.string.firebase_submit);
                    // The picture is stored only after the upload task starts. Any exception
                    // before this point, including one from decoding or rotating, is logged by the
                    // catch below and leaves the stored picture unchanged.
                    profile.setProfilePicture(photoString);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
        AppLogger.logEnd();
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler() binds to the calling thread's looper, which is the main thread here, so
        // onChange and its populateViews run on the UI thread.
        profileObserver = new ProfileObserver(new Handler());
        // Passing false means only changes to CONTENT_URI itself notify the observer, not changes
        // to URIs below it.
        getApplicationContext().getContentResolver().registerContentObserver(ProfileProvider.CONTENT_URI, false, profileObserver);

        populateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logStartDebug();
        AppLogger.debug("Stopping content observers for profile changes");

        // The observer is removed through context's resolver. context is the application context
        // set in populateViews, the same context used for registration in onCreate.
        if (profileObserver != null) {
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    if (profileObserver != null) {
                        resolver.unregisterContentObserver(profileObserver);
                    }
                } else {
                    AppLogger.debug("resolver is null");
                }
            } else {
                AppLogger.debug("context is null");
            }
        } else {
            AppLogger.debug("profileObserver is null");
        }
        AppLogger.logEnd();
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();
        AppUtils.setCurrentScreen(this, R.string.firebase_profile_selected);
        AppLogger.logEnd();
    }

    /**
     * Decodes in two passes over two separate streams, because the bounds-only pass consumes the
     * first one. The first pass reads only the dimensions; the second decodes with the
     * inSampleSize chosen from them. Returns null when the second stream was not opened.
     */
    private Bitmap loadBitmap(Uri selectedImage) {
        AppLogger.logStartDebug();
        InputStream imageStream = null;
        InputStream imageStream2 = null;
        try {
            imageStream = getContentResolver().openInputStream(selectedImage);
            imageStream2 = getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;      // Obtain the size of the image, without loading it in memory

        if (imageStream != null) {
            try {
                BitmapFactory.decodeStream(imageStream, null, options);
            } finally {
                closeStream(imageStream);
            }
        }

        // Find the correct scale value. It should be the power of 2 & divide both height and width
        options.inSampleSize = calculateInSampleSize(options);

        // Now we are ready to load in the scaled image
        options.inJustDecodeBounds = false;
        AppLogger.logEnd();

        // If the first stream could not be opened, the outHeight and outWidth values stay unset,
        // and the sample size computed from them falls back to 1.
        if (imageStream2 != null) {
            try {
                return BitmapFactory.decodeStream(imageStream2, null, options);
            } finally {
                closeStream(imageStream2);
            }
        }
        return null;
    }

    private void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The thresholds are fixed at 512 high and 1024 wide, not taken from the view. For a 3000×4000
     * (height×width) image, the loop doubles at 1 and at 2, then stops at 4 because 4000/4 = 1000
     * < 1024, returning 4. A 600×800 image enters the if but fails the loop test at once,
     * returning 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        AppLogger.logStartDebug();
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > 512 || width > 1024) {
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((height / inSampleSize) >= 512 && (width / inSampleSize) >= 1024) {
                inSampleSize *= 2;
            }
        }
        AppLogger.logEnd();
        return inSampleSize;
    }

    /**
     * Rotates by orientation degrees using a Matrix over the whole source, which yields a new
     * bitmap whose sides are swapped for 90 or 270. At 0 the same bitmap is returned unchanged.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        AppLogger.logStartDebug();
        if (orientation != 0)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix mtx = new Matrix();
            mtx.preRotate(orientation);
            return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
        }
        AppLogger.logEnd();
        return bitmap;
    }

    /**
     * Accepts one optional leading '+' followed by one or more digits 0-9. Empty input returns
     * false with no message. Any other failure appends the invalid-number text to messageView, on
     * a new line if it already holds text. For example, "+123" passes; "+" leaves an empty
     * remainder and fails with the message; "12 34" fails.
     */
    private Boolean isValidPhone(CharSequence target) {
        AppLogger.logStartDebug();
        if (target.length() > 0) {
            CharSequence inputPhone;
            if (target.charAt(0) == '+') {
                inputPhone = target.subSequence(1, target.length());
            } else {
                inputPhone = target;
            }

            String PHONE_PATTERN = "^\\d+$";
            Pattern pattern = Pattern.compile(PHONE_PATTERN);
            Matcher matcher = pattern.matcher(inputPhone);
            if (matcher.matches()) {
                // If phone is valid, continue.
                return true;
            } else {
                // If phone is invalid, displays error below Number Account Activity
                CharSequence messageText;

                if (messageView.getText().equals("")) {
                    messageText = getString(R.string.invalid_number);
                } else {
                    messageText = messageView.getText() + "\n" + getString(R.string.invalid_number);
                }
                messageView.setText(messageText);

                AppLogger.logEnd();
            }
        }
        return false;
    }

    /**
     * Reruns populateViews on any notification for the profile URI, so the screen shows the latest
     * stored profile.
     */
    private class ProfileObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form with no URI, so both callback paths perform the
            // same reload.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Reload the view
            populateViews();
        }

    }
}
