/*
 * Tests ContentServer by starting it on a local port and sending raw HTTP requests over a plain
 * socket. It is tested serving files from inside a zipped book, from an unpacked folder, and
 * through custom listeners. Each test builds its content in a temporary folder, calls startWith,
 * and then reads whole responses, which the header and body helpers pick apart. The stop method
 * runs after each test to stop any server still running and reset the ports.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	static final String CHAPTER = "<html><body><p>Hello</p></body></html>";
	ContentServer server;
	int port;

	/**
	 * Arguments come in pairs: an entry name, then its content, written as UTF-8. An odd count
	 * fails at the missing content.
	 */
	static void zip(File file, String... namesAndContents) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
	}

	/** Sends one raw request and returns the whole response. */
	String request(String method, String uri, String... headers) throws Exception {
		// Responses are read until end of stream, so each request relies on the server closing the
		// connection after one response.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			StringBuilder sb = new StringBuilder(method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\n");
			for (String h : headers) sb.append(h).append("\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(sb.append("\r\n").toString().getBytes("UTF-8"));
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) bytes.write(b);
			return bytes.toString("UTF-8");
		}
	}

	static String header(String response, String name) {
		for (String line : response.split("\r\n")) {
			// An empty line ends the headers, so lines in the body are never matched.
			if (line.isEmpty()) break;
			// The match ignores case, and the value is everything after "name:", trimmed. A header
			// that is not found gives null.
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
		}
		return null;
	}

	static String body(String response) {
		// The body starts after the first blank line, which the response is assumed to contain.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	void startWith(ContentServer s) throws Exception {
		// Requests go to this port, so it must be the port that was passed to the server's
		// constructor.
		port = Setting.getPort0();
		server = s;
		server.start();
	}

	@After
	public void stop() {
		// A test that stops the server itself sets server to null so it is not stopped twice.
		if (server != null) server.stop();
		Setting.resetPorts();
	}

	@Test
	public void servesBookFilesFromAnEpubThroughSkyProviderUntilStopped() throws Exception {
		zip(new File(folder.getRoot(), "book.epub"), "OEBPS/ch1.xhtml", CHAPTER, "OEBPS/style.css", "p{color:red}");
		startWith(new ContentServer(Setting.getPort0(), null, folder.getRoot().getPath(), new SkyProvider(), null, true));

		String ok = request("GET", "/book.epub/OEBPS/ch1.xhtml");
		assertTrue(ok.startsWith("HTTP/1.0 200 OK"));
		assertEquals("application/xhtml+xml", header(ok, "Content-Type"));
		assertEquals(CHAPTER, body(ok));
		assertEquals("text/css", header(request("GET", "/book.epub/OEBPS/style.css"), "Content-Type"));

		String range = request("GET", "/book.epub/OEBPS/ch1.xhtml", "Range: bytes=6-11");
		assertTrue(range.startsWith("HTTP/1.0 206 Partial Content"));
		// CHAPTER is 38 characters long, so bytes 6 to 11 are exactly "<body>", and the total
		// after the slash is 38.
		assertEquals("bytes 6-11/" + CHAPTER.length(), header(range, "Content-Range"));
		assertEquals("<body>", body(range));
		String pastEnd = request("GET", "/book.epub/OEBPS/ch1.xhtml", "Range: bytes=6-100000");
		// An end past the content is clamped: 6-100000 becomes 6-37, with a length of 38 - 6 = 32.
		assertEquals("bytes 6-" + (CHAPTER.length() - 1) + "/" + CHAPTER.length(), header(pastEnd, "Content-Range"));
		assertEquals("" + (CHAPTER.length() - 6), header(pastEnd, "Content-Length"));
		assertEquals(CHAPTER.substring(6), body(pastEnd));

		String etag = header(ok, "ETag");
		// Sending back the ETag from the first response must give 304 instead of the content
		// again.
		assertTrue(request("GET", "/book.epub/OEBPS/ch1.xhtml", "If-None-Match: " + etag).startsWith("HTTP/1.0 304"));

		String head = request("HEAD", "/book.epub/OEBPS/ch1.xhtml");
		assertTrue(head.startsWith("HTTP/1.0 200 OK"));
		assertEquals("", body(head));

		assertTrue(request("GET", "/book.epub/OEBPS/none.xhtml").startsWith("HTTP/1.0 404"));
		assertTrue(request("GET", "/other.epub/OEBPS/ch1.xhtml").startsWith("HTTP/1.0 404"));
		// A path that climbs out of the book with ".." is refused with 403 rather than looked up.
		assertTrue(request("GET", "/book.epub/../secret.txt").startsWith("HTTP/1.0 403"));
		// A range that starts at 900, beyond the 38 bytes, cannot be satisfied.
		assertTrue(request("GET", "/book.epub/OEBPS/ch1.xhtml", "Range: bytes=900-").startsWith("HTTP/1.0 416"));

		server.stop();
		server = null;
		boolean refused = false;
		// After stop, connecting must fail; any exception counts as the port being closed.
		try (Socket socket = new Socket("127.0.0.1", port)) {
		} catch (Exception e) {
			refused = true;
		}
		assertTrue("stop closes the port", refused);
	}

	@Test
	public void servesAnUnpackedFolderAndStripsViewMarkers() throws Exception {
		File dir = new File(folder.getRoot(), "book.epub/OEBPS");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "ch1.xhtml"))) {
			out.write(CHAPTER.getBytes("UTF-8"));
		}
		startWith(new ContentServer(Setting.getPort0(), null, folder.getRoot().getPath(), new SkyProvider(), null));
		// The "-search" and "-normal" suffixes are removed from the file name, so both requests
		// get ch1.xhtml.
		assertEquals(CHAPTER, body(request("GET", "/book.epub/OEBPS/ch1-search.xhtml")));
		assertEquals(CHAPTER, body(request("GET", "/book.epub/OEBPS/ch1-normal.xhtml")));
	}

	@Test
	public void builtInAndIgnoredFilesComeFromTheConnectionListener() throws Exception {
		final StringBuilder requested = new StringBuilder();
		ConnectionListener listener = new ConnectionListener() {
			public void connectionRequested(String uri) { requested.append(uri).append(' '); }
			public String getBuiltInContent(String uri) { return uri.contains("blank.html") ? "<html>blänk</html>" : null; }
			public Book getBook() { return null; }
			public boolean isIgnored(String uri) { return uri.endsWith(".ttf"); }
		};
		ContentListener contentListener = new ContentListener() {
			public boolean isExists(String root, String uri) { return uri.endsWith(".ttf") || uri.endsWith("ch1.html"); }
			public InputStream getInputStream(String root, String uri) {
				return new ByteArrayInputStream((root + uri).getBytes());
			}
			public long getLength(String root, String uri) { return (root + uri).length(); }
		};
		startWith(new ContentServer(Setting.getPort0(), null, "/books", contentListener, listener, true));

		String blank = request("GET", "/blank.html");
		assertEquals("text/html", header(blank, "Content-Type"));
		assertEquals("<html>blänk</html>", body(blank));
		// The length counts bytes, not characters: the 18 characters include "ä", which is 2 bytes
		// in UTF-8, giving 19.
		assertEquals("19", header(blank, "Content-Length"));
		assertEquals(" INVALID CONTENT ", body(request("GET", "/a/fixedScript.js")));
		// The font exists according to isExists, but isIgnored makes the server answer with an
		// empty body.
		assertEquals("", body(request("GET", "/b/font.ttf")));
		// The listener's stream echoes root plus uri, which shows the configured root "/books" is
		// put in front of the request path.
		assertEquals("/books/b/ch1.html", body(request("GET", "/b/ch1.html")));
		assertTrue(request("GET", "/b/ch2.html").startsWith("HTTP/1.0 404"));
		assertTrue(requested.toString().contains("/b/ch1.html"));
	}
}
