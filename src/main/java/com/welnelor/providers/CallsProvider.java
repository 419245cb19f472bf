package com.welnelor.providers;

import android.net.Uri;

/**
 * The URI that is notified when the calls data changes, and that screens observe to reload.
 */
public class CallsProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welnelor.providers.CallsProvider/calls");
}
