package com.syrevan.epub;

/**
 * One table-of-contents entry.
 */
public class NavPoint {
	/** Index of the target in the spine, or -1 when it is not a spine item. */
	public int chapterIndex = -1;
	/** The fragment after '#' in the target, or empty. */
	public String hashLocation = "";
	/** The entry's label. */
	public String text = "";
}
