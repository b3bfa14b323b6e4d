/*
 * Plain record of layout and page count; equals and hashCode read the same eleven fields and leave
 * numberOfPagesInChapter out, so a record built for a layout finds a stored one in a hash map or
 * set.
 */
package com.syrevan.epub;

/**
 * The page count of one chapter under one layout. The layout fields are the key: two records with
 * the same key are equal whatever their numberOfPagesInChapter.
 */
public class PagingInformation
{
	public int bookCode;
	public int chapterIndex;
	/**
	 * The value looked up by the other fields, and the one field equals and hashCode ignore.
	 */
	public int numberOfPagesInChapter;
	public String fontName;
	public int fontSize;
	public int lineSpacing;
	public int width, height;
	public double verticalGapRatio, horizontalGapRatio;
	public boolean isPortrait;
	public boolean isDoublePagedForLandscape;

	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof PagingInformation)) return false;
		PagingInformation p = (PagingInformation)o;
		// fontName may be null on either side; the gap ratios compare with Double.compare, so NaN
		// equals NaN while 0.0 and -0.0 differ.
		return bookCode == p.bookCode && chapterIndex == p.chapterIndex
				&& (fontName == null ? p.fontName == null : fontName.equals(p.fontName))
				&& fontSize == p.fontSize && lineSpacing == p.lineSpacing
				&& width == p.width && height == p.height
				&& Double.compare(verticalGapRatio, p.verticalGapRatio) == 0
				&& Double.compare(horizontalGapRatio, p.horizontalGapRatio) == 0
				&& isPortrait == p.isPortrait && isDoublePagedForLandscape == p.isDoublePagedForLandscape;
	}

	@Override
	public int hashCode()
	{
		// Folds the same fields that equals reads, multiplying by 31 at each step; int overflow
		// just wraps.
		int r = bookCode;
		r = 31*r + chapterIndex;
		r = 31*r + (fontName == null ? 0 : fontName.hashCode());
		r = 31*r + fontSize;
		r = 31*r + lineSpacing;
		r = 31*r + width;
		r = 31*r + height;
		// Double's hashCode agrees with Double.compare's equality, so hashCode stays consistent
		// with equals for the ratios.
		r = 31*r + Double.valueOf(verticalGapRatio).hashCode();
		r = 31*r + Double.valueOf(horizontalGapRatio).hashCode();
		r = 31*r + (isPortrait ? 1 : 0);
		r = 31*r + (isDoublePagedForLandscape ? 1 : 0);
		return r;
	}
}
