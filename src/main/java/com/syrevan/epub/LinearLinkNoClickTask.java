/*
 * Runnable that reports a link tap to clickListener.onLinkForLinearNoClicked, passing the
 * touch-down point converted by view.convertX and the pending full path.
 */
package com.syrevan.epub;

class LinearLinkNoClickTask implements Runnable {
    final EpubPageView view;

    LinearLinkNoClickTask(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.clickListener.onLinkForLinearNoClicked(
                view.convertX(view.touchDownX),
                view.convertX(view.touchDownY),
                view.pendingFullPath);
    }
}
