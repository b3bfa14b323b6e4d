/*
 * Passes a marker message to EpubPageView.access$100, then starts the view's rightward page
 * animation.
 */
package com.syrevan.epub;

class CurlToRightRunnable implements Runnable {
    final EpubPageView view;

    CurlToRightRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        EpubPageView.access$100(this.view, "curlToRight is called inside touchEnd # 11");
        this.view.animatePageToRight();
    }
}
