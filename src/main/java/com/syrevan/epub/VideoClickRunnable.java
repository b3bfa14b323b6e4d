/*
 * Passes a marker message to EpubPageView.access$100, then forwards the video tap with the
 * converted touch-down point and the video source to the click listener.
 */
package com.syrevan.epub;

class VideoClickRunnable implements Runnable {
    final EpubPageView view;
    final String src;

    VideoClickRunnable(EpubPageView view, String src) {
        this.view = view;
        this.src = src;
    }

    @Override
    public void run() {
        EpubPageView.access$100(this.view, "video routine #3");
        this.view.clickListener.onVideoClicked(this.view.convertX(this.view.touchDownX),
                this.view.convertY(this.view.touchDownY), this.src);
    }
}
