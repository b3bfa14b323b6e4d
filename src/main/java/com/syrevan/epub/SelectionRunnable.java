package com.syrevan.epub;

class SelectionRunnable implements Runnable {
	final SelectionOverlayView bridge;
	final SelectionMode mode;

	SelectionRunnable(SelectionOverlayView o, SelectionMode mode) {
		this.bridge = o;
		this.mode = mode;
	}

	@Override
	public void run() {
		// In NORMAL mode the listener sees a full start, empty change and end sequence; other
		// modes only get the end.
		if ((this.mode == SelectionMode.NORMAL)) {
			this.bridge.selectionListener.selectionStarted();
			this.bridge.selectionListener.selectionChanged(-1, -1);
		}
		this.bridge.selectionListener.selectionEnded();

	}
}
