/*
 * Runnable posted for systemevent:pagingEnd URLs; it hands the web view, cast to SkyWebView, and
 * the URL to handleSystemEvent, whichever view is current.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class PagingEndTask implements Runnable {
    final SystemEventWebViewClient owner;
    final WebView webView;
    final String url;

    PagingEndTask(SystemEventWebViewClient owner, WebView view, String url) {
        this.owner = owner;
        this.webView = view;
        this.url = url;
    }

    @Override
    public void run() {
        owner.view.handleSystemEvent((SkyWebView) this.webView, this.url);
    }
}
