/*
 * Shows the connection state of the "zoho" connector and lets the user start a trial, connect,
 * upgrade or disconnect it. updateZohoStatus reads a numeric trial status from AppUtils and sets
 * the status text, user name, action icon or action text, and their click handlers to match. Each
 * action starts another activity for a result with the status as its request code, and
 * onActivityResult calls updateZohoStatus again when that activity returns. A ContentObserver on
 * CallsConnectorsProvider.CONTENT_URI also reruns updateZohoStatus whenever that URI is notified,
 * so the screen follows changes made elsewhere.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.providers.CallsConnectorsProvider;
import com.welnelor.ui.connectors.ConnectorDisconnectTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.DeviceInfo;

public class ConnectorsActivity extends BaseActivity {

    /**
     * Must run on the UI thread because it touches views; onCreate, onActivityResult and the
     * observer, whose Handler was made on the main thread, all call it there. Views are not reset
     * first, so a state that leaves a view untouched keeps whatever the previous state set.
     */
    public void updateZohoStatus() {

        AppLogger.logStartDebug();
        TextView zohoStatus = (TextView) findViewById(R.id.zohoTrialStatusTextView);
        TextView zohoUserName = (TextView) findViewById(R.id.zohoTagLineTextView);
        ImageView zohoActionImage = (ImageView) findViewById(R.id.zohoActionImageView);
        final TextView zohoActionText = (TextView) findViewById(R.id.zohoActionTextView);

        final ConnectorsActivity activity = this;
        final ConnectorPreferences connectorPreferences = new ConnectorPreferences(getApplicationContext());

        String zohoUserNameString = connectorPreferences.getUsername();
        Resources resources = getResources();

        // Status values 0 to 6 each select one case, and any other value leaves the views as they
        // were. The same value becomes the request code of the activity started from that case,
        // which onActivityResult relies on.
        final int status = AppUtils.getTrialStatus(getApplicationContext(), "zoho");

        switch (status) {

            // Trial running with no account linked: shows the days left and a plus icon that
            // starts ZohoOAuth2Activity.
            case 1:
                zohoUserName.setText(null);
                zohoActionText.setVisibility(View.GONE);

                int daysLeft = AppUtils.getDaysUntilExpiration(getApplicationContext(), "zoho");
                // x_day_trial is a format string, so with 5 days left its placeholder is filled
                // with 5.
                zohoStatus.setText(String.format(resources.getString(R.string.x_day_trial), daysLeft));
                zohoStatus.setTextColor(resources.getColor(R.color.welnelor_picton_blue));
                zohoStatus.setVisibility(View.VISIBLE);

                zohoActionImage.setImageDrawable(resources.getDrawable(R.drawable.plus_blue_icon));
                zohoActionImage.setVisibility(View.VISIBLE);

                zohoActionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoOAuth2Activity.class);
                        startActivityForResult(intent, status);
                    }
                });
                break;

            // Trial access suspended: the lock icon opens the suspended-access screen instead of
            // the OAuth one.
            case 6:
                zohoStatus.setText(resources.getString(R.string.trial));
                zohoStatus.setTextColor(resources.getColor(R.color.welnelor_picton_blue));
                zohoStatus.setVisibility(View.VISIBLE);

                zohoActionText.setVisibility(View.GONE);

                Drawable lockIcon = resources.getDrawable(R.drawable.lock_icon);
                zohoActionImage.setImageDrawable(lockIcon);
                zohoActionImage.setVisibility(View.VISIBLE);

                zohoActionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoAccessSuspendedActivity.class);
                        startActivityForResult(intent, status);
                    }
                });
                break;

            // Trial running with an account linked: shows the stored user name and the days left,
            // and the trash icon asks for confirmation before disconnecting.
            case 2:
                zohoUserName.setText(zohoUserNameString);
                zohoActionText.setVisibility(View.GONE);

                int daysLeft2 = AppUtils.getDaysUntilExpiration(getApplicationContext(), "zoho");
                zohoStatus.setText(String.format(resources.getString(R.string.x_day_trial), daysLeft2));
                zohoStatus.setTextColor(resources.getColor(R.color.welnelor_picton_blue));
                zohoStatus.setVisibility(View.VISIBLE);

                zohoActionImage.setImageDrawable(resources.getDrawable(R.drawable.trash_icon));
                zohoActionImage.setVisibility(View.VISIBLE);

                // Called from the UI thread, so runOnUiThread runs this block at once; it looks
                // the action view up again and attaches the disconnect dialog to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView turnOffZoho = (ImageView) findViewById(R.id.zohoActionImageView);

                        if (turnOffZoho != null) {

                            turnOffZoho.setImageResource(R.drawable.trash_icon);

                            turnOffZoho.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    android.support.v7.app.AlertDialog.Builder disconnectZohoAppDialogBuilder;

                                    // From Lollipop on, the dialog uses the platform Material
                                    // alert theme; older devices get the default dialog theme.
                                    if (android.os.Build.VERSION.SDK_INT
                                            >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        disconnectZohoAppDialogBuilder =
                                                new android.support.v7.app.AlertDialog
                                                        .Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        disconnectZohoAppDialogBuilder =
                                                new android.support.v7.app.AlertDialog.Builder(activity);
                                    }

                                    disconnectZohoAppDialogBuilder.setTitle(R.string.are_you_sure);
                                    disconnectZohoAppDialogBuilder.setMessage(R.string.zoho_delete_warning);
                                    disconnectZohoAppDialogBuilder.setPositiveButton(R.string.yes_remove,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Confirming starts the disconnect task with this
                                                    // activity; nothing in this handler refreshes the
                                                    // views itself.
                                                    new ConnectorDisconnectTask(activity).execute();
                                                }
                                            });
                                    // No only closes the dialog.
                                    disconnectZohoAppDialogBuilder.setNegativeButton(R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });

                                    disconnectZohoAppDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                    disconnectZohoAppDialogBuilder.show();
                                }
                            });
                        }
                    }
                });
                break;

            // Paid and linked: green active label with the user name, and the same disconnect
            // confirmation as case 2.
            case 5:

                zohoUserName.setText(zohoUserNameString);
                zohoActionText.setVisibility(View.GONE);
                zohoStatus.setText(resources.getString(R.string.active));
                zohoStatus.setTextColor(resources.getColor(R.color.welnelor_green));
                zohoStatus.setVisibility(View.VISIBLE);

                zohoActionImage.setImageDrawable(resources.getDrawable(R.drawable.trash_icon));
                zohoActionImage.setVisibility(View.VISIBLE);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView turnOffZoho = (ImageView) findViewById(R.id.zohoActionImageView);

                        if (turnOffZoho != null) {

                            turnOffZoho.setImageResource(R.drawable.trash_icon);

                            turnOffZoho.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    android.support.v7.app.AlertDialog.Builder disconnectZohoAppDialogBuilder;

                                    if (android.os.Build.VERSION.SDK_INT
                                            >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        disconnectZohoAppDialogBuilder =
                                                new android.support.v7.app.AlertDialog
                                                        .Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        disconnectZohoAppDialogBuilder =
                                                new android.support.v7.app.AlertDialog.Builder(activity);
                                    }

                                    disconnectZohoAppDialogBuilder.setTitle(R.string.are_you_sure);
                                    disconnectZohoAppDialogBuilder.setMessage(R.string.zoho_delete_warning);
                                    disconnectZohoAppDialogBuilder.setPositiveButton(R.string.yes_remove,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new ConnectorDisconnectTask(activity).execute();
                                                }
                                            });
                                    disconnectZohoAppDialogBuilder.setNegativeButton(R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });

                                    disconnectZohoAppDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                    disconnectZohoAppDialogBuilder.show();
                                }
                            });
                        }
                    }
                });
                break;

            // Paid but not linked: green active label with no user name, and the plus icon starts
            // ZohoOAuth2Activity.
            case 4:

                zohoUserName.setText(null);
                zohoActionText.setVisibility(View.GONE);
                zohoStatus.setText(resources.getString(R.string.active));
                zohoStatus.setTextColor(resources.getColor(R.color.welnelor_green));
                zohoStatus.setVisibility(View.VISIBLE);

                zohoActionImage.setImageDrawable(resources.getDrawable(R.drawable.plus_blue_icon));
                zohoActionImage.setVisibility(View.VISIBLE);

                zohoActionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoOAuth2Activity.class);
                        startActivityForResult(intent, status);
                    }
                });

                break;

            // Trial ended: offers the upgrade text action; the status text and action icon are not
            // touched here.
            case 3:

                // The name is only replaced when it is non-blank, so a blank stored name keeps the
                // text already on screen.
                if (!zohoUserNameString.trim().equals("")) {
                    zohoUserName.setText(zohoUserNameString);
                }

                zohoActionText.setText(resources.getString(R.string.upgrade));
                zohoActionText.setVisibility(View.VISIBLE);

                zohoActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoAccessUpgradeActivity.class);
                        startActivityForResult(intent, status);
                        // Slides the started screen up from the bottom instead of using the
                        // default transition.
                        overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_up_exit);
                    }
                });
                break;

            // Never tried: offers the free-trial text action, again leaving the status text and
            // icon as they were.
            case 0:

                zohoActionText.setText(resources.getString(R.string.free_trial));
                zohoActionText.setVisibility(View.VISIBLE);

                zohoActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoAccessTrialActivity.class);
                        startActivityForResult(intent, status);
                        overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_up_exit);
                    }
                });

                break;

        }
        AppLogger.logEnd();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLogger.logStartDebug();
        AppLogger.debug("Received result with requestCode: " + requestCode);

        // Only the request code is checked; resultCode and data are ignored, so a screen that was
        // backed out of still triggers a refresh.
        switch (requestCode) {

            // Activity.RESULT_OK is -1, matched here as a request code; it refreshes the screen
            // the same way as the status codes.
            case Activity.RESULT_OK:
                AppLogger.debug("Processing result from ZohoActivity");
                updateZohoStatus();
                break;

            // Request codes are the trial status values used when starting the activity
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                updateZohoStatus();
                break;

            // Any other request code is only logged, and the screen is not refreshed.
            default:
                AppLogger.error("Not sure what the requestCode was for, add case's in the switch " +
                        "to catch it, refreshing everything");
                break;
        }
        AppLogger.logEnd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectors);

        // The Handler is created on the main thread, so onChange and the updateZohoStatus it calls
        // run there.
        final ConnectorsObserver connectorsObserver = new ConnectorsObserver(new Handler());
        // notifyForDescendants is false, so only notifications for CONTENT_URI itself, not for
        // URIs below it, trigger a refresh.
        getApplicationContext().getContentResolver().registerContentObserver(CallsConnectorsProvider.CONTENT_URI, false, connectorsObserver);

        ImageButton toolbarBackButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarText);
        Button toolbarButton = (Button) findViewById(R.id.toolbarButton);

        if (toolbarBackButton != null && toolbarTitle != null && toolbarButton != null) {

            toolbarTitle.setText(R.string.menu_connectors);

            toolbarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });
        }

        // Logs the device details at error level on each creation.
        AppLogger.error(DeviceInfo.getDeviceInfo());

        TextView zohoPrice = (TextView) findViewById(R.id.zohoPriceTextView);
        // The price line is the currency symbol, the integer price and the per-month text; for
        // example, symbol $ and price 5 give "$5 " followed by that text.
        String zohoPriceString = AppUtils.getCurrencySymbol(getApplicationContext()) +
                getResources().getInteger(R.integer.zoho_price) + " " + getResources().getString(R.string.per_month);
        zohoPrice.setText(zohoPriceString);

        updateZohoStatus();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Any non-null value under zoho_error shows the connection-problem message; the
            // extra's own value is never displayed.
            if (extras.get("zoho_error") != null) {
                TextView zohoError = (TextView) findViewById(R.id.zohoConnectionError);
                zohoError.setVisibility(View.VISIBLE);
                zohoError.setText(R.string.zoho_problem_connecting);
                zohoError.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();

        // Reports the screen name on every resume, not only on creation.
        AppUtils.setCurrentScreen(this, R.string.firebase_connectors_selected);
    }

    /**
     * Reruns updateZohoStatus for every change notified on the provider URI.
     */
    private class ConnectorsObserver extends ContentObserver {

        ConnectorsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards with a null Uri, so both overloads end in the same
            // refresh.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateZohoStatus();
        }
    }
}
