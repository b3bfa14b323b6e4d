/*
 * One-shot timer task: while a curl runs it waits for the next tick; otherwise it messages
 * bringHandler and requests redraws with postInvalidate, because it runs off the UI thread, then
 * stops itself.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class PageBringTask extends TimerTask {
    final EpubPageView view;

    PageBringTask(EpubPageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.isBringTaskStopped) {
            return;
        }
        if (view.isCurlRunning) {
            return;
        }

        view.bringHandler.obtainMessage(1).sendToTarget();
        view.postInvalidate();
        if (view.isHardware) {
            view.currentWebView.postInvalidate();
        }

        view.isBringTaskStopped = true;
        view.stopBringTask();
    }
}
