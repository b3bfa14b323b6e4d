package com.syrevan.epub;

/**
 * Paging of the whole book. The app may keep page counts and return them for a layout it has
 * seen (0 when it has none).
 */
public interface PagingListener
{
	void onPagingStarted(int bookCode);
	void onPaged(PagingInformation pagingInformation);
	void onPagingFinished(int bookCode);
	/**
	 * Return 0 when no count is kept for this layout.
	 */
	int getNumberOfPagesForPagingInformation(PagingInformation pagingInformation);
}
