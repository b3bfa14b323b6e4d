/*
 * Broadcast receiver that turns internal error broadcasts into SkyError records on the
 * controller's message source and appends their descriptions to the debug text.
 */
package com.syrevan.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class InternalErrorReceiver extends BroadcastReceiver {
    final SkyBookView controller;

    InternalErrorReceiver(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.syrevan.epub.SKYINTERNALERROR")) {
            // Missing code or level extras default to 0; the appended description is read back
            // from the source's last error after reporting, not from the new object.
            int code = intent.getIntExtra("code", 0);
            int level = intent.getIntExtra("level", 0);
            String message = intent.getStringExtra("message");
            controller.messageSource.report(new SkyError(code, level, message));
            SkyError error = controller.messageSource.lastError();
            controller.appendDebugText(error.describe());
            // Level 1 errors also make the debug view visible.
            if (level == 1) {
                controller.debugView.setVisibility(View.VISIBLE);
            }
        }
    }
}
