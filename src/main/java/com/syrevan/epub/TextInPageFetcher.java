/*
 * Runs after each tick delay to refresh the page information. When text extraction or TTS is on,
 * it either queries the page asynchronously through PageInfoCallback or reads and parses the text
 * synchronously. Otherwise it only posts a plain page-moved notice. The owner is reached through
 * the tick task.
 */
package com.syrevan.epub;

import android.os.Handler;

    class TextInPageFetcher implements Runnable {
        final PeriodicTickTask tickTask;
        TextInPageFetcher(PeriodicTickTask tickTask) { this.tickTask = tickTask; }
        @Override
        public void run() {
            if (tickTask.owner.isExtractText() || tickTask.owner.isTTSEnabled()) {
                if (tickTask.owner.shouldBeAsynchronous()) {
                    // The text coordinates are truncated to ints. In this branch PageInfoCallback
                    // does the parsing and the notifying.
                    String source = String.format("getTextInPage3(%d,%d)", (int) tickTask.owner.textX, (int) tickTask.owner.textY);
                    tickTask.owner.currentWebView.evaluateJavascript(source,new PageInfoCallback(this));
                } else {
                    // The synchronous result is split into the same four fields as the
                    // asynchronous one, with -1 and an empty string when the field count is wrong.
                    String ret = tickTask.owner.cleanString(tickTask.owner.getTextInPage());
                    if (ret != null) {
                        String[] values = ret.split("ASDFASDFASDF");
                        int np = -1;
                        int icip = -1;
                        int lcip = -1;
                        String description = "";
                        if (values != null && values.length==4) {
                            np = tickTask.owner.parseIntValue(values[0]);
                            icip = tickTask.owner.parseIntValue(values[1]);
                            lcip = tickTask.owner.parseIntValue(values[2]);
                            description = tickTask.owner.cleanString(values[3]);
                        }
                        // Unlike the asynchronous path, there is no special case for the first
                        // page, and focusedParallelIndex is not set.
                        tickTask.owner.pageInformation.firstCharacterOffsetInPage = icip;
                        tickTask.owner.pageInformation.textLengthInPage = lcip;
                        tickTask.owner.pageInformation.pageDescription = description;
                        // A -1 page count from a malformed result is never stored.
                        if(tickTask.owner.pageInformation.numberOfPagesInChapter!=np){
                            if(np>=0) {
                                tickTask.owner.pageInformation.numberOfPagesInChapter = np;
                                tickTask.owner.pageCount = np;
                            }
                        }
                    }
                    // The notifier is posted to the current thread's looper, so it runs after this
                    // fetch returns.
                    new Handler().post(new SyncPageInfoNotifier(this));
                }
            } else {
                // When neither extraction nor TTS is on, no script runs and only a page-moved
                // notice is posted.
                new Handler().post(new PlainPageMovedNotifier(this));
            }
        }
    }
