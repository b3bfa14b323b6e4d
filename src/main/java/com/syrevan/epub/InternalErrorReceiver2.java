/*
 * Receives broadcast internal errors for the view. It records each one in the view's sem
 * collection and passes the description of sem's last error to EpubPageView.access$700. Errors at
 * level 1 also make the page number view visible, give it a white background and bring it to the
 * front.
 */
package com.syrevan.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

class InternalErrorReceiver2 extends BroadcastReceiver {
    final EpubPageView view;

    InternalErrorReceiver2(EpubPageView view) {
        this.view = view;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.syrevan.epub.SKYINTERNALERROR")) {
            // Missing extras default to code 0 and level 0, and a missing message stays null in
            // the SkyError.
            int code = intent.getIntExtra("code", 0);
            int level = intent.getIntExtra("level", 0);
            String message = intent.getStringExtra("message");
            this.view.sem.addError(new SkyError(code, level, message));
            // The description comes from whatever sem reports as its last error, not directly from
            // the object just created.
            SkyError error = this.view.sem.lastError();
            EpubPageView.access$700(this.view, error.describe());
            if (level == 1) {
                this.view.pageNumberView.setVisibility(View.VISIBLE);
                this.view.pageNumberView.setBackgroundColor(Color.WHITE);
                this.view.pageNumberView.bringToFront();
                this.view.pageNumberView.setVisibility(View.VISIBLE);
            }
        }
    }
}
