package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the page-curl renderer, which is not part of this repository (the real one draws
 * the curl with OpenGL). It keeps the page index, asks its page provider for the page it shows,
 * draws that page flat, and turns a finished drag into the CurlListener calls: a drag to the left
 * moves to the right (next) page, a drag to the right to the left (previous) one. An automatic
 * curl is reported by the view that started it, so it makes no listener call here.
 */
class CurlView extends View {
	interface PageProvider {
		int getPageCount();
		void updatePage(CurlPage page, int width, int height, int index);
	}

	interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	boolean isAutomatic;
	boolean isFirstChapter;
	boolean isLastChapter;
	boolean evenPageCount;

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private CurlListener curlListener;
	private int currentIndex;
	private int viewMode = 1;
	private CurlPage page;
	private float downX;
	private boolean dragging;

	CurlView(Context context) {
		super(context);
	}

	void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
	}

	void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	void setCurlListener(CurlListener listener) {
		this.curlListener = listener;
	}

	/** 1 shows one page, 2 two pages side by side. */
	void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * The margins are ignored here and onDraw always fills the whole view, whereas the GL renderer
	 * leaves them around the page.
	 */
	void setMargins(float left, float top, float right, float bottom) {
	}

	/** The GL renderer's visible area; the flat stand-in draws the whole view. */
	void setFrustum(float left, float right, float bottom, float top) {
	}

	/** The GL renderer's render mode; the stand-in draws whenever it is invalidated. */
	void setRenderMode(int renderMode) {
	}

	void setCurrentIndex(int index) {
		int count = pageProvider != null ? pageProvider.getPageCount() : 0;
		currentIndex = Math.max(0, Math.min(index, count));
		page = null;
		invalidate();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setAutoCurl(boolean automatic) {
		isAutomatic = automatic;
	}

	void processAction(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = true;
			if (pageProvider != null && currentIndex < pageProvider.getPageCount()) {
				page = new CurlPage();
				pageProvider.updatePage(page, getWidth() / viewMode, getHeight(), currentIndex);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) break;
			dragging = false;
			invalidate();
			if (isAutomatic || curlListener == null) break;
			float dx = event.getX() - downX;
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || Math.abs(dx) < getWidth() / 10f) {
				curlListener.moveCancelled();
				break;
			}
			boolean forward = dx < 0;
			if (!curlListener.curlAvailable(forward)) {
				curlListener.onFailedToMove(!forward);
				break;
			}
			if (forward) curlListener.movedToRight();
			else curlListener.movedToLeft();
			curlListener.moveDone();
			break;
		default:
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) sizeChangedObserver.onSizeChanged(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (page == null) return;
		RectF texture = new RectF();
		Bitmap bitmap = page.getTexture(texture, CurlPage.SIDE_FRONT);
		if (bitmap == null) {
			canvas.drawColor(page.getColor(CurlPage.SIDE_FRONT));
			return;
		}
		Rect source = new Rect(0, 0, (int)(texture.right * bitmap.getWidth()), (int)(texture.bottom * bitmap.getHeight()));
		canvas.drawBitmap(bitmap, source, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
