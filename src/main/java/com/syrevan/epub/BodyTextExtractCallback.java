/*
 * Handles a chapter's extracted body text. The text is cleaned through the view and stored on the
 * spine item at the chapter web view's index. If a paging listener is set, null and empty results
 * only produce a message to EpubPageView.access$100, and non-empty text is also passed to
 * onTextExtracted.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class BodyTextExtractCallback implements ValueCallback {
    final SkyWebView chapterWebView;
    final SkyWebView sourceWebView;
    final EpubPageView view;

    BodyTextExtractCallback(EpubPageView view, SkyWebView chapterWebView, SkyWebView sourceWebView) {
        this.view = view;
        this.chapterWebView = chapterWebView;
        this.sourceWebView = sourceWebView;
    }

    public void handleResult(String value) {
        try {
            String cleaned = this.view.cleanString(value);
            // The text is stored under chapterWebView's index, but the listener call below uses
            // sourceWebView's chapterIndex.
            this.view.book.spine.get(this.chapterWebView.chapterIndex).text = cleaned;
            if (this.view.pagingListener != null) {
                if (cleaned == null) {
                    EpubPageView.access$100(this.view, "# PBN : Null Text is extracted for chapter " + this.chapterWebView.chapterIndex);
                } else if (cleaned.isEmpty()) {
                    EpubPageView.access$100(this.view, "# PBN : Empty Text is extracted for chapter " + this.chapterWebView.chapterIndex);
                } else {
                    EpubPageView.access$100(this.view, "# PBN : Body Text is extracted for chapter " + this.chapterWebView.chapterIndex);
                    this.view.pagingListener.onTextExtracted(this.view.bookCode, this.sourceWebView.chapterIndex, cleaned);
                }
            }
        } catch (Exception e) {
            // If any step fails, for example an index outside the spine, the exception is only
            // printed and the later steps do not run.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        // The cast is outside handleResult's try block, so a value that is not a String throws
        // here and is not caught.
        handleResult((String) value);
    }
}
