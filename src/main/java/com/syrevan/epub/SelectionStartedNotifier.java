/*
 * Tells the selection listener that a selection started, passing the highlight and the points of
 * the two given rects.
 */
package com.syrevan.epub;

    class SelectionStartedNotifier implements Runnable {
        final EpubPageView owner;
        final Highlight highlight;
        final HighlightRect startPoint;
        final HighlightRect endPoint;
        SelectionStartedNotifier(EpubPageView owner, Highlight highlight, HighlightRect startPoint, HighlightRect endPoint) {
            this.owner = owner; this.highlight = highlight; this.startPoint = startPoint; this.endPoint = endPoint;
        }
        @Override
        public void run() {
            owner.logDebug("selectionStated in isSystemSelectionEnabled ");
            // startPoint and endPoint must be non-null, because getPoint is called on both.
            owner.selectionListener.selectionStarted(highlight, startPoint.getPoint(), endPoint.getPoint());
        }
    }
