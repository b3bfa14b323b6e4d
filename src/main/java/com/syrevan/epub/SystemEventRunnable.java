/*
 * Runnable posted from alerts carrying systemevent:selection; it reports the URL through
 * access$100 and runs processCheckSelection only if the sending web view is still current and has
 * selectionEnabled set.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class SystemEventRunnable implements Runnable {
    final FullscreenChromeClient client;
    final WebView webView;
    final String url;

    SystemEventRunnable(FullscreenChromeClient client, WebView webView, String url) {
        this.client = client;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void run() {
        if (client.view.currentWebView == this.webView && client.view.currentWebView.selectionEnabled) {
            EpubPageView.access$100(client.view, this.url);
            client.view.processCheckSelection(this.url);
        }
    }
}
