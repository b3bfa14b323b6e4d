/*
 * Marks the controller initialized, syncs the curl view and redraws the loaded web view;
 * PageWebViewClient posts it 1500 ms after the first finished load.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class InitializedRunnable implements Runnable {
    final PageWebViewClient client;
    final WebView view;

    InitializedRunnable(PageWebViewClient client, WebView view) {
        this.client = client;
        this.view = view;
    }

    @Override
    public void run() {
        client.controller.initialized = true;
        client.controller.syncCurlView();
        view.invalidate();
    }
}
