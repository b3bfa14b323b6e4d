package com.syrevan.epub;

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
        // Unlike ScriptEvaluator, no try wrapper: if the script throws, setResult is not called
        // and the latch is never counted down.
        String url = "javascript:" + getInterfaceName() + ".setResult(" + script + ")";
        view.previousWebView.loadUrl(url);
    }

    public void setResult(String result) {
        this.result = result;
        // A script with no value yields "undefined", which is stored as empty.
        if (this.result.equals("undefined")) {
            this.result = "";
        }
        this.done = true;
        view.latchForPaging.countDown();
    }

    public void dummy(String result) {
        setResult(result);
    }

    public String getInterfaceName() {
        return "GJI";
    }
}
