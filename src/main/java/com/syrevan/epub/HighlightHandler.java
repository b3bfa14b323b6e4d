/*
 * Handles every message the same way, whatever it contains: it marks the owner's parallelHighlight
 * as read when the message is handled, not when it is sent.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

    class HighlightHandler extends Handler {
        final EpubPageView owner;
        HighlightHandler(EpubPageView owner) { this.owner = owner; }
        @Override
        public void handleMessage(Message msg) {
            owner.markHighlight(owner.parallelHighlight);
        }
    }
