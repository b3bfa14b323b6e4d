/*
 * Runnable for systemevent URLs that no other branch matches; it calls processLinkClick only if
 * the raising web view is still currentWebView, so events from a replaced view are dropped.
 */
package com.syrevan.epub;

import android.webkit.WebView;

class DefaultEventTask implements Runnable {
    final SystemEventWebViewClient owner;
    final WebView webView;
    final String url;

    DefaultEventTask(SystemEventWebViewClient owner, WebView view, String url) {
        this.owner = owner;
        this.webView = view;
        this.url = url;
    }

    @Override
    public void run() {
        if (owner.view.currentWebView == this.webView) {
            owner.view.processLinkClick(this.url);
        }
    }
}
