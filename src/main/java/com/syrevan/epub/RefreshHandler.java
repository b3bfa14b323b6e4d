/*
 * Handler that highlights the owner's currentParallel, read when each message arrives; the message
 * contents are ignored.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.os.Message;

    class RefreshHandler extends Handler {
        final EpubPageView owner;
        RefreshHandler(EpubPageView owner) { this.owner = owner; }
        @Override
        public void handleMessage(Message msg) {
            owner.highlightParallelText(owner.currentParallel);
        }
    }
