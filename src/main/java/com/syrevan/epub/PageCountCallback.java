/*
 * Receives a script result, parses it as an integer and passes it to access$4000. A quoted or
 * non-numeric value such as null makes parseInt throw, and the exception is printed and the value
 * skipped.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class PageCountCallback implements ValueCallback {
    final EpubPageView view;

    PageCountCallback(EpubPageView view) {
        this.view = view;
    }

    public void handlePageCount(String value) {
        try {
            int pageCount = Integer.parseInt(value);
            EpubPageView.access$4000(view, pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handlePageCount((String) value);
    }
}
