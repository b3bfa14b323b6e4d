/*
 * Forwards an audio tap to the view's click listener, with the converted touch-down point recorded
 * on the view and the audio source string.
 */
package com.syrevan.epub;

class AudioClickRunnable implements Runnable {
    final EpubPageView view;
    final String src;

    AudioClickRunnable(EpubPageView view, String src) {
        this.view = view;
        this.src = src;
    }

    @Override
    public void run() {
        this.view.clickListener.onAudioClicked(this.view.convertX(this.view.touchDownX),
                this.view.convertY(this.view.touchDownY), this.src);
    }
}
