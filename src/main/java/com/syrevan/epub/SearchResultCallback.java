/*
 * Receives search hits from the web view as one string. It cleans the string, has the controller
 * parse it into results, and reports each hit to the search listener. It then reports the end of
 * the chapter, while keeping running hit counts on the controller.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

import java.util.ArrayList;

class SearchResultCallback implements ValueCallback<String> {
    final SkyBookView controller;

    SearchResultCallback(SkyBookView controller) {
        this.controller = controller;
    }

    public void handleSearchResults(String resultJson) {
        try {
            if (resultJson == null || resultJson.isEmpty()) return;
            // Escaped newlines become real newlines, then every double quote and backslash is
            // removed: the quoted text "a\nb" becomes a, newline, b.
            String sanitized = resultJson.replace("\\n", "\n").replace("\"", "").replace("\\", "");
            ArrayList<SearchResult> results = controller.parseSearchResults(sanitized);
            if (results != null) {
                int i = 0;
                while (i < results.size()) {
                    SearchResult result = results.get(i);
                    // Counts rise only for non-null results while a listener is set; both the
                    // overall and per-chapter totals are stamped into the result before it is
                    // reported.
                    if (controller.searchListener != null && result != null) {
                        controller.numberOfSearched++;
                        controller.numberOfSearchedInChapter++;
                        result.numberOfSearched = controller.numberOfSearched;
                        result.numberOfSearchedInChapter = controller.numberOfSearchedInChapter;
                        controller.searchListener.onKeySearched(result);
                    }
                    i++;
                }
            }
            // The chapter-finished result is built even when parsing returned null, but it is
            // delivered only if a listener exists.
            SearchResult finished = controller.makeFinishedSearchResult();
            if (controller.searchListener != null) {
                controller.searchListener.onSearchFinishedForChapter(finished);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveValue(String value) {
        handleSearchResults(value);
    }
}
