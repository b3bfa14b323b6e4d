package com.syrevan.epub;

import android.view.View;

/**
 * Consumes long presses on the capture views, so they never select text.
 */
class CaptureLongClickListener implements View.OnLongClickListener {
    final SkyBookView controller;

    CaptureLongClickListener(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long press handled, so no selection or context menu follows.
        return true;
    }
}
