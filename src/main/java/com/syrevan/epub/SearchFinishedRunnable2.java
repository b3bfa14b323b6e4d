/*
 * Delivers the finished search result to the view's search listener, reading the listener field
 * when run executes.
 */
package com.syrevan.epub;

class SearchFinishedRunnable2 implements Runnable {
    final EpubPageView view;
    final SearchResult result;

    SearchFinishedRunnable2(EpubPageView view, SearchResult result) {
        this.view = view;
        this.result = result;
    }

    @Override
    public void run() {
        this.view.searchListener.onSearchFinished(this.result);
    }
}
