/*
 * Filters and supplies resources for the book's web content: getBuiltInContent serves the current
 * chapter's style from view.scriptListener for paths containing skyepub.css, and isIgnored returns
 * true for book stylesheets and fonts that the view's style and font settings exclude. Both read
 * shared state on the owning EpubPageView.
 */
package com.syrevan.epub;

class BookResourceListener implements ConnectionListener {
    final EpubPageView view;

    BookResourceListener(EpubPageView view) {
        this.view = view;
    }

    @Override
    public String getBuiltInContent(String path) {
        // The result stays empty unless the path names skyepub.css and the listener returns a
        // non-empty style for the current chapter.
        String content = "";
        if (path.contains("skyepub.css") && view.scriptListener != null) {
            String style = view.scriptListener.getStyleForChapter(view.getCurrentChapterIndex());
            if (style != null && !style.isEmpty()) {
                content = style;
            }
        }

        return content;
    }

    public Book getBook() {
        return view.book;
    }

    public void connectionRequested(String path) {
    }

    public boolean isIgnored(String path) {
        // Matching is by substring, so any path containing .css or a font extension counts; with
        // no book loaded nothing is skipped.
        if (view.book == null) {
            return false;
        }

        if (path.contains(".css") && view.book.isSigil && !view.isSigilStyleEnabled()) {
            return true;
        }

        if (path.contains(".css") && !view.isBookStyleEnabled()) {
            EpubPageView.access$100(view, "Book Stylesheet found and ignored.");
            return true;
        }

        // A font stays when view.fontFamily contains its path, even while book fonts are ignored;
        // path fonts/a.ttf is kept if fontFamily includes it.
        if (path.contains(".ttf") && view.isBookFontIgnored() && !view.fontFamily.contains(path)) {
            EpubPageView.access$100(view, "Book Font found and ignored.");
            return true;
        }

        if (path.contains(".otf") && view.isBookFontIgnored() && !view.fontFamily.contains(path)) {
            EpubPageView.access$100(view, "Book Font found and ignored.");
            return true;
        }

        if (path.contains(".woff") && view.isBookFontIgnored() && !view.fontFamily.contains(path)) {
            EpubPageView.access$100(view, "Book Font found and ignored.");
            return true;
        }

        if (path.contains(".woff2") && view.isBookFontIgnored() && !view.fontFamily.contains(path)) {
            EpubPageView.access$100(view, "Book Font found and ignored.");
            return true;
        }

        return false;
    }
}
