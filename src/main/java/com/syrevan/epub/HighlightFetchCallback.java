/*
 * Handles one fetched highlight reply. The reply is parsed into rects relative to sourceView, each
 * rect is tagged with the highlight, and the rects are added to the view's collection. The view's
 * fetched count then goes up by one. Once fetchedHighlightCount reaches requestedHighlightCount,
 * right-to-left views are finalized and other views are repainted, so the counter shared by all
 * pending fetches decides when the page is complete.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class HighlightFetchCallback implements ValueCallback {
    final EpubPageView view;
    final EpubPageView sourceView;
    final Highlight highlight;

    HighlightFetchCallback(EpubPageView view, EpubPageView sourceView, Highlight highlight) {
        this.view = view;
        this.sourceView = sourceView;
        this.highlight = highlight;
    }

    public void handleResult(String value) {
        HighlightRects rects;
        EpubPageView.access$100(this.view, "highlight result fetched " + value);
        try {
            // An empty reply carries no rects but is still counted toward the fetched highlights,
            // so the final repaint or finalization below still happens once.
            if (value == null || value.isEmpty()) {
                value = "";
            }
            rects = new HighlightRects(value, this.sourceView, true);
            for (int i = 0; i < rects.getSize(); i++) {
                HighlightRect rect = rects.getHighlightRect(i);
                rect.highlight = this.highlight;
                // In left-to-right mode, each rect on the current page triggers its own immediate
                // repaint. Right-to-left mode waits for finalization instead.
                if (rect.pageIndex == this.view.currentPageIndex && !this.view.isRTL()) {
                    this.view.repaintAll();
                }
            }
            this.view.highlightRects.addHighlightRects(rects);
            EpubPageView.access$100(this.view, "onReceive for " + value);
            this.view.fetchedHighlightCount++;
            // Because the test is >= and not ==, every reply after the threshold also triggers.
            // For example, with 3 requested, both the third and a fourth reply finalize or
            // repaint.
            if (this.view.fetchedHighlightCount >= this.view.requestedHighlightCount) {
                if (this.view.isRTL()) {
                    this.view.finalizePageDisplay();
                } else {
                    this.view.repaintAll();
                }
            }
        } catch (Exception e) {
            // If parsing or adding fails, the increment above is skipped, so that reply does not
            // count toward requestedHighlightCount.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handleResult((String) value);
    }
}
