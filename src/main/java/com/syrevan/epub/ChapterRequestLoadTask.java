/*
 * Deferred chapter jump that logs before jumping. The captured chapterIndex is the one loaded.
 */
package com.syrevan.epub;

    class ChapterRequestLoadTask implements Runnable {
        final EpubPageView owner;
        final int chapterIndex;
        ChapterRequestLoadTask(EpubPageView owner, int chapterIndex) { this.owner = owner; this.chapterIndex = chapterIndex; }
        @Override
        public void run() {
            // The logged value is the owner's pendingChapterIndex as read at run time, which can
            // differ from the chapterIndex captured at construction.
            owner.logDebug("### chapterIndexRequestedForLoad "+owner.pendingChapterIndex+" is about to be loaded");
            owner.jumpToChapter(chapterIndex);
        }
    }
