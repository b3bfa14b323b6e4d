/*
 * Exercises a fixed-layout SkyBookView over generated pre-paginated books, with the test class
 * itself registered as each listener a test needs. Each callback appends one formatted line to
 * events, and tests assert by position, often through await, which waits for the nth line. The
 * ScriptLog shadow gives every WebView scale 1, the frame its parent lays it out in, and a log of
 * each evaluated script, so tests can check what Java sent to a page. open builds the view, runs a
 * per-test setup before layout, finishes the first page's load, and requires exactly one event.
 * tearDown detaches the view and resets Setting's ports.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The fixed-layout view's jobs after opening, from the app's calls or touches to what the listeners hear. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SkyBookViewJobsTest.ScriptLog.class)
public class SkyBookViewJobsTest implements PageMovedListener, SearchListener, StateListener, SelectionListener, HighlightListener,
        CacheListener, MediaOverlayListener {
    /** The host's part: a WebView at scale 1 (Robolectric's is 0) that keeps every script Java evaluates. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * One log per shadow, so each WebView keeps its own scripts; scripts() reads them.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected float getScale() { return 1f; }

        /** A WebView takes the frame its parent lays it out in (Robolectric's stays 0 x 0). */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Sets the real view's bounds so getWidth and getHeight report the laid-out size;
            // always reports the frame as changed.
            realView.setLeft(left);
            realView.setTop(top);
            realView.setRight(right);
            realView.setBottom(bottom);
            return true;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Logged before delegating; the superclass still records the last script and callback
            // that shadowOf(...).getLastEvaluatedJavascript reads.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SkyBookView view;
    final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // Only a view still attached is removed, since open may have failed before showing it.
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        Setting.resetPorts();
    }

    /**
     * Locale.US keeps the decimal point a dot; position is rounded to two places, e.g. page 1 of 3
     * prints 0.33.
     */
    public void onPageMoved(PageInformation pi) { events.add(String.format(Locale.US, "moved %d %d %.2f", pi.chapterIndex, pi.pageIndex, pi.pagePositionInBook)); }
    public void onChapterLoaded(int chapterIndex) { }
    /**
     * Prints the flag as passed: curlToRight on the last page gives "failed true", curlToLeft on
     * the first gives "failed false".
     */
    public void onFailedToMove(boolean next) { events.add("failed " + next); }

    /**
     * numberOfSearched is the running total, so a chapter's second hit ends in 2.
     */
    public void onKeySearched(SearchResult r) { events.add("hit " + r.chapterIndex + " " + r.startOffset + " " + r.endOffset + " " + r.text + " " + r.numberOfSearched); }
    public void onSearchFinishedForChapter(SearchResult r) { events.add("searched " + r.chapterIndex + " " + r.numberOfSearched); }
    public void onSearchFinished(SearchResult r) { events.add("search finished " + r.numberOfSearched); }
    public void onStateChanged(State state) { events.add("state " + state); }

    /**
     * The app's store: onHighlightInserted appends to it and getHighlightsForChapter filters it.
     */
    final Highlights highlights = new Highlights();
    /**
     * Colour is printed as ARGB hex, e.g. Color.RED gives ffff0000.
     */
    String describe(Highlight h) { return h.chapterIndex + " " + h.startOffset + " " + h.endOffset + " " + Integer.toHexString(h.color) + " " + h.isNote + " " + h.text; }
    public void selectionStarted(Highlight h, Rect start, Rect end) { events.add("selection started " + describe(h)); }
    public void selectionChanged(Highlight h, Rect start, Rect end) { }
    public void selectionEnded(Highlight h, Rect start, Rect end) { events.add("selection ended " + describe(h)); }
    public void selectionCancelled() { }
    /**
     * A new list on each call, holding only the stored highlights whose chapterIndex matches.
     */
    public Highlights getHighlightsForChapter(int chapterIndex) {
        Highlights inChapter = new Highlights();
        for (int i = 0; i < highlights.getSize(); i++) if (highlights.getHighlight(i).chapterIndex == chapterIndex) inChapter.addHighlight(highlights.getHighlight(i));
        return inChapter;
    }
    /**
     * Storing the inserted highlight lets the test fetch it afterwards and pass it back to change
     * or delete it.
     */
    public void onHighlightInserted(Highlight h) { events.add("inserted " + describe(h)); highlights.addHighlight(h); }
    public void onHighlightUpdated(Highlight h) { events.add("updated " + describe(h)); }
    public void onHighlightDeleted(Highlight h) { events.add("deleted " + describe(h)); }
    public void onHighlightHit(Highlight h, int x, int y, Rect start, Rect end) { events.add("hit " + describe(h)); }
    public void onNoteIconHit(Highlight h) { }
    public Rect getNoteIconRect(int color, int style) { return null; }
    public Bitmap getNoteIconBitmapForColor(int color, int style) { return null; }
    public void onDrawHighlightRect(Canvas canvas, Highlight h, Rect rect) { }
    public void onDrawCaret(Canvas canvas, Caret caret) { }

    /**
     * The image the app keeps for page 0; only that page has one.
     */
    final Bitmap kept = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
    public void onCached(int pageIndex, Bitmap bitmap, double progress) { events.add(String.format(Locale.US, "cached %d %dx%d %.1f", pageIndex, bitmap.getWidth(), bitmap.getHeight(), progress)); }
    public void onCachingStarted(int pages) { events.add("caching started " + pages); }
    public void onCachingFinished(int pagesLeft) { events.add("caching finished " + pagesLeft); }
    /**
     * With page 0 kept, a 3-page book leaves 2 pages to cache.
     */
    public boolean cacheExist(int pageIndex) { return pageIndex == 0; }
    /**
     * Each request is logged, so the curl test can see the view ask for page 0's image.
     */
    public Bitmap getCachedBitmap(int pageIndex) { events.add("bitmap asked " + pageIndex); return pageIndex == 0 ? kept : null; }

    /**
     * identifier is the par's id and hash the text's anchor, e.g. "started a w1".
     */
    public void onParallelStarted(Parallel p) { events.add("started " + p.identifier + " " + p.hash); }
    public void onParallelEnded(Parallel p) { events.add("ended " + p.identifier); }
    public void onParallelsEnded() { events.add("all ended"); }
    public void onSynthesisToFileRequested(SkyUtterance utterance) { }

    /** Writes a pre-paginated book of the given pages; with overlay, page 1 has a SMIL overlay of two clips of audio/a.mp3. */
    void writeBook(int pages, boolean overlay) throws Exception {
        // Manifest, spine and table of contents are built in one loop, so item pN, its itemref and
        // the "Page N" entry always line up with pageN.xhtml.
        StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>");
        StringBuilder spine = new StringBuilder(), toc = new StringBuilder();
        for (int i = 1; i <= pages; i++) {
            manifest.append("<item id=\"p" + i + "\" href=\"page" + i + ".xhtml\" media-type=\"application/xhtml+xml\""
                    + (overlay && i == 1 ? " media-overlay=\"s1\"" : "") + "/>");
            spine.append("<itemref idref=\"p" + i + "\"/>");
            toc.append("<li><a href=\"page" + i + ".xhtml\">Page " + i + "</a></li>");
        }
        // The SMIL item is added only with an overlay, since no other file references it.
        if (overlay) manifest.append("<item id=\"s1\" href=\"smil/p1.smil\" media-type=\"application/smil+xml\"/>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "book.epub")))) {
            SkyBookViewTest.put(zip, "mimetype", "application/epub+zip");
            SkyBookViewTest.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The rendition:layout meta value pre-paginated marks the book as fixed layout.
            SkyBookViewTest.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">fixed</dc:identifier><dc:title>Pictures</dc:title>"
                    + "<dc:language>en</dc:language><meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                    + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
            SkyBookViewTest.put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                    + "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>");
            for (int i = 1; i <= pages; i++) SkyBookViewTest.put(zip, "OEBPS/page" + i + ".xhtml", SkyBookViewTest.page(i));
            // Two pars, a on #w1 and b on #w2, take consecutive one-second clips of the same audio
            // file.
            if (overlay) SkyBookViewTest.put(zip, "OEBPS/smil/p1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
                    + "<par id=\"a\"><text src=\"../page1.xhtml#w1\"/><audio src=\"../audio/a.mp3\" clipBegin=\"0s\" clipEnd=\"1s\"/></par>"
                    + "<par id=\"b\"><text src=\"../page1.xhtml#w2\"/><audio src=\"../audio/a.mp3\" clipBegin=\"1s\" clipEnd=\"2s\"/></par></seq></body></smil>");
        }
    }

    /** Opens folder/book.epub in a new view (set up by setup before the layout) and waits for its first page. */
    void open(java.util.function.Consumer<SkyBookView> setup) throws Exception {
        Activity activity = TestBooks.activity();
        view = new SkyBookView(activity);
        view.setBookPath(folder.getRoot().getPath() + "/book.epub");
        // Book content is read through a SkyProvider.
        view.setContentProvider(new SkyProvider());
        view.setPageMovedListener(this);
        // The setup runs before the view is shown, so transitions and listeners are in place when
        // the first page loads.
        setup.accept(view);
        TestBooks.show(activity, view);
        // The looper clock is advanced before and after finishing the load, so what the view posts
        // around loading its first page gets to run.
        TestBooks.idleFor(600);
        TestBooks.finishLoading(view.webView);
        TestBooks.idleFor(2000);
        assertTrue(view.initialized);
        // Only the first page's move may have been heard by now.
        assertEquals(1, events.size());
    }

    /** Waits until the listeners heard n events in all; returns the last. */
    String await(int n) throws InterruptedException {
        // The event list is the failure message, so a timeout shows everything heard; n counts
        // from 1.
        assertTrue(events.toString(), TestBooks.waitUntil(() -> events.size() >= n, 5000));
        return events.get(n - 1);
    }

    List<String> scripts(WebView webView) {
        // Shadow.extract yields the ScriptLog registered for that WebView.
        return ((ScriptLog) Shadow.extract(webView)).scripts;
    }

    void touch(ViewGroup target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        // Recycled once dispatched, since the event is not used again.
        event.recycle();
    }

    @Test
    public void turnsSinglePagesByCallSwipeAndEdgeTap() throws Exception {
        writeBook(3, false);
        // No transition; the first move is reported at position 0.00.
        open(v -> v.setPageTransition(PageTransition.None));
        assertEquals("moved 0 0 0.00", events.get(0));

        view.curlToLeft();
        assertEquals("failed false", await(2));

        // One page forward in three: chapter 1 at position 0.33.
        view.curlToRight();
        assertEquals("moved 1 1 0.33", await(3));

        // A swipe goes to the WebView itself: Robolectric's WebView.onTouchEvent (its provider) consumes
        // no press, so the parent would not hand it the rest of the gesture.
        int w = view.getWidth(), h = view.getHeight();
        // The finger goes down at 60% of the width and up at 40%, a leftward drag, and the view
        // turns forward to page 2.
        touch(view.webView, MotionEvent.ACTION_DOWN, w * 0.6f, h / 2f);
        touch(view.webView, MotionEvent.ACTION_UP, w * 0.4f, h / 2f);
        assertEquals("moved 2 2 0.67", await(4));

        view.curlToRight();
        assertEquals("failed true", await(5));

        // A tap at 10% of the width, on the view itself, turns back one page.
        touch(view, MotionEvent.ACTION_DOWN, w * 0.1f, h / 2f);
        touch(view, MotionEvent.ACTION_UP, w * 0.1f, h / 2f);
        assertEquals("moved 1 1 0.33", await(6));
    }

    @Test
    public void turnsSpreadsByCurlAndSlide() throws Exception {
        // The landscape qualifier gives a wide screen, where the view shows two-page spreads.
        RuntimeEnvironment.setQualifiers("+land");
        writeBook(5, false);
        open(v -> {
            v.setPageTransition(PageTransition.Curl, true);
            v.setWeightedLoadThresholForTransiton(100);
        });
        assertTrue(view.isDoublePaged());
        // The first spread is reported as chapter -1, page 0 at 0.00.
        assertEquals("moved -1 0 0.00", events.get(0));

        // Each curl runs on the curl view; its end turns the spread and lets the next curl start.
        view.curlToRight();
        // The second call comes while the first curl still runs, so the two calls produce one
        // move, and a second later there is still no other.
        view.curlToRight();
        assertEquals("moved 1 1 0.20", await(2));
        TestBooks.idleFor(1000);
        assertEquals(2, events.size());
        view.curlToRight();
        // Spread from 1 to 3 of 5 pages: position 0.60.
        assertEquals("moved 3 3 0.60", await(3));
        view.curlToRight();
        // Past the last spread the forward move is refused with true.
        assertEquals("failed true", await(4));
        view.curlToLeft();
        assertEquals("moved 1 1 0.20", await(5));

        view.setPageTransition(PageTransition.Slide);
        view.curlToLeft();
        // With Slide, going left returns to the first spread, and a further left is refused with
        // false.
        assertEquals("moved -1 0 0.00", await(6));
        view.curlToLeft();
        assertEquals("failed false", await(7));
    }

    @Test
    public void jumpsByNavPointSearchResultAndHighlight() throws Exception {
        writeBook(4, false);
        open(v -> v.setPageTransition(PageTransition.None));

        view.gotoPageByNavPoint(view.getNavPoints().getNavPoint(2));
        // Entry 2 of 4 opens page 2 at position 0.50.
        assertEquals("moved 2 2 0.50", await(2));

        SearchResult result = new SearchResult();
        result.chapterIndex = 3;
        result.startOffset = 5;
        result.endOffset = 9;
        // The result carries only chapter and offsets; the move lands on page 3 of 4, at 0.75.
        view.gotoPageBySearchResult(result, Color.RED);
        assertEquals("moved 3 3 0.75", await(3));
        // A second later the hit is marked on that page.
        TestBooks.idleFor(1000);
        // The mark script clears earlier search markers and highlights offsets 5 to 9 in #ff0000,
        // the given red.
        assertTrue(scripts(view.webView).toString(), scripts(view.webView).stream()
                .anyMatch(js -> js.startsWith("executeScript('clearMarkersForSearch(); makeHighlight(0,5,0,9,\"#ff0000\",false,true)',")));

        Highlight highlight = new Highlight();
        highlight.chapterIndex = 1;
        view.gotoPageByHighlight(highlight);
        // A highlight carrying only chapterIndex 1 opens page 1.
        assertEquals("moved 1 1 0.25", await(4));

        // An entry of the table of contents outside the spine (chapterIndex -1) opens the first page.
        view.gotoPageByNavPoint(new NavPoint());
        assertEquals("moved 0 0 0.00", await(5));
    }

    @Test
    public void searchesPageByPage() throws Exception {
        writeBook(2, false);
        open(v -> {
            v.setSearchListener(this);
            v.setStateListener(this);
        });
        // The page's base URL, with the file name removed so other pages' URLs can be built from
        // it.
        String base = view.getChapterURL(0).replace("page1.xhtml", "");
        WebView search = view.searchWebView;

        view.searchKey("page");
        assertEquals("state BUSY", await(2));
        // Searching loads the page into the separate search WebView under its URL with "-search"
        // appended.
        assertEquals(base + "page1.xhtml-search", shadowOf(search).getLastLoadedUrl());
        TestBooks.finishLoading(search);
        // After the load the page script is injected as a javascript: URL, and 600 ms later
        // findAll is evaluated.
        assertEquals("javascript:" + PageScriptProvider.getScript(), shadowOf(search).getLastLoadedUrl());
        TestBooks.idleFor(600);
        assertEquals("findAll('page')", shadowOf(search).getLastEvaluatedJavascript());
        // Two hits, "Page 1" at 0 to 4 and "1" at 5 to 6, are each reported with the running
        // total, followed by the page's total of 2.
        TestBooks.answer(search, "\"0#####0#####4#####0#####p#####Page 1=====0#####5#####6#####0#####p#####1=====end\"");
        assertEquals(Arrays.asList("hit 0 0 4 Page 1 1", "hit 0 5 6 1 2", "searched 0 2"), events.subList(2, 5));

        // Pausing returns the state to NORMAL; searchMore makes it BUSY again and loads page 2.
        view.pauseSearch();
        assertEquals("state NORMAL", await(6));
        view.searchMore();
        assertEquals("state BUSY", await(7));
        assertEquals(base + "page2.xhtml-search", shadowOf(search).getLastLoadedUrl());
        TestBooks.finishLoading(search);
        TestBooks.idleFor(600);
        // A page without the key.
        TestBooks.answer(search, "\"not_found\"");
        // A page without the key adds no hit; the total stays 2.
        assertEquals("searched 1 2", await(8));

        view.searchMore();
        // With no page left, searchMore finishes with the total, and stopSearch returns the state
        // to NORMAL.
        assertEquals("search finished 2", await(9));
        view.stopSearch();
        assertEquals("state NORMAL", await(10));
    }

    @Test
    public void selectsHighlightsAndDrawsTheChaptersHighlights() throws Exception {
        writeBook(2, false);
        // Left at chapter 0, as the hit event below shows; offsets 5 to 6 in red.
        Highlight stored = new Highlight();
        stored.startOffset = 5;
        stored.endOffset = 6;
        stored.color = Color.RED;
        highlights.addHighlight(stored);
        open(v -> {
            v.setSelectionListener(this);
            v.setHighlightListener(this);
        });
        // Opening draws the chapter's stored highlight with its offsets and colour.
        assertTrue(scripts(view.webView).contains("executeScript('makeHighlight(0,5,0,6,\"#ff0000\",false,false)',0,true);"));

        // The script's answer to getSelectionInformation: both ends in element 0, offsets 0 to 4,
        // text "Page".
        String selection = "\"startIndex=0&startOffset=0&endIndex=0&endOffset=4&text=Page&endselection\"";
        // A long press (Robolectric's WebView hands performLongClick to a provider that does nothing).
        shadowOf(view.webView).getOnLongClickListener().onLongClick(view.webView);
        TestBooks.idleFor(300);
        // The long press asks the page for its selection through execute.
        assertEquals("execute('getSelectionInformation()',true);", shadowOf(view.webView).getLastEvaluatedJavascript());
        TestBooks.answer(view.webView, selection);
        // One answer yields both the start and the end of the selection, with colour 0 and no
        // note.
        assertEquals(Arrays.asList("selection started 0 0 4 0 false Page", "selection ended 0 0 4 0 false Page"), events.subList(1, 3));

        view.makeSelectionHighlight(Color.YELLOW);
        // Making the highlight asks for the selection again and then sends makeHighlight with
        // #ffff00.
        TestBooks.answer(view.webView, selection);
        assertEquals("execute('makeHighlight(0,0,0,4,\"#ffff00\",false,false)',true);", shadowOf(view.webView).getLastEvaluatedJavascript());
        assertEquals("inserted 0 0 4 ffffff00 false Page", await(4));
        // Index 1: the highlight stored before opening occupies index 0.
        Highlight made = highlights.getHighlight(1);

        view.changeHighlightColor(made, Color.GREEN);
        assertEquals("execute('changeHighlight(0,0,0,4,\"#00ff00\",\"false\")',true);", shadowOf(view.webView).getLastEvaluatedJavascript());
        view.changeHighlightNote(made, "a note");
        // Changing the note turns isNote to true; the colour change is already reported in green.
        assertEquals(Arrays.asList("updated 0 0 4 ff00ff00 false Page", "updated 0 0 4 ff00ff00 true Page"), events.subList(4, 6));

        TestBooks.navigate(view.webView, "systemevent:highlight?startIndex=0&startOffset=5&endIndex=0&endOffset=6&color=#ff0000&isNote=false&endhighlight");
        // The page's report of a tap on the stored mark reaches onHighlightHit with that mark.
        assertEquals("hit 0 5 6 ffff0000 false null", await(7));
        // A tap on a mark the app does not keep, and a selection that is empty, report nothing.
        TestBooks.navigate(view.webView, "systemevent:highlight?startIndex=0&startOffset=1&endIndex=0&endOffset=2&color=#ff0000&isNote=false&endhighlight");
        view.makeSelectionHighlight(Color.YELLOW);
        TestBooks.answer(view.webView, "\"\"");
        TestBooks.idle();
        // Neither the unknown mark nor the empty selection adds an event; the count stays 7.
        assertEquals(7, events.size());

        view.deleteHighlight(made);
        assertEquals("execute('deleteHighlight(0,0,0,4)',true);", shadowOf(view.webView).getLastEvaluatedJavascript());
        // The deleted highlight is reported with its last colour and note state.
        assertEquals("deleted 0 0 4 ff00ff00 true Page", await(8));
    }

    @Test
    public void cachesPageImagesAndCurlsWithThem() throws Exception {
        writeBook(3, false);
        open(v -> {
            v.setCacheListener(this);
            v.setContentProviderForCache(new SkyProvider());
            v.setPageTransition(PageTransition.Curl, true);
            v.setWeightedLoadThresholForTransiton(100);
            v.setDelayTimeForCapture(0);
        });
        // Capture pages are served on the second port, so the base swaps port 0 for port 1.
        String base = view.getChapterURL(0).replace("page1.xhtml", "").replace(":" + Setting.getPort0() + "/", ":" + Setting.getPort1() + "/");
        WebViewForCapture capture = (WebViewForCapture) view.captureViews.get(0);

        // Page 0 is kept by the app already.
        view.startCaching();
        assertEquals("caching started 2", await(2));
        // The capture view is busy once it has taken page 2.
        assertTrue(TestBooks.waitUntil(() -> !capture.isAvailable(), 10000));
        assertEquals(base + "page2.xhtml", shadowOf(capture).getLastLoadedUrl());
        assertEquals(SkyBookViewTest.page(2), TestBooks.fetch(base + "page2.xhtml"));
        TestBooks.finishLoading(capture);
        // Page index 1 is the first cached page, at progress 0.0.
        assertEquals("cached 1 600x800 0.0", await(3));
        assertTrue(TestBooks.waitUntil(() -> !capture.isAvailable(), 10000));
        assertEquals(base + "page3.xhtml", shadowOf(capture).getLastLoadedUrl());
        // Stopped while the last page loads: none is left after it.
        view.stopCaching();
        assertEquals("caching finished 0", await(4));
        TestBooks.finishLoading(capture);
        assertEquals("cached 2 600x800 1.0", await(5));

        // The curl shows the page the app keeps.
        view.curlToRight();
        // Curling asks the app for page 0's image, the one it keeps, before the move is reported.
        assertEquals("bitmap asked 0", await(6));
        assertEquals("moved 1 1 0.33", await(7));

        // A turn of the device builds the capture pool afresh: caching goes on with views in the layout.
        view.onConfigurationChanged(view.getResources().getConfiguration());
        // After a configuration change, an available capture view sits inside the book view's
        // layout.
        assertSame(view, view.getAvailableCaptureView().getParent());
    }

    @Test
    public void playsTheMediaOverlay() throws Exception {
        writeBook(2, true);
        // The player's media info is registered for the overlay's audio URL before opening: 2000
        // ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + Setting.getPort0() + "/book.epub/OEBPS/audio/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        open(v -> {
            v.setMediaOverlayListener(this);
            v.setPageTransition(PageTransition.None);
        });
        assertTrue(view.isMediaOverlayAvailable());

        view.playFirstParallel();
        // Par a on #w1 starts first; the overlay has 2 pars.
        assertEquals("started a w1", await(2));
        assertEquals(2, view.parallelCount());
        assertTrue(view.isPlayingStarted());
        view.pausePlayingParallel();
        assertTrue(view.isPlayingPaused());
        view.resumePlayingParallel();
        assertFalse(view.isPlayingPaused());
        view.playNextParallel();
        // Going next ends a before starting b; going back does the reverse.
        assertEquals(Arrays.asList("ended a", "started b w2"), events.subList(2, 4));
        view.playPrevParallel();
        assertEquals(Arrays.asList("ended b", "started a w1"), events.subList(4, 6));
        view.playParallelByIndex(1);
        assertEquals("started b w2", await(7));
        // The clip plays to its end.
        assertTrue(events.toString(), TestBooks.waitUntil(() -> events.contains("all ended"), 5000));
        view.stopPlayingParallel();
        assertFalse(view.isPlayingStarted());

        // The second page has no overlay.
        view.curlToRight();
        assertTrue(TestBooks.waitUntil(() -> events.stream().anyMatch(e -> e.startsWith("moved 1")), 5000));
        // Page 2 has no media-overlay, so none is available there.
        assertFalse(view.isMediaOverlayAvailable());
    }

    @Test
    public void drawsTheWatermarkWithoutAValidLicence() throws Exception {
        writeBook(1, false);
        open(v -> { });
        TextCanvas canvas = new TextCanvas();
        view.draw(canvas);
        // Without a licence key the view draws two texts.
        assertEquals(2, canvas.texts.size());
        assertFalse(canvas.texts.get(0).isEmpty());
        // The first text is drawn at the view's centre.
        assertEquals((view.getWidth() / 2) + "," + (view.getHeight() / 2), canvas.places.get(0));
        assertEquals("None Commercial", canvas.texts.get(1));

        SkyBookView other = new SkyBookView(view.getContext());
        other.setLicenseKey("0000-0000-0000-0000");
        TextCanvas otherCanvas = new TextCanvas();
        other.fixedControlView.draw(otherCanvas);
        assertEquals(canvas.texts, otherCanvas.texts);
    }

    /** A canvas that keeps the texts drawn on it and where. */
    static class TextCanvas extends Canvas {
        /**
         * Texts and their truncated x,y positions, in the order drawn.
         */
        final List<String> texts = new ArrayList<>();
        final List<String> places = new ArrayList<>();

        /**
         * A Canvas needs a backing bitmap; this one is only drawn on and never read.
         */
        TextCanvas() { super(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)); }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records the text and draws nothing.
            texts.add(text);
            places.add((int) x + "," + (int) y);
        }
    }
}
