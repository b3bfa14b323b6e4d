package com.syrevan.epub;

import java.io.InputStream;

/**
 * Supplies a book's files to the content server. The app hands one to a view; root is the
 * server's base directory and uri the requested path.
 */
public interface ContentListener {
	boolean isExists(String root, String uri);
	InputStream getInputStream(String root, String uri);
	long getLength(String root, String uri);
}
