/*
 * Prepares extracted chapter text for text-to-speech. The text is cleaned and stored on the spine
 * item of the web view's chapter. If a media overlay listener is set, it builds parallels from the
 * text. The text and parallels are then loaded into the view's current TTS chapter, which is
 * marked textLoaded. Finally a paging listener, if one is set, is told about the text.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

import java.util.ArrayList;

class TtsBodyTextCallback implements ValueCallback {
    final EpubPageView view;
    final SkyWebView webView;

    TtsBodyTextCallback(EpubPageView view, SkyWebView webView) {
        this.view = view;
        this.webView = webView;
    }

    public void handleResult(String value) {
        try {
            String cleaned = this.view.cleanString(value);
            this.view.book.spine.get(this.webView.chapterIndex).text = cleaned;
            // parallels stays null when there is no media overlay listener, and loadText is then
            // called with null.
            ArrayList<Parallel> parallels = null;
            if (this.view.mediaOverlayListener != null) {
                parallels = this.view.mediaOverlayListener.makeParallelsForTTS(this.webView.chapterIndex, cleaned);
            }
            this.view.currentTtsChapter.loadText(cleaned, this.view.bookCode, this.webView.chapterIndex, 0, parallels);
            // textLoaded is set only after loadText returns. If any earlier step throws, the flag
            // keeps its previous value.
            this.view.currentTtsChapter.textLoaded = true;
            if (this.view.pagingListener != null) {
                // Unlike the other extract callbacks, this notifies the listener even for null or
                // empty text, using the chapter index of the web view the text came from.
                this.view.pagingListener.onTextExtracted(this.view.bookCode, this.webView.chapterIndex, cleaned);
                if (cleaned == null) {
                    EpubPageView.access$100(this.view, "# TTS: Null Text is extracted for chapter " + this.webView.chapterIndex);
                } else if (cleaned.isEmpty()) {
                    EpubPageView.access$100(this.view, "# TTS: Empty Text is extracted for chapter " + this.webView.chapterIndex);
                } else {
                    EpubPageView.access$100(this.view, "# TTS: Body Text is extracted for chapter " + this.webView.chapterIndex);
                }
            }
        } catch (Exception e) {
            // Once a step fails, nothing after it runs: the text may already be stored on the
            // spine item without being loaded or reported.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handleResult((String) value);
    }
}
