package com.syrevan.epub;

import android.graphics.Rect;

/**
 * One end of a text selection in view coordinates. x is the left edge of the character, y its
 * vertical middle; index and offset locate the character in the chapter's document.
 */
public class Caret
{
	public int x, y, width, height;
	public int index, offset;
	public int offsetInChapter;
	public int totalLength;
	public boolean isFirst;
	public String ch;
	public Rect rect;

	/**
	 * True when (cx,cy) lies in the character box: x to x+width across, and height centred on y.
	 * Like Rect.contains, the right and bottom edges are outside.
	 */
	public boolean contains(int cx, int cy)
	{
		// With y=100 and height 21, top is 90 and the box covers 90 to 110. Integer division
		// rounds an odd height's half down.
		int top = y - height/2;
		return cx >= x && cx < x+width && cy >= top && cy < top+height;
	}

	/**
	 * Copies every field of another caret. A null caret leaves this one unchanged.
	 */
	public void setCaret(Caret caret)
	{
		if(caret == null) return;
		x = caret.x; y = caret.y; width = caret.width; height = caret.height;
		index = caret.index; offset = caret.offset;
		offsetInChapter = caret.offsetInChapter;
		totalLength = caret.totalLength;
		isFirst = caret.isFirst;
		ch = caret.ch;
		// The rect is copied, so changing it on one caret leaves the other's alone.
		rect = caret.rect == null ? null : new Rect(caret.rect);
	}

	/**
	 * Moves the caret to the point being dragged; index and offset stay until the caret is fixed.
	 */
	public void setCaret(int x, int y)
	{
		// Every other field keeps its value.
		this.x = x;
		this.y = y;
	}
}
