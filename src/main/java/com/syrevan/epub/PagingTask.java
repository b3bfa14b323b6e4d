/*
 * Timer task that hands chapters to pagingRunnable one per tick, and does nothing while not
 * touching, while loading or while waiting for a paging end. For chaptersToPage [3,5] it issues 3,
 * then 5, then stops the task on the third active tick.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class PagingTask extends TimerTask {
    final EpubPageView view;

    PagingTask(EpubPageView view) {
        this.view = view;
    }

    public void run() {
        if (!this.view.isTouching) {
            return;
        }

        if (this.view.isLoading) {
            return;
        }

        if (this.view.waitingForPagingEnd) {
            return;
        }

        int i = this.view.pagingProgress;
        if (i >= this.view.chaptersToPage.size()) {
            this.view.stopPagingTask();
            return;
        }

        int chapterIndex = this.view.chaptersToPage.get(i).intValue();
        this.view.pagingChapterIndex = chapterIndex;
        this.view.uiHandler.postDelayed(this.view.pagingRunnable, 1);
        this.view.pagingProgress = i + 1;
    }
}
