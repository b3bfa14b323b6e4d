/*
 * Sends an empty message to the given web view through the owner and then requests a redraw of
 * that view from any thread.
 */
package com.syrevan.epub;

    class WebViewRefreshTask implements Runnable {
        final EpubPageView owner;
        final SkyWebView view;
        WebViewRefreshTask(EpubPageView owner, SkyWebView view) {
            this.owner = owner; this.view = view;
        }
        public void run(){
            owner.sendEmptyToWebView(view);
            view.postInvalidate();
        }
    }
