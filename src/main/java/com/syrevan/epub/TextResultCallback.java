/*
 * Passes a non-empty script reply unchanged to EpubPageView.access$100. Null or empty replies are
 * ignored, and exceptions are printed.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class TextResultCallback implements ValueCallback {
    final EpubPageView view;

    TextResultCallback(EpubPageView view) {
        this.view = view;
    }

    public void handleResult(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return;
            }
            EpubPageView.access$100(this.view, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        // The cast runs outside handleResult's try block, so a value that is not a String throws
        // here and is not caught.
        handleResult((String) value);
    }
}
