/*
 * Stores the page index that JavaScript reports for a parallel into that parallel's pageIndex.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class ParallelPageIndexCallback implements ValueCallback {
        final EpubPageView owner;
        final Parallel parallel;
        ParallelPageIndexCallback(EpubPageView owner, Parallel parallel) { this.owner = owner; this.parallel = parallel; }
        public void onPageIndexReceived(String s){
            try{
                // A null or empty result is stored as page 0. A non-numeric result throws before
                // the assignment, so pageIndex keeps its old value.
                int pageIndex = 0;
                if(s!=null && !s.isEmpty()){
                    pageIndex = Integer.parseInt(s);
                }
                parallel.pageIndex = pageIndex;
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onPageIndexReceived((String)o);
        }
    }
