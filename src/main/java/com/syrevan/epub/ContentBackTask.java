/*
 * Brings the curl renderer in front of the overlay inside contentLayout and records that the
 * content view is no longer in front.
 */
package com.syrevan.epub;

    class ContentBackTask implements Runnable {
        final EpubPageView owner;
        ContentBackTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {
            owner.contentLayout.bringChildToFront(owner.curlRenderer);
            owner.isContentViewFront = false;
            // Only on web view versions below 44 are the owner and the layout invalidated
            // explicitly after the reorder.
            if(owner.getWebViewVersion()<44){
                owner.invalidate();
                owner.contentLayout.invalidate();
            }
        }
    }
