/*
 * Passes the stored search result to the controller's search listener through onSearchFinished;
 * that listener must be non-null when this runs.
 */
package com.syrevan.epub;

class SearchFinishedRunnable implements Runnable {
    final SkyBookView controller;
    final SearchResult result;

    SearchFinishedRunnable(SkyBookView controller, SearchResult result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public void run() {
        controller.searchListener.onSearchFinished(result);
    }
}
