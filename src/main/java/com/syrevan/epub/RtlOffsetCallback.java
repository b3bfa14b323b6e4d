/*
 * Turns a JavaScript offset into a page move from a touch. Null or empty input counts as 0.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class RtlOffsetCallback implements ValueCallback {
        final EpubPageView owner;
        RtlOffsetCallback(EpubPageView owner) { this.owner = owner; }
        public void onOffsetReceived(String s){
            try{
                int offset = 0;
                if(s!=null && !s.isEmpty()){
                    offset = Integer.parseInt(s);
                }
                // In right-to-left books a negative offset is mirrored and shifted by one. For
                // example, -3 becomes 4 and -1 becomes 2. Positive offsets pass through unchanged.
                if(owner.isRTL() && offset<0){
                    offset = Math.abs(offset);
                    offset = offset + 1;
                }
                owner.gotoPageFromTouch(offset);
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onOffsetReceived((String)o);
        }
    }
