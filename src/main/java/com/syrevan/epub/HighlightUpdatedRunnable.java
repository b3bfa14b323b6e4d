/*
 * Tells the view's highlight listener that the given highlight was updated. The listener field is
 * read when run executes.
 */
package com.syrevan.epub;

class HighlightUpdatedRunnable implements Runnable {
    final EpubPageView view;
    final Highlight highlight;

    HighlightUpdatedRunnable(EpubPageView view, Highlight highlight) {
        this.view = view;
        this.highlight = highlight;
    }

    @Override
    public void run() {
        this.view.highlightListener.onHighlightUpdated(this.highlight);
    }
}
