/*
 * Sends a touch-up at x = curlDistance and a third of the view's height, then redraws the curl
 * renderer. It then schedules EdgeFlipBackContinueRunnable 110 ms later on the calling thread's
 * looper.
 */
package com.syrevan.epub;

import android.os.Handler;

class EdgeFlipBackRunnable implements Runnable {
    final EpubPageView view;

    EdgeFlipBackRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.sendTouchUp(this.view.curlDistance, this.view.getHeight() / 3);
        this.view.curlRenderer.invalidate();
        new Handler().postDelayed(new EdgeFlipBackContinueRunnable(this), 110L);
    }
}
