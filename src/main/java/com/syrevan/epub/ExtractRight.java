/*
 * A Right with id 1 holding a count limit, a Lend, and per-kind flags for highlights, notes,
 * bookmarks, excerpts and screenshots.
 */
package com.syrevan.epub;

class ExtractRight extends Right
{
	public ExtractRight()
	{
		id = 1;
	}
	
	public int countMax = -1;
	public Lend lend = new Lend();
	
	public boolean allAvailable = true;
	public boolean highlightAvailable = false;
	public boolean noteAvailable = false;
	public boolean bookmarkAvailable = false;
	public boolean excerptAvailable = false;
	public boolean screenshotAvailable = false;
	
	public boolean supportsAllExtracts()
	{
		// True only when all five per-kind flags are set; allAvailable is not consulted, so its
		// default of true alone never makes this return true.
		if(highlightAvailable==false) return false;
		if(noteAvailable==false) return false;
		if(bookmarkAvailable==false) return false;
		if(excerptAvailable==false) return false;
		if(screenshotAvailable==false) return false;
		return true;			
	}
	public void excludeAllExtracts()
	{
		allAvailable  = false;
		highlightAvailable = false;
		noteAvailable = false;
		bookmarkAvailable = false;
		excerptAvailable = false;
		screenshotAvailable = false;
	}
	public void includeAllExtracts()
	{
		allAvailable  = true;
		highlightAvailable = true;
		noteAvailable = true;
		bookmarkAvailable = true;
		excerptAvailable = true;
		screenshotAvailable = true;
	}	

}
