/*
 * Loads the view's book. On any exception it refreshes the selection controller and passes the
 * exception's message, which may be null, to access$100.
 */
package com.syrevan.epub;

class LoadBookRunnable implements Runnable {
    final EpubPageView view;

    LoadBookRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            this.view.loadBook();
        } catch (Exception e) {
            this.view.refreshSelectionController();
            EpubPageView.access$100(this.view, e.getMessage());
        }
    }
}
