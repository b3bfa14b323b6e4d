package com.syrevan.epub;

import android.os.Handler;

/**
 * A handler on the view's thread; nothing sends it messages.
 */
class UiHandler extends Handler {
    final SkyBookView controller;

    /**
     * A no-argument Handler binds to the looper of the thread that builds it.
     */
    UiHandler(SkyBookView controller) {
        this.controller = controller;
    }
}
