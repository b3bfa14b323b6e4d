/*
 * Parses a page index from the reply and passes it to updatePageAfterFetch. A null or empty reply
 * becomes index 0.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class PageIndexCallback implements ValueCallback {
    final EpubPageView view;

    PageIndexCallback(EpubPageView view) {
        this.view = view;
    }

    public void handleResult(String value) {
        try {
            int idx;
            if (value == null || value.isEmpty()) {
                idx = 0;
            } else {
                idx = Integer.parseInt(value);
            }
            // In right-to-left layouts a negative index becomes its magnitude plus one, so -3
            // becomes 4. Zero and positive values are left unchanged.
            if (this.view.isRTL() && idx < 0) {
                idx = Math.abs(idx) + 1;
            }
            this.view.updatePageAfterFetch(idx);
        } catch (Exception e) {
            // A reply that is not a number throws NumberFormatException, so the page is not
            // updated.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handleResult((String) value);
    }
}
