package com.welnelor.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.utility.AppConfiguration;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import im.delight.android.webview.AdvancedWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class BrowserActivity extends BaseActivity implements AdvancedWebView.Listener {

    /**
     * HTTP status from ResponseCheckTask's probe, written in doInBackground and read in
     * onPostExecute; it stays 0 when the request fails, which onPostExecute treats as not found.
     */
    int responseCode = 0;
    private AdvancedWebView webView;
    /**
     * Set only by the account-page cases in onCreate; tells onPostExecute to send the stored token
     * as a Token header with the load.
     */
    boolean authenticated = false;
    /**
     * Server URL plus resource path for the chosen key; stays null when no key was found or the
     * key is unknown.
     */
    String pageUrl = null;
    /**
     * Key of the page shown; saved across recreation and checked in onPageFinished to pick the
     * pages that get trimmed.
     */
    String pageKey = null;

    @Override
    public void onBackPressed() {

        // Steps back through pages visited inside the web view before leaving the activity;
        // webView is null until the probe succeeds, so until then back closes the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "page" name as the intent extra; onCreate reads it back when
        // savedInstanceState is non-null, so a rotation does not depend on the original intent.
        outState.putString("page", pageKey);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // This local shadows the field of the same name and is copied into it below. On a restored
        // instance the key is read from the saved state.
        String pageKey = null;
        String title = null;
        // On a fresh start a deep link wins over the extra.
        if (savedInstanceState == null) {

            String deepLink = getIntent().getDataString();

            AppLogger.debug("Intent Data String: " + deepLink);
            if (deepLink != null) {
                if(getIntent().getDataString()!= null) {
                    pageKey = getIntent().getDataString().replace("welnelor_browser://", "");
                    AppLogger.debug("Page string: " + pageKey);
                }
            }

            // Falls back to the "page" extra when there was no link or the link left only
            // whitespace.
            if (pageKey == null || pageKey.trim().isEmpty()) {
                pageKey = getIntent().getStringExtra("page");
            }
        } else {
            pageKey = savedInstanceState.getString("page");
        }

        this.pageKey = pageKey;

        if (pageKey != null) {

            // Each known key sets the URL, toolbar title and tracked screen name; the cases from
            // shop onward also require the auth token.
            switch (pageKey) {

                case "terms":
                    pageUrl = getServerUrl() + getResources().getString(R.string.terms_and_conditions_url);
                    title = getResources().getString(R.string.menu_terms_conditions);
                    AppUtils.setCurrentScreen(this, R.string.menu_terms_conditions);
                    break;

                case "privacy":
                    pageUrl = getServerUrl() + getResources().getString(R.string.privacy_url);
                    title = getResources().getString(R.string.menu_privacy_policy);
                    AppUtils.setCurrentScreen(this, R.string.menu_privacy_policy);
                    break;
                case "help":
                    pageUrl = getServerUrl() + getResources().getString(R.string.help_url);
                    title = getResources().getString(R.string.menu_help_center);
                    AppUtils.setCurrentScreen(this, R.string.menu_help_center);
                    break;
                // Uses the help-center title and screen name, and onPageFinished trims this page
                // the same way as help.
                case "zohoTags":
                    pageUrl = getServerUrl() + getResources().getString(R.string.zoho_tags_limitation_url);
                    title = getResources().getString(R.string.menu_help_center);
                    AppUtils.setCurrentScreen(this, R.string.menu_help_center);
                    break;
                case "shop":
                    // Account pages are the configured server followed by a path taken from resources.
                    pageUrl = getServerUrl();
                    pageUrl += getResources().getString(R.string.buy_numbers_url);
                    title = getResources().getString(R.string.menu_buy_numbers);
                    authenticated = true;
                    AppUtils.setCurrentScreen(this, R.string.menu_buy_numbers);
                    break;
                case "numbers":
                    pageUrl = getServerUrl();
                    pageUrl += getResources().getString(R.string.welnelor_numbers_url);
                    title = getResources().getString(R.string.menu_welnelor_numbers);
                    authenticated = true;
                    AppUtils.setCurrentScreen(this, R.string.menu_welnelor_numbers);
                    break;
                case "whispers":
                    pageUrl = getServerUrl();
                    pageUrl += getResources().getString(R.string.whispers_url);
                    title = getResources().getString(R.string.menu_whispers);
                    authenticated = true;
                    AppUtils.setCurrentScreen(this, R.string.menu_whispers);
                    break;
                case "callrules":
                    pageUrl = getServerUrl();
                    pageUrl += getResources().getString(R.string.call_rules_url);
                    title = getResources().getString(R.string.menu_call_rules);
                    authenticated = true;
                    AppUtils.setCurrentScreen(this, R.string.menu_call_rules);
                    break;
                // Unknown key: finish is requested, yet the rest of onCreate still runs with
                // pageUrl null and starts the probe.
                default:
                    finish();
            }
        }

        ImageButton toolbarBackButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbarText);
        Button toolbarButton = (Button) findViewById(R.id.toolbarButton);

        if (toolbarBackButton != null && toolbarTitle != null && toolbarButton != null) {

            // The title is applied only when a key matched; otherwise the layout's default text
            // stays.
            if (pageUrl != null) {
                toolbarTitle.setText(title);
            }

            // The toolbar arrow closes the activity outright, unlike the system back button, which
            // first walks web history.
            toolbarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });
        }

        // The web view is set up only after this status check; until onPostExecute runs, the
        // screen shows the layout as inflated.
        new ResponseCheckTask().execute(pageUrl);

    }


    /**
     * The server named by the "socketio" entry of assets/config.json, which serves every page here,
     * for example http://127.0.0.1:3000; empty without that entry, so no page URL is valid.
     */
    private String getServerUrl() {
        JSONObject server = AppConfiguration.load(this).optJSONObject("socketio");
        return server == null ? "" : server.optString("schema") + "://" + server.optString("host") + ":" + server.optString("port");
    }

    /**
     * Probes the page URL with a single HTTP request before anything is shown; the result travels
     * through the responseCode field, and the return value is always null.
     */
    public class ResponseCheckTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                String sUrl = params[0];
                // A malformed URL or a connection error lands in the catches below and leaves
                // responseCode at its previous value, 0 on a first run.
                URL url = new URL(sUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.connect();

                    // Determine response code from webserver
                    responseCode = connection.getResponseCode();
                    AppLogger.debug("Response code is " + responseCode);
                } finally {
                    // Disconnect runs in finally, so the connection is released even when reading
                    // the status throws.
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Statuses 200 to 399 count as reachable: for example, 200 loads the page, while 404
            // or an unset 0 shows the not-found layout.
            if (responseCode >= 200 && responseCode < 400) {

                webView = (AdvancedWebView) findViewById(R.id.browserWebView);
                webView.getSettings().setJavaScriptEnabled(true);

                if (webView != null && pageUrl != null) {

                    // The client callbacks swap a frame animation and the web view: onPageStarted
                    // shows the animation and hides the page, and onPageFinished does the reverse.
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            // For the two help pages, runs script in the loaded page that removes
                            // its header, its footer and an element picked by a long class list,
                            // and drops the body's top padding.
                            if ("help".equals(pageKey) || "zohoTags".equals(pageKey)) {
                                webView.loadUrl("javascript:(function() {" +
                                        "var content = document.getElementById('content');" +
                                        "var body = document.getElementsByTagName('body')[0];" +
                                        "content.removeChild(document.getElementsByTagName('header')[0]);" +
                                        "body.style.paddingTop = 0;" +
                                        "content.removeChild(document.getElementsByTagName('footer')[0]); " +
                                        "body.removeChild(document.getElementsByClassName('cc-window cc-banner cc-type-info cc-theme-block cc-bottom cc-color-override-1480833991 ')[0]);})()");
                            }

                            ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
                            // This local shadows the webView field; it is looked up again by the
                            // same id.
                            WebView webView = (WebView) findViewById(R.id.browserWebView);

                            if (imageView != null && webView != null) {
                                imageView.setVisibility(View.GONE);
                                AnimationDrawable frameAnimation =
                                        (AnimationDrawable) imageView.getBackground();

                                if (frameAnimation != null) {
                                    frameAnimation.stop();
                                }
                                webView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);

                            ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
                            WebView webView = (WebView) findViewById(R.id.browserWebView);

                            if (imageView != null && webView != null) {
                                // The background is reset to the loading drawable on every page
                                // start, so the cast below takes the animation from that resource.
                                imageView.setBackgroundResource(R.drawable.browser_loading);
                                AnimationDrawable frameAnimation =
                                        (AnimationDrawable) imageView.getBackground();
                                frameAnimation.start();
                                imageView.setVisibility(View.VISIBLE);
                                webView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            AppLogger.debug("Error loading page");
                            AppLogger.debug("Error received is " + error);

                        }
                    });

                    // Account pages carry the stored token as a Token header: it is registered on
                    // the view with addHttpHeader and also passed in the header map of this first
                    // load.
                    if (authenticated) {

                        AuthPreferences authPrefs = new AuthPreferences(getApplicationContext());
                        webView.addHttpHeader("Token", authPrefs.getToken());

                        Map<String, String> auth = new ArrayMap<>();
                        auth.put("Token", authPrefs.getToken());

                        webView.loadUrl(pageUrl, auth);

                    } else {
                        webView.loadUrl(pageUrl);
                    }
                }

            } else {
                // Replaces the whole content view, so the toolbar arrow must be found and wired
                // again in the new layout.
                setContentView(R.layout.page_not_found);


                ImageButton toolbarBackButton = (ImageButton) findViewById(R.id.toolbarBackButton);
                toolbarBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.debug("Back button clicked");
                        finish();
                    }
                });

            }
        }
    }

    /**
     * These AdvancedWebView.Listener callbacks only log; the loading display is driven by the
     * WebViewClient set in onPostExecute.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        AppLogger.debug("Page commenced loading");
    }

    @Override
    public void onPageFinished(String url) {
        AppLogger.debug("Page finished loading");
    }

    /**
     * A page error reported through the listener replaces the content with the not-found layout,
     * without wiring its back arrow as onPostExecute does.
     */
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        AppLogger.debug("Error loading page");
        AppLogger.debug("Error code received is " + errorCode);
        setContentView(R.layout.page_not_found);
    }

    /**
     * Download and external-page requests are ignored.
     */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
