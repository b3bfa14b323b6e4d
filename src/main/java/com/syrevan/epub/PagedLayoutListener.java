/*
 * Sets the curl renderer to two-page mode for a wider-than-tall size with double paging on and
 * one-page mode otherwise, zeroing its margins either way. A square size counts as portrait, and a
 * null renderer is skipped.
 */
package com.syrevan.epub;

class PagedLayoutListener implements PageSizeListener {

    final EpubPageView owner;

    PagedLayoutListener(EpubPageView view) {
        owner = view;
    }

    @Override
    public void onPageSizeChanged(int w, int h) {
        /*
         * In landscape with double paging enabled, the curl renderer
         * shows two pages; otherwise it shows one.
         */
        if (w > h && owner.isDoublePaged()) {
            if (owner.curlRenderer != null) {
                owner.curlRenderer.setMode(2);
            }
            if (owner.curlRenderer != null) {
                owner.curlRenderer.setMargins(0, 0, 0, 0);
            }
        } else {
            if (owner.curlRenderer != null) {
                owner.curlRenderer.setMode(1);
            }
            if (owner.curlRenderer != null) {
                owner.curlRenderer.setMargins(0, 0, 0, 0);
            }
        }
    }
}
