/*
 * Brings the curl view to the front with the fixed control view above it, passes that view the web
 * view's rectangle and scale with showing off, and records that the fixed views are not in front.
 */
package com.syrevan.epub;

class ShowCurlRunnable implements Runnable {
    final SkyBookView controller;

    ShowCurlRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.bringChildToFront(controller.curlView);
        controller.bringChildToFront(controller.fixedControlView);
        controller.fixedControlView.setPage(controller.computeWebViewRect(), controller.webView.getScale(), false);
        controller.postInvalidate();
        controller.fixedViewsInFront = false;
    }
}
