package com.syrevan.epub;

import android.content.Context;
import android.webkit.WebView;

/**
 * A hidden web view that loads one page at a time so that its image can be captured. pageIndex is
 * the page being captured, or -1 when the view is free.
 */
class WebViewForCapture extends WebView {
    /**
     * -1 doubles as the free marker, so no real page index may be -1.
     */
    int pageIndex = -1;

    WebViewForCapture(Context context) {
        super(context);
    }

    boolean isAvailable() {
        return pageIndex == -1;
    }

    void reset() {
        pageIndex = -1;
    }

    /** A page that finishes loading while no capture is pending is not captured. */
    boolean shouldSkipCapture() {
        return isAvailable();
    }
}
