/*
 * Runnable that tells reader.clickListener a link was clicked, passing the stored touch-down point
 * converted through convertX together with the URL given at construction.
 */
package com.syrevan.epub;

class LinkClickNotifyTask implements Runnable {
    final String url;
    final EpubPageView reader;

    LinkClickNotifyTask(EpubPageView reader, String url) {
        this.reader = reader;
        this.url = url;
    }

    @Override
    public void run() {
        this.reader.clickListener.onLinkClicked(
                this.reader.convertX(this.reader.touchDownX),
                this.reader.convertX(this.reader.touchDownY),
                url);
    }
}
