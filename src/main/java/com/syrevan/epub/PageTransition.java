package com.syrevan.epub;

/**
 * How a page turn is shown.
 */
public enum PageTransition
{
	/**
	 * Curl draws on the captured first and last page bitmaps of the chapter views.
	 */
	None, Slide, Curl
}
