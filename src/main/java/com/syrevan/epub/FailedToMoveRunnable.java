/*
 * Tells the controller's page-moved listener that a move failed and passes the direction; that
 * listener must be non-null when this runs.
 */
package com.syrevan.epub;

class FailedToMoveRunnable implements Runnable {
    final SkyBookView controller;
    final boolean forward;

    FailedToMoveRunnable(SkyBookView controller, boolean forward) {
        this.controller = controller;
        this.forward = forward;
    }

    @Override
    public void run() {
        controller.pageMovedListener.onFailedToMove(forward);
    }
}
