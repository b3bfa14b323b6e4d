/*
 * Builds a Highlight and its HighlightRects from the two selection handles of reader.frontOverlay.
 * Book code, chapter and the choice between synchronous and asynchronous work come from view,
 * while the overlay and the web view that runs scripts come from reader. In the asynchronous path
 * the text and rectangles are filled later by callbacks, so highlight and range are incomplete
 * when fetchSelection returns.
 */
package com.syrevan.epub;

import java.util.Locale;

public class HighlightBuilder {
    public EpubPageView view;
    public Highlight highlight;
    public HighlightRects range;
    final EpubPageView reader;

    public HighlightBuilder(EpubPageView reader, EpubPageView view) {
        this.reader = reader;
        this.highlight=null;
        this.range=null;
        this.view = view;
    }

    public void fetchSelection() {
        int startIndex, startOffset, endIndex, endOffset;

        this.highlight = new Highlight();
        this.range= new HighlightRects(this.view);
        startIndex = this.reader.frontOverlay.getStartPosition().index;
        startOffset = this.reader.frontOverlay.getStartPosition().offset;
        endIndex = this.reader.frontOverlay.getEndPosition().index;
        endOffset = this.reader.frontOverlay.getEndPosition().offset;

        // The highlight stored in the field is the one filled here.
        this.highlight.bookCode = this.view.bookCode;
        this.highlight.chapterIndex = this.view.getCurrentChapterIndex();
        this.highlight.startIndex = startIndex;
        this.highlight.endIndex = endIndex;
        this.highlight.startOffset = startOffset;
        this.highlight.endOffset = endOffset;

        // The synchronous path fills text and range before returning; the other path asks the
        // page's script for both through evaluateJavascript, which must run on the UI thread.
        if (!this.view.shouldBeAsynchronous()) {
            this.highlight.text = this.reader.cleanString(this.view.getSelectedText2());
            this.range = EpubPageView.access$3200(this.view, startIndex, startOffset, endIndex, endOffset, false);
        } else {
            String script = "";
            // The text script starts at whichever handle isFirst marks and adds one to the end
            // offset; for handles (12,3) and (5,7) with the first not marked, it builds
            // getTextByUniqueIndexes(5,7,12,4).
            if (this.reader.frontOverlay.positions[0].isFirst){
                // first position starts the selection
                script = String.format(Locale.US, "getTextByUniqueIndexes(%d,%d,%d,%d)",
                        this.reader.frontOverlay.positions[0].index,
                        this.reader.frontOverlay.positions[0].offset,
                        this.reader.frontOverlay.positions[1].index,
                        this.reader.frontOverlay.positions[1].offset + 1);
            }else{
                // second position starts the selection
                script = String.format(Locale.US, "getTextByUniqueIndexes(%d,%d,%d,%d)",
                        this.reader.frontOverlay.positions[1].index,
                        this.reader.frontOverlay.positions[1].offset,
                        this.reader.frontOverlay.positions[0].index,
                        this.reader.frontOverlay.positions[0].offset + 1);
            }
            this.reader.currentWebView.evaluateJavascript(script, new SelectedTextResultCallback(this, this.highlight));

            // Unlike the text script, getRects receives the overlay's start and end positions
            // without the added one.
            String script2 = String.format(Locale.US, "getRects(%d,%d,%d,%d)", startIndex, startOffset, endIndex, endOffset);
            if (this.range != null) {
                this.range.removeAll();
            }
            this.reader.currentWebView.evaluateJavascript(script2, new SelectedRectsResultCallback(this, this.range));
        }
    }
}
