/*
 * Captures a chapter index at construction and, when run later as a Runnable, passes it to the
 * owner's jumpToChapter.
 */
package com.syrevan.epub;

    class ChapterLoadTask implements Runnable {
        final EpubPageView owner;
        final int chapterIndex;
        ChapterLoadTask(EpubPageView owner, int chapterIndex) { this.owner = owner; this.chapterIndex = chapterIndex; }
        @Override
        public void run() {
            owner.jumpToChapter(chapterIndex);
        }
    }
