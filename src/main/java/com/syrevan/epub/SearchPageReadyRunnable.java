package com.syrevan.epub;

/**
 * Once the chapter in the search view is ready, searches it.
 */
class SearchPageReadyRunnable implements Runnable {
    final PageWebViewClient client;

    SearchPageReadyRunnable(PageWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Posted rather than run inline, so the search starts on a later turn of the delay
        // handler.
        client.controller.delayHandler.post(new PrepareRunnable(client.controller));
    }
}
