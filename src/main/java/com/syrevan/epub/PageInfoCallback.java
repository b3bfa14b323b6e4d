/*
 * Handles the asynchronous page-text query that TextInPageFetcher starts. It splits the result
 * into a page count, a first-character offset, a text length and a description, and writes them
 * into the owner's pageInformation. During swipe navigation it keeps redirecting to the chapter's
 * last page until that page is reached. It then posts a PageMovedNotifier, so the page-moved
 * listener fires after this callback returns.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.webkit.ValueCallback;

    class PageInfoCallback implements ValueCallback {
        final TextInPageFetcher fetcher;
        PageInfoCallback(TextInPageFetcher fetcher) { this.fetcher = fetcher; }
        @Override
        public void onReceiveValue(Object o) {
            try {
                String ret = (String)o;
                if (ret != null) {
                    // The result is split on a fixed separator string. Exactly four fields are
                    // expected: page count, first-character offset, text length and description.
                    String[] values = ret.split("ASDFASDFASDF");
                    int np = -1;
                    int icip = -1;
                    int lcip = -1;
                    String description = "";
                    // Any other field count leaves np, icip and lcip at -1 and the description
                    // empty.
                    if (values != null && values.length==4) {
                        np = fetcher.tickTask.owner.parseIntValue(values[0]);
                        icip = fetcher.tickTask.owner.parseIntValue(values[1]);
                        lcip = fetcher.tickTask.owner.parseIntValue(values[2]);
                        description = fetcher.tickTask.owner.cleanString(values[3]);
                    }
                    // On the first page the offset is forced to 0 and the length covers both
                    // numbers. For example, icip 120 and lcip 300 give offset 0 and length 420. On
                    // later pages the same input gives offset 120 and length 300.
                    if (fetcher.tickTask.owner.currentPageIndex == 0) {
                        fetcher.tickTask.owner.pageInformation.firstCharacterOffsetInPage = 0;
                        fetcher.tickTask.owner.focusedParallelIndex = 0;
                        fetcher.tickTask.owner.pageInformation.textLengthInPage = lcip + icip;
                        fetcher.tickTask.owner.pageInformation.pageDescription = description;
                    } else {
                        fetcher.tickTask.owner.pageInformation.firstCharacterOffsetInPage = icip;
                        fetcher.tickTask.owner.focusedParallelIndex = icip;
                        fetcher.tickTask.owner.pageInformation.textLengthInPage = lcip;
                        fetcher.tickTask.owner.pageInformation.pageDescription = description;
                    }
                    // The page count is updated only when it differs and is non-negative, so a -1
                    // from a malformed result never overwrites a known count.
                    if(fetcher.tickTask.owner.pageInformation.numberOfPagesInChapter!=np){
                        if(np>=0) {
                            fetcher.tickTask.owner.pageInformation.numberOfPagesInChapter = np;
                            fetcher.tickTask.owner.pageCount = np;
                        }
                    }

                    if (description.equalsIgnoreCase(fetcher.tickTask.owner.lastPageDescription)) {
                    }
                    fetcher.tickTask.owner.lastPageDescription = description;
                }
                // This check also runs when the result was null. If, say, the chapter has 5 pages
                // and pageIndex is 2, the owner is sent to the last page and the method returns
                // without notifying. The flag stays set, so the next result is checked again.
                if(fetcher.tickTask.owner.isSwipeNavigation){
                    if(fetcher.tickTask.owner.pageInformation.pageIndex != fetcher.tickTask.owner.pageInformation.numberOfPagesInChapter-1){
                        fetcher.tickTask.owner.logDebug("should goto the last page");
                        fetcher.tickTask.owner.gotoLastPageDelayed();
                        return;
                    }
                    fetcher.tickTask.owner.isSwipeNavigation = false;
                }
                // new Handler() binds to the current thread's looper, so the notifier runs on a
                // later turn of that looper.
                new Handler().post(new PageMovedNotifier(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
