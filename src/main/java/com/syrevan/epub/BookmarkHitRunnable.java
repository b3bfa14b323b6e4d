/*
 * Reports a bookmark hit for a page to the view's bookmark listener.
 */
package com.syrevan.epub;

class BookmarkHitRunnable implements Runnable {
    final EpubPageView view;
    final PageInformation pageInfo;
    final boolean reverse;

    BookmarkHitRunnable(EpubPageView view, PageInformation pageInformation, boolean reverse) {
        this.view = view;
        this.pageInfo = pageInformation;
        this.reverse = reverse;
    }

    @Override
    public void run() {
        // The listener gets the negation of the stored flag, so reverse true is passed as false.
        this.view.bookmarkListener.onBookmarkHit(this.pageInfo, !this.reverse);
    }
}
