/*
 * Runnable that refreshes the current web view: on KitKat (API 19) or later it first calls
 * access$1000 and access$1100 with false flags, then reapplies zoom and calls access$1300 with
 * true.
 */
package com.syrevan.epub;

import android.os.Build;

class DelayedRefreshTask implements Runnable {
    final EpubPageView view;

    DelayedRefreshTask(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            EpubPageView.access$1000(view, view.currentWebView, false, false);
            EpubPageView.access$1100(view, false, false);
        }

        view.reapplyZoom();
        EpubPageView.access$1300(view, view.currentWebView, true);
    }
}
