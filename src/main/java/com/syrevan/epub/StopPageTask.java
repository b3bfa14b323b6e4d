/*
 * Calls the page's stopPage script in the given web view and logs the completion through
 * StopPageCallback.
 */
package com.syrevan.epub;

    class StopPageTask implements Runnable {
        final EpubPageView owner;
        final SkyWebView view;
        StopPageTask(EpubPageView owner, SkyWebView view) {
            this.owner = owner; this.view = view;
        }
        @Override
        public void run() {
            view.evaluateJavascript("stopPage();", new StopPageCallback(this));
        }
    }
