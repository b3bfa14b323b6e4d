package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * One div of the container page: the pages loaded into its frames, their captured bitmaps and
 * whether their highlights are injected.
 */
class DivSlot {
    final SkyBookView controller;
    int index;
    int leftPage;
    int rightPage;
    Bitmap leftBitmap;
    Bitmap rightBitmap;
    /**
     * Set once the page's highlights are injected, so they are not injected twice.
     */
    boolean leftHighlighted;
    boolean rightHighlighted;

    DivSlot(SkyBookView controller) {
        this.controller = controller;
    }
}
