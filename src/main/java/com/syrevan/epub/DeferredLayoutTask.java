/*
 * Sets rotationPending on the owner and then calls startRotation2, in that order.
 */
package com.syrevan.epub;

    class DeferredLayoutTask implements Runnable {
        final EpubPageView owner;
        DeferredLayoutTask(EpubPageView owner) { this.owner = owner; }
        public void run(){
            owner.rotationPending = true;
            owner.startRotation2();
        }
    }
