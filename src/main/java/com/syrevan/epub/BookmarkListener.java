package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The app keeps the bookmarks and supplies the mark that the view draws on a page.
 */
public interface BookmarkListener
{
	boolean isBookmarked(PageInformation pageInformation);
	/**
	 * The flag picks between the marked and the unmarked look of the mark.
	 */
	Rect getBookmarkRect(boolean isBookmarked);
	Bitmap getBookmarkBitmap(boolean isBookmarked);
	void onBookmarkHit(PageInformation pageInformation, boolean isBookmarked);
}
