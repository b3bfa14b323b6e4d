/*
 * Resumes the given web view's timers when run; the owner field is unused here.
 */
package com.syrevan.epub;

    class WebViewResumeTask implements Runnable {
        final EpubPageView owner;
        final SkyWebView view;
        WebViewResumeTask(EpubPageView owner, SkyWebView view) {
            this.owner = owner; this.view = view;
        }
        public void run(){
            view.resumeTimers();
        }
    }
