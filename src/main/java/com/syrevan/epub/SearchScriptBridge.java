package com.syrevan.epub;

import java.util.concurrent.CountDownLatch;

/**
 * Same result bridge for the search web view, using latchForSearch.
 */
final class SearchScriptBridge {
    boolean done;
    String result;
    final EpubPageView view;

    SearchScriptBridge(EpubPageView view) {
        this.view = view;
        this.result = new String();
        this.done = false;
    }

    public void execute(String script) {
        this.result = "";
        view.latchForSearch = new CountDownLatch(1);
        this.done = false;
        // No try wrapper: if the script throws, setResult is not called and the latch is never
        // counted down.
        String url = "javascript:" + getInterfaceName() + ".setResult(" + script + ")";
        view.nextWebView.loadUrl(url);
    }

    public void setResult(String result) {
        this.result = result;
        // A script with no value yields "undefined", which is stored as empty.
        if (this.result.equals("undefined")) {
            this.result = "";
        }
        this.done = true;
        view.latchForSearch.countDown();
    }

    public void dummy(String result) {
        setResult(result);
    }

    public String getInterfaceName() {
        return "GJI";
    }
}
