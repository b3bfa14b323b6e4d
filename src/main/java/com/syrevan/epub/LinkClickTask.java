/*
 * Runnable that calls view.clickListener.onLinkClicked with the converted touch-down point and the
 * URL it was built with.
 */
package com.syrevan.epub;

class LinkClickTask implements Runnable {
    final String url;
    final EpubPageView view;

    LinkClickTask(EpubPageView view, String url) {
        this.view = view;
        this.url = url;
    }

    @Override
    public void run() {
        view.clickListener.onLinkClicked(
                view.convertX(view.touchDownX),
                view.convertX(view.touchDownY),
                url);
    }
}
