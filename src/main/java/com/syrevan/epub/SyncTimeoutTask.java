/*
 * Turns the page once unless sync is already stopped, then marks sync stopped and calls
 * stopSyncTask, so later runs return at once.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class SyncTimeoutTask extends TimerTask {

    final EpubPageView owner;

    SyncTimeoutTask(EpubPageView view) {
        super();
        owner = view;
    }

    @Override
    public void run() {
        if (owner.isSyncStopped) {
            return;
        }

        owner.turnPageForCurl();

        owner.isSyncStopped = true;
        owner.stopSyncTask();
    }
}
