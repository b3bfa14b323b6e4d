package com.syrevan.epub;

/**
 * One hit of a search; also the report that a chapter, or the whole search, is finished.
 */
public class SearchResult
{
	public String text;
	public String nodeName;
	public int uniqueIndex;
	public int startOffset, endOffset;
	public int chapterIndex;
	public String chapterTitle;
	public int pageIndex;
	public int numberOfPagesInChapter;
	public int numberOfChaptersInBook;
	public double pagePositionInChapter, pagePositionInBook;
	public int numberOfSearched;
	public int numberOfSearchedInChapter;
}
