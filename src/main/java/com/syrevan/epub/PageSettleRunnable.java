package com.syrevan.epub;

/**
 * Once the shown page has settled, marks the pending search hit in it.
 */
class PageSettleRunnable implements Runnable {
    final SkyBookView controller;

    PageSettleRunnable(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Applies the hit that is pending when this runs, not when it was created.
        controller.applySearchHighlight();
    }
}
