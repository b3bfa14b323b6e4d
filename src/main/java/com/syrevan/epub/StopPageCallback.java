/*
 * Logs that stopPage ran for the task's view chapter; the script's returned value is ignored.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class StopPageCallback implements ValueCallback {
        final StopPageTask task;
        StopPageCallback(StopPageTask task) { this.task = task; }
        @Override
        public void onReceiveValue(Object o) {
            task.owner.logDebug("stopPage is called for chapter "+task.view.chapterIndex);
        }
    }
