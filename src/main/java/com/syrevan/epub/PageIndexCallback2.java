/*
 * Parses a script result as a page index and passes it to access$4000; a value such as 5 works,
 * while null or quoted text throws, is printed and is ignored.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class PageIndexCallback2 implements ValueCallback {
    final EpubPageView view;

    PageIndexCallback2(EpubPageView view) {
        this.view = view;
    }

    public void handlePageIndex(String value) {
        try {
            int pageIndex = Integer.parseInt(value);
            EpubPageView.access$4000(view, pageIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handlePageIndex((String) value);
    }
}
