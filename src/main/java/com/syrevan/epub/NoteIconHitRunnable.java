/*
 * Reports a tap on a highlight's note icon. The call is skipped if no highlight listener is set
 * when run executes.
 */
package com.syrevan.epub;

class NoteIconHitRunnable implements Runnable {
    final EpubPageView view;
    final Highlight highlight;

    NoteIconHitRunnable(EpubPageView view, Highlight highlight) {
        this.view = view;
        this.highlight = highlight;
    }

    @Override
    public void run() {
        if (this.view.highlightListener != null) {
            this.view.highlightListener.onNoteIconHit(this.highlight);
        }
    }
}
