package com.welnelor.providers;

import android.net.Uri;

/**
 * The URI that is notified when the notes data changes, and that screens observe to reload.
 */
public class NotesProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welnelor.providers.NotesProvider/notes");
}
