/*
 * Stores the received string as the highlight's text after the owner's reader cleans it; on any
 * exception the trace is printed and the text is left unchanged.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

class HighlightTextCallback implements ValueCallback<String> {

    final Highlight highlight;
    final HighlightBuilder owner;

    HighlightTextCallback(HighlightBuilder inOwner, Highlight inHighlight) {
        owner = inOwner;
        highlight = inHighlight;
    }

    @Override
    public void onReceiveValue(String s) {
        try {
            highlight.text = owner.reader.cleanString(s);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
