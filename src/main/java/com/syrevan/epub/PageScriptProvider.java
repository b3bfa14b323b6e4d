package com.syrevan.epub;

/**
 * Supplies the fixed-layout page script, the resource fixedScript.js next to this class. The
 * content server serves it as fixedScript.js to the page frames, and PageWebViewClient injects it
 * as a javascript: URL into the capture and search views.
 */
final class PageScriptProvider {
    private static String script;

    private PageScriptProvider() {
    }

    static synchronized String getScript() {
        // Read once and cached; synchronized so concurrent first calls read the resource only
        // once.
        if (script == null) {
            script = Script.read("fixedScript.js");
        }
        return script;
    }
}
