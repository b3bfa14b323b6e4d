/*
 * Receives a string result for a held touch event and replays that event on the reader's current
 * web view unless the reader says to ignore the result.
 */
package com.syrevan.epub;

import android.view.MotionEvent;
import android.webkit.ValueCallback;

class JsTouchCallback implements ValueCallback {
	final MotionEvent event;
	final int action;
	final SelectionOverlayView overlay;

	JsTouchCallback(SelectionOverlayView overlay, int action, MotionEvent event) {
		this.overlay = overlay;
		this.action = action;
		this.event = event;
	}

	public void handleResult(String result) {
		try {
			// Move events are dropped here whatever the result.
			if ((this.overlay.reader.shouldIgnoreTag(result))
					|| (this.action == MotionEvent.ACTION_MOVE))
				return;
			this.overlay.reader.currentWebView.onTouchEvent(this.event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onReceiveValue(Object object) {
		handleResult((String) object);
	}
}
