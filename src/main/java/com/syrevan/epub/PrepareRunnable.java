package com.syrevan.epub;

/**
 * findAllInChapter runs whether or not asynchronous mode is set.
 */
class PrepareRunnable implements Runnable {
    final SkyBookView controller;

    PrepareRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!controller.shouldBeAsynchronous()) {
        }
        controller.findAllInChapter();
    }
}
