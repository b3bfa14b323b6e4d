/*
 * Finds where a media overlay parallel starts. The reply is parsed into rects relative to
 * sourceView and each rect is tagged with the highlight. The first rect's page index is copied
 * into the parallel before the media overlay listener is told that the parallel started.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class ParallelStartCallback implements ValueCallback {
    final EpubPageView view;
    final EpubPageView sourceView;
    final Highlight highlight;
    final Parallel parallel;

    ParallelStartCallback(EpubPageView view, EpubPageView sourceView, Highlight highlight, Parallel parallel) {
        this.view = view;
        this.sourceView = sourceView;
        this.highlight = highlight;
        this.parallel = parallel;
    }

    public void handleResult(String value) {
        try {
            // Null or empty replies return without notifying, and so does a parse that yields no
            // rects, so onParallelStarted fires only when rects exist.
            if (value == null || value.isEmpty()) {
                return;
            }
            HighlightRects rects = new HighlightRects(value, this.sourceView, true);
            for (int i = 0; i < rects.getSize(); i++) {
                HighlightRect rect = rects.getHighlightRect(i);
                rect.highlight = this.highlight;
            }
            if (rects.getSize() != 0) {
                // Only the first rect sets the page. For example, a parallel whose rects fall on
                // pages 4 and 5 is assigned page 4.
                this.parallel.pageIndex = rects.getHighlightRect(0).pageIndex;
                this.view.mediaOverlayListener.onParallelStarted(this.parallel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handleResult((String) value);
    }
}
