/*
 * Brings the main web view to the front with the fixed control view above it, sets the
 * controller's state to NORMAL directly and records that the fixed views are in front.
 */
package com.syrevan.epub;

class ShowContentRunnable implements Runnable {
    final SkyBookView controller;

    ShowContentRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.logDebug("bringContentViewToFront");
        controller.postInvalidate();
        controller.bringChildToFront(controller.webView);
        controller.bringChildToFront(controller.fixedControlView);
        controller.state = State.NORMAL;
        controller.fixedViewsInFront = true;
    }
}
