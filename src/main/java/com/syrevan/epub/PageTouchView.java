/*
 * Catches touches over the page and turns them into reader calls: a press and a drag go to
 * touchStart and touchMove, and a release becomes either a tap on one half of the view or
 * touchEnd.
 */
package com.syrevan.epub;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

class PageTouchView extends View {
	EpubPageView reader;
	int downX;
	boolean moved = false;

	public PageTouchView(Context context) {
		super(context);
	}

	public void setReader(EpubPageView currentReader) {
		reader = currentReader;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (reader.canGoLeft)
			return false;
		if (reader.book == null)
			return false;
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			reader.touchStart(x, y);
			this.downX = x;
			// Consuming the down event keeps the rest of the gesture coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			moved = true;
			reader.touchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// a short horizontal travel counts as a tap on the left or right half
			if (Math.abs(x - this.downX) < 8) {
				if (reader.isEdgeTapEnabled) {
					// With a width of 1080, a tap at x=400 is under 540 and turns left.
					if (x < getWidth() / 2) {
						reader.gotoLeft();
					} else {
						reader.gotoRight();
					}
				}
			} else {
				reader.touchEnd(x, y);
			}
			moved = false;
			return false;
		}
		return true;
	}
}
