/*
 * Click handler for a chip's delete button: it removes that chip from the activity's tagsLayout,
 * then runs a TagRestoreRunnable that turns off the filter matching the chip's index.
 */
package com.welnelor.ui;

import android.view.View;

class TagDeleteListener implements View.OnClickListener {
    final SearchActivity activity;
    final View tagView;
    final int tagIndex;

    TagDeleteListener(SearchActivity activity, View tagView, int index) {
        this.activity = activity;
        this.tagView = tagView;
        this.tagIndex = index;
    }

    @Override
    public void onClick(View v) {
        activity.tagsLayout.removeView(tagView);
        activity.tagsLayout.invalidate();

        activity.runOnUiThread(new TagRestoreRunnable(this));
    }
}
