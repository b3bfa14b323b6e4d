/*
 * Second step of the asynchronous selection chain: it receives the text from
 * getTextByUniqueIndexes, stores it in the highlight, then requests getRects for the same indexes.
 * It hands itself to SelectionRectsResultCallback, whose task later fires the selection event with
 * this object's page index, highlight and range.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

import java.util.Locale;

class SelectionRectsCallback2 implements ValueCallback<String> {
    final int endIndex;
    final int endOffset;
    final Highlight highlight;
    final SelectionTextCallback parent;
    final HighlightRects range;
    final int startIndex;
    final int startOffset;
    final int pageIndex;

    SelectionRectsCallback2(SelectionTextCallback parent, Highlight highlight, int startIndex, int startOffset, int endIndex, int endOffset, HighlightRects range, int pageIndex) {
        this.parent = parent;
        this.highlight = highlight;
        this.startIndex = startIndex;
        this.startOffset = startOffset;
        this.endIndex = endIndex;
        this.endOffset = endOffset;
        this.range = range;
        this.pageIndex = pageIndex;
    }

    @Override
    public void onReceiveValue(String text) {
        try {
            // evaluateJavascript reports a null result as the text null; that case, like an empty
            // value, keeps the text copied from the current highlight.
            if (text != null && !text.isEmpty() && !text.equalsIgnoreCase("null")) {
                this.highlight.text = this.parent.view.cleanString(text);
            }

            String script = String.format(Locale.US, "getRects(%d,%d,%d,%d)", this.startIndex,
                    this.startOffset, this.endIndex, this.endOffset);

            if (this.range != null) this.range.removeAll();
            parent.view.currentWebView.evaluateJavascript(script, new SelectionRectsResultCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
