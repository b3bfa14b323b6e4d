/*
 * Moves the page by 0.2 times heightFactor, truncated toward zero, so heightFactor 100 gives 20.
 * It then schedules SmoothScrollRightContinueRunnable after 5 ms.
 */
package com.syrevan.epub;

import android.os.Handler;

class SmoothScrollRightRunnable implements Runnable {
    final EpubPageView view;

    SmoothScrollRightRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.systemMovePageByDelta((int) (this.view.heightFactor * 0.2f));
        new Handler().postDelayed(new SmoothScrollRightContinueRunnable(this), 5L);
    }
}
