/*
 * Runnable posted for systemevent:selection URLs; it runs processCheckSelection only if the web
 * view that sent the URL is still currentWebView, so stale events are dropped.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class SelectionEventTask implements Runnable {
    final SystemEventWebViewClient owner;
    final WebView webView;
    final String url;

    SelectionEventTask(SystemEventWebViewClient owner, WebView view, String url) {
        this.owner = owner;
        this.webView = view;
        this.url = url;
    }

    @Override
    public void run() {
        if (owner.view.currentWebView == this.webView) {
            owner.view.processCheckSelection(this.url);
        }
    }
}
