package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * A chapter WebView of ReflowableView, with what the view keeps for the chapter it holds: the
 * chapter index, its page counts and sizes as the core script reported them, load times, the
 * captured first and last page (for the page curl) and the chapter's body text.
 */
class SkyWebView extends WebView {
	/**
	 * -1 means no chapter is held.
	 */
	int chapterIndex = -1;
	/**
	 * -1 means the page count is not known yet.
	 */
	int numberOfPages = -1;
	int documentNumberOfPages;
	double documentWidth;
	double pageDelta;
	long startTime;
	long endTime;
	long loadTime;
	long lastActivationTime;
	boolean isLoaded;
	Bitmap bitmapForFirstPage;
	Bitmap bitmapForLastPage;
	String bodyText;
	SkyWebViewState state = SkyWebViewState.NONE;
	ReflowableView reflowableView;

	SkyWebView(Context context) {
		super(context);
	}

	void setReflowableView(ReflowableView reflowableView) {
		this.reflowableView = reflowableView;
	}

	/** The horizontal scroll offset of the chapter, in view pixels. */
	int getOffsetX() {
		return getScrollX();
	}

	/** The full scrollable width of the chapter, in view pixels. */
	int getScrollWidth() {
		// computeHorizontalScrollRange is protected in View; this exposes it to the package.
		return computeHorizontalScrollRange();
	}
}
