package com.syrevan.epub;

import android.graphics.Rect;

/**
 * Text selection by the user; the rects are the first and last rects of the selection.
 */
public interface SelectionListener
{
	void selectionStarted(Highlight highlight, Rect startRect, Rect endRect);
	void selectionChanged(Highlight highlight, Rect startRect, Rect endRect);
	void selectionEnded(Highlight highlight, Rect startRect, Rect endRect);
	/**
	 * Takes no highlight or rects, since the selection is gone.
	 */
	void selectionCancelled();
}
