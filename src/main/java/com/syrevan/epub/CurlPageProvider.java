/*
 * Feeds the page-curl renderer: getPageCount tells it how many pages exist, and drawPage sets the
 * front (side 1) and back (side 2) of each page from the view's cached bitmaps or its background
 * colour. Both read live flags on EpubPageView, so their results change as touching, state and
 * chapter loading change.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;

class CurlPageProvider implements PageProvider2 {
    final EpubPageView view;

    CurlPageProvider(EpubPageView view) {
        this.view = view;
    }

    @Override
    public int getPageCount() {
        // Only while touching does the count follow the chapter; for pageCount 10 it gives 12, or
        // 13 when double-paged, and otherwise a fixed 2.
        if (this.view.isTouching) {
            if (this.view.isDoublePaged()) {
                return this.view.pageCount + 3;
            }
            return this.view.pageCount + 2;
        }
        return 2;
    }

    @Override
    public void drawPage(PageRenderer renderer, int width, int height, int index) {
        Bitmap frontBitmap;
        int baseColor = this.view.backgroundColor;
        // Replaces the alpha with 0x30 and brightens the colour bits. Example: white 0xFFFFFFFF
        // becomes 0x30FFFFFF.
        int transparentCurlColor = (baseColor & 0x00FFFFFF) | 0x30000000 | 0x00A0A0A0;
        this.view.adjustAlpha(this.view.backgroundColor, 1.0f);
        if (this.view.pageTransition != PageTransition.Curl) {
            renderer.setColor(baseColor, 1);
            renderer.setColor(baseColor, 2);
        } else if (this.view.state != State.NORMAL) {
            renderer.setColor(baseColor, 1);
            renderer.setColor(baseColor, 2);
        } else if (this.view.chapterLoaded) {
            renderer.setColor(baseColor, 1);
            renderer.setColor(baseColor, 2);
        } else if (!this.view.isTouching) {
            renderer.setColor(baseColor, 1);
            renderer.setColor(baseColor, 2);
        } else {
            // Bitmaps are used only with the curl transition, NORMAL state, chapterLoaded false
            // and an active touch; every other case fills both sides with the background colour.
            // Null or recycled bitmaps are skipped, and a missing front leaves side 1 unset here.
            frontBitmap = this.view.getFrontBitmapByCurlIndex(index);
            Bitmap backBitmap = this.view.getBackBitmapByCurlIndex(index);

            if (frontBitmap != null && !frontBitmap.isRecycled()) {
                renderer.setBitmap(frontBitmap, 1);
            }

            if (backBitmap != null && !backBitmap.isRecycled()) {
                renderer.setBitmap(backBitmap, 2);
            } else if (!this.view.isDoublePaged() && frontBitmap != null && !frontBitmap.isRecycled()) {
                // back side shows the front page under a translucent tint
                renderer.setBitmap(frontBitmap, 2);
                renderer.setColor(transparentCurlColor, 2);
            } else {
                renderer.setColor(baseColor, 2);
            }
        }
    }
}
