/*
 * Web client that passes the web view, cast to SkyWebView, to access$1800 when a page finishes. It
 * refuses all navigation and forwards only URLs containing systemevent to
 * processSystemEventForScan.
 */
package com.syrevan.epub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageWebViewClient2 extends WebViewClient {
    final EpubPageView view;

    PageWebViewClient2(EpubPageView view) {
        this.view = view;
    }

    public void onPageFinished(WebView webView, String url) {
        EpubPageView.access$1800(this.view, (SkyWebView) webView);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.contains("systemevent")) {
            this.view.processSystemEventForScan((SkyWebView) webView, url);
        }

        return true;
    }
}
