package com.syrevan.epub;

import android.webkit.ValueCallback;

/**
 * Parses each received string into highlight rectangles for the owner's view and merges them into
 * the range object.
 */
class ContentResultCallback implements ValueCallback<String> {

    final HighlightRects range;
    final HighlightBuilder owner;

    ContentResultCallback(HighlightBuilder inOwner, HighlightRects inRange) {
        owner = inOwner;
        range = inRange;
    }

    @Override
    public void onReceiveValue(String s) {
        // If parsing throws, the error is printed and nothing is merged.
        try {
            HighlightRects result = new HighlightRects(s, owner.view, false);
            this.range.merge(result);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
