/*
 * Calls the page's startCheckSelection script in the given web view. A callback only logs the
 * completion.
 */
package com.syrevan.epub;

    class StartCheckSelectionTask implements Runnable {
        final EpubPageView owner;
        final SkyWebView view;
        StartCheckSelectionTask(EpubPageView owner, SkyWebView view) {
            this.owner = owner; this.view = view;
        }
        public void run(){
            view.evaluateJavascript("startCheckSelection();", new StartCheckSelectionCallback(this));
        }
    }
