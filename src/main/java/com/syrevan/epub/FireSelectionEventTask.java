/*
 * Final step of the asynchronous selection chain: it calls access$3300 with the page index,
 * highlight and range held by callback.source, but only while the view is still selecting text;
 * otherwise it just reports that the event was prevented.
 */
package com.syrevan.epub;

class FireSelectionEventTask implements Runnable {
    final SelectionRectsResultCallback callback;
    FireSelectionEventTask(SelectionRectsResultCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        if (callback.source.parent.view.isSelectingTextNow()) {
            EpubPageView.access$100(callback.source.parent.view, "fireSelectionEvent is called inside systemSelectionCommon");
            EpubPageView.access$3300(callback.source.parent.view, callback.source.pageIndex, callback.source.highlight, callback.source.range);
        } else {
            EpubPageView.access$100(callback.source.parent.view, "fireSelectionEvent is prevented for isSystemSelecting() false");
        }
    }
}
