/*
 * Logs that startCheckSelection ran for the task's view chapter; the value returned by the script
 * is ignored.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class StartCheckSelectionCallback implements ValueCallback {
        final StartCheckSelectionTask task;
        StartCheckSelectionCallback(StartCheckSelectionTask task) { this.task = task; }
        public void onReceiveValue(Object o){
            task.owner.logDebug("startCheckSelection is called for chapter "+task.view.chapterIndex);
        }
    }
