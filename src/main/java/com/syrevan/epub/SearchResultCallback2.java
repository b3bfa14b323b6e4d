/*
 * Handles one chapter's search results from JavaScript. It unescapes and parses them, numbers each
 * kept result both book-wide and within the chapter, and sends each one to the search listener. It
 * then always reports that the chapter is finished, unless the input was null or empty.
 */
package com.syrevan.epub;

import android.webkit.ValueCallback;

import java.util.ArrayList;

    class SearchResultCallback2 implements ValueCallback {
        final EpubPageView owner;
        SearchResultCallback2(EpubPageView owner) { this.owner = owner; }
        public void onSearchResultsReceived(String s){
            try{
                if(s==null || s.isEmpty()){
                    return;
                }
                // Escaped newline pairs become real newlines first. After that every double quote
                // and every backslash is removed, so any backslash or quote inside a match's text
                // is lost too.
                String jsonData = s.replace("\\n","\n").replace("\"", "").replace("\\","");

                ArrayList<SearchResult> results = owner.parseSearchResults(jsonData);
                if(results != null){
                    for(int i=0; i<results.size(); i++){
                        SearchResult result = results.get(i);
                        if(owner.searchListener != null){
                            if(result != null){
                                // Matches whose node is html or body are skipped and do not
                                // advance either counter.
                                if(result.nodeName.toLowerCase().equals("html") || result.nodeName.toLowerCase().equals("body")){
                                    continue;
                                }
                                // The counters are only incremented here, never reset, so they
                                // continue from earlier calls. For example, counters at 4 and 1
                                // become 5 and 2, and those numbers are written into the result.
                                owner.lastFocusPage++;
                                owner.searchedInChapter++;
                                result.numberOfSearched = owner.lastFocusPage;
                                result.numberOfSearchedInChapter = owner.searchedInChapter;
                                owner.searchListener.onKeySearched(result);
                            }
                        }
                    }
                }
                // A finished marker is sent even when parsing returned null. If the listener is
                // null, no results are counted at all.
                SearchResult result = owner.createFinishedResult();
                if(owner.searchListener != null){
                    owner.searchListener.onSearchFinishedForChapter(result);
                }
            }catch(Exception e){e.printStackTrace();}
        }
        @Override
        public void onReceiveValue(Object o) {
            onSearchResultsReceived((String)o);
        }
    }
