/*
 * Finishes scanning a chapter. The extracted body text is cleaned and stored on the spine item,
 * loaded into TTS, the item's scanState is set to 2 and the chapter web view is marked ready. If a
 * paging listener is set, non-empty text is then reported to it, and if gotoAfterScan is set the
 * view jumps to the scanned chapter. All of these steps share one try block, so an early failure
 * skips every step after it.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class ScanBodyTextCallback implements ValueCallback {
    final SkyWebView chapterWebView;
    final SkyWebView sourceWebView;
    final EpubPageView view;

    ScanBodyTextCallback(EpubPageView view, SkyWebView chapterWebView, SkyWebView sourceWebView) {
        this.view = view;
        this.chapterWebView = chapterWebView;
        this.sourceWebView = sourceWebView;
    }

    public void handleResult(String value) {
        try {
            EpubPageView.access$100(this.view, "processBodyTextForScan #3-1 for chapter " + this.chapterWebView.chapterIndex);
            String cleaned = this.view.cleanString(value);
            ItemRef item = this.view.book.spine.get(this.chapterWebView.chapterIndex);
            item.text = cleaned;
            this.view.loadTextInTTS(this.chapterWebView.chapterIndex);
            // scanState and isReady are set only after loadTextInTTS returns. If that call throws,
            // the item keeps its previous scan state and the web view is not marked ready.
            item.scanState = 2;
            this.chapterWebView.isReady = true;
            EpubPageView.access$100(this.view, "processBodyTextForScan #3-2 for chapter " + this.chapterWebView.chapterIndex);
            if (this.view.pagingListener != null) {
                if (cleaned == null) {
                    EpubPageView.access$100(this.view, "PBS : Null Text is extracted for chapter " + this.chapterWebView.chapterIndex);
                } else if (cleaned.isEmpty()) {
                    EpubPageView.access$100(this.view, "PBS : Empty Text is extracted for chapter " + this.chapterWebView.chapterIndex);
                } else {
                    EpubPageView.access$100(this.view, "processBodyTextForScan #3-3 for chapter " + this.chapterWebView.chapterIndex);
                    EpubPageView.access$100(this.view, "# PBS : Body Text is extracted for chapter " + this.chapterWebView.chapterIndex);
                    // As in BodyTextExtractCallback, the text is stored under chapterWebView's
                    // index but reported under sourceWebView's index.
                    this.view.pagingListener.onTextExtracted(this.view.bookCode, this.sourceWebView.chapterIndex, cleaned);
                }
            }
            // The jump happens whether or not a paging listener exists and whether or not any text
            // was found.
            if (this.view.gotoAfterScan) {
                this.view.jumpToChapter(this.chapterWebView.chapterIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handleResult((String) value);
    }
}
