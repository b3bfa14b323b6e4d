/*
 * Forwards a non-empty reply to processReceivedInfo. Null or empty replies are dropped, and any
 * exception thrown while processing is printed.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class ReceiveStringCallback implements ValueCallback {
    final EpubPageView view;

    ReceiveStringCallback(EpubPageView view) {
        this.view = view;
    }

    public void handleResult(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return;
            }
            this.view.processReceivedInfo(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        // The cast is outside the guarded block, so a value that is not a String throws here.
        handleResult((String) value);
    }
}
