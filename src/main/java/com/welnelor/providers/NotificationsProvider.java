package com.welnelor.providers;

import android.net.Uri;

/**
 * The URI that is notified when the notifications data changes, and that screens observe to reload.
 */
public class NotificationsProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welnelor.providers.NotificationsProvider/notifications");
}
