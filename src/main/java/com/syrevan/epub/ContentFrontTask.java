/*
 * Counterpart of ContentBackTask: raises overlayLayout to the front of contentLayout and sets
 * isContentViewFront.
 */
package com.syrevan.epub;

    class ContentFrontTask implements Runnable {
        final EpubPageView owner;
        ContentFrontTask(EpubPageView owner) { this.owner = owner; }
        public void run() {
            owner.contentLayout.bringChildToFront(owner.overlayLayout);
            owner.isContentViewFront = true;
            // Below web view version 44 only the layout is invalidated, not the owner itself.
            if(owner.getWebViewVersion()<44){
                owner.contentLayout.invalidate();
            }
        }
    }
