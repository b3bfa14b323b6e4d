package com.syrevan.epub;

/**
 * Loads one page into a capture view, so that its image can be cached.
 */
class CachePageRunnable implements Runnable {
    final SkyBookView controller;
    final int pageIndex;
    final WebViewForCapture target;

    /**
     * The page and the target are fixed when this is made, so later changes in the view do not
     * change which page gets captured.
     */
    CachePageRunnable(SkyBookView controller, int pageIndex, WebViewForCapture target) {
        this.controller = controller;
        this.pageIndex = pageIndex;
        this.target = target;
    }

    @Override
    public void run() {
        controller.capturePage(pageIndex, target);
    }
}
