/*
 * Names the loading stages of a web view, from none through paginated.
 */
package com.syrevan.epub;

enum SkyWebViewState {
	NONE ,
	CONTENTLOADED,
	ENGINELOADED,
	BLANKAPPENDED,
	PAGINATED;
}
