/*
 * Opens a three-chapter book in a ReflowableView under Robolectric and follows it to its first
 * page. The chapter URL the view loads is served locally with the chapter's markup. Finishing the
 * load makes the view send a resizeLayout script sized to mainView, and reporting the chapter's
 * layout yields the first PageInformation. webViewFor finds the chapter's WebView by chapterIndex,
 * and tearDown destroys the view and resets Setting's ports.
 */
package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReflowableViewTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	ReflowableView rv;
	final ArrayList<PageInformation> moved = new ArrayList<>();

	@After
	public void tearDown() {
		if (rv != null) rv.destroy();
		Setting.resetPorts();
	}

	/** A view on folder/tales.epub (chapters Morning, Noon, Night), read through SkyProvider, shown full screen. */
	void open() {
		Activity activity = TestBooks.activity();
		rv = TestBooks.reflowableView(activity, folder.getRoot(), moved, new ArrayList<>());
		TestBooks.show(activity, rv);
	}

	/** The chapter web view that holds chapterIndex, or null. */
	SkyWebView webViewFor(int chapterIndex) {
		// A chapter view may not exist yet, hence the wait on a non-null result.
		for (SkyWebView webView : rv.webViews) {
			if (webView.chapterIndex == chapterIndex) return webView;
		}
		return null;
	}

	@Test
	public void opensABookAndShowsTheFirstPage() throws Exception {
		TestBooks.writeBook(folder.getRoot(), "tales.epub", "Tales", "Morning", "Noon", "Night");
		open();

		assertTrue(TestBooks.waitUntil(() -> webViewFor(0) != null, 3000));
		SkyWebView webView = webViewFor(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		// Any port is accepted; the path is the book file followed by its inner chapter path.
		assertTrue(url, url.matches("http://localhost:\\d+/tales\\.epub/OEBPS/text/ch1\\.xhtml"));
		assertEquals(TestBooks.chapter("Morning", "Text of Morning"), TestBooks.fetch(url));

		TestBooks.finishLoading(webView);
		String layout = shadowOf(webView).getLastLoadedUrl();
		// The layout call begins with the main view's width.
		assertTrue(layout, layout.startsWith("javascript:resizeLayout(" + rv.mainView.getWidth() + ","));

		// Three pages of 320, 960 wide, give the first PageInformation: page 0 of 3 in chapter 0
		// of 3.
		TestBooks.navigate(webView, TestBooks.pagingEnd(0, 320, 3, 320, 960, 460));
		assertTrue(TestBooks.waitUntil(() -> !moved.isEmpty(), 5000));
		PageInformation page = moved.get(0);
		assertEquals(0, page.chapterIndex);
		assertEquals(0, page.pageIndex);
		assertEquals(3, page.numberOfPagesInChapter);
		assertEquals("Morning", page.chapterTitle);
		assertEquals(3, page.numberOfChaptersInBook);
	}
}
