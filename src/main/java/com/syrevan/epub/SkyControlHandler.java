/*
 * Callbacks for the selection lifecycle, caret lookup at a point, and a double-page query.
 */
package com.syrevan.epub;

interface SkyControlHandler {

	void selectionStarted();
	void selectionCancelled();
	void selectionEnded();
	void selectionChanged();
	Caret getFixedCaret(int x,int y);
	boolean isDoublePaged();
	}
