package com.syrevan.epub;

import java.util.ArrayList;

/**
 * A list of highlights, as the app returns them for a chapter.
 */
public class Highlights
{
	ArrayList<Highlight> highlights = new ArrayList<Highlight>();

	public void addHighlight(Highlight highlight)
	{
		// Null and duplicate entries are kept as given.
		highlights.add(highlight);
	}
	public Highlight getHighlight(int index)
	{
		// Throws IndexOutOfBoundsException outside 0 to getSize()-1.
		return highlights.get(index);
	}
	public int getSize()
	{
		return highlights.size();
	}
}
