/*
 * Calls the page's stopCheckSelection script in the given web view. A callback only logs the
 * completion.
 */
package com.syrevan.epub;

    class StopCheckSelectionTask implements Runnable {
        final EpubPageView owner;
        final SkyWebView view;
        StopCheckSelectionTask(EpubPageView owner, SkyWebView view) {
            this.owner = owner; this.view = view;
        }
        public void run(){
            view.evaluateJavascript("stopCheckSelection();", new StopCheckSelectionCallback(this));
        }
    }
