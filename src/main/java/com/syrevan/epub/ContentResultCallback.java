package com.syrevan.epub;

import android.webkit.ValueCallback;

/**
 * Parses each received string into highlight rectangles for the owner's view and merges them into
 * the listener object.
 */
class ContentResultCallback implements ValueCallback<String> {

    final HighlightRects listener;
    final HighlightBuilder owner;

    ContentResultCallback(HighlightBuilder inOwner, HighlightRects inListener) {
        owner = inOwner;
        listener = inListener;
    }

    @Override
    public void onReceiveValue(String s) {
        // If parsing throws, the error is printed and nothing is merged.
        try {
            HighlightRects result = new HighlightRects(s, owner.view, false);
            this.listener.merge(result);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
