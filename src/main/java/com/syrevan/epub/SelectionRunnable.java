/*
 * Reports a selection to the overlay's listener: in NORMAL mode it sends start, a change of -1 to
 * -1, then end; any other mode only sends end.
 */
package com.syrevan.epub;

class SelectionRunnable implements Runnable {
	final SelectionOverlayView overlay;
	final SelectionMode mode;

	SelectionRunnable(SelectionOverlayView overlay, SelectionMode mode) {
		this.overlay = overlay;
		this.mode = mode;
	}

	@Override
	public void run() {
		if ((this.mode == SelectionMode.NORMAL)) {
			this.overlay.selectionListener.selectionStarted();
			this.overlay.selectionListener.selectionChanged(-1, -1);
		}
		this.overlay.selectionListener.selectionEnded();

	}
}
