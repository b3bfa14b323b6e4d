package com.syrevan.epub;

/**
 * Page moves: a new page shown, a chapter loaded, or a move that failed because the first
 * (isFirstPage true) or the last page of the book is shown.
 */
public interface PageMovedListener
{
	void onPageMoved(PageInformation pageInformation);
	void onChapterLoaded(int chapterIndex);
	void onFailedToMove(boolean isFirstPage);
}
