/*
 * Drives a ReflowableView on a three-chapter book under Robolectric, with the test playing each
 * page script. It waits for a chapter's http URL, finishes its load and reports its page count,
 * and it answers evaluated scripts. Each test issues navigation calls, touches or searches, then
 * reads the reported moves in order through expect. expect advances the cursor seen and waits
 * until the view stops activating, so calls never overlap a chapter switch. tearDown destroys the
 * view and resets the ports that Setting keeps across tests.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Turning pages, jumping, paging the whole book and searching in a ReflowableView, the test playing the WebViews' part. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ReflowableNavigationTest.ScaledWebView.class)
public class ReflowableNavigationTest {
	/** The host's part: Robolectric's WebView has no scale (0); a real one shows these pages at scale 1. */
	@Implements(WebView.class)
	public static class ScaledWebView extends ShadowWebView {
		@Implementation
		protected float getScale() {
			return 1f;
		}
	}

	/**
	 * The book file is written here, so each test opens its own copy.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	Activity activity;
	ReflowableView rv;
	/**
	 * Every page move the view reports, in order; expect consumes it from index seen onward.
	 */
	final ArrayList<PageInformation> moved = new ArrayList<>();
	/**
	 * One entry per refused move, holding the boolean the view passed; the first refusal below,
	 * going back from page 0, is recorded as true.
	 */
	final ArrayList<Boolean> failed = new ArrayList<>();
	/**
	 * Paging and search callbacks as strings, compared whole against the expected sequence.
	 */
	final ArrayList<String> events = new ArrayList<>();
	/**
	 * Index of the next entry in moved that expect has not checked yet.
	 */
	int seen;
	/**
	 * The callback reply last answered, so the next reply waits for a new script call instead of
	 * matching the one already answered.
	 */
	ValueCallback<String> answered;

	@After
	public void tearDown() {
		// rv stays null when create threw, so only a built view is destroyed; the ports are reset
		// in every case.
		if (rv != null) rv.destroy();
		Setting.resetPorts();
	}

	/** A view on folder/tales.epub (chapters Morning, Noon, Night), not shown yet. */
	void create() throws Exception {
		TestBooks.writeBook(folder.getRoot(), "tales.epub", "Tales", "Morning", "Noon", "Night");
		activity = TestBooks.activity();
		rv = TestBooks.reflowableView(activity, folder.getRoot(), moved, failed);
	}

	/**
	 * Scans the view's current WebViews; returns null until one holds the chapter, which the wait
	 * in paginate relies on.
	 */
	SkyWebView webViewFor(int chapterIndex) {
		for (SkyWebView webView : rv.webViews) {
			if (webView.chapterIndex == chapterIndex) return webView;
		}
		return null;
	}

	/** The core script in the view that loads chapterIndex: the page has loaded and is laid out in pages pages. */
	void paginate(int chapterIndex, int pages) throws Exception {
		// Both conditions are needed: a WebView may hold the chapter before its http chapter URL
		// is loaded, and finishing the load earlier would act on the wrong page.
		assertTrue("chapter " + chapterIndex + " loads", TestBooks.waitUntil(() -> webViewFor(chapterIndex) != null
				&& shadowOf(webViewFor(chapterIndex)).getLastLoadedUrl().startsWith("http"), 5000));
		SkyWebView webView = webViewFor(chapterIndex);
		TestBooks.finishLoading(webView);
		// One page spans the main view's width, so the chapter's total width grows with the count,
		// e.g. 3 pages of 320 give 960.
		int width = rv.mainView.getWidth();
		TestBooks.navigate(webView, TestBooks.pagingEnd(0, width, pages, width, width * pages, 460));
	}

	/** The next page move reported is to chapterIndex/pageIndex; waits until the view takes the next call. */
	PageInformation expect(int chapterIndex, int pageIndex) throws Exception {
		// Fails after 5 s if no move past seen has been reported.
		assertTrue("a page move is reported", TestBooks.waitUntil(() -> moved.size() > seen, 5000));
		PageInformation page = moved.get(seen++);
		// Compared as "chapter/page" text, so a mismatch shows both numbers at once.
		assertEquals(chapterIndex + "/" + pageIndex, page.chapterIndex + "/" + page.pageIndex);
		// Without this wait the next navigation call could arrive while isActivating or
		// activateWebViewRequested is still set.
		assertTrue(TestBooks.waitUntil(() -> !rv.isActivating && !rv.activateWebViewRequested, 3000));
		return page;
	}

	/** The script in webView is asked something starting with call (returned) and answers value. */
	String reply(WebView webView, String call, String value) throws Exception {
		// Matches only a callback that differs from the one last answered and a script with the
		// given prefix, so repeated identical questions are each answered once.
		assertTrue("the script is asked " + call, TestBooks.waitUntil(() -> shadowOf(webView).getLastEvaluatedJavascriptCallback() != answered
				&& String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(call), 5000));
		String script = shadowOf(webView).getLastEvaluatedJavascript();
		// Remembered before answering, so the next reply waits for a fresh call.
		answered = shadowOf(webView).getLastEvaluatedJavascriptCallback();
		TestBooks.answer(webView, value);
		return script;
	}

	static void touch(View view, int action, int x, int y) {
		// Down and event time are the same instant, which is enough for dispatching single events.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// Runs what the event posted before the next event is sent.
		TestBooks.idle();
	}

	/** A finger drags across the view from x0 to x1 at mid height (once the view takes moves again after a chapter). */
	void swipe(int x0, int x1) throws Exception {
		// Moves are taken again only once the view is no longer unstable after loading a chapter.
		assertTrue(TestBooks.waitUntil(() -> !rv.isUnstable(), 1000));
		int y = rv.getHeight() / 2;
		touch(rv, MotionEvent.ACTION_DOWN, x0, y);
		// Four equal steps, e.g. from 300 to 20 gives 230, 160, 90 and 20.
		for (int i = 1; i <= 4; i++) touch(rv, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y);
		touch(rv, MotionEvent.ACTION_UP, x1, y);
	}

	/** A tap on the touch layer (SkyBaseView) at x. */
	void tap(int x) {
		// Down and up at one point make a tap rather than a drag.
		touch(rv.baseView, MotionEvent.ACTION_DOWN, x, rv.getHeight() / 2);
		touch(rv.baseView, MotionEvent.ACTION_UP, x, rv.getHeight() / 2);
	}

	/** A HighlightListener that gives the app's highlights of each chapter. */
	static HighlightListener highlights(final Highlight... stored) {
		// Only getHighlightsForChapter does work; every other callback ignores its call or returns
		// null.
		return new HighlightListener() {
			public Highlights getHighlightsForChapter(int chapterIndex) {
				Highlights list = new Highlights();
				// Filters by chapterIndex; with nothing stored every chapter gets an empty list.
				for (Highlight h : stored) if (h.chapterIndex == chapterIndex) list.addHighlight(h);
				return list;
			}
			public void onHighlightInserted(Highlight highlight) { }
			public void onHighlightUpdated(Highlight highlight) { }
			public void onHighlightDeleted(Highlight highlight) { }
			public void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect) { }
			public void onNoteIconHit(Highlight highlight) { }
			public Rect getNoteIconRect(int color, int style) { return null; }
			public Bitmap getNoteIconBitmapForColor(int color, int style) { return null; }
			public void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect highlightRect) { }
			public void onDrawCaret(Canvas canvas, Caret caret) { }
		};
	}

	@Test
	public void turnsPagesAndChapters() throws Exception {
		create();
		TestBooks.show(activity, rv);
		paginate(0, 3);
		expect(0, 0);
		rv.gotoPrevPage();
		// Going back from the first page of the first chapter is refused instead of reported as a
		// move.
		assertTrue(TestBooks.waitUntil(() -> failed.size() == 1, 2000));
		assertEquals(true, failed.get(0));
		rv.gotoNextPage();
		expect(0, 1);
		// Chapter 0 has 3 pages, so asking for page 9 lands on its last page, 2.
		rv.gotoPageInChapter(9);
		expect(0, 2);
		rv.gotoPrevPage();
		expect(0, 1);
		int width = rv.getWidth();
		// A tap near the right edge turns forward; the tap at 20 further on turns back.
		tap(width - 20);
		expect(0, 2);
		rv.gotoNextPage();
		// Leaving the last page of chapter 0 loads chapter 1, whose pages must be reported before
		// the move is.
		paginate(1, 2);
		expect(1, 0);
		// No paginate here: chapter 0's pages are already known when the view returns to its last
		// page.
		tap(20);
		expect(0, 2);
		// A right-to-left drag goes forward, and the next, left-to-right, goes back.
		swipe(width - 20, 20);
		expect(1, 0);
		swipe(20, width - 20);
		expect(0, 2);
		rv.gotoNextChapter();
		expect(1, 0);

		rv.setPageTransition(PageTransition.Slide);
		rv.gotoNextPage();
		expect(1, 1);
		rv.gotoPrevPage();
		expect(1, 0);

		rv.setPageTransition(PageTransition.Curl);
		rv.gotoNextPage();
		expect(1, 1);
		// Both page images must be in the pool before the curl's swipe is made.
		assertTrue(TestBooks.waitUntil(() -> rv.bitmapPool.getBitmap(0) != null && rv.bitmapPool.getBitmap(1) != null, 2000));
		swipe(width - 20, 20);
		paginate(2, 1);
		expect(2, 0);
		rv.gotoNextPage();
		// Going past the last page of the last chapter is refused with false.
		assertTrue(TestBooks.waitUntil(() -> failed.size() == 2, 2000));
		assertEquals(false, failed.get(1));
		rv.gotoPrevChapter();
		expect(1, 1);
		// A drag four page widths back is limited: moveDelta ends at minus pageFactor.
		rv.systemMovePageByDelta(-4 * width);
		assertEquals(-rv.pageFactor, rv.moveDelta, 0);
	}

	@Test
	public void rightToLeftSlideGoesLeftToTheNextPage() throws Exception {
		create();
		rv.setRTL(true);
		rv.setPageTransition(PageTransition.Slide);
		TestBooks.show(activity, rv);
		paginate(0, 3);
		expect(0, 0);
		rv.gotoLeft();
		// With right-to-left set, going left is going forward, and nothing is refused.
		expect(0, 1);
		assertEquals("[]", failed.toString());
	}

	@Test
	public void jumpsByPositionTableOfContentsAndHighlight() throws Exception {
		Highlight marked = new Highlight();
		marked.chapterIndex = 0;
		marked.pageIndex = 1;
		create();
		// Halfway through the book opens chapter 1 at page 1, reported at position 0.5.
		rv.setStartPosition(0.5);
		TestBooks.show(activity, rv);
		paginate(1, 2);
		PageInformation page = expect(1, 1);
		assertEquals(0.5, page.pagePositionInBook, 1e-9);

		NavPoints navPoints = rv.getNavPoints();
		assertEquals(3, navPoints.getSize());
		rv.gotoPageByNavPointIndex(2);
		paginate(2, 3);
		// The jump asks the script for the page of the entry's target; the answer 0 gives page 0.
		assertEquals("getPageIndexById3('')", reply(webViewFor(2), "getPageIndexById3", "0"));
		expect(2, 0);
		rv.gotoNextPage();
		expect(2, 1);
		// Jumping by the NavPoint object asks the script again, even though chapter 2 is already
		// shown.
		rv.gotoPageByNavPoint(navPoints.getNavPoint(2));
		reply(webViewFor(2), "getPageIndexById3", "0");
		expect(2, 0);

		rv.gotoPageByPosition(0.25);
		paginate(0, 3);
		expect(0, 2);
		// A position past the end of the book lands on the last page of the last chapter, 2/2.
		rv.gotoPageByPosition(1.5);
		expect(2, 2);

		// The listener must be set before the jump; it lands on the highlight's chapter and page,
		// 0/1.
		rv.setHighlightListener(highlights(marked));
		rv.gotoPageByHighlight(marked);
		expect(0, 1);
	}

	@Test
	public void pagesTheWholeBook() throws Exception {
		// The app's store of page counts: onPaged fills it, and an unknown chapter answers 0 so
		// that the view pages it.
		final HashMap<PagingInformation, Integer> known = new HashMap<>();
		create();
		rv.setGlobalPagination(true);
		rv.setPagingListener(new PagingListener() {
			public void onPagingStarted(int bookCode) { events.add("started"); }
			public void onPaged(PagingInformation p) { known.put(p, p.numberOfPagesInChapter); events.add("paged " + p.chapterIndex + ":" + p.numberOfPagesInChapter); }
			public void onPagingFinished(int bookCode) { events.add("finished"); }
			public int getNumberOfPagesForPagingInformation(PagingInformation p) { Integer n = known.get(p); return n == null ? 0 : n; }
		});
		TestBooks.show(activity, rv);
		// Chapter 1 is stored as 2 pages before paging starts, so the paging WebView loads only
		// ch1 and ch3, and no paged event appears for chapter 1.
		known.put(rv.makePagingInformation(1), 2);
		paginate(0, 3);
		expect(0, 0);

		WebView paging = rv.webViewForPaging;
		// Chapter 0 is reported with 3 pages and chapter 2 with 1; widths scale the same way, 960
		// and 320.
		for (int ci : new int[] { 0, 2 }) {
			String url = "ch" + (ci + 1) + ".xhtml";
			assertTrue(TestBooks.waitUntil(() -> String.valueOf(shadowOf(paging).getLastLoadedUrl()).endsWith(url), 20000));
			TestBooks.finishLoading(paging);
			TestBooks.navigate(paging, TestBooks.pagingEnd(0, 320, 3 - ci, 320, 320 * (3 - ci), 460));
		}
		assertTrue(TestBooks.waitUntil(() -> events.contains("finished"), 20000));
		assertEquals("[started, paged 0:3, paged 2:1, finished]", events.toString());
		// The chapters hold 3 + 2 + 1 = 6 pages, so position 1.0 is page index 5, the last.
		assertEquals(5, rv.getPageIndexInBookByPagePositionInBook(1.0));

		rv.gotoNextPage();
		PageInformation page = expect(0, 1);
		assertEquals(1, page.pageIndexInBook);
		assertEquals(6, page.numberOfPagesInBook);
		rv.gotoNextChapter();
		paginate(1, 2);
		// Chapter 1 starts after chapter 0's 3 pages, so its page 0 is index 3 in the book.
		assertEquals(3, expect(1, 0).pageIndexInBook);
	}

	@Test
	public void searchesTheBook() throws Exception {
		final ArrayList<SearchResult> hits = new ArrayList<>();
		create();
		rv.setHighlightListener(highlights());
		rv.setSearchListener(new SearchListener() {
			public void onKeySearched(SearchResult r) { hits.add(r); events.add("hit " + r.chapterIndex + " " + r.chapterTitle + " p" + r.pageIndex + " " + r.text); }
			public void onSearchFinishedForChapter(SearchResult r) { events.add("chapter " + r.chapterIndex + " " + r.numberOfSearched); }
			public void onSearchFinished(SearchResult r) { events.add("finished " + r.numberOfSearched); }
		});
		TestBooks.show(activity, rv);
		paginate(0, 3);
		expect(0, 0);

		WebView search = rv.webViewForSearch;
		// The apostrophe reaches the script escaped as \', so the quoted argument stays whole.
		rv.searchKey("no'on");
		TestBooks.finishLoading(search);
		assertEquals("findAll('no\\'on')", reply(search, "findAll", "\"not_found\""));
		// A new key starts the search again from chapter 0, which reports zero hits.
		rv.searchKey("noon");
		TestBooks.finishLoading(search);
		reply(search, "findAll('noon')", "\"not_found\"");
		rv.searchMore();
		// Each searchMore loads the next chapter into the search WebView, here ch2.xhtml.
		assertTrue(shadowOf(search).getLastLoadedUrl().endsWith("ch2.xhtml"));
		TestBooks.finishLoading(search);
		// The answer carries two hits separated by =====; the events below show them on pages 0
		// and 1 with texts "Noon" and "Text of Noon".
		reply(search, "findAll('noon')", "\"1#####0#####3#####0#####H1#####Noon=====2#####8#####11#####1#####P#####Text of Noon=====end\"");
		rv.pauseSearch();
		// While paused, searchMore loads a javascript: URL instead of the next chapter; the
		// following call goes on with ch3.xhtml.
		rv.searchMore();
		TestBooks.idle();
		assertTrue(shadowOf(search).getLastLoadedUrl().startsWith("javascript:"));
		rv.searchMore();
		assertTrue(shadowOf(search).getLastLoadedUrl().endsWith("ch3.xhtml"));
		TestBooks.finishLoading(search);
		reply(search, "findAll('noon')", "\"not_found\"");
		rv.searchMore();
		TestBooks.idle();
		// The per-chapter count is cumulative: 2 after chapter 1, still 2 after chapter 2, and 2
		// at the end.
		assertEquals("[chapter 0 0, chapter 0 0, hit 1 Noon p0 Noon, hit 1 Noon p1 Text of Noon, chapter 1 2, chapter 2 2, finished 2]", events.toString());

		// The second hit leads to chapter 1, page 1.
		rv.gotoPageBySearchResult(hits.get(1));
		paginate(1, 2);
		expect(1, 1);

		events.clear();
		rv.searchKey("night");
		// Stopped at once: the first chapter's answer is still reported, and the next searchMore
		// ends the search with 0.
		rv.stopSearch();
		TestBooks.finishLoading(search);
		reply(search, "findAll('night')", "\"not_found\"");
		rv.searchMore();
		TestBooks.idle();
		assertTrue(shadowOf(search).getLastLoadedUrl().startsWith("javascript:"));
		assertEquals("[chapter 0 0, finished 0]", events.toString());
	}
}
