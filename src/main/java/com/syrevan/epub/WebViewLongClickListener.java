package com.syrevan.epub;

import android.view.View;

/**
 * Starts the selection check on a long press of the page; the press is not consumed, so the web
 * view still selects the text under it.
 */
class WebViewLongClickListener implements View.OnLongClickListener {
    final SkyBookView controller;

    WebViewLongClickListener(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLongClick(View v) {
        controller.processLongClickStarted();
        // false passes the press on to the web view; true would stop its text selection.
        return false;
    }
}
