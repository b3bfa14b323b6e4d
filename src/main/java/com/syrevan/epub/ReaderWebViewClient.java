/*
 * Web client that calls prepareNextView when a page finishes and blocks navigation. It focuses
 * previousWebView, where PagingScriptBridge loads its scripts, and passes systemevent URLs to
 * handlePagingMessage.
 */
package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ReaderWebViewClient extends WebViewClient {
    final EpubPageView view;

    ReaderWebViewClient(EpubPageView view) {
        this.view = view;
    }

    public void onPageFinished(WebView webView, String url) {
        this.view.prepareNextView();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        this.view.previousWebView.requestFocus();
        if (url.contains("systemevent")) {
            this.view.handlePagingMessage(url);
        }
        return true;
    }
}
