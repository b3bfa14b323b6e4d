package com.syrevan.epub;

import android.os.Handler;

/**
 * The handler given to the content servers; they send it no messages.
 */
class ServerHandler extends Handler {
    final SkyBookView controller;

    /**
     * A no-argument Handler binds to the looper of the constructing thread.
     */
    ServerHandler(SkyBookView controller) {
        this.controller = controller;
    }
}
