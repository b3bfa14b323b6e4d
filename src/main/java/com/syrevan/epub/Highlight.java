package com.syrevan.epub;

/**
 * A marked range of text in a chapter, from (startIndex,startOffset) to (endIndex,endOffset), both
 * ends inclusive.
 */
public class Highlight
{
	public int bookCode;
	public int chapterIndex;
	public int startIndex, startOffset, endIndex, endOffset;
	public int color;
	public int style;
	public int pageIndex;
	public String text;
	public String note;
	public boolean isNote;
	public boolean isTemporary;
	public boolean forSearch;
	public double pagePositionInChapter, pagePositionInBook;

	/**
	 * Two highlights are equal when they mark the same range of the same chapter. Colour, note and
	 * the other fields can change on a highlight without changing which one it is.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof Highlight)) return false;
		Highlight h = (Highlight)o;
		// bookCode is not compared, so the same range in another book counts as equal.
		return chapterIndex == h.chapterIndex && startIndex == h.startIndex && startOffset == h.startOffset
				&& endIndex == h.endIndex && endOffset == h.endOffset;
	}

	@Override
	public int hashCode()
	{
		// Uses exactly the fields equals compares, so equal highlights hash alike and a colour
		// change keeps a highlight's place in a hash set.
		int r = chapterIndex;
		r = 31*r + startIndex;
		r = 31*r + startOffset;
		r = 31*r + endIndex;
		r = 31*r + endOffset;
		return r;
	}
}
