package com.syrevan.epub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

/** Test helpers shared by the view tests: a small EPUB 3 book, an activity to host a view, and the WebView's part. */
final class TestBooks {
	/**
	 * Holds static helpers only.
	 */
	private TestBooks() {
	}

	/** The xhtml of a chapter as writeBook writes it: a heading (id "top") with the title, and one paragraph of text. */
	static String chapter(String title, String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
				+ "</title></head><body><h1 id=\"top\">" + title + "</h1><p>" + text + "</p></body></html>";
	}

	/**
	 * Writes dir/fileName, an EPUB 3 book with a nav document and one chapter per title
	 * (OEBPS/text/ch1.xhtml, ch2.xhtml, …, each made by chapter(title, "Text of " + title)),
	 * and a note outside the reading order (OEBPS/text/notes.xhtml, linear="no").
	 */
	static File writeBook(File dir, String fileName, String bookTitle, String... chapterTitles) throws Exception {
		StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
				+ "<item id=\"notes\" href=\"text/notes.xhtml\" media-type=\"application/xhtml+xml\"/>");
		// The note's itemref comes first, so the spine has chapterTitles.length + 1 items: the
		// note is at index 0 and ch1 at index 1. Tests of the reading order can check that the
		// non-linear note is skipped.
		StringBuilder spine = new StringBuilder("<itemref idref=\"notes\" linear=\"no\"/>");
		StringBuilder toc = new StringBuilder();
		for (int i = 1; i <= chapterTitles.length; i++) {
			// Locale.US keeps %d in ASCII digits. The ids and hrefs must match the entry names at
			// the loop below, which are built by plain concatenation.
			manifest.append(String.format(Locale.US, "<item id=\"c%d\" href=\"text/ch%d.xhtml\" media-type=\"application/xhtml+xml\"/>", i, i));
			spine.append(String.format(Locale.US, "<itemref idref=\"c%d\"/>", i));
			toc.append(String.format(Locale.US, "<li><a href=\"text/ch%d.xhtml\">%s</a></li>", i, chapterTitles[i - 1]));
		}
		File file = new File(dir, fileName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">test-book</dc:identifier>"
					+ "<dc:title>" + bookTitle + "</dc:title><dc:language>en</dc:language></metadata>"
					+ "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
			put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
					+ "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>");
			put(zip, "OEBPS/text/notes.xhtml", chapter("Notes", "A note"));
			for (int i = 1; i <= chapterTitles.length; i++) {
				put(zip, "OEBPS/text/ch" + i + ".xhtml", chapter(chapterTitles[i - 1], "Text of " + chapterTitles[i - 1]));
			}
		}
		return file;
	}

	private static void put(ZipOutputStream zip, String name, String content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes("UTF-8"));
	}

	/** A started, resumed activity to host a view (the views need an Activity as their context). */
	static Activity activity() {
		// setup() runs create, start and resume.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * A ReflowableView on dir/tales.epub, read through SkyProvider, whose PageMovedListener adds
	 * each page moved to moved and each failed move to failed.
	 */
	static ReflowableView reflowableView(Activity activity, File dir, List<PageInformation> moved, List<Boolean> failed) {
		return reflowableView(new ReflowableView(activity), dir, moved, failed);
	}

	/** Sets up rv (a ReflowableView or a test's subclass of it) as reflowableView(activity, …) does; returns it. */
	static ReflowableView reflowableView(ReflowableView rv, File dir, List<PageInformation> moved, List<Boolean> failed) {
		// The book name is fixed, so the caller must have written dir/tales.epub, for example with
		// writeBook(dir, "tales.epub", …).
		rv.baseDirectory = dir.getPath();
		rv.bookName = "tales.epub";
		rv.setContentProvider(new SkyProvider());
		rv.setPageMovedListener(new PageMovedListener() {
			public void onPageMoved(PageInformation pageInformation) { moved.add(pageInformation); }
			public void onChapterLoaded(int chapterIndex) { }
			public void onFailedToMove(boolean isFirstPage) { failed.add(isFirstPage); }
		});
		return rv;
	}

	/** Shows view in activity at the screen's size (the views lay out their pages for the screen) and runs the layout. */
	static void show(Activity activity, View view) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		activity.setContentView(view, new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels));
		idle();
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms pass on the main looper, running what falls due. */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Lets time pass, on the main looper and for the views' own timer threads, until condition
	 * holds or timeoutMs (of looper time) have passed; returns whether it holds.
	 */
	static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// waited counts looper time, not wall time. Each round sleeps 20 ms of real time so the
		// views' timer threads can run, then advances the looper by 100 ms. For example, timeoutMs
		// 1000 gives 11 rounds.
		for (long waited = 0; waited <= timeoutMs; waited += 100) {
			idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
			idleFor(100);
		}
		// This last check catches a condition that became true during the final idleFor.
		return condition.getAsBoolean();
	}

	/**
	 * The page last loaded into webView has finished loading: its WebViewClient's page callbacks
	 * run. (They are called here rather than through performSuccessfulPageLoadClientCallbacks,
	 * which would also run them for every javascript: URL the view loads afterwards.)
	 */
	static void finishLoading(WebView webView) {
		String url = shadowOf(webView).getLastLoadedUrl();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The callbacks run in the order a real load uses them: started, then finished. No favicon
		// is passed.
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		idle();
	}

	/** The page script navigates to url (a systemevent: message). */
	static void navigate(WebView webView, String url) {
		// The override result is ignored; only the view's reaction matters.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
	}

	/** The script answers the last evaluateJavascript call with value (JSON, as the WebView delivers it). */
	static void answer(WebView webView, String value) {
		// This answers only the most recent evaluateJavascript call; earlier callbacks receive
		// nothing.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
		idle();
	}

	/** The systemevent:pagingEnd message that the core script sends after resizeLayout (script contract §3.1). */
	static String pagingEnd(int gap, int pageWidth, int numberOfPages, double pageFactor, double documentWidth, double heightFactor) {
		// Locale.US makes %f use '.' as the decimal point. %f writes six decimals, so a pageFactor
		// of 1.0 becomes "1.000000". time is always 0.
		return String.format(Locale.US, "systemevent:pagingEnd?gap=%d&pageWidth=%d&numberOfPages=%d&pageFactor=%f&time=0&documentWidth=%f&heightFactor=%f&end",
				gap, pageWidth, numberOfPages, pageFactor, documentWidth, heightFactor);
	}

	/** GETs url with a plain HttpURLConnection and returns the body. */
	static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream throws for an error status such as 404, so a missing resource fails the
		// test instead of returning an error body.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			// The connection is released even when reading throws.
			connection.disconnect();
		}
	}
}
