/*
 * Web client that passes the URL to access$5600 when a page finishes. It blocks navigation,
 * focusing nextWebView and sending systemevent URLs to handleSearchPagingMessage.
 */
package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SearchWebViewClient extends WebViewClient {
    final EpubPageView view;

    SearchWebViewClient(EpubPageView view) {
        this.view = view;
    }

    public void onPageFinished(WebView webView, String url) {
        EpubPageView.access$5600(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        this.view.nextWebView.requestFocus();
        if (url.contains("systemevent")) {
            this.view.handleSearchPagingMessage(url);
        }
        return true;
    }
}
