/*
 * Runs the connector's web sign-in in a WebView. When online, it clears web storage and cookies,
 * shows an error banner above the page if the "error" extra is true, and loads the configured
 * "rest-store" URL with the username and user_id encoded as query parameters. The WebViewClient
 * checks each finished page. On a host containing the app's domain name with a URL ending in
 * "success", it stores the connector type as enabled, then either opens a call's details or shows
 * the success panel. On other hosts it removes the body's first node. HTTP errors turn the status
 * bar red until the next page finishes.
 */
package com.welnelor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoOAuth2Activity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoho_oauth);
        // Final so the WebViewClient can show the view when a page finishes.
        final WebView myWebView = (WebView) findViewById(R.id.webview);

        // Change the toolbar text
        ((TextView) findViewById(R.id.toolbarText)).setText(getResources().getString(R.string.zoho));
        ((ImageButton) findViewById(R.id.toolbarBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Application context captured for the client callbacks, which read resources and
        // preferences.
        final Context context = getApplicationContext();
        final TextView statusTextView = (TextView) findViewById(R.id.statusTextView);

        if (AppUtils.isOnline(getApplicationContext())) {

            // It's online
            statusTextView.setText(getResources().getString(R.string.zoho_connecting));
            statusTextView.setBackgroundColor(getResources().getColor(R.color.welnelor_picton_blue));

            AppLogger.debug("Starting the connectors observer");

            // Clear web storage and cookies so previous logins are not reused
            WebStorage.getInstance().deleteAllData();
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are allowed for this WebView, and all existing cookies are
            // removed without waiting for completion.
            cookieManager.setAcceptThirdPartyCookies(myWebView, true);
            cookieManager.removeAllCookies(null);

            // Check if the activity was opened to show that there was an error
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getBoolean returns false when "error" is absent, so the banner appears only when
                // the extra is true.
                if (extras.getBoolean("error")) {
                    TextView errorMessage = (TextView) findViewById(R.id.errorMessageTextView);
                    errorMessage.setVisibility(View.VISIBLE);
                    ConstraintLayout zohoOAuthContainer = (ConstraintLayout) findViewById(R.id.zohoOAuthContainer);
                    ConstraintSet constraints = new ConstraintSet();
                    // The clone copies the container's current constraints, so only the connection
                    // set below is changed.
                    constraints.clone(zohoOAuthContainer);

                    // Anchors the WebView's top to the banner's bottom so the banner pushes the
                    // page down instead of covering it.
                    constraints.connect(R.id.webview, ConstraintSet.TOP, R.id.errorMessageTextView, ConstraintSet.BOTTOM, 0);

                    constraints.applyTo(zohoOAuthContainer);
                }
            }
            try {
                JSONObject config = AppUtils.loadConfig(getApplicationContext());

                // With no configuration, nothing loads and the status stays on the connecting
                // text.
                if (config != null) {

                    // A missing "rest-store" key throws JSONException, which is caught below, and
                    // the page is not loaded.
                    String urlString = config.getString("rest-store");
                    UserPreferences userPreferences = new UserPreferences(this);

                    // URLEncoder form-encodes each value; for example, the username "a b" becomes
                    // "a+b".
                    urlString += "?username=" + java.net.URLEncoder.encode(userPreferences.getUsername(), "utf-8");
                    urlString += "&user_id=" + java.net.URLEncoder.encode(userPreferences.getId(), "utf-8");
                    AppLogger.debug("url: " + urlString);

                    myWebView.setWebViewClient(new WebViewClient() {
                        // Set by onReceivedHttpError and cleared at the next non-favicon page
                        // finish; it is used only for logging.
                        private WebResourceResponse lastError;

                        @Override
                        public void onPageFinished(WebView view, String url) {

                            // Ignore favicon requests
                            if (url.endsWith("/favicon.ico")) {
                                AppLogger.debug("Ignoring favicon request");
                            } else {
                                if (lastError != null) {
                                    AppLogger.error("Received a http error: " + lastError.getStatusCode());
                                    lastError = null;
                                }

                                // Every non-favicon page finish hides the status bar, including
                                // the red error text set by onReceivedHttpError.
                                statusTextView.setVisibility(View.GONE);
                                myWebView.setVisibility(View.VISIBLE);
                                Uri uri = Uri.parse(url);
                                // The host is matched by substring, so any host containing the
                                // domain_name resource counts as the app's own.
                                if(uri.getHost() != null && uri.getHost().contains(context.getResources().getString(R.string.domain_name))) {
                                    // Only URLs ending in "success" complete the flow; other pages
                                    // on the domain just wait for the next finish.
                                    if (url.endsWith("success")) {

                                        AppLogger.debug("Received response from rest store");
                                        ConnectorPreferences connectorPreferences = new ConnectorPreferences(context);

                                        connectorPreferences.setType("zoho2");
                                        connectorPreferences.setEnabled(true);
                                        view.setVisibility(View.GONE);

                                        Bundle extras = getIntent().getExtras();
                                        if (extras != null) {
                                            // When a call_client_id extra is present, the task is
                                            // cleared, then MainActivity is started with call
                                            // details on top of it. The return skips the success
                                            // panel.
                                            if (extras.get("call_client_id") != null) {
                                                // A call client id was passed, open that call's details
                                                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                Intent callDetailsIntent = new Intent(getApplicationContext(), CallDetailsActivity.class);
                                                callDetailsIntent.putExtra("call_client_id", extras.getString("call_client_id"));

                                                finishAffinity();
                                                startActivity(mainActivityIntent);
                                                startActivity(callDetailsIntent);
                                                return;
                                            }
                                        }

                                        // Otherwise show the success message
                                        ((Button) findViewById(R.id.goToAllCallsButton)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                // RESULT_OK is set before finishing so a caller that
                                                // started this activity for a result can see the
                                                // connection succeeded.
                                                setResult(Activity.RESULT_OK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                        ((ConstraintLayout) findViewById(R.id.zohoSuccess)).setVisibility(View.VISIBLE);

                                    } else {
                                        AppLogger.debug("Not on the success page, will keep checking");
                                    }
                                }
                                else {
                                    // Not on our domain, remove the first node of the page body
                                    view.loadUrl("javascript:document.body.removeChild(document.body.childNodes[0]);");
                                }
                            }
                        }

                        @Override
                        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                            AppLogger.logStartDebug();
                            if (request.getUrl().toString().endsWith("/favicon.ico")) {
                                AppLogger.debug("Ignoring favicon request");
                            } else {
                                // Stores the error response and shows the connection-issue status
                                // in red. The status stays visible only until the next page finish
                                // hides it.
                                lastError = errorResponse;
                                AppLogger.error("Got a http error " + errorResponse.getStatusCode() + " for URL:" + request.getUrl());
                                statusTextView.setText(getResources().getString(R.string.zoho_connection_issue));
                                statusTextView.setBackgroundColor(getResources().getColor(R.color.welnelor_red));
                            }
                            AppLogger.logEnd();
                        }
                    });

                    // JavaScript is enabled before the first load so both the sign-in page and the
                    // javascript: URL above can run.
                    myWebView.getSettings().setJavaScriptEnabled(true);
                    myWebView.loadUrl(urlString);
                }

            } catch (JSONException | UnsupportedEncodingException e) {
                // An encoding or configuration error is only logged; the page stays unloaded with
                // the connecting status.
                AppLogger.error(e.getMessage());
            }
        } else {
            // No internet
            statusTextView.setText(getResources().getString(R.string.zoho_no_internet));
            statusTextView.setBackgroundColor(getResources().getColor(R.color.welnelor_red));
        }
    }
}
