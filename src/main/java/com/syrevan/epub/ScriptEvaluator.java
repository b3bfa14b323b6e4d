/*
 * Runs a script in currentWebView and gets its string result back through setResult, which
 * releases view.latch for a waiting thread.
 */
package com.syrevan.epub;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;

final class ScriptEvaluator {
    boolean done;
    String result;
    final EpubPageView view;

    ScriptEvaluator(EpubPageView view) {
        this.view = view;
        this.result = new String();
        this.done = false;
    }

    public void execute(String script) {
        this.result = "";
        // Each call makes a fresh one-count latch, so a waiter must read view.latch after execute.
        view.latch = new CountDownLatch(1);
        this.done = false;
        // The wrapper turns the value into a string and returns an empty string if the script
        // throws, so setResult still runs; an undefined value arrives as the text undefined and is
        // blanked.
        String url = "javascript:window." + getInterfaceName() + ".setResult((function(){try{return " + script + "+\"\";}catch(js_eval_err){return '';}})());";
        view.currentWebView.loadUrl(url);
    }

    @JavascriptInterface
    public void setResult(String result) {
        this.result = result;
        if (this.result.equals("undefined")) {
            this.result = "";
        }
        this.done = true;
        view.latch.countDown();
    }

    @JavascriptInterface
    public void dummy(String result) {
        setResult(result);
    }

    public String getInterfaceName() {
        return "GJI";
    }
}
