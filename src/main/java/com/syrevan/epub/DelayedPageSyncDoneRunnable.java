package com.syrevan.epub;

/**
 * Ends the reload after a rotation: the reload is no longer pending and the layout is ready.
 */
class DelayedPageSyncDoneRunnable implements Runnable {
    final DelayedPageSyncRunnable sync;

    DelayedPageSyncDoneRunnable(DelayedPageSyncRunnable sync) {
        this.sync = sync;
    }

    @Override
    public void run() {
        // Both flags change in one step on the thread this runs on.
        sync.controller.reloadPending = false;
        sync.controller.layoutReady = true;
    }
}
