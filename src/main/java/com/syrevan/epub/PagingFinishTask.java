/*
 * Runs when a paging pass ends. It acts only while the font lock is held: it recalculates book
 * page numbers, notifies the paging listener, releases the locks, and restarts paging if chapters
 * still need pages.
 */
package com.syrevan.epub;

    class PagingFinishTask implements Runnable {
        final EpubPageView owner;
        PagingFinishTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {
            // Without the font lock this task does nothing, so it also does not reset the retry
            // counter.
            if(!owner.fontLocked) return;

            if (owner.pagingListener!=null) {
                owner.recalcPageNumbersInBook();
                owner.pagingListener.onPagingFinished(owner.bookCode);
            }
            owner.fontLocked = false;
            owner.waitingForPagingEnd = false;

            // Rotation is unlocked only when the user has not locked it.
            if (!owner.rotationLocked) owner.unlockRotation();

            owner.collectChaptersToPage();
            // The counter allows at most ten restarts, from 0 up to 9. The counter returns to 0
            // either when no chapters remain or when the limit is reached with chapters still
            // pending.
            if (owner.chaptersToPage.size() != 0 && owner.pagingRetryCount < 10) {
                owner.pagingRetryCount++;
                owner.startPagingTask();
            } else {
                // finished
                owner.pagingRetryCount = 0;
            }

        }
    }
