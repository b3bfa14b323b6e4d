/*
 * Builds an ACTION_UP motion event at the coordinates given at construction and sends it to the
 * view's current web view, read when run executes. Nothing is sent if the event is null.
 */
package com.syrevan.epub;

import android.view.MotionEvent;

class SimulatedTouchRunnable implements Runnable {
    final int x;
    final int y;
    final EpubPageView view;

    SimulatedTouchRunnable(EpubPageView view, int x, int y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        MotionEvent event = this.view.makeMotionEvent(this.x, this.y, MotionEvent.ACTION_UP);
        if (event != null) {
            this.view.currentWebView.onTouchEvent(event);
        }
    }
}
