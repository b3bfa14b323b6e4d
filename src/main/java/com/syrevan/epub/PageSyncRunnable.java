/*
 * Moves back to the current page index, resyncs the curl view, and then after 400 ms runs
 * PageSyncDoneRunnable, which holds this runnable.
 */
package com.syrevan.epub;

import android.os.Handler;

class PageSyncRunnable implements Runnable {
    final SkyBookView controller;

    PageSyncRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.goToPage(controller.currentPageIndex);
        controller.syncCurlView();
        new Handler().postDelayed(new PageSyncDoneRunnable(this), 400L);
    }
}
