/*
 * Web view client shared by the controller's web views, which it tells apart by view id. It
 * consumes the internal systemevent URLs and passes highlight, link and message events to the
 * controller. Other http links go to openExternalUrl, unless the view has id 102 or the URL
 * contains 127.0.0.1. When a page finishes loading, it marks initialization after a delay, injects
 * the page script, and schedules capture or search work depending on the view id.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageWebViewClient extends WebViewClient {
    final SkyBookView controller;
    private SkyBookView listener = null;

    PageWebViewClient(SkyBookView controller) {
        this.controller = controller;
    }

    public void setController(SkyBookView c) {
        this.listener = c;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Markers are matched with contains and the first match wins, so a URL holding several
        // markers goes to the earliest branch.
        if (url.contains("systemevent:highlight")) {
            controller.handleHighlightHit(url);
            return true;
        }
        if (url.contains("systemevent:initialized")) {
            return true;
        }
        if (url.contains("systemevent:link")) {
            controller.processSystemLink(url);
            return true;
        }
        if (url.contains("systemevent:msg")) {
            controller.logJsMessage(url);
            return true;
        }
        // Non-http URLs, local-address URLs and every URL in view 102 get the default WebView
        // handling.
        if (view.getId() == 102 || !url.startsWith("http") || url.contains("127.0.0.1")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        controller.openExternalUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        int delay = controller.delayTimeForCapture;
        int pageReadyDelay;
        if (!controller.initialized) {
            // Before initialization, a finished load in view 108 ends the method here and skips
            // capture scheduling; any other view schedules InitializedRunnable 1500 ms later.
            if (view.getId() == 108) {
                return;
            }
            new Handler().postDelayed(new InitializedRunnable(this, view), 1500L);
        }
        if (view.getId() == 102) {
            view.loadUrl("javascript:" + PageScriptProvider.getScript());
        }
        if (controller.book.isPubCoder) {
            // Example: a delayTimeForCapture of 1000 becomes 1200 for these books, and with
            // capturePoolSize 3 the capture waits 1200 + 1500 = 2700 ms.
            delay = (int)((float)delay * 1.2f);
        }
        // capture views wait longer the more of them are in the pool
        pageReadyDelay = delay + controller.capturePoolSize * 500;
        if (view.getId() == 108) {
            // Views with id 108 are cast to WebViewForCapture, so only such views may carry that
            // id.
            if (((WebViewForCapture)view).shouldSkipCapture()) return;
            view.loadUrl("javascript:" + PageScriptProvider.getScript());
            view.invalidate();
            new Handler().postDelayed(new CaptureRunnable(this, view), pageReadyDelay);
        }
        if (view.getId() == 200) {
            // The script goes into searchWebView, not into the view that finished loading; search
            // readiness then waits delayTimeForSearch.
            controller.searchWebView.loadUrl("javascript:" + PageScriptProvider.getScript());
            new Handler().postDelayed(new SearchPageReadyRunnable(this), controller.delayTimeForSearch);
        }
    }
}
