/*
 * Polls scanning progress across the book's spine. It reschedules itself while any item has a
 * scanState other than 2, and triggers a full rescan when the poll count hits its limit. Once
 * everything is done, or the rescans are used up, it runs the completion steps: it resets the
 * counters, unlocks rotation, finishes a pending search, reports paging and scan completion, and
 * loads text for TTS.
 */
package com.syrevan.epub;

    class ScanCheckTask implements Runnable {
        final EpubPageView owner;
        ScanCheckTask(EpubPageView owner) { this.owner = owner; }
        @Override
        public void run() {

            // pendingPageIndex serves as the poll counter in this task, even though the log calls
            // it scanCount.
            owner.logDebug("checkScan !!!!!!!!!!!!!!!!!!!!!!! scanCount "+owner.pendingPageIndex);

            // The loop stops at the first unfinished item it finds while under the poll limit, so
            // later items are not inspected on that pass.
            for(int i=0;i<owner.book.spine.size();i++) {
                ItemRef item = owner.book.spine.get(i);
                if (item.scanState!=2) {
                    if (owner.pendingPageIndex < owner.scanCountLimit) {
                        owner.pendingPageIndex++;
                        owner.logDebug("scanCount < the scanCountLimit !!!!!!");
                        // Runs postScanRunnable again after scanRetryDelay milliseconds. With a
                        // limit of 3, for example, an unfinished book is polled three more times
                        // before a rescan is considered.
                        owner.uiHandler.postDelayed(owner.postScanRunnable,owner.scanRetryDelay);
                        return;
                    } else {
                        // Once the poll limit is hit, up to rescanLimit full rescans run, each
                        // resetting the counter. After that, the counter stays at the limit, so
                        // unfinished items are skipped and the loop falls through to completion.
                        if(owner.rescanCount < owner.rescanLimit) {
                            owner.pendingPageIndex = 0;
                            owner.rescanCount++;
                            owner.logDebug("scanCount reaches the scanCountLimit . R.E.S.C.A.N !!!!!!");
                            owner.reScan();
                            return ;
                        }
                    }
                }
            }
            // All Scanned!
            owner.pendingPageIndex = 0;
            // Both counters are cleared so that the next scan starts its polls and rescans from
            // zero.
            owner.rescanCount = 0;
            if(!owner.rotationLocked) owner.unlockRotation();

            // A search deferred until scanning finished is completed here, and the flag is cleared
            // so it runs only once.
            if (owner.pendingFinalize) {
                owner.finishSearch(); owner.pendingFinalize = false;
            }
            // Paging completion is reported here as well, on the same terms as PagingFinishTask:
            // only while the font lock is held.
            if (owner.fontLocked) {
                if (owner.pagingListener!=null) {
                    owner.recalcPageNumbersInBook();
                    owner.logDebug("onPagingFinished is called !!!!!!!!!!!! ");
                    owner.pagingListener.onPagingFinished(owner.bookCode);
                }
                owner.fontLocked = false;
                owner.waitingForPagingEnd = false;
                if(!owner.rotationLocked) owner.unlockRotation();
            }
            // Clearing scanStarted happens before the TTS text load and the onScanFinished
            // notification.
            owner.scanStarted = false;
            owner.logDebug("All Scan Process is Complete !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            owner.loadTextInTTSS();

            if (owner.pagingListener!= null){
                owner.pagingListener.onScanFinished(owner.bookCode);
            }



        }
    }
