/*
 * Runs the settings screen, reading user data from UserPreferences and the two switch states from
 * AppPreferences. Each row's click handler does one of three things: it starts an activity by
 * class, it starts an intent that holds only a URI, or it opens the rate-app URL from a string
 * resource. The buy-numbers, numbers, whispers, call-rules and rate-app handlers also call
 * AppUtils.logSelectContent before they navigate. onResume enables or greys out four rows
 * depending on AppUtils.isOnline. The activity and rootView fields are set in onCreateView and
 * read by onResume and by every handler and listener.
 */
package com.welnelor.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.AccountActivity;
import com.welnelor.ui.ConnectorsActivity;
import com.welnelor.ui.DialogActivity;
import com.welnelor.ui.NotificationSettingsActivity;
import com.welnelor.ui.PermissionsActivity;
import com.welnelor.ui.Settings2Activity;
import com.welnelor.ui.UpdatePasswordActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

/**
 * Settings screen. onCreateView wires the click handlers and switches once. onResume() rereads the user's
 * name, photo and connectivity each time it runs, so those parts pick up changes made elsewhere.
 */
public class SettingsFragment extends Fragment {

    /**
     * Host activity, stored once in onCreateView. The logSelectContent calls in the handlers and
     * switch listeners pass this field, and so do the PermissionsActivity calls in the
     * call-recording listener.
     */
    private Activity activity;
    /**
     * onResume() looks up all its views here, so it depends on onCreateView having inflated the layout.
     */
    private View rootView;

