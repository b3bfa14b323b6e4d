/*
 * Forwards a non-empty script reply to processScriptResult. Null or empty replies are ignored, and
 * exceptions thrown while processing are printed.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class ScriptStringCallback implements ValueCallback {
    final EpubPageView view;

    ScriptStringCallback(EpubPageView view) {
        this.view = view;
    }

    public void handleResult(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return;
            }
            this.view.processScriptResult(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        // The cast runs before handleResult's try block, so a value that is not a String is not
        // caught.
        handleResult((String) value);
    }
}
