/*
 * Reports the end of a selection to the selection listener with a start point and an end point
 * chosen by mode.
 */
package com.syrevan.epub;

    class SelectionEndedNotifier implements Runnable {
        final EpubPageView owner;
        final Highlight highlight;
        final HighlightRect startPoint;
        final HighlightRect endPoint;
        SelectionEndedNotifier(EpubPageView owner, Highlight highlight, HighlightRect startPoint, HighlightRect endPoint) {
            this.owner = owner; this.highlight = highlight; this.startPoint = startPoint; this.endPoint = endPoint;
        }
        @Override
        public void run() {
            // Outside highlight mode, a front overlay in TORIGHT mode causes endPoint to be passed
            // as both points. In every other case, including highlight mode, startPoint and
            // endPoint are passed as given.
            if(owner.isHighlightMode==false){
                if (owner.frontOverlay.selectionMode != SelectionMode.TORIGHT) {
                    owner.selectionListener.selectionEnded(highlight, startPoint.getPoint(), endPoint.getPoint());
                } else {
                    owner.selectionListener.selectionEnded(highlight, endPoint.getPoint(), endPoint.getPoint());
                }
            } else {
                owner.selectionListener.selectionEnded(highlight, startPoint.getPoint(), endPoint.getPoint());
            }
        }
    }
