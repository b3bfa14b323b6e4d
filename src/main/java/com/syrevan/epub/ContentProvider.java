package com.syrevan.epub;

/**
 * Supplies a book's files to the content server as ContentData; SkyProvider is the library's own.
 */
public interface ContentProvider {
	boolean isExists(String root, String uri);
	ContentData getContentData(String root, String uri);
}
