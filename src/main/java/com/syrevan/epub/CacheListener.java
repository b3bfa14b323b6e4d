package com.syrevan.epub;

import android.graphics.Bitmap;

/**
 * The app keeps the page images of a fixed-layout book: the view hands over each captured page and
 * asks for pages that are already kept.
 */
public interface CacheListener
{
	void onCached(int pageIndex, Bitmap bitmap, double progress);
	void onCachingStarted(int numberOfPagesToCache);
	void onCachingFinished(int numberOfPagesLeft);
	/**
	 * Pages that the app already keeps are asked for through getCachedBitmap.
	 */
	boolean cacheExist(int pageIndex);
	Bitmap getCachedBitmap(int pageIndex);
}
