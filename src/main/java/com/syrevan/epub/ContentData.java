package com.syrevan.epub;

import java.io.InputStream;

/**
 * One file handed to the content server: its body and its length in bytes.
 */
public class ContentData {
	public InputStream inputStream;
	/**
	 * Should equal the number of bytes inputStream yields.
	 */
	public long contentLength;
}
