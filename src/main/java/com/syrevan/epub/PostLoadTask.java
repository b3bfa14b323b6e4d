/*
 * After a page load, injects scripts into the current web view, runs the owner's final process,
 * and then clears isReady.
 */
package com.syrevan.epub;

    class PostLoadTask implements Runnable {
        final EpubPageView owner;
        PostLoadTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {
            owner.injectScripts(owner.currentWebView);
            owner.runFinalProcess();
            owner.isReady = false;
        }
    }
