/*
 * Timer task that takes the next queued page index and hands it, with a free capture web view, to
 * the delay handler. The tick is skipped when the controller is not initialized, is busy, is at or
 * over its load threshold, has nothing queued or has no free capture view.
 */
package com.syrevan.epub;

import java.util.TimerTask;

class CachePageTask extends TimerTask {
    final SkyBookView controller;

    CachePageTask(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!controller.initialized) return;
        if (controller.weightedLoad >= controller.pauseCacheThreshold) return;
        if (controller.state == State.BUSY) return;
        if (controller.pagesToCache.size() == 0) return;
        // The capture view is fetched before the queue is touched, so a page stays queued when no
        // view is free.
        WebViewForCapture target = controller.getAvailableCaptureView();
        if (target == null) return;
        // Pages leave from the front of the list, in the order they were queued.
        int pageIndex = (Integer) controller.pagesToCache.get(0);
        controller.pagesToCache.remove(0);
        controller.delayHandler.post(new CachePageRunnable(controller, pageIndex, target));
        controller.logDebug("cacheTask for " + pageIndex);
        // The caching load is added only after a page has actually been dispatched.
        controller.addWeightedLoad(controller.cachingLoadWeight);
    }
}
