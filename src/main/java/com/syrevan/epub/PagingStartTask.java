/*
 * Runnable that calls the owner's searchCurrentChapter when run.
 */
package com.syrevan.epub;

    class PagingStartTask implements Runnable {
        final EpubPageView owner;
        PagingStartTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {
            if(!owner.shouldBeAsynchronous()){
            }
            owner.searchCurrentChapter();
        }
    }
