package com.syrevan.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
        if (script == null) {
            script = readScript();
        }
        return script;
    }

    private static String readScript() {
        InputStream in = PageScriptProvider.class.getResourceAsStream("fixedScript.js");
        if (in == null) {
            throw new IllegalStateException("fixedScript.js is missing from the classpath");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("fixedScript.js cannot be read", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
