/*
 * Forwards a non-empty reply, together with the flag set at construction, to
 * processReceivedInfoSimulation. Null or empty replies are dropped, and exceptions are printed.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class ReceiveFlaggedStringCallback implements ValueCallback {
    final EpubPageView view;
    final boolean flag;

    ReceiveFlaggedStringCallback(EpubPageView view, boolean flag) {
        this.view = view;
        this.flag = flag;
    }

    public void handleResult(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return;
            }
            this.view.processReceivedInfoSimulation(value, this.flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        // The cast runs before handleResult's try block, so only the processing step is guarded.
        handleResult((String) value);
    }
}
