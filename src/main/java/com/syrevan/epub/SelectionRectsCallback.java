/*
 * First step of a two-step selection lookup. It receives the selected text, stores it cleaned on
 * the highlight, and then asks the current web view for the rects within the bounds given at
 * construction. RectsResultCallback handles that second result and applies the selection.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

import java.util.Locale;

    class SelectionRectsCallback implements ValueCallback {
        final EpubPageView owner;
        final Highlight highlight;
        final int left; final int top; final int right; final int bottom;
        final HighlightRects rectList;
        final EpubPageView reader;
        final int chapterIndex;
        SelectionRectsCallback(EpubPageView owner, Highlight highlight, int left, int top,
                               int right, int bottom, HighlightRects rectList, EpubPageView reader, int chapterIndex) {
            this.owner = owner; this.highlight = highlight;
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
            this.rectList = rectList; this.reader = reader; this.chapterIndex = chapterIndex;
        }
        public void onTextReceived(String text){
            try{
                highlight.text = owner.cleanString(text);
                // Locale.US keeps the numbers as plain ASCII digits in the script call, whatever
                // the device locale.
                String cmd = String.format(Locale.US,"getRects(%d,%d,%d,%d)", left, top, right, bottom);
                // The shared list is emptied before the request, so the new rects replace earlier
                // ones instead of accumulating.
                if (rectList!=null) {
                    rectList.removeAll();
                }
                // The request goes to owner.currentWebView, not to the reader field.
                owner.currentWebView.evaluateJavascript(cmd, new RectsResultCallback(this));
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onTextReceived((String)o);
        }
    }
