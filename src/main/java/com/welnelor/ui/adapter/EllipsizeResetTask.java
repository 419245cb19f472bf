/*
 * Ends the marquee that GroupLongClickListener starts by deselecting its text view and restoring
 * end ellipsizing.
 */
package com.welnelor.ui.adapter;

import android.text.TextUtils;

class EllipsizeResetTask implements Runnable {
    final GroupLongClickListener outer;

    EllipsizeResetTask(GroupLongClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.textView.setSelected(false);
        outer.textView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
