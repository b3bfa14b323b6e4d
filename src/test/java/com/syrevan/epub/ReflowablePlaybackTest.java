package com.syrevan.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Media-overlay and text-to-speech playback of ReflowableView, driven as an app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ReflowablePlaybackTest.ScriptedWebView.class)
public class ReflowablePlaybackTest {
	/** The host's WebView: a page scale of 1, and every script call kept so the test can answer each. */
	@Implements(WebView.class)
	public static class ScriptedWebView extends ShadowWebView {
		/**
		 * Static, since the test reaches the calls through the class; setUp clears it so each test
		 * starts empty.
		 */
		static final List<Object[]> calls = new ArrayList<>();

		@Implementation
		protected float getScale() {
			return 1f;
		}

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// super first, so the shadow's last evaluated script and callback are set whatever the
			// test does with calls.
			super.evaluateJavascript(script, callback);
			calls.add(new Object[] {script, callback});
		}
	}

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	ReflowableView rv;
	SkyWebView webView;
	final List<PageInformation> moved = new ArrayList<>();
	final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		ScriptedWebView.calls.clear();
	}

	@After
	public void tearDown() {
		if (rv != null) rv.destroy();
		Setting.resetPorts();
	}

	/** Writes folder/tales.epub: one chapter of three sentences (ids w1-w3), with a SMIL overlay (1 s of audio each) if asked. */
	void writeBook(boolean overlay) throws Exception {
		// Name and content pairs; mimetype is the first entry, as the EPUB container format
		// requires.
		String[] files = {
			"mimetype", "application/epub+zip",
			"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
			"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">tales</dc:identifier>"
					+ "<dc:title>Tales</dc:title><dc:language>en</dc:language></metadata><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"" + (overlay ? " media-overlay=\"s1\"" : "") + "/>"
					+ "<item id=\"s1\" href=\"smil/ch1.smil\" media-type=\"application/smil+xml\"/></manifest>"
					+ "<spine><itemref idref=\"c1\"/></spine></package>",
			"OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
					+ "<nav epub:type=\"toc\"><ol><li><a href=\"text/ch1.xhtml\">Day</a></li></ol></nav></body></html>",
			"OEBPS/text/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Day</title></head><body><p>"
					+ "<span id=\"w1\">Morning comes.</span> <span id=\"w2\">Birds sing.</span> <span id=\"w3\">Night falls.</span></p></body></html>",
			"OEBPS/smil/ch1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
					+ "<seq epub:textref=\"../text/ch1.xhtml\">" + par(1) + par(2) + par(3) + "</seq></body></smil>"};
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "tales.epub")))) {
			// Steps by two over the name and content pairs.
			for (int i = 0; i < files.length; i += 2) {
				zip.putNextEntry(new ZipEntry(files[i]));
				zip.write(files[i + 1].getBytes("UTF-8"));
			}
		}
	}

	static String par(int i) {
		// Clip i runs from i-1 s to i s: par(2) plays 1 s to 2 s of ch1.mp3.
		return "<par id=\"p" + i + "\"><text src=\"../text/ch1.xhtml#w" + i + "\"/><audio src=\"../audio/ch1.mp3\" clipBegin=\"" + (i - 1)
				+ "s\" clipEnd=\"" + i + "s\"/></par>";
	}

	/** Opens the book (setup runs first, as an app sets the view up) and shows the first page of 3 (pageWidth 320). */
	void open(Runnable setup, MediaOverlayListener listener) throws Exception {
		Activity activity = TestBooks.activity();
		rv = TestBooks.reflowableView(activity, folder.getRoot(), moved, new ArrayList<>());
		rv.setMediaOverlayListener(listener);
		setup.run();
		TestBooks.show(activity, rv);
		// Waits until the first WebView holds chapter 0 before using it.
		assertTrue(TestBooks.waitUntil(() -> !rv.webViews.isEmpty() && rv.webViews.get(0).chapterIndex == 0, 3000));
		webView = rv.webViews.get(0);
		TestBooks.finishLoading(webView);
		TestBooks.navigate(webView, TestBooks.pagingEnd(0, 320, 3, 320, 960, 460));
		assertTrue(TestBooks.waitUntil(() -> !moved.isEmpty(), 5000));
	}

	/** The script answers its (first unanswered) call of script with value; false if it was never called. */
	static boolean answer(String script, String value) throws InterruptedException {
		// Waits up to 3 s for the call; when it never comes, the loop below finds nothing and
		// answers false.
		TestBooks.waitUntil(() -> ScriptedWebView.calls.stream().anyMatch(c -> c[0].equals(script)), 3000);
		for (Object[] call : ScriptedWebView.calls) {
			if (call[0].equals(script)) {
				// The loop returns right after the removal, so the iterator never moves on past
				// it.
				ScriptedWebView.calls.remove(call);
				@SuppressWarnings("unchecked") ValueCallback<String> callback = (ValueCallback<String>) call[1];
				callback.onReceiveValue(value);
				// Idles so what the view does with the answer runs before the test goes on.
				TestBooks.idle();
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits in real time, the looper's clock standing still, until condition holds: the players'
	 * timer threads run while what they post runs on the looper.
	 */
	static boolean settle(BooleanSupplier condition) throws InterruptedException {
		// At most 150 rounds of 20 ms, about 3 s.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			TestBooks.idle();
		}
		return condition.getAsBoolean();
	}

	/** Where the overlay's MediaPlayer stands, in ms. */
	int position() {
		return rv.mediaOverlay.player.player.getCurrentPosition();
	}

	/** Takes the events so far, leaving the list empty. */
	List<String> events() {
		TestBooks.idle();
		List<String> taken = new ArrayList<>(events);
		events.clear();
		return taken;
	}

	@Test
	public void playsTheMediaOverlayMarksItsTextAndFollowsItsPages() throws Exception {
		writeBook(true);
		open(() -> { }, new MediaOverlayListener() {
			public void onParallelStarted(Parallel parallel) {
				events.add("start " + parallel.hash);
				// The listener turns the page when the parallel's text is on another page, as an
				// app following the audio would.
				if (parallel.pageIndex != rv.getPageIndexInChapter()) rv.gotoPageInChapter(parallel.pageIndex);
				rv.changeElementColor("#FFFF00", parallel.hash);
			}
			public void onParallelEnded(Parallel parallel) {
				events.add("end " + parallel.hash);
				rv.restoreElementColor();
			}
			public void onParallelsEnded() { events.add("ends"); }
			public void onSynthesisToFileRequested(SkyUtterance utterance) { }
		});
		// The view asks the page of each parallel's text: w1 and w2 are on page 0, w3 on page 1.
		assertTrue(answer("getPageIndexById3('w1')", "0"));
		assertTrue(answer("getPageIndexById3('w2')", "0"));
		assertTrue(answer("getPageIndexById3('w3')", "1"));
		// A 3000 ms clip for the audio file, registered before playback so the player can prepare
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rv.book.opfDir + "/audio/ch1.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		assertTrue(rv.isMediaOverlayAvailable());

		rv.playFirstParallelInPage();
		assertEquals(Arrays.asList("start w1"), events());
		assertEquals("javascript:changeElementColorById('w1','#FFFF00');", shadowOf(webView).getLastLoadedUrl());
		assertTrue(rv.isPlayingStarted());
		rv.pausePlayingParallel();
		assertTrue(rv.isPlayingPaused());
		rv.playFirstParallelInPage(); // played again, not resumed: the list is built afresh
		assertEquals(Arrays.asList("start w1"), events());
		assertEquals(3, rv.parallelCountInChapter());
		rv.resumePlayingParallel();
		assertFalse(rv.isPlayingPaused());

		// The audio passes the end of w1's clip: the player moves on by itself.
		TestBooks.idleFor(1100);
		// settle, not waitUntil: the player's timer thread has to post the move to w2.
		assertTrue(settle(() -> events.contains("start w2")));
		assertEquals(Arrays.asList("end w1", "start w2"), events());
		rv.playNextParallel();
		assertEquals(Arrays.asList("end w2", "start w3"), events());
		assertEquals(1, rv.getPageIndexInChapter());
		// w3's clip begins at 2 s, so the player stands at 2000 ms.
		assertEquals(2000, position());
		rv.playPrevParallel();
		assertEquals(Arrays.asList("end w3", "start w2"), events());
		assertEquals(0, rv.getPageIndexInChapter());
		// Stop, then play from w3's page; previous, then next: each clip starts at its beginning.
		rv.stopPlayingParallel();
		rv.gotoPageInChapter(1);
		rv.playFirstParallelInPage();
		assertEquals(Arrays.asList("start w3"), events());
		assertEquals(2000, position());
		rv.playPrevParallel();
		rv.playNextParallel();
		assertEquals(Arrays.asList("end w3", "start w2", "end w2", "start w3"), events());
		assertEquals(2000, position());
		rv.playParallelByIndex(2);
		assertEquals(Arrays.asList("start w3"), events());
		assertEquals("w3", rv.getParallelByIndex(2).hash);
		rv.playNextParallel();
		// Next after the last parallel reports only the end of all parallels.
		assertEquals(Arrays.asList("ends"), events());
		rv.stopPlayingParallel();
		assertEquals("javascript:stopMedia();", shadowOf(webView).getLastLoadedUrl());
		assertFalse(rv.isPlayingStarted());
	}

	/**
	 * The speech engine (the host) writes the file TtsPlayer asked for, a 5 s clip, and reports it
	 * done, as a real engine does; returns the text it was given.
	 */
	static String engineSynthesizes() throws InterruptedException {
		// A one-element array so the lambda can hand back the file it found.
		File[] last = {null};
		assertTrue(settle(() -> {
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			File file = tts == null ? null : shadowOf(tts).getLastSynthesizeToFile();
			// TtsPlayer asks for a file ending in "prep"; it counts only once the file exists.
			if (file == null || !file.getName().endsWith("prep") || !file.exists()) return false;
			last[0] = file;
			return true;
		}));
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		String id = last[0].getName().replace("prep", "");
		// The clip is registered under the name without "prep", the file the player is then given.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(last[0].getParent(), id).getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		String text = engine.getLastSynthesizeToFileText();
		engine.getUtteranceProgressListener().onDone(id);
		// Playback ticks queue up during the sleep, as they would on a busy main thread.
		Thread.sleep(300); // a busy main thread: playback ticks queue up meanwhile
		TestBooks.idle();
		return text;
	}

	@Test
	public void speaksThePageTextWhenTtsIsOnAndNothingWithoutOverlayOrTts() throws Exception {
		writeBook(false);
		open(() -> {
			rv.setTTSLanguage(Locale.FRANCE);
			rv.setTTSPitch(1.5f);
			rv.setTTSSpeedRate(0.8f);
			// The app keeps highlights (none here); the view marks text only for an app that does.
			rv.setHighlightListener((HighlightListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HighlightListener.class},
					(proxy, method, args) -> method.getName().equals("getHighlightsForChapter") ? new Highlights() : null));
		}, new MediaOverlayListener() {
			public void onParallelStarted(Parallel parallel) {
				events.add("start " + parallel.text.content.trim());
				rv.markParellelHighlight(parallel, Color.YELLOW);
			}
			public void onParallelEnded(Parallel parallel) {
				events.add("end " + parallel.text.content.trim());
				rv.removeParallelHighlights();
			}
			public void onParallelsEnded() { events.add("ends"); }
			public void onSynthesisToFileRequested(SkyUtterance utterance) { }
		});
		// No overlay and speech off: the controls do nothing.
		rv.playFirstParallelInPage();
		assertFalse(rv.isMediaOverlayAvailable());
		assertFalse(rv.isPlayingStarted());
		assertNull(rv.getParallelByIndex(0));
		assertEquals(Arrays.asList(), events());

		rv.setTTSEnabled(true);
		rv.gotoPageInChapter(0);
		assertTrue(answer("getTextInPage()", "\"0ASDFASDFASDF26ASDFASDFASDFMorning comes. Birds sing.\""));
		assertTrue(TestBooks.waitUntil(() -> moved.size() == 2, 3000));
		rv.playFirstParallelInPage();
		assertEquals("Morning comes.", engineSynthesizes());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
		Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
		// Pitch 1.5 reaches the engine as 150 and speed 0.8 as 80: each times 100.
		assertEquals(150, engineParams.getInt("pitch"));
		assertEquals(80, engineParams.getInt("rate"));
		assertTrue(settle(() -> events.contains("start Morning comes.")));
		assertEquals(Arrays.asList("start Morning comes."), events());
		// The spoken sentence is marked: the script gives its rectangles on page 0.
		assertTrue(answer("getRectsForTTS(0,0,0,13)", "\"left=10&top=20&right=150&bottom=40&end\""));
		assertEquals(1, rv.highlightRects.getSize());
		assertTrue(rv.highlightRects.getHighlightRect(0).forTTS);
		assertEquals(0, rv.highlightRects.getHighlightRect(0).pageIndex);
		rv.pausePlayingParallel();
		assertTrue(rv.isPlayingPaused());
		rv.resumePlayingParallel();
		assertFalse(rv.isPlayingPaused());

		// The clip ends: the next sentence is synthesized and spoken.
		TestBooks.idleFor(5100);
		assertEquals("Birds sing.", engineSynthesizes());
		assertTrue(settle(() -> events.contains("start Birds sing.")));
		assertEquals(Arrays.asList("end Morning comes.", "start Birds sing."), events());
		// The end of the spoken sentence removed its marks.
		assertEquals(0, rv.highlightRects.getSize());
		rv.playPrevParallel();
		assertTrue(settle(() -> events.contains("start Morning comes.")));
		assertEquals(Arrays.asList("end Birds sing.", "start Morning comes."), events());
		rv.playNextParallel();
		assertTrue(settle(() -> events.contains("start Birds sing.")));
		assertEquals(Arrays.asList("end Morning comes.", "start Birds sing."), events());
		rv.playNextParallel();
		assertEquals(Arrays.asList("ends"), events());

		// The engine fails the first try of the text: it is asked again.
		rv.sayText("Good night.");
		engineFails();
		assertEquals("Good night.", engineSynthesizes());
		assertTrue(settle(() -> events.contains("start Good night.")));
		rv.stopPlayingParallel();
		assertFalse(rv.isPlayingStarted());
		// Destroying the view shuts the speech engine down.
		rv.destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		// Already destroyed; null keeps tearDown from destroying it again.
		rv = null;
	}

	/** The speech engine (the host) reports an error for the file TtsPlayer asked for, having written nothing. */
	static void engineFails() throws InterruptedException {
		assertTrue(settle(() -> {
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			File file = tts == null ? null : shadowOf(tts).getLastSynthesizeToFile();
			return file != null && file.getName().endsWith("prep") && file.exists();
		}));
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		File file = engine.getLastSynthesizeToFile();
		// Deleted before the error, so the engine leaves no file behind.
		assertTrue(file.delete());
		engine.getUtteranceProgressListener().onError(file.getName().replace("prep", ""));
	}

	@Test
	public void speaksTheAppsParallelsFromTheFirstWhenATinyOneIsDropped() throws Exception {
		writeBook(false);
		open(() -> { }, null);
		rv.setTTSEnabled(true);
		ArrayList<Parallel> given = new ArrayList<>();
		for (String text : new String[] {".", "Morning comes.", "Birds sing."}) {
			Parallel par = new Parallel();
			par.isTTS = true;
			par.text.content = text;
			par.identifier = "given" + given.size() + ".wav";
			par.parallelIndex = given.size();
			given.add(par);
		}
		// The app's three parallels; the one of just "." is dropped, leaving 2.
		rv.tts.loadText("Morning comes. Birds sing.", 0, 0, 0, given);
		rv.playFirstParallelInPage();
		assertEquals(2, rv.tts.getParallelCount());
		assertEquals("Morning comes.", engineSynthesizes());
	}
}