    @Override
    public void onResume() {
        super.onResume();

        // Only this view is null-checked, so the name is skipped when the layout lacks it. The
        // photo and row lookups below are used without a check, so those ids must exist.
        TextView accountFullName =
                rootView.findViewById(R.id.account_full_name);

        UserPreferences userPreferences =
                new UserPreferences(getActivity());

        if (accountFullName != null) {
            // getName() must not return null, because isEmpty is called on it directly. An empty
            // name falls back to the username, so a name of "" with username "user1" shows
            // "user1".
            if (userPreferences.getName().isEmpty()) {
                AppLogger.debug("User doesn't have a name yet, using username.");
                accountFullName.setText(userPreferences.getUsername());
            } else {
                accountFullName.setText(userPreferences.getName());
            }
        }

        // Retrieve Profile Pic from userPreferences and display
        ImageView accountProfilePhoto = rootView.findViewById(R.id.menu_profile_pic);
        FrameLayout photoLayout = rootView.findViewById(R.id.photoLayout);
        // Only a LayerDrawable background that has a layer with id R.id.body gets tinted. Any
        // other background is left as it is.
        Drawable profileDrawable = photoLayout.getBackground();

        if (profileDrawable instanceof LayerDrawable) {

            // cast to 'LayerDrawable'
            LayerDrawable layerDrawable = (LayerDrawable) profileDrawable;

            // findDrawableByLayerId returns null when no layer has that id, and the check below
            // skips the tint in that case.
            Drawable layer = layerDrawable.findDrawableByLayerId(R.id.body);

            if (layer != null) {
                // layer found, so tint it
                Drawable wrappedDrawable = DrawableCompat.wrap(layer.mutate());
                // ContextCompat.getColor needs the result of getActivity() as its context, so the tint is
                // skipped when that is null.
                if (getActivity() != null) {
                    // The tint is applied to the wrapped drawable that mutate() returned. The
                    // colour change therefore stays in this drawable and does not spread through
                    // the constant state shared by other copies of the resource.
                    DrawableCompat.setTint(
                            wrappedDrawable,
                            ContextCompat.getColor(getActivity(), android.R.color.transparent));
                }
            }
        }

        // getProfilePicture() must not return null. A non-empty value is read as Base64 and
        // decoded to bytes, which are passed with 32, 32 to AppUtils.decodeSampledBitmap. A string
        // that is not valid Base64 makes Base64.decode throw IllegalArgumentException, and nothing
        // here catches it.
        if (userPreferences.getProfilePicture().length() > 0) {
            byte[] userProfileImage = Base64.decode(userPreferences.getProfilePicture(), Base64.DEFAULT);
            Bitmap resizedProfileImage = AppUtils.decodeSampledBitmap(userProfileImage, 32, 32);
            accountProfilePhoto.setImageBitmap(resizedProfileImage);
        } else {
            // Set default image
            accountProfilePhoto.setImageResource(R.drawable.nocontact);
        }

        // getContext() is dereferenced directly, so this relies on the fragment being attached.
        // The application context is used for every colour lookup below.
        Context context = getContext().getApplicationContext();
        LinearLayout buyNumbersLayout = rootView.findViewById(R.id.settingsBuyNumbersMenu);
        ImageView buyNumbersIcon = rootView.findViewById(R.id.settingsBuyNumbersIcon);
        LinearLayout welnelorNumbersLayout = rootView.findViewById(R.id.settingsWelnelorNumbersMenu);
        ImageView welnelorNumbersIcon = rootView.findViewById(R.id.settingsWelnelorNumbersIcon);
        LinearLayout whispersLayout = rootView.findViewById(R.id.settingsWhispersMenu);
        ImageView whispersIcon = rootView.findViewById(R.id.settingsWhispersIcon);
        LinearLayout callRulesLayout = rootView.findViewById(R.id.settingsCallRulesMenu);
        ImageView callRulesIcon = rootView.findViewById(R.id.settingsCallRulesIcon);
        TextView offlineText = rootView.findViewById(R.id.settingsOfflineText);
        LinearLayout manageAccountLayout = rootView.findViewById(R.id.manageAccountLayout);

        // Nothing in onResume sets this row back to VISIBLE, so once hidden it stays hidden for
        // the life of this inflated view.
        if (!userPreferences.isAuthorized()) {
            manageAccountLayout.setVisibility(View.GONE);
        }

        // If user isn't online, grey out icons and disable functionality
        if (AppUtils.isOnline(context)) {
            // The two branches handle the same four rows and icons. They differ only in the
            // enabled flag, the offline notice's visibility and the tint (welnelor_black online,
            // welnelor_gray offline). A new row that should depend on connectivity has to be added
            // to both branches.
            offlineText.setVisibility(View.GONE);
            // The recursive helper is needed because setEnabled on a LinearLayout does not change
            // its children. Without it, the icons and labels inside a row would keep their own
            // enabled state.
            setEnabledRecursive(buyNumbersLayout, true);
            setEnabledRecursive(welnelorNumbersLayout, true);
            setEnabledRecursive(whispersLayout, true);
            setEnabledRecursive(callRulesLayout, true);
            ImageViewCompat.setImageTintList(buyNumbersIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_black)));
            ImageViewCompat.setImageTintList(welnelorNumbersIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_black)));
            ImageViewCompat.setImageTintList(whispersIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_black)));
            ImageViewCompat.setImageTintList(callRulesIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_black)));
        } else {
            // A disabled View does not perform clicks, so the listeners attached in onCreateView
            // on these four rows stop firing until a later onResume finds the device online.
            offlineText.setVisibility(View.VISIBLE);
            setEnabledRecursive(buyNumbersLayout, false);
            setEnabledRecursive(welnelorNumbersLayout, false);
            setEnabledRecursive(whispersLayout, false);
            setEnabledRecursive(callRulesLayout, false);
            ImageViewCompat.setImageTintList(buyNumbersIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_gray)));
            ImageViewCompat.setImageTintList(welnelorNumbersIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_gray)));
            ImageViewCompat.setImageTintList(whispersIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_gray)));
            ImageViewCompat.setImageTintList(callRulesIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.welnelor_gray)));
        }
    }

    /**
     * The View argument matches the OnClickListener signature. The selection is logged with the
     * row id and the buy-numbers string resource before the intent is started.
     */
    public void openBuyNumbers(View v) {
        AppLogger.logStartDebug();
        AppUtils.logSelectContent(activity,
                R.id.settingsBuyNumbersMenu,
                R.string.firebase_buy_numbers_selected,
                R.string.firebase_click);

        // The intent carries only a URI in the welnelor_browser scheme. Its host part picks the page:
        // shop here, and numbers, whispers or callrules in the sibling methods.
        Intent intent = new Intent();
        intent.setData(Uri.parse("welnelor_browser://shop"));
        // The intent has no action or component, so Android resolves it from the URI alone.
        // startActivity throws ActivityNotFoundException if no activity matches, and nothing here
        // catches it.
        startActivity(intent);
        AppLogger.logEnd();
    }

    /**
     * Same steps as openBuyNumbers, using the call-rules row id and string resource and the
     * callrules host.
     */
    public void openCallRules(View v) {
        AppLogger.logStartDebug();
        AppUtils.logSelectContent(activity,
                R.id.settingsCallRulesMenu,
                R.string.firebase_call_rules_selected,
                R.string.firebase_click);

        Intent intent = new Intent();
        intent.setData(Uri.parse("welnelor_browser://callrules"));
        startActivity(intent);
        AppLogger.logEnd();
    }

    /**
     * Same steps as openBuyNumbers, using the numbers row id and string resource and the numbers
     * host.
     */
    public void openWelnelorNumbers(View v) {
        AppLogger.logStartDebug();
        AppUtils.logSelectContent(activity,
                R.id.settingsWelnelorNumbersMenu,
                R.string.firebase_welnelor_numbers_selected,
                R.string.firebase_click);

        Intent intent = new Intent();
        intent.setData(Uri.parse("welnelor_browser://numbers"));
        startActivity(intent);
        AppLogger.logEnd();
    }

    /**
     * Builds an explicit intent from the clicked view's context. Unlike the URI-based rows, no
     * selection is logged.
     */
    public void openConnectors(View v) {
        AppLogger.logStartDebug();
        Intent connectorsActivityIntent = new Intent(v.getContext(), ConnectorsActivity.class);
        startActivity(connectorsActivityIntent);
        AppLogger.logEnd();
    }

    /**
     * The help row opens Settings2Activity through an explicit intent, with no selection logged.
     */
    public void openHelp(View v) {
        AppLogger.logStartDebug();
        Intent helpActivityIntent = new Intent(v.getContext(), Settings2Activity.class);
        startActivity(helpActivityIntent);
        AppLogger.logEnd();
    }

    /**
     * Called by the plan row's listener. It writes only the start and end log entries and starts
     * no activity.
     */
    public void onPlanClick() {
        AppLogger.logStartDebug();
        AppLogger.logEnd();
    }

    /**
     * Explicit intent to NotificationSettingsActivity, built from the clicked view's context.
     */
    public void openNotificationSettings(View v) {
        AppLogger.logStartDebug();
        Intent notificationSettingsActivityIntent =
                new Intent(v.getContext(), NotificationSettingsActivity.class);
        startActivity(notificationSettingsActivityIntent);
        AppLogger.logEnd();
    }

    /**
     * Takes no View, so the rate-app listener calls it without passing one. The URL comes from the
     * rate_app_url string resource and is opened with ACTION_VIEW, which leaves the choice of app
     * to the system.
     */
    public void onRateAppClick() {
        AppLogger.logStartDebug();
        AppUtils.logSelectContent(activity,
                R.id.rateApp,
                R.string.firebase_rate_the_app,
                R.string.firebase_click);

        Uri googlePlayUri = Uri.parse(getString(R.string.rate_app_url));
        Intent externalBrowserIntent =
                new Intent(Intent.ACTION_VIEW, googlePlayUri);
        startActivity(externalBrowserIntent);
        AppLogger.logEnd();
    }

    /**
     * Explicit intent to UpdatePasswordActivity, with no selection logged.
     */
    public void openUpdatePassword(View v) {
        AppLogger.logStartDebug();
        Intent updatePasswordActivityIntent =
                new Intent(v.getContext(), UpdatePasswordActivity.class);
        startActivity(updatePasswordActivityIntent);
        AppLogger.logEnd();
    }

    /**
     * The profile row's listener calls this to start AccountActivity.
     */
    public void openAccount(View v) {
        AppLogger.logStartDebug();
        Intent accountActivityIntent =
                new Intent(v.getContext(), AccountActivity.class);
        startActivity(accountActivityIntent);
        AppLogger.logEnd();
    }

    /**
     * Same steps as openBuyNumbers, using the whispers row id and string resource and the whispers
     * host.
     */
    public void openWhispers(View v) {
        AppLogger.logStartDebug();
        AppUtils.logSelectContent(activity,
                R.id.settingsWhispersMenu,
                R.string.firebase_whispers_selected,
                R.string.firebase_click);

        Intent intent = new Intent();
        intent.setData(Uri.parse("welnelor_browser://whispers"));
        startActivity(intent);
        AppLogger.logEnd();

    }

    /**
     * Builds the view once. It attaches a click handler to every menu row and sets up the two
     * switches, and leaves the views that onResume() refreshes to onResume().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logging calls here (logStartDebug and logEnd) bracket the whole setup, so every
        // early step below runs between them.
        AppLogger.logStartDebug();
        super.onCreate(savedInstanceState);

        // Stored here so the listeners, which run later, use this value rather than calling
        // getActivity() again.
        activity = getActivity();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here would add it twice.
        rootView =
                inflater.inflate(R.layout.settings_layout, container, false);

        // Each row below follows the same pattern: it is looked up by id and given an anonymous
        // listener that forwards to one method. These lookups are not null-checked, so every one
        // of these ids must exist in settings_layout, or setOnClickListener throws.
        LinearLayout helpLayout =
                rootView.findViewById(R.id.settingsHelpMenu);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp(v);
            }
        });

        LinearLayout passwordLayout =
                rootView.findViewById(R.id.settingsPasswordMenu);
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpdatePassword(v);
            }
        });

        LinearLayout notificationLayout =
                rootView.findViewById(R.id.settingsNotificationMenu);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationSettings(v);
            }
        });

        LinearLayout connectorsLayout =
                rootView.findViewById(R.id.settingsConnectorsMenu);
        connectorsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConnectors(v);
            }
        });

        LinearLayout profileLayout =
                rootView.findViewById(R.id.settingsProfileMenu);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccount(v);
            }
        });

        // These four rows are the same ones that onResume enables or disables by connectivity, so
        // their listeners fire only while they are enabled.
        LinearLayout buyNumberLayout =
                rootView.findViewById(R.id.settingsBuyNumbersMenu);
        buyNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuyNumbers(v);
            }
        });

        LinearLayout welnelorNumbersLayout =
                rootView.findViewById(R.id.settingsWelnelorNumbersMenu);
        welnelorNumbersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWelnelorNumbers(v);
            }
        });

        LinearLayout whispersLayout =
                rootView.findViewById(R.id.settingsWhispersMenu);
        whispersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhispers(v);
            }
        });

        LinearLayout callRulesLayout =
                rootView.findViewById(R.id.settingsCallRulesMenu);
        callRulesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallRules(v);
            }
        });

        LinearLayout rateAppLayout =
                rootView.findViewById(R.id.rateApp);
        // The clicked view is dropped here and in the plan listener because onRateAppClick and
        // onPlanClick take no arguments.
        rateAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateAppClick();
            }
        });

        LinearLayout planLayout =
                rootView.findViewById(R.id.planMenu);
        planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlanClick();
            }
        });

        // The switches are null-checked, unlike the rows. A missing switch only logs an error and
        // leaves the rest of the setup running.
        final Switch contactSyncSwitch =
                rootView.findViewById(R.id.contactSyncSwitch);
        if (contactSyncSwitch != null) {

            final AppPreferences appPreferences =
                    new AppPreferences(rootView.getContext().getApplicationContext());

            AppLogger.debug("Is contact sync enabled: " + appPreferences.getSyncContacts());
            // The saved value is applied before the listener is attached. Restoring the state
            // therefore neither logs a selection nor writes the preference back.
            contactSyncSwitch.setChecked(appPreferences.getSyncContacts());
            contactSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AppUtils.logSelectContent(activity,
                                R.id.contactSyncSwitch,
                                R.string.firebase_contacts_enabled,
                                R.string.firebase_click);
                    } else {
                        AppUtils.logSelectContent(activity,
                                R.id.contactSyncSwitch,
                                R.string.firebase_contacts_disabled,
                                R.string.firebase_click);
                    }

                    AppLogger.debug("Contact sync toggled, enabled: " + isChecked);
                    // Each toggle writes the new state straight to AppPreferences, after logging
                    // it under the enabled or disabled string resource.
                    appPreferences.setSyncContacts(isChecked);
                }
            });
        } else {
            AppLogger.error("contactSyncSwitch is null");
        }

        final Switch callRecordingSwitch =
                rootView.findViewById(R.id.callRecordingSwitch);
        final TextView transcriptionCreditsRemainingTextView =
                rootView.findViewById(R.id.transcriptionCreditsRemainingTextView);
        final TextView transcriptionAddCreditsTextView =
                rootView.findViewById(R.id.transcriptionAddCreditsTextView);
        // All three views must be found. If any is missing, the recording switch and the credits
        // text are left unbound and the Android version check below is not reached.
        if (callRecordingSwitch != null
                && transcriptionCreditsRemainingTextView != null
                && transcriptionAddCreditsTextView != null) {

            // Below Android 10 the switch and credit count are bound. Otherwise the else branch
            // hides the recording and transcription menus.
            if (AppUtils.isBelowAndroid10()) {
                final AppPreferences appPreferences =
                        new AppPreferences(rootView.getContext().getApplicationContext());

                AppLogger.debug("Is call recording enabled: " + appPreferences.getCallRecording());
                // As with contact sync, the stored value is set before the listener exists, so
                // restoring it has no side effects.
                callRecordingSwitch.setChecked(appPreferences.getCallRecording());
                callRecordingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The permission request only starts when storage and overlay
                            // permissions are missing. The preference below is still saved as true
                            // on the same toggle, without waiting for the result.
                            if (!PermissionsActivity.hasStorageAndOverlayPermissions(activity)) {
                                AppLogger.debug("Missing permissions required to record calls, requesting");
                                PermissionsActivity.requestStoragePermissions(activity);
                            }

                            AppUtils.logSelectContent(activity,
                                    R.id.callRecordingSwitch,
                                    R.string.firebase_call_recording_enabled,
                                    R.string.firebase_click);
                        } else {
                            AppUtils.logSelectContent(activity,
                                    R.id.callRecordingSwitch,
                                    R.string.firebase_call_recording_disabled,
                                    R.string.firebase_click);
                        }

                        AppLogger.debug("Call recording toggled, enabled: " + isChecked);
                        appPreferences.setCallRecording(isChecked);
                    }
                });

                Integer remainingCredits;
                // Credits at or below zero display as 0 and show the add-credits link. For
                // example, a stored -3 shows 0 with the link, while a stored 5 shows 5 and hides
                // it.
                if (appPreferences.getTranscriptionCredits() <= 0) {
                    remainingCredits = 0;
                    transcriptionAddCreditsTextView.setVisibility(View.VISIBLE);
                    transcriptionAddCreditsTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("Add transcription credits clicked");

                            AppUtils.logSelectContent(activity,
                                    R.id.callRecordingSwitch,
                                    R.string.firebase_call_recording_add_credit,
                                    R.string.firebase_click);
                            // The action extra carries out_of_transcription_credits to
                            // DialogActivity.
                            Intent intent = new Intent(getContext(), DialogActivity.class);
                            intent.putExtra("action", "out_of_transcription_credits");
                            startActivity(intent);
                        }
                    });
                } else {
                    remainingCredits = appPreferences.getTranscriptionCredits();
                    transcriptionAddCreditsTextView.setVisibility(View.GONE);
                }

                // The count is passed as a String, so 5 becomes "5". The placeholder in
                // var_credits_remaining must therefore accept a string, as %s does. This runs only
                // in onCreateView, so onResume does not refresh the count.
                transcriptionCreditsRemainingTextView.setText(String.format(
                        getResources().getString(R.string.var_credits_remaining),
                        remainingCredits.toString()));
            } else {
                // On Android 10 and later the switch gets no listener or saved state. The two
                // menus and their dividers are hidden only when all four views are found.
                final ConstraintLayout callRecordingMenu =
                        rootView.findViewById(R.id.settingsCallRecordingMenu);
                final ConstraintLayout transcriptionsMenu =
                        rootView.findViewById(R.id.settingsTranscriptionsMenu);
                final View transcriptionsDivider = rootView.findViewById(R.id.dividerTranscriptions);
                final View recordingsDivider = rootView.findViewById(R.id.dividerRecordings);

                if (callRecordingMenu != null
                        && transcriptionsMenu != null
                        && transcriptionsDivider != null
                        && recordingsDivider != null) {
                    callRecordingMenu.setVisibility(View.GONE);
                    transcriptionsMenu.setVisibility(View.GONE);
                    transcriptionsDivider.setVisibility(View.GONE);
                    recordingsDivider.setVisibility(View.GONE);
                }
            }
        } else {
            AppLogger.error("callRecordingSwitch, transcriptionCreditsRemainingTextView " +
                    "or transcriptionAddCreditsTextView is null");
        }

        AppLogger.logEnd();
        return rootView;
    }

    /**
     * Sets the flag on the view, then walks its children in order, depth first, until plain Views
     * end the recursion. For example, a LinearLayout holding an ImageView and a TextView gets
     * three setEnabled calls. It is static, so it needs no fragment instance.
     */
    public static void setEnabledRecursive(View view, boolean flag){
        view.setEnabled(flag);
        if( view instanceof ViewGroup ){
            ViewGroup group = (ViewGroup)view;

            for( int idx = 0 ; idx < group.getChildCount() ; idx++ ){
                setEnabledRecursive(group.getChildAt(idx), flag);
            }
        }
    }

}
