package com.syrevan.epub.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts ReaderActivity under Robolectric on the book given by -Dbook (and -Dfixed=true for a
 * fixed-layout book). Robolectric's WebView runs no script, so this plays the WebView's part as the
 * tests do: the page finishes loading, and the script reports its layout (a reflowable chapter of
 * three pages) or that it is ready (fixed layout). README.md has the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RunExample {
	@Test
	public void run() throws Exception {
		boolean fixed = Boolean.getBoolean("fixed");
		// The path is made absolute so that getParent() in ReaderActivity is never null for a bare
		// file name such as "book.epub".
		Intent intent = new Intent().putExtra("book", new File(System.getProperty("book")).getAbsolutePath()).putExtra("fixed", fixed);
		ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
		WebView page = null;
		// Polls up to 50 times at 100 ms of looper time each, about five seconds in all. It stops
		// as soon as some WebView has loaded an http page.
		for (int i = 0; i < 50 && page == null; i++) {
			pass(100);
			page = loadedWebView(activity.getWindow().getDecorView());
		}
		if (page == null) throw new IllegalStateException("the view loaded no page");
		String url = shadowOf(page).getLastLoadedUrl();
		System.out.println("loaded: " + url);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Page started, then page finished, in the order a real WebView reports them, before the
		// script's message is faked.
		client.onPageStarted(page, url, null);
		client.onPageFinished(page, url);
		int width = page.getWidth();
		// For a view 400 wide, this reports pageWidth 400, pageFactor 400 and documentWidth 1200,
		// one width for each of the three pages. heightFactor is the view's height.
		client.shouldOverrideUrlLoading(page, fixed ? "systemevent:initialized" : String.format(Locale.US,
				"systemevent:pagingEnd?gap=0&pageWidth=%d&numberOfPages=3&pageFactor=%d&time=0&documentWidth=%d&heightFactor=%d&end",
				width, width, width * 3, page.getHeight()));
		// Gives the views three seconds to handle the message before the activity finishes.
		pass(3000);
		activity.finish();
	}

	/** Lets ms pass on the main looper and for the views' own timer threads. */
	static void pass(long ms) throws InterruptedException {
		// Each round sleeps 20 ms of real time for the timer threads and advances the main looper
		// 100 ms. ms rounds up to whole rounds: 250 gives three.
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The first WebView under view that has loaded an http page. */
	static WebView loadedWebView(View view) {
		// Depth first, with children in index order, so the first match in that order wins.
		if (view instanceof WebView) {
			String url = shadowOf((WebView)view).getLastLoadedUrl();
			// The URL is null before any load. "http" also matches https.
			if (url != null && url.startsWith("http")) return (WebView)view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				WebView found = loadedWebView(((ViewGroup)view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
