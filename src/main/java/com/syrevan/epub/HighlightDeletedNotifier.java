/*
 * Reports a single deleted highlight to the owner's highlightListener when run. The listener must
 * be non-null at that point.
 */
package com.syrevan.epub;

    class HighlightDeletedNotifier implements Runnable {
        final EpubPageView owner;
        final Highlight highlight;
        HighlightDeletedNotifier(EpubPageView owner, Highlight highlight) { this.owner = owner; this.highlight = highlight; }
        @Override
        public void run() {
            owner.highlightListener.onHighlightDeleted(highlight);
        }
    }
