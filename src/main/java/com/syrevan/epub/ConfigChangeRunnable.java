package com.syrevan.epub;

/**
 * Lays the book out again after a configuration change.
 */
class ConfigChangeRunnable implements Runnable {
    final SkyBookView controller;

    ConfigChangeRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.startRotation();
    }
}
