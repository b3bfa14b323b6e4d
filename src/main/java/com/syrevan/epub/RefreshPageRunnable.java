/*
 * Clears the curl cache, passes currentPageIndex to EpubPageView.access$500, then turns the page
 * for curl, in the same steps as PageRefreshRunnable.
 */
package com.syrevan.epub;

class RefreshPageRunnable implements Runnable {
    final EpubPageView view;

    RefreshPageRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.curlCache.clear();
        EpubPageView.access$500(this.view, this.view.currentPageIndex);
        this.view.turnPageForCurl();
    }
}
