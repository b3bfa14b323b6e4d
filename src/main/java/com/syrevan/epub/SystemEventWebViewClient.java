/*
 * Web client that routes systemevent URLs to runnables posted on a Handler for the calling thread,
 * so each is handled after shouldOverrideUrlLoading returns. On finished page loads it calls
 * access$5300 and then access$5400 on the view.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SystemEventWebViewClient extends WebViewClient {
    final EpubPageView view;

    SystemEventWebViewClient(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Loads whose URL contains fixZoomRate or about:blank are skipped; other loads get the two
        // calls in that order.
        if (!url.contains("fixZoomRate") && !url.contains("about:blank")) {
            EpubPageView.access$5300(this.view, (SkyWebView) webView);
            EpubPageView.access$5400(this.view, (SkyWebView) webView);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.view.showToast("Error " + description);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The tests run in this order and by substring, so the first matching kind wins. A URL
        // that matches none, even one outside the systemevent scheme, goes to DefaultEventTask,
        // and true is always returned so the WebView never navigates itself.
        if (url.contains("systemevent:pagingEnd")) {
            new Handler().post(new PagingEndTask(this, webView, url)); // call handleSystemEvent
        } else if (url.contains("systemevent:link")) {
            // While a link click is in progress, further link events are dropped; otherwise the
            // URL is kept in pendingHref and LinkEventTask runs 100 ms later.
            if (!this.view.isLinkClicked) {
                this.view.pendingHref = url;
                new Handler().postDelayed(new LinkEventTask(this), 100);
            }
        } else if (url.contains("systemevent:msg")) {
            new Handler().post(new MessageTask(this, url));
        } else if (url.contains("systemevent:scroll")) {
            new Handler().post(new ScrollEventTask(this));
        } else if (url.contains("systemevent:click")) {
            new Handler().post(new ClickTask(this, url));
        } else if (url.contains("systemevent:selection")) {
            new Handler().post(new SelectionEventTask(this, webView, url));
        } else {
            new Handler().post(new DefaultEventTask(this, webView, url));
        }
        return true;
    }
}
