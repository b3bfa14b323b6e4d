/*
 * Handles a bitmap reset request. It clears the capture state and rebuilds the page bitmaps, but
 * only under the Curl transition. It then unlocks rotation, returns the controller to normal state
 * and clears needsRecache.
 */
package com.syrevan.epub;

class ResetBitmapsRunnable implements Runnable {
    final SkyBookView controller;

    ResetBitmapsRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.logDebug("resetBitmapsRequested processed");
        controller.clearCaptureState();
        if (controller.pageTransition == PageTransition.Curl) {
            controller.recycleBitmaps();
            controller.makePageBitmap();
        }
        controller.unlockRotation();
        controller.setStateNormal();
        controller.needsRecache = false;
    }
}
