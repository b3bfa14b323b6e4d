/*
 * Ends a synthetic curl gesture with a touch-up 200 px beyond the curl view's right edge, one
 * third down its height, then redraws and runs CurlForwardDoneRunnable 200 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class AnimateCurlForwardRunnable implements Runnable {
    final SkyBookView controller;

    AnimateCurlForwardRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.sendTouchUp(controller.curlView.getWidth() + 200, controller.curlView.getHeight() / 3);
        controller.curlView.invalidate();
        new Handler().postDelayed(new CurlForwardDoneRunnable(this), 200L);
    }
}
