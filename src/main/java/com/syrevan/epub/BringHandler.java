package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

/**
 * Brings the web view back to the front when BringToFrontTask sends message 1.
 */
class BringHandler extends Handler {
    final SkyBookView controller;

    /**
     * The no-argument Handler binds to the creating thread's looper, so create this on the main
     * thread.
     */
    BringHandler(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code is ignored.
        if (msg.what == 1) {
            controller.bringWebViewToFront();
        }
    }
}
