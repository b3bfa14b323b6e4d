package com.syrevan.epub;

/**
 * Search results, one hit at a time, then the end of each chapter and of the search.
 */
public interface SearchListener
{
	void onKeySearched(SearchResult searchResult);
	/**
	 * Raised for each chapter after its hits; onSearchFinished follows the last chapter.
	 */
	void onSearchFinishedForChapter(SearchResult searchResult);
	void onSearchFinished(SearchResult searchResult);
}
