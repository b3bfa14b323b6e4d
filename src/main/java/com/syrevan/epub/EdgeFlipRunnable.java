/*
 * Sends a touch-up curlDistance in from the right edge of the content layout, at half its height.
 * It then redraws the curl renderer and schedules EdgeFlipContinueRunnable 110 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class EdgeFlipRunnable implements Runnable {
    final EpubPageView view;

    EdgeFlipRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // For example, with a layout 1080 pixels wide and curlDistance 40, the touch-up is sent at
        // x = 1040.
        this.view.sendTouchUp(this.view.contentLayout.getWidth() - this.view.curlDistance,
                this.view.contentLayout.getHeight() / 2);
        this.view.curlRenderer.invalidate();
        new Handler().postDelayed(new EdgeFlipContinueRunnable(this), 110L);
    }
}
