/*
 * Marks the web view ready and paginated. It then schedules PaginatedSwitchContinueRunnable after
 * the delay given at construction, on the looper of the thread running this runnable.
 */
package com.syrevan.epub;

import android.os.Handler;

class PaginatedSwitchRunnable implements Runnable {
    final SkyWebView webView;
    final long delay;
    final EpubPageView view;

    PaginatedSwitchRunnable(EpubPageView view, SkyWebView webView, long delay) {
        this.view = view;
        this.webView = webView;
        this.delay = delay;
    }

    @Override
    public void run() {
        this.webView.isReady = true;
        this.webView.pageMode = PageMode.PAGINATED;
        new Handler().postDelayed(new PaginatedSwitchContinueRunnable(this), this.delay);
    }
}
