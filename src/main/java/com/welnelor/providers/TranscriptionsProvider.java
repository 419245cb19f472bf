package com.welnelor.providers;

import android.net.Uri;

/**
 * The URI that is notified when the transcriptions data changes, and that screens observe to reload.
 */
public class TranscriptionsProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welnelor.providers.TranscriptionsProvider/transcriptions");
}
