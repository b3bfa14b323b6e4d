/*
 * Timer task that, on its first run while bringStopped is false, sends message 1 to the bring
 * handler, sets bringStopped and stops the task, so any later run returns at once.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class BringToFrontTask extends TimerTask {
    final SkyBookView controller;

    BringToFrontTask(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.bringStopped) return;
        controller.bringHandler.obtainMessage(1).sendToTarget();
        controller.bringStopped = true;
        controller.stopBringTask();
    }
}
