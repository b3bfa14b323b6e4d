/*
 * Sends a click to the view's click listener at coordinates fixed at construction, passed through
 * without conversion.
 */
package com.syrevan.epub;

class ClickPointRunnable implements Runnable {
    final int x;
    final int y;
    final EpubPageView view;

    ClickPointRunnable(EpubPageView view, int x, int y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        this.view.clickListener.onClick(this.x, this.y);
    }
}
