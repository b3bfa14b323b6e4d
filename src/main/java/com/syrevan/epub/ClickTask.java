/*
 * Runnable that SystemEventWebViewClient posts for systemevent:click URLs; it hands the URL to
 * EpubPageView.access$5200 on the owning view.
 */
package com.syrevan.epub;

class ClickTask implements Runnable {
    final SystemEventWebViewClient owner;
    final String url;

    ClickTask(SystemEventWebViewClient owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        EpubPageView.access$5200(owner.view, this.url);
    }
}
