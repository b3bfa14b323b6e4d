/*
 * Records a text result with its creation time. isRecent compares the age in milliseconds against
 * a limit, and checkWasSelected reports whether the text contains "true", logging through the
 * owner.
 */
package com.syrevan.epub;

import java.util.Date;

class SelectionEvent {
    final EpubPageView owner;

    long timestamp;
    String text;

    SelectionEvent(EpubPageView inOwner, String inText) {
        owner = inOwner;
        timestamp = new Date().getTime();
        text = inText;
    }

    /**
     * Uses the absolute difference, so a clock set backwards still yields a small age.
     */
    public boolean isRecent(long maxDelta) {
        long delta = Math.abs(new Date().getTime() - timestamp);
        boolean wasSelected = text.contains("true") ? true:false;
        return delta < maxDelta;
    }

    public boolean checkWasSelected() {
        if (text.contains("true")) {
            owner.logDebug("wasSelected found");
            return true;
        }
        return false;
    }
}
