/*
 * Turns on wide viewport and overview mode for the main web view and clears rotationInProgress,
 * which lets PageProvider fetch page bitmaps again. It then restarts the load for the rotation.
 */
package com.syrevan.epub;

class WebSettingsRunnable implements Runnable {
    final SkyBookView controller;

    WebSettingsRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.webView.getSettings().setUseWideViewPort(true);
        controller.webView.getSettings().setLoadWithOverviewMode(true);
        controller.rotationInProgress = false;
        controller.restartLoadForRotation();
    }
}
