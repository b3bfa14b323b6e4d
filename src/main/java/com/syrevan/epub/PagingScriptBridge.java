package com.syrevan.epub;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;

/**
 * Same result bridge for the paging web view, using latchForPaging.
 */
final class PagingScriptBridge {
    boolean done;
    String result;
    final EpubPageView view;

    PagingScriptBridge(EpubPageView reader) {
        this.view = reader;
        this.result = new String();
        this.done = false;
    }

    public void execute(String script) {
        this.result = "";
        view.latchForPaging = new CountDownLatch(1);
        this.done = false;
        // As in ScriptEvaluator, the wrapper turns any value into a string and returns an empty
        // string if the script throws, so setResult is still called.
        String url = "javascript:window." + getInterfaceName() + ".setResult((function(){try{return " + script + "+\"\";}catch(js_eval_err){return '';}})());";
        view.previousWebView.loadUrl(url);
    }

    @JavascriptInterface
    public void setResult(String result) {
        this.result = result;
        // A script with no value yields "undefined", which is stored as empty.
        if (this.result.equals("undefined")) {
            this.result = "";
        }
        this.done = true;
        view.latchForPaging.countDown();
    }

    @JavascriptInterface
    public void dummy(String result) {
        setResult(result);
    }

    public String getInterfaceName() {
        return "GJI";
    }
}
