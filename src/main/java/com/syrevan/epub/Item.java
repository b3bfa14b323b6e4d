package com.syrevan.epub;

/**
 * One manifest entry of the package document.
 */
public class Item {
	/**
	 * The item's manifest id; mediaOverlay holds another item's id, not an href.
	 */
	public String identifier = "";
	/** As written in the package document, relative to it. */
	public String href = "";
	public String properties = "";
	/** The id of the media-overlay (SMIL) item, or empty. */
	public String mediaOverlay = "";
}
