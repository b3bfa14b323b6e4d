/*
 * Acts on isSystemSelectingByCheck. If it is set, scrolling is disabled and
 * systemSelectionCommon(2) is called. Otherwise scrolling is enabled again, isSystemSelecting is
 * cleared, and cancellation is reported if a selection listener exists.
 */
package com.syrevan.epub;

class SelectionCheckRunnable implements Runnable {
    final EpubPageView view;

    SelectionCheckRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (this.view.isSystemSelectingByCheck) {
            this.view.disableScroll();
            this.view.systemSelectionCommon(2);
        } else {
            this.view.enableScroll();
            this.view.isSystemSelecting = false;
            if (this.view.selectionListener != null) {
                this.view.selectionListener.selectionCancelled();
            }
        }
    }
}
