/*
 * Receives rectangle data from JavaScript for one highlight. It parses the data into
 * HighlightRects, tags each rect with the highlight and marks it highlighted, appends the rects to
 * the owner's shared highlightRects, and requests a redraw of both overlays.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class HighlightRectsCallback implements ValueCallback {
        final EpubPageView owner;
        final Highlight highlight;
        final EpubPageView reader;
        HighlightRectsCallback(EpubPageView owner, EpubPageView reader, Highlight highlight) {
            this.owner = owner; this.reader = reader; this.highlight = highlight;
        }
        public void onRectsReceived(String data){
            try{
                // The parsed set replaces owner.currentHighlightRects. Any parse exception is
                // caught below and printed, which leaves the shared list unchanged.
                owner.currentHighlightRects = new HighlightRects(data, reader, false);
                // A selection mode other than NORMAL is only logged; processing continues.
                if(owner.frontOverlay.selectionMode != SelectionMode.NORMAL){
                    owner.logDebug("Not Normal Selection");
                }
                HighlightRects rects = owner.currentHighlightRects;
                if(rects == null){
                    return;
                }
                for(int i=0; i<rects.getSize(); i++){
                    HighlightRect r = rects.getHighlightRect(i);
                    r.highlight = highlight;
                    r.isHighlighted = true;
                }
                owner.highlightRects.addHighlightRects(rects);
                // postInvalidate is used, so a redraw can be requested from whichever thread
                // delivers this callback.
                owner.backOverlay.postInvalidate();
                owner.frontOverlay.postInvalidate();
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onRectsReceived((String)o);
        }
    }
