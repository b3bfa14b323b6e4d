/*
 * Moves to the page of the media overlay's current parallel, then clears isMovingToParallel. If
 * the move throws, the flag stays set.
 */
package com.syrevan.epub;

class OverlayParallelPageRunnable implements Runnable {
    final EpubPageView view;

    OverlayParallelPageRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.gotoPageByParallelForMediaOverlay(this.view.actionHandler.currentParallel);
        this.view.isMovingToParallel = false;
    }
}
