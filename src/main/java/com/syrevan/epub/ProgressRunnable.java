package com.syrevan.epub;

/**
 * Makes the pending page information current and reports it to the page-moved listener, which
 * must be non-null.
 */
class ProgressRunnable implements Runnable {
    final SkyBookView controller;

    ProgressRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Current is set before the callback, so the listener can read it back from the view.
        controller.pageInformation = controller.pendingPageInformation;
        controller.pageMovedListener.onPageMoved(controller.pageInformation);
    }
}
