package com.syrevan.epub;

/**
 * Keeps the curl view's page mode in step with the view's size: two pages side by side when the
 * spread is double paged, one otherwise.
 */
class CurlStateListener implements CurlView.SizeChangedObserver {
    final SkyBookView controller;

    CurlStateListener(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Mode 2 shows two pages and mode 1 shows one. It is checked on every size change, since a
        // new size can change whether the spread is double paged.
        if (!controller.isSinglePaged()) {
            controller.curlView.setViewMode(2);
        } else {
            controller.curlView.setViewMode(1);
        }
    }
}
