/*
 * Checks that SkyBookView opens a pre-paginated EPUB and reports its first page. writeFixedBook
 * builds the book as a zip through put, and the test then hosts the view through TestBooks. The
 * test advances looper time and plays the WebView's part: it finishes the page load and sends the
 * script's ready message. It then checks the served container page and script, and the single
 * page-moved event. tearDown runs after each test so the next one starts with the view detached
 * and Setting.resetPorts called.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SkyBookViewTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so the book file never
     * outlives its test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept in a field so tearDown can reach it; it stays null if a test fails before creating it,
     * and tearDown checks for that.
     */
    SkyBookView view;

    @After
    public void tearDown() {
        // Detaching the view stops its servers and frees the ports.
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        Setting.resetPorts();
    }

    /** Page i (from 1) of the fixed-layout book: 600 x 800 by its viewport. */
    static String page(int i) {
        // The viewport gives the 600 x 800 page size that the test expects to see as the book's
        // fixedWidth of 600.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + "<meta name=\"viewport\" content=\"width=600, height=800\"/><title>Page " + i + "</title></head>"
                + "<body><p>Page " + i + "</p></body></html>";
    }

    /** Writes file, a pre-paginated EPUB 3 book of the given number of pages with a nav document. */
    static void writeFixedBook(File file, int pages) throws Exception {
        // The manifest starts with the nav item, and each loop pass adds one page item, one
        // itemref and one toc link. With pages = 4 that gives 5 manifest items and 4 spine
        // entries, matching the spine size checked later.
        StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>");
        StringBuilder spine = new StringBuilder();
        StringBuilder toc = new StringBuilder();
        for (int i = 1; i <= pages; i++) {
            manifest.append("<item id=\"p" + i + "\" href=\"page" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"p" + i + "\"/>");
            toc.append("<li><a href=\"page" + i + ".xhtml\">Page " + i + "</a></li>");
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // mimetype is written as the first entry, as the EPUB container format requires.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The rendition:layout value pre-paginated is what marks this book as fixed layout
            // rather than reflowable.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">fixed-book</dc:identifier>"
                    + "<dc:title>Pictures</dc:title><dc:language>en</dc:language>"
                    + "<meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                    + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                    + "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>");
            for (int i = 1; i <= pages; i++) put(zip, "OEBPS/page" + i + ".xhtml", page(i));
        }
    }

    /**
     * Entries are never closed explicitly: each putNextEntry closes the previous entry, and
     * closing the stream closes the last one.
     */
    static void put(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes("UTF-8"));
    }

    @Test
    public void opensAFixedLayoutBookAndShowsTheFirstPage() throws Exception {
        writeFixedBook(new File(folder.getRoot(), "book.epub"), 4);
        final ArrayList<PageInformation> moved = new ArrayList<>();
        Activity activity = TestBooks.activity();
        view = new SkyBookView(activity);
        view.setBookPath(folder.getRoot().getPath() + "/book.epub");
        view.setContentProvider(new SkyProvider());
        view.setPageMovedListener(new PageMovedListener() {
            public void onPageMoved(PageInformation pi) { moved.add(pi); }
            public void onChapterLoaded(int chapterIndex) { }
            public void onFailedToMove(boolean isFirstPage) { }
        });

        // The layout starts the servers and reads the book; half a second later the container page loads.
        TestBooks.show(activity, view);
        // The spine and fixedWidth are already set once layout has run, before any looper time
        // passes.
        assertEquals(4, view.getBook().spine.size());
        assertEquals(600, view.getBook().fixedWidth);
        // 600 ms covers the half-second delay before the container page is loaded.
        TestBooks.idleFor(600);
        String base = "http://localhost:" + Setting.getPort0() + "/";
        assertEquals(base + "blank.html", shadowOf(view.webView).getLastLoadedUrl());

        // The container page loads and the page script reports that it is ready.
        TestBooks.finishLoading(view.webView);
        // This is the message the page script sends once it is ready; the following 2000 ms lets
        // the view's follow-up work run.
        TestBooks.navigate(view.webView, "systemevent:initialized");
        TestBooks.idleFor(2000);

        // fetch goes over real HTTP to the view's server on port0, so these checks see exactly
        // what the WebView would be served.
        String blank = TestBooks.fetch(base + "blank.html");
        assertTrue(blank.contains("function loadContentToLeftFrame(divIndex,leftSrc)"));
        assertTrue(blank.contains("<div id='LeftPage0'"));
        assertEquals(PageScriptProvider.getScript(), TestBooks.fetch(base + "book.epub/OEBPS/fixedScript.js"));
        assertTrue(view.initialized);

        // The four pages written show up as numberOfPagesInChapter 4, and the first page reported
        // is index 0.
        assertEquals(1, moved.size());
        assertEquals(0, moved.get(0).pageIndex);
        assertEquals(4, moved.get(0).numberOfPagesInChapter);
    }
}
