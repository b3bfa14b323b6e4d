/*
 * Repeating tick that refreshes the page in one case, clears the content-ready flag, and schedules
 * a TextInPageFetcher after delayMillis.
 */
package com.syrevan.epub;

import android.os.Handler;

    class PeriodicTickTask implements Runnable {
        final EpubPageView owner;
        final int delayMillis;
        PeriodicTickTask(EpubPageView owner, int delayMillis) { this.owner = owner; this.delayMillis = delayMillis; }
        @Override
        public void run() {
            // Refreshes only while touching, not loading, and content is not ready.
            if(owner.isTouching && (!owner.isLoading) && (! owner.isContentReady)) {
                owner.refreshPage(owner.currentPageIndex);
            }
            owner.isContentReady = false;
            // The fetcher keeps a reference to this task so it can reach the owner.
            new Handler().postDelayed(new TextInPageFetcher(this), delayMillis);
        }
    }
