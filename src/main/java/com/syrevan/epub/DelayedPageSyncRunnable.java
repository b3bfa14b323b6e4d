/*
 * Moves back to the current page index, resyncs the curl view, and then after 400 ms runs
 * DelayedPageSyncDoneRunnable, which holds this runnable.
 */
package com.syrevan.epub;

import android.os.Handler;

class DelayedPageSyncRunnable implements Runnable {
    final SkyBookView controller;

    DelayedPageSyncRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.goToPage(controller.currentPageIndex);
        controller.syncCurlView();
        new Handler().postDelayed(new DelayedPageSyncDoneRunnable(this), 400L);
    }
}
