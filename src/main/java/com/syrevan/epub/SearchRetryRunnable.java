package com.syrevan.epub;

/**
 * Runs the search of the loaded chapter again.
 */
class SearchRetryRunnable implements Runnable {
    final SkyBookView controller;

    SearchRetryRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Searches whichever chapter is loaded when this runs.
        controller.findAllInChapter();
    }
}
