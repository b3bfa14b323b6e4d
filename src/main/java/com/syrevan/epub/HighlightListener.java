package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The app keeps the highlights: the view asks for a chapter's highlights, reports changes and
 * hits, and lets the app draw highlights, carets and note icons.
 */
public interface HighlightListener
{
	Highlights getHighlightsForChapter(int chapterIndex);
	void onHighlightInserted(Highlight highlight);
	/**
	 * The app can find its stored copy with equals, which compares only the chapter and the range.
	 */
	void onHighlightUpdated(Highlight highlight);
	void onHighlightDeleted(Highlight highlight);
	void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect);
	void onNoteIconHit(Highlight highlight);
	/**
	 * Colour and style both count, so each pair can have its own icon.
	 */
	Rect getNoteIconRect(int color, int style);
	Bitmap getNoteIconBitmapForColor(int color, int style);
	void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect highlightRect);
	void onDrawCaret(Canvas canvas, Caret caret);
}
