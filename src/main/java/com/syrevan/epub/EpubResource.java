package com.syrevan.epub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Holds one resource served by the owning content server: its status, MIME type, body stream and
 * extra response headers.
 */
class EpubResource {
	final ContentServer owner;
	String status;
	String mimeType;
	InputStream stream;
	Properties header;

	EpubResource(ContentServer o, String status, String mimeType,
			InputStream is) {
		owner = o;
		header = new Properties();
		this.status = status;
		this.mimeType = mimeType;
		stream = is;
	}

	EpubResource(ContentServer o, String status, String mimeType, String string) {
		owner = o;
		this.header = new Properties();
		this.status = status;
		this.mimeType = mimeType;
		try {
			// Strings are always served as UTF-8 bytes; the stream stays null only if UTF-8 were
			// unsupported.
			this.stream = new ByteArrayInputStream(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	final void addHeader(String key, String value) {
		header.put(key, value);
	}
}
