/*
 * Forwards an iframe tap to the view's click listener, with the converted touch-down point and the
 * iframe source string.
 */
package com.syrevan.epub;

class IFrameClickRunnable implements Runnable {
    final EpubPageView view;
    final String src;

    IFrameClickRunnable(EpubPageView view, String src) {
        this.view = view;
        this.src = src;
    }

    @Override
    public void run() {
        this.view.clickListener.onIFrameClicked(this.view.convertX(this.view.touchDownX),
                this.view.convertY(this.view.touchDownY), this.src);
    }
}
