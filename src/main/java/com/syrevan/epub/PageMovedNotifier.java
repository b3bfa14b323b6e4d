/*
 * Passes the owner's current pageInformation to pageMovedListener and then logs the call. The
 * owner is reached through the callback, the fetcher and the tick task.
 */
package com.syrevan.epub;

    class PageMovedNotifier implements Runnable {
        final PageInfoCallback callback;
        PageMovedNotifier(PageInfoCallback callback) { this.callback = callback; }
        @Override
        public void run() {
            callback.fetcher.tickTask.owner.pageMovedListener.onPageMoved(callback.fetcher.tickTask.owner.pageInformation);
            callback.fetcher.tickTask.owner.logDebug("pageMovedListener.onPageMoved(currentPageInformation) is called. ");
        }
    }
