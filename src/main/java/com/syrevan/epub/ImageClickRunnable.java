/*
 * Forwards an image tap to the view's click listener, with the converted touch-down point and the
 * image source string.
 */
package com.syrevan.epub;

class ImageClickRunnable implements Runnable {
    final EpubPageView view;
    final String src;

    ImageClickRunnable(EpubPageView view, String src) {
        this.view = view;
        this.src = src;
    }

    @Override
    public void run() {
        this.view.clickListener.onImageClicked(this.view.convertX(this.view.touchDownX),
                this.view.convertY(this.view.touchDownY), this.src);
    }
}
