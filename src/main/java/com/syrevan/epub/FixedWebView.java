package com.syrevan.epub;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view that shows the container page. It keeps the last touch point and the scroll
 * position, tells on which page of the spread a touch lies and whether it lies in a navigation
 * area at the edges, and turns a fast horizontal swipe into a page turn.
 */
class FixedWebView extends WebView {
    SkyBookView controller;
    int touchX;
    int touchY;
    int contentScrollX;
    int contentScrollY;
    boolean interactionEnabled = true;
    float downX;
    long downTime;

    FixedWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the event back unseen, so neither the touch point nor a swipe is
        // recorded.
        if (!interactionEnabled) return false;
        // Kept for every action, moves included; isLeftSide reads the last one.
        touchX = (int)event.getX();
        touchY = (int)event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // Pixels per millisecond, e.g. 300 px in 150 ms gives 2.0. The max(1, …) avoids
                // dividing by zero when down and up share a timestamp.
                double speed = Math.abs(dx) / (double)Math.max(1, event.getEventTime() - downTime);
                // The swipe must also cover more than a tenth of the width: over 108 px on a view
                // 1080 wide. A null controller never turns.
                if (controller != null && Math.abs(dx) > getWidth() / 10f && speed > controller.swipeSpeedForPageTransition) {
                    // A leftward swipe (dx < 0) curls to the right.
                    if (dx < 0) controller.curlToRight();
                    else controller.curlToLeft();
                }
                break;
        }
        // The WebView still gets every event, even after a turn.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        contentScrollX = l;
        contentScrollY = t;
    }

    int getContentScrollX() {
        return contentScrollX;
    }

    int getContentScrollY() {
        return contentScrollY;
    }

    /** Width of the scaled content, in view pixels. */
    int contentWidth() {
        return computeHorizontalScrollRange();
    }

    /** Height of the scaled content, in view pixels. */
    int contentHeight() {
        return computeVerticalScrollRange();
    }

    /** Width in view pixels that draw() covers for the whole content. */
    int drawingWidth() {
        return computeHorizontalScrollRange();
    }

    /** True when the last touch lies on the left page; a single page counts as the left one. */
    boolean isLeftSide() {
        if (controller.isSinglePaged()) return true;
        // Scroll plus touch gives the content x. With content 2000 wide, scroll 500 and touch 600,
        // x is 1100, so the touch counts as the right page.
        return touchX + contentScrollX < contentWidth() / 2;
    }

    boolean isLeftEdgeTouched(int x, int y) {
        // With a ratio of 0.2 on a view 1000 wide, the left area is x < 200 and the right area x >
        // 800; y is ignored.
        return x < getWidth() * controller.navigationAreaWidthRatio;
    }

    boolean isRightEdgeTouched(int x, int y) {
        return x > getWidth() * (1 - controller.navigationAreaWidthRatio);
    }

    void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    void clearContent() {
        // Stops the load in progress before history is cleared.
        stopLoading();
        clearHistory();
    }

    /** Forgets the touch point and the scroll position before the container page is loaded again. */
    void resetState() {
        touchX = 0;
        touchY = 0;
        contentScrollX = 0;
        contentScrollY = 0;
    }
}
