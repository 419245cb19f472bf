/*
 * On long press, scrolls a group name as a marquee so all of it can be read, then posts an
 * EllipsizeResetTask after 5000 ms to restore end ellipsizing.
 */
package com.welnelor.ui.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welnelor.utility.AppLogger;

class GroupLongClickListener implements View.OnLongClickListener {
    final TextView textView;

    GroupLongClickListener(GroupMenuAdapter adapter, TextView textView) {
        this.textView = textView;
    }

    @Override
    public boolean onLongClick(View v) {
        AppLogger.debug("Long clicking on group");
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSelected(true);
        Handler handler = new Handler();
        handler.postDelayed(new EllipsizeResetTask(this), 5000);
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
