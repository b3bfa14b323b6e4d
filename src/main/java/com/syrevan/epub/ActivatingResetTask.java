/*
 * Clears the reader's activating flag, which it reaches through two owner hops from parent. It
 * then logs the page count, the current chapter and the current web view's load state and page
 * count, so the log shows the state at the moment activation ends.
 */
package com.syrevan.epub;

    class ActivatingResetTask implements Runnable {
        final PagingTaskOwner parent;
        ActivatingResetTask(PagingTaskOwner parent) { this.parent = parent; }
        @Override
        public void run() {
            parent.owner.owner.isActivating=false;
            parent.owner.owner.logDebug("isActivating is set to false and numberOfPages "+ parent.owner.owner.pageCount +" for chapterIndex  "+parent.owner.owner.getCurrentChapterIndex() +" webView is loaded "+parent.owner.owner.currentWebView.isLoaded+" webView.numberOfPages "+parent.owner.owner.currentWebView.numberOfPages);
        }
    }
