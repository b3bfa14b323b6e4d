/*
 * Builds an ACTION_UP motion event at (60, 60) through the view and feeds it to the web view given
 * at construction. Nothing is sent if makeMotionEvent returns null.
 */
package com.syrevan.epub;

import android.view.MotionEvent;

class SimulatedSmallTapRunnable implements Runnable {
    final SkyWebView webView;
    final EpubPageView view;

    SimulatedSmallTapRunnable(EpubPageView view, SkyWebView webView) {
        this.view = view;
        this.webView = webView;
    }

    @Override
    public void run() {
        MotionEvent event = this.view.makeMotionEvent(60, 60, MotionEvent.ACTION_UP);
        if (event != null) {
            this.webView.onTouchEvent(event);
        }
    }
}
