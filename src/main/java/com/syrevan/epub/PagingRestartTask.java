/*
 * Marks the owner as waiting for paging to end, then hands the owner's shared pagingFinishTask to
 * runPagingFinish.
 */
package com.syrevan.epub;

    class PagingRestartTask implements Runnable {
        final EpubPageView owner;
        PagingRestartTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {
            owner.waitingForPagingEnd = true;
            owner.runPagingFinish(owner.pagingFinishTask);
        }
    }
