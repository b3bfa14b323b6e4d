/*
 * Receives the selection result from the web view, lets the controller parse it, and reports the
 * selection to the selection listener with the rectangles given at construction.
 */
package com.syrevan.epub;

import android.graphics.Rect;
import android.webkit.ValueCallback;

class SelectionCallback implements ValueCallback<String> {
    final SkyBookView controller;
    final Rect startRect;
    final Rect endRect;

    SelectionCallback(SkyBookView controller, Rect startRect, Rect endRect) {
        this.controller = controller;
        this.startRect = startRect;
        this.endRect = endRect;
    }

    public void handleResult(String result) {
        try {
            if (result == null || result.isEmpty()) return;
            controller.handleSelection(result);
            // Started and ended are sent back to back with the same highlight and rectangles;
            // nothing is sent when the parsed text is empty, and a null selectedText throws an
            // exception that the catch prints.
            if (controller.selectionListener != null && !controller.selectedText.isEmpty()) {
                controller.selectionListener.selectionStarted(controller.currentHighlight, startRect, endRect);
                controller.selectionListener.selectionEnded(controller.currentHighlight, startRect, endRect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(String value) {
        handleResult(value);
    }
}
