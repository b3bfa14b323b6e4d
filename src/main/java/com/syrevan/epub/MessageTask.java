/*
 * Runnable posted for systemevent:msg URLs; it passes the whole URL to the owning view's
 * logScriptMessage.
 */
package com.syrevan.epub;

class MessageTask implements Runnable {
    final SystemEventWebViewClient owner;
    final String url;

    MessageTask(SystemEventWebViewClient owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        owner.view.logScriptMessage(this.url);
    }
}
