package com.syrevan.epub;

/**
 * Ends the automatic curl to the next page and moves to that page.
 */
class CurlBackDoneRunnable implements Runnable {
    final AnimateCurlBackRunnable animation;

    CurlBackDoneRunnable(AnimateCurlBackRunnable animation) {
        this.animation = animation;
    }

    @Override
    public void run() {
        SkyBookView controller = animation.controller;
        // The flags are cleared first, so the move and the sync see no curl running.
        controller.curlInProgress = false;
        controller.curlView.isAutomatic = false;
        controller.movedToRight();
        // Synced after the move, so the curl view shows the new page.
        controller.syncCurlView();
    }
}
