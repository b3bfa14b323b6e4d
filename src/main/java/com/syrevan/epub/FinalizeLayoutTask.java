/*
 * Runnable that reloads the chapter's highlights, reports the highlightRects count through
 * access$100, and calls finalizePageDisplay only when isRTL is false.
 */
package com.syrevan.epub;

class FinalizeLayoutTask implements Runnable {
    final EpubPageView view;

    FinalizeLayoutTask(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.loadHighlightsForChapter();
        EpubPageView.access$100(view, "runFinal #2 this.highlightRects.size() " + view.highlightRects.size());
        if (!view.isRTL()) {
            view.finalizePageDisplay();
        }
    }
}
