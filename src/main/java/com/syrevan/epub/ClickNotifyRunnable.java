/*
 * Sends a plain click to the view's click listener at the converted touch-down point read from the
 * view.
 */
package com.syrevan.epub;

class ClickNotifyRunnable implements Runnable {
    final EpubPageView view;

    ClickNotifyRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.clickListener.onClick(this.view.convertX(this.view.touchDownX),
                this.view.convertY(this.view.touchDownY));
    }
}
