/*
 * Calls the controller's processCapture on one web view; PageWebViewClient posts it once a capture
 * view has finished loading and its delay has passed.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class CaptureRunnable implements Runnable {
    final PageWebViewClient client;
    final WebView view;

    CaptureRunnable(PageWebViewClient client, WebView view) {
        this.client = client;
        this.view = view;
    }

    @Override
    public void run() {
        client.controller.processCapture(view);
    }
}
