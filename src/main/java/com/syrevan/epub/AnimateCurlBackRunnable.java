/*
 * Ends a synthetic curl gesture with a touch-up 200 px left of the curl view's right edge, one
 * third down its height, then redraws and runs CurlBackDoneRunnable 200 ms later.
 */
package com.syrevan.epub;

import android.os.Handler;

class AnimateCurlBackRunnable implements Runnable {
    final SkyBookView controller;

    AnimateCurlBackRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.sendTouchUp(controller.curlView.getWidth() - 200, controller.curlView.getHeight() / 3);
        controller.curlView.invalidate();
        new Handler().postDelayed(new CurlBackDoneRunnable(this), 200L);
    }
}
