/*
 * Tells the selection listener that the selection changed. Only the rect is passed; the other two
 * arguments are null.
 */
package com.syrevan.epub;

import android.graphics.Rect;

    class SelectionChangedNotifier implements Runnable {
        final EpubPageView owner;
        final Rect rect;
        SelectionChangedNotifier(EpubPageView owner, Rect rect) { this.owner = owner; this.rect = rect; }
        @Override
        public void run() {
            owner.selectionListener.selectionChanged(null, rect, null);
        }
    }
