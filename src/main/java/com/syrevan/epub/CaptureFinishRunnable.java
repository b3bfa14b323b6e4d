package com.syrevan.epub;

/**
 * After a page is shown with the curl transition, starts the task that brings the web view back
 * to the front.
 */
class CaptureFinishRunnable implements Runnable {
    final SkyBookView controller;

    CaptureFinishRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // The web view comes forward only through that task, not at once.
        controller.startBringTask();
    }
}
