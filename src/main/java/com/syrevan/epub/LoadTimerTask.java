package com.syrevan.epub;

import java.util.TimerTask;

/**
 * Lowers the weighted load by normalDecrease on each tick, down to zero.
 */
class LoadTimerTask extends TimerTask {
    final SkyBookView controller;

    LoadTimerTask(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.weightedLoad -= controller.normalDecrease;
        // Clamped, so a decrease larger than the remaining load leaves zero, never a negative
        // load.
        if (controller.weightedLoad < 0) controller.weightedLoad = 0;
    }
}
