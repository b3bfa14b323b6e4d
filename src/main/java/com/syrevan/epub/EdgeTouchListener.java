/*
 * Touch listener that turns taps near the left or right edge of the cover view into page turns
 * when edge taps are enabled. It chooses animated page moves or plain turns by the page
 * transition, and it never consumes the event.
 */
package com.syrevan.epub;

import android.view.MotionEvent;
import android.view.View;

class EdgeTouchListener implements View.OnTouchListener {
    final EpubPageView view;

    EdgeTouchListener(EpubPageView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.view.book == null) {
            return false;
        }

        int[] location = new int[2];
        this.view.coverView.getLocationOnScreen(location);
        int rawX = (int) event.getX();
        int rawY = (int) event.getY();
        int x = rawX - location[0];
        int y = rawY - location[1];
        // The edges are the outer fifths of coverView's width, tested against the event's x; for
        // width 1000, x below 200 is left and x above 800 is right, so at most one branch fires.
        if (rawX < this.view.coverView.getWidth() / 5 && this.view.isEdgeTapEnabled) {
            if (this.view.pageTransition != PageTransition.None) {
                EpubPageView.access$100(this.view, "curlToLeft is called inside BackgroundListener onTouch # 5");
                this.view.animatePageToLeft();
            } else {
                EpubPageView.access$100(this.view, "gotoToLeft is called inside BackgroundListener onTouch # 6");
                this.view.animateTurnForward();
            }
        }

        if (rawX > (int) (this.view.coverView.getWidth() * 0.8F) && this.view.isEdgeTapEnabled) {
            if (this.view.pageTransition != PageTransition.None) {
                this.view.animatePageToRight();
                EpubPageView.access$100(this.view, "curlToRight is called inside BackgroundListener onTouch # 7");
            } else {
                EpubPageView.access$100(this.view, "gotoRightPage is called inside BackgroundListener onTouch # 8");
                this.view.animateTurnBackward();
            }
        }
        // Returning false lets the touch reach other handlers even after a turn.
        return false;
    }
}
