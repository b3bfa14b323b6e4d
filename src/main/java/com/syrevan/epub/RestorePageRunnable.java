/*
 * Reloads the controller at its pendingPage, read when this runs rather than when it was posted,
 * then resyncs the curl view.
 */
package com.syrevan.epub;

class RestorePageRunnable implements Runnable {
    final SkyBookView controller;

    RestorePageRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.reloadAtPage(controller.pendingPage);
        controller.syncCurlView();
    }
}
