package com.welnelor.providers;

import android.net.Uri;

/**
 * The URI that is notified when the calls_connectors data changes, and that screens observe to reload.
 */
public class CallsConnectorsProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welnelor.providers.CallsConnectorsProvider/calls_connectors");
}
