/*
 * Holds the selection's start and end rectangles and a side flag, so postProcessLongClickStarted
 * can run later on a handler with the values captured at construction.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class LongClickRunnable implements Runnable {
    final SkyBookView controller;
    final Rect startRect;
    final Rect endRect;
    final boolean isLeft;

    LongClickRunnable(SkyBookView controller, Rect startRect, Rect endRect, boolean isLeft) {
        this.controller = controller;
        this.startRect = startRect;
        this.endRect = endRect;
        this.isLeft = isLeft;
    }

    @Override
    public void run() {
        controller.postProcessLongClickStarted(startRect, endRect, isLeft);
    }
}
