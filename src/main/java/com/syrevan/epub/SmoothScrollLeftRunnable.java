/*
 * Moves the page by -0.2 times heightFactor, truncated toward zero, so heightFactor 100 gives -20.
 * It then schedules SmoothScrollContinueRunnable after 10 ms.
 */
package com.syrevan.epub;

import android.os.Handler;

class SmoothScrollLeftRunnable implements Runnable {
    final EpubPageView view;

    SmoothScrollLeftRunnable(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.systemMovePageByDelta((int) (this.view.heightFactor * -0.2f));
        new Handler().postDelayed(new SmoothScrollContinueRunnable(this), 10L);
    }
}
