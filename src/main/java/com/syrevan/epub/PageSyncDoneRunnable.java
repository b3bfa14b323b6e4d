/*
 * Clears the controller's reloadPending flag, reaching the view through the PageSyncRunnable it
 * was built with.
 */
package com.syrevan.epub;

/**
 * Ends the reload that restartLoad started.
 */
class PageSyncDoneRunnable implements Runnable {
    final PageSyncRunnable sync;

    PageSyncDoneRunnable(PageSyncRunnable sync) {
        this.sync = sync;
    }

    @Override
    public void run() {
        sync.controller.reloadPending = false;
    }
}
