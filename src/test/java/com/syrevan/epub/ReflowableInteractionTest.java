/*
 * Drives ReflowableView in Robolectric through selection, highlights, notes, bookmarks, clicks,
 * links, appearance changes, per-chapter scripts and styles, and the watermark. The
 * ScriptedWebView shadow stands in for the page scripts: it records every script and URL each web
 * view gets, and the test plays the script by answering pending evaluateJavascript calls with
 * answer. For views that ask synchronously, syncReplies answers instead. The open method writes
 * the book, builds and shows the view, and reports chapter 0's layout, waiting until the first
 * page is announced in moved. The shadow's lists are static and shared by every web view, so setUp
 * clears them before each test. Recorder captures what the overlay views draw, so assertions can
 * compare plain strings.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The reflowable view's interaction jobs: selection, highlights, bookmarks, clicks, appearance, chapter scripts, the watermark. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ReflowableInteractionTest.ScriptedWebView.class)
public class ReflowableInteractionTest {
	/**
	 * The host's part: a WebView at scale 1 (Robolectric's getScale returns 0) that keeps every
	 * script Java sends, by loadUrl or evaluateJavascript, not only the last, and the touches it
	 * gets. When syncReplies is set, it answers at once each script that a synchronous view asks
	 * through its GJI interface: the reply whose key starts the script, else "".
	 */
	@Implements(WebView.class)
	public static class ScriptedWebView extends ShadowWebView {
		/**
		 * Holds pairs of script and callback. Callbacks are not run here; answer runs them later,
		 * so the test decides when and how each script replies.
		 */
		static final List<Object[]> calls = new ArrayList<>();
		/**
		 * Each entry pairs a web view with a URL, so urlsOf can select one chapter's view by
		 * identity.
		 */
		static final List<Object[]> urls = new ArrayList<>();
		/**
		 * Each touch is stored as "action x,y"; an ACTION_DOWN at (60,70) becomes "0 60,70".
		 */
		static final List<String> touches = new ArrayList<>();
		/**
		 * Keys are script prefixes; while this is null, synchronous scripts get no answer from the
		 * shadow.
		 */
		static Map<String, String> syncReplies;
		@RealObject WebView real;

		@Implementation
		protected float getScale() {
			return 1f;
		}

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			urls.add(new Object[] { real, url });
			Object gji = getJavascriptInterface("GJI");
			// Only synchronous requests, which arrive wrapped in a GJI.setResult call, are
			// answered, and only when the view has a GJI interface registered.
			if (syncReplies != null && url.startsWith("javascript:window.GJI.setResult(") && gji instanceof ReflowableView.GeneralJavaScriptInterface) {
				// 7 is the length of "return ", so the script is taken from just after its first
				// occurrence. A script that no key matches gets "".
				String script = url.substring(url.indexOf("return ") + 7), reply = "";
				for (Map.Entry<String, String> r : syncReplies.entrySet()) if (script.startsWith(r.getKey())) reply = r.getValue();
				((ReflowableView.GeneralJavaScriptInterface) gji).setResult(reply);
			}
		}

		@Filter
		@Override
		protected void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			touches.add(event.getAction() + " " + (int) event.getX() + "," + (int) event.getY());
		}

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// The call is recorded after Robolectric's own handling, so pending and answer can
			// find it.
			super.evaluateJavascript(script, callback);
			calls.add(new Object[] { script, callback });
		}
	}

	/** A canvas on a bitmap that also notes the rects, bitmaps and texts drawn on it. */
	static class Recorder extends Canvas {
		final List<String> drawn = new ArrayList<>();

		Recorder(int width, int height) {
			super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRect(Rect r, Paint paint) {
			// Nothing is painted; each rect is recorded with its colour in hex, for example "rect
			// [40,200][160,230] ff00ff00".
			drawn.add("rect " + r.toShortString() + " " + Integer.toHexString(paint.getColor()));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Only the destination rect is recorded, which is where the bitmap would appear on the
			// view.
			drawn.add("bitmap " + dst.toShortString());
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// The text itself is not recorded, only its position and colour, which is enough to
			// find the watermark.
			drawn.add("text " + (int) x + "," + (int) y + " " + Integer.toHexString(paint.getColor()));
		}
	}

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	ReflowableView rv;
	final List<String> events = new ArrayList<>();
	/**
	 * The view reports page moves into this list; tests clear it and then wait for it to fill
	 * again.
	 */
	final List<PageInformation> moved = new ArrayList<>();
	/**
	 * Must be set before open, which reads it to choose SyncView.
	 */
	boolean sync;

	/** The view as on a system below API 19, where it asks its scripts synchronously. */
	static class SyncView extends ReflowableView {
		SyncView(Context context) {
			super(context);
		}

		@Override
		public boolean shouldBeAsynchronous() {
			// Returning false makes the view send its scripts through loadUrl and GJI, which
			// ScriptedWebView answers from syncReplies.
			return false;
		}
	}

	@Before
	public void setUp() {
		// The shadow's lists are static and outlive each test, so records from an earlier test
		// would otherwise match later prefixes.
		ScriptedWebView.calls.clear();
		ScriptedWebView.urls.clear();
		ScriptedWebView.touches.clear();
		ScriptedWebView.syncReplies = null;
	}

	@After
	public void tearDown() {
		if (rv != null) rv.destroy();
		Setting.resetPorts();
	}

	interface Setup {
		void accept(ReflowableView view) throws Exception;
	}

	/**
	 * Opens folder/tales.epub on the first of its 3 pages of 320 px, after setup has set the view's
	 * listeners and switches; a SyncView if sync is set.
	 */
	void open(Setup setup) throws Exception {
		TestBooks.writeBook(folder.getRoot(), "tales.epub", "Tales", "Morning", "Noon", "Night");
		Activity activity = TestBooks.activity();
		rv = TestBooks.reflowableView(sync ? new SyncView(activity) : new ReflowableView(activity), folder.getRoot(), moved, new ArrayList<>());
		rv.setVibrationEnabled(false);
		// The setup runs before the view is shown, so listeners and switches are in place when
		// chapter 0 first loads.
		setup.accept(rv);
		TestBooks.show(activity, rv);
		assertTrue(TestBooks.waitUntil(() -> webViewFor(0) != null, 3000));
		TestBooks.finishLoading(webViewFor(0));
		// Reports chapter 0 as 3 pages of 320 px, 960 px in all, which lets the view move to page
		// 0.
		TestBooks.navigate(webViewFor(0), TestBooks.pagingEnd(0, 320, 3, 320, 960, 460));
		assertTrue(TestBooks.waitUntil(() -> !moved.isEmpty(), 5000));
	}

	/** The URLs Java loaded into webView (pages and javascript: scripts), in order. */
	static List<String> urlsOf(WebView webView) {
		List<String> urls = new ArrayList<>();
		// Views are compared by identity, not equals.
		for (Object[] u : ScriptedWebView.urls) if (u[0] == webView) urls.add((String) u[1]);
		return urls;
	}

	/** The content server's address of the book's OEBPS folder. */
	String oebps() {
		String page = urlsOf(webViewFor(0)).get(0);
		// Keeps everything up to and including "OEBPS/" (6 characters) of the first URL loaded,
		// which is the chapter page.
		return page.substring(0, page.indexOf("OEBPS/") + 6);
	}

	SkyWebView webViewFor(int chapterIndex) {
		// Gives null while the chapter's web view has not been created yet.
		for (SkyWebView webView : rv.webViews) if (webView.chapterIndex == chapterIndex) return webView;
		return null;
	}

	/** Answers, in order, every pending evaluateJavascript call whose script starts with prefix; returns how many. */
	@SuppressWarnings("unchecked")
	int answer(String prefix, String value) {
		int n = 0;
		// Loops over a copy because answered calls are removed from the shared list. Each call is
		// answered once, and a later answer with the same prefix does not see it again.
		for (Object[] call : new ArrayList<>(ScriptedWebView.calls)) {
			if (((String) call[0]).startsWith(prefix)) {
				ScriptedWebView.calls.remove(call);
				// A call without a callback is still removed and counted.
				if (call[1] != null) ((ValueCallback<String>) call[1]).onReceiveValue(value);
				n++;
			}
		}
		// Runs the main looper so the effects of the callbacks happen before the caller's
		// assertions.
		TestBooks.idle();
		return n;
	}

	boolean pending(String prefix) {
		for (Object[] call : ScriptedWebView.calls) if (((String) call[0]).startsWith(prefix)) return true;
		return false;
	}

	void touch(View view, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		TestBooks.idle();
	}

	void tap(int x, int y) {
		touch(rv.scv, MotionEvent.ACTION_DOWN, x, y);
		touch(rv.scv, MotionEvent.ACTION_UP, x, y);
	}

	/** A caret record (script contract §1.6), 20 px wide and 40 px high, in web px. */
	static String caret(int left, int top, int index, int offset) {
		// caret(80, 80, 2, 4) gives left=80, right=100, top=80, bottom=120, at element index 2,
		// offset 4.
		return "left=" + left + "&right=" + (left + 20) + "&top=" + top + "&bottom=" + (top + 40) + "&char=a&index=" + index + "&offset=" + offset
				+ "&totallength=100&coc=" + offset + "&end";
	}

	static String rect(int left, int top, int right, int bottom) {
		// Quoted, as a string result comes back from evaluateJavascript, and ended with "###".
		return "\"left=" + left + "&top=" + top + "&right=" + right + "&bottom=" + bottom + "&end###\"";
	}

	/** A long press at (x,y); the script finds first and second as the word's carets, then gives the selection's text and rect. */
	void longPress(int x, int y, String first, String second) throws Exception {
		touch(rv.scv, MotionEvent.ACTION_DOWN, x, y);
		// The long press is only recognised after a delay, so this waits up to 10 s for the view
		// to ask for the carets under the finger.
		assertTrue(TestBooks.waitUntil(() -> pending("getCarets(" + x + "," + y + ")"), 10000));
		// The answer wraps each caret in "#####" markers and ends with "FIN".
		answer("getCarets(", "\"#####" + first + "&#####" + second + "&#####FIN\"");
		answerSelection();
	}

	void answerSelection() {
		answer("getTextByUniqueIndexes(", "\"quick\"");
		answer("getRects(", rect(80, 80, 200, 120));
	}

	SelectionListener selections() {
		return new SelectionListener() {
			public void selectionStarted(Highlight h, Rect s, Rect e) { events.add("started " + h.startOffset + "-" + h.endOffset + " " + h.text + " " + s.toShortString()); }
			public void selectionChanged(Highlight h, Rect s, Rect e) { events.add("changed"); }
			public void selectionEnded(Highlight h, Rect s, Rect e) { events.add("ended " + h.startOffset + "-" + h.endOffset); }
			public void selectionCancelled() { events.add("cancelled"); }
		};
	}

	/** What the view draws under and over the page. */
	List<String> drawOverlay() {
		Recorder canvas = new Recorder(rv.getWidth(), rv.getHeight());
		// The bcv view is drawn first and scv second, matching the under-and-over order in the
		// description above.
		rv.bcv.draw(canvas);
		rv.scv.draw(canvas);
		return canvas.drawn;
	}

	@Test
	public void selectsText() throws Exception {
		open(v -> v.setSelectionListener(selections()));
		// The carets are at offsets 4 and 9 of element 2, so the selection spans 4-9 and its rect
		// is the one answerSelection gives.
		longPress(100, 100, caret(80, 80, 2, 4), caret(180, 80, 2, 9));
		assertTrue(events.toString(), events.contains("started 4-9 quick [80,80][200,120]"));
		assertTrue(events.toString(), events.contains("ended 4-9"));

		events.clear();
		// Pressing at (190,100) lands on the end caret, which spans 180-200 by 80-120, so the move
		// drags the end and reports only "changed".
		touch(rv.scv, MotionEvent.ACTION_DOWN, 190, 100);
		touch(rv.scv, MotionEvent.ACTION_MOVE, 250, 100);
		assertEquals("[changed]", events.toString());
		touch(rv.scv, MotionEvent.ACTION_UP, 250, 100);
		// Lifting the finger makes the view ask for the caret at the lift point; offset 14 moves
		// the end from 9 to 14.
		answer("getCaret(250,100)", "\"" + caret(240, 80, 2, 14) + "\"");
		answerSelection();
		assertEquals("[changed, ended 4-14]", events.toString());
		Highlight made = rv.currentSelectionInformation.highlight;
		assertEquals("0 2,4-2,14 quick", made.chapterIndex + " " + made.startIndex + "," + made.startOffset + "-" + made.endIndex + "," + made.endOffset + " " + made.text);
		assertEquals("two\nlines <", rv.refineText("\"two\\nlines \\u003C\""));

		events.clear();
		// A press well outside the selection cancels it.
		touch(rv.scv, MotionEvent.ACTION_DOWN, 150, 300);
		assertEquals("[cancelled]", events.toString());

		events.clear();
		// A second caret that is not a caret record gives no selection, so no listener event
		// fires.
		longPress(100, 100, caret(80, 80, 2, 4), "nomatch");
		assertEquals("[]", events.toString());
	}

	/** A highlight listener that keeps the chapter's highlights in stored and notes what the view reports. */
	HighlightListener highlights(final Highlights stored) {
		return new HighlightListener() {
			// Only chapter 0 has stored highlights; every other chapter gets an empty set.
			public Highlights getHighlightsForChapter(int chapterIndex) { return chapterIndex == 0 ? stored : new Highlights(); }
			// Adding to stored here is what lets the test find the new highlight later with
			// getHighlight(1).
			public void onHighlightInserted(Highlight h) { stored.addHighlight(h); events.add("inserted " + h.startOffset + "-" + h.endOffset + " " + h.text + " " + Integer.toHexString(h.color)); }
			public void onHighlightUpdated(Highlight h) { events.add("updated " + Integer.toHexString(h.color) + " " + h.note); }
			public void onHighlightDeleted(Highlight h) { events.add("deleted " + h.startOffset + "-" + h.endOffset); }
			public void onHighlightHit(Highlight h, int x, int y, Rect s, Rect e) { events.add("hit " + h.note + " " + x + "," + y + " " + s.toShortString()); }
			public void onNoteIconHit(Highlight h) { events.add("icon " + h.note); }
			public Rect getNoteIconRect(int color, int style) { return new Rect(0, 0, 20, 20); }
			public Bitmap getNoteIconBitmapForColor(int color, int style) { return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); }
			public void onDrawHighlightRect(Canvas c, Highlight h, Rect r) { }
			public void onDrawCaret(Canvas c, Caret caret) { }
		};
	}

	@Test
	public void highlightsAndNotes() throws Exception {
		Highlight note = new Highlight();
		// startOffset is left unset, and the rects request that follows asks for (3,0,3,5): start
		// index, start offset, end index, end offset.
		note.startIndex = 3; note.endIndex = 3; note.endOffset = 5; note.color = 0xFF00FF00; note.isNote = true; note.note = "n";
		Highlights stored = new Highlights();
		stored.addHighlight(note);
		open(v -> {
			v.setSelectionListener(selections());
			v.setHighlightListener(highlights(stored));
		});
		// Exactly one rects request is made for the stored note, and it is answered with its
		// on-page rect.
		assertEquals(1, answer("getRects(3,0,3,5)", rect(40, 200, 160, 230)));
		List<String> drawn = drawOverlay();
		assertTrue(drawn.toString(), drawn.contains("rect [40,200][160,230] ff00ff00"));
		// The note icon has the 20x20 size from getNoteIconRect and shares its top, 200, with the
		// highlight.
		assertTrue(drawn.toString(), drawn.contains("bitmap [297,200][317,220]"));
		// The first tap falls inside the highlight and is reported with its point and rect; the
		// second falls on the note icon.
		tap(100, 215);
		tap(300, 205);
		assertTrue(events.toString(), events.containsAll(List.of("hit n 100,215 [40,200][160,230]", "icon n")));

		longPress(100, 100, caret(80, 80, 2, 4), caret(180, 80, 2, 9));
		events.clear();
		// Marks the 4-9 selection in red; the view passes the new highlight to
		// onHighlightInserted.
		rv.markSelectionHighlight(0xFFFF0000, null);
		TestBooks.idle();
		assertEquals("[inserted 4-9 quick ffff0000]", events.toString());
		assertTrue(drawOverlay().contains("rect [80,80][200,120] ffff0000"));
		Highlight made = stored.getHighlight(1);
		rv.changeHighlightColor(made, 0xFF0000FF);
		TestBooks.idle();
		rv.changeHighlightNote(made, "memo");
		TestBooks.idle();
		rv.deleteHighlight(made);
		TestBooks.idle();
		assertFalse(drawOverlay().toString().contains("[80,80][200,120]"));
		// A colour change after the highlight is deleted must report nothing: the expected list
		// below ends at "deleted".
		rv.changeHighlightColor(made, 0xFF000000);
		TestBooks.idle();
		assertEquals("[inserted 4-9 quick ffff0000, updated ff0000ff null, updated ff0000ff memo, deleted 4-9]", events.toString());
	}

	@Test
	public void bookmarks() throws Exception {
		// An array, so the anonymous listener can change the state it reports through
		// isBookmarked.
		final boolean[] marked = { true };
		open(v -> v.setBookmarkListener(new BookmarkListener() {
			public boolean isBookmarked(PageInformation pi) { return marked[0]; }
			// The rect moves with the state: marked pages show it at the right and unmarked pages
			// at the left.
			public Rect getBookmarkRect(boolean isBookmarked) { return isBookmarked ? new Rect(280, 0, 310, 40) : new Rect(10, 0, 40, 40); }
			public Bitmap getBookmarkBitmap(boolean isBookmarked) { return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); }
			public void onBookmarkHit(PageInformation pi, boolean isBookmarked) { marked[0] = isBookmarked; events.add("hit " + pi.pageIndex + " " + isBookmarked); }
		}));
		assertTrue(drawOverlay().contains("bitmap [280,0][310,40]"));
		// y 44 is just below the rect's bottom of 40 yet still hits. Once the state flips, the
		// (295,20) tap misses, because the rect has moved to the left; (25,46) and (25,20) then
		// repeat the pattern on that side.
		tap(295, 44);
		assertTrue(drawOverlay().contains("bitmap [10,0][40,40]"));
		tap(295, 20);
		tap(25, 46);
		tap(25, 20);
		assertEquals("[hit 0 false, hit 0 true]", events.toString());
	}

	ClickListener clickEvents() {
		return new ClickListener() {
			public void onClick(int x, int y) { events.add("click " + x + "," + y); }
			public void onImageClicked(int x, int y, String src) { events.add("image " + src); }
			public void onVideoClicked(int x, int y, String src) { events.add("video " + src); }
			public void onAudioClicked(int x, int y, String src) { events.add("audio " + src); }
			public void onIFrameClicked(int x, int y, String src) { events.add("iframe " + src); }
			public void onLinkClicked(int x, int y, String href) { events.add("link " + x + "," + y + " " + href); }
			public void onLinkForLinearNoClicked(int x, int y, String href) { events.add("nonlinear " + href); }
			public boolean ignoreLink(int x, int y, String href) { events.add("ignore? " + href); return href.contains("skip"); }
		};
	}

	@Test
	public void clicks() throws Exception {
		open(v -> {
			// With this top margin, every reported y is 47 px more than the tapped y: 200 becomes
			// 247 and 150 becomes 197.
			v.setContentMarginsForPortrait(0, 0.1, 0, 0);
			v.setClickListener(clickEvents());
			v.setVideoListener(new VideoListener() {
				public void onVideoEntersFullScreen(View view) { events.add("full screen"); }
				public void onVideoExitsFromFullScreen() { events.add("back"); }
			});
		});
		// Each record names the tapped node. Five taps give six events in the expected list below,
		// with a plain click after the iframe.
		String[] nodes = { "p&source=", "img&source=pic.png", "video&source=&mediaSource=clip.mp4", "audio&source=&mediaSource=song.mp3", "iframe&source=frame.html" };
		for (String node : nodes) {
			tap(160, 200);
			boolean video = node.startsWith("video");
			// A node record without mediaSource gets an empty one added, and each tap must cause
			// exactly one node request.
			assertEquals(1, answer("getNodeInformation(160,200)", "\"name=" + node + (node.contains("mediaSource") ? "" : "&mediaSource=")
					+ "&hReference=&hasVideo=" + video + "&hasFrame=false&end\""));
		}
		assertEquals("[click 160,247, image pic.png, video clip.mp4, audio song.mp3, iframe frame.html, click 160,247]", events.toString());

		events.clear();
		moved.clear();
		// This tap sets the point that the following link events report.
		tap(100, 150);
		// ignoreLink returns true for "#skip", so the list shows only the question and no link
		// event.
		TestBooks.navigate(webViewFor(0), "systemevent:link?href=#skip&time=1");
		TestBooks.idleFor(200);
		TestBooks.navigate(webViewFor(0), "systemevent:link?href=#top&time=2");
		TestBooks.idleFor(200);
		// An anchor in the same chapter makes the view ask the script for the anchor's page; the
		// answer 2 moves the view there.
		answer("getPageIndexById3('top')", "2");
		assertTrue(TestBooks.waitUntil(() -> !moved.isEmpty(), 3000));
		assertEquals(2, moved.get(0).pageIndex);
		// A link to another file is reported as a link and then as a non-linear link, resolved
		// against the chapter's folder, OEBPS/text/.
		TestBooks.navigate(webViewFor(0), "systemevent:link?href=notes.xhtml#n1&time=3");
		TestBooks.idleFor(200);
		// Showing and hiding a custom view reaches the video listener; the hide also runs the
		// callback given at show.
		shadowOf(webViewFor(0)).getWebChromeClient().onShowCustomView(new View(rv.getContext()), () -> events.add("hidden"));
		shadowOf(webViewFor(0)).getWebChromeClient().onHideCustomView();
		assertEquals("[ignore? #skip, ignore? #top, link 100,197 #top, ignore? notes.xhtml#n1, link 100,197 notes.xhtml#n1, nonlinear " + oebps() + "text/notes.xhtml#n1, full screen, back, hidden]", events.toString());

		// The page gets the touch as it was made, though the system recycles the event before the script answers.
		ScriptedWebView.touches.clear();
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 70, 0);
		rv.scv.dispatchTouchEvent(down);
		down.recycle();
		// This obtain can reuse the recycled event from the pool and overwrite it with a move at
		// (5,5).
		MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 5, 0);
		// The web view gets the touch only after the node-name answer, and it must still be the
		// down event at (60,70).
		answer("getNodeName(60,70)", "\"p\"");
		assertEquals("[0 60,70]", ScriptedWebView.touches.toString());
	}

	@Test
	public void olderSystemsAskTheScriptsSynchronously() throws Exception {
		Highlight unplaced = new Highlight();
		unplaced.startIndex = 3; unplaced.endIndex = 3; unplaced.endOffset = 5; unplaced.color = 0xFF00FF00;
		Highlight placed = new Highlight();
		placed.startIndex = 5; placed.endIndex = 5; placed.endOffset = 2; placed.color = 0xFF0000FF;
		Highlights stored = new Highlights();
		stored.addHighlight(unplaced);
		stored.addHighlight(placed);
		// Only the placed highlight's rects request gets a reply with a rect; the unplaced one
		// matches no key and gets "".
		ScriptedWebView.syncReplies = Map.of("getRects(5,0,5,2)", rect(40, 300, 160, 330));
		sync = true;
		open(v -> v.setHighlightListener(highlights(stored)));
		List<String> drawn = drawOverlay();
		// Only the highlight that got a rect is drawn.
		assertTrue(drawn.toString(), drawn.contains("rect [40,300][160,330] ff0000ff"));

		// Taps whose node the script does not give: one click, and none without a click listener.
		tap(160, 200);
		rv.setClickListener(clickEvents());
		// The first tap, with no click listener, adds nothing; with no margins set, the second is
		// reported at the tapped point itself.
		tap(160, 200);
		assertEquals("[click 160,200]", events.toString());
	}

	@Test
	public void appearanceChangeRelaysOutKeepingThePosition() throws Exception {
		open(v -> {
			// Left and right margins of 0.1 narrow the 320 px page to 256 px, the width shown in
			// the resizeLayout call below.
			v.setContentMarginsForPortrait(0.1, 2, 0.1, 0);
			v.setBackgroundForPortrait(Bitmap.createBitmap(300, 1000, Bitmap.Config.ARGB_8888));
		});
		assertEquals(512, rv.backgroundView.getDrawable().getIntrinsicHeight());
		// Two moves from page 0 reach page 2, the last of 3.
		rv.gotoNextPage();
		rv.gotoNextPage();
		assertTrue(TestBooks.waitUntil(() -> moved.get(moved.size() - 1).pageIndex == 2, 3000));
		moved.clear();
		ScriptedWebView.urls.clear();
		rv.setRTL(true);
		rv.changeFont("Serif", 20, 150);
		assertTrue(TestBooks.waitUntil(() -> !urlsOf(webViewFor(0)).isEmpty(), 3000));
		assertEquals("[javascript:setFontUnit('px'), javascript:resizeLayout(256,460,'Serif',20.000000,150,0.150000,0.100000,false,true,true,false,false,false,false,false,1.000000)]",
				urlsOf(webViewFor(0)).toString());
		// The new layout is 6 pages of 256 px, 1536 px in all. The position is kept
		// proportionally: page 2 of 3 becomes page 4 of 6.
		TestBooks.navigate(webViewFor(0), TestBooks.pagingEnd(0, 256, 6, 256, 1536, 460));
		assertTrue(TestBooks.waitUntil(() -> !moved.isEmpty(), 5000));
		assertEquals(4, moved.get(0).pageIndex);
		assertEquals(6, moved.get(0).numberOfPagesInChapter);

		ScriptedWebView.urls.clear();
		rv.changeForegroundColor(0xFF112233);
		rv.changeBackgroundColor(0xFF445566);
		// Only the foreground colour goes to the page, as hex without alpha; the background colour
		// only sets the bbv view's background.
		assertEquals("[javascript:setForegroundColor('112233')]", urlsOf(webViewFor(0)).toString());
		assertEquals(0xFF445566, ((android.graphics.drawable.ColorDrawable) rv.bbv.getBackground()).getColor());
	}

	/** Adds files (name, content, name, content …) to the zip book. */
	static void addFiles(File book, String... namesAndContents) throws Exception {
		// The book is moved aside, copied entry by entry into a new zip with the added files
		// after, and the ".old" copy is left in place.
		File old = new File(book.getPath() + ".old");
		assertTrue(book.renameTo(old));
		try (ZipFile in = new ZipFile(old); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(book))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				in.getInputStream(entry).transferTo(out);
			}
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
	}

	@Test
	public void bookStylesAndFontsAreServedOrDroppedAsTheSwitchesSay() throws Exception {
		// Files are added during setup, before the view is shown, so they are in the book before
		// the first page loads.
		open(v -> addFiles(new File(folder.getRoot(), "tales.epub"), "OEBPS/style.css", "p{margin:0}", "OEBPS/font.ttf", "FONT"));
		assertEquals("p{margin:0}", TestBooks.fetch(oebps() + "style.css"));
		// By default the book's style is served and its font comes back empty; the two switches
		// below swap this.
		assertEquals("", TestBooks.fetch(oebps() + "font.ttf"));
		rv.setBookStyleEnabled(false);
		rv.setBookFontEnabled(true);
		assertEquals("", TestBooks.fetch(oebps() + "style.css"));
		assertEquals("FONT", TestBooks.fetch(oebps() + "font.ttf"));
	}

	@Test
	public void chapterScriptAndStyle() throws Exception {
		final String[] style = { "p{color:#000}", "p{color:#001}" };
		open(v -> v.setScriptListener(new ScriptListener() {
			public String getScriptForChapter(int chapterIndex) { return "window.chapter=" + chapterIndex + ";"; }
			public String getStyleForChapter(int chapterIndex) { return style[chapterIndex]; }
		}));
		assertEquals("p{color:#000}", TestBooks.fetch(styleSheetOf(0)));

		// Moving within chapter 0 still creates the web view for chapter 1, while the view stays
		// on chapter 0.
		rv.gotoNextPage();
		assertTrue(TestBooks.waitUntil(() -> webViewFor(1) != null, 3000));
		TestBooks.finishLoading(webViewFor(1));
		assertEquals(0, rv.chapterIndex);
		assertEquals("p{color:#001}", TestBooks.fetch(styleSheetOf(1)));
		// The sheet is read from the script listener when it is fetched, so a null style now gives
		// an empty sheet.
		style[0] = null;
		assertEquals("", TestBooks.fetch(styleSheetOf(0)));
	}

	/** The address of the style sheet the page of chapterIndex imports, after the core script and the chapter's script. */
	String styleSheetOf(int chapterIndex) {
		List<String> scripts = urlsOf(webViewFor(chapterIndex));
		// In the page's URL list, the chapter script must follow the core script, and the style
		// sheet import must follow that.
		int core = scripts.indexOf("javascript:" + Script.coreScript());
		assertEquals("javascript:window.chapter=" + chapterIndex + ";", scripts.get(core + 1));
		Matcher link = Pattern.compile("javascript:addStyleSheet\\('(.+)'\\)").matcher(scripts.get(core + 2));
		assertTrue(scripts.get(core + 2), link.matches());
		// The imported path is relative to the chapter page, so it is resolved against
		// OEBPS/text/.
		return oebps() + "text/" + link.group(1);
	}

	@Test
	public void watermarkWithoutAValidLicence() throws Exception {
		open(v -> { });
		// The watermark is expected as light grey text at the centre of the view.
		String watermark = "text " + rv.getWidth() / 2 + "," + rv.getHeight() / 2 + " " + Integer.toHexString(android.graphics.Color.LTGRAY);
		assertTrue(drawOverlay().contains(watermark));
		ReflowableView other = new ReflowableView(rv.getContext());
		// The second view is given this key and is still expected to draw the same watermark,
		// measured by the first view's size.
		other.setLicenseKey("0000-0000-0000-0000");
		TestBooks.show((Activity) rv.getContext(), other);
		Recorder canvas = new Recorder(rv.getWidth(), rv.getHeight());
		other.bcv.draw(canvas);
		other.destroy();
		assertTrue(canvas.drawn.toString(), canvas.drawn.contains(watermark));
	}
}
