/*
 * A page rectangle in double coordinates for one highlight, with flags for deletion, notes and TTS
 * use; getRect truncates each edge to int, so left 10.9 becomes 10.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class HighlightRect
{
	double left, right, top, bottom;
	int pageIndex;
	Highlight highlight;
	boolean deleted;
	
	boolean isNote;
	boolean forTTS = false;
	
	public HighlightRect(){}
	public HighlightRect(double left, double top, double right, double bottom)
	{
		this.left=left; this.right=right; this.top=top; this.bottom=bottom;
		isNote  = false;
	}
	public HighlightRect(double left, double top, double right, double bottom, int pageIndex, Highlight highlight)
	{
		this.left=left; this.right=right; this.top=top; this.bottom=bottom;
		this.pageIndex = pageIndex;
		this.highlight = highlight;
		isNote = false;
	}
	/**
	 * Width and height are right-left and bottom-top, negative if the edges were given swapped.
	 */
	public double getWidth(){return right-left;}
	public double getHeight(){return bottom-top;}
	/**
	 * Needs a highlight set through the six-argument constructor, since it calls equals on
	 * this.highlight.
	 */
	public boolean hasHighlight(Highlight highlight)
	{
		if(this.highlight.equals(highlight)) return true;
		else return false;
	}
	public Rect getRect()
	{
		Rect rect = new Rect((int)left, (int)top, (int)right, (int)bottom);
		return rect;
	}
	
	public String toString()
	{
		String ret="";
		ret = "left "+left+" right "+right+" top "+top+" bottom "+bottom+ " pageIndex "+pageIndex;
		return ret;
	}
}
