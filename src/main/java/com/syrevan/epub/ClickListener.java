package com.syrevan.epub;

/**
 * Taps on the page and on links and media in it; x and y are view coordinates.
 */
public interface ClickListener
{
	void onClick(int x, int y);
	void onImageClicked(int x, int y, String src);
	void onVideoClicked(int x, int y, String src);
	void onAudioClicked(int x, int y, String src);
	void onIFrameClicked(int x, int y, String src);
	void onLinkClicked(int x, int y, String href);
	void onLinkForLinearNoClicked(int x, int y, String href);
	/** Returning true keeps the view from following the link. */
	boolean ignoreLink(int x, int y, String href);
}
