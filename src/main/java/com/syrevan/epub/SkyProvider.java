/*
 * Maps a request path to bytes: the first segment names a file or folder under root, the rest
 * names the entry inside it, and the whole entry is read into memory and returned as ContentData
 * with its length. Any missing book, missing entry or read error yields null, and isExists relies
 * on that by fetching the data and discarding it.
 */
package com.syrevan.epub;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The library's own ContentProvider. The first segment of a request path names the book under the
 * server's root: an .epub file (a zip) whose entries are served, or an unpacked folder.
 */
public class SkyProvider implements ContentProvider {
	Context context;
	Book book;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public boolean isExists(String root, String uri) {
		return getContentData(root, uri) != null;
	}

	public ContentData getContentData(String root, String uri) {
		String path = uri.startsWith("/") ? uri.substring(1) : uri;
		int slash = path.indexOf('/');
		// No book segment: e.g. "three.epub" (slash -1) or "//x" (slash 0 after stripping one '/')
		// gives null.
		if (slash <= 0) return null;
		File bookFile = new File(root, path.substring(0, slash));
		String entryName = path.substring(slash + 1);
		try {
			byte[] data;
			if (bookFile.isDirectory()) {
				File file = new File(bookFile, entryName);
				if (!file.isFile()) return null;
				data = readAll(new FileInputStream(file));
			} else if (bookFile.isFile()) {
				// The zip is opened per request and closed before returning, so the entry is
				// copied out while the ZipFile is still open.
				try (ZipFile zip = new ZipFile(bookFile)) {
					ZipEntry entry = zip.getEntry(entryName);
					if (entry == null || entry.isDirectory()) return null;
					data = readAll(zip.getInputStream(entry));
				}
			} else {
				return null;
			}
			ContentData cd = new ContentData();
			cd.inputStream = new ByteArrayInputStream(data);
			// The length is exact because the entry was buffered whole.
			cd.contentLength = data.length;
			return cd;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream is) throws Exception {
		// Closes the stream it is given, so callers hand it over and must not reuse it.
		try (InputStream in = is) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			return out.toByteArray();
		}
	}
}
