package com.syrevan.epub;

/**
 * Restores the viewport settings that startInit turned off, then loads the container page.
 */
class InitRunnable implements Runnable {
    final SkyBookView controller;

    InitRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // The settings are restored before restartLoad, so the container page loads with the wide
        // viewport and the overview scale.
        controller.webView.getSettings().setUseWideViewPort(true);
        controller.webView.getSettings().setLoadWithOverviewMode(true);
        controller.restartLoad();
    }
}
