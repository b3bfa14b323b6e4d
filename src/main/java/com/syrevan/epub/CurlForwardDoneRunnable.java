package com.syrevan.epub;

/**
 * Ends the automatic curl to the previous page and moves to that page.
 */
class CurlForwardDoneRunnable implements Runnable {
    final AnimateCurlForwardRunnable animation;

    CurlForwardDoneRunnable(AnimateCurlForwardRunnable animation) {
        this.animation = animation;
    }

    @Override
    public void run() {
        SkyBookView controller = animation.controller;
        // The flags are cleared first, so the move and the sync below see no curl running.
        controller.curlInProgress = false;
        controller.curlView.isAutomatic = false;
        controller.movedToLeft();
        controller.syncCurlView();
    }
}
