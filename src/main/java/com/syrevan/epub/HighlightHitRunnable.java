/*
 * Reports a tap on a highlight to the highlight listener, with the converted touch-down point and
 * the rectangles of the start and end spans.
 */
package com.syrevan.epub;

class HighlightHitRunnable implements Runnable {
    final EpubPageView view;
    final Highlight highlight;
    final HighlightRect startSpan;
    final HighlightRect endSpan;

    HighlightHitRunnable(EpubPageView view, Highlight highlight, HighlightRect startSpan, HighlightRect endSpan) {
        this.view = view;
        this.highlight = highlight;
        this.startSpan = startSpan;
        this.endSpan = endSpan;
    }

    @Override
    public void run() {
        // Both spans must be non-null when run executes, because getRect is called on each of
        // them.
        this.view.highlightListener.onHighlightHit(this.highlight,
                this.view.convertX(this.view.touchDownX),
                this.view.convertY(this.view.touchDownY),
                this.startSpan.getRect(), this.endSpan.getRect());
    }
}
