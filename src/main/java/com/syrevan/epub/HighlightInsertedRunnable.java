/*
 * Tells the view's highlight listener that the given highlight was inserted. The listener field is
 * read when run executes.
 */
package com.syrevan.epub;

class HighlightInsertedRunnable implements Runnable {
    final EpubPageView view;
    final Highlight highlight;

    HighlightInsertedRunnable(EpubPageView view, Highlight highlight) {
        this.view = view;
        this.highlight = highlight;
    }

    @Override
    public void run() {
        this.view.highlightListener.onHighlightInserted(this.highlight);
    }
}
