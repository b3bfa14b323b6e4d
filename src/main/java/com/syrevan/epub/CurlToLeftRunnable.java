/*
 * Passes a marker message to EpubPageView.access$100, then starts the view's leftward page
 * animation.
 */
package com.syrevan.epub;

class CurlToLeftRunnable implements Runnable {
    final EpubPageView view;

    CurlToLeftRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        EpubPageView.access$100(this.view, "curlToLeft is called inside touchEnd # 10");
        this.view.animatePageToLeft();
    }
}
