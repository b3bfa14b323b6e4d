package com.syrevan.epub;

/**
 * One spine entry: a chapter of the book.
 */
public class ItemRef {
	/** The chapter's full http URL on the content server. */
	public String fullPath = "";
	/** The manifest href, as written in the package document. */
	public String href = "";
	/** The chapter's body text, once a view has extracted it; null until then. */
	public String text;
	/**
	 * True when the manifest item names a media overlay; mediaOverlayURL is meaningful only then.
	 */
	public boolean hasMediaOverlay;
	/** Full URL of the chapter's SMIL document when hasMediaOverlay. */
	String mediaOverlayURL = "";
}
