package com.syrevan.epub;

/**
 * Reports the highlight just made from the selection to the highlight listener, which must be
 * non-null.
 */
class HighlightNotifyRunnable implements Runnable {
    final HighlightCallback callback;

    HighlightNotifyRunnable(HighlightCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // currentHighlight is read when this runs, not when it is posted.
        callback.controller.highlightListener.onHighlightInserted(callback.controller.currentHighlight);
    }
}
