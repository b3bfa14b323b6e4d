/*
 * Moves to the page of the current TTS chapter's current parallel, then clears isMovingToParallel.
 * If the move throws, the flag stays set.
 */
package com.syrevan.epub;

class TtsParallelPageRunnable implements Runnable {
    final EpubPageView view;

    TtsParallelPageRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.gotoPageByParallelForTTS(this.view.currentTtsChapter.currentParallel);
        this.view.isMovingToParallel = false;
    }
}
