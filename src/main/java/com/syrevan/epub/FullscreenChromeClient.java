/*
 * Chrome client that takes selection events sent as JavaScript alerts and hands video full-screen
 * views to the view's videoListener. It keeps the custom view and its callback on EpubPageView
 * between show and hide.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class FullscreenChromeClient extends WebChromeClient {
    final EpubPageView view;

    FullscreenChromeClient(EpubPageView view) {
        this.view = view;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message.contains("systemevent:selection")) {
            // Posting runs the selection check after the alert returns; every alert is confirmed
            // and true is returned, so no dialog appears.
            new Handler().post(new SystemEventRunnable(this, view, message));
        }
        result.confirm();
        return true;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Without a listener the custom view and callback are not stored, so a later hide does
        // nothing either.
        if (this.view.videoListener == null) {
            return;
        }

        this.view.customViewCallback = callback;
        this.view.customView = view;
        this.view.videoListener.onVideoEntersFullScreen(this.view.customView);
    }

    @Override
    public void onHideCustomView() {
        if (this.view.videoListener == null) {
            return;
        }

        if (this.view.customView == null) {
            return;
        }

        this.view.videoListener.onVideoExitsFromFullScreen();
        this.view.customView = null;
        this.view.customViewCallback.onCustomViewHidden();
    }
}
