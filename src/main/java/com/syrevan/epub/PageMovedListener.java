package com.syrevan.epub;

/**
 * Page moves: a new page shown, a chapter loaded, or a move that failed at an end of the book.
 * ReflowableView passes true when the first page is shown; SkyBookView passes true when the move
 * was forward, past the last page.
 */
public interface PageMovedListener
{
	void onPageMoved(PageInformation pageInformation);
	void onChapterLoaded(int chapterIndex);
	/**
	 * The flag's meaning depends on which view raised it; see the header.
	 */
	void onFailedToMove(boolean flag);
}
