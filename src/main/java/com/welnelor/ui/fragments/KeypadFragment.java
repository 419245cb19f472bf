package com.welnelor.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.connectors.ContactSearchTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dial pad: builds a number from key presses, searches contacts as it is typed (debounced by 300
 * ms), resizes the entry font to fit, and places the call.
 */
public class KeypadFragment extends Fragment {
    Activity activity;
    /**
     * Bounds for the entry font-size search, in the same units TextView.setTextSize(float) takes
     * (sp).
     */
    int minTextSize = 20;
    int maxTextSize = 30;
    /**
     * Set on the first run of onResume() either way, so onResume() only ever asks for contacts permission or
     * starts the initial search once per fragment instance.
     */
    Boolean permissionRequested = false;
    private View keypadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keypadView = inflater.inflate(R.layout.fragment_keypad, container, false);
        activity = getActivity();

        /**
         * ==========================================================================================
         * Get a handle to the editable element that lets the user enter some text
         * ==========================================================================================
         */
        final TextView phoneNumberEntry = (TextView) keypadView.findViewById(R.id.phoneNumberEntry);

        /**
         * ==========================================================================================
         * Get a handle on all the buttons and assign to them a callback handler so they trigger the
         * necessary action.
         * ==========================================================================================
         */
        final LinearLayout buttonOne = (LinearLayout) keypadView.findViewById(R.id.buttonOne);
        buttonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOne(v);
                buttonOne.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });


        final LinearLayout buttonTwo = (LinearLayout) keypadView.findViewById(R.id.buttonTwo);
        buttonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTwo(v);
                buttonTwo.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonThree = (LinearLayout) keypadView.findViewById(R.id.buttonThree);
        buttonThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickThree(v);
                buttonThree.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonFour = (LinearLayout) keypadView.findViewById(R.id.buttonFour);
        buttonFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFour(v);
                buttonFour.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonFive = (LinearLayout) keypadView.findViewById(R.id.buttonFive);
        buttonFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFive(v);
                buttonFive.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonSix = (LinearLayout) keypadView.findViewById(R.id.buttonSix);
        buttonSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSix(v);
                buttonSix.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonSeven = (LinearLayout) keypadView.findViewById(R.id.buttonSeven);
        buttonSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSeven(v);
                buttonSeven.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonEight = (LinearLayout) keypadView.findViewById(R.id.buttonEight);
        buttonEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEight(v);
                buttonEight.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonNine = (LinearLayout) keypadView.findViewById(R.id.buttonNine);
        buttonNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickNine(v);
                buttonNine.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonAsterisk = (LinearLayout) keypadView.findViewById(R.id.buttonAsterisk);
        buttonAsterisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAsterisk(v);
                buttonAsterisk.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonZero = (LinearLayout) keypadView.findViewById(R.id.buttonZero);
        buttonZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickZero(v);
                buttonZero.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        // Returning true consumes the long press, so holding zero appends only "+" and not a "0"
        // as well.
        buttonZero.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickZero(v);
                buttonZero.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return true;
            }

        });

        final LinearLayout buttonHash = (LinearLayout) keypadView.findViewById(R.id.buttonHash);
        buttonHash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHash(v);
                buttonHash.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final Button buttonDial = (Button) keypadView.findViewById(R.id.buttonDial);
        buttonDial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A call needs both CALL_PHONE and READ_CALL_LOG. If either is missing, no call is
                // placed here; the user has to press dial again after granting.
                if  (
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                    ) {
                    // We have permission, just make the call
                    onClickDial();
                } else {
                    // Request permission
                    List<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.CALL_PHONE);
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                    permissions.add(Manifest.permission.READ_CALL_LOG);
                    // READ_PHONE_NUMBERS exists only from API 26, so older devices are not asked
                    // for it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                    }
                    // Request code 2 keeps this request apart from the contacts request, which
                    // uses 1.
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 2);
                }

                buttonDial.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        final LinearLayout buttonBack = (LinearLayout) keypadView.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastDigit(v);
                buttonBack.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        buttonBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearNumber(v);
                buttonBack.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return false;
            }
        });

        /**
         * ==========================================================================================
         * Add a listener for text changed events so we can change the font size of the entry element
         * ==========================================================================================
         */
        phoneNumberEntry.addTextChangedListener(new ContactSearchWatcher(this, phoneNumberEntry));

        /**
         * ==========================================================================================
         * Post runnables to be run on the UI thread when the view has been laid out so that we can query its layout / height
         * ==========================================================================================
         */
        keypadView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the view has been laid out; before layout, getHeight() returns 0 and
                // the check would never trigger.
                shrinkButtonsIfShort();
            }
        });

        return keypadView;
    }

    /**
     * Removes the keypad button margins when the keypad is nearly as tall as the screen, so all
     * rows still fit.
     */
    private void shrinkButtonsIfShort() {
        // Deal with the margins on the keypad if necessary (if the keypad is "too high")
        Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // If the height of the screen is less than the height of the buttons from a nearly full-screen view (200 is an approximate nominal figure), then remove the margins on the buttons
        if (size.y - 200 < keypadView.getHeight()) {
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonOne));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonTwo));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonThree));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonFour));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonFive));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonSix));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonSeven));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonEight));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonNine));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonAsterisk));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonZero));
            clearButtonMargins((LinearLayout)keypadView.findViewById(R.id.buttonHash));
        }
    }

    /**
     * Each button must be a direct child of a ConstraintLayout, or this cast throws.
     */
    private void clearButtonMargins(LinearLayout button) {
        ((ConstraintLayout.LayoutParams) button.getLayoutParams()).setMargins(0,0,0,0);
        // Changing the margins on existing params has no visible effect until the next layout
        // pass, so one is requested here.
        button.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        // We need a permission to read contacts in order to do the asynchronous contact search
        if (!permissionRequested) {
            // Asks for contacts access only once. The debounced search task asks again if it is
            // still missing when text changes.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                AppLogger.warn("READ_CONTACT permission required");
                permissionRequested = true;
            } else {
                // An empty query searches with no filter on the first visit, before anything has
                // been typed.
                ContactSearchTask contactSearchTask = new ContactSearchTask(getActivity(), "");
                contactSearchTask.execute();
                permissionRequested = true;
            }
        }
    }

    public void onClickOne(View v) {
        appendDigit("1");
    }

    public void onClickTwo(View v) {
        appendDigit("2");
    }

    public void onClickThree(View v) {
        appendDigit("3");
    }

    public void onClickFour(View v) {
        appendDigit("4");
    }

    public void onClickFive(View v) {
        appendDigit("5");
    }

    public void onClickSix(View v) {
        appendDigit("6");
    }

    public void onClickSeven(View v) {
        appendDigit("7");
    }

    public void onClickEight(View v) {
        appendDigit("8");
    }

    public void onClickNine(View v) {
        appendDigit("9");
    }

    public void onClickZero(View v) {
        appendDigit("0");
    }

    /**
     * "+" goes through the same path as the digits, so it also shows the back button and triggers
     * a contact search.
     */
    public void onLongClickZero(View v) {
        // Add a + character to the entry
        appendDigit("+");
    }

    public void onClickAsterisk(View v) {
        appendDigit("*");
    }

    public void onClickHash(View v) {
        appendDigit("#");
    }

    /**
     * Reads the number from the on-screen entry, so nothing happens while getView() is null or the entry
     * is empty.
     */
    public void onClickDial() {
        if (getActivity() != null) {
            AppUtils.logSelectContent(getActivity(), R.id.buttonDial, R.string.firebase_call_placed, R.string.firebase_click);
        }

        if (getView() != null) {
            TextView phonetNumberEntry = (TextView) getView().findViewById(R.id.phoneNumberEntry);
            CharSequence phoneNumber = phonetNumberEntry.getText();

            if (phoneNumber.length() > 0) {
                AppLogger.debug("Place phone call to: " + phoneNumber.toString());

                String uri = "tel:" + phoneNumber.toString().replace("#", Uri.encode("#")) ;

                // This special number opens a video instead of placing a call
                if (phoneNumber.toString().equals("01189998819991197253")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=ab8GtuPdrUQ&feature=player_embedded")));
                } else {
                    // ACTION_CALL dials directly without the dialer UI, so it needs CALL_PHONE at
                    // the moment of the call.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(uri));
                    // The permission can be revoked between the check and this call; the
                    // SecurityException is logged instead of crashing the fragment.
                    try {
                        startActivity(callIntent);
                    } catch (SecurityException ex) {
                        AppLogger.warn("Unable to place call as we don't have permission: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Appends a character to the text entry box and shows the back button.
     * @param digit The character to append
     */
    private void appendDigit(String digit) {
        // Both lookups go through getView(), so key presses that arrive while it is null are dropped.
        if (getView() != null) {
            TextView phonetNumberEntry = (TextView) getView().findViewById(R.id.phoneNumberEntry);
            phonetNumberEntry.append(digit);

            // Show the back button now that there is data to backspace
            LinearLayout deleteButton = (LinearLayout) getView().findViewById(R.id.buttonBack);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the last digit from the dial pad, hiding the back button once the entry is empty.
     */
    private void deleteLastDigit(View v) {
        if (getView() != null) {

            final TextView phoneNumberEntry = (TextView) getView().findViewById(R.id.phoneNumberEntry);
            CharSequence phoneNumber = phoneNumberEntry.getText();
            AppLogger.debug("Before phoneNumber = " + phoneNumber);
            // Pressing back on an empty entry leaves the text unchanged, but it is still set again
            // below.
            if (phoneNumber.length() > 0)
            {
                phoneNumber = phoneNumber.subSequence(0, phoneNumber.length() - 1);
                if (phoneNumber.length() == 0)
                {
                    LinearLayout deleteButton = (LinearLayout) getView().findViewById(R.id.buttonBack);
                    // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                    // shift when the entry empties.
                    deleteButton.setVisibility(View.INVISIBLE);
                }
            }
            AppLogger.debug("After phoneNumber = " + phoneNumber);
            // setText notifies the TextWatcher, so every delete restarts the debounced contact
            // search and font resize.
            phoneNumberEntry.setText(phoneNumber);
        }
    }

    /**
     * Removes all the digits added to the dialpad. This is activated by holding down the backspace button.
     */
    private void clearNumber(View v) {
        // Unlike appendDigit, this works through getView(), so it does nothing while getView() is null.
        if (getView() != null) {

            TextView phoneNumberEntry = (TextView) getView().findViewById(R.id.phoneNumberEntry);
            phoneNumberEntry.setText("");

            LinearLayout deleteButton = (LinearLayout) getView().findViewById(R.id.buttonBack);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses scaledDensity so the result is in sp, matching setTextSize(float). Example: 48 px at
     * scaledDensity 2 is 24 sp.
     */
    private float pxToDp(float px) {
        return px / activity.getResources().getDisplayMetrics().scaledDensity;
    }

    private float dpToPx(float dp) {
        return dp * activity.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Class that implements the "TextWatcher" interface for listening to events on editable TextViews.
     * 300ms after the text changes it runs a contact search and resizes the font of the TextView so
     * that the number fits. A further change within that time cancels the pending run.
     */
    class ContactSearchWatcher implements TextWatcher {
        /**
         * Timer that runs the delayed update on a background thread
         */
        Timer timer;

        /**
         * Reference to the fragment that instantiates this object.
         */
        final KeypadFragment fragment;

        /**
         * Reference to the TextView which represents the edit box
         */
        final TextView textView;

        ContactSearchWatcher (KeypadFragment fragment, TextView entry) {
            this.fragment = fragment;
            this.textView = entry;
        }

        /**
         * Schedules the contact search and font resizing after the text has been changed.
         * @param editable The Editable object that represents the edit box
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // onTextChanged runs before this and cancels the previous timer, so only the last
            // change within 300 ms runs. Typing "1" then "2" quickly searches once, for "12".
            timer = new Timer();
            timer.schedule(new EntryUpdateTask(this, editable), 300);
        }

        /**
         * Called immediately before the content of the TextView changes. This callback
         * is not used in the context of this ContactSearchWatcher.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Called when the TextView content has changed. Cancels any pending update.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLogger.logStartDebug();

            // Cancel also ends the previous Timer's thread; each change creates a new Timer.
            if (timer != null) {
                timer.cancel();
            }

            AppLogger.logEnd();
        }

        class EntryUpdateTask extends TimerTask {
            final ContactSearchWatcher watcher;
            final Editable editable;

            EntryUpdateTask(ContactSearchWatcher watcher, Editable editable) {
                this.watcher = watcher;
                this.editable = editable;
            }

            /**
             * Runs on the Timer's background thread, so any view change has to be posted to the UI
             * thread.
             */
            @Override
            public void run() {
                // Make sure we have permission to view contacts (and ask for permission first if appropriate)
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                    AppLogger.warn("READ_CONTACT permission required");
                } else {
                    AppLogger.debug("Updating contacts with '" + editable.toString() + "'");
                    ContactSearchTask contactSearchTask = new ContactSearchTask(activity, editable.toString());
                    contactSearchTask.execute();
                }

                /** ========================================================================================================
                 * Implement the font resizing
                 * =========================================================================================================
                 */
                int desiredWidth = textView.getWidth() - textView.getPaddingRight() - textView.getPaddingLeft();

                // Iterate over font sizes finding one that fits
                Paint paint = new Paint();
                // Starts from the current size in sp. Example: 48 px at scaledDensity 2 starts at
                // 24.
                float fontSize = pxToDp(textView.getTextSize());
                paint.setTextSize(dpToPx(fontSize));
                String text = textView.getText().toString();
                float textWidth = paint.measureText(text);

                if (textWidth < desiredWidth) {
                    // Grows one sp at a time until the text no longer fits or the size passes
                    // maxTextSize. The final decrement steps back to the last size that fitted:
                    // stopping at 31 gives 30, and a text too wide at 27 gives 26.
                    while (textWidth < desiredWidth && fontSize <= maxTextSize) {
                        fontSize += 1;
                        paint.setTextSize(dpToPx(fontSize));
                        textWidth = paint.measureText(text);
                    }
                    fontSize -= 1;
                } else {
                    // Shrinks until the text fits and the size is at most maxTextSize. A size that
                    // has dropped below minTextSize while the text is still too wide is reset to
                    // minTextSize and kept.
                    while (textWidth > desiredWidth || fontSize > maxTextSize) {
                        if (fontSize < minTextSize) {
                            fontSize = minTextSize;
                            break;
                        }
                        fontSize -= 1;
                        paint.setTextSize(dpToPx(fontSize));
                        textWidth = paint.measureText(text);
                    }
                }

                // We have to post this as a runnable on the main thread as we cannot access the view resources from this other
                // non-UI thread
                activity.runOnUiThread(new FontSizeUpdater(this, fontSize));
            }

            /**
             * Carries the computed size onto the UI thread. setTextSize(float) reads it as sp, the
             * same unit as the loop above.
             */
            private class FontSizeUpdater implements Runnable {
                final float size;
                final ContactSearchWatcher.EntryUpdateTask task;

                FontSizeUpdater(ContactSearchWatcher.EntryUpdateTask task, float size) {
                    this.task = task;
                    this.size = size;
                }

                public void run() {
                    // Change the size of the text
                    task.watcher.textView.setTextSize(size);
                }
            }
        }
    }
}
