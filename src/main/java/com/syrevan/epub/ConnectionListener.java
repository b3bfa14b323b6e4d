package com.syrevan.epub;

/**
 * The view's side of the content server: it watches requests, supplies built-in files and drops
 * the files it does not want served.
 */
interface ConnectionListener {
	void connectionRequested(String uri);
	String getBuiltInContent(String uri);
	Book getBook();
	boolean isIgnored(String uri);
}
