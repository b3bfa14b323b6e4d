/*
 * Receives the selection result from the web view and lets the controller parse it into
 * currentHighlight. It then asks the page to draw that range in this callback's color. The script
 * command is built from the parsed offsets and run through execute in the main web view. After
 * that, the highlight listener, if one is set, is notified through a posted runnable.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.webkit.ValueCallback;

import java.util.Locale;

class HighlightCallback implements ValueCallback<String> {
    final SkyBookView controller;
    final int color;
    final String colorHex;
    final boolean isLeft;

    HighlightCallback(SkyBookView controller, int color, String colorHex, boolean isLeft) {
        this.controller = controller;
        this.color = color;
        this.colorHex = colorHex;
        this.isLeft = isLeft;
    }

    public void applyHighlight(String result) {
        try {
            // A null or empty result ends the call without touching the highlight or the page.
            if (result == null || result.isEmpty()) return;
            controller.handleSelection(result);
            controller.currentHighlight.color = color;
            // Locale.US keeps the numbers in ASCII digits; for example, range 3/5 to 4/12 with
            // colorHex ffcc00 gives makeHighlight(3,5,4,12,"#ffcc00",false,false).
            String cmd = String.format(Locale.US, "makeHighlight(%d,%d,%d,%d,\"#%s\",%s,%s)",
                    Integer.valueOf(controller.currentHighlight.startIndex),
                    Integer.valueOf(controller.currentHighlight.startOffset),
                    Integer.valueOf(controller.currentHighlight.endIndex),
                    Integer.valueOf(controller.currentHighlight.endOffset),
                    colorHex, "false", "false");
            String execCmd = "";
            // The isLeft flag is passed as execute's second argument.
            if (isLeft) {
                // The command is wrapped in single quotes, so it must not contain any single
                // quotes of its own.
                execCmd = "execute('" + cmd + "',true);";
            } else {
                execCmd = "execute('" + cmd + "',false);";
            }
            controller.webView.evaluateJavascript(execCmd, null);
            if (controller.highlightListener != null) {
                new Handler().post(new HighlightNotifyRunnable(this));
            }
        } catch (Exception e) {
            // An exception before the script runs means nothing is drawn and the listener is not
            // told; every exception is printed and swallowed.
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(String value) {
        applyHighlight(value);
    }
}
