package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application Context that Book is built with.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	ContentServer server;
	int port;

	static final String CONTAINER = "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
			+ "<rootfiles><rootfile full-path=\"%s\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
	static final String OPF = "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"%s\">"
			+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">%s</metadata><manifest>%s</manifest>%s</package>";

	@Before
	public void startServer() throws Exception {
		// A throwaway ServerSocket on port 0 picks a free port; it is closed so that ContentServer
		// can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The root is the temporary folder, so the zip that parse writes is the first path segment
		// SkyProvider resolves.
		server = new ContentServer(port, null, folder.getRoot().getPath(), new SkyProvider(), null);
		server.start();
	}

	@After
	public void stopServer() {
		// Each test gets its own server and port, stopped here.
		server.stop();
	}

	/** Writes the zip fileName (entries given as name, content, name, content…) and parses it. */
	Book parse(String fileName, String... namesAndContents) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.newFile(fileName)))) {
			// namesAndContents must alternate name and content; an odd count makes the last
			// namesAndContents[i + 1] throw ArrayIndexOutOfBoundsException.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
		Book book = new Book(RuntimeEnvironment.getApplication(), false);
		book.fileName = fileName;
		book.baseDirectory = folder.getRoot().getPath();
		// parseXML reads the package through the server on port, which is why the server is
		// started before any parse.
		book.parseXML(port);
		return book;
	}

	@Test
	public void readsAnEpub3BookThroughTheServer() throws Exception {
		Book book = parse("three.epub",
				"META-INF/container.xml", String.format(CONTAINER, "OEBPS/content.opf"),
				"OEBPS/content.opf", String.format(OPF, "3.0",
						"<dc:title>Three Tales</dc:title><dc:language>en</dc:language>",
						"<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
						+ "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s1\"/>"
						+ "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"s1\" href=\"smil/ch1.smil\" media-type=\"application/smil+xml\"/>"
						+ "<item id=\"img\" href=\"images/cover.jpg\" media-type=\"image/jpeg\" properties=\"cover-image\"/>",
						"<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>"),
				"OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
						+ "<nav epub:type=\"landmarks\"><ol><li><a href=\"text/ch2.xhtml\">Landmark</a></li></ol></nav>"
						+ "<nav epub:type=\"toc\"><ol><li><a href=\"text/ch1.xhtml\">One</a>"
						+ "<ol><li><a href=\"text/ch1.xhtml#s2\">One,\n part two</a></li></ol></li>"
						+ "<li><a href=\"text/ch2.xhtml\">Two</a></li></ol></nav></body></html>",
				"OEBPS/smil/ch1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\">"
						+ "<body><seq epub:textref=\"../text/ch1.xhtml\" epub:type=\"chapter\">"
						+ "<par id=\"p1\"><text id=\"t1\" src=\"../text/ch1.xhtml#w1\"/>"
						+ "<audio src=\"../audio/ch1.mp3\" clipBegin=\"0:00:01.500\" clipEnd=\"2.25s\"/></par>"
						+ "<par id=\"p2\"><text id=\"t2\" src=\"../text/ch1.xhtml#w2\"/>"
						+ "<audio src=\"../audio/ch1.mp3\" clipBegin=\"2.25s\" clipEnd=\"0:01:02\"/></par>"
						+ "<par id=\"p3\"><text id=\"t3\" src=\"../text/ch1.xhtml#w3\"/>"
						+ "<audio src=\"../audio/ch1.mp3\" clipBegin=\"01:02\" clipEnd=\"63750ms\"/></par></seq></body></smil>");
		// The package sits in OEBPS, so opfDir and every manifest href resolve under the served
		// OEBPS folder.
		String base = "http://localhost:" + port + "/three.epub/OEBPS";

		assertEquals("Three Tales", book.title);
		assertEquals("en", book.language);
		assertEquals(base, book.opfDir);
		assertEquals(2, book.spine.size());
		// Each fullPath is opfDir plus "/" plus the manifest href, while href itself stays
		// relative.
		assertEquals(base + "/text/ch1.xhtml", book.spine.get(0).fullPath);
		assertEquals(base + "/text/ch2.xhtml", book.spine.get(1).fullPath);
		assertEquals("text/ch2.xhtml", book.spine.get(1).href);
		// Only c1 names a media-overlay item in the manifest.
		assertTrue(book.spine.get(0).hasMediaOverlay);
		assertFalse(book.spine.get(1).hasMediaOverlay);
		assertFalse(book.isRTL);

		// The landmarks nav is ignored; the toc nav gives 3 entries with the nested one flattened
		// between its parent and "Two".
		assertEquals(3, book.navMap.getSize());
		assertNavPoint(book.navMap.getNavPoint(0), 0, "", "One");
		// The newline and the space after it collapse to one space; the fragment after '#' becomes
		// hashLocation while the part before it picks chapter 0.
		assertNavPoint(book.navMap.getNavPoint(1), 0, "s2", "One, part two");
		assertNavPoint(book.navMap.getNavPoint(2), 1, "", "Two");
		assertEquals("One", book.getChapterTitle(0));
		assertEquals("Two", book.getChapterTitle(1));
		// The cover comes from the item whose properties are cover-image, resolved like a spine
		// href.
		assertEquals(base + "/images/cover.jpg", book.getCoverURL());

		// The overlay body wraps one seq for the chapter; getParallels flattens it to the par
		// leaves in document order.
		Sequence body = book.parseMediaOverlay(book.spine.get(0));
		Sequence chapter = (Sequence) body.get(0);
		assertEquals("../text/ch1.xhtml", chapter.textReference);
		ArrayList<Parallel> pars = body.getParallels();
		assertEquals(3, pars.size());
		assertEquals("t1", pars.get(0).text.identifier);
		assertEquals("../text/ch1.xhtml#w1", pars.get(0).text.source);
		// hash is the fragment of the text src; the audio src is resolved against the SMIL file's
		// folder, so ../audio from OEBPS/smil becomes OEBPS/audio.
		assertEquals("w1", pars.get(0).hash);
		assertEquals(base + "/audio/ch1.mp3", pars.get(0).audio.fullPath);
		// The full clock 0:00:01.500 is 1.5 s = 1500 ms; the timecount 2.25s is 2250 ms.
		assertEquals(1500, pars.get(0).audio.msBegin);
		assertEquals(2250, pars.get(0).audio.msEnd);
		assertEquals("t2", pars.get(1).text.identifier);
		// parallelIndex counts pars from 0 across the body.
		assertEquals(1, pars.get(1).parallelIndex);
		assertEquals(2250, pars.get(1).audio.msBegin);
		// 0:01:02 is 62 s = 62000 ms, the same instant as the next clip's begin.
		assertEquals(62000, pars.get(1).audio.msEnd);
		// Partial clock (minutes and seconds) and a millisecond count.
		assertEquals(62000, pars.get(2).audio.msBegin);
		assertEquals(63750, pars.get(2).audio.msEnd);
		// Neighbouring pars differ in identifier and clip, so isEqual is false.
		assertFalse(pars.get(1).isEqual(pars.get(0)));
	}

	@Test
	public void readsNcxLinearNoRtlAndRejectsAMalformedPackage() throws Exception {
		Book book = parse("two.epub",
				"META-INF/container.xml", String.format(CONTAINER, "content.opf"),
				"content.opf", String.format(OPF, "2.0",
						"<dc:title>Two</dc:title><dc:language>ja</dc:language>"
						+ "<meta name=\"cover\" content=\"cov\"/><meta name=\"Sigil version\" content=\"0.9.0\"/>",
						"<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "<item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"notes\" href=\"notes.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"cov\" href=\"cover.png\" media-type=\"image/png\"/>",
						"<spine toc=\"ncx\" page-progression-direction=\"rtl\"><itemref idref=\"a\"/>"
						+ "<itemref idref=\"notes\" linear=\"no\"/><itemref idref=\"b\"/></spine>"),
				"toc.ncx", "<?xml version=\"1.0\"?><!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" "
						+ "\"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">"
						+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
						+ "<navPoint id=\"n1\"><navLabel><text>A</text></navLabel><content src=\"a.xhtml\"/>"
						+ "<navPoint id=\"n2\"><navLabel><text>B part</text></navLabel><content src=\"b.xhtml#x\"/></navPoint>"
						+ "</navPoint></navMap></ncx>");
		// content.opf is at the zip root, so opfDir is the book's own segment with no subfolder.
		String base = "http://localhost:" + port + "/two.epub";

		assertEquals(base, book.opfDir);
		assertEquals(2, book.spine.size());
		assertEquals(base + "/a.xhtml", book.spine.get(0).fullPath);
		assertEquals(base + "/b.xhtml", book.spine.get(1).fullPath);
		// The linear="no" item is kept out of spine and listed in spineForLinearNo, so b.xhtml is
		// spine index 1, not 2.
		assertEquals(1, book.spineForLinearNo.size());
		assertEquals(base + "/notes.xhtml", book.spineForLinearNo.get(0).fullPath);
		assertEquals(2, book.navMap.getSize());
		assertNavPoint(book.navMap.getNavPoint(0), 0, "", "A");
		// The nested navPoint follows its parent, and its index 1 counts in the linear-only spine.
		assertNavPoint(book.navMap.getNavPoint(1), 1, "x", "B part");
		assertEquals("B part", book.getChapterTitle(1));
		// The EPUB 2 cover comes from meta name="cover", whose content is the manifest id cov.
		assertEquals(base + "/cover.png", book.getCoverURL());
		assertTrue(book.isRTL);
		// With language ja and an rtl spine, the book is expected to report both isRTL and
		// isVerticalWriting.
		assertTrue(book.isVerticalWriting);
		// Set by the meta named "Sigil version".
		assertTrue(book.isSigil);

		// A package cut off inside metadata is malformed XML, so parse must throw rather than
		// return a partial Book.
		assertThrows(Exception.class, () -> parse("bad.epub",
				"META-INF/container.xml", String.format(CONTAINER, "content.opf"),
				"content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata>"));
	}

	/**
	 * Expected values go first, as JUnit's assertEquals reports them.
	 */
	static void assertNavPoint(NavPoint np, int chapterIndex, String hash, String text) {
		assertEquals(chapterIndex, np.chapterIndex);
		assertEquals(hash, np.hashLocation);
		assertEquals(text, np.text);
	}
}
