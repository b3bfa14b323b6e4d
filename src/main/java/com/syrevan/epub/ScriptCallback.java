package com.syrevan.epub;

import android.webkit.ValueCallback;

/**
 * Receives the results of the container page's functions, which the view does not use.
 */
class ScriptCallback implements ValueCallback<String> {
    final SkyBookView controller;

    ScriptCallback(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void onReceiveValue(String value) {
    }
}
