/*
 * Chrome client for the reader's web views that handles JavaScript alerts by logging them rather
 * than showing a dialog.
 */
package com.syrevan.epub;

import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

final class AlertChromeClient extends WebChromeClient {
    final SkyBookView controller;

    AlertChromeClient(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirming at once and returning true marks the alert handled, so page scripts carry on
        // and the message only reaches the warning log.
        result.confirm();
        Log.w("SKYEPUB", message);
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view instanceof FrameLayout) {
        }
    }
}
