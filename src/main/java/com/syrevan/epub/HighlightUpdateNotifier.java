/*
 * Tells the view's highlight listener that the given highlight was updated, the same call
 * HighlightUpdatedRunnable makes.
 */
package com.syrevan.epub;

class HighlightUpdateNotifier implements Runnable {
    final EpubPageView view;
    final Highlight highlight;

    HighlightUpdateNotifier(EpubPageView view, Highlight highlight) {
        this.view = view;
        this.highlight = highlight;
    }

    @Override
    public void run() {
        this.view.highlightListener.onHighlightUpdated(this.highlight);
    }
}
