/*
 * Starts the selection chain from the text a script returns: processHighlightSelection turns it
 * into view.currentHighlight, the end offset is clamped to the current page, and a copy is built
 * for reporting. The copy then reaches access$3300 either at once, with text and rectangles
 * computed synchronously, or through SelectionRectsCallback2 when the reader works asynchronously.
 * Book code, chapter, mode and selected text come from reader; page info, web view and the current
 * highlight come from view.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

import java.util.Locale;

class SelectionTextCallback implements ValueCallback {
    final EpubPageView reader;
    final EpubPageView view;
    final int index;

    SelectionTextCallback(EpubPageView view, EpubPageView reader, int index) {
        this.view = view;
        this.reader = reader;
        this.index=index;
    }

    public void handleSelectionText(String text) {
        try {
            if (text==null || text.isEmpty()) {
                return;
            }

            view.processHighlightSelection(text);
            if (view.currentHighlight == null) {
                return;
            }

            // For a page starting at offset 100 with 50 characters this is 150; an end offset of
            // 170 becomes 149, while 150 stays. A zero or negative page end turns the clamp off.
            int pageEndOffset = view.pageInformation.firstCharacterOffsetInPage +
                    view.pageInformation.textLengthInPage;
            if (view.currentHighlight.endOffset > pageEndOffset && pageEndOffset > 0) {
                EpubPageView.access$100(
                        view,
                        "currentHighlight.endOffset is set from" + view.currentHighlight.endOffset + " to " + pageEndOffset);
                view.currentHighlight.endOffset = pageEndOffset - 1;
            }

            Highlight tempHighlight = new Highlight();
            HighlightRects tempRange = new HighlightRects(this.reader);
            int startIndex = view.currentHighlight.startIndex;
            int startOffset = view.currentHighlight.startOffset;
            int endIndex = view.currentHighlight.endIndex;
            int endOffset = view.currentHighlight.endOffset;

            tempHighlight.bookCode = this.reader.bookCode;
            tempHighlight.chapterIndex = this.reader.getCurrentChapterIndex();
            tempHighlight.startIndex = startIndex;
            tempHighlight.endIndex = endIndex;
            tempHighlight.startOffset = startOffset;
            tempHighlight.endOffset = endOffset;
            tempHighlight.text = new String(view.currentHighlight.text);

            if (!this.reader.shouldBeAsynchronous()) {
                tempHighlight.text = view.cleanString(this.reader.getSelectedText2());
                tempRange = EpubPageView.access$3200(this.reader, startIndex, startOffset, endIndex, endOffset, false);
                EpubPageView.access$3300(view, this.index, tempHighlight, tempRange);
            } else {
                String script = String.format(Locale.US, "getTextByUniqueIndexes(%d,%d,%d,%d)", startIndex, startOffset, endIndex, endOffset);
                // The page index given at construction travels with the copy, so the event later
                // fires for the same page.
                view.currentWebView.evaluateJavascript(script, new SelectionRectsCallback2(this, tempHighlight, startIndex, startOffset, endIndex, endOffset, tempRange, this.index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        handleSelectionText((String) value);
    }
}
