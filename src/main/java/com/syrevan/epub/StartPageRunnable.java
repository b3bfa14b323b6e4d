/*
 * Runs updateDivPages and then startPage for the same page index, in that order.
 */
package com.syrevan.epub;

class StartPageRunnable implements Runnable {
    final SkyBookView controller;
    final int pageIndex;

    StartPageRunnable(SkyBookView controller, int pageIndex) {
        this.controller = controller;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        controller.updateDivPages(pageIndex);
        controller.startPage(pageIndex);
    }
}
