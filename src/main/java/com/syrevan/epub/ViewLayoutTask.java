/*
 * Sets the view's layout bounds to the owner's content rect, read when the task runs, using its
 * left and top position and its width and height.
 */
package com.syrevan.epub;

import android.graphics.Rect;
import android.view.View;

    class ViewLayoutTask implements Runnable {
        final EpubPageView owner;
        final View view;
        ViewLayoutTask(EpubPageView owner, View view) { this.owner = owner; this.view = view; }
        @Override
        public void run() {
            Rect rect =owner.getContentRect();
            owner.setLayoutBounds(view, rect.left, rect.top, rect.width(),rect.height());
        }
    }
