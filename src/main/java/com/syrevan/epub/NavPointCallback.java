/*
 * Parses the JavaScript result as an integer page offset and stores it in the nav point's
 * reserved0.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class NavPointCallback implements ValueCallback {
        final EpubPageView owner;
        final NavPoint point;
        NavPointCallback(EpubPageView owner, NavPoint point) { this.owner = owner; this.point = point; }
        public void onPointReceived(String s){
            try{
                // A null, empty, quoted or non-numeric result throws NumberFormatException. The
                // exception is caught and printed, and reserved0 keeps its previous value.
                int pageOffset = Integer.parseInt(s);
                point.reserved0 = pageOffset;
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onPointReceived((String)o);
        }
    }
