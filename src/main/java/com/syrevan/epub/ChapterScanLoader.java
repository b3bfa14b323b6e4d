/*
 * Starts loading one spine item's page into the given web view for scanning. It records the item's
 * chapter on the view and marks the item's scan as started.
 */
package com.syrevan.epub;

    class ChapterScanLoader implements Runnable {
        final EpubPageView owner;
        final ItemRef item;
        final SkyWebView view;
        ChapterScanLoader(EpubPageView owner, ItemRef item, SkyWebView view) {
            this.owner = owner; this.item = item; this.view = view;
        }
        @Override
        public void run() {
            int chapterIndex = item.chapterIndex;
            // A negative index only logs and returns, so the view, hasCurl and scanState are left
            // untouched.
            if(chapterIndex<0) {
                owner.logDebug("Invalid chapterIndex -1 is found in processScanLoading. !!!! ");
                return;
            }
            owner.logDebug("scanChapter for "+chapterIndex+" is Started.");
            view.chapterIndex = chapterIndex;
            if(view.chapterIndex==-1){
                owner.logDebug("chapterIndex -1 is detected in scanView.chapterIdnex before loading");
            }
            // The view is marked unloaded before loadUrl so its load flag refers to the new page.
            // Setting scanState to 1 marks the item as in progress, and ScanCheckTask treats any
            // state other than 2 as unfinished.
            view.isLoaded = false;
            view.loadUrl(item.fullPath);
            owner.hasCurl = false;
            item.scanState = 1;
        }
    }
