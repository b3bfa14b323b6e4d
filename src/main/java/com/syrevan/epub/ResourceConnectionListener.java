/*
 * Connection listener the controller uses for book resources. It ignores no link and watches HTML
 * requests to move the controller to the matching page. It also serves built-in pages and scripts
 * by path and exposes the controller's book.
 */
package com.syrevan.epub;

class ResourceConnectionListener implements ConnectionListener {
    final SkyBookView controller;

    ResourceConnectionListener(SkyBookView controller) {
        this.controller = controller;
    }

    @Override
    public boolean isIgnored(String link) {
        return false;
    }

    @Override
    public void connectionRequested(String link) {
        // Links containing "-normal" are dropped before any other check.
        if (link.contains("-normal")) return;
        if (link.contains("pubtree")) {
        }
        if (link.contains("vp_style")) {
            controller.logDebug("Viewport book is Detected. !!!!");
        }
        // Any link containing "htm" matches here, which covers html and xhtml; a jump is
        // considered only when the URL is not the current page.
        if (link.contains("xhtml") || link.contains("html") || link.contains("htm")) {
            if (!controller.isCurrentPageUrl(link)) {
                controller.pendingPage = controller.getPageIndexForUrl(link);
                // unsetPageIndex is the value returned for a URL with no matching page, and no jump is
                // made.
                if (controller.pendingPage == controller.unsetPageIndex) return;
                // The jump runs through the delay handler rather than inside this callback.
                controller.delayHandler.postDelayed(controller.pendingPageRunnable, 1L);
            }
        }
    }

    @Override
    public String getBuiltInContent(String path) {
        String content = "";
        // The first matching path substring wins, so a path holding both "blank.html" and ".css"
        // gets the blank page; any other path gets an empty string.
        if (path.contains("blank.html")) {
            content = controller.blankPageHtml;
        } else if (path.contains("fixedPages.html")) {
            content = controller.fixedPagesHtml;
        } else if (path.contains("jumpPages.html")) {
            content = controller.jumpPagesHtml;
        } else if (path.contains("fixedScript.js")) {
            content = PageScriptProvider.getScript();
            // The controller's custom script, when set, is appended after the built-in script.
            if (controller.customScript != null) {
                content = content + controller.customScript;
            }
        } else if (path.contains(".css") && !controller.isAdobeStyleEnabled()) {
            // While the style check is off, every stylesheet path is answered with this fixed
            // short text.
            content = " Adobe ";
        }
        return content;
    }

    @Override
    public Book getBook() {
        return controller.book;
    }
}
