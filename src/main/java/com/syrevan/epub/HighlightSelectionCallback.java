/*
 * Parses JavaScript data for a highlight into rects and moves the owner to the page of the first
 * rect. The rects are tagged with the highlight but not stored anywhere.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class HighlightSelectionCallback implements ValueCallback {
        final EpubPageView owner;
        final Highlight highlight;
        final EpubPageView reader;
        HighlightSelectionCallback(EpubPageView owner, EpubPageView reader, Highlight highlight) {

            this.owner = owner; this.reader = reader; this.highlight = highlight;
        }
        public void onHighlightReceived(String data){
            try{
                // Null or empty data is ignored, so no page change happens.
                if(data == null || data.isEmpty()){
                    return;
                }
                HighlightRects newRects = new HighlightRects(data, reader, true);
                for(int i=0; i<newRects.getSize(); i++){
                    HighlightRect r = newRects.getHighlightRect(i);
                    r.highlight = highlight;
                }
                // The page of the first rect is used. For example, rects on pages 7 and 8 lead to
                // gotoPageIndex(7).
                if(newRects.getSize()!=0){
                    int pageIndex = newRects.getHighlightRect(0).pageIndex;
                    owner.gotoPageIndex(pageIndex);
                }
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onHighlightReceived((String)o);
        }
    }
