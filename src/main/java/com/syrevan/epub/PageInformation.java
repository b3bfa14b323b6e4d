package com.syrevan.epub;

/**
 * Where the view stands: the page shown, its chapter and its place in the book.
 */
public class PageInformation
{
	/**
	 * ProgressRunnable makes a pending record current by swapping the reference, not by copying
	 * fields.
	 */
	public int bookCode;
	public int chapterIndex;
	public int numberOfChaptersInBook;
	public int pageIndex;
	public int numberOfPagesInChapter;
	public int pageIndexInBook;
	public int numberOfPagesInBook;
	public String chapterTitle;
	public String pageDescription;
	public double pagePositionInChapter;
	public double pagePositionInBook;
	public int firstCharacterOffsetInPage;
	public int textLengthInPage;
	public int startIndex, endIndex;
}
