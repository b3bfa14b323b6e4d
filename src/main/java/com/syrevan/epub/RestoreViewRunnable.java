/*
 * Passes the view's current web view, read when run executes, and true to
 * EpubPageView.access$1300.
 */
package com.syrevan.epub;

class RestoreViewRunnable implements Runnable {
    final EpubPageView view;

    RestoreViewRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        EpubPageView.access$1300(this.view, this.view.currentWebView, true);
    }
}
