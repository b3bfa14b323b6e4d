/*
 * Invalidates the owner and then calls shakeView on contentLayout with the arguments 1 and 100.
 */
package com.syrevan.epub;

    class InvalidateTask implements Runnable {
        final EpubPageView owner;
        InvalidateTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {
            owner.invalidate();
            owner.shakeView(owner.contentLayout,1,100);
        }
    }
