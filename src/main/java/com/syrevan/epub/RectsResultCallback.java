/*
 * Second step of the selection lookup. It parses the rects returned by getRects, appends them to
 * the task's rectList and applies the selection for the task's chapter.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

    class RectsResultCallback implements ValueCallback {
        final SelectionRectsCallback task;
        RectsResultCallback(SelectionRectsCallback task) { this.task = task; }
        @Override
        public void onReceiveValue(Object o) {
            try {
                // The parse result is added even if rectList already holds entries.
                // SelectionRectsCallback empties the list before asking for rects.
                HighlightRects newRects = new HighlightRects((String)o, task.reader, false);
                task.rectList.addHighlightRects(newRects);
                task.owner.applySelection(task.chapterIndex, task.highlight, task.rectList);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
