package com.welnelor.providers;

import android.net.Uri;

/**
 * The URI that is notified when the flags data changes, and that screens observe to reload.
 */
public class FlagsProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welnelor.providers.FlagsProvider/flags");
}
