/*
 * Logs that stopCheckSelection ran for the task's view chapter; the value returned by the script
 * is ignored.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class StopCheckSelectionCallback implements ValueCallback {
        final StopCheckSelectionTask task;
        StopCheckSelectionCallback(StopCheckSelectionTask task) { this.task = task; }
        public void onReceiveValue(Object o){
            task.owner.logDebug("stopCheckSelection is called for chapter "+task.view.chapterIndex);
        }
    }
