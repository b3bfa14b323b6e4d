/*
 * Gives the curl view its sheet count and sheet textures, built from the controller's page
 * bitmaps. In two-page mode each sheet carries a front and a back page; single-paged mode uses
 * only the front. Before the controller is initialized, it reports two sheets and paints them in
 * the background color.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;

class PageProvider implements CurlView.PageProvider {
    final SkyBookView controller;

    PageProvider(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public int getPageCount() {
        if (!controller.initialized) {
            return 2;
        }
        int total = controller.getTotalPageCount();
        // Pages are paired onto sheets and two extra sheets are added: 7 or 8 pages both give 4
        // sheets, so 6 in total.
        int pageCount = total % 2 == 0 ? total / 2 : (total + 1) / 2;
        pageCount += 2;
        if (controller.isSinglePaged()) {
            // Single-paged mode counts sheets from the spine instead: one per spine item, plus
            // one.
            pageCount = controller.book.spine.size() + 1;
        }
        return pageCount;
    }

    @Override
    public void updatePage(CurlPage page, int width, int height, int index) {
        Bitmap front;
        Bitmap back;
        controller.logDebug("updatePage " + index);
        int bg = controller.backColor;
        if (controller.pageTransition != PageTransition.Curl) {
            bg = controller.backColor;
        }
        if (!controller.initialized) {
            page.setColor(bg, CurlPage.SIDE_FRONT);
            page.setColor(bg, CurlPage.SIDE_BACK);
            return;
        }
        // each curl sheet carries two pages: front side 1, back side 2
        int frontIdx;
        int backIdx;
        if (controller.isSinglePaged()) {
            // Example: sheet 3 shows page 3 in single-paged mode and pages 4 and 5 in two-page
            // mode; sheet 1 in single-paged mode asks for index -1.
            frontIdx = index * 2 - 3;
            backIdx = -1;
        } else {
            frontIdx = index * 2 - 2;
            backIdx = index * 2 - 1;
        }
        // While a rotation is in progress no bitmaps are fetched, so both sides get the background
        // color.
        if (controller.rotationInProgress) {
            front = null;
            back = null;
        } else {
            front = controller.getPageBitmap(frontIdx);
            back = controller.isSinglePaged() ? null : controller.getPageBitmap(backIdx);
        }
        if (front == null) {
            controller.logDebug("front is null");
        }
        if (back == null) {
            controller.logDebug("back is null");
        }
        // A missing or recycled bitmap, or any transition other than Curl, falls back to the plain
        // background color.
        if (front == null || front.isRecycled()) {
            page.setColor(bg, CurlPage.SIDE_FRONT);
        } else if (controller.pageTransition == PageTransition.Curl) {
            page.setTexture(front, CurlPage.SIDE_FRONT);
        } else {
            page.setColor(bg, CurlPage.SIDE_FRONT);
        }
        if (back == null || back.isRecycled() || controller.isSinglePaged()) {
            page.setColor(bg, CurlPage.SIDE_BACK);
        } else if (controller.pageTransition == PageTransition.Curl) {
            // The back side is textured with the result of mirrorBitmap, not the raw bitmap.
            page.setTexture(controller.mirrorBitmap(back), CurlPage.SIDE_BACK);
        } else {
            page.setColor(bg, CurlPage.SIDE_BACK);
        }
    }
}
