/*
 * Displays a reflowable EPUB as a paginated Android view. Each spine item loads into one web view
 * from a small pool, served through a local ContentServer, and injected script lays the chapter
 * out in columns. A chapter load runs from loadChapter to onPageFinished (installScript, then
 * postProcess and resizeLayout) to a systemevent:pagingEnd URL that stores page metrics and marks
 * the view loaded. A 100 ms timer then swaps that view in, and finalProcess places the page,
 * captures curl bitmaps and notifies listeners. Two more web views paginate and search chapters in
 * the background. Shared fields (chapterIndex, pageIndex, numberOfPages, pageFactor, moveDirection
 * and busy flags) are changed from handlers, timers and script callbacks, so order rests on posted
 * delays.
 */
package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import android.content.Context;
import android.os.Vibrator;
import android.webkit.ValueCallback;
import java.io.IOException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebSettings.ZoomDensity;
import android.widget.Toast;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.SystemClock;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import android.app.ProgressDialog;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;
import android.os.Debug;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;
import java.util.regex.Matcher;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements SkyControlHandler for the caret and selection overlays, CurlListener for curl-view
 * page turns, MediaPlayerListener for media-overlay and text-to-speech playback, and
 * GestureDetector.OnGestureListener, whose fling handler only logs. The view casts its context to
 * Activity in several places, so it must be created with an Activity.
 */
@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler,CurlListener, MediaPlayerListener ,GestureDetector.OnGestureListener
{
	/**
	 * True when the host asked for a fixed orientation. Loading, searching and paging lock
	 * rotation themselves and release it afterwards only when this is false.
	 */
	boolean isRotationLocked;
	/**
	 * Holds socketForStandby, where a background chapter's web view is parked at full size so its
	 * first page can be drawn into a bitmap for curling past the chapter end.
	 */
	RelativeLayout contentViewForStandby;

	/**
	 * Used only to post runnables for activation, smart loading and background paging. Messages go
	 * unchanged to the base class.
	 */
	class GeneralHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	}

	/**
	 * Set when a tapped video receives events. destroy() then reloads chapter 0 instead of loading
	 * about:blank. The flag is cleared once a chapter reports onChapterLoaded.
	 */
	boolean isVideoPlayed = false;
	/**
	 * Pixel distance that curlToLeft and curlToRight use for the start and end points of their
	 * synthetic curl gesture.
	 */
	int delta;

	/**
	 * Pixel format of every captured page and background bitmap. ARGB_4444 uses half the memory of
	 * ARGB_8888 but keeps only four bits per channel.
	 */
	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
	/**
	 * Fraction of the view width passed to the layout script as the horizontal page gap. Scroll
	 * mode also insets the web view sockets by a fifth of it.
	 */
	double horizontalGapRatio = 0.15;
	/**
	 * Fraction of the view height passed to the layout script as the vertical gap. In scroll mode
	 * it also sets the top and bottom inset of the sockets.
	 */
	double verticalGapRatio = 0.1;
	private static final String TAG = "EPub";

	ImageView backgroundView;
	ImageView contentBackgroundView;
	RelativeLayout mainView;
	RelativeLayout contentView;
	RelativeLayout mediaView;
	/**
	 * The pooled web view currently shown for chapterIndex. It is swapped by processActivation, so
	 * scripts run through executeScript always target the shown chapter.
	 */
	SkyWebView webView;
	/**
	 * Hidden web view that lays out chapters one by one for whole-book page counts. It has its own
	 * bridge and latch.
	 */
	SkyWebView webViewForPaging;
	/**
	 * Hidden web view that loads each chapter in turn during a search and runs findAll in it.
	 */
	SkyWebView webViewForSearch;

	SkyBaseView baseView;
	/**
	 * scv is the SkyControlView stacked above the shown web view (carets, selection, cover) and
	 * bcv the one below it (highlights). bbv and cbv are plain views painted with the background
	 * colour.
	 */
	SkyControlView scv;
	SkyControlView bcv;
	View cbv;
	View bbv;

	CurlView curlView;
	GeneralWebChromeClient generalChromeClient;
	GeneralJavaScriptInterface generalJavaScriptInterface;
	GeneralJavaScriptInterfaceForPaging generalJavaScriptInterfaceForPaging;
	GeneralJavaScriptInterfaceForSearch generalJavaScriptInterfaceForSearch;
	/**
	 * Each latch is replaced by its bridge's execute() and released by that bridge's setResult.
	 * The executeScript helpers wait on it with a timeout.
	 */
	public CountDownLatch latch;
	public CountDownLatch latchForPaging;
	public CountDownLatch latchForSearch;
	GeneralHandler generalHandler;

	/**
	 * Captured page bitmaps keyed by page index, which the curl renderer draws. It is cleared
	 * whenever pages change, because the cached images would no longer match the layout.
	 */
	BitmapPool bitmapPool = new BitmapPool();

	/**
	 * Narrow image strips at the left and right edges that draw a stack of pages. They are shown
	 * only when no background image is set.
	 */
	ImageView leftStackView;
	ImageView rightStackView;
	Bitmap pagesStack;
	Bitmap pagesCenter;
	Bitmap backgroundForLandscape;
	Bitmap backgroundForPortrait;
	Bitmap contentBackground;
	Bitmap bottomBitmap;
	Rect contentRectForLandscape;
	Rect contentRectForPortrait;

	public CustomView customView;

	/**
	 * When true, highlights are painted into the DOM by script and found through carets. When
	 * false they are drawn from highlightRects, and gotoPage reports page moves.
	 */
	boolean useDOMForHighlight;

	/*state*/
	int moveDirection;
	/**
	 * Index of the spine item being read. loadChapterAsMain sets it before the new web view is
	 * ready, so during loading it can differ from webView.chapterIndex.
	 */
	int chapterIndex;
	int chapterIndexForPaging;
	/**
	 * Saved by backupPosition together with oldPagePositionInChapter, so restorePosition can
	 * return after a search.
	 */
	int oldChapterIndex;
	int numberOfElements;
	/**
	 * Requested two-page spread. isDoublePaged() also requires landscape and paged (non-scroll)
	 * mode.
	 */
	boolean doublePaged = false;
	/**
	 * Book fraction to open at when startMode is 0. loadEPub turns a negative value into 0.
	 */
	double startPositionInBook;
	NavPoint startNavPoint;
	/**
	 * Fraction 0..1 of the chapter where the current page starts (pageIndex / numberOfPages).
	 * Reload, rotation and chapter jumps with moveDirection 1 use it to find the same place after
	 * pagination changes.
	 */
	double pagePositionInChapter;
	double pageDelta;
	double oldPagePositionInChapter;
	double pagePositionInBook;
	/**
	 * Zero-based page within the current chapter. In right-to-left books index 0 is still the
	 * chapter's first page.
	 */
	int pageIndex;
	/**
	 * Folder holding the unpacked book. loadEPub strips one trailing slash and does nothing when
	 * this or bookName is empty.
	 */
	public String baseDirectory = "";
	public String bookName = "";
	Book book;
	/**
	 * True from the start of a load or reload until finalProcess's capture stage. While it is set,
	 * the paging timer waits and captures take only one page on each side.
	 */
	boolean isLoading;
	boolean isImmersiveMode = false;
	boolean isFingerTractionForSlide = true;
	/**
	 * Copied into every Highlight, PageInformation and PagingInformation this view creates, so
	 * listeners can tell books apart.
	 */
	public int bookCode;
	int defaultBackgroundColor = Color.WHITE;
	int defaultForegroundColor = Color.BLACK;
	int backgroundColor = defaultBackgroundColor;
	int foregroundColor = defaultForegroundColor;
	/**
	 * Font size passed to resizeLayout. When fontUnit contains "em" it is divided by 1000, so 1200
	 * becomes 1.2.
	 */
	int fontSize = 0;
	String fontName = "";
	int lineSpacing = -1;
	/**
	 * Element id to open when moveDirection is 8. finalProcess resolves it to a page once the
	 * chapter is paginated.
	 */
	String hashLocation;
	/**
	 * Highlight to reveal after a chapter load, for a search hit (moveDirection 16) or a highlight
	 * jump (32). getPageIndexByHighlight2 turns it into a page.
	 */
	Highlight targetHighlight;
	/**
	 * Page count of the shown chapter, copied from the web view's pagingEnd report at activation.
	 * getNumberOfPages asks the script only while this is -1.
	 */
	int numberOfPages;
	int anchorIndex;
	/**
	 * False until the first onLayout, which starts the content server and schedules startInit. The
	 * page provider, paging task and font changes also check it.
	 */
	boolean initialized = false;
	/**
	 * Fraction of the main view's width used by touchEnd for two tap zones, each half of it wide.
	 * For example, width 1000 and ratio 0.4 give zones 0–199 and 801–999. The default 0 leaves no
	 * zones.
	 */
	float navigationAreaWidthRatio;
	/**
	 * True while a search is paused at a chapter boundary. stopSearch then finishes the search at
	 * once instead of waiting.
	 */
	boolean isPaused;

	int numberOfSearchedInChapter;
	int numberOfSearched;
	String currentKey;
	/**
	 * One past the chapter being searched, because loadChapterForSearch increments it after
	 * starting the load. Results subtract one to get their chapter.
	 */
	int chapterIndexLastSearched;
	boolean isPauseRequested;
	boolean isStopRequested;


	/**
	 * Host option for whole-book page numbers. isPaging is true while the paging web view is
	 * working through unpaginated chapters.
	 */
	boolean isGlobalPaging;
	boolean isPaging;

	private ContentServer server;

	/**
	 * startServer builds the ContentServer from the provider when one is set, otherwise from the
	 * listener. The provider wins when both are set.
	 */
	private ContentListener contentListener;
	private ContentProvider contentProvider;

	/**
	 * Every drawn highlight rectangle in the chapter, each tagged with its page and Highlight. It
	 * is rebuilt by makeHighlightRects after each chapter activation.
	 */
	public HighlightRects highlightRects = new HighlightRects(this);
	public ArrayList<NoteIconRect> noteIconRects = new ArrayList<NoteIconRect>();
	HighlightListener highlightListener;
	PageMovedListener pageMovedListener;
	SelectionListener selectionListener;
	PagingListener pagingListener;
	SearchListener searchListener;
	StateListener stateListener;
	ClickListener clickListener;
	BookmarkListener bookmarkListener;
	ScriptListener scriptListener;

	/**
	 * Engine state reported to stateListener: LOADING, BUSY, ROTATING or NORMAL. Page textures and
	 * reload only proceed in NORMAL (or ROTATING for reload).
	 */
	State state;
	PageInformation currentPageInformation;

	/**
	 * Page metrics from the layout script's pagingEnd report. gap and pageWidth feed
	 * getSystemNumberOfPages. pageFactor is the horizontal scroll step of one page and
	 * heightFactor the vertical step, both in web units.
	 */
	int gap = 0;
	int pageWidth= 0;
	double pageFactor = 0;
	double heightFactor = 0;

	/**
	 * isRotation covers a configuration change until hideCover. isFirst stays set until the first
	 * chapter is fully shown. isReloading covers a relayout until finalProcess's capture stage.
	 */
	boolean isRotation;
	boolean isFirst;
	boolean isReloading;


	/**
	 * Media-overlay sequence parsed for the current chapter, or null when the chapter has none or
	 * parsing failed.
	 */
	Sequence bodySequence = null;

	boolean hasMediaOverlay = false;
	MediaOverlay mediaOverlay = null;
	MediaOverlayListener mediaOverlayListener = null;
	VideoListener videoListener = null;

	TtsPlayer tts = null;

	String cacheDir;

	PageTransition pageTransition;
	/**
	 * Scale applied to every captured bitmap. smartCurlQuality lowers it so the longer screen side
	 * maps to at most 1280 pixels.
	 */
	double curlQuality = 1.0f;
	/* gestures */
	GestureDetector gd;

	/**
	 * True while a Slide transition is moving the page, so note icons are not hit-tested and the
	 * lower overlay redraws.
	 */
	public boolean isSliding = false;

	String licenseKey;
	boolean isLicenseChecked;
	boolean isValidLicense;

	int bookmarkCode;
	boolean isBookmarked;

	int numberOfPagesForSearch;
	/**
	 * isDrawingOnFront is set when the web views cannot be made transparent, and backgrounds then
	 * fall back to plain colour. forceDrawingOnFront is requested by the colour constructor and
	 * resolved per device in isTransparentAvailable.
	 */
	public boolean isDrawingOnFront = false;
	public boolean forceDrawingOnFront = false;

	public int selectorColor = Color.DKGRAY;
	public int selectionColor = 0x22222222;
	/**
	 * Cache of page counts from the paging listener, searched with equals(). Only non-zero counts
	 * are added.
	 */
	public ArrayList<PagingInformation> pagingInformations = new ArrayList<PagingInformation>();

	/**
	 * Whole-book totals for global page numbers. -1 means not yet computed, and both are reset at
	 * every chapter activation.
	 */
	private int numberOfPagesInBook = -1;
	private int numberOfPagesBeforeCurrentChapter = -1;

	public ArrayList<ExternalFont> externalFonts = new ArrayList<ExternalFont>();

	/**
	 * Extra search-hit highlights drawn along with targetHighlight after a search jump.
	 * makeHighlightRects clears them on any other kind of load.
	 */
	public ArrayList<Highlight> highlighsForSearchResults = new ArrayList<Highlight>();

	public String fontUnit = "px";

	public boolean isDirectRead = false;
	/**
	 * Tracks whether useHardware() has already switched the shown web view to a hardware layer. It
	 * stops repeated switches and selects the redraw helpers.
	 */
	public boolean isHardware = false;
	/**
	 * Read by shouldSkipEvents. When a flag is false, taps on that kind of element do not switch
	 * to the hardware layer.
	 */
	public boolean isSendingEventsToIFrame = true;
	public boolean isSendingEventsToVideo = true;
	public boolean isSendingEventsToAudio = true;
	public boolean enforceToUseSoftwareLayer = false;
	public Timer actionTimer;

	/**
	 * Set when the main chapter changes or is reloaded. processActivation clears it after showing
	 * the matching view. Background chapter loads are refused while it is set.
	 */
	boolean activateWebViewRequested;
	boolean isGlobalOffset = false;
	/**
	 * 0 opens the book at startPositionInBook, 1 at startNavPoint. It is set by the
	 * setStartPosition overloads.
	 */
	int startMode = 0;
	boolean isScrollMode = false;
	boolean isFullSearch = false;
	boolean isKeepBackground = false;
	boolean isSystemSelectionEnabled = false;
	boolean isTTSEnabled = false;
	Locale ttsLocale = null;
	float ttsPitch = 1.0f;
	float ttsSpeedRate = 1.0f;
	boolean isNavigationAreaEnabled = true;
	/**
	 * 0, 1 or 2 from checkDevice. adjustDelayFactor uses it to pick delayFactor when no factor was
	 * set.
	 */
	int deviceGrade = 1;

	public void setNavigationAreaEnabled(boolean value)
	{
		isNavigationAreaEnabled = value;
	}

	public void setTTSLanguage(Locale ttsLocale)
	{
		this.ttsLocale = ttsLocale;
	}

	public void setTTSPitch(float pitch)
	{
		this.ttsPitch = pitch;
	}
	public void setTTSSpeedRate(float rate)
	{
		this.ttsSpeedRate = rate;
	}

	public void setTTSEnabled(boolean value)
	{
		isTTSEnabled = value;
	}

	public boolean isTTSEnabled()
	{
		return isTTSEnabled;
	}


	public void sayText(String text)
	{
		if(tts!=null)
		{
			tts.speak(text);
		}
	}


	public void setSystemSelectionEnabled(boolean value)
	{
		isSystemSelectionEnabled = value;
	}

	public void keepBackgroundColor(boolean value)
	{
		isKeepBackground = value;
	}

	public void setScrollMode(boolean value)
	{
		isScrollMode = value;
	}
	public boolean isScrollMode()
	{
		return isScrollMode;
	}

	public void useSoftwareLayer()
	{
		enforceToUseSoftwareLayer = true;
	}


	public void setFullSearch(boolean value)
	{
		isFullSearch = value;
	}

	boolean isLongClickEnabled = true;

	public void setLongClickEnabled(boolean enabled)
	{
		isLongClickEnabled = enabled;
	}

	/**
	 * From API 19 (KitKat) scripts are run through evaluateJavascript callbacks. Older versions
	 * use the blocking bridges with latches, and many methods branch on this.
	 */
	public boolean shouldBeAsynchronous()
	{
		if(getOSVersion()>=Build.VERSION_CODES.KITKAT)
		{
			return true;
		}
		return false;
	}

	public void setGlobalOffset(boolean value)
	{
		isGlobalOffset = value;
	}

	public void setSendingEventsToIFrameEnabled(boolean enabled)
	{
		isSendingEventsToIFrame = enabled;
	}

	public void setSendingEventsToVideoEnabled(boolean enabled)
	{
		isSendingEventsToVideo = enabled;
	}

	public void setSendingEventsToAudioEnabled(boolean enabled)
	{
		isSendingEventsToAudio = enabled;
	}

	public void setDirectRead(boolean isDirectRead)
	{
		this.isDirectRead = isDirectRead;
	}

	public void registerExternalFont(String fontName, String fontPath)
	{
		ExternalFont ef = new ExternalFont(fontName, fontPath);
		externalFonts.add(ef);
	}

	/**
	 * setRTL(true) overrides the book's direction. Otherwise the book's own flag is used, which is
	 * false before a book is loaded.
	 */
	public boolean isRTL()
	{
		boolean res = false;
		if(isRTLEnforced)
		{
			return true;
		}
		if(book==null)
		{
			return false;
		}
		res = book.isRTL;
		return res;
	}

	boolean isRTLEnforced = false;

	public void setRTL(boolean isRTL)
	{
		isRTLEnforced = isRTL;
	}

	/**
	 * Requires a loaded book. Before loadEPub has created it, this throws a NullPointerException.
	 */
	public boolean isVerticalWriting()
	{
		return book.isVerticalWriting;
	}

	/**
	 * Forced off below KitKat. When on, getRealWidth and getRealHeight use the raw display size,
	 * including system bars.
	 */
	public void setImmersiveMode(boolean isImmersiveMode)
	{
		this.isImmersiveMode = isImmersiveMode;
		if(getOSVersion()<Build.VERSION_CODES.KITKAT)
		{
			this.isImmersiveMode = false;
		}
	}

	/**
	 * Parses through double so script values such as "12.7" become 12. Empty or non-numeric text
	 * throws NumberFormatException.
	 */
	int toInt(String value)
	{
		double dv = Double.parseDouble(value);
		return (int)dv;
	}

	double toDouble(String value)
	{
		double dv = Double.parseDouble(value);
		return dv;
	}



	public void setSelectorColor(int selectorColor)
	{
		this.selectorColor = selectorColor;
	}
	public void setSelectionColor(int selectionColor)
	{
		this.selectionColor = selectionColor;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	/**
	 * Calls WebView.onPause or onResume through reflection and ignores any failure.
	 */
	private void toggleWebViewState(WebView webview, boolean pause) {
		try { Class.forName("android.webkit.WebView").getMethod(pause ? "onPause" : "onResume", (Class[]) null).invoke(webview, (Object[]) null);
		} catch(Exception e) { }
	}

	/**
	 * Tears down everything the view owns. It blanks and destroys every pooled web view, cancels
	 * the action timer, empties the container views, stops the media overlay and speech, and
	 * recycles the background and stack bitmaps. It then stops background paging and the content
	 * server. An exception anywhere is logged and skips the remaining steps.
	 */
	public void destroy()
	{
		try{
			debug("destory() called");
			if(this.webView!=null)
			{
				this.webView.onPause();
				// After a tapped video, chapter 0 is loaded into the shown view instead of a blank
				// page.
				if(isVideoPlayed)
				{
					loadChapterAsMain(0);
				}
				else
				{
					this.webView.loadUrl("about:blank");
				}


			}
			// Frees the port settings that startServer and the book parser read through Setting.
			Setting.resetPorts();

			if(actionTimer!=null)
			{
				actionTimer.cancel();
				actionTimer = null;
			}

			// The shown webView is also in this list, so it is paused, blanked and destroyed here
			// as well.
			if(webViews!=null)
			{
				for(int i=0;i<webViews.size();i++)
				{
					SkyWebView webView = webViews.get(i);
					webView.onPause();
					webView.loadUrl("about:blank");
					toggleWebViewState(webView,true);
					webView.removeAllViews();
					webView.destroy();
					webView = null;
				}
				webViews.clear();
			}


			if(contentView!=null) contentView.removeAllViews();
			if(contentViewForStandby!=null) contentViewForStandby.removeAllViews();
			if(mainView!=null) mainView.removeAllViews();

			if(contentProvider!=null)
			{
				contentProvider = null;
			}

			if(contentListener!=null)
			{
				contentListener = null;
			}

			if(hasMediaOverlay)
			{
				if(mediaOverlay!=null)
				{
					mediaOverlay.stop();
				}
			}

			// When the host did not lock rotation, any orientation request made while loading is
			// released.
			if(!isRotationLocked)
			{
				unlockRotation();
			}

			if(this.bitmapPool!=null)
			{
				this.bitmapPool.clearAll();
			}

			if(this.pagesStack!=null&&!this.pagesStack.isRecycled())
			{
				this.pagesStack.recycle();
			}

			if(this.pagesCenter!=null&&!this.pagesCenter.isRecycled())
			{
				this.pagesCenter.recycle();
			}

			if(this.backgroundForLandscape!=null&&!this.backgroundForLandscape.isRecycled())
			{
				this.backgroundForLandscape.recycle();
			}

			if(this.backgroundForPortrait!=null&&!this.backgroundForPortrait.isRecycled())
			{
				this.backgroundForPortrait.recycle();
			}


			if(this.contentBackground!=null&&!this.contentBackground.isRecycled())
			{
				this.contentBackground.recycle();
			}



			if(this.bottomBitmap!=null&&!this.bottomBitmap.isRecycled())
			{
				this.bottomBitmap.recycle();
			}


			if(tts!=null)
			{
				tts.release();
			}

			stopPagingTask();
			stopServer();


		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	protected void onWindowVisibilityChanged(int state)
	{
	}



	/**
	 * Detaching the view from its window always runs destroy(), which also destroys the pooled web
	 * views.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		try{
			debug("onDetachedFromWindow() called");
			super.onDetachedFromWindow();
			destroy();
		}catch(Exception e)
		{
			e.printStackTrace();
		}



	}

	/**
	 * Display width including system bars. From JELLY_BEAN it reads Display.getRealMetrics; later
	 * pre-JELLY_BEAN versions call the getRawWidth and getRawHeight methods found by reflection.
	 * Any reflection failure returns 0. The context must be an Activity because of the cast.
	 */
	@SuppressLint("NewApi")
	public int getRawWidth()
	{
		int width = 0;
		int height = 0;

		Activity parent = (Activity)this.getContext();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = parent.getWindowManager().getDefaultDisplay();

		Method mGetRawH = null;
		Method mGetRawW = null;
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				display.getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}
			else
			{

				if(getOSVersion()<=Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					display.getRealMetrics(metrics);
					width = metrics.widthPixels;
					height = metrics.heightPixels;
				}

				else
				{

					// raw size through the hidden Display methods
					mGetRawH = Display.class.getMethod("getRawHeight");
					mGetRawW = Display.class.getMethod("getRawWidth");

					try
					{
						width = (Integer) mGetRawW.invoke(display);
						height = (Integer) mGetRawH.invoke(display);
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						return 0;
					} catch (IllegalAccessException e)
					{
						e.printStackTrace();
						return 0;
					} catch (InvocationTargetException e)
					{
						e.printStackTrace();
						return 0;
					}

				}
			}

		} catch(NoSuchMethodException e3)
		{
			e3.printStackTrace();
			return 0;
		}

		return width;
	}

	/**
	 * Same lookup as getRawWidth, returning the height. Reflection failures also give 0.
	 */
	@SuppressLint("NewApi")
	public int getRawHeight(){

		int width = 0;
		int height = 0;

		Activity parent = (Activity)this.getContext();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = parent.getWindowManager().getDefaultDisplay();

		Method mGetRawH = null;
		Method mGetRawW = null;
		try
		{

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				display.getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}
			else
			{
				if(getOSVersion()<=Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					display.getRealMetrics(metrics);
					width = metrics.widthPixels;
					height = metrics.heightPixels;
				}
				else
				{
					// raw size through the hidden Display methods
					mGetRawH = Display.class.getMethod("getRawHeight");
					mGetRawW = Display.class.getMethod("getRawWidth");

					try
					{
						width = (Integer) mGetRawW.invoke(display);
						height = (Integer) mGetRawH.invoke(display);

					} catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						return 0;
					} catch (IllegalAccessException e)
					{
						e.printStackTrace();
						return 0;
					} catch (InvocationTargetException e)
					{
						e.printStackTrace();
						return 0;
					}
				}
			}

		}catch(NoSuchMethodException e)
		{
			e.printStackTrace();
			return 0;
		}

		return height;
	}



	/**
	 * Raw display width in immersive mode, otherwise the width from the resources' display
	 * metrics.
	 */
	public int getRealWidth()
	{
		int rw  = 0;
		if(isImmersiveMode)
		{
			rw = getRawWidth();
		}
		else
		{
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			rw = width;
		}
		return rw;
	}

	/**
	 * Raw display height in immersive mode, otherwise this view's own laid-out height, which is 0
	 * before the first layout.
	 */
	public int getRealHeight()
	{
		int rh = this.getHeight();

		if(isImmersiveMode)
		{
			rh = getRawHeight();
		}
		else
		{
			rh = this.getHeight();
		}

		return rh;
	}

	/**
	 * Applies the lock at once. Unlocking with isRotationLocked false releases the orientation to
	 * UNSPECIFIED.
	 */
	public void setRotationLocked(boolean locked)
	{
		this.isRotationLocked = locked;
		if(locked)
		{
			lockRotation();
		}
		else
		{
			unlockRotation();
		}
	}
	public boolean isRotationLocked()
	{
		return this.isRotationLocked;
	}


	public void setLicenseKey(String key)
	{
		this.licenseKey = key;
	}

	/**
	 * Parses one group of the license key as hexadecimal. Text that is not hex gives -1, which
	 * checkLicense treats as a failure.
	 */
	public int convertToInt(String hex)
	{
		int res = -1;
		try
		{
			res = Integer.parseInt(hex,16);
		}catch(NumberFormatException nfe)
		{
			res = -1;
		}
		return res;
	}
	/**
	 * Sets isLicenseChecked first, so even a failed check is cached. The key must be 19
	 * characters: four 4-digit hex groups with dashes at positions 4, 9 and 14. First group mod
	 * 1277 must be 1. Second group mod 2087 (a remainder of 3 is read as 629) may be at most 100
	 * below Setting.getVersion(). Third group mod 2837 must be 0. Fourth group mod 3323 must be at
	 * most 5.
	 */
	private boolean checkLicense()
	{
		isLicenseChecked = true;
		isValidLicense = false;
		if(licenseKey==null) return false;
		if(licenseKey.length()!=19) return false;
		if(licenseKey.charAt(4)!='-') return false;
		if(licenseKey.charAt(9)!='-') return false;
		if(licenseKey.charAt(14)!='-') return false;
		String firstKey = licenseKey.substring(0,4);
		String secondKey = licenseKey.substring(5,9);
		String thirdKey = licenseKey.substring(10,14);
		String fourthKey = licenseKey.substring(15,19);
		int firstValue = convertToInt(firstKey);
		int secondValue = convertToInt(secondKey);
		int thirdValue = convertToInt(thirdKey);
		int fourthValue = convertToInt(fourthKey);
		if(firstValue==-1||secondValue==-1||thirdValue==-1||fourthValue==-1)
		{
			return false;
		}
		else
		{
			int firstModulus = 1277;
			int secondModulus = 2087;
			int thirdModulus = 2837;
			int fourthModulus = 3323;
			int firstRemainder = -1;
			int secondRemainder = -1;
			int thirdRemainder = -1;
			int fourthRemainder = -1;
			int expectedOs = 1;
			int expectedVersion = 3;
			int expectedViewer = 0;
			int maxType = 5;
			firstRemainder	 = firstValue%firstModulus;
			if(firstRemainder!=expectedOs) return false;
			secondRemainder = secondValue%secondModulus;
			if(secondRemainder==3) secondRemainder = 629;
			int sdkVersion = Setting.getVersion();
			int delta = sdkVersion - secondRemainder;
			if(delta>100) return false;
			thirdRemainder	 = thirdValue%thirdModulus;
			if(thirdRemainder!=expectedViewer) return false;
			fourthRemainder = fourthValue%fourthModulus;
			if(fourthRemainder>maxType) return false;
			isValidLicense = true;
			return isValidLicense;
		}
	}

	/**
	 * Only logs. Nothing is paused.
	 */
	public void pauseControl()
	{
		Log.d("EPub","pauseControl");
	}

	/**
	 * Restarts the content server through startServer. That method builds a new server and does
	 * not stop any existing one.
	 */
	public void resumeControl()
	{
		Log.d("EPub","resumeControl");
		startServer();
	}

	/**
	 * The check runs on the first call only. Later calls return the cached result even if
	 * setLicenseKey changes the key afterwards.
	 */
	public boolean isLicensed()
	{
		if(isLicenseChecked)
		{
			return isValidLicense;
		}
		else
		{
			return checkLicense();
		}
	}

	/**
	 * True only for high-density (hdpi) screens whose longer side is exactly 800 pixels.
	 */
	public boolean isHighDensityPhone()	{
		boolean isHighDensityPhone = false;
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		int max = Math.max(height, width);
		if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH && max == 800) {
			isHighDensityPhone = true;
		}
		return isHighDensityPhone;
	}

	public int getVersion()
	{
		return Script.getVersion();
	}

	/**
	 * Before the first chapter has been shown (isFirst), only the field changes. Afterwards the
	 * curl view is synced again, and for Curl the captured pages are rebuilt.
	 */
	public void setPageTransition(PageTransition pageTransition)
	{
		this.pageTransition = pageTransition;
		if(!isFirst)
		{
			syncCurlView();
			if(pageTransition==PageTransition.Curl)
			{
				repaintAll();
			}
		}
	}



	/**
	 * When true, the content server drops the book's own .ttf fonts unless the URL appears in
	 * fontName. See ConnectionHandler.isIgnored.
	 */
	private boolean isBookFontIgnored = true;

	public void setBookFontIgnored(boolean value)
	{
		this.isBookFontIgnored = value;
	}

	public void setBookFontEnabled(boolean value)
	{
		this.isBookFontIgnored = !value;
	}

	public boolean isBookFontIgnored()
	{
		return isBookFontIgnored;
	}
	public boolean isBookFontEnabled()
	{
		return !isBookFontIgnored;
	}

	public ArrayList<SkyWebView> webViews = new ArrayList<SkyWebView>();


	/**
	 * Multiplier applied to the load-based rotation delay in getComputedRotationDelayTime.
	 */
	private float rotationFactor = 1.0f;
	private int reloadDelayTime;
	private int reloadDelayTimeForRotation;
	private int finalDelayTime;
	private int searchDelayTime;
	private int initDelayTime;
	private int captureDelayTime;
	private int captureDelayTimeForRotation;
	private int syncDelayTime;
	private int syncDelayTimeForRotation;
	private int recalcDelayTime;
	private int repaintDelayTime;
	private int shakeDelayTime;
	private int rotationDelayTime;
	private int bringDelayTime;
	/**
	 * -1 means not chosen yet. adjustDelayFactor then picks it from deviceGrade when the book
	 * loads. It scales the final, capture and show delays and is passed to resizeLayout.
	 */
	private double delayFactor;


	/**
	 * Blocking script bridge for the chapter web views. The same instance is registered as GJI on
	 * every pooled view, but execute() always targets the current webView. setResult stores the
	 * reply and releases latch, so executeScript can wait for it.
	 */
	final class GeneralJavaScriptInterface {

		String res = new String();
		boolean isValueSet = false;
		public String getInterfaceName() {
			return "GJI";
		}
		public void execute(String command) {
			res = "";	// in case of reuse
			latch = new CountDownLatch(1);

			isValueSet = false;
			// The command runs inside an immediately called function whose result has "" appended,
			// so any value arrives as text. A thrown error gives ''. For example, a command
			// evaluating to 3 delivers "3".
			String js = "javascript:"+"window."+getInterfaceName()+".setResult("+"(function(){try{return "+command+"+\"\";}catch(js_eval_err){return '';}})()"+");";
			webView.loadUrl(js);
		}
		/**
		 * Called by script with the reply. "undefined" is turned into an empty string, so callers
		 * only need to test isEmpty().
		 */
		@JavascriptInterface
		public void setResult(String value) {
			res = value;
			if (res.equals("undefined")) res = "";
			isValueSet = true;
			latch.countDown();

		}
		@JavascriptInterface
		public void dummy(String msg){
			setResult(msg);
		}

	}


	/**
	 * Same protocol for webViewForPaging, using latchForPaging. The command is passed to setResult
	 * directly, without the try wrapper or string conversion of the main bridge.
	 */
	final class GeneralJavaScriptInterfaceForPaging {

		String res = new String();
		boolean isValueSet = false;
		public String getInterfaceName() {
			return "GJI";
		}
		public void execute(String command) {
			res = "";	// in case of reuse
			latchForPaging = new CountDownLatch(1);

			isValueSet = false;
			final String js = "javascript:"+getInterfaceName()+".setResult("+command+")";
			webViewForPaging.loadUrl(js);

		}
		@JavascriptInterface
		public void setResult(String value) {
			res = value;
			if (res.equals("undefined")) res = "";
			isValueSet = true;
			latchForPaging.countDown();

		}
		@JavascriptInterface
		public void dummy(String msg){
			setResult(msg);
		}

	}

	/**
	 * Same protocol for webViewForSearch, using latchForSearch and the direct setResult call of
	 * the paging bridge.
	 */
	final class GeneralJavaScriptInterfaceForSearch {

		String res = new String();
		boolean isValueSet = false;
		public String getInterfaceName() {
			return "GJI";
		}
		public void execute(String command) {
			res = "";	// in case of reuse
			latchForSearch = new CountDownLatch(1);

			isValueSet = false;
			final String js = "javascript:"+getInterfaceName()+".setResult("+command+")";
			webViewForSearch.loadUrl(js);

		}
		@JavascriptInterface
		public void setResult(String value) {
			res = value;
			if (res.equals("undefined")) res = "";
			isValueSet = true;
			latchForSearch.countDown();

		}
		@JavascriptInterface
		public void dummy(String msg){
			setResult(msg);
		}

	}

	/**
	 * Runs reportSystem off the UI thread. loadEPub starts one per opened book.
	 */
	private class ReportTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... vs)
		{
			reportSystem();
			return null;
		}
	}


	/**
	 * True between showCover and hideCover. movedToLeft and movedToRight skip raising the content
	 * view while a chapter load covers the page.
	 */
	boolean isCovered = false;
		
	/**
	 * Defaults are set first, then setDelayTimesForTest overrides the reload, final, capture and
	 * sync delays, and the search delay from KitKat. So the later values are the ones in effect.
	 */
	private void setDelayTimes(){
		reloadDelayTime = 1000;
		reloadDelayTimeForRotation = 1000;
		finalDelayTime = 500;
		searchDelayTime = 500;
		captureDelayTime = 1200;
		captureDelayTimeForRotation = 1200;
		syncDelayTime = 100;
		syncDelayTimeForRotation = 200;
		recalcDelayTime = 2000;
		initDelayTime = 50;
		rotationDelayTime = 1500;
		repaintDelayTime = 200;
		shakeDelayTime = 100;
		bringDelayTime = 500;
		delayFactor = -1;
		
		setDelayTimesForTest();
	}
	
	/**
	 * Any positive value stays in effect for the life of the view, because adjustDelayFactor only
	 * picks a factor while delayFactor is zero or below.
	 */
	public void setDelayFactor(double d){
		if(delayFactor<=0){ // if delayFactor was not set.
			delayFactor = 1.0;
		}
		delayFactor = d;
		
	}
	
	
	private void setDelayTimesForFastDevices(){
		reloadDelayTime = 100;
		finalDelayTime = 250;
		captureDelayTime = 400;
		syncDelayTime = 100;
		if(getOSVersion()>=Build.VERSION_CODES.KITKAT){
			searchDelayTime = 1000;
		}
	}
	
	private void setDelayTimesForTest(){
		reloadDelayTime = 100;
		finalDelayTime = 250;
		captureDelayTime = 50;
		syncDelayTime = 100;
		if(getOSVersion()>=Build.VERSION_CODES.KITKAT){
			searchDelayTime = 1000;
		}		
	}
	
	public void setBringDelayTime(int bringDelayTime){
		this.bringDelayTime = bringDelayTime;
	}
	
	public void setReloadDelayTime(int reloadDelayTime){
		this.reloadDelayTime = reloadDelayTime;
	}

	public void setReloadDelayTimeForRotation(int reloadDelayTimeForRotation){
		this.reloadDelayTimeForRotation = reloadDelayTimeForRotation;
	}

	public void setRotationDelayTime(int rotationDelayTime){
		this.rotationDelayTime = rotationDelayTime;
	}	
	
	public void setFinalDelayTime(int finalDelayTime){
		this.finalDelayTime = finalDelayTime;
	}

	public void setRotationFactor(float rotationFactor){ 
		this.rotationFactor = rotationFactor;
	}


	public void setRecalcDelayTime(int recalcDelayTime){
		this.recalcDelayTime = recalcDelayTime;
	}
	
	private boolean touchEnabled = true;
	
	/**
	 * Also forwards to scv, which makeLayout creates in the constructor. curlToLeft and
	 * curlToRight read scv's flag and ignore turns while touch is off.
	 */
	public void setTouchEnabled(boolean isEnabled){
		touchEnabled = isEnabled;
		scv.setTouchEnabled(isEnabled);
	}

	/**
	 * When false, stylesheets of books whose isSigil flag is set are dropped by the content server
	 * through ConnectionHandler.isIgnored.
	 */
	boolean isSigilStyleEnabled = true;
	
	public void setSigilStyleEnabled(boolean enabled){
		isSigilStyleEnabled = enabled;
	}
	
	public boolean isSigilStyleEnabled(){
		return isSigilStyleEnabled;
	}
	
	
	/**
	 * When false, every .css request from the book is dropped, so only the engine's own styles
	 * apply.
	 */
	boolean isBookStyleEnabled = true;

	public void setBookStyleEnabled(boolean enabled){
		isBookStyleEnabled = enabled;
	}
	
	public void setStyleEnabled(boolean enabled){
		isBookStyleEnabled = enabled;
	}	
	
	public boolean isBookStyleEnabled(){
		return isBookStyleEnabled;
	}
	
	/**
	 * Callbacks the ContentServer calls for each request. They supply skyepub.css contents and
	 * decide which book stylesheets and fonts to drop.
	 */
	class ConnectionHandler implements ConnectionListener{
		@Override
		public void connectionRequested(String url) {
		}
		@Override
		public String getBuiltInContent(String url) {	
			String res = "";
			// Only the skyepub.css request is answered here, with the per-chapter style from the
			// script listener. Anything else, or a null or empty style, gives an empty string.
			// The chapter is the folder the url names (installScript links "<chapter>/skyepub.css").
			if(url.contains("skyepub.css")){
				if(scriptListener!=null){
					String[] segments = url.split("/");
					String style = scriptListener.getStyleForChapter(Integer.parseInt(segments[segments.length-2]));
					if(style!=null){
						if(!style.isEmpty()){
							res = style;
						}
					}
				}
			}
			return res;
		}
		@Override
		public Book getBook() {
			return book;
		}
		/**
		 * Rules in order: any .css of a book with isSigil set when its styles are off; any .css
		 * when book styles are off; a .ttf when book fonts are ignored, unless fontName contains
		 * the URL. Without a book nothing is ignored.
		 */
		@Override
		public boolean isIgnored(String url){
			if(book==null) return false;
			if(url.contains(".css") && book.isSigil && !isSigilStyleEnabled()){
				debug ("Sigil Stylesheet found and ignored.");
				return true;
			}			
			if(url.contains(".css") && !isBookStyleEnabled()){
				debug ("Book Stylesheet found and ignored.");
				return true;
			}
			if(url.contains(".ttf") && isBookFontIgnored() && fontName.contains(url)==false){
				debug ("Book Font found and ignored.");
				return true;
			}
			return false;
		}
	}
	
	public void resetServer(){
		try{
			stopServer();
			Setting.resetPorts();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds to Setting.getPort0(). A SkyProvider first receives the context. When neither a
	 * provider nor a listener is set, server stays as it was. With none ever built, the failure
	 * from start() is caught and only logged.
	 */
	private void startServer(){
		try {
			ConnectionHandler connectionListener = new ConnectionHandler();
			int port = Setting.getPort0();
			if(contentListener!=null){
				server = new ContentServer(port, mHandler, baseDirectory, contentListener, connectionListener );
			}
			if(contentProvider!=null){
				if(contentProvider.getClass() == SkyProvider.class){
					SkyProvider sp =  (SkyProvider)contentProvider;
					sp.setContext(getContext());
				}
				server = new ContentServer(port, mHandler, baseDirectory, contentProvider, connectionListener );
			}
			server.start();
		} catch (Exception e) {
			debug(e.getMessage());
		}
	}
	
	private void stopServer(){
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Override
	protected void finalize() throws Throwable, IOException {
		super.finalize();	
	}
	
	public void setContentListener(ContentListener listener){
		this.contentListener = listener;
	}
	
	public void setContentProvider(ContentProvider provider){
		this.contentProvider = provider;
	}
	
	public Book getBook(){
		return book;
	}
	
	/**
	 * Passed to the ContentServer. It only reads the message data and acts on nothing.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData();
		}
	};		
	
	boolean isRestoring;

	
	/**
	 * Maps a point inside mainView to this view's coordinates by adding mainView's left offset,
	 * which is the content margin set in recalcLayout.
	 */
	public int convertX(int x){
		return mainView.getLeft() + x;
	}
	
	public int convertY(int y){
		return mainView.getTop() + y;
	}	
	
	private String monitor(){
		String script = "monitor()";
		String res = executeScript(script);
		return res;
	}	
	
	private String getInformation(){
		String script = "getInformation()";
		String res = executeScript(script);
		return res;
	}	
	
	/**
	 * Hides both the background image and the main view while a rotation relayout runs.
	 * hideBackgroundForRotation shows them again.
	 */
	private void showBackgroundForRotation(){
		backgroundView.setVisibility(View.INVISIBLE);
		mainView.setVisibility(View.INVISIBLE);

	}
	
	private void hideBackgroundForRotation(){
		backgroundView.setVisibility(View.VISIBLE);
		mainView.setVisibility(View.VISIBLE);					

		}
	
	/**
	 * Marks the page as covered. Only during a rotation does it change visibility, through
	 * showBackgroundForRotation.
	 */
	private void showCover(){
		debug("showCover");
		isCovered = true;
		if(isRotation){
			showBackgroundForRotation();
		}
		else{
			if(pageTransition == PageTransition.Curl){
			}
			else{
			}
		}
	}
	
	/**
	 * For transitions other than Curl the views are always shown again. During a rotation they are
	 * shown too. Otherwise the page-stack edges return when the web view is visible. isRotation is
	 * cleared last, so isRotation ends with hideCover.
	 */
	private void hideCover(){
		debug("hideCover");
		isCovered = false;
		if(pageTransition == PageTransition.Curl){
		}
		else{
			hideBackgroundForRotation();
		}
	
		if(isRotation){
			hideBackgroundForRotation();
		}
		else{
			if(webView.getVisibility() == View.INVISIBLE) {
			}
			else{
				showPagesStack();
			}
		}
		isRotation = false;		
	}	
	
	private void backupPosition(){
		oldPagePositionInChapter = pagePositionInChapter;
		oldChapterIndex = chapterIndex;
	}
	
	/**
	 * Loads the saved chapter with moveDirection 1, so finalProcess returns to the saved fraction
	 * of that chapter.
	 */
	private void restorePosition(){
		isRestoring = true;
		pagePositionInChapter = oldPagePositionInChapter;
		moveDirection = 1;
		loadChapterAsMain(oldChapterIndex);
	}	
	
	
	/**
	 * Parses one hit of a findAll reply. Six fields are split on "#####": uniqueIndex,
	 * startOffset, endOffset, pageIndex, nodeName and text. Positions are derived from pageIndex:
	 * page 3 of 12 in chapter 4 of 10 gives 0.25 in the chapter and (4 + 0.25) / 10 = 0.425 in the
	 * book. Any parse failure yields null.
	 */
	private SearchResult makeSearchResult(String s){
		try{
			if(s==null || s.isEmpty() || s.equalsIgnoreCase("end") || s.equalsIgnoreCase("not_found") || s.length() == 0) {
				return null;
			}
			String sp = "#####";     
			String[] ra = s.split(sp);
			if(ra.length<6){
				return null;
			}
			SearchResult sr = new SearchResult();
			sr.text = refineText(ra[5]);
			sr.nodeName = ra[4];
			sr.uniqueIndex = toInt(ra[0]);
			sr.startOffset = toInt(ra[1]);
			sr.endOffset = toInt(ra[2]);
			sr.chapterIndex = chapterIndexLastSearched-1; 
			sr.chapterTitle = book.getChapterTitle(sr.chapterIndex);
			sr.numberOfSearched = numberOfSearched;
			sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
			
			// A NaN page from the script counts as the chapter's first page.
			if(ra[3].equals("NaN")){
				sr.pageIndex = 0;
			}
			else{
				sr.pageIndex = toInt(ra[3]);	
			}
			
			if(numberOfPagesForSearch != 0){
				sr.pagePositionInChapter = (double) sr.pageIndex / numberOfPagesForSearch;
			}
			else{
				sr.pagePositionInChapter = 0.0;
			}
			
			double globalPosition = sr.chapterIndex + sr.pagePositionInChapter;
			sr.pagePositionInBook = globalPosition/book.spine.size();
			sr.numberOfPagesInChapter = numberOfPagesForSearch;
			sr.numberOfChaptersInBook = book.spine.size();
			return sr;
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Hits are duplicates when they are in the same chapter with equal start and end offsets.
	 * uniqueIndex is not part of the comparison.
	 */
	boolean hasSearchResult(ArrayList<SearchResult> results, SearchResult sa){		
		for(int i=0;i<results.size();i++){
			SearchResult ta = results.get(i);
			if(ta.chapterIndex!= sa.chapterIndex){
				continue;
			}
			if(ta.startOffset== sa.startOffset && ta.endOffset== sa.endOffset){
				return true;
			}
		}
		return false;
				
	}
	
	/**
	 * Hits are separated by "=====". A segment with fewer than six fields, such as a lone appended
	 * "END", is skipped by makeSearchResult. Duplicates are dropped. Returns null for null or
	 * empty input.
	 */
	private ArrayList<SearchResult> makeSearchResults(String s){
		if(s==null || s.isEmpty()) return null;
		if(s.length()==0) return null;
		
		s = s + "END"; 
		String sp = "=====";     
		String[] ra = s.split(sp);
		
		if(ra.length==0){
			return null;
		}
		
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		for(int i=0;i<ra.length;i++){
			SearchResult sa = makeSearchResult(ra[i]);
			if(sa == null){
				continue;
			}
			if(!hasSearchResult(results, sa)){
				results.add(sa);
			}
		}	
		return results;
	}
	
	/**
	 * Runs findAll in the search view and reports each hit to searchListener with running totals,
	 * skipping hits on html or body nodes. It then reports the chapter's end. Below KitKat it
	 * blocks on the bridge; from KitKat the reply comes through evaluateJavascript. Counts only
	 * rise when a listener is set.
	 */
	private void searchKeyInCurrentChapter(){
		numberOfSearchedInChapter = 0;
		if(shouldBeAsynchronous()==false){ 
			String rawResult = findAll(currentKey);	
		    ArrayList<SearchResult> results = makeSearchResults(rawResult);
		    if(results!=null){
		    	for(int i=0;i<results.size();i++){
		    		SearchResult sr = results.get(i);
		    		
					if(searchListener!=null && sr!=null){
						if(sr.nodeName.toLowerCase().equals("html")) continue;
						if(sr.nodeName.toLowerCase().equals("body")) continue;
						numberOfSearched++  ;
						numberOfSearchedInChapter++;
						sr.numberOfSearched = numberOfSearched;
						sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
						
						searchListener.onKeySearched(sr);	
									
					}
		    	}
		    }
			SearchResult fr = makeFinalResult();
			if(searchListener!=null){
				searchListener.onSearchFinishedForChapter(fr);
			}							
		}
		else{
			// escape the key so it stays inside the single-quoted script string
			String safeKey = currentKey == null ? null : currentKey.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
			String script = String.format(Locale.US, "findAll('%s')", safeKey);
			
			webViewForSearch.evaluateJavascript(script, new ValueCallback<String>() {
			    @Override
			    public void onReceiveValue(String rawResult) {
					try{
						
						if(rawResult==null || rawResult.isEmpty()) return;												
						// evaluateJavascript returns the value JSON-encoded. Escaped newlines
						// become real ones, and quotes and remaining backslashes are removed
						// before parsing.
						rawResult = rawResult.replace("\\n","\n");
						rawResult = rawResult.replace("\"","");
						rawResult = rawResult.replace("\\","");

					    ArrayList<SearchResult> results = makeSearchResults(rawResult);
					    if(results!=null){
					    	for(int i=0;i<results.size();i++){
					    		SearchResult sr = results.get(i);
					    		
								if(searchListener!=null && sr!=null){
									if(sr.nodeName.toLowerCase().equals("html")) continue;
									if(sr.nodeName.toLowerCase().equals("body")) continue;
									
									numberOfSearched++  ;
									numberOfSearchedInChapter++;
									sr.numberOfSearched = numberOfSearched;
									sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
									
									searchListener.onKeySearched(sr);	
												
								}
					    	}
					    }
						SearchResult fr = makeFinalResult();
						if(searchListener!=null){
							searchListener.onSearchFinishedForChapter(fr);
						}							
					}
					catch(Exception e){
						e.printStackTrace();
						
					} 
			    	
			    }

			});
			
		}
	}
	
	/**
	 * Starts a whole-book search at chapter 0. It saves the position for restorePosition, locks
	 * rotation unless the host already did, resets the counters and loads the first chapter into
	 * the search view. The rest runs from that view's page-finished callback.
	 */
	public void searchKey(String key){
		backupPosition();
		if(isRotationLocked==false){
			lockRotation();
		}
		isPaused = false;
		isStopRequested = false;
		isPauseRequested = false;
		currentKey = key; 
		chapterIndexLastSearched = 0;
		numberOfSearched = 0;
		numberOfSearchedInChapter = 0;
		loadChapterForSearch();
	}

	
	private void searchKeyMore(){
		loadChapterForSearch();
	}
		
	/**
	 * If the search is paused, it is finished at once. Otherwise the flag is checked the next time
	 * loadChapterForSearch runs.
	 */
	public void stopSearch(){		
		changeState(State.NORMAL);
		isStopRequested = true;
		if(isPaused){
			postSearch();
		
		}		
		
	}
	
	/**
	 * Takes effect at the next chapter boundary, where loadChapterForSearch sets isPaused and
	 * stops. searchMore continues from the following chapter.
	 */
	public void pauseSearch(){
		changeState(State.NORMAL);
		isPauseRequested = true;
	}

	
	public void searchMore(){
		searchKeyMore();
	}	
	
	/**
	 * Waits searchDelayTime (1000 ms from KitKat under the active delays, 500 otherwise) so the
	 * search page can settle before findAll runs.
	 */
	void runSearchProcess(){
		isLoading = false;
		new Handler().postDelayed(new Runnable() {
		@Override
	    	public void run() {
				shouldBeAsynchronous();
				searchKeyInCurrentChapter();
		    }
		},searchDelayTime);
	}
	
	private SearchResult makeFinalResult(){
		SearchResult sr = new SearchResult();
		sr.text = "Search Finished";
		sr.chapterIndex = chapterIndexLastSearched-1;
		sr.chapterTitle = book.getChapterTitle(sr.chapterIndex);
		sr.numberOfSearched = numberOfSearched;
		sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
		return sr;
	}
	
	/**
	 * Backslash, quote and line breaks are escaped so the key stays inside the single-quoted
	 * script literal. A null key is formatted as the text null.
	 */
	private String findFirst(String key){
		
		String safeKey = key == null ? null : key.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		String script = String.format(Locale.US, "findFirst('%s')", safeKey);					
		String res = executeScriptForSearch(script, 100);
		return res;
	}
	
	private String findNext(){
		
		String script = "findNext()";
		String res = executeScriptForSearch(script, 500);
		return res;
	}	
	
	private String findAll(String key){
		String safeKey = key == null ? null : key.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		String script = String.format(Locale.US, "findAll('%s')", safeKey);
		String res = executeScriptForSearch(script);
		return res;
	}		
	
	/**
	 * Reports onSearchFinished on a later handler turn, with the last chapter searched, and
	 * releases rotation when the host did not lock it.
	 */
	private void postSearch(){
		isStopRequested = false;
		isPauseRequested = false;
		numberOfSearchedInChapter = 0;  
		final SearchResult er = makeFinalResult();
		if(searchListener!=null){
			new Handler().post(new Runnable() {
				public void run() {		
					searchListener.onSearchFinished(er);
				}
			});
		}
		if(isRotationLocked==false){
			unlockRotation();
		}
	}	
	
	/**
	 * One step of the chapter-by-chapter search. It finishes after the last spine item or on a
	 * stop request, parks on a pause request, and otherwise loads the next chapter. Within this
	 * class the next step is started only through searchMore.
	 */
	private void loadChapterForSearch(){
		if(chapterIndexLastSearched==book.spine.size()){
			postSearch();
			return;
		}
		
		if(isStopRequested){
			postSearch();
			return;
		}
		
		if(isPauseRequested){
			isStopRequested = false;
			isPauseRequested = false;
			isPaused = true;
			return;
		}
		
		loadChapterForSearch(chapterIndexLastSearched++);		
	}	
	
	public String getCoverURL(){		
		return book.getCoverURL();		
	}
	
	
	public void setNavigationAreaWidthRatio(float ratio){
		navigationAreaWidthRatio = ratio;
	}

	
	public void useDOMForHighlight(boolean b){
		useDOMForHighlight = b;
	}

	
	public void setHighlightListener(HighlightListener listener){
		highlightListener = listener;
	}
	
	public void setPagingListener(PagingListener listener){
		pagingListener = listener;
	}	
	
	public boolean isCustomDrawHighlight = false;
	public boolean isCustomDrawCaret = false; 
	
	public void setCustomDrawHighlight(boolean isCustomDraw){
		isCustomDrawHighlight = isCustomDraw;
	}
	
	public void setCustomDrawCaret(boolean isCustomDraw){
		isCustomDrawCaret = isCustomDraw;
	}	

	public void setGlobalPaging(boolean paging){
		isGlobalPaging = paging;
	}

	public void setGlobalPagination(boolean paging){
		isGlobalPaging = paging;
	}

	public boolean isGlobalPagination(){
		return isGlobalPaging;
	}

	public boolean isPaging(){
		return isPaging;
	}

	boolean isVibrationEnabled = true;
	boolean isCapturing;
	boolean sf;

	public void setVibrationEnabled(boolean vi) {
		
		isVibrationEnabled = vi;
	}
	
	public boolean isVibrationEnabled(){
		return isVibrationEnabled;
	}

	public void setPageMovedListener(PageMovedListener listener) {
		pageMovedListener = listener;
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		searchListener = listener;
	}
	
	public void setStateListener(StateListener listener){
		stateListener = listener;
	}	

	public void setClickListener(ClickListener listener){
		clickListener = listener;
	}	

	public void setScriptListener(ScriptListener listener){
		scriptListener = listener;
	}	

	public void setBookmarkListener(BookmarkListener listener) {
		bookmarkListener = listener;			
	}	

	public void setMediaOverlayListener(MediaOverlayListener listener) {
		mediaOverlayListener  = listener;			
	}	

	public void setVideoListener(VideoListener listener) {
		videoListener  = listener;			
	}	
	
	/**
	 * Writes only when Setting reports debug mode. A null message is ignored.
	 */
	private void debug (String s){
		if(s==null) return;
		if(Setting.isDebug()){
			Log.w("EPub",s);
		}
	}

	/**
	 * From API 11 the vibrator's presence is checked first, since hasVibrator exists only from
	 * then. Failures, such as a missing vibrate permission, are caught and logged.
	 */
	private void beep(int duration){
		
		if(!isVibrationEnabled()){
			return;
		}		
		
		try{
		Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if( getOSVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (vibe.hasVibrator()) {
				vibe.vibrate(duration);
			}
		}
		else {
			vibe.vibrate(duration);
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	private void dumpHighlight(Highlight h){
		debug("Highlight "+ h.chapterIndex + ":" + h.startIndex + ":" + h.startOffset + ":" + h.endIndex + ":" + h.endOffset + ":" + h.text);		
	}
	
	boolean ibf = false;
	boolean repaintRequested;
	
	/**
	 * Moves the page by 50 and back again, since systemMovePageByDelta halves each delta and caps
	 * it at one page.
	 */
	public void debug0(String s) {
		systemMovePageByDelta(100);
		systemMovePageByDelta(-100);	
		
	}
	
	public void debug1(String s) {
	}

	public void debug2(String s) {

	}

	public void debug3(String s) {

	}
	
	public void debug4(String s) {
	}
	
	public void debug5(String s) {
		
	}	
	
	/**
	 * Adds the highlight, then after 300 ms rebuilds the curl bitmaps around the page so that
	 * curls show the new highlight.
	 */
	public void markSelection(int color, String memo) {
		markSelectionHighlight(color, memo);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				bitmapPool.clearAll();
				saveBitmapsAroundPageIndex(pageIndex);
				syncCurlView();
			}
		},300);
	}
	
	public void repaint() {
		repaintAll();
	}	
	
	private void processRepaintRequested(){
	}
	
	/**
	 * Redraws both overlays now. 300 ms later it rebuilds the curl bitmaps for the current page
	 * and its neighbours and syncs the curl view.
	 */
	public void repaintAll() {
		scv.update();
		bcv.update();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				bitmapPool.clearAll();
				saveBitmapsAroundPageIndex(pageIndex);
				syncCurlView();
			}
		},300); 
		repaintRequested = false;
	}	
	
	/**
	 * The layout is built at once, but no book loads until the first onLayout starts the server
	 * and startInit.
	 */
	public ReflowableView(Context context) {
		super(context);			
		setWillNotDraw(false);
		initialized = false;
		isFirst = true;		
		forceDrawingOnFront = false;
		setDelayTimes();
		makeLayout();
	}
	
	/**
	 * Uses the given colour as the background and asks for highlights to be drawn on front.
	 * isTransparentAvailable may still clear that request for known devices.
	 */
	public ReflowableView(Context context, int bkColor) {
		super(context);			
		setWillNotDraw(false);
		initialized = false;
		isFirst = true;		
		forceDrawingOnFront = true;
		backgroundColor = bkColor;
		setDelayTimes();
		makeLayout();
	}

	
	private int startCount = 0;
	/**
	 * Requested orientation saved by lockRotation. unlockRotation restores it only when the host
	 * has locked rotation.
	 */
	int oldOrientation;
	
	// Delay Times
	
	// Flags
	boolean preventSmartLoading = false;
	/**
	 * True only inside gotoPageForCapture. It suppresses page-moved events and makes
	 * systemMovePage invalidate the view for a Curl capture.
	 */
	private boolean forCapture;
	
	/**
	 * Cached window.innerWidth in web units. -1 means unknown, and resetValues clears it on start
	 * and rotation.
	 */
	double innerWidth = -1.0;
	public SelectionInformation currentSelectionInformation;
	
	public void setDoublePagedForLandscape(boolean doublePaged){
		this.doublePaged = doublePaged;
	}
	
	public void setDrawingHighlightOnFront(boolean value){
		this.forceDrawingOnFront = value;
	}
	
	/**
	 * Pins the activity to its current physical orientation. From FROYO the display rotation picks
	 * the normal or reverse variant: for example, portrait at ROTATION_180 requests reverse
	 * portrait, and landscape at ROTATION_270 requests reverse landscape.
	 */
	public void lockRotation(){
		Activity parent = (Activity)getContext();
		oldOrientation = parent.getRequestedOrientation();
		switch(getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if(Build.VERSION.SDK_INT< Build.VERSION_CODES.FROYO) {
					parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else{
					int rotation = parent.getWindowManager().getDefaultDisplay().getRotation();
					if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180){
						parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					}
					else{
						parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}  
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if(Build.VERSION.SDK_INT< Build.VERSION_CODES.FROYO) {
					parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
				}
				else{
					int rotation = parent.getWindowManager().getDefaultDisplay().getRotation();
					if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
						parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else{
						parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
				} 
				break;
			default:
				break;
		}
	}
	

	/**
	 * Restores the saved request when the host locked rotation. Otherwise the orientation is
	 * released to UNSPECIFIED.
	 */
	public void unlockRotation(){
		Activity parent = (Activity)getContext();
		if(isRotationLocked){
			parent.setRequestedOrientation(oldOrientation);
		}
		else{
			parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	/**
	 * Clears the cached scale and innerWidth, so both are read again after a start or rotation.
	 */
	private void resetValues(){
		dpf = 0;
		innerWidth = -1;
	}
	

	
	private boolean isPortrait(){
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	long startTime = 0;
	long endTime = 0;
	long loadTime = 0;
	boolean useDeviceIPAddress = false;
	
	public void useDeviceIPAddress(){
		this.useDeviceIPAddress = true;
	}
	
	String internalServerIPAddress="";
	public void setInternalServerIPAddress(String address){
		this.internalServerIPAddress = address;
	}
	
	/**
	 * First setup after layout: curl quality, selection info, orientation lock, curl background
	 * colour, layout and hidden page edges. loadEPub then runs after initDelayTime. Its failures
	 * hide the indicator and are logged. Any other exception here is ignored.
	 */
	private void startInit(){
		try{
			this.setHapticFeedbackEnabled(false);
			smartCurlQuality();
			currentSelectionInformation = new SelectionInformation(this);
			Setting.debug("startInit at startime");
			
			if(isRotationLocked){
				lockRotation();
			}
			
			curlView.setBackgroundColor(backgroundColor);
			resetValues();
			
			
			// Relaxes StrictMode on this thread so network calls made from it are allowed.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			.permitNetwork()
			.build());
						
			recalcLayout();
					
			hidePagesStack();
			
			initDelayTime *=1;
	
			new Handler().postDelayed(new Runnable(){
				public void run() {
					try{
						loadEPub();		
					}
					catch(Exception e){
						hideIndicator();
						debug(e.getMessage());
					}
				}
			}, initDelayTime);
		}
		catch(Exception exccc){
		}
	}
		
	
	
	/**
	 * Switches wide viewport on and overview mode off (or the reverse) for the main view and for
	 * every pooled view showing a different chapter.
	 */
	private void setWebViewsMode(boolean mode){
		webView.getSettings().setUseWideViewPort(mode);
		webView.getSettings().setLoadWithOverviewMode(!mode);
		
		for(int i=0;i<webViews.size();i++){
			SkyWebView skyWebView = getWebView(i);
			try{
			if(chapterIndex!=skyWebView.chapterIndex){
				skyWebView.getSettings().setUseWideViewPort(mode);
				skyWebView.getSettings().setLoadWithOverviewMode(!mode);
			}
			}
			catch(Exception exception){

			}
		}
	}
	
	/**
	 * Rotation path from KitKat. Other chapters' views are freed and even the current one is
	 * marked not loaded, so processActivation waits for its next pagingEnd. The state becomes BUSY
	 * and the page is covered. After reloadDelayTimeForRotation the normal viewport and zoom
	 * return and the view gets resizeLayout with the reload flag.
	 */
	public void processRotation(){
		try{
			debug("processRotation");
			
			this.activateWebViewRequested = true;
			resetWebViewsExcept(webView);
			
			if (state != State.NORMAL && state != State.ROTATING){
				return;
			}
			
			if(this.isPaging) return;
			
			isLoading = true;
			setTouchEnabled(false);
			
			showIndicator();
			
			if(state == State.NORMAL || state==State.ROTATING){
				state = State.BUSY;
				changeState(state);	
			}
			
			
			if(isDrawingOnFront){
				changeBackgroundColor(backgroundColor);
			}
			
			if(getOSVersion()>=Build.VERSION_CODES.KITKAT){
				setWebViewsMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(false);
			}
			
			isReloading = true;
			showCover();
			
			if(!isRotationLocked)
				lockRotation();
			
			// Keep Position
			pagePositionInChapter+=(pageDelta/2);
			moveDirection = 1;
			
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){	
					if(getOSVersion()>=Build.VERSION_CODES.KITKAT){
						webView.getSettings().setUseWideViewPort(false);
						webView.getSettings().setLoadWithOverviewMode(true);
						setWebViewsMode(false);
					}
					
					setProperZooms();
					resizeWebView(webView,true);
				}
			},reloadDelayTimeForRotation);
		}
		catch(Exception exception){
			exception.printStackTrace();
		}
	}
	
	/**
	 * Below KitKat the chapter is reloaded directly. From KitKat processRotation runs after
	 * initDelayTime.
	 */
	private void startRotation(){
		debug("startRotation()");
		webView.startTime = System.currentTimeMillis();
		if(getOSVersion()<Build.VERSION_CODES.KITKAT){
			hidePagesStack();
			recalcLayout();
			reload();
		}
		else{
			hidePagesStack();
			recalcLayout();
			new Handler().postDelayed(new Runnable(){
				public void run() {
					try{
						processRotation();
					}
					catch(Exception e){

					}
				}
			}, initDelayTime);
		}
	}
	
	boolean rotationInitializing = false;
	/**
	 * Only records the rotation and clears cached scale values. The work starts in the next
	 * onLayout, once the new size is known.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	   super.onConfigurationChanged(newConfig);
	   changeState(State.ROTATING);
	   isRotation = true;
	   rotationInitializing = true;
	   resetValues();
	}
		
	/**
	 * The first layout starts the content server and schedules startInit. A layout after a
	 * configuration change covers the page and starts the rotation after a delay derived from the
	 * chapter's load time.
	 */
	@Override protected void onLayout(boolean changed,int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	    debug("onLayout");
	    long idt = 10;
	    idt = initDelayTime;
	    if(!initialized){
	    	startServer();
	        initialized = true;
	        isFirst = true;
			new Handler().postDelayed(new Runnable(){
				public void run() {
					startInit();
				}
			},idt);
		}
		else if(rotationInitializing){
			showCover();
			rotationInitializing = false;
			long rdt = getComputedRotationDelayTime();
			new Handler().postDelayed(new Runnable(){
				public void run() {
					preventSmartLoading = true;
					startRotation();
				}
			},rdt);
		}
	 }
	
	/**
	 * The delay is (loadTime / 10) × 2.5, clamped to 1200..3600 ms and then multiplied by
	 * rotationFactor. For example, 2000 ms gives 500, raised to 1200; 20000 ms gives 5000, cut to
	 * 3600. The clamped value is also stored as captureDelayTimeForRotation.
	 */
	long getComputedRotationDelayTime(){
		long time = getLoadTime(webView);
		long rdt = (long)((time/10)*2.5);
		captureDelayTimeForRotation  = (int)rdt;
		if(captureDelayTimeForRotation<1200){
			captureDelayTimeForRotation = 1200;
			rdt = captureDelayTimeForRotation;
		}
		if(captureDelayTimeForRotation>3600){
			captureDelayTimeForRotation = 3600;
			rdt = captureDelayTimeForRotation;
		}
		rdt = (int)(rdt*rotationFactor);
		
		return rdt;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
			
	/**
	 * Scrolls 100 pixels and straight back, vertically for vertical writing. The position stays
	 * the same, but the web view scrolls and redraws. Skipped for Curl, whose captures depend on
	 * exact scroll positions.
	 */
	public void shakeWebView(){
		debug("shakeWebView");
		if(pageTransition == PageTransition.Curl) return;
		
		if(isVerticalWriting()){
			webView.scrollBy(0,100);
			webView.scrollBy(0,-100);
		}
		else{
			webView.scrollBy(100,0);
			webView.scrollBy(-100,0);
		}
	}

	public double moveDelta = 0;
	/**
	 * The step is half of delta and is capped at pageFactor in either direction.
	 */
	public void systemMovePageByDelta(int delta){
		double deltaRatio = 0.5;
		moveDelta = delta*deltaRatio;
		// For example, delta 100 with pageFactor 360 scrolls 50. Delta 900 would give 450 and is
		// cut to 360. The scroll is in the view's own pixels, without the scale systemMovePage
		// applies.
		if(Math.abs(moveDelta)>=pageFactor){
			moveDelta = moveDelta<0 ? -pageFactor : pageFactor;
		}
		
		webView.scrollBy((int)moveDelta,0);
	}

	/**
	 * Same clamp with a caller-chosen ratio: delta 200 at ratio 0.25 scrolls 50.
	 */
	public void systemMovePageByDelta(int delta,double deltaRatio){
	
		double moveDelta = delta*deltaRatio;
		if(Math.abs(moveDelta)>=pageFactor){
			moveDelta = moveDelta<0 ? -pageFactor : pageFactor;
		}
		webView.scrollBy((int)moveDelta,0);
	}
	
	/**
	 * Fixed scale factors for a list of device model and device names, -1 for any other device.
	 * Only getOldDPF uses it.
	 */
	private double getPreDPF(){
		String model = getModelName();
		String device = getDeviceName();
		double preDpf = -1;
		if(model.equalsIgnoreCase("crespo") || device.equalsIgnoreCase("crespo")){
			preDpf = 1.5;
		}
		if(model.equalsIgnoreCase("maguro") || device.equalsIgnoreCase("maguro")){
			preDpf = 2;
		}
		if(model.equalsIgnoreCase("mako") || device.equalsIgnoreCase("mako")){
			preDpf = 2;
		}
		if(model.equalsIgnoreCase("SHW-M250L") || device.equalsIgnoreCase("SHW-M250L")){
			preDpf =1;
		}
		if(model.equalsIgnoreCase("SHV-E210S") || device.equalsIgnoreCase("SHV-E210S")){
			preDpf = 4.0f/3.0f;
		}
		if(model.equalsIgnoreCase("SHV-E300L") || device.equalsIgnoreCase("SHV-E300L")){
			preDpf = 2;
		}
		if(model.equalsIgnoreCase("SHW-M380W") || device.equalsIgnoreCase("SHW-M380W")){
			preDpf = 1;
		}
		if(model.equalsIgnoreCase("SHW-M480W") || device.equalsIgnoreCase("SHW-M480W")){
			preDpf = 1;
		}
		if(model.equalsIgnoreCase("grouper") || device.equalsIgnoreCase("grouper")){
			if(isPortrait()){
				preDpf =189.0f/142.0f;
			}
			else{
				preDpf =173.0f/130.0f;
			}
		}
		if(model.equalsIgnoreCase("flo") || device.equalsIgnoreCase("flo")){
			preDpf =2;
		}
		return preDpf;
	}


	/**
	 * Scale of the shown web view from WebView.getScale. Before the main view exists it falls back
	 * to the paging view, and without either it returns 0. The value is also cached in dpf.
	 */
	public double getDPF(){
		if(webView==null){
			if(webViewForPaging==null) return 0;
			dpf = webViewForPaging.getScale();
			return dpf;
		}
		else{
			dpf = getDPF(webView);
			return dpf;
		}
	}

	/**
	 * A null view counts as scale 1.
	 */
	public double getDPF(SkyWebView skyWebView){
		if(skyWebView==null) return 1;
		dpf = skyWebView.getScale();
		return dpf;
	}
	
	/**
	 * Returns the cached dpf, else the device table, else webView width / window.innerWidth. When
	 * innerWidth is unknown it returns densityDpi / 240 without caching, so 320 dpi gives 1.333.
	 */
	public double getOldDPF(){
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();	
		if(this.dpf!=0) return dpf;
		if( getPreDPF() !=-1){
			dpf = getPreDPF();
			return dpf;
		}
		
		double iw = getInnerWidth();
		double ww = webView.getWidth();
		double pf = iw;
		if(pf==0 || pf==-1){
			dpf = 0;
			return getDensityDPI()/240.0;
		}
		dpf = ww/pf;
		return  dpf;
	}

	/**
	 * Same as getOldDPF but always recomputed from innerWidth, ignoring the cache and the device
	 * table.
	 */
	public double calcDPF(){
		double iw = getInnerWidth();
		double ww = webView.getWidth();
		double pf = iw;
		if(pf==0 || pf==-1){
			dpf = 0;
			return getDensityDPI()/240.0;
		}
		
		dpf = ww/pf;
		return  dpf;
	}
	
	double spaceToScroll = 0;
	
	int rdx;
	int rox;
	boolean isRealMove;
	
	public void refresh(View view){
		view.invalidate();
		view.postInvalidate();
	}
	
	int moveCount;
	
	/**
	 * Moves the shown web view and invalidates both overlays, so highlights and carets follow the
	 * new page.
	 */
	private void systemMovePage(int pageIndex,boolean forCapture){
		if(webView==null) return;
		
		systemMovePage(webView,pageIndex);
		
		scv.invalidate();
		bcv.invalidate();
	}
	
	/**
	 * Computes the scroll target in web units and multiplies it by the view's scale. LTR pages
	 * step right by pageFactor. RTL horizontal pages count back from documentWidth. Vertical
	 * writing and scroll mode step down by heightFactor. For example, LTR with pageFactor 360,
	 * page 3 and scale 2 scrolls to 2160; RTL with documentWidth 3600 scrolls to (3600 − 1440) × 2
	 * = 4320.
	 */
	private void systemMovePage(SkyWebView skyWebView, int pageIndex){
		if(skyWebView==null) return;
		double dpf = getDPF(skyWebView);
		
		if(!isScrollMode){
			if(isRTL()){
				if(isVerticalWriting()){
					spaceToScroll = heightFactor*pageIndex;		
				}
				else{
					int ts = skyWebView.documentNumberOfPages;
					if(isDoublePaged()){
						spaceToScroll = skyWebView.documentWidth-pageFactor*(pageIndex+1);
					}
					else{					
						spaceToScroll = skyWebView.documentWidth-pageFactor*(pageIndex+1);
					}
				}
			}
			else{
				int ti = pageIndex;
				spaceToScroll = pageFactor*pageIndex;
			}
		}
		else{
			spaceToScroll = heightFactor*pageIndex;	
		}
		
		if(!isScrollMode){
			if(!isRTL()){
				skyWebView.scrollTo((int)(spaceToScroll*dpf),0);
			}
			else{
				if(!isVerticalWriting()){
					skyWebView.scrollTo((int)(spaceToScroll*dpf), 0);
				}
				else{
					skyWebView.scrollTo(0,(int)(spaceToScroll*dpf));
				}
			}
		}
		else{
			skyWebView.scrollTo(0,(int)(spaceToScroll*dpf));
		}
		
		// During a Curl capture the view is invalidated so the new scroll position is drawn before
		// contentView is copied.
		if(this.pageTransition == PageTransition.Curl){
			if(forCapture){
				refresh(skyWebView);
			}
		}
	}

	
	/**
	 * A normal page move. After scrolling, refreshWebView nudges hardware-layer views to redraw.
	 */
	private void systemMovePage(int pageIndex){
		if(webView==null) return;
		systemMovePage(pageIndex,false);
		refreshWebView(webView);
	}
	
	/**
	 * Sends the fake touch twice, 300 ms apart, then invalidates. sendEmptyToWebView acts only on
	 * hardware layers below KitKat.
	 */
	private void refreshWebView(final SkyWebView webView){
		sendEmptyToWebView(webView);
		new Handler().postDelayed(new Runnable(){
			public void run() {
				sendEmptyToWebView(webView);
				webView.postInvalidate();
			}
		},300);
	}
	
	int moveLimit = 1;
	int rfx,rfy;
	
	public void setFingerTractionForSlide(boolean isFingerTraction){
		isFingerTractionForSlide = isFingerTraction;
	}
	
	public boolean isFingerTraction(){
		return isFingerTractionForSlide;
	}
	
	boolean isMovedInRV = false;
	
	
	/**
	 * True within 100 ms of the shown view's lastActivationTime, which finalProcess sets when a
	 * chapter becomes usable. While loading it is -1, so this stays false. onTouchEvent ignores
	 * moves and lifts inside this window.
	 */
	boolean isUnstable(){
		long now = System.currentTimeMillis();
		long elapsed = Math.abs(webView.lastActivationTime - now);
		
		if(elapsed<100){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	/**
	 * Set when a move arrives inside the unstable window. The rest of that gesture is ignored, and
	 * the flag is cleared when the finger lifts.
	 */
	boolean wrongMoveDetected = false;
	
	boolean isCurling;
	int lastX;
	/**
	 * False between touchStart and touchEnd, which the overlay calls. onTouchEvent ignores events
	 * while it is false.
	 */
	boolean isTouchEnded;
	
	
	/**
	 * Handles drags on this view. Curl forwards a synthetic down and then each move to curlView.
	 * Slide scrolls the web view with the finger. None turns the page when the finger lifts. rdx
	 * is lastX − x, with lastX from touchStart, so a finger moving right gives a negative rdx and
	 * goes to the left page.
	 */
	@SuppressLint("NewApi") 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(this.isSystemSelectionEnabled) return false;
		if (this.book == null) return false;
		if(!isTouchEnded) return false;
		
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch ( event.getAction() ) {
		
			case MotionEvent.ACTION_DOWN: {
				isMovedInRV = false;	
				rfx=x;
				rfy=y;
				break;
			}
		
			case MotionEvent.ACTION_MOVE: {
				if(isUnstable()){
					wrongMoveDetected = true;
					break;
				}
				if(wrongMoveDetected) break;
	
				isMovedInRV = true;	
		
				rdx = lastX-x;
				if(this.pageTransition == PageTransition.Curl){			
					if(!isCurling){	
						bringCurlViewToFront();
						MotionEvent downEvent = makeMotionEvent(x,y,MotionEvent.ACTION_DOWN);
				    	if (curlView != null && downEvent!=null) {
				          curlView.processAction(downEvent);
				    	}
						isCurling = true;
					}
					else{
			    	if (curlView != null) {
			          curlView.processAction(event);
			    	}	
				}
				}
				else if(this.pageTransition == PageTransition.Slide){
					isSliding = true;
					bcv.invalidate();
					isRealMove = false;	
					// A move counts only when the finger has travelled more than 10 pixels since
					// the previous move event.
					if(Math.abs(rox-x) > 10){
						isRealMove = true;
					}
					else{
						isRealMove = false;
					}
					// With moveLimit 1, the first move of a slide is skipped and each later real
					// move scrolls the page.
					if(moveCount>=moveLimit && isRealMove){
						moveCount = 0;	
					
						double deltaRatio = 0.5;
						if(isDoublePaged()){
							deltaRatio = 4;
						}
						else{
							deltaRatio = 4;
						}
						
						boolean direction = rdx < 0;
						
						// Sliding before the first page of the first chapter, or past the last
						// page of the last chapter, is refused.
						if(isFirstChapter() && isFirstPage() && direction){
							return false;
						}
						
						if(isLastChapter() && isLastPage() && !direction){
							return false;
						}
						
						if(isFingerTraction()){
							// The finger distance is converted to web units; systemMovePageByDelta
							// then halves it and caps it at one page.
							systemMovePageByDelta(toWebValueX(rdx));
						}
					}	
					moveCount++;
					rox = x;
				}
				break;	
			}
		
			case MotionEvent.ACTION_UP: {	
				if(isUnstable()) break;
				
				if(wrongMoveDetected){
					wrongMoveDetected = false;
					break;
				}
				wrongMoveDetected = false;
				// A lift ends a curl started in this gesture. The curl view decides the result
				// through its movedToLeft, movedToRight or moveCancelled callbacks.
				if((this.pageTransition == PageTransition.Curl) && isCurling && isMovedInRV){
					if(curlView!=null){
						curlView.processAction(event);
					}
					isCurling = false;
				}
				else if(this.pageTransition == PageTransition.Slide){	
					boolean direction = rdx < 0;
					// With finger traction the page has already followed the finger, so the turn
					// is immediate. Otherwise the animated curlToLeft or curlToRight slides the
					// rest of the way.
					if(isFingerTraction()){
						if(direction){
							gotoLeftPage();
						}
						else{
							gotoRightPage();
						}
						
					}
					else{
						if(direction){
							curlToLeft();
						}
						else{
							curlToRight();
						}
					}
					isSliding = false;
				}
				else{
					boolean direction = rdx < 0;
					if(direction){
						gotoLeftPage();
					}
					else{
						gotoRightPage();
					}
				}
				isMovedInRV = false;			
				break;
			}	
		}
		return true;
	}


	// swipe
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;



	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Classifies a fling by distance and speed for debug output only. It never turns a page.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){
				Setting.dump("SWIPE_MAX_OFF_PATH");
				return false;
			}
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Setting.dump("Left Swipe");
			}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Setting.dump("Right Swipe");
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				Setting.dump("Swipe up");
			}  else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				Setting.dump("Swipe down");
			} else {
				Setting.dump("Not Handled onFling");
			}
		} catch (Exception e) {
			Setting.dump("Exception "+e.getMessage()+"in  onFling");
		}
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void showToast(String msg){
		if(Setting.isDebug()){
			Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}


	/**
	 * Last web view scale read by getDPF. 0 means unknown.
	 */
	double dpf=0;

	private int getDensity(){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	
	/**
	 * Low density gets ZoomDensity.CLOSE, medium gets MEDIUM, and every other density FAR, for
	 * each pooled view.
	 */
	private void setProperZoom(){
		for(int i=0;i<webViews.size();i++){
			SkyWebView skyWebView = webViews.get(i);
			setProperZoom(skyWebView);
		}
	}
	
	private void setProperZoom(SkyWebView skyWebView){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				skyWebView.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
				break;
			case  DisplayMetrics.DENSITY_MEDIUM:
				skyWebView.getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
				break;
			case  DisplayMetrics.DENSITY_HIGH:
				skyWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
				break;
			case  DisplayMetrics.DENSITY_XHIGH:
				skyWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
				break;
			default:
				skyWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
				break;
		}
	}
	

	private void setProperZooms(){
		for(int i=0;i<webViews.size();i++){
			SkyWebView skyWebView = webViews.get(i);
			setProperZoom(skyWebView);
		}
	}
	
	/**
	 * The curl view shows two pages when it is wider than tall and double paging is on, otherwise
	 * one. Margins are always zero.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver
	{
		@Override
		public void onSizeChanged(int w, int h) {
			if (w > h && ReflowableView.this.isDoublePaged()) {
				if(curlView != null)curlView.setViewMode(2);
				if(curlView != null)curlView.setMargins(.0f, .0f, .0f, .0f);
			} else {
				if(curlView != null)curlView.setViewMode(1);
				if(curlView != null)curlView.setMargins(.0f, .0f, .0f, .0f);
			}
		}
	}
		
	private void setProperZoomForPaging(){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_HIGH: webViewForPaging.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR); break;
		case DisplayMetrics.DENSITY_LOW: webViewForPaging.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE); break;
		case DisplayMetrics.DENSITY_MEDIUM: webViewForPaging.getSettings().setDefaultZoom( WebSettings.ZoomDensity.MEDIUM); break;
		case DisplayMetrics.DENSITY_XHIGH: webViewForPaging.getSettings().setDefaultZoom( WebSettings.ZoomDensity.FAR); break;					
		default : webViewForPaging.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR); break;
		}
	}
	
	private void setProperZoomForSearch(){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_HIGH: webViewForSearch.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR); break;
		case DisplayMetrics.DENSITY_LOW: webViewForSearch.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE); break;
		case DisplayMetrics.DENSITY_MEDIUM: webViewForSearch.getSettings().setDefaultZoom( WebSettings.ZoomDensity.MEDIUM); break;
		case DisplayMetrics.DENSITY_XHIGH: webViewForSearch.getSettings().setDefaultZoom( WebSettings.ZoomDensity.FAR); break;					
		default : webViewForSearch.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR); break;
		}
	}
	
	/**
	 * Places a view by left and top margins inside its RelativeLayout parent. The params object is
	 * filled after setLayoutParams, but it is the same object the view holds, so the values apply
	 * at the next layout pass.
	 */
	private void resizeView(View view, int x, int y, int width, int height){
		RelativeLayout.LayoutParams rl;			
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(rl);		
		rl.leftMargin = x;
		rl.topMargin = y;
		rl.width = width;
		rl.height = height;
	}	
	/**
	 * Fills the parent, anchored to its top-left corner.
	 */
	private void maximizeView(View view){
		RelativeLayout.LayoutParams rl;			
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		
		rl.width = LayoutParams.FILL_PARENT;
		rl.height = LayoutParams.FILL_PARENT;
		view.setLayoutParams(rl);		
	}
	
	public int getColorWithAlpha(int color, int alpha) {
	    int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    int newColor = Color.argb(alpha, red, green, blue);
	    return newColor;
	}
	
	private void setWebViewsBackgroundColor(){
		for(int i=0;i<webViews.size();i++){
			SkyWebView skyWebView = webViews.get(i);
			setWebViewBackgroundColor(skyWebView);
		}		
	}
	
	/**
	 * When transparency is allowed, the web view becomes nearly transparent so the background
	 * images behind it show through. Otherwise highlights and backgrounds are drawn on front with
	 * plain colours.
	 */
	private void setWebViewBackgroundColor(SkyWebView skyWebView){
		if(this.isTransparentAvailable()){
			setWebviewTransparent(skyWebView);
			this.isDrawingOnFront = false;
		}else{
			this.isDrawingOnFront = true;
		}	
		
	}
		
	@SuppressLint("InlinedApi")
	private void setWebviewTransparent(SkyWebView skyWebView){
		if(skyWebView==null)return;
		// Almost fully transparent black (alpha 1 of 255) lets the content background show through
		// the page. The software layer is then requested for the shown view.
		skyWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		this.useSoftware();

	}
		
	public boolean isAboveIcecream(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return true;		
		}else{		
			return false;
		}
	}
	
	/**
	 * True for large and extra-large screen layouts.
	 */
	public boolean isTablet(){
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    return true;
		}else{
			return false;
		}
	}
	
	public String getModelName(){
		return Build.MODEL;
	}
	
	public String getDeviceName(){
		return Build.DEVICE;
	}
	
	/**
	 * Looks up the application's label resource. An app without a label (labelRes 0) makes
	 * getString throw Resources.NotFoundException.
	 */
	public String getApplicationName(){
		int stringId = this.getContext().getApplicationInfo().labelRes;		
		return this.getContext().getString(stringId);
	}
	
	public int getOSVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Always true unless drawing on front was requested. In that case a first device list allows
	 * transparency and a second refuses it, and a match in either clears the request, so later
	 * calls return true. Other devices keep the request and get false.
	 */
	public boolean isTransparentAvailable(){
		if(this.forceDrawingOnFront==false){
			return true;
		}
		String[]	ss = { "SHV-E210S","SHV-E300L","SHW-M480W","mako"};
		String[]	notSs = { "SHW-M250L", "crespo", "SHW-M380W", "grouper", "flo" };
		String model = getModelName();
		String device = getDeviceName();
		
		for(int i=0;i<ss.length;i++){
			String name = ss[i];
			if(name.equalsIgnoreCase(model) || name.equalsIgnoreCase(device)){
				this.forceDrawingOnFront = false;
				return true;
			}
		}
		for(int i=0;i<notSs.length;i++){
			String name = notSs[i];
			if(name.equalsIgnoreCase(model) || name.equalsIgnoreCase(device)){
				this.forceDrawingOnFront = false;
				return false;
			}
		}
		if(this.forceDrawingOnFront){
			return false;
		}
		
		return false;
	}
	
	 /**
	  * Writes the system-wide haptic feedback setting and logs the value read back.
	  */
	 public void setHapticFeedback(boolean enabled)
	   {
		   
		   try {
			   
			    Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, enabled?1:0);
			   int nValue = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
			   
			    boolean bSet = (nValue != 0);
			    Log.d("TEST", "Set Haptic : " + bSet);
			    
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	   }
	
	/**
	 * Switches the shown web view to a hardware layer once. Nothing happens when software is
	 * enforced, at API 10 or below, or when it is already hardware. Taps on videos, iframes and
	 * links call it.
	 */
	@SuppressLint("InlinedApi")
	private void useHardware(){
		if(this.webView==null)return;
		if(this.enforceToUseSoftwareLayer==true)return;
		if(this.getOSVersion()<=Build.VERSION_CODES.GINGERBREAD_MR1)return;		
		if(this.isHardware==true)return;		
		this.isHardware = true;
		useHardware(this.webView);
	}
	
	
	@SuppressLint("InlinedApi")
	
	private void useSoftware(){		
		if(this.webView==null)return;
		
		if(this.getOSVersion()<=Build.VERSION_CODES.GINGERBREAD_MR1)return;
		if(this.isHardware==false)return;
		this.isHardware = false;
		useSoftware(this.webView);
	}	
	
	public boolean isHardware(){
		return this.isHardware;
	}
	
	private void determineLayerType(){
		useSoftware();
	}
	
	/**
	 * Pool size, read by makeWebViews in the constructor. Several loops index webViews up to this
	 * value.
	 */
	public int maxWebViews = 6;
	/**
	 * socketForWebViews holds idle pooled views, socketForMain the shown one and socketForStandby
	 * the one parked for a next-chapter capture. A view moves between them by removeView and
	 * addView.
	 */
	ImageView contentBackgroundViewForStandby;
	RelativeLayout socketForStandby;
	RelativeLayout socketForMain;
	RelativeLayout socketForWebViews;
	
	
	
	/**
	 * Builds the view tree once, from the constructor; child order sets drawing order. This view
	 * holds bbv, backgroundView, baseView, mainView and mediaView. mainView stacks the search and
	 * paging views, the idle socket, standby content, the main content and curlView, then the two
	 * edge strips. In contentView, bcv is under socketForMain and scv and customView above it. The
	 * action timer starts at the end.
	 */
	private void makeLayout(){
		mainView = new RelativeLayout(this.getContext());
		
		backgroundView = new ImageView(this.getContext()); //기본 배경

		// Taps on the background around the content area go to BackgroundListener, which turns
		// pages from the left and right fifths.
		backgroundView.setOnTouchListener(new BackgroundListener());			
		
		contentView = new RelativeLayout(this.getContext());
		
		contentBackgroundView = new ImageView(this.getContext());
		
		mediaView = new RelativeLayout(this.getContext());		
		
		socketForWebViews = new RelativeLayout(this.getContext());	
		
		webViewForSearch = new SkyWebView(this.getContext());		
		webViewForSearch.setBackgroundColor(0);
		webViewForSearch.setId(103);							
		webViewForSearch.getSettings().setJavaScriptEnabled(true);
		webViewForSearch.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

			
		generalJavaScriptInterfaceForSearch = new GeneralJavaScriptInterfaceForSearch();
		webViewForSearch.addJavascriptInterface(generalJavaScriptInterfaceForSearch, generalJavaScriptInterfaceForSearch.getInterfaceName());		
		webViewForSearch.setWebViewClient(new GeneralWebViewClientForSearch());
		
		
		webViewForSearch.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webViewForSearch.setScrollbarFadingEnabled(true);
		webViewForSearch.setReflowableView(this);
		// The search and paging views are disabled and not long-clickable. Added first to
		// mainView, they are drawn under everything else there.
		webViewForSearch.setEnabled(false);
		webViewForSearch.setLongClickable(false);				
		webViewForSearch.getSettings().setUseWideViewPort(false);
		if (this.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
			webViewForSearch.getSettings().setLoadWithOverviewMode(true);
		} else {
			webViewForSearch.getSettings().setLoadWithOverviewMode(false);
		}

		setProperZoomForSearch();		
					
		
		webViewForPaging = new SkyWebView(this.getContext());		
		webViewForPaging.setBackgroundColor(0);
		webViewForPaging.setId(102);							
		webViewForPaging.getSettings().setJavaScriptEnabled(true);
		webViewForPaging.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			
		generalJavaScriptInterfaceForPaging = new GeneralJavaScriptInterfaceForPaging();
		webViewForPaging.addJavascriptInterface(generalJavaScriptInterfaceForPaging, generalJavaScriptInterfaceForPaging.getInterfaceName());		
		webViewForPaging.setWebViewClient(new GeneralWebViewClientForPaging());
		
		
		webViewForPaging.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		
		webViewForPaging.setScrollbarFadingEnabled(true);
		
		webViewForPaging.setReflowableView(this);
		webViewForPaging.setEnabled(false);
		webViewForPaging.setLongClickable(false);				
		webViewForPaging.getSettings().setUseWideViewPort(false);
		if (this.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
			webViewForPaging.getSettings().setLoadWithOverviewMode(true);
		} else {
			webViewForPaging.getSettings().setLoadWithOverviewMode(false);
		}

		setProperZoomForPaging();		

		scv = new SkyControlView(this.getContext()); //컨트롤 최상단
		scv.setId(68040);				
		scv.setSkyControlHandler(this);	
		scv.setReflowableView(this);	
		scv.setFront(true);
		bcv = new SkyControlView(this.getContext()); //컨트롤 최하단
		bcv.setId(68041);		
		bcv.setSkyControlHandler(this);		
		bcv.setReflowableView(this);	
		bcv.setFront(false);

		bbv = new View(this.getContext());
		cbv = new View(this.getContext());
		customView = new CustomView(this.getContext());//나만의 뷰..			
		socketForMain = new RelativeLayout(this.getContext());
		
		
		generalHandler = new GeneralHandler();
				

		mainView.addView(webViewForSearch);
		mainView.addView(webViewForPaging);
		this.addView(bbv);
		this.addView(backgroundView);		
		// makeWebViews must run before webView is taken from the pool. It also creates
		// generalJavaScriptInterface, which every pooled view registers.
		makeWebViews();
		webView = webViews.get(0);
		
		contentViewForStandby = new RelativeLayout(this.getContext());
		contentBackgroundViewForStandby = new ImageView(this.getContext());
		socketForStandby = new RelativeLayout(this.getContext());
		contentViewForStandby.addView(contentBackgroundViewForStandby);
		contentViewForStandby.addView(socketForStandby);
		
		contentView.addView(this.cbv);
		contentView.addView(contentBackgroundView);		
		contentView.addView(bcv);
		contentView.addView(socketForMain);		
		contentView.addView(scv);
		contentView.addView(customView);		
		mainView.addView(this.socketForWebViews);				
		curlView = new CurlView(this.getContext());
		curlView.setPageProvider(new PageProvider());		
		curlView.setSizeChangedObserver(new SizeChangedObserver());
		
		curlView.setCurlListener(this);

		curlView.setId(7575);				
		
		
		mainView.addView(contentViewForStandby);
		
		mainView.addView(contentView);	
				
		mainView.addView(curlView);
				
		leftStackView = new ImageView(this.getContext());
		mainView.addView(leftStackView);
		
		rightStackView = new ImageView(this.getContext());
		mainView.addView(rightStackView);		

		baseView = new SkyBaseView(this.getContext());
		baseView.setReflowableView(this);
		this.addView(baseView);
		this.addView(mainView);
		
		this.addView(mediaView);

		
		int sw = 12;
		

		this.maximizeView(baseView);
		this.maximizeView(mainView);	
		this.maximizeView(contentView);		
		this.maximizeView(contentBackgroundView);		
		this.maximizeWebViews();
		this.maximizeView(webViewForSearch);
		this.maximizeView(webViewForPaging);		
		this.maximizeView(bcv);
		this.maximizeView(scv);
		this.maximizeView(customView);
		this.maximizeView(curlView);	
		
		
		this.maximizeView(mediaView);
		
		// At construction getWidth() and the view height are usually 0. recalcPagesViews later
		// gives the strips their real positions.
		this.resizeView(leftStackView, 0,0, sw, this.getRealHeight());
		this.resizeView(rightStackView, this.getWidth() - sw,0, sw, this.getRealHeight());	
		
		this.maximizeView(backgroundView);
		this.maximizeView(contentBackgroundViewForStandby);
		
		this.maximizeView(socketForMain);	
		this.maximizeView(socketForWebViews);
		
		this.maximizeView(socketForStandby);	
		this.maximizeView(contentViewForStandby);
		
		leftStackView.setScaleType(ImageView.ScaleType.FIT_XY);
		rightStackView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		contentBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		contentBackgroundViewForStandby.setScaleType(ImageView.ScaleType.FIT_XY);
		
		
		this.setWebViewsBackgroundColor();
		this.setProperZoom();
		
		
		this.startActionTimer();
		
		
		gd = new GestureDetector(this);
		
	}
	
	/**
	 * Sets up one pooled view: chapterIndex -1 marks it free, JavaScript and DOM storage are on,
	 * file access is allowed, the cache is off and it uses a software layer. Long clicks are
	 * consumed unless system selection is enabled. The shared GJI bridge is attached.
	 */
	private SkyWebView makeSkyWebView(){
		SkyWebView skyWebView = new SkyWebView(this.getContext());
		
		skyWebView.chapterIndex = -1;
		skyWebView.startTime = 0;
		skyWebView.endTime = 0;
		skyWebView.numberOfPages = -1;
		
		skyWebView.setBackgroundColor(0);
		skyWebView.setId(101);					
		skyWebView.getSettings().setJavaScriptEnabled(true);
		skyWebView.setWebChromeClient(new GeneralWebChromeClient());
		skyWebView.setWebViewClient(new GeneralWebViewClient());
		skyWebView.addJavascriptInterface(generalJavaScriptInterface, generalJavaScriptInterface.getInterfaceName());		
		skyWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		skyWebView.setScrollbarFadingEnabled(true);
		skyWebView.setReflowableView(this);
		skyWebView.setFocusable(false);
		if(!this.isSystemSelectionEnabled){
			skyWebView.setLongClickable(false);
		}else{
			skyWebView.setLongClickable(true);
		}
		skyWebView.setFocusableInTouchMode(false);
		skyWebView.setVerticalScrollBarEnabled(false);
		skyWebView.setHorizontalScrollBarEnabled(false);
		skyWebView.getSettings().setUseWideViewPort(false);
		// The second call wins, so plugins load on demand.
		skyWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		skyWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		skyWebView.getSettings().setDomStorageEnabled(true);
		skyWebView.getSettings().setAllowFileAccess(true);
		skyWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		
		if (this.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
			skyWebView.getSettings().setLoadWithOverviewMode(true);
		} else {
			skyWebView.getSettings().setLoadWithOverviewMode(false);
		}
		

		skyWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// Returning true consumes the long click, which stops the web view's own text selection.
		// The engine's caret selection is used instead.
		skyWebView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(isSystemSelectionEnabled){
					
					return false;
				}else{
					return true;
				}
			}
		});
									
		skyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		skyWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		skyWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
				
		return skyWebView;
	}
	
	
	public void dumpWebViews(){
		debug("dumpWebViews ------------------------------------------------- start");
		for(int i=0;i<this.maxWebViews;i++){
			SkyWebView skyWebView = webViews.get(i);			
			String msg = "skyWebView "+skyWebView.chapterIndex;
			msg += " first :";
			if(skyWebView.bitmapForFirstPage==null){
				msg += " null ";
			}else if(skyWebView.bitmapForFirstPage.isRecycled()){
				msg += " recycled ";
			}else{
				msg += " ok ";		
			}
			msg += " last :";
			if(skyWebView.bitmapForLastPage==null){
				msg += " null ";
			}else if(skyWebView.bitmapForLastPage.isRecycled()){
				msg += " recycled ";
			}else{
				msg += " ok ";		
			}
			debug(msg);			
		}	
		debug("dumpWebViews ------------------------------------------------- end");	
	}
	/**
	 * Creates the bridge before the views, since makeSkyWebView attaches it to each one. Every
	 * view starts in the idle socket.
	 */
	private void makeWebViews(){
		generalJavaScriptInterface = new GeneralJavaScriptInterface();
		for(int i=0;i<maxWebViews;i++){
			SkyWebView skyWebView = makeSkyWebView();
			this.socketForWebViews.addView(skyWebView);
			webViews.add(skyWebView);
		}		
	}

	private void resetWebViews(){
		for(int i=0;i<maxWebViews;i++){
			SkyWebView skyWebView = webViews.get(i);			
			skyWebView.chapterIndex = -1;						
			skyWebView.isLoaded = false;
		}		
	}
	/**
	 * Frees every pooled view whose chapter differs from the given view's: blank page,
	 * chapterIndex and page count -1. The kept view is marked not loaded as well, so it must
	 * report pagingEnd again before activation.
	 */
	private void resetWebViewsExcept(SkyWebView exceptWebView){
		for(int i=0;i<maxWebViews;i++){
			SkyWebView skyWebView = webViews.get(i);			
			if(skyWebView.chapterIndex!=exceptWebView.chapterIndex){
				skyWebView.chapterIndex = -1;							
				skyWebView.numberOfPages = -1;
				skyWebView.loadUrl("about:blank");
				skyWebView.isLoaded = false;
			}else{
				skyWebView.isLoaded = false;
			}			
			
		}	
		
	}


	/**
	 * When true, curling past a chapter edge shows a captured last or first page of the
	 * neighbouring chapter instead of a blank background.
	 */
	private boolean isContinuousCurling = true;
	
	// Returns an unused web view, or else the one whose chapter is farthest from ci.
	private SkyWebView getEmptyWebView(int ci) {
		int max = -100;
		SkyWebView target = null;
		for(int i=0; i<webViews.size(); i++) {
			SkyWebView skyWebView = webViews.get(i);
			if(skyWebView.chapterIndex == -1) {
				return skyWebView;
			} else {
				// For example, with chapters 2 through 7 in the pool and ci 8, the view for
				// chapter 2 (distance 6) is reused.
				int delta = Math.abs(skyWebView.chapterIndex - ci);
				if(delta>max) {
					max = delta;
					target = skyWebView;
				}
			}
		}
		return target;
	}
	
	/**
	 * The pooled view showing chapter ci, or null when that chapter is not loaded in any view.
	 */
	private SkyWebView getWebView(int ci) {
		for(int i=0; i<maxWebViews; i++) {
			SkyWebView skyWebView = webViews.get(i);
			if(skyWebView.chapterIndex == ci) {
				return skyWebView;
			}
		}
		return null;
	}

	/**
	 * Returns the shown view to the idle socket. socketForMain holds at most one view.
	 */
	private void clearSocketForMain() {
		if(socketForMain.getChildCount()>0) {
			SkyWebView skyWebView = (SkyWebView)socketForMain.getChildAt(0);
			socketForMain.removeAllViews();
			socketForWebViews.addView(skyWebView);
		}
	}

	private void clearSocketForStandby() {
		if(socketForStandby.getChildCount()>0) {
			SkyWebView skyWebView = (SkyWebView)socketForStandby.getChildAt(0);
			socketForStandby.removeAllViews();
			socketForWebViews.addView(skyWebView);	
		}
	}

	/**
	 * Moves the view into socketForMain, first returning any previous one to the idle socket. With
	 * web view version 44 or later it gets a hardware layer.
	 */
	private void showWebView(SkyWebView skyWebView) {

		getWebViewVersion();

		if(skyWebView == null) {
			return;
		}

		clearSocketForMain();

		//detach and attach from socketForWebView to socketForMain
		ViewGroup parentViewGroup = (ViewGroup)skyWebView.getParent(); 
		parentViewGroup.removeView(skyWebView);
		socketForMain.addView(skyWebView);
		socketForMain.invalidate();

		if(isHardware) {
			skyWebView.postInvalidate();
		} else {
			skyWebView.postInvalidate();
		}
		if (getWebViewVersion() >= 44) {
			this.useHardware(skyWebView);
		}
		
	}

    /**
     * Parks a background chapter's view in the standby socket, where it is laid out at full size
     * and can be drawn for the next-chapter curl image. A view already parked there is left alone.
     * Software layers are applied only for web view versions before 44.
     */
    @SuppressLint("InlinedApi")
	private void standbyWebView(SkyWebView skyWebView) {
    	
    	if(skyWebView == null) {
    		return;
    	}

    	if(socketForStandby.getChildAt(0) == skyWebView) {
    		return;
    	}

    	clearSocketForStandby();

    	ViewGroup parentViewGroup = (ViewGroup)skyWebView.getParent(); 
		parentViewGroup.removeView(skyWebView);
    	socketForStandby.addView(skyWebView);

    	skyWebView.setVisibility(View.VISIBLE);
    	if(getOSVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) this.useSoftware(skyWebView);
    	if(getOSVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) this.useSoftware(socketForStandby);
    	if(getOSVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) this.useSoftware(contentViewForStandby);
    	
		refresh(skyWebView);
    }

	// Major Chrome version taken from the web view's user agent.
	public int getWebViewVersion() {
		try {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
				return 38;
			} else {

				String useragent = webView.getSettings().getUserAgentString();
				// The major version follows the "Chrome/" token, so "Chrome/67.0.3396.87" gives
				// 67. Below Lollipop 38 is returned, and any parse failure gives -1.
				int startIndex = useragent.indexOf("Chrome");
				startIndex += 7;
				int length = 2;
				int dotIndex = useragent.indexOf('.', startIndex);
				if(dotIndex > startIndex) {
					length = dotIndex - startIndex;
				}
				String res = useragent.substring(startIndex, startIndex+length);
				int ver = Integer.parseInt(res);
				return ver;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
    
    /**
     * Web view versions before 44 are put on a software layer. Later versions keep their current
     * layer.
     */
    @SuppressLint("InlinedApi")
	private void useSoftware(View view) {
		int ver = getWebViewVersion();
    	if(ver < 44) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    /**
     * Uses a hardware layer unless software is enforced, in which case the software layer is set
     * instead.
     */
    @SuppressLint("InlinedApi")
	private void useHardware(View view) {
    	if(!enforceToUseSoftwareLayer) {
    		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	} else {
        	view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    }

    private void maximizeWebViews() {
    	for(int i=0; i<maxWebViews; i++) {
    		SkyWebView skyWebView = webViews.get(i);
    		maximizeView(skyWebView);
    	}
    }
    
	/**
	 * Runs activation and background chapter loading every 100 ms on the Timer's thread for the
	 * life of the view. destroy() cancels it.
	 */
	private void startActionTimer() {
		actionTimer = new Timer();
		ActionTask at = new ActionTask();
		actionTimer.schedule(at, 100, 100);
	}

    class ActionTask extends TimerTask {
  		public void run() {
  			processActivation();
  			processSmartLoading();
		}
	}

    /**
     * Captures the shown chapter's last page, so a curl back from the next chapter can show it.
     * This happens only for Curl with continuous curling and a loaded view.
     */
    private void saveLastPageBitmap() {
    	if(webView==null) return;
    	if(!webView.isLoaded) return;
    	if(isContinuousCurling() == false) return;
    	if(pageTransition != PageTransition.Curl) return;
		Bitmap bitmap = getPageBitmap(webView.numberOfPages-1);
		if(bitmap!=null) {
			webView.bitmapForLastPage = bitmap.copy(bitmapConfig, true);
		}
    }

    boolean isExtractText = false;
	public boolean isExtractText() {
	 	return isExtractText;
	}
	public void setExtractText(boolean value) {
	 	this.isExtractText = value;
	}
	
	/**
	 * Reading fraction seen by the previous smart-loading tick. Comparing it with the new fraction
	 * tells the direction of travel.
	 */
	double opc;
	
	/**
	 * Resets per-chapter state before the new view is shown: page 0, cached book totals and the
	 * media overlay, parsed from the spine item when it has one. numberOfPages comes from the
	 * view's pagingEnd count. Touch stays off until finalProcess's last stage.
	 */
	private void preprocessActivation() {

		resetPagingInformation();
		setTouchEnabled(false);
		pageIndex=0;

		if(mediaOverlay != null) {
			mediaOverlay.reset();
		}

		bodySequence = null;
		hasMediaOverlay = false;
		
		ItemRef itemRef = getItemRef(chapterIndex);
		String url = itemRef.fullPath;
		
		if(itemRef.hasMediaOverlay) {
			try {
				bodySequence = book.parseMediaOverlay(itemRef);
				hasMediaOverlay = true;
			} catch (Exception e) {

			}
		} else {
			bodySequence = null;
			hasMediaOverlay = false;
		}

		numberOfPages = webView.numberOfPages;

		if(!shouldBeAsynchronous() && isExtractText()) {
			processBodyText(webView);
		}

	}


	
	boolean isActivating = false;
	
    /**
     * Timer-driven. Once the main chapter's pooled view has finished pagination (isLoaded), it
     * becomes webView, and on the handler it is shown and runFinalProcess starts. isActivating
     * blocks re-entry until finalProcess's last stage clears it.
     */
    private void processActivation() {
    	if(activateWebViewRequested==false) return;
    	if(isActivating==true) return;
    	SkyWebView skyWebView = getWebView(chapterIndex);
    	if(skyWebView == null) return;
    	if(skyWebView.isLoaded == false) return;

    	isActivating = true;
    	opc = 0.0;			

    	webView = skyWebView;

    	preprocessActivation();

    	generalHandler.postDelayed(new Runnable() {
    		public void run() {
				showWebView(webView);
				runFinalProcess();
				activateWebViewRequested = false;
			}
		}, 0);



    }

	boolean isMainWebViewLoading() {
		for(int i=0; i<webViews.size(); i++) {
			SkyWebView skyWebView = webViews.get(i);
			if(skyWebView.chapterIndex == chapterIndex) {
				if(!skyWebView.isLoaded) {
					return true;
				}
			}
		}
		return false;
	}

    int tempIndex;
    Bitmap currentBitmap;
    
	/**
	 * Preloads the next chapter into a spare pooled view once the reader is at least a third into
	 * the current chapter, or the chapter has one page. It waits while an activation, a main load
	 * or a rotation is under way. ppc is (pageIndex + 1) / numberOfPages, so page index 3 of 9
	 * gives 4/9 ≈ 0.44.
	 */
	private void processSmartLoading() {
		if(activateWebViewRequested==true) return;
    	if(book==null) return;
		if(isMainWebViewLoading()) return;
		if(isRotation) return;
		double ppc = (pageIndex + 1) / (double)numberOfPages;

		boolean toLeft = false;
		if((ppc-opc)<0.0) {
			toLeft = true;
		}

		if(ppc <= 1.0f/3) {
			if(toLeft) {
				final int previousChapterIndex = chapterIndex -1;
				if(getWebView(previousChapterIndex) == null) {
					generalHandler.postDelayed(new Runnable() {
			    		public void run() {
			    		}
					}, 1);					
				}
			}
		}

		if(ppc >= 1.0f/3 || numberOfPages == 1) {
			final int nextChapterIndex = chapterIndex +1;
			if(getWebView(nextChapterIndex) == null ) {
				generalHandler.postDelayed(new Runnable() {
		    		public void run() {
		    			loadChapterInBackground(nextChapterIndex);
		    		}
				}, 1);
				
			}
		}

		opc = ppc;
	}

	/**
	 * Taps on the background margins. The left fifth turns to the left page and the right fifth to
	 * the right page, animated unless the transition is None. It never consumes the event.
	 */
	class BackgroundListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(book==null) {
				return false;
			}
			int[] viewCoords = new int[2];
			backgroundView.getLocationOnScreen(viewCoords);
			int touchX = (int) event.getX();
			int touchY = (int) event.getY();
			int imageX = touchX - viewCoords[0]; // viewCoords[0] is the X coordinate
			int imageY = touchY - viewCoords[1]; // viewCoords[1] is the y coordinate

			if(touchX < backgroundView.getWidth()/5 && isNavigationAreaEnabled) {
				if(pageTransition!=PageTransition.None) {
					curlToLeft();
				} else {
					gotoLeftPage();
				}
			} 
			if(touchX > (int)(backgroundView.getWidth() *0.8F) && isNavigationAreaEnabled) {
				if(pageTransition!=PageTransition.None) {
					curlToRight();
				} else {
					gotoRightPage();				

				}
			}
			return false;
		}

	}
	
	private void recycleImageView(ImageView iv) {
	}
	
	/**
	 * Shrinks the target to the content rect minus delta pixels of height, then restores the full
	 * rect after ms. Both steps read the content rect again, so a rotation in between is
	 * respected.
	 */
	private void shakeLayout(final View targetView, int delta, int ms) {
		this.debug("shakeLayout is called");
		if(targetView==null) return;
		// Shrink the view slightly to force a relayout
		Rect contentRect = getContentRect();
		resizeView(targetView, contentRect.left, contentRect.top, contentRect.width(), contentRect.height() - delta);
		// Restore the full height after a while
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Rect contentRect = getContentRect();
				resizeView(targetView, contentRect.left, contentRect.top, contentRect.width(), contentRect.height());
			}
		}, ms);		
	}	
	
	
	/**
	 * Shrinks mainView by one pixel for shakeDelayTime.
	 */
	public void shakeLayout() {
		debug("shakeLayout is called");
		shakeLayout(mainView, 1, shakeDelayTime);		
	}

	/**
	 * Shrinks customView by ten pixels for shakeDelayTime, after a long click enters selection
	 * mode.
	 */
	private void shakeLayoutForAbove14() {
		debug("shakeLayout is called");
		shakeLayout(customView, 10, shakeDelayTime);
	}


	private void capturePage(int index) {
		saveContentViewToBitmap(index);
	}

	/**
	 * Captures page index into the pool when it is inside the chapter and not already pooled. It
	 * scrolls the web view there without page events and draws contentView scaled by curlQuality;
	 * 1080×1920 at 0.667 gives 720×1280. pageIndex is restored, but the web view stays on the
	 * captured page until the caller scrolls back.
	 */
	private void saveContentViewToBitmap(int index) {
		try {
			if(pageTransition != PageTransition.Curl) return;
            int backup = pageIndex;
			if(index < 0) return;
			if(index >= getNumberOfPages()) return;

			BitmapIndexed bi = bitmapPool.getBitmapIndexed(index);
			if(bi != null) return;

			gotoPageForCapture(index);
			Bitmap bitmap = null;
			//canvas
			try {
				bitmap = Bitmap.createBitmap((int)(contentView.getWidth() * curlQuality), (int)(contentView.getHeight() * curlQuality), bitmapConfig);
				Canvas canvas = new Canvas(bitmap);
				canvas.scale((float)curlQuality, (float)curlQuality);
				contentView.draw(canvas);
			} catch(Exception ce ) {
                return;
			}

			bi = new BitmapIndexed(index,  bitmap);
			bitmapPool.addBitmapIndexed(bi);
			pageIndex = backup;
		} catch (Exception e) {
			debug(e.getMessage());
		}

	}

	/**
	 * Same capture as saveContentViewToBitmap, but the bitmap is returned to the caller instead of
	 * pooled, and it is made even when one is pooled.
	 */
	private Bitmap getPageBitmap(int index) {
		try {
			if(pageTransition != PageTransition.Curl) return null;
			int backup = pageIndex;
			if(index < 0) return null;
			if(index >= getNumberOfPages()) return null;


			gotoPageForCapture(index);
			Bitmap bitmap = null;
			//canvas
			try {
				bitmap = Bitmap.createBitmap((int)(contentView.getWidth() * curlQuality), (int)(contentView.getHeight() * curlQuality), bitmapConfig);
				Canvas canvas = new Canvas(bitmap);
				canvas.scale((float)curlQuality, (float)curlQuality);
				contentView.draw(canvas);
			} catch(Exception ce ) {
				return null;
			}

			pageIndex = backup;

			return bitmap;

		} catch (Exception e) {
			debug(e.getMessage());
		}
		return null;
	}



	public void setCurlQuality(double quality) {
		curlQuality = quality;
	}


	/**
	 * Lowers quality so the longer side of the screen becomes at most 1280 pixels: 1080×1920 gives
	 * 1280/1920 ≈ 0.667. A smaller value already set by setCurlQuality is kept.
	 */
	private void smartCurlQuality() {
		int max = Math.max(getRealWidth(), getRealHeight());
		int limit = 1280;
		double calcQuality = 1;
		if(max>limit) {
			calcQuality = limit/(double)max;
		}
		if(curlQuality > calcQuality) {
			curlQuality = calcQuality;
		}
	}
	

	/**
	 * Scales to maxHeight keeping the aspect ratio, so 800×1200 to 600 gives 400×600. The original
	 * is recycled by getScaledBitmap.
	 */
	Bitmap resizeBitmap(Bitmap original, int maxHeight) {
		int maxSize = maxHeight;
		Bitmap resized = getScaledBitmap(original, original.getWidth() * maxSize / original.getHeight(), maxSize, true);
		return resized;
	}

	Bitmap contentBitmapForPortrait = null;
	Bitmap contentBitmapForLandscape = null;

	/**
	 * Returns a copy in bitmapConfig and recycles the original, so callers must not use the
	 * original afterwards.
	 */
	public Bitmap getScaledBitmap(Bitmap original, int width, int height, boolean filter) {
		Bitmap img = Bitmap.createScaledBitmap(original, width, height, filter);
		img = img.copy(bitmapConfig, false);
		original.recycle();
		original = null;
		return img;
	}

	/**
	 * Screen-sized bitmap at curl quality filled with the colour. Null when creation throws an
	 * exception.
	 */
	private Bitmap makeColorBitmap(int color) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap((int)(getRealWidth() * curlQuality), (int)(getRealHeight() * curlQuality), bitmapConfig);
			bitmap.eraseColor(color);
		} catch (Exception e) {
		}
		return bitmap;
	}	

	/**
	 * Builds the page background for curls. The orientation's background image is stretched to the
	 * screen and the content rect is cut out of it; a 25-pixel strip from the image bottom goes to
	 * bottomBitmap. Unless both orientation images exist, a plain colour bitmap is returned.
	 */
	private Bitmap getContentBackground() {
		Bitmap contentBitmap = null;
		try {
			double scale = curlQuality;

			if(backgroundForLandscape == null || backgroundForLandscape.isRecycled()) {
				return makeColorBitmap(backgroundColor);
			}

			if(backgroundForPortrait == null || backgroundForPortrait.isRecycled()) {
				return makeColorBitmap(backgroundColor);
			}

			Bitmap bitmap = null;

			if(isPortrait()) {
				bitmap = Bitmap.createScaledBitmap(backgroundForPortrait, (int)(getRealWidth() * scale), (int)(getRealHeight() * scale), true);
			} else {
				bitmap = Bitmap.createScaledBitmap(backgroundForLandscape, (int)(getRealWidth() * scale), (int)(getRealHeight() * scale), true);
			}

			//entire area with bg color
			if(bitmap == null) {
				return makeColorBitmap(backgroundColor);
			}

			Rect contentRect = getContentRect();
			
			contentBitmap = Bitmap.createBitmap((int)(contentRect.width() * scale), (int)(contentRect.height() * scale), bitmapConfig);
			Paint p = new Paint();				
			Canvas c = new Canvas(contentBitmap);
			// The image is drawn shifted by the content rect's origin. With quality 0.5 and the
			// rect at (100, 150), it lands at (−50, −75), so only the content area remains.
			c.drawBitmap(bitmap, (int)(-contentRect.left * scale), (int)(-contentRect.top * scale), p);

			//bottom area
			bottomBitmap = Bitmap.createBitmap((int)(contentRect.width() * scale), (int)(25* scale), bitmapConfig);
			c = new Canvas(bottomBitmap);
			// Drawing at 25 × scale minus the image height puts the image's last 25 × scale rows
			// into the strip.
			c.drawBitmap(bitmap, 0, (int)(25 * scale) - bitmap.getHeight(), p);

			if(bitmap.isRecycled()==false) bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contentBitmap;
	}	
	
	/**
	 * Shows the cut-out background behind both the shown and the standby web views. Skipped
	 * without a background image or when drawing on front. The previous bitmaps are recycled
	 * before new ones are made.
	 */
	private void setContentBackground() {

		try {

			if(!hasBackground()) {
				return;
			}
			if(forceDrawingOnFront || isDrawingOnFront) {
				return;
			}

			if(contentBackground != null) {
				contentBackground.recycle();
			}
			
			if(bottomBitmap != null) {
				bottomBitmap.recycle();
			}

			Bitmap resized = getContentBackground();

			recycleImageView(contentBackgroundView);
			contentBackgroundView.setBackgroundResource(0);
			contentBackgroundView.setImageBitmap(resized);
			contentBackgroundView.invalidate();
			
			recycleImageView(contentBackgroundViewForStandby);
			contentBackgroundViewForStandby.setBackgroundResource(0);
			contentBackgroundViewForStandby.setImageBitmap(resized);
			contentBackgroundViewForStandby.invalidate();

			if(contentBackground != null) {
				contentBackground.recycle();
			}
			contentBackground = resized;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PNG-encodes the bitmap and wraps it as a data: URI string.
	 */
	private String getBase64String(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);    
	    byte[] byteArray = byteArrayOutputStream .toByteArray();    
	    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);    
	    encoded = "data:image/png;base64," + encoded;
	    return encoded;
	}

	/**
	 * Writes the content background as content.jpg at the external storage root. Failures, such as
	 * missing storage permission, are logged.
	 */
	void saveContentBackground() {
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File filename = new File(path + "/content.jpg");
			try (FileOutputStream out = new FileOutputStream(filename)) {
				// Compress the bitmap and save in jpg format
				contentBackground.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	int count = 0;
	/**
	 * Writes capture0.jpg, capture1.jpg and so on at the external storage root, one number per
	 * call.
	 */
	void saveBitmap(Bitmap bitmap) {
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File filename = new File(path + "/capture" + count++ + ".jpg");
			try (FileOutputStream out = new FileOutputStream(filename)) {
				// Compress the bitmap and save in jpg format
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Refills the curl pool around pageIndex. Bitmaps outside the window are dropped, pages
	 * pageIndex − delta to pageIndex + delta are captured, and the view scrolls back. delta is 2
	 * in two-page mode and in settled single-page mode, 1 while loading, reloading or rotating.
	 * Page 5 with delta 2 captures pages 3 to 7. isCapturing blocks touch handling meanwhile.
	 */
	private void saveBitmapsAroundPageIndex(int pageIndex) {
		if(webView==null) return;
		if(pageTransition!= PageTransition.Curl) return;
		isCapturing=true;

		int delta = 1;
		if(isDoublePaged()) {
			delta = 2;
		} else {
			if(isLoading || isReloading || isRotation) {
				delta = 1;
			} else {
				delta = 2;
			}
		}


		bitmapPool.cleanUnusedBitmaps(pageIndex, delta);

		// Indexes outside the chapter are skipped by saveContentViewToBitmap itself.
		for(int index=pageIndex-delta; index <= pageIndex+delta; index++) {
			capturePage(index);
		}

		//back to the current page index
		gotoPageForCapture(pageIndex);
		isCapturing = false;

	}

	SkyWebView prevWebView = null;
	/**
	 * Copy of the previous chapter's saved last page. When that chapter is not in the pool or has
	 * no usable bitmap, the plain content background is used. Returns null in chapter 0 or without
	 * continuous Curl.
	 */
	private Bitmap getBitmapFromLastPageOfPrevChapter() {

		if(isContinuousCurling() == false) return null;
		if(pageTransition!= PageTransition.Curl) return null;
		if(chapterIndex<=0) return null;

		prevWebView = getWebView(chapterIndex-1);
		if(prevWebView==null) return getContentBackground();
		if(prevWebView.bitmapForLastPage==null) return getContentBackground();
		if(prevWebView.bitmapForLastPage.isRecycled()) return getContentBackground();

		return Bitmap.createBitmap(prevWebView.bitmapForLastPage);
	
	}
	SkyWebView nextWebView = null;
	/**
	 * Portrait and landscape take the same path. A null capture fails inside the try and yields
	 * null.
	 */
	private Bitmap getBitmapFromFirstPageOfNextChapter(boolean forFrontPage) {
		Bitmap ret = null;
		try {
			if(isContinuousCurling() == false) return null;
			if(pageTransition!= PageTransition.Curl) return null;

			Bitmap bitmap = null;
			if(isPortrait()) {
				bitmap = captureBitmapFromFirstPageOfNextChapter(forFrontPage);
				ret = Bitmap.createBitmap(bitmap);
			} else {
				bitmap = captureBitmapFromFirstPageOfNextChapter(forFrontPage);
				ret = Bitmap.createBitmap(bitmap);
			}

		} catch (Exception e) {
			debug(e.getMessage());
			ret = null;
		}
		return ret;
	
	}
	
	public Bitmap getEmptyBackgroundBitmap() {
		if(contentBackground != null) {
			return contentBackground;
		} else {
			return null;
		}
	}

	//internals

    public Bitmap getFrontBitmapByCurlIndex(int rci){   	
    	// Maps a curl index to a page texture. The curl view has extra slots at each end (see
    	// PageProvider.getPageCount). In single mode curl index i shows page i − 1, so index 0 is
    	// the previous chapter's last page and numberOfPages + 1 the next chapter's first.
    	// Two-page mode shows the right half of page i − 2. RTL counts from the end: 10 pages and
    	// curl index 3 give page 7.
    	if(book == null) return null;
    	if(this.pageTransition != PageTransition.Curl) return null;
    	tempIndex = rci;
    	if(isDoublePaged()){
    		Bitmap sourceBitmap = null;
    		int ti = rci-2;
			int pi = ti;
			if(this.isRTL()) pi = getNumberOfPages()-1 - ti;
			if(pi<0){				
				sourceBitmap = getBitmapFromLastPageOfPrevChapter();				
			}
			if(pi>numberOfPages-1){			
				sourceBitmap = getBitmapFromFirstPageOfNextChapter(true);							
			}    		
    		if(sourceBitmap == null){
    			BitmapIndexed bi = bitmapPool.getBitmapIndexed(pi);    			
    			if(bi == null) return null;    		
    			sourceBitmap = bi.bitmap;
    		}    		
    		Bitmap sideBitmap = null;
    		sideBitmap = this.getRightHalfBitmap(sourceBitmap);
    		return sideBitmap;
    	}else{
    		int ti = rci-1;
    		int pi = ti;
			if(this.isRTL()) pi = getNumberOfPages()-1 - ti;    		
			if(pi<0){
				Bitmap b = getBitmapFromLastPageOfPrevChapter();      			
				return b;
			}
			if(pi>numberOfPages-1){
				Bitmap b = getBitmapFromFirstPageOfNextChapter(true);						
				return b;
			}
			BitmapIndexed bi = bitmapPool.getBitmapIndexed(pi);
			if(bi == null) return null;
			Bitmap sourceBitmap = bi.bitmap;
			return sourceBitmap;
    	}
    }
        
    /**
     * Two-page mode only: the back of curl index i is the mirrored left half of page i − 1. Single
     * mode returns null, and PageProvider tints the front instead.
     */
    public Bitmap getBackBitmapByCurlIndex(int rci){
		if(book == null) return null;
		if(this.pageTransition != PageTransition.Curl) return null;
		
		if(isDoublePaged()){
			Bitmap sourceBitmap = null;			
    		int ti = rci-1;
    		int pi = ti;
			if(this.isRTL()) pi = getNumberOfPages()-1 - ti;    					
			if(pi<0){				
				sourceBitmap = getBitmapFromLastPageOfPrevChapter();   				
			}
			if(pi>=numberOfPages){				
				sourceBitmap = getBitmapFromFirstPageOfNextChapter(false);				
			}			
			if(sourceBitmap == null){
				BitmapIndexed bi = bitmapPool.getBitmapIndexed(pi);
				if(bi == null) return null;
				sourceBitmap = bi.bitmap;
			}
			Bitmap leftBitmap = this.getLeftHalfBitmap(sourceBitmap);
			Bitmap flippedLeftBitmap = getFlipBitmap(leftBitmap);
				
			return flippedLeftBitmap;
		}else{			
			return null;
		}
    }
	
    /**
     * Draws the next chapter's first page from its parked standby view. Until that view passes its
     * safe time, the plain background is returned; in two-page mode this applies only to back
     * pages and is stored on the view. A cached capture is reused. Without a background image the
     * plain background is returned, so only books with a background image get a real capture.
     */
    public Bitmap captureBitmapFromFirstPageOfNextChapter(boolean forFrontPage){		
    	try{
    	if(pageTransition != PageTransition.Curl) return null;
		if(chapterIndex>=book.spine.size()-1) return null;		
		
		nextWebView = this.getWebView(chapterIndex+1);		
		if(nextWebView == null) return null;		
		
		if(isDoublePaged()){
			if(!isSafeTime(nextWebView) && !forFrontPage){
				nextWebView.bitmapForFirstPage = this.getContentBackground();				
				return nextWebView.bitmapForFirstPage;
			}
		}else{
			if(!isSafeTime(nextWebView)){
				return this.getContentBackground();	
			}
		}

		if(nextWebView.bitmapForFirstPage != null && nextWebView.bitmapForFirstPage.isRecycled() == false){
			return nextWebView.bitmapForFirstPage;
		}
		if(hasBackground()){					
			systemMovePage(nextWebView,0);
			this.refresh(nextWebView);
			this.socketForStandby.invalidate();
			this.contentViewForStandby.invalidate();
			 
			Bitmap bitmap = Bitmap.createBitmap((int)(contentView.getWidth()*curlQuality),(int)(contentView.getHeight()*curlQuality),bitmapConfig);						
			Canvas canvas = new Canvas(bitmap);
			canvas.scale((float)curlQuality, (float)curlQuality);
			contentViewForStandby.draw(canvas);																		

			nextWebView.bitmapForFirstPage = bitmap.copy(bitmapConfig, true);
			debug("nextWebView "+nextWebView.chapterIndex);
			return bitmap;
		}else{
			return this.getContentBackground();
		}
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * A new bitmap holding the left half of the source. The source is not changed.
     */
    private Bitmap getLeftHalfBitmap(Bitmap sourceBitmap){   	
    	if(sourceBitmap == null) return null;    	
    	if(sourceBitmap.isRecycled()) return null;    	
    	if(sourceBitmap.getWidth() == 0) return null;    	
	    Bitmap bmOverlay = Bitmap.createBitmap(sourceBitmap.getWidth()/2, sourceBitmap.getHeight(), bitmapConfig);	    
	    Paint p = new Paint();
	    Canvas c = new Canvas(bmOverlay);
	    c.drawBitmap(sourceBitmap,0,0,p);
	    return bmOverlay;
    }
  
    /**
     * Drawing at minus half the width leaves the right half in the new bitmap.
     */
    private Bitmap getRightHalfBitmap(Bitmap sourceBitmap){
    	if(sourceBitmap == null) return null;
    	if(sourceBitmap.isRecycled()) return null;    	
    	if(sourceBitmap.getWidth() == 0) return null;
		Bitmap bmOverlay = Bitmap.createBitmap(sourceBitmap.getWidth()/2, sourceBitmap.getHeight(), bitmapConfig);
		Paint p = new Paint();
		Canvas c = new Canvas(bmOverlay);
		c.drawBitmap(sourceBitmap, -sourceBitmap.getWidth()/2, 0, p);
		return bmOverlay;
	}
		
	/**
	 * Gap cached per layout. -1 means not yet measured.
	 */
	int gapForPortrait = -1;
	int gapForLandscape = -1;
	
    /**
     * Cached separately for two-page and single layouts. On hdpi screens it is mainView width ×
     * horizontalGapRatio (800 × 0.15 = 120). Elsewhere the script is asked, and an empty reply
     * returns -1 without caching.
     */
    private int getGap(){    	    
    	if(isDoublePaged()){ //2page mode		
    		if(gapForLandscape != -1) return gapForLandscape;
    	}else{
    		if(gapForPortrait != -1) return gapForPortrait;
    	}
	    int value = -1;
	    
	    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
	    					
		if(metrics.densityDpi == DisplayMetrics.DENSITY_HIGH){
			value = (int) (mainView.getWidth()*horizontalGapRatio);			
		}else{
		    String res = executeScript("getGap()",1000);
		    if(res.isEmpty()) return -1;
		    value = toInt(res);
		}
		if(isDoublePaged()) gapForLandscape = value; else gapForPortrait = value;
		return value;
    }
    
    private int getPageWidth(){	    	   
    	DisplayMetrics metrics = this.getResources().getDisplayMetrics();
					
		if(metrics.densityDpi == DisplayMetrics.DENSITY_HIGH){
			return mainView.getWidth();			
		}else{
		    String res = executeScript("getWidth()",1000);	    
		    if(res.isEmpty()) return -1;		    
		    int value = toInt(res);
		    return value;
		}	    
    }
    
    /**
     * Page count from the scroll width: ceil(scrollWidth / (pageWidth + gap / 2)), using integer
     * gap / 2. For example, 4000 / (360 + 60) rounds up to 10.
     */
    public int getSystemNumberOfPages(){	 
    	int sw = webView.getScrollWidth();
    	double pageFactor = pageWidth+(gap/2); 
		double tnf = Math.ceil(sw/pageFactor); 
		int tn = (int)tnf;    	
		return tn;
    }    
    
	/**
	 * -1 when the script gives nothing or NaN.
	 */
	private double getPageFactor(){			
		String script = "getPageFactor()";
		String res = executeScript(script);		
		if(res == null || res.isEmpty() || res.equals("NaN")){			
			return -1;
		}else{			
			return Double.parseDouble(res);
		}
	}
	
	/**
	 * An empty or non-"true" reply counts as false.
	 */
	private boolean hasVideo(){
		String script = "hasVideo()";
		String sr = executeScript(script);		
		boolean res = Boolean.parseBoolean(sr);		
		return res;
	}
	
	private boolean hasFrame(){
		String script = "hasFrame()";
		String sr = executeScript(script);		
		boolean res = Boolean.parseBoolean(sr);		
		return res;
	}

	private double getScreenWidth(){
		String script = "screen.width";
		String res = executeScript(script);
		if(res == null || res.isEmpty() || res.equals("NaN")){
			return -1;
		}else{
			return Double.parseDouble(res);
		}		
	}
	
	private double getClientWidth(){
		String script = "document.getElementsByTagName('body')[0].clientWidth;";
		String res = executeScript(script);
		if(res == null || res.isEmpty() || res.equals("NaN")){
			return -1;
		}else{
			return Double.parseDouble(res);
		}		
	}
	
	/**
	 * Cached until resetValues. -1 when the script gives nothing or NaN, and that is not cached.
	 */
	private double getInnerWidth(){
		if(innerWidth != -1) return innerWidth;
		String script = "window.innerWidth";
		String res = executeScript(script);
		if(res == null || res.isEmpty() || res.equals("NaN")){
			return -1;
		}else{
			innerWidth = Double.parseDouble(res);
			return innerWidth;
		}
	}
	
    public int getDensityDPI(){        
    	DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        return density;
    }
    
    /**
     * Converts dip with 240 dpi as the base: 10 dip at 480 dpi is 20 pixels.
     */
    public int getPS(float dip){    	
    	float densityDPI = getDensityDPI();    			
    	int px = (int)(dip*(densityDPI/240));    	     	    	
    	return px;
    }
	
    /**
     * Scroll offset of the last page plus a quarter gap, in web units: pageFactor × (numberOfPages
     * − 1) + gap / 4.
     */
    public int getMaxScroll(){
    	int lastPageIndex = numberOfPages-1;
    	int spaceToScroll = (int) ((pageFactor*(lastPageIndex))+(gap/4));
    	return spaceToScroll;
    }			
    
    @Override
	protected void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
		

    /**
     * Scrolls through gotoPage2 with forCapture set, so no page-moved event is sent and Curl
     * invalidates the view.
     */
    private void gotoPageForCapture(int pageIndex){    	
    	forCapture = true;
    	gotoPage2(pageIndex);
    	forCapture = false;
    }
	    
    /**
     * Mirrors the bitmap left to right, which the curl view uses as the back of a turned page.
     */
    private Bitmap getFlipBitmap(Bitmap sourceBitmap){
    	
    	if(sourceBitmap == null) return null;
		
		if(sourceBitmap.isRecycled()) return null;		
		
		Matrix sideInversion = new Matrix(); 
		sideInversion.setScale(-1, 1);
		    
		Bitmap sideInversionImg=Bitmap.createBitmap(sourceBitmap,0,0,sourceBitmap.getWidth(),sourceBitmap.getHeight(),sideInversion,false);
			
		return sideInversionImg;		
    }
    
    public int changeColorHue(int color, float hue){
        //hue range should be 0.0 ~ 360.0
    	float[] hsv=new float[3];
    	Color.colorToHSV(color, hsv);
    	hsv[0] = hue; // modify hue
    	int newColor = Color.HSVToColor(hsv);
    	return newColor;
    }

    public int changeColorSaturation(int color, float saturation){
        //saturation range should be 0.0 ~ 1.0
    	float[] hsv=new float[3];
    	Color.colorToHSV(color, hsv);
    	hsv[1] = saturation; // modify saturation
    	int newColor = Color.HSVToColor(hsv);
    	return newColor;
    }

    
    public int changeColorBrightness(int color, float brightness){
        //brightness range should be 0.0 ~ 1.0
    	float[] hsv=new float[3];
    	Color.colorToHSV(color, hsv);
    	hsv[2] = brightness; // modify brightness
    	int newColor = Color.HSVToColor(hsv);
    	return newColor;
    }
    
    /**
     * Feeds curlView with page textures. Slot numbering matches getFrontBitmapByCurlIndex and
     * syncCurlView.
     */
    private class PageProvider implements CurlView.PageProvider {

        // one extra slot on each side for the neighbouring chapters
        public int getPageCount() {
            if(!initialized) return 2;
            int count;
            if(isDoublePaged()){
                // For example, 10 pages in single mode give 12 slots: 0 for the previous chapter,
                // 1–10 for the pages and 11 for the next chapter. Two-page mode gives 13.
                count = numberOfPages + 3;
            }else{
                count = numberOfPages + 2;
            }
            return count;
        }

        /**
         * Textures are supplied only when the view is settled: Curl, NORMAL state, not rotating
         * and initialized. Otherwise both sides get the plain background colour.
         */
        public void updatePage(CurlPage page, int width, int height, int curlIndex) {
	            					            
    		int backSideColor = backgroundColor;
    		// Keeps the background's colour channels, ORs in 0xa0 per channel and sets alpha 0x30.
    		// White becomes 0x30ffffff and black 0x30a0a0a0.
    		backSideColor = (backSideColor & 0x00ffffff) | 0x30000000 | 0x00a0a0a0;
    		    		    		    		    		            
            if(pageTransition != PageTransition.Curl){
            	page.setColor(backgroundColor, 1);
                page.setColor(backgroundColor, 2);
                return;
            }            
            if (state != State.NORMAL){
            	page.setColor(backgroundColor, 1);
                page.setColor(backgroundColor, 2);
                return;
            } 
            
            if(isRotation){            	
            	page.setColor(backgroundColor, 1);
                page.setColor(backgroundColor, 2);   
                return;
            }
            
            if(!initialized){            	
            	page.setColor(backgroundColor, 1);
                page.setColor(backgroundColor, 2);   
                return;
            }
            
    	    Bitmap front = null; 
    	    Bitmap back = null;
    	    
    	    front = getFrontBitmapByCurlIndex(curlIndex);
    	    back = getBackBitmapByCurlIndex(curlIndex);   	    
    	        	    	         
            if(front != null && front.isRecycled() == false){
            	page.setTexture(front, 1);
            }else{            	
            	page.setColor(backgroundColor, 1);
            }

            // In single mode the back shows the front page again under the tinted colour.
            if(back != null && back.isRecycled() == false){
            	page.setTexture(back, 2);
            }else if(isDoublePaged() == false && front != null){ // single page mode, reuse the front page as the tinted back side
            	page.setTexture(front, 2);
            	page.setColor(backSideColor, 2);
            }else{            	
            	page.setColor(backgroundColor, 2);
            }	                        				       
	     }
    }
    
	/**
	 * Places the edge strips at the left and right of mainView: 8 pixels wide when its longer side
	 * is 800 or less, 12 otherwise, with the full view height.
	 */
	private void recalcPagesViews() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
		int vh = mainView.getHeight();
		int vw = mainView.getWidth();
		int sw = 0;
		int mx = vh > vw ? vh : vw;		
		if(mx <= 800) sw = 8;		
		else sw = 12;
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
        leftStackView.setLayoutParams(params);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = sw;		
		params.height = getRealHeight();
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
        rightStackView.setLayoutParams(params);
		params.leftMargin = mainView.getWidth()-sw;
		params.topMargin = 0;
		params.width = sw;
		params.height = getRealHeight();
	}
	
	public boolean isContentRectValid(Rect contentRect){
		if(contentRect == null) return false;		
		if(contentRect.width() <= 0) return false;
		if(contentRect.height() <= 0) return false;
		return true;
	}
	
	public boolean hasBackground(){
		if(isPortrait()){
			if(backgroundForPortrait != null) return true;
			return false;
		}else{
			if(backgroundForLandscape != null) return true;
			return false;
		}
	}
		
	/**
	 * Shown only without a background image. The left strip appears only in two-page mode.
	 */
	private void showPagesStack() {
		if(hasBackground()) return;		
		recalcPagesViews();
		if(isDoublePaged()){		
			leftStackView.setVisibility(View.VISIBLE);		
			leftStackView.bringToFront();
		}		
		rightStackView.setVisibility(View.VISIBLE);
		rightStackView.bringToFront();		
	}
		
	private void hidePagesStack() {
		if(hasBackground()) return;
		leftStackView.setVisibility(View.INVISIBLE);
		rightStackView.setVisibility(View.INVISIBLE);
	}
	
	private void bringPagesStackToFront(){
		if(hasBackground()) return;
		
		if(leftStackView != null){						
			if(isDoublePaged()) mainView.bringChildToFront(leftStackView);
		}
		if(rightStackView != null){
			mainView.bringChildToFront(rightStackView);
		}					
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftStackView.getLayoutParams();
		params = (RelativeLayout.LayoutParams) rightStackView.getLayoutParams();
	}
		
	boolean isBringDone = true;
	Timer bringTimer = null;
	/**
	 * Fires after bringDelayTime, retrying each interval while a curl is in progress. It asks
	 * bringHandler to raise the content view above curlView, then stops itself. Runs on the Timer
	 * thread, which is why the UI work goes through the handler.
	 */
	class BringTask extends TimerTask { 		
		public void run() {						
			if(isBringDone) return;
			if(isCurling) return;

			bringHandler.obtainMessage(1).sendToTarget();
			ReflowableView.this.postInvalidate();
			if(isHardware){
				webView.postInvalidate();
			}
			isBringDone = true;
			stopBringTask();
		}
	}
	
    /**
     * Runs the raise on the UI thread and picks the KitKat or older path by API level.
     */
    public Handler bringHandler = new Handler(){
  	  public void handleMessage(Message msg){
        int osv = getOSVersion();
        if(osv >= Build.VERSION_CODES.KITKAT){
        	bringContentViewToFrontForKitKat();    				
        }else{
        	bringContentViewToFrontBelowKitKat();
        }   				          			          	            	
  	  }
    };
    
	/**
	 * Any pending bring is cancelled first, so only the newest request fires.
	 */
	public void startBringTask(){
		stopBringTask();		 
		 
		 int bringInterval = bringDelayTime;
		 isBringDone = false;
		 bringTimer = new Timer();
		 BringTask bt = new BringTask();		 
		 bringTimer.schedule(bt, bringInterval, bringInterval);
	}
	 
	 public void stopBringTask(){
		 if(bringTimer != null) bringTimer.cancel();
		 isBringDone = true;
		 bringTimer = null;		 		 
	 }
	 
	/**
	 * After a curl the real content view returns above curlView. In portrait on the last page,
	 * mainView is first shrunk by one pixel for 10 ms.
	 */
	private void bringContentViewToFront(){
		if(this.isPortrait() && isLastPage()){ 
    		shakeLayout(mainView,1,10);
    	}
		startBringTask();
	}
		
	/**
	 * Hardware layers use the timed path. Otherwise the content view is raised at once, and
	 * mainView is shrunk briefly twice, 100 ms apart, to redraw it.
	 */
	public void bringContentViewToFrontFast(){		
		if(isHardware){
			bringContentViewToFront();
			return;
		}		
		mainView.bringChildToFront(contentView);				
		isContentViewFront = true;
		if(getOSVersion() < Build.VERSION_CODES.KITKAT){
			mainView.invalidate();
		}
    	shakeLayout(mainView,1,100);
    	// repeat the redraw once more after a short delay
    	new Handler().postDelayed(new Runnable() {
			public void run() {
				ReflowableView.this.invalidate();
		    	shakeLayout(mainView,1,100);
			}
		}, 100);
	}	    

	public boolean isContentViewFront = false;	
	public boolean isForceRedrawAfterTurningPage = false;
	
	public void setForceRedrawAfterTurningPage(boolean forceRedrawAfterTurningPage){
		this.isForceRedrawAfterTurningPage = forceRedrawAfterTurningPage;
	}

	/**
	 * With isForceRedrawAfterTurningPage the content view is removed and added again, which puts
	 * it last (on top) and draws it afresh.
	 */
	private void bringContentViewToFrontBelowKitKat(){				
		if(isForceRedrawAfterTurningPage){
			mainView.removeView(contentView);
			mainView.addView(contentView);
		}
		mainView.bringChildToFront(contentView);				
		isContentViewFront = true;				
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mainView.invalidate();
			}
		}, bringDelayTime);		
	}			    
	
    public Highlight currentHighlight;
    public HighlightRects currentHighlightRects;
    boolean isLongClicked;
    
    /**
     * Raised after 10 ms. Explicit invalidation happens only for web view versions before 44.
     */
    private void bringContentViewToFrontForKitKat(){    	    	 
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mainView.bringChildToFront(contentView);
				isContentViewFront = true;
				if(getWebViewVersion() < 44){
					mainView.invalidate();
				}						
			}
		}, 10);		
	}			    
	        
	/**
	 * Puts curlView on top 50 ms later, so the captured textures are shown for the turn.
	 */
	private void bringCurlViewToFront(){    	    	 
		if(pageTransition != PageTransition.Curl) return;
		processRepaintRequested();	
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mainView.bringChildToFront(curlView);
				isContentViewFront = false;
				if(getWebViewVersion() < 44){	
					invalidate();
					mainView.invalidate();
				}
			}	 

		}, 50);		
	}
	
	/**
	 * Points the curl view at the slot for pageIndex: page + 1 in single mode, page + 2 in
	 * two-page mode. RTL counts from the end, so 10 pages and page 2 give slot 8 in single mode.
	 * The web view then scrolls back to the page.
	 */
	private void syncCurlView(){
		if(curlView == null) return;
		if(webView == null) return;
		if(pageTransition != PageTransition.Curl) return;
		
		if(isRTL() == false){     		
			if(isDoublePaged()){ //landscape mode    			
				if(curlView != null) curlView.setCurrentIndex(pageIndex+2);
			}else{ //portrait mode	    			    				
				if(curlView != null) curlView.setCurrentIndex(pageIndex+1);					    					  	    							
			}
		}else{
			if(isDoublePaged()){ //landscape mode    			
				int ci = getNumberOfPages()-pageIndex+1;					
				if(curlView != null) curlView.setCurrentIndex(ci);
			}else{ //portrait mode	    			    				
				int ci = getNumberOfPages()-pageIndex;					
				if(curlView != null) curlView.setCurrentIndex(ci);					    					  	    							
			}			
		}
	
		gotoPageForCapture(pageIndex);
	}
	
	private void syncCurlViewForNavigation(){		
		if(isDoublePaged()){ //landscape mode    			
			if(curlView != null) curlView.setCurrentIndex(pageIndex+2);
		}else{ //portrait mode	    			    				
			if(curlView != null) curlView.setCurrentIndex(pageIndex+1);					    					  	    							
		}
	}	
	

	int lastY;

	/**
	 * Text between startTag and the first endTag, or null when endTag is missing or lies before
	 * the start text. Both are searched from the start, so endTag must not also occur earlier.
	 * ("gap=12&pageWidth=360", "gap=", "&pageWidth") gives "12".
	 */
	private String getValueFromString(String target, String startTag, String endTag){
		int si = target.indexOf(startTag);
		int ei = target.indexOf(endTag);
		int tsi = si+startTag.length();
		int tl = ei - tsi;
		if(tsi > ei || tsi< 0) return null;
		String res = target.substring(tsi, ei);
		return res;
	}
	
	/**
	 * Caret under a view point, waiting up to 500 ms. The point is converted to web units first.
	 */
	@Override
	public Caret getFixedCaret(int x, int y){
		String script = String.format(Locale.US,"getCaret(%d,%d)", toWebValueX(x), toWebValueY(y));
		String result = executeScript(script, 500);
	
		if(result == null || result.isEmpty()){
			this.debug("result is invalid, returing null");
			return null;
		}
		
		Caret caret = makeCaretFromString(result);
		return caret;
	}
	
	/**
	 * Same as getFixedCaret, waiting up to 1000 ms.
	 */
	private Caret getCaret(int x, int y){
		String script = String.format(Locale.US,"getCaret(%d,%d)", toWebValueX(x), toWebValueY(y));
		String result = executeScript(script, 1000);
		if(result == null || result.isEmpty()){
			return null;
		}
		
		Caret caret = makeCaretFromString(result);
		return caret;
	}
	
	/**
	 * Parses a getCaret reply of the form
	 * left=…&right=…&top=…&bottom=…&char=…&index=…&offset=…&totallength=…&coc=…&end. Positions
	 * become view pixels: x is the left edge, width is right − left and y the vertical centre.
	 * Returns null for "nomatch", a reply without "left", an index of 0 or less, or a negative
	 * offset.
	 */
	Caret makeCaretFromString(String result){
		if(result == null || result.isEmpty()){
			return null;
		}
		
		if(result.contains("nomatch")){
			this.debug("nomatch found !!!");
			return null;
		}
		
		if(result.contains("left")==false){
			return null;
		}
		
		Caret caret = new Caret();
		String res = getValueFromString(result, "left=","&rig");
		caret.x = toInt(res);
		caret.x = (int)toViewValueX(caret.x);
		
		res = getValueFromString(result, "right=","&top");
		int value = toInt(res);
		value = (int)toViewValueX(value);
		caret.width = value - caret.x;
		
		res = getValueFromString(result, "top=","&bot");
		int top = toInt(res);
		top = (int)toViewValueY(top);
		res = getValueFromString(result, "bottom=","&cha");
		int bottom = toInt(res);
		bottom = (int)toViewValueY(bottom);
		caret.height = bottom-top;
		// For example, top 100 and bottom 140 in web units at scale 2 become 200 and 280, so
		// height is 80 and y is 240.
		caret.y = top+(caret.height/2);
		String ch = getValueFromString(result, "char=","&ind");
		caret.ch = refineText(ch);
		
		res = getValueFromString(result, "index=","&off");
		caret.index = toInt(res);
		
		res = getValueFromString(result, "offset=","&tot");
		caret.offset = toInt(res);
	
		res = getValueFromString(result, "totallength=","&coc");
		caret.totalLength = toInt(res);
		
		res = getValueFromString(result, "coc=","&end");
		caret.offsetInChapter = toInt(res);
		// A square as tall as the caret, starting at its left edge.
		caret.rect = new Rect(caret.x, caret.y-(caret.height/2), caret.x+caret.height, caret.y+(caret.height/2));
		
		if(caret.index <= 0) return null;
		if(caret.offset < 0) return null;
		return caret;
	}
	
	private Caret getCaretByIndexOffset(int index, int offset){
		String script = String.format(Locale.US,"getCaretByIndexOffset(%d,%d)",index,offset);
		String result = executeScript(script, 2000);
		if(result == null || result.isEmpty()){
			return null;
		}
		Caret caret = makeCaretFromString(result);
		return caret;
	}
	
	/**
	 * Text between the two carets in document order. The caret flagged isFirst is the start. Null
	 * when a caret is missing.
	 */
	public String getSelectedText(){
		String st="";
		if(scv.carets[0]==null || scv.carets[1] == null) return null;
		if(scv.carets[0].isFirst==true){
			st = getRangeText(scv.carets[0].index, scv.carets[0].offset, scv.carets[1].index, scv.carets[1].offset);
		}else{
			st = getRangeText(scv.carets[1].index, scv.carets[1].offset, scv.carets[0].index, scv.carets[0].offset);
		}
		return st;		
	}
	/**
	 * Same as getSelectedText, but the end offset is extended by one to include the last selected
	 * character.
	 */
	public String getSelectedText2(){
		String st="";
		if(scv.carets[0]==null || scv.carets[1] == null) return null;
		if(scv.carets[0].isFirst==true){
			st = getRangeText(scv.carets[0].index, scv.carets[0].offset, scv.carets[1].index, scv.carets[1].offset+1);
		}else{
			st = getRangeText(scv.carets[1].index, scv.carets[1].offset, scv.carets[0].index, scv.carets[0].offset+1);
		}
		return st;		
	}

	/**
	 * Snapshot of the current selection as a Highlight plus its rects. Below KitKat text and rects
	 * are filled at once. From KitKat they arrive later through callbacks: the text into the
	 * highlight and the rects into the object created at the start.
	 */
	public class SelectionInformation{
		public ReflowableView reflowableView;
		public Highlight highlight = null;
		public HighlightRects highlightRects = null;
		public SelectionInformation(ReflowableView rv){
			this.reflowableView = rv;
		}
		public void makeInformation(){
			this.highlight = new Highlight();
			highlightRects = new HighlightRects(reflowableView);
			final int si = scv.getFirstCaret().index;
			final int so = scv.getFirstCaret().offset;
			final int ei = scv.getSecondCaret().index;
			final int eo = scv.getSecondCaret().offset;			
			Highlight highlight = this.highlight;
			highlight.bookCode = reflowableView.bookCode;
			highlight.chapterIndex = reflowableView.chapterIndex;
			highlight.startIndex = si;
			highlight.endIndex = ei;
			highlight.startOffset = so;
			highlight.endOffset = eo;
			final Highlight highlightAsArg = highlight;
			final HighlightRects rectsAsArg = highlightRects;
			if(reflowableView.shouldBeAsynchronous()==false){
				highlight.text = refineText(reflowableView.getSelectedText2());			
				highlightRects = reflowableView.getHighlightRects(si, so, ei, eo, false);
			}else{
				String script = "";
				if(scv.carets[0].isFirst==true){
					script = String.format(Locale.US,"getTextByUniqueIndexes(%d,%d,%d,%d)", scv.carets[0].index, scv.carets[0].offset, scv.carets[1].index, scv.carets[1].offset+1);
				}else{
					script = String.format(Locale.US,"getTextByUniqueIndexes(%d,%d,%d,%d)", scv.carets[1].index, scv.carets[1].offset, scv.carets[0].index, scv.carets[0].offset+1);
				}

				webView.evaluateJavascript(script, new ValueCallback<String>(){
					@Override
					public void onReceiveValue(String value) {
						try{
							highlightAsArg.text = refineText(value);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}); 
				
				script = String.format(Locale.US,"getRects(%d,%d,%d,%d)",si,so,ei,eo);
				
					if(rectsAsArg != null) rectsAsArg.removeAll();
				
				webView.evaluateJavascript(script, new ValueCallback<String>(){
					public void onReceiveValue(String value) {
						try{
							HighlightRects rects = new HighlightRects(value, reflowableView, false);
							rectsAsArg.addHighlightRects(rects);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}); 
			}
		}
	}
	
	
	
	
	/**
	 * Builds the highlight for the current carets and reports it as type 0 (started) or 2 (ended).
	 * From KitKat the text is fetched first and the rects inside its callback, so the event fires
	 * only after both have arrived.
	 */
	public void selectionCommon(final int type){
		Highlight highlight = new Highlight();
		HighlightRects highlightRects = new HighlightRects(this);
		final int si = scv.getFirstCaret().index;
		final int so = scv.getFirstCaret().offset;
		final int ei = scv.getSecondCaret().index;
		final int eo = scv.getSecondCaret().offset;			
		highlight.bookCode = this.bookCode;
		highlight.chapterIndex = chapterIndex;
		highlight.startIndex = si;
		highlight.endIndex = ei;
		highlight.startOffset = so;
		highlight.endOffset = eo;
		final Highlight highlightAsArg = highlight;
		final ReflowableView reflowableView = this;
		final HighlightRects highlightRectsArg = highlightRects; 
		if(this.shouldBeAsynchronous()==false){
			highlight.text = refineText(getSelectedText2());			
			highlightRects = getHighlightRects(si, so, ei, eo, false);
			fireSelectionEvent(type, highlight, highlightRects);
		}else{
			String script = "";
			if(scv.carets[0].isFirst==true){
				script = String.format(Locale.US,"getTextByUniqueIndexes(%d,%d,%d,%d)", scv.carets[0].index, scv.carets[0].offset, scv.carets[1].index, scv.carets[1].offset+1);
			}else{
				script = String.format(Locale.US,"getTextByUniqueIndexes(%d,%d,%d,%d)", scv.carets[1].index, scv.carets[1].offset, scv.carets[0].index, scv.carets[0].offset+1);
			}
			webView.evaluateJavascript(script, new ValueCallback<String>(){
				@Override
				public void onReceiveValue(String value) {
					try{
						highlightAsArg.text = refineText(value);
						String script = String.format(Locale.US,"getRects(%d,%d,%d,%d)", si, so, ei, eo);
						if(highlightRectsArg != null) highlightRectsArg.removeAll();
						webView.evaluateJavascript(script, new ValueCallback<String>(){
							public void onReceiveValue(String value) {
								try{
									HighlightRects rects = new HighlightRects(value, reflowableView, false);
									highlightRectsArg.addHighlightRects(rects);
									fireSelectionEvent(type, highlightAsArg, highlightRectsArg);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}); 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}); 
		}
	}
	
	/**
	 * Stores the selection as currentHighlight with its rects and reports the first and last rect.
	 * Nothing happens without rects. Types other than 0 and 2 only store. Callers check that
	 * selectionListener is set.
	 */
	private void fireSelectionEvent(int type, Highlight highlight, HighlightRects highlightRects){
		if(highlight == null || highlightRects == null || highlightRects.getSize() == 0) return;
		final Highlight highlightAsArg = highlight;
		final HighlightRect first = highlightRects.getHighlightRect(0);
		final HighlightRect second = highlightRects.getHighlightRect(highlightRects.getSize()-1);
		this.currentHighlight = highlight;
		this.currentHighlightRects = highlightRects;
		switch(type){
		case 0: // selection started
			new Handler().post(new Runnable(){
				public void run(){
					selectionListener.selectionStarted(highlightAsArg, first.getRect(), second.getRect());
				}
			});
			break;
		case 2: // selection ended
			new Handler().post(new Runnable(){
				public void run(){
					selectionListener.selectionEnded(highlightAsArg, first.getRect(), second.getRect());
				}
			});
			break;
		}		
	}
	
	@Override
	public void selectionStarted() {
		if(selectionListener != null){
			selectionCommon(0);
		}
	}
	@Override
	public void selectionCancelled() {
		if(selectionListener != null){
			unselect();
			selectionListener.selectionCancelled();
		}
	}
	@Override
	public void selectionChanged() {
		if(selectionListener != null){
			new Handler().post(new Runnable(){
				public void run(){
					selectionListener.selectionChanged(null, null, null);
				}
			});
		}
	}
	@Override
	public void selectionEnded() {
		if(selectionListener != null){
			selectionCommon(2);
		}
	}
	@Override
	public boolean isDoublePaged() {
		if(this.isPortrait()==false && this.doublePaged == true && this.isScrollMode == false){
			return true;
		}else{
			return false;			
		}
	}
	public boolean isProcessingLongClick = false;
	/**
	 * Expects a getCarets reply of the form "#####first&#####second&#####FIN". The first caret is
	 * the text between the leading "#####" and the first "&#####".
	 */
	public Caret getFirstCaretFromString(String carets){
		String res = getValueFromString(carets, "#####", "&#####");
		Caret caret = makeCaretFromString(res);
		return caret;
	}
	public Caret getSecondCaretFromString(String carets){
		String res = getValueFromString(carets, "&#####", "&#####FIN");
		Caret caret = makeCaretFromString(res);
		return caret;
	}
	/**
	 * When both carets parse, selection mode starts with them, the layout is shaken and the device
	 * vibrates for 100 ms. Otherwise the long click counts as failed. For Curl the content view is
	 * raised so the selection is drawn on the real page.
	 */
	private void processLongClickCommon(String carets){
		Caret firstCaret = this.getFirstCaretFromString(carets);
		Caret secondCaret = this.getSecondCaretFromString(carets);	
		if(firstCaret != null && secondCaret != null){
			this.shakeLayoutForAbove14();
			this.isLongClicked = true;
			beep(100);
			scv.carets[0] = firstCaret;
			scv.carets[1] = secondCaret;
			scv.setSelectMode(true);
		}else{
			this.isLongClicked = false;
		}
		this.isProcessingLongClick = false;
		if(pageTransition == PageTransition.Curl){
			this.mainView.bringChildToFront(this.contentView);
		}
	}
	/**
	 * Fired by the long-click timer 750 ms after touchStart. It asks the script for carets around
	 * the last touch point.
	 */
	private void processLongClick(){
		this.isProcessingLongClick = true;
		String script = "";
		script = String.format(Locale.US,"getCarets(%d,%d)", toWebValueX(lastX), toWebValueY(lastY));
		if(this.shouldBeAsynchronous()==false){
			String result = this.executeScript(script, 500);
			processLongClickCommon(result);
		}else{
			webView.evaluateJavascript(script, new ValueCallback<String>(){
				@Override
				public void onReceiveValue(String value) {

					try{
						if(value == null || value.isEmpty())return;
						processLongClickCommon(value);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}); 
		}
	}
	
	/**
	 * Notifies the listener on a later handler turn and at once adds currentHighlightRects, tagged
	 * with this page and the highlight, to the drawn rects. currentHighlightRects comes from the
	 * last selection event, so that event must describe this highlight.
	 */
	private void insertHighlight(final Highlight highlight){
		if(highlightListener == null) return;
		new Handler().post(new Runnable(){
			public void run(){
				highlightListener.onHighlightInserted(highlight);
			}
		});
		dumpHighlight(highlight);
		HighlightRects highlightRects = this.currentHighlightRects;
		for(int i=0;i<highlightRects.getSize();i++){
			HighlightRect highlightRect = highlightRects.getHighlightRect(i);
			highlightRect.pageIndex = pageIndex;
			highlightRect.highlight = highlight;
		}
		this.highlightRects.addHighlightRects(highlightRects);
	}
	
	/**
	 * Blocking getRects call. Null when the script gives nothing.
	 */
	private HighlightRects getHighlightRects(int startIndex, int startOffset, int endIndex, int endOffset, boolean isStart){
		String script = String.format(Locale.US,"getRects(%d,%d,%d,%d)", startIndex, startOffset, endIndex, endOffset);
		String res = this.executeScript(script);
		if(res == null || res.isEmpty()) return null;
		HighlightRects rects = new HighlightRects(res, this, isStart);
		return rects;
	}
	
	private double oldPosition = 0;
	private int oldDirection = 0;
	
	private void moveToStartPage(){
		systemMovePage(0);
	}
	
	private void resetPosition(int max){
		int st = 1;
		for(int i=0;i<max;i++){
			this.moveToStartPage();
			try {
				SystemClock.sleep(st);
				Thread.sleep(st);
			} catch (Exception e) {
			}
		}
	}
	
	private int numberOfHighlightsProcessed;
	private int numberOfHighlights;
	public int offsetXInStart = 0;

	/**
	 * Colour codes 0 to 4 map to fixed hex colours. Any other code sends an empty colour.
	 */
	private void highlightSelection(int code){
		String color = "";
		switch(code){
		case 0:
			color = "#fffc00";
			break;
		case 1:
			color = "#8bff93";
			break;
		case 2:
			color = "#94e5ff";
			break;
		case 3:
			color = "#ffa8a8";
			break;
		case 4:
			color = "#c9a2ff";
			break;
		default:
			break;
		}
		String script = String.format(Locale.US,"highlightSelection2('%s')", color);
		this.executeScriptWithoutResult(this.webView, script);
	}
	
	private void applyHighlightForSearchResult(Highlight highlight){
		this.applyHighlight(highlight);
	}
	
	/**
	 * Rebuilds highlightRects and noteIconRects for the chapter. For a search jump (16) the target
	 * and other hits are added; otherwise search highlights are cleared. Below KitKat rects are
	 * fetched one by one and finalProcess follows. From KitKat each reply adds its rects and
	 * repaints if one is on this page; after the last reply RTL books run finalProcess here, while
	 * LTR books get it from runFinalProcess.
	 */
	private void makeHighlightRects(){
		oldPosition = pagePositionInChapter;
		oldDirection = moveDirection;
		this.offsetXInStart = this.webView.getOffsetX();
		highlightRects = new HighlightRects(this);
		noteIconRects = new ArrayList<NoteIconRect>();
		final ReflowableView rv = this;
		Highlights highlights = this.highlightListener.getHighlightsForChapter(this.chapterIndex);
		if(this.moveDirection == 16){
			highlights.addHighlight(targetHighlight);
			for(Highlight sh : highlighsForSearchResults){
				highlights.addHighlight(sh);
			}
		}else{
			highlighsForSearchResults.clear();
		}
		this.pagePositionInChapter = oldPosition;
		this.moveDirection = oldDirection;
		this.numberOfHighlightsProcessed = 0;
		this.numberOfHighlights = highlights.getSize();
		if(this.shouldBeAsynchronous()==false){
			for(int i =0;i<highlights.getSize();i++){
				Highlight highlight = highlights.getHighlight(i);
				HighlightRects rects = getHighlightRects(highlight.startIndex, highlight.startOffset, highlight.endIndex, highlight.endOffset, true);
				// A highlight with no rects is skipped.
				if(rects == null){
					continue;
				}
				for(int index=0;index<rects.getSize();index++){
					HighlightRect rect = rects.getHighlightRect(index);
					rect.highlight = highlight;
				}
				this.highlightRects.addHighlightRects(rects);
			}
			this.finalProcess();
		}else{
			for(int i =0;i<highlights.getSize();i++){
				final Highlight ht = highlights.getHighlight(i);
				String script = String.format(Locale.US,"getRects(%d,%d,%d,%d)", ht.startIndex, ht.startOffset, ht.endIndex, ht.endOffset);
				this.debug("highlight script called");
				webView.evaluateJavascript(script, new ValueCallback<String>(){
					@Override
					public void onReceiveValue(String value) {
						debug("highlight result fetched "+value);
						try{
							// An empty reply counts as a highlight with no rects.
							if(value == null || value.isEmpty()){
								value = "";
							}
							HighlightRects rects = new HighlightRects(value, rv, true);
							for(int index=0;index<rects.getSize();index++){
								HighlightRect rect = rects.getHighlightRect(index);
								rect.highlight = ht;
								if(rect.pageIndex == pageIndex){
									repaintAll();
								}
							}
							highlightRects.addHighlightRects(rects);
							debug("onReceive for "+value);
							numberOfHighlightsProcessed++;
							if(numberOfHighlightsProcessed >= numberOfHighlights){
								if(isRTL()){
									finalProcess();									
								}else{
									repaintAll();
									debug("finalProcess called");
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}); 
			}
		}
	}

	/**
	 * Highlights in the chapter covering (index, offset), compared as index × 10000 + offset;
	 * index 3, offset 25 is 30025. This assumes offsets below 10000.
	 */
	private Highlights getHighlights(int index, int offset){
		if(this.highlightListener == null) return null;
		Highlights totals = this.highlightListener.getHighlightsForChapter(this.chapterIndex);
		Highlights highlights = new Highlights();
		if(totals.getSize()==0) return highlights;
		for(int i=0;i<totals.getSize();i++){
			Highlight highlight = totals.getHighlight(i);
			long start = highlight.startIndex*10000 + highlight.startOffset; //index*10000 + offset
			long end = highlight.endIndex*10000 + highlight.endOffset;
			long target = index*10000 + offset;
			if(start <= target && end >= target )highlights.addHighlight(highlight);
		}
		return highlights;
	}

	private Highlights getHighlightsOld(Point point){
		Caret caret = getCaret(point.x, point.y);
		if(caret != null){
			int index = caret.index;
			int offset = caret.offset;
			return getHighlights(index, offset);
		}else{
			return null;
		}
	}

	/**
	 * DOM mode asks the script for the caret under the point and matches stored highlights.
	 * Otherwise it returns the first undeleted drawn rect on this page that contains the point.
	 * Null when nothing matches.
	 */
	private Highlights getHighlights(Point point){

		if(this.useDOMForHighlight == true){
			Caret caret = getCaret(point.x, point.y);
			if(caret != null){
				int index = caret.index;
				int offset = caret.offset;
				return getHighlights(index, offset);
			}
		}else{
			Highlights results = new Highlights();
			for(int index=0;index<this.highlightRects.getSize();index++){
				HighlightRect rect = highlightRects.getHighlightRect(index);
				if(rect.pageIndex != this.pageIndex) continue;
				if(rect.deleted == true) continue;
				if(rect.highlight == null) continue;
				Rect rt = rect.getRect();

				if(rt.contains(point.x,point.y)){
					results.addHighlight(rect.highlight);
					return results;
				}
			}
		}
		return null;
	}

    //UI

    public int getPageConpensation()
    {
    	return 3;
    }
   
    /**
     * View pixels to web units: divide by the scale. RTL horizontal text adds three page widths
     * (getPageConpensation). For example, x 300 at scale 2 with pageFactor 360 gives 150 + 1080 =
     * 1230. Any exception gives -1.
     */
    public int toWebValueX(int viewValue)
    {
        try
        {
            double dpf = getDPF();
            double result = viewValue/dpf;
            if ( isRTL() && !isVerticalWriting() )
            {
                result = result + (pageFactor*getPageConpensation());
            }
            return (int)result;
        }
        catch ( Exception e )
        {
        	return -1;
        }
    }
    public int toWebValueY(int viewValue)
    {
        try
        {
            double dpf = getDPF();
            double result = viewValue/dpf;
            return (int)result;
        }
        catch ( Exception e )
        {
        	return -1;
        }
    }
    /**
     * Inverse of toWebValueX: remove the RTL compensation, then multiply by the scale.
     */
    public double toViewValueX(double webValue)
    {
        if ( isRTL() && !isVerticalWriting() )
        {
            webValue = webValue - (pageFactor*getPageConpensation());
        }
        double dpf = getDPF();
        double result =  webValue*dpf;
        return result;
    }
    public double toViewValueY(double webValue)
    {
        double dpf = getDPF();
        double result =  webValue*dpf;
        return result;
    }
    
    /**
     * Shows scv's background cover over the pages. showPages hides it again.
     */
    public void hidePages() {
    	scv.showBackground();
    }
    public void showPages() {
    	scv.hideBackground();
    }
    /**
     * Called by the overlay on finger down. It stores the point in lastX and lastY, clears the
     * moved and long-click flags and, unless system selection is on, starts the 750 ms long-click
     * timer.
     */
    public void touchStart(int vx, int vy) {
    	cancelLongClickTimer();

    	int cx = vx;
        int cy = vy;

    	isTouchEnded = false;
    	isTouchMoved = false;

    	
    	lastX = cx;
    	lastY = cy;
    	
    	isLongClicked = false;
    	
    	
    	if ( isSystemSelectionEnabled == false ) {
    		startLongClickTimer();
    	}
    	

    }

    public MotionEvent makeMotionEvent(int x, int y, int action) {
    	long downTime = SystemClock.uptimeMillis();
    	long eventTime = SystemClock.uptimeMillis();
    	
    	 MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
    	 return downEvent;
    }
    
    /**
     * Any move cancels the pending long click. Unless a capture is running, the touch is marked as
     * moved and an ACTION_UP at the point is dispatched to this view.
     */
    public void touchMove(int vx, int vy) {
        cancelLongClickTimer();
        int cx = vx;
        int cy = vy;

        cancelLongClickTimer();

    	if ( isCapturing ) {
    		return;
    	}
    	isTouchMoved = true;
    	
    	MotionEvent upEvent = makeMotionEvent(cx, cy, MotionEvent.ACTION_UP);
    	if ( upEvent != null ) {
    		dispatchTouchEvent(upEvent);
    	}
    }
    /**
     * True when the name contains iframe, video or audio, checked in that order, and events to
     * that kind of element are turned off.
     */
    boolean shouldSkipEvents(String name) {
    	boolean res = false;
		if ( name == null ) {
			return false;
		}
		if ( name.isEmpty() ) {
			res = false;
		}
    	if ( name.toLowerCase().contains("iframe") && (isSendingEventsToIFrame == false) ) {
    		res = true;
    	}
    	else if ( name.toLowerCase().contains("video") && (isSendingEventsToVideo == false) ) {
    		res = true;
    	}
    	else if ( name.toLowerCase().contains("audio") && (isSendingEventsToAudio == false) ) {
    		res = true;
    	}
    	else {
    		res = false;
    	}

    	return res;
    }
    
    boolean isLinkDetected = false;
    /**
     * Handles the end of a tap or drag from the overlay. For an unmoved tap the order is bookmark
     * corner, note icon, side zones, drawn highlight; anything else goes to the node under the
     * point. Long clicks, curls and captures end here without further action.
     */
    public void touchEnd(int vx, int vy) {

        cx = vx;
        cy = vy;

        tx = toWebValueX(cx);
        ty = toWebValueY(cy);

        cancelLongClickTimer();

        isTouchEnded = true;

        if ( isLongClicked ) {
        	return;
        }


        if ( isCurling ) {
        	return;
        }
        
        if ( isCapturing ) {
        	return;
        }
        
	   	final PageInformation pageInformation = getCurrentPageInformation();
	   	
	 	if ( isTouchMoved == false ) {
		   	if ( bookmarkListener != null ) {
		   		if ( pageInformation != null ) {
		   			// One page's share of the book is estimated as 1 / (pages × chapters): 20
		   			// pages and 10 chapters give 0.005. A third of it is added to the current page
		   			// information before asking the listener whether it is bookmarked.
		   			double delta = 1.0f/(numberOfPages*book.spine.size());
		   			pageInformation.pagePositionInBook += 0.333333*delta;
		   			final boolean isBookmarked = bookmarkListener.isBookmarked(pageInformation);
		   			Rect markRect = bookmarkListener.getBookmarkRect(isBookmarked);
		   			if ( markRect != null ) {
		   				Rect targetRect = new Rect(markRect.left-5, markRect.top-5, markRect.right+5, markRect.bottom+5);
		   				if ( targetRect.contains(cx, cy) ) {
		   	    			new Handler().post(new Runnable() {			        					
								public void run() {
									bookmarkListener.onBookmarkHit(pageInformation, !isBookmarked);
								}
		   	    			});
		   	    			return;
		   				}
		   			}
		   		}
		   	}
	 	}
	 	
	   	if ( isTouchMoved == false ) {
	   		final Highlight noteHighlight = getNoteHighlight2(cx, cy);
	   		selectionCancelled();
	   		if ( noteHighlight != null ) {
	    			new Handler().post(new Runnable() {			        					
						public void run() {
					        if ( highlightListener != null ) {
					        	highlightListener.onNoteIconHit(noteHighlight);
					        }						}
	    			});
	   			return;
	   		}
	   	}
	   	
	    if ( isTouchMoved == false ) {
	       	//check if left or right area is tapped
	       	int snw = (int)((mainView.getWidth()*navigationAreaWidthRatio))/2;
	       	// Tap zones are half of navigationAreaWidthRatio each, at the left and right edges of
	       	// mainView.
	       	if ( lastX < snw ) {
	       		if ( isNavigationAreaEnabled ) {
	       			curlToLeft();
	       			return;
	       		}
	       	}
	       	else if ( lastX > mainView.getWidth() - snw ) {
	       		if ( isNavigationAreaEnabled ) {
	       			curlToRight();
	       			return;
	       		}
	       	}
	 	}		
	    
	   	if ( isTouchMoved == false ) {
	   		// A tap on a drawn highlight reports it with the first and last of its rects on this
	   		// page. A highlight with no rect on the page ends the tap silently.
	   		final Highlights results = this.getHighlights(new Point(lastX,lastY));
	       	if ( results != null ) {
	       		if ( results.getSize() != 0 ) {
	       			final Highlight highlight = results.getHighlight(0);
	       		    HighlightRects rects = getHighlightRectsInPage(highlight);
	       		    if ( rects == null ) {
	       		    	return;
	       		    }
	       		    if ( rects.getSize() == 0 ) {
	       		    	return;
	       		    }
	       		    final HighlightRect first = rects.getHighlightRect(0);
	       		    final HighlightRect second = rects.getHighlightRect(rects.getSize()-1);
	       			
	       			if ( highlightListener != null ) {
		    			new Handler().post(new Runnable() {			        					
							public void run() {
				   	    		highlightListener.onHighlightHit(highlight, convertX(lastX), convertY(lastY), first.getRect(), second.getRect());
					    	}
		    			});
	       			}
	       			return;
	       		}
	       	}
	   	}
        
        // The node under the point is looked up blocking below KitKat and through a callback from
        // KitKat.
        if ( shouldBeAsynchronous() ) {
        	touchEndForAsync(vx, vy);
        }
        else {
        	touchEndForSync(vx, vy);
        }
    }
    
    private void touchEndForSync(int vx,int vy) {
    	try {
            cx = vx;
            cy = vy;
            tx = toWebValueX(vx);
            ty = toWebValueY(vy);

            String script = String.format(Locale.US, "getNodeInformation(%d,%d)", tx, ty);

            String result = executeScript(script, 500);

            touchEndCommon(result);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

    }
    /**
     * The placeholders tx and ty in the script text are replaced with the numbers.
     */
    private void touchEndForAsync(int vx, int vy) {
        try {
            cx = vx;
            cy = vy;
            tx = toWebValueX(vx);
            ty = toWebValueY(vy);

            String script = "getNodeInformation(tx,ty)";
            script = script.replace("tx", String.valueOf(tx));
            script = script.replace("ty", String.valueOf(ty));
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    try {
                        if (result == null) {
                            return;
                        } else if (result.isEmpty()) {
                            return;
                        }
                        touchEndCommon(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    
    /**
     * Confirms script alerts at once, so no dialog is shown, and hands full-screen video to
     * videoListener. Leaving full screen is ignored unless a video view was handed over.
     */
    final class GeneralWebChromeClient extends WebChromeClient {
    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    		result.confirm();
    		return true;
    	}
    	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    		if ( videoListener == null ) {
    			return;
    		}

    		videoCallback = callback;
    		videoView = view;
    		videoListener.onVideoEntersFullScreen(videoView);
    	}
        public void onHideCustomView() {
    		if ( videoListener == null ) {
    			return;
    		}
    		if ( videoView == null ) {
    			return;
    		}
        	videoListener.onVideoExitsFromFullScreen();
        	videoView = null;
        	videoCallback.onCustomViewHidden();
        }
        public void onSelectionStart(WebView view) {
            Log.i("EPub", "onSelectionStart called");
        }
    	
    }

    Timer syncTimer;
  
    
    boolean isSyncDone;
    boolean isBringing;
    boolean preventLoadingChapterWhilePaging;
    /**
     * Rects of the highlight drawn on the current page, matched with Highlight.equals. Never null,
     * but may be empty.
     */
    HighlightRects getHighlightRectsInPage(Highlight highlight) {
    	HighlightRects results = new HighlightRects(this);
    	for ( int i = 0;i < highlightRects.getSize();i++ ) {
    	    HighlightRect hr = highlightRects.getHighlightRect(i);
    	    if ( hr.highlight.equals(highlight) ) {
    	    	if ( hr.pageIndex == pageIndex ) {
    	    		results.addHighlightRect(hr);
    	    	}
    	    }
    	}
    	return results;
    }
    public Rect getStartRect(Highlight highlight) {
        HighlightRects results = getHighlightRectsInPage(highlight);
        if ( results == null ) {
            return null;
        }
        else if ( results.getSize() == 0 ) {
            return null;
        }
        HighlightRect hr = results.getHighlightRect(0);
        return hr.getRect();
    }
    public Rect getEndRect(Highlight highlight) {
        HighlightRects results = getHighlightRectsInPage(highlight);
        if ( results == null ) {
            return null;
        }
        else if ( results.getSize() == 0 ) {
            return null;
        }
        HighlightRect hr = results.getHighlightRect(results.getSize()-1);
        return hr.getRect();
    }

    /**
     * Sets the colour on the Highlight object held by the first matching rect, notifies the
     * listener and repaints after repaintDelayTime. Only that first match is handled.
     */
    public void changeHighlightColor(final Highlight highlight, int color) {
    	for ( int i = 0;i < highlightRects.getSize();i++ ) {
    	    HighlightRect hr = highlightRects.getHighlightRect(i);
    	    Highlight curHighlight = hr.highlight;
    	    if ( curHighlight.equals(highlight) ) {
    	    	curHighlight.color = color;
    			if ( highlightListener != null ) {
	    			new Handler().post(new Runnable() {			        					
						public void run() {
			    			highlightListener.onHighlightUpdated(highlight);						}
	    			});
    			}
    			new Handler().postDelayed(new Runnable() {			        					
					public void run() {
						scv.postInvalidate();
						bcv.postInvalidate();
		    			repaintAll();
					}
    			}, repaintDelayTime);

    	        break;
    	    }
    	}
    }
    /**
     * An empty note clears isNote but keeps the old note text. The repaint waits twice
     * repaintDelayTime.
     */
    public void changeHighlightNote(final Highlight highlight, String note) {
    	for ( int i = 0;i < highlightRects.getSize();i++ ) {
    	    HighlightRect hr = highlightRects.getHighlightRect(i);
    	    Highlight curHighlight = hr.highlight;
    	    if ( curHighlight.equals(highlight) ) {
    	    	if ( note == null || note.length() == 0 ) {
					curHighlight.isNote = false;
				}
				else {
					curHighlight.note = note;
					curHighlight.isNote = true;
				}
    			if ( highlightListener != null ) {
	    			new Handler().post(new Runnable() {			        					
						public void run() {
			    			highlightListener.onHighlightUpdated(highlight);						}
	    			});
    			}

    			new Handler().postDelayed(new Runnable() {			        					
					public void run() {
						scv.update();
						bcv.update();
		    			repaintAll();
					}
    			}, repaintDelayTime*2);

    	        break;
    	    }
    	}
    }
    /**
     * Created on the constructing (UI) thread, so processLongClick runs there even though the
     * timer fires on its own thread.
     */
    Handler longClickHandler = new Handler() {
        public void handleMessage(Message m) {
        	processLongClick();
        }
    };
    Timer longClickTimer;
    
    /**
     * Each call makes a new Timer that fires once after 750 ms. Nothing happens when long clicks
     * are disabled.
     */
    private void startLongClickTimer() {
    	if ( isLongClickEnabled == false ) {
    		return;
    	}
        TimerTask timerTask = new TimerTask() {
            public void run() {
                Message msg = new Message();
                longClickHandler.sendMessage(msg);
            }
        };
        longClickTimer = new Timer();
        longClickTimer.schedule(timerTask, 750);
    }
  
    public void cancelLongClickTimer() {
    	if ( longClickTimer != null ) {
    		longClickTimer.cancel();
    	}
    	longClickTimer = null;
    }
    boolean isTouchMoved;

    /**
     * cx and cy are the last tap in view pixels. tx and ty are the same point in web units.
     */
    int cx;
    int cy;
    int tx;
    int ty;
    int mx;
    
    

    public String execute(String script) {
        String res = executeScript(script);
        return res;
    }
    private String executeScript(String script) {
        String res = executeScript(script, 1000);
        return res;
    }
    /**
     * Runs the script in the shown web view through the bridge and blocks the calling thread for
     * up to ms. On timeout the result is the empty string that execute() left, and an interrupted
     * wait is ignored.
     */
    private String executeScript(String script, int ms) {
        generalJavaScriptInterface.execute(toUTF8(script));

		try {
			latch.await(ms, TimeUnit.MILLISECONDS);
		}
		catch ( Exception e ) {
			
		}
	
        String res = generalJavaScriptInterface.res;
        return res; 
    }
    public void executeJavascript(String code) {
    	String command = "javascript:" + code;
    	loadUrl(webView,command);
    }

    private void executeScriptWithoutResult(SkyWebView swv, String script) {
    	String command = "javascript:" + script;
        loadUrl(swv, command);
    }
    /**
     * Search-view version of executeScript. The overload without ms waits 2000 ms.
     */
    private String executeScriptForSearch(String script, int ms) {
    	generalJavaScriptInterfaceForSearch.execute(script);
        try {
            latchForSearch.await(ms, TimeUnit.MILLISECONDS);
        }
        catch ( Exception e ) {
        }
    	String res = generalJavaScriptInterfaceForSearch.res;
    	return res;
    }
    private void executeScriptForSearchWithoutResult(String script) {
    	String command = "javascript:" + script;
    	loadUrlForSearch(command);
    }
    private String executeScriptForSearch(String script) {
    	generalJavaScriptInterfaceForSearch.execute(script);
        try {
            latchForSearch.await(2000, TimeUnit.MILLISECONDS);
        }
        catch ( Exception e ) {
        }
    	String res = generalJavaScriptInterfaceForSearch.res;
    	return res;
    }


    private String executeScriptForPaging(String script, int ms) {
    	generalJavaScriptInterfaceForPaging.execute(script);
        try {
            latchForPaging.await(ms, TimeUnit.MILLISECONDS);
        }
        catch ( Exception e ) {
        }
    	String res = generalJavaScriptInterfaceForPaging.res;
    	return res;
    }
    private void executeScriptForPagingWithoutResult(String script) {
    	String command = "javascript:" + script;
    	loadUrlForPaging(command);
    }
    private String executeScriptForPaging(String script) {
    	generalJavaScriptInterfaceForPaging.execute(script);
        try {
            latchForPaging.await(2000, TimeUnit.MILLISECONDS);
        }
        catch ( Exception e ) {
        }
    	String res = generalJavaScriptInterfaceForPaging.res;
    	return res;
    }


    private String loadStringFromURL(String url) {
    	try {
	    	org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
	    	org.apache.http.protocol.HttpContext localContext = new org.apache.http.protocol.BasicHttpContext();
	    	org.apache.http.client.methods.HttpGet httpGet = new org.apache.http.client.methods.HttpGet(url);
	    	org.apache.http.HttpResponse response = httpClient.execute(httpGet, localContext);
	    	String text = "";
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    	String line = null;
	    	while ((line = reader.readLine()) != null){
	    	    text = text + line + "\n";
	    	} 
	    	return text;
    	}
    	catch ( Exception e ) {
    		return null;
    	}

    }
    
    /**
     * A null view is ignored, and load failures are logged.
     */
    private void loadUrl(SkyWebView swv, String url) {
    	try {
    		if ( swv == null ) {
    			return;
    		}
			swv.loadUrl(url);
			swv.refreshDrawableState();
    	}
    	catch ( Exception e ) {
    		e.printStackTrace();
    	}
    }
    private void loadUrlForPaging(String url) {
    	webViewForPaging.loadUrl(url);
    }
    private void loadUrlForSearch(String url) {
    	webViewForSearch.loadUrl(url);
    }
    private void loadData(String data) {
    	webView.loadData(data, "text/html", "utf-8");
    }
    private void loadDataForPaging(String data) {
    	webViewForPaging.loadData(data, "text/html", "utf-8");
    }
    private void loadDataForSearch(String data) {
    	webViewForSearch.loadData(data, "text/html", "utf-8");
    }
    
    /**
     * Encodes to UTF-8 and decodes back, which returns equal text except that unpaired surrogates
     * become '?'. Null on failure.
     */
    private String toUTF8(String str) {
    	String newString = null;
    	try {
    	newString = new String(str.getBytes("UTF-8"),"UTF-8");
    	}
    	catch ( Exception e ) {
    	
    	}
    	return newString;
    }
    
   
    boolean isValueSetForWebView = false;
    String resForWebView = "";

    /**
     * Set when a video enters full screen and cleared when it leaves.
     */
    private WebChromeClient.CustomViewCallback videoCallback;
    private View videoView;

	// result is a "name=...&source=...&mediaSource=...&hReference=...&hasVideo=...&hasFrame=...&end" string describing the touched node
	private void touchEndCommon(String result) {
		try {
			// Without node information the tap is reported as a plain click.
			if(result==null || result.isEmpty()){
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if(clickListener!=null) clickListener.onClick(convertX(lastX),convertY(lastY));
					}
				});
				return;
			}
			String nodeName = getValueFromString(result,"name=","&source");
			String source = getValueFromString(result,"source=","&mediaSource");
			String mediaSource = getValueFromString(result,"mediaSource=","&hReference");
			String hReference = getValueFromString(result,"hReference=","&hasVideo");
			String hv = getValueFromString(result,"hasVideo=","&hasFrame");
			String hf = getValueFromString(result,"hasFrame=","&end");
			boolean hasVideo = false;
			boolean hasFrame = false;
			if(hv!=null && !hv.isEmpty()){
				hasVideo = hv.equalsIgnoreCase("true");
			}
			if(hf!=null && !hf.isEmpty()){
				hasFrame = hf.equalsIgnoreCase("true");
			}
			// A missing node name is treated as html, which leads to a plain click below.
			if(nodeName==null || nodeName.isEmpty()){
				nodeName = "html";
			}
			if(nodeName!=null){
				nodeName = nodeName.toLowerCase();
			}
			if(!isTouchMoved && clickListener!=null){
				boolean isImage = false;
				boolean isAudio = false;
				boolean isVideo = false;
				boolean isLink = false;
				String name = nodeName;
				String parentName = null;
				if(name.toLowerCase().contains("video")){
					isVideo = true;
				}
				if(name.toLowerCase().contains("audio")){
					isAudio = true;
				}
				if(name.toLowerCase().contains("video") || name.toLowerCase().contains("audio") || name.toLowerCase().contains("iframe")){
					// A video click is reported only when the node has a video source (hasVideo).
					// When events go to videos, the layer becomes hardware and destroy() will
					// later reload chapter 0.
					if(name.toLowerCase().contains("video") && hasVideo){
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								clickListener.onVideoClicked(convertX(lastX),convertY(lastY),mediaSource);
							}
						});
						if(!shouldSkipEvents("video")){
							useHardware();
							isVideoPlayed = true;
						}
					}
					if(name.toLowerCase().contains("audio")){
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								clickListener.onAudioClicked(convertX(lastX),convertY(lastY),mediaSource);
							}
						});
					}
					// An iframe tap switches to the hardware layer and shakes the layout at 2, 6,
					// 10 and 14 seconds.
					if(name.toLowerCase().contains("iframe")){
						useHardware();
						shakeLayoutForFrame();
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								clickListener.onIFrameClicked(convertX(lastX),convertY(lastY),source);
							}
						});
					}
				}
				// Reported as an image only when the node name contains img and it has a source
				// that is not a caret image.
				if(source!=null && !source.isEmpty() && !source.contains("caret") && name.contains("img")){
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							clickListener.onImageClicked(convertX(lastX),convertY(lastY),source);
						}
					});
					isImage = true;
				}
				isLinkDetected = false;
				// On API 16 through 18 a link under the tap is followed directly from here.
				if(getOSVersion()>=Build.VERSION_CODES.JELLY_BEAN && getOSVersion()<Build.VERSION_CODES.KITKAT){
					String href = hReference;
					if(href!=null && !href.isEmpty() && !href.equalsIgnoreCase("undefined")){
						isLink = true;
						isLinkDetected = true;
						useHardware();
						processSystemLink(href);
					}else{
						isLink = false;
					}
				}
				// A showFootnote link runs its script, and the tap is not reported as a click.
				if(hReference!=null && hReference.contains("showFootnote")){
					String script = hReference.replace("javascript","");
					if(!shouldBeAsynchronous()){
						executeScriptWithoutResult(webView,script);
						return;
					}
					webView.evaluateJavascript(script,new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
					return;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						processRepaintRequested();
					}
				},repaintDelayTime);
				// Taps that were not images, audio or video are also reported as plain clicks,
				// including iframes and links.
				if(!isImage && !isAudio && !isVideo){
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							clickListener.onClick(convertX(lastX),convertY(lastY));
						}
					});
				}
			}
			isTouchMoved = false;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	 /**
	  * forward means a move toward the right page; RTL books flip it so it means toward later
	  * pages. At a chapter edge it fails while background paging blocks chapter loads. At the
	  * book's first or last page it fails and reports onFailedToMove.
	  */
	 boolean curlAvailableFor(boolean forward) {
		if(isRTL()){ // for RTL book
			forward = !forward;
		}
		if (forward) {
			if (isLastPage() && isPaging && preventLoadingChapterWhilePaging == true) {
			  return false;
		    } else if (isLastPage() && isLastChapter()) {
				fireFailedToMoveEvent(false);
				return false;
		    }
		} else {
			if (isFirstPage() && isPaging && preventLoadingChapterWhilePaging == true) {
		      return false;
		    } else if (isFirstPage() && isFirstChapter()) {
				fireFailedToMoveEvent(true);
				return false;
		    }
		}
		return true;
	}

	/**
	 * Reports on a later handler turn. true means the move was blocked at the first page.
	 */
	public void fireFailedToMoveEvent(boolean isFirstPage){
		if(pageMovedListener==null){
			return;
		}
		if(isFirstPage){
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					pageMovedListener.onFailedToMove(true);
				}
			});
		}else{
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					pageMovedListener.onFailedToMove(false);
				}
			});
		}
	}

	/**
	 * Books with fewer than three chapters may not change chapter while background paging runs.
	 */
	void makeLoadingChapterPolicyWhilePaging(){
	    if(book.spine.size()>=3){
	    	preventLoadingChapterWhilePaging = false;
	    }else{
	    	preventLoadingChapterWhilePaging = true;
	    }
	}

	/**
	 * Runs syncCurlView once, about a second after startSyncTask, then cancels itself. Runs on the
	 * Timer thread.
	 */
	class SyncTask extends TimerTask {
		public void run() {
			if(isSyncDone){
				return;
			}
			syncCurlView();
			isSyncDone = true;
			stopSyncTask();
		}
	}

	public void startSyncTask() {
		stopSyncTask();
		int syncInterval = 500;
		isSyncDone = false;
		syncTimer = new Timer();
		SyncTask bt = new SyncTask();
		syncTimer.schedule(bt, 1000, syncInterval);
	}

	public void stopSyncTask() {
		if(syncTimer!=null)syncTimer.cancel();
		isSyncDone = true;
		syncTimer = null;
	}

    public void gotoLeft(){
    	curlToLeft();
    }

    public void gotoRight(){
    	curlToRight();
    }

	/**
	 * Animated turn to the left page, ignored while selecting or with touch off. Curl raises
	 * curlView, sends a down at a quarter of the width and, 165 ms later, an up at the width minus
	 * that quarter. 110 ms after that, movedToLeft updates the page. Slide scrolls in four growing
	 * steps and then turns. None turns at once.
	 */
	private void curlToLeft() {
		if(scv.selectMode){
			return;
		}

		if(!scv.isTouchEnabled){
			return;
		}

		if (pageTransition == PageTransition.Curl){
			if(curlAvailableFor(false)==false){
				return;
			}

			stopSyncTask();
			delta = (int)(mainView.getWidth()*0.25f);
			isCurling = true;

			curlView.isAutomatic = true;
			if(curlView!=null)bringCurlViewToFront();
			curlView.setAutoCurl(true);
			sendTouchDownEventToCurlView(delta,getHeight()/2);
			curlView.invalidate();
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					sendTouchUpEventToCurlView(mainView.getWidth()-delta, mainView.getHeight()/2);
					curlView.invalidate();

					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){
							isCurling = false;
							curlView.isAutomatic = false;
							movedToLeft();
							curlView.setAutoCurl(false);
						}
					},110);
				}
			},165);
		} else if (pageTransition == PageTransition.Slide) {
			// In right-to-left books the left page is the next one.
			if(isRTL() ? (isLastChapter() && isLastPage()) : (isFirstChapter() && isFirstPage())){
				fireFailedToMoveEvent(!isRTL());
				return;
			}

			isSliding = true;
			new Handler().postDelayed(new Runnable(){
				public void run(){
					// Each step is halved by systemMovePageByDelta, so the steps add up to exactly
					// one page: 0.1 + 0.2 + 0.3 + 0.4 of pageFactor. gotoLeftPage then snaps to
					// the page boundary.
					systemMovePageByDelta((int)(-pageFactor*0.20f));

					new Handler().postDelayed(new Runnable(){
						public void run(){
							systemMovePageByDelta((int)(-pageFactor*0.40f));
							new Handler().postDelayed(new Runnable(){
								public void run(){
									systemMovePageByDelta((int)(-pageFactor*0.60f));

									new Handler().postDelayed(new Runnable(){
										public void run(){
											systemMovePageByDelta((int)(-pageFactor*0.80f));

											new Handler().postDelayed(new Runnable(){
												public void run(){
													isSliding = false;
													gotoLeftPage();
												}
											},25);
										}
									},10);
								}
							},10);
						}
					},10);
				}
			},30);
		} else {
			gotoLeftPage();
		}
	}

	/**
	 * Mirror of curlToLeft. The synthetic curl starts 40% of the width from the right edge at a
	 * third of the height and ends 40% from the left.
	 */
	private void curlToRight() {
		if(scv.selectMode){
			return;
		}

		if(!scv.isTouchEnabled){
			return;
		}

		if (pageTransition == PageTransition.Curl ) {
			if(curlAvailableFor(true)==false){
				return;
			}

			delta = (int)(mainView.getWidth()*0.4f);
			stopSyncTask();
			isCurling = true;

			curlView.isAutomatic = true;
			if(curlView!=null)bringCurlViewToFront();
			curlView.setAutoCurl(true);
			sendTouchDownEventToCurlView(mainView.getWidth()-delta, mainView.getHeight()/3);
			curlView.invalidate();

			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					sendTouchUpEventToCurlView(delta,getHeight()/3);
					curlView.invalidate();

					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){
							isCurling = false;
							curlView.isAutomatic = false;
							movedToRight();
							curlView.setAutoCurl(false);
						}
					},110);
				}
			},165);
		} else if (pageTransition == PageTransition.Slide) {
			if(isRTL() ? (isFirstChapter() && isFirstPage()) : (isLastChapter() && isLastPage())){
				fireFailedToMoveEvent(isRTL());
				return;
			}

			isSliding = true;
			new Handler().postDelayed(new Runnable(){
				public void run(){
					systemMovePageByDelta((int)(pageFactor*0.20f));
					new Handler().postDelayed(new Runnable(){
						public void run(){
							systemMovePageByDelta((int)(pageFactor*0.40f));
							new Handler().postDelayed(new Runnable(){
								public void run(){
									systemMovePageByDelta((int)(pageFactor*0.60f));
									new Handler().postDelayed(new Runnable(){
										public void run(){
											systemMovePageByDelta((int)(pageFactor*0.80f));
											new Handler().postDelayed(new Runnable(){
												public void run(){
													isSliding = false;
													gotoRightPage();
												}
											},25);
										}
									},10);
								}
							},10);
						}
					},10);
				}
			},30);
		} else {
			gotoRightPage();
		}
	}

	/**
	 * LTR goes to the previous page, or to the previous chapter opened at its last page
	 * (moveDirection 2). RTL goes to the next page, or to the next chapter opened at its first
	 * page (moveDirection 0).
	 */
	private void gotoLeftPage(){
		if(isRTL()==false){
			if (pageIndex != 0) {
				pageIndex--;
				gotoPage(pageIndex);
			} else {
				moveDirection = 2;
				gotoPrevChapter();
			}
		}else{
			int numberOfPages = getNumberOfPages();
			if (pageIndex < numberOfPages -1) {
				pageIndex++;
				gotoPage(pageIndex);
			} else {
				moveDirection = 0;
				gotoNextChapter();
			}
		}
	}

	/**
	 * LTR goes to the next page, or the next chapter's first page. RTL goes to the previous page,
	 * or the previous chapter's last page.
	 */
	private void gotoRightPage(){
		if (isRTL()==false) {
			int numberOfPages = getNumberOfPages();
			if (pageIndex < numberOfPages -1) {
				pageIndex++;
				gotoPage(pageIndex);
			} else {
				moveDirection = 0;
				gotoNextChapter();
			}
		}else{
			if (pageIndex != 0) {
				pageIndex--;
				gotoPage(pageIndex);
			} else {
				moveDirection = 2;
				gotoPrevChapter();
			}
		}
	}

	/**
	 * Turns the curl view's index after a turn back into a page. Two-page mode uses index − 3 or
	 * index − 1, single mode index − 2 or index, mirrored from the end for RTL. A result outside
	 * the chapter covers the page and loads the neighbouring chapter instead.
	 */
	private void gotoPageByCurlView(boolean toLeft) {
		int ci = curlView.getCurrentIndex();
		int pi = 0;
		int ti = 0;
		int np = getNumberOfPages();

		if(isRTL()==false){
			if(isDoublePaged()){
				if(toLeft){
					pi = ci-3;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}else{
					pi = ci-1;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}
			}else{ // single page
				if(toLeft){
					pi = ci-2;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}else{
					pi = ci;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}
			}
		} else{ // RTL
			if(isDoublePaged()){
				if(toLeft){
					ti = ci-3;
					pi = np-ti-1;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}else{
					ti = ci-1;
					pi = np-ti-1;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}
			}else{
				if(toLeft){
					ti = ci-1;
					pi = np-ti;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}else{
					ti = ci-1;
					pi = np-2-ti;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}
			}
		}
		debug("pi = "+pi);
		gotoPage(pi);
	}

	/**
	 * Called when a curl to the left completes. It cancels any pending long click, updates the
	 * page from the curl index and, unless a chapter load covers the page, raises the real content
	 * view.
	 */
	@Override
	public void movedToLeft(){
		cancelLongClickTimer();
		gotoPageByCurlView(true);
		if(isCovered)return;
		bringContentViewToFront();
	}
		
	@Override
	public void movedToRight(){ 
		cancelLongClickTimer();
		gotoPageByCurlView(false);	
		if(isCovered)return;
		bringContentViewToFront();
	}

	/**
	 * The curl was abandoned. The web view returns to the current page and the content view comes
	 * back on top.
	 */
	@Override
	public void moveCancelled() {
		gotoPage(pageIndex);
		bringContentViewToFront();
	}

	@Override
	public void moveDone() {
	}

	private void sendTouchDownEventToCurlView(int x,int y){
		MotionEvent downEvent = makeMotionEvent(x,y,MotionEvent.ACTION_DOWN);
		if(downEvent != null){
			curlView.processAction(downEvent);
		}
	}

	private void sendTouchMoveEventToCurlView(int x,int y){
		MotionEvent moveEvent = makeMotionEvent(x,y,MotionEvent.ACTION_MOVE);
		if(moveEvent != null){
			curlView.processAction(moveEvent);
		}
	}

	private void sendTouchUpEventToCurlView(int x,int y){
		MotionEvent upEvent = makeMotionEvent(x,y,MotionEvent.ACTION_UP);
		if(upEvent != null){
			curlView.processAction(upEvent);
		}
	}

	@Override
	public boolean curlAvailable(boolean forward) {
		return curlAvailableFor(forward);
	}

	/**
	 * Calls shakeLayout at 2, 6, 10 and 14 seconds after the call, through nested delays.
	 */
	public void shakeLayoutForFrame(){
		debug("shakeLayoutForFrame");
		new Handler().postDelayed(new Runnable(){
		@Override
		public void run() {
					 shakeLayout();		 
		        
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
						 shakeLayout();

			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
							shakeLayout();
					
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
								 shakeLayout();
					}				
				},4000);
				
			}				
		},4000);
		
			}				
				},4000);
				
			}				
		},2000);
      }

    Highlight getNoteHighlight(int x,int y){
    	Highlight tempHighlight = null;
    		for(int index = 0;index<highlightRects.getSize();index++){
    			HighlightRect highlightRect = highlightRects.getHighlightRect(index);
    			if(highlightRect.pageIndex != pageIndex){
    				continue;
    			}
    			
    			if(highlightRect.deleted == true){
    				continue;
    			}	
    			
    		   
   	     		if(isSliding == true){
                  continue;
   	     		}
   	     		
    			if(highlightRect.highlight.isNote == false){
    				continue;
    			}	
    			
    			if(tempHighlight != null){
            		if(highlightRect.highlight.equals(tempHighlight)){
            			continue;
            		}
            	}
            	
            	tempHighlight = highlightRect.highlight;
            	Rect iconRect = null;
            	Rect sizeRect = highlightListener.getNoteIconRect(tempHighlight.color,tempHighlight.style);
            	int offsetY = sizeRect.top;
            	int offsetX = sizeRect.left;
 	    		int iconLeft = 0;
	    		int iconTop = (int)(highlightRect.top);
	    		iconTop = iconTop + offsetY;
	    		float SL = 0.03f;
	    		float SR = 0.80f;
	    		if(isDoublePaged()){
	    			if(highlightRect.left < getWidth()/2){
	    					iconLeft = (int)(getWidth()*SL);
	    					iconLeft = iconLeft + offsetX;
	    					iconRect = new Rect(iconLeft-150,iconTop-10,iconLeft+sizeRect.right+150,iconTop+sizeRect.bottom+20);
	    			}else{
	    				    iconLeft = (int)(getWidth()*SR);
	    					iconLeft = iconLeft + offsetX;
	    					iconRect = new Rect(iconLeft-50,iconTop-10,iconLeft+sizeRect.right+200 ,iconTop+sizeRect.bottom+20);
	    			}
			    }else{
			    	    iconLeft = (int)(getWidth()*SR);
    					iconLeft = iconLeft + offsetX;
	    				iconRect = new Rect(iconLeft-50,iconTop-10,iconLeft+sizeRect.right+200 ,iconTop+sizeRect.bottom+20);
			    }
			    
			    if(iconRect.contains(x,y)){
			    	return highlightRect.highlight;
                }
    		}// end of for

       return null;
    }

    /**
     * Note icon under the point among the icons recorded for this page. Icons are recorded through
     * addIconRect.
     */
    Highlight getNoteHighlight2(int cx,int cy){
    	for(int i=0;i<noteIconRects.size();i++){
    		NoteIconRect nir = noteIconRects.get(i);
    		if(nir.pageIndex == pageIndex){
    			if(nir.contains(cx,cy)){
    				return nir.highlight;
    			}
    		}
    	}
        return null;
    }

	/**
	 * True when another highlight's icon on this page overlaps the rect. The highlight's own icon
	 * is skipped.
	 */
	boolean isIconRectIntersected(Rect targetRect,Highlight targetHighlight){
		for(int i=0;i<noteIconRects.size();i++){
			NoteIconRect nir = noteIconRects.get(i);
			if(nir.pageIndex == pageIndex){
				if(nir.highlight.equals(targetHighlight)){
					continue;
				}
				if(nir.intersect(targetRect)){
					return true;
				}
			}
		}
		return false;
	}	

	/**
	 * Keeps one icon per highlight per page. A second rect for the same highlight is dropped.
	 */
	void addIconRect(NoteIconRect targetNir){
		boolean isExist = false;
		for(int i=0;i<noteIconRects.size();i++){
			NoteIconRect nir = noteIconRects.get(i);
			if(nir.pageIndex == pageIndex){
				if(nir.highlight.equals(targetNir.highlight)){
					isExist = true;
					break;
				}
			}
		}
		if(isExist == false){
			noteIconRects.add(targetNir);
		}
	}


	/**
	 * Replays the last tap into the web view as a down now and an up four seconds later.
	 */
	public void sendEventsToWebView()
	{

		final int x = cx;
		final int y = cy;

		MotionEvent evt = makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
		if (evt != null)
			webView.onTouchEvent(evt);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				MotionEvent evt = makeMotionEvent(x, y, MotionEvent.ACTION_UP);
				if (evt != null)
					webView.onTouchEvent(evt);
			}
		}, 4000);
	}


	/**
	 * Acts only on hardware-layer views below KitKat: a fake down at (10, 10), then an up at (60,
	 * 60) 200 ms later.
	 */
	public void sendEmptyToWebView(final SkyWebView webView) {

		if (webView == null)
			return;

		if (isHardware == false)
			return;

		if (getOSVersion() >= Build.VERSION_CODES.KITKAT)
			return;

		final int x = 10;
		final int y = 10;

		MotionEvent evt = makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
		if (evt != null)
			webView.onTouchEvent(evt);

		final int dt = 200;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				MotionEvent evt = makeMotionEvent(60, 60, MotionEvent.ACTION_UP);
				if (evt != null)
					webView.onTouchEvent(evt);
			}
		}, dt);
	}




	/**
	 * Decodes with UTF-8. A '+' becomes a space, and malformed input gives null.
	 */
	String urlDecode(String str)
	{
		String ret;
		try{
			ret = URLDecoder.decode(str,"UTF-8");
		}catch (Exception e)
		{
			ret = null;
		}
		return ret;
	}

	String urlEncode(String str)
	{
		String ret;
		try{
			ret = URLEncoder.encode(str,"UTF-8");
		}catch (Exception e)
		{
			ret = null;
		}
		return ret;
	}

	String tempUrl = null;
	ProgressDialog progressDialog;

	/**
	 * Every navigation in a chapter view is intercepted and sent on by URL: pagingEnd reports,
	 * links, debug messages, and scroll and click reports in scroll mode. Any other URL is treated
	 * as a link.
	 */
	final class GeneralWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.contains("systemevent:pagingEnd"))
			{
				processSystemEvent((SkyWebView)view,url);
			}
			else if (url.contains("systemevent:link"))
			{
				// A link already followed from touchEndCommon (API 16–18) is not followed again.
				if(isLinkDetected)
				{
				}
				else
				{
					// The URL is kept in a final local because the runnable reads it 100 ms later,
					// when a second link event may have come.
					final String linkUrl = url;

					new Handler().postDelayed(new Runnable(){
						public void run() {
							useHardware();
							processSystemLink(linkUrl);
						}
					}, 100);
				}
			}
			else if (url.contains("msg:"))
			{
				debug(url);
			}
			else if (url.contains("systemevent:scroll"))
			{
				processSystemScroll(url);
			}
			else if (url.contains("systemevent:click"))
			{
				processSystemClick(url);
			}
			else
				processSystemLink(url);

			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}


		/**
		 * Each real page load, other than about:blank or the zoom-fix page, gets the scripts and
		 * then colour and layout. Pagination results come back as a systemevent:pagingEnd URL
		 * handled by processSystemEvent.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			if(url.contains("fixZoomRate") || url.contains("about:blank"))
			{}
			else{
				installScript((SkyWebView)view);
				postProcess((SkyWebView)view);
			}
		}


		@Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		  showToast("Error " + description);
		 }
	}


	/**
	 * The paging view never navigates. Its systemevent URLs go to processSystemEventForPaging, and
	 * each finished load gets the engine and layout.
	 */
	final class GeneralWebViewClientForPaging extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webViewForPaging.requestFocus();
			if(url.contains("systemevent"))
				processSystemEventForPaging(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			postProcessForPaging();
		}
	}


	/**
	 * The search view never navigates. Its systemevent URLs go to processSystemEventForSearch, and
	 * each finished load starts the search steps.
	 */
	final class GeneralWebViewClientForSearch extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webViewForSearch.requestFocus();
			if(url.contains("systemevent"))
				processSystemEventForSearch(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			postProcessForSearch(url);
		}
	}




	private void movePage(SkyWebView wv,int pi) {
		String sc = String.format(Locale.US,"movePage(%d);", pi);
		executeScriptWithoutResult(wv,sc);
	}

	private void hideFootnote()
	{
		String sc = "hideFootnote();";
		executeScriptWithoutResult(webView,sc);

	}

	/**
	 * Drops the alpha and writes six lowercase hex digits: 0xFF336699 becomes "336699".
	 */
	private String colorToHexString(int color) {

		color = 0x00ffffff & color;
		String hexColor = String.format(Locale.US,"%06x", color);

		return hexColor;
	}

	/**
	 * Middle element index of the page's range when a current page exists: 40..60 gives 50.
	 * Returns -1 when the result is 0 or less, or when there is no current page.
	 */
	private int getAnchorIndex(PageInformation pi)
	{
		if(currentPageInformation != null)
		{
			int si = pi.startIndex;
			int ei = pi.endIndex;
			int ai = (ei - si) / 2;
			ai += si;
			if (ai <= 0)
				return -1;
			else
				return ai;
		}
		return -1;
	}

	private int getUniqueIndex(int x,int y) {
		String script = String.format(Locale.US,"getUniqueIndex(%d,%d)",x,y);
		String res = executeScript(script);
		if (res.isEmpty())
			return -1;
		else
			return toInt(res);
	}

	private int getNodeOffset(int x,int y) {
		String script = String.format(Locale.US,"getNodeOffset(%d,%d)",x,y);
		String res = executeScript(script);

		if (res.isEmpty())
			return -1;
		else
			return toInt(res);
	}

	private int getPageIndexByHighlight(Highlight highlight){


		String script = String.format(Locale.US,"getPageIndexFromHighlight(%d,%d,%d,%d)",highlight.startIndex,highlight.startOffset,highlight.endIndex,highlight.endOffset);
		String res = executeScript(script);

		if(res.isEmpty())
			return -1;
		{
			if(!res.equals("NaN"))
			{
				int pi = toInt(res);
				return pi;
			}
		}

		return -1;
	}


	/**
	 * A positive pageIndex on the highlight, as search hits carry, wins. Otherwise it uses the
	 * page of the first drawn rect with the same chapter, indexes and offsets. Page 0 when nothing
	 * matches.
	 */
	private int getPageIndexByHighlight2(Highlight highlight)
	{
		if(highlight.pageIndex>0)
			return highlight.pageIndex;

		if (highlightRects == null || highlightRects.getSize() == 0)
			return getFirstPageIndex();

		for (int i = 0; i < highlightRects.getSize(); i++) {
			HighlightRect hr = highlightRects.getHighlightRect(i);
			if (hr.highlight.chapterIndex == highlight.chapterIndex)
			{
				if(
						(hr.highlight.startIndex == highlight.startIndex) &&
								(hr.highlight.endIndex == highlight.endIndex) &&
								(hr.highlight.startOffset == highlight.startOffset) &&
								(hr.highlight.endOffset == highlight.endOffset))
				{
					int pi = hr.pageIndex;
					return pi;
				}
			}
		}

		return getFirstPageIndex();
	}


	/**
	 * Element index -1 maps to page 0. An empty or NaN reply gives -1.
	 */
	private int getPageIndexByUniqueIndex(int ui){

		if(ui==-1)return 0;
		String script = String.format(Locale.US,"getPageIndexFromUniqueIndex(%d)", ui );

		String res = executeScript(script);
		if(res.isEmpty())
			return -1;
		{
			if(!res.equals("NaN"))
			{
				int pi = toInt(res);
				return pi;
			}
		}

		return -1;

	}

	private boolean isSelectReversed() {

		saveSelection();
		String res = executeScript("isSelectReversed();");

		if ("true".equals(res)) return true;
		else return false;
	}

	/**
	 * Up to three tries of 30 ms each for a non-empty reply. -1 if all fail.
	 */
	public int getStartIndexInPage()
	{
		String script = String.format(Locale.US,"getStartIndexInPage()" );
		String res = "";

		int count = 0;
		int limit = 3;
		while(count<limit) {

			res = executeScript(script,30);
			count++;
			if (res == null) continue;
			else if(res.isEmpty()) continue;
			else break;
		}

		if ((res == null)||(res.isEmpty()))
			return -1;
		else
			return toInt(res);
	}

	public int getEndIndexInPage()
	{
		String script = String.format(Locale.US,"getEndIndexInPage()" );
		String res = "";

		int count = 0;
		int limit = 3;
		while(count<limit) {

			res = executeScript(script,30);
			count++;
			if (res == null) continue;
			else if(res.isEmpty()) continue;
			else break;
		}

		if ((res == null)||(res.isEmpty()))
			return -1;
		else
			return toInt(res);
	}

	private int getTopFromHighlight(Highlight hl) {
		for (int i = 0; i < highlightRects.getSize(); i++) {
			HighlightRect hr = highlightRects.getHighlightRect(i);
			if(hr.highlight!=null)
				if(hr.highlight.equals(hl))
				{
					return (int) hr.top;
				}
		}
		return -1;
	}

	private int getLeftFromHighlight(Highlight hl) {
		for (int i = 0; i < highlightRects.getSize(); i++) {
			HighlightRect hr = highlightRects.getHighlightRect(i);
			if(hr.highlight!=null)
				if(hr.highlight.equals(hl))
				{
					return (int) hr.left;
				}
		}
		return -1;
	}

	/**
	 * -1 for an empty, undefined or NaN reply.
	 */
	private int getStartIndex() {
		String script = "getStartIndex()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else if (res != null && !res.isEmpty())
			return toInt(res);
		else
			return -1;
	}

	private int getEndIndex() {
		String script = "getEndIndex()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else if (res != null && !res.isEmpty())
			return toInt(res);
		else
			return -1;
	}

	private int getStartOffset() {
		String script = "getStartOffset()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else if (res != null && !res.isEmpty())
			return toInt(res);
		else
			return -1;
	}

	private int getEndOffset() {
		String script = "getEndOffset()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else
			return toInt(res);
	}

	public String getNodeTextByUniqueIndex(int uniqueIndex) {
		String script = String.format(Locale.US,"getNodeTextByUniqueIndex(%d)", uniqueIndex);
		String res = executeScript(script);
		return res;

	}

	private String getNodeClassNameByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getNodeClassNameByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return res;
	}

	public String getNodeNameByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getNodeNameByUniqueIndex(%d);",index);
		String res = executeScript(script);

		return res;
	}

	private String getElementDescriptionByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getElementDescriptionByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return res;
	}

	private String getElementTextByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getElementTextByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return res;
	}

	private int getElementTextLengthByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getElementTextLengthByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return toInt(res);
	}



	private void saveSelection() {
		String script = "saveSelectionByUniqueIndexes();";
		executeScriptWithoutResult(webView,script);

	}

	private void setContentEditable() {
		String script = "setContentEditable()";
		executeScriptWithoutResult(webView,script);
	}

	private void setContentUneditable() {
		String script = "setContentUneditable()";
		executeScriptWithoutResult(webView,script);
	}

	public void changeElementColor(String color,String id)
	{
		String script = String.format(Locale.US,"changeElementColorById('%s','%s');",id,color);
		executeScriptWithoutResult(webView,script);
	}

	public void restoreElementColor()
	{
		String script = "restoreElementColor();";
		executeScriptWithoutResult(webView,script);
	}

	/**
	 * Highlights the saved selection. When it spans several elements it is done one element at a
	 * time, as in applyHighlight.
	 */
	private void highlightSelection2(int ci) {

		int si = getStartIndex();
		int so = getStartOffset();

		int ei = getEndIndex();
		int eo = getEndOffset();

		if (si != ei) {
			int length = getElementTextLengthByUniqueIndex(si);
			createSelection(si, so, si, length);
			highlightSelection(ci);

			for (int i = si + 1; i < ei; i++) {

				length = getElementTextLengthByUniqueIndex(i);
				createSelection(i, 0, i, length);

				highlightSelection(ci);
			}
			createSelection(ei, 0, ei, eo);
			highlightSelection(ci);
		} else {
			highlightSelection(ci);
		}

	}

	private void applyHighlightStyle() {
		String script = "applyHighlightStyle()";
		executeScriptWithoutResult(webView,script);
	}

	private String getSelectedText1() {
		String script = "getSelectedText()";
		String res = executeScript(script);
		return res;
	}



	private String getRangeText(int startIndex,int startOffset,int endIndex,int endOffset) {
		String script = String.format(Locale.US,"getTextByUniqueIndexes(%d,%d,%d,%d)", startIndex,startOffset,endIndex,endOffset);
		String res = executeScript(script);
		return res;
	}


	private String getPageDescription() {

		String script = "getPageDescription()";
		String res = executeScript(script,50);
		return res;
	}


	private void createSelection(int startIndex, int startOffset, int endIndex, int endOffset) {

		String script = String.format(Locale.US,"createSelectionByUniqueIndexes(%d,%d,%d,%d)", startIndex,startOffset,endIndex,endOffset);
		executeScriptWithoutResult(webView,script);
	}

	public String getNodeName(int x, int y) {
		//nodeName is IMG,P Text ...
		//tagName is IMG, P etc.
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).nodeName",x,y);
		String res = executeScript(script,200);
		return res;
	}

	public String getNodeName2(int x, int y) {
		//nodeName is IMG,P Text ...
		//tagName is IMG, P etc.
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).tagName",x,y);
		String res = executeScript(script,200);
		return res;
	}


	public String getParentNodeName(int x,int y)
	{
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).parentNode.nodeName",x,y);
		String res = executeScript(script,20);
		return res;
	}

	public String getNodeText(int x, int y) {
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).textContent",  x,y);
		String res = executeScript(script,20);

		return res;

	}

	public String getNodeSource(int x, int y) {
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).src",  x,y);
		String res = executeScript(script,500);
		return res;
	}

	public String getMediaSource(int x, int y) {
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).getElementsByTagName('source')[0].src",  x,y);
		String res = executeScript(script,500);
		return res;
	}


	public String getNodeHRef(int x, int y) {

		String script = String.format(Locale.US,"getNodeHRef(%d,%d)",  x,y);
		String res = executeScript(script,20);

		return res;

	}


	private void applyHighlight(Highlight hl) {

		int ci = hl.color;
		int si = hl.startIndex;
		int ei = hl.endIndex;
		int so = hl.startOffset;
		int eo = hl.endOffset;

		// A highlight spanning several elements is applied element by element.
		if (si != ei) {
			// For example, start (3, 10) and end (5, 4) select element 3 from offset 10 to its
			// end, all of element 4, then element 5 up to offset 4, highlighting each part.
			int length = getElementTextLengthByUniqueIndex(si);
			createSelection(si, so, si, length);
			highlightSelection(ci);

			for (int i = si + 1; i < ei; i++) {

				length = getElementTextLengthByUniqueIndex(i);
				createSelection(i, 0, i, length);

				highlightSelection(ci);
			}
			createSelection(ei, 0, ei, eo);
			highlightSelection(ci);
		} else {
			createSelection(si, so, ei, eo);
			highlightSelection(ci);
		}

	}

	/**
	 * Paints every chapter highlight into the DOM between setContentEditable and
	 * setContentUneditable, then clears the selection and applies the highlight style. Without a
	 * listener or highlights nothing runs.
	 */
	private void applyHighlights() {

		if (highlightListener == null)
			return;

		Highlights highlights = highlightListener.getHighlightsForChapter(chapterIndex);
		if (highlights.getSize() == 0)
			return;

		setContentEditable();

		for (int i = 0; i < highlights.getSize(); i++) {
			Highlight hl = highlights.getHighlight(i);
			applyHighlight(hl);

		}
		setContentUneditable();	//VERY IMPORTANT

		deselect();

		applyHighlightStyle();
	}

	/**
	 * Completes currentHighlight from the last selection event with colour, note and positions.
	 * For example, page 2 of 8 in chapter 3 of 10 gives 0.25 in the chapter and 0.325 in the book.
	 * In global-offset mode the indexes become 0 and the offsets the carets' chapter-wide
	 * character offsets.
	 */
	private void processHighlightInserted(int color, String note) {

		if(highlightListener == null)
			return;

		String st = currentHighlight.text;
		if (st == null || st == "" || st.length() == 0)
			return;

		int si = scv.getFirstCaret().index;
		int so = scv.getFirstCaret().offset;

		int ei = scv.getSecondCaret().index;
		int eo = scv.getSecondCaret().offset;

		int soc = scv.getFirstCaret().offsetInChapter;
		int eoc = scv.getSecondCaret().offsetInChapter;

		Highlight hl = currentHighlight;

		hl.color = color;

		hl.pagePositionInChapter = (double)pageIndex/getNumberOfPages();
		double pinbook = (double)chapterIndex +(double)pageIndex/getNumberOfPages();
		pinbook = pinbook / book.spine.size();
		hl.pagePositionInBook = pinbook;

		if (note == null || note.length() == 0) {
		} else {
			hl.isNote = true;
			hl.note = note;
		}

		if(isGlobalOffset)
		{
			hl.startIndex 	= 0;
			hl.endIndex 		= 0;
			hl.startOffset 	= soc;
			hl.endOffset 		= eoc;
		}

		insertHighlight(hl);
	}



	private Highlight getHighlightFromSelection()
	{

		String st = getSelectedText();
		if (st == null || st == "" || st.length() == 0)
			return null;

		int si = scv.getFirstCaret().index;
		int so = scv.getFirstCaret().offset;
		int ei = scv.getSecondCaret().index;
		int eo = scv.getSecondCaret().offset;

		Highlight hl = new Highlight();
		hl.bookCode = bookCode;
		hl.chapterIndex = chapterIndex;
		hl.startIndex = si;
		hl.endIndex = ei;
		hl.startOffset = so;
		hl.endOffset = eo;

		hl.text = refineText(getSelectedText2());

		return hl;
	}


	private String getText(int si,int so, int ei,int eo){

		return "NOTENP";
	}


	//====================================================================
	// Listener
	//====================================================================	


	// Replaces all highlights overlapping the given one with a single highlight spanning them.
	private boolean mergeHighlights(Highlight neoHighlight) {
		if(highlightListener == null) return false;

		Highlights totals = highlightListener.getHighlightsForChapter(chapterIndex);
		Highlights highlights = new Highlights();

		// Positions are compared as index × 10000 + offset. A stored highlight joins when it
		// starts before the new one ends and ends after it starts. Unless at least two stored
		// highlights overlap, nothing changes and false is returned.
		long neoStart = neoHighlight.startIndex * 10000 + neoHighlight.startOffset;
		long neoEnd = neoHighlight.endIndex * 10000 + neoHighlight.endOffset;

		int msi = 0;
		int mei = 0;
		int mso = 0;
		int meo = 0;
		long ms = 1000000000L;
		long me = -ms;

		for(int i = 0; i < totals.getSize(); i++) {
			Highlight highlight = totals.getHighlight(i);
			long start = highlight.startIndex * 10000 + highlight.startOffset;
			long end = highlight.endIndex * 10000 + highlight.endOffset;
			if(start <= neoEnd && end >= neoStart) {
				if(ms > start) {
					ms = start;
					msi = highlight.startIndex;
					mso = highlight.startOffset;
				}
				if(me < end) {
					me = end;
					mei = highlight.endIndex;
					meo = highlight.endOffset;
				}
				highlights.addHighlight(highlight);
			}
		}

		if(highlights.getSize() <= 1) return false;

		Highlight newHighlight = new Highlight();
		newHighlight.bookCode = bookCode;
		newHighlight.startIndex = msi;
		newHighlight.endIndex = mei;
		newHighlight.startOffset = mso;
		newHighlight.endOffset = meo;
		newHighlight.chapterIndex = chapterIndex;
		newHighlight.text = refineText(getText(msi, mso, mei, meo + 1));
		newHighlight.color = neoHighlight.color;
		newHighlight.style = neoHighlight.style;

		for(int i = 0; i < highlights.getSize(); i++) {
			Highlight temp = highlights.getHighlight(i);
			deleteHighlight2(temp);
		}

		insertHighlight(newHighlight);
		return true;
	}

	public void deselect() {
		if(scv.selectMode) {
			scv.setSelectMode(false);
		}
	}

	public void unselect() {
	}

	private int getPageIndexById(String hash) {
		String script = "";
		if(getOSVersion() < Build.VERSION_CODES.KITKAT) {
			script = String.format(Locale.US, "getPageIndexById2('%s')", hash);
		}
		else {
			script = String.format(Locale.US, "getPageIndexById3('%s')", hash);
		}

		String res = executeScript(script);
		if(res != null && !res.isEmpty() && res.length() != 0) {
			int pi = toInt(res);
			return pi;
		}
		return -1;
	}

	/**
	 * Tries anchorIndex and the next four element indexes for a page, advancing anchorIndex each
	 * time. Falls back to the saved fraction of the chapter.
	 */
	private void gotoAnchor() {
		int pi = -1;
		int count = 0;
		while(pi == -1 && count < 5) {
			pi = getPageIndexByUniqueIndex(anchorIndex++);
			count++;
		}

		if(pi == -1) {
			gotoPageByPagePosition(pagePositionInChapter, chapterIndex);
		}
		else {
			gotoPageByPageIndex(pi);
		}
	}

	/**
	 * Stores the state now and tells stateListener on a later handler turn.
	 */
	public void changeState(State state) {
		this.state = state;

		final State st = state;

		if(stateListener!=null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					stateListener.onStateChanged(st);
				}
			});
		}

	}



	private void showIndicator() {
		scv.showBackground();
	}
	
	private void hideIndicator() {
		scv.hideBackground();
	}
	

	public void setFontUnit(String unit) {
		fontUnit = unit;
	}



	boolean isInteger(double value) {
		if(Math.round(value) == value) return true;
		else return false;
	}



	/**
	 * Sends the whole layout request as one resizeLayout call: mainView size (or the scroll
	 * socket) minus 10 pixels of height, font name, size, line spacing, gap ratios, and flags for
	 * two-page, reload, RTL, global offset, vertical writing, scroll mode and keep-background,
	 * plus delayFactor. The font name goes inside single quotes.
	 */
	private void resizeWebView(SkyWebView skyWebView, boolean isReload) {
		debug("resizeWebView !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		executeScriptWithoutResult(skyWebView, String.format(Locale.US,"setFontUnit('%s')",fontUnit));

		String bs = "";
		String rl = "";
		String rtl = "false";
		String vw = "false";

		if(isRTL()) {
			rtl = "true";
		}

		if(isDoublePaged()) {
			bs = "true";
		}
		else {
			bs = "false";
		}

		if(isReload) {
			rl = "true";
		}
		else {
			rl = "false";
		}

		int width = mainView.getWidth();
		int height = mainView.getHeight()-10;
		if(isScrollMode) {
			width = socketForMain.getWidth();
			height = socketForMain.getHeight()-10;
		}


		// A font name containing "book fonts" is cleared, and the cleared value is kept in
		// fontName.
		if(fontName.toLowerCase().contains("book fonts")) {
			fontName = "";
		}

		double size = fontSize;
		// With em units the stored size is in thousandths: 1200 becomes 1.2.
		if(fontUnit.contains("em")) {
			size=size/1000.0;
		}

		String go = "false";
		if(isGlobalOffset) {
			go = "true";
		}

		if(book.isVerticalWriting) {
			vw = "true";
		}
		String sm = "false";
		if(isScrollMode()) sm = "true";
		
		String kb = "true";
		if(isKeepBackground==false) kb = "false";

		String script = String.format(Locale.US, "resizeLayout(%d,%d,'%s',%f,%d,%f,%f,%s,%s,%s,%s,%s,%s,%s,%s,%f)", 
				width,
				height,
				fontName,
				size,
				lineSpacing,
				horizontalGapRatio,
				verticalGapRatio,
				bs,
				rl,
				rtl,
				go,
				vw,
				sm,
				"false",
				kb,
				delayFactor
				);


		script = toUTF8(script);

		if(this.getOSVersion()>=Build.VERSION_CODES.KITKAT)
			executeScriptWithoutResult(skyWebView, script);
		else
			executeScriptWithoutResult(skyWebView, script);
	}


	/**
	 * Same arguments as resizeWebView without delayFactor, sent to the paging view.
	 */
	private void resizeWebViewForPaging(boolean isReload) {
		String bs = "";
		String rl = "";
		String rtl = "false";
		String vw = "false";

		if(isRTL()) {
			rtl = "true";
		}

		if(isDoublePaged()) {
			bs = "true";
		}
		else {
			bs = "false";
		}

		if(isReload) {
			rl = "true";
		}
		else {
			rl = "false";
		}

		int width = mainView.getWidth();
		int height = mainView.getHeight()-10;
		if(isScrollMode) {
			width = socketForMain.getWidth();
			height = socketForMain.getHeight()-10;
		}


		if(fontName.toLowerCase().contains("book fonts")) {
			fontName = "";
		}

		double size = fontSize;
		if(fontUnit.contains("em")) {
			size=size/1000.0;
		}

		String go = "false";
		if(isGlobalOffset) {
			go = "true";
		}

		if(book.isVerticalWriting) {
			vw = "true";
		}
		String sm = "false";
		if(isScrollMode()) sm = "true";
		
		String kb = "true";
		if(isKeepBackground==false) kb = "false";


		String script = String.format(Locale.US, "resizeLayout(%d,%d,'%s',%f,%d,%f,%f,%s,%s,%s,%s,%s,%s,%s,%s)", 
				width,
				height,
				fontName,
				size,
				lineSpacing,
				horizontalGapRatio,
				verticalGapRatio,
				bs,
				rl,
				rtl,
				go,
				vw,
				sm,
				"false",
				kb
				);


		script = toUTF8(script);		


		executeScriptForPagingWithoutResult(script);
	}

	/**
	 * Same arguments as resizeWebViewForPaging, sent to the search view.
	 */
	private void resizeWebViewForSearch(boolean isReload) {
		String bs = "";
		String rl = "";
		String rtl = "false";
		String vw = "false";

		if(isRTL()) {
			rtl = "true";
		}

		if(isDoublePaged()) {
			bs = "true";
		}
		else {
			bs = "false";
		}

		if(isReload) {
			rl = "true";
		}
		else {
			rl = "false";
		}

		int width = mainView.getWidth();
		int height = mainView.getHeight()-10;
		if(isScrollMode) {
			width = socketForMain.getWidth();
			height = socketForMain.getHeight()-10;
		}


		if(fontName.toLowerCase().contains("book fonts")) {
			fontName = "";
		}

		double size = fontSize;
		if(fontUnit.contains("em")) {
			size=size/1000.0;
		}

		String go = "false";
		if(isGlobalOffset) {
			go = "true";
		}

		if(book.isVerticalWriting) {
			vw = "true";
		}
		String sm = "false";
		if(isScrollMode()) sm = "true";
		
		String kb = "true";
		if(isKeepBackground==false) kb = "false";


		String script = String.format(Locale.US, "resizeLayout(%d,%d,'%s',%f,%d,%f,%f,%s,%s,%s,%s,%s,%s,%s,%s)", 
				width,
				height,
				fontName,
				size,
				lineSpacing,
				horizontalGapRatio,
				verticalGapRatio,
				bs,
				rl,
				rtl,
				go,
				vw,
				sm,
				"false",
				kb
				);


		script = toUTF8(script);		

		executeScriptForSearchWithoutResult(script);
	}




	/**
	 * Uses numberOfPages unless it is -1, otherwise asks the script. Returns -1 when there is no
	 * usable answer.
	 */
	private int getNumberOfPages() {

		if(numberOfPages != -1) return numberOfPages;

		String script = "getTotalPageCount()";
		String res = executeScript(script);

		if(res == null || res.isEmpty() || res.equals("NaN") || res.equals("undefined")) return -1;

		int value = toInt(res);

		return value;

	}

	/**
	 * A reply that cannot be parsed counts as one page.
	 */
	private int getNumberOfPagesForSearch() {

		String script = "getTotalPageCount()";
		String res = executeScriptForSearch(script);

		if(res.isEmpty() || res.equals("NaN") || res.equals("undefined")) return -1;
		int value=0;

		try {
			value = toInt(res);
		}
		catch(Exception e) {
			value = 1;
		}

		return value;
	}

	private void createElementIndexes() {
		String script = "createElementIndexes()";
		executeScriptWithoutResult(webView, script);
	}

	private void createElementIndexesForPaging() {
		String script = "createElementIndexes()";
		executeScriptForPagingWithoutResult(script);
	}

	private void createElementIndexesForSearch() {
		String script = "createElementIndexes()";
		executeScriptForSearchWithoutResult(script);
	}

	private void createElementIndexesForSearch2() {
		String script = "createElementIndexesForPC()";
		executeScriptForSearchWithoutResult(script);
	}


	private void disableScrolling() {
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
	}


	/**
	 * Lays out the current chapter again, keeping the place. Other chapters' views are freed,
	 * touch is off, the state is BUSY and the page covered. After reloadDelayTime (or the rotation
	 * delay) the view gets resizeLayout with the reload flag. Only moveDirection 2 and 8 are kept;
	 * everything else becomes 1. Ignored unless NORMAL or ROTATING, and during background paging.
	 */
	public void reload() {
		debug("reload");

		activateWebViewRequested = true;
		resetWebViewsExcept(webView);

		if(state != State.NORMAL && state != State.ROTATING) {
			return;
		}

		if(isPaging) {
			return;
		}

		isLoading = true;
		setTouchEnabled(false);


		showIndicator();
		if(state == State.NORMAL || state == State.ROTATING) {
			state = State.BUSY;
			changeState(state);
		}

		isReloading = true;

		showCover();

		if(!isRotationLocked) {
			lockRotation();
		}

		// Direction 2 (last page) and 8 (element id) are kept. Any other direction becomes 1, the
		// saved fraction of the chapter.
		if(moveDirection==2) {
			moveDirection = 2;
		}
		else {
			if(moveDirection == 8) {
				moveDirection = 8;
			}
			else {
				moveDirection = 1;
			}
		}


		pagePositionInChapter = pagePositionInChapter + (pageDelta/2);
		int delayTime =0;

		if(isRotation) {
			delayTime = reloadDelayTimeForRotation;
		}
		else {
			delayTime = reloadDelayTime;
		}

		if(isDrawingOnFront) {
			changeBackgroundColor(backgroundColor);
		}

		new Handler().postDelayed(new Runnable(){ public void run(){

			resizeWebView(webView, true);

		}	 }, delayTime
				);
	}

	private String coreScript() {
		String coreString=null;

		try {
			InputStream is = getContext().getAssets().open("core.js");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			coreString = new String(buffer);
		} 
		catch (Exception e) {
		}

		return coreString;
	}


	private String getLanguage() {
		String language=null;

		language = Locale.getDefault().getLanguage();

		return language;		
	}

	private void changeLanguage(String lang) {
		Locale locale = new Locale(lang); 
		Locale.setDefault(locale);
	}

	private boolean isLanguageSupported() {
		String lang = getLanguage();
		if(lang.contains("ko")) return true;
		if(lang.contains("ja")) return true;
		if(lang.contains("zh")) return true;
		if(lang.contains("en")) return true;

		return false;
	}
	
	
	/**
	 * Injects the core engine. With a script listener it then adds the chapter's custom script and
	 * a link to "<chapter>/skyepub.css", which the content server answers with getStyleForChapter.
	 * The view is then marked ENGINELOADED.
	 */
	private void installScript(SkyWebView skyWebView)
	{		
		
		try {		
			forCapture = false;

			String coreScript = Script.coreScript();
			executeScriptWithoutResult(skyWebView, coreScript);

			if(scriptListener != null) {
				String customScript = scriptListener.getScriptForChapter(skyWebView.chapterIndex);

				if(customScript != null) {
					executeScriptWithoutResult(skyWebView, customScript);
				}
				executeScriptWithoutResult(skyWebView, "addStyleSheet('" + skyWebView.chapterIndex + "/skyepub.css')");
			}

			skyWebView.state = SkyWebViewState.ENGINELOADED;
		}
		catch(Exception e) {
			String msg = e.getMessage();
			debug(msg);
		}

	}


	/**
	 * Applies a non-default text colour, starts layout without the reload flag and, in DOM
	 * highlight mode, paints the stored highlights.
	 */
	private void postProcess(SkyWebView skyWebView){	

		try {		
			debug("postProcess");

			if(foregroundColor != defaultForegroundColor) {
				changeForegroundColor(skyWebView, foregroundColor);
			}	

			resizeWebView(skyWebView, false);


			if(useDOMForHighlight) {
				applyHighlights();
			}
		}
		catch(Exception e) {
			String msg = e.getMessage();
			debug(msg);
		}

	}

	private void postProcessForPaging()
	{	

		try {		

			String coreScript = Script.coreScript();
			executeScriptForPagingWithoutResult(coreScript);

			resizeWebViewForPaging(false);

			systemMovePage(webViewForPaging,0);


		}
		catch(Exception e) {
			String msg = e.getMessage();
		}

	}

	/**
	 * Full search lays the chapter out first and searches on its pagingEnd report. Otherwise the
	 * search runs right away without pagination.
	 */
	private void postProcessForSearch(String url)
	{		

		try {		

			debug("postProcessForSearch for "+url);

			String coreScript = Script.coreScript();
			executeScriptForSearchWithoutResult(coreScript);

			if(isFullSearch) {
				resizeWebViewForSearch(false);
				debug("resizeWebView for Search  Finished");
			}
			else {
				this.runSearchProcess();
			}			
		}
		catch(Exception e) {
			String msg = e.getMessage();
		}

	}



	private void calcPageValues() {

		gap = getGap();
		pageWidth = getPageWidth();
		pageFactor = getPageFactor();
		numberOfPages = getNumberOfPages();

	}


	public void reloadLayout() {
		recalcLayout();
	}


	public void adjustContentWidth(boolean value) {
		isContentWidthAdjusted = value;
	}


	boolean isContentWidthAdjusted = false;
	/**
	 * Recomputes the frame. Scroll mode forces no page transition, the background colour views and
	 * the orientation's background image are set, and mainView is placed on the content rect.
	 * Unless one device model is detected, the width may be adjusted to the scale. Background
	 * bitmaps are rebuilt 10 ms later, and the layer type is set last.
	 */
	public void recalcLayout() {

		if(isScrollMode()) {
			pageTransition = PageTransition.None;
		}

		recycleImageView(backgroundView);


		bbv.setBackgroundColor(backgroundColor | 0xff000000);
		cbv.setBackgroundColor(backgroundColor | 0xff000000);

		if(!isPortrait()) {
			backgroundView.setImageResource(0);
			backgroundView.setImageBitmap(backgroundForLandscape);
		}
		else
		{
			backgroundView.setImageResource(0);
			backgroundView.setImageBitmap(backgroundForPortrait);
		}



         Rect contentRect = getContentRect();


		double cw = contentRect.width();
        double dpf = getDPF();
        double tw = cw/dpf;
        
        int maxCount =0;
        String modelName= getDeviceName();
        modelName = getModelName();

        boolean isNote5 = false;
        if(modelName.contains("N920"))  isNote5 = true;

        
        if(!isNote5) {
	        if(isContentWidthAdjusted) {                  
		        
		        // The content width is widened one pixel at a time, alternating between left and
		        // right, until it divides evenly by the density factor, with at most ten tries. cw
		        // is read after each change, so it always matches the rect.
		        while((cw % dpf != 0)&&maxCount<10) {
		        	
		        	debug("cw "+cw+" dpf "+dpf+" tw "+tw+" maxCount "+maxCount);
		        	
		        	// For example, width 1079 with scale 2 becomes 1080 after one left step, and
		        	// the loop ends.
		        	if(maxCount % 2 ==0)
		        		contentRect.left--;
		        	else
		        		contentRect.right++;
		        	
		        	cw = contentRect.width();
		        	
		        	maxCount++;
		        				
		        }      
	        }
        }		
    	
	
		resizeView(mainView, contentRect.left, contentRect.top, (int)cw, contentRect.height());



		resizeWebViewsForScrollMode();

		int rdt = this.recalcDelayTime;
		rdt = 10;
		new Handler().postDelayed(new Runnable(){ public void run(){

			setContentBackground();

		}	 }, rdt

				);



		determineLayerType();
	}

	/**
	 * Insets the web view sockets in scroll mode. The horizontal inset is a fifth of the gap
	 * ratio, the vertical the full ratio, each split between both sides. 1000×1600 with 0.15 and
	 * 0.1 gives left 15, top 80, size 970×1440.
	 */
	private void resizeWebViewsForScrollMode() {
		if(isScrollMode==false) return;
		
		int left = (int) (mainView.getWidth() * horizontalGapRatio * 0.2)/2;
		int top = (int) (mainView.getHeight() * verticalGapRatio)/2;
		int width = (int) (mainView.getWidth() * (1-horizontalGapRatio*0.2));
		int height = (int) (mainView.getHeight()* (1-verticalGapRatio));
		
		resizeView(socketForStandby, left, top, width, height);
		resizeView(socketForWebViews, left, top, width, height);
		resizeView(webViewForSearch, left, top, width, height);

		resizeView(webViewForPaging, left, top, width, height);
		resizeView(socketForMain, left, top, width, height);
		
	}


	String toUTF8String(String input)
	{
		try {
			Properties p = new Properties();
			// Line breaks are escaped again, since a properties value ends at the first one.
			p.load(new StringReader("key=" + input.replace("\n", "\\n").replace("\r", "\\r")));
			String res= p.getProperty("key");

			return res;

		} 
		catch (Exception e) {
			return null;
		}

	}

	boolean isRawTextRequired = false;

	public void setRawTextRequired(boolean value) {
		isRawTextRequired = value;
	}

	private String replaceCharAt(String s, int pos, String c) {
		return s.substring(0,pos) + c + s.substring(pos+1);
	}

	String refineText(String string) {
		
		if(isRawTextRequired) return string;

		String text = string;

		if(text == null || text.isEmpty()) return null;	    		



		if(text.startsWith("\"")) {
			text = text.substring(1);
		}	    		

		if(text.endsWith("\"")) {
			text = text.substring(0, text.length()-1);
		}



		text = text.replace("\\b", "\b");
		text = text.replace("\\f", "\f");	    		
		text = text.replace("\\n", "\n");
		text = text.replace("\\r", "\r");	    		
		text = text.replace("\\t", "\t");

		text = text.replace("\\\"", "\"");
		text = text.replace("\\'", "'");


		text = text.replace("\\u", "u");

		text = text.replaceAll("u([0-9A-F]{4})","U$0");

		text = text.replaceAll("Uu", "\\\\u");

		if(text.contains("\\u")) {
			text = toUTF8String(text);
		}

		return text;		
	}


	void processBodyText(SkyWebView skyWebView) {
		ItemRef itemRef = book.spine.get(skyWebView.chapterIndex);
		if(itemRef.text !=null && !itemRef.text.isEmpty()) {
			skyWebView.bodyText = itemRef.text;
			return;
		}


		final SkyWebView targetWebView = skyWebView;

		if(shouldBeAsynchronous() == false) {
			targetWebView.bodyText= ""; 
			return;
		}

		String script = "getTextInBody()";

		// android SDK Version 19 or higher
		targetWebView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) { 
				try{
					targetWebView.bodyText = refineText(s);
					book.spine.get(targetWebView.chapterIndex).text=targetWebView.bodyText;

					debug(book.spine.get(targetWebView.chapterIndex).text);
				} 
				catch(Exception e) {
					e.printStackTrace();
				} 
			} 
		});   
	}

	//work data
	
	void processSystemEvent(final SkyWebView targetWebView, String msg) {
		try{
			
			debug("main - "+msg);

			int chapterIndex = targetWebView.chapterIndex;

			if(msg==null||msg.isEmpty()){
				return;
			}
			if(msg.contains("pagingEnd")){
				String res = getValueFromString(msg,"gap=","&pageWidth"); 
				gap =  (int) Double.parseDouble(res);
				res = getValueFromString(msg,"pageWidth=","&numberOfPages");
				pageWidth =  (int) Double.parseDouble(res);
				res = getValueFromString(msg,"numberOfPages=","&pageFactor"); 
				targetWebView.numberOfPages =  (int) Double.parseDouble(res);
				targetWebView.pageDelta = pageDelta;

				res = getValueFromString(msg,"pageFactor=","&time"); 
				double dpf = getDPF(targetWebView);
				double pfw = Double.parseDouble(res);
				double pfs = mainView.getWidth()/dpf;
				double documentWidth = 0.0;
				if(!isScrollMode){ 
					res = getValueFromString(msg,"documentWidth=","&heightFactor");
					documentWidth = Double.parseDouble(res);
				}
				
				targetWebView.documentWidth = documentWidth;   
				targetWebView.documentNumberOfPages = (int) Math.ceil(documentWidth/pfw);
				
				res = getValueFromString(msg,"heightFactor=","&end");
				heightFactor = Double.parseDouble(res);

				if((!isPortrait())){
					if( Math.abs(pfs - pfw) < 1.0 ){
						pageFactor = pfw;
					}else{
						pageFactor = pfs;
					}
				}else{
					if( Math.abs(pfs - pfw) < 2.0 ){
						pageFactor = pfw;
					}else{
						pageFactor = pfs;
					}
				}
				
				debug("pageFactor "+pageFactor+" pfw "+pfw+" pfs "+pfs+" mainView width "+ mainView.getWidth()+" scale "+dpf);
				endTime = System.currentTimeMillis();
				targetWebView.endTime = endTime;
				long loadTime = getLoadTime(targetWebView);
				long fdt = computeFinalDelayTime(loadTime);
				if(targetWebView.chapterIndex==this.chapterIndex){
					debug("loadTime " +loadTime + " finalDelayTime "+ fdt);
				}
				long cdt = computeCaptureDelayTime(loadTime);
				if(shouldBeAsynchronous()&&isExtractText()){
					processBodyText(targetWebView);
				}
				long safetime = getSafeTime(targetWebView);
				if( pageTransition == PageTransition.Curl ){
					new Handler().postDelayed(new Runnable() { public void run() {
						targetWebView.isLoaded = true;
						targetWebView.state = SkyWebViewState.PAGINATED;
						new Handler().postDelayed(new Runnable() { public void run() {
							if (targetWebView.numberOfPages < 30 && isContinuousCurling()&&isPortrait()){
								captureBitmapFromFirstPageOfNextChapter(true);	
							}
						}},cdt);
					}},fdt);
				}else{
					targetWebView.isLoaded = true;
					targetWebView.state = SkyWebViewState.PAGINATED;					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private boolean isContinuousCurling() {		
		return isContinuousCurling;
	}
	public void setContinuousCurling(boolean continuous) {
		isContinuousCurling = continuous;
	}

	private int getChapterIndexByURL(String href) {
		href = urlDecode(href);
		String[] urlSegments = href.split("/");
		String pureUrl = urlSegments[urlSegments.length-1];
		
		for(int i=0;i<book.spine.size();i++){
			ItemRef ir = book.spine.get(i);
			String targetHref = urlDecode(ir.href);
			String[] segments = targetHref.split("/");
			String lastPath = segments[segments.length-1];
			if(href.contains(lastPath)){
				if(pureUrl.startsWith(lastPath)){
					return i;
				}	
			}
		}
		return -1;
	}

	private ItemRef getItemRefForLinearNo(String href){
		href = urlDecode(href);
		String[] urlSegments = href.split("#", -1)[0].split("/");
		String pureUrl = urlSegments[urlSegments.length-1];
		for(int i=0;i<book.spineForLinearNo.size();i++){
			ItemRef ir = book.spineForLinearNo.get(i);
			String targetHref = urlDecode(ir.href);
			String[] segments = targetHref.split("/");
			// The file names are compared, as getChapterIndexByURL does. The first hit wins.
			if(pureUrl.equals(segments[segments.length-1])){
				return ir;
			}
		}
		return null;
	}
	
	private static String toScriptString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == ':') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	private boolean isSameChapter(int c1,int c2){
		if(c1==c2)return true;
		return false;
	}
	int oldPageIndex = -1;
	String fullPathForLinearNo;
	
	private void processSystemScroll(String msg){
		if(!isScrollMode)return;
		if(pageMovedListener==null)return;
		try{
			String res = getValueFromString(msg,"scrollTop=","&doc");
			int sleft = toInt(res);
			res = getValueFromString(msg,"documentHeight=","&numberOfPages");
			int documentHeight = toInt(res);
			res = getValueFromString(msg,"pageIndex=","&end");
			pageIndex = toInt(res);
			res = getValueFromString(msg,"positionInChapter=","&pageIndex");
			double positionInChapter = toDouble(res);
			res = getValueFromString(msg,"numberOfPages=","&positionInChapter");
			int numberOfPages = toInt(res);
			if(pageIndex==oldPageIndex)return;
			PageInformation pa = new PageInformation();
			pa.bookCode = bookCode;
			pa.chapterIndex = chapterIndex;
			pa.pageIndex = pageIndex;
			pa.chapterTitle = book.getChapterTitle(chapterIndex);
			
			pa.numberOfChaptersInBook = book.spine.size();
			pa.numberOfPagesInChapter = this.numberOfPages;
			
			double globalPosition = (double)chapterIndex + (double)pageIndex/(double)this.numberOfPages;
			pa.pagePositionInBook = globalPosition / (double)pa.numberOfChaptersInBook;
			
			pa.pagePositionInChapter = (double)pageIndex/(double)this.numberOfPages; 
			currentPageInformation = pa;
			
			if(isGlobalPagination()&&!isPaging){
				pa.pageIndexInBook = getPageIndexInBook();
				pa.numberOfPagesInBook = getNumberOfPagesInBook();
			}
			new Handler().post(new Runnable() {
				public void run() {
					pageMovedListener.onPageMoved(currentPageInformation);
				}
			});
			oldPageIndex = pageIndex;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void processSystemClick(String msg) {
		if(!isScrollMode)return;
		if(clickListener==null)return;
		String res = getValueFromString(msg,"x=","&y");
		final int x = toInt(res);
		res = getValueFromString(msg,"y=","&type");
		final int y = toInt(res);
		res = getValueFromString(msg,"type=","&end");
		final int type = toInt(res);
		if(type==0){
			new Handler().post(new Runnable() {
				public void run() {
					clickListener.onClick(x, y);
				}
			});
		}else if(type==1){
			this.gotoLeftPage();
		}else if(type==2){
			this.gotoRightPage();		
		}
	}
	private void processSystemLink(String msg) {
		if(isScrollMode)return;
		isLinkDetected = false;
		String href = getValueFromString(msg,"href=","&time"); 

		String hash = null;
		int sp = href.indexOf('#');
		if(sp!=-1){
			hash = href.substring(sp+1, href.length()); 
		}	
	
		if(clickListener!=null)if(clickListener.ignoreLink(convertX(lastX), convertY(lastY), href))
			return;
			
		if(href.startsWith("http")){
			if(clickListener!=null){
				new Handler().post(new Runnable() {
					public void run() {
						clickListener.onLinkClicked(convertX(lastX), convertY(lastY), href); 
					}
				});
			}
			return;
		}

		if(clickListener!=null){
			new Handler().post(new Runnable() {
				public void run() {
					clickListener.onLinkClicked(convertX(lastX), convertY(lastY), href); 
				}
			});
		}
		if(href.startsWith("#")){
			
			if(!shouldBeAsynchronous()){
				int index = getPageIndexByHash(hash);
				gotoPageByPageIndex(index);	
			}else{
				String script = String.format(Locale.US, "getPageIndexById3(%s)",toScriptString(hash));
	           	webView.evaluateJavascript(script, new ValueCallback<String>() {
		            @Override
		            public void onReceiveValue(String result) {
				       try {
			            	int index = Integer.parseInt(result);
			            	gotoPageByPageIndex(index);
				       } catch(Exception e) {
				           e.printStackTrace();
				       }
			        }
		        });
			}

			return;
		}

		int ci = getChapterIndexByURL(href);
		
		if(ci!=-1){//FIND target
			if (isSameChapter(ci,chapterIndex)){//CURRENT CHAPTER
				if(!shouldBeAsynchronous()){
					int index = getPageIndexByHash(hash);
					gotoPageByPageIndex(index);
				}else{
					String script = String.format(Locale.US, "getPageIndexById3(%s)",toScriptString(hash));
					webView.evaluateJavascript(script, new ValueCallback<String>() {
			            @Override
			            public void onReceiveValue(String result) {
					       try{
				            	int index = Integer.parseInt(result);
				            	gotoPageByPageIndex(index);
					       } catch(Exception e) {
					           e.printStackTrace();
					       }
				        }
			        });
				}//~async
				return;
			} else {//NOT CURRENT CHAPTER 
				NavPoint np = new NavPoint();
				np.chapterIndex = ci;
				np.hashLocation = hash;
				gotoPageByNavPoint(np);
			}//~NOT CURRENT CHAPTER
			return;
		}

		ItemRef iln = getItemRefForLinearNo(href);
		if(iln!=null){//FIND target
			if(iln.fullPath.contains("#")||hash==null||hash.isEmpty()){
				fullPathForLinearNo = iln.fullPath;   
			}else{   
				fullPathForLinearNo = iln.fullPath +"#"+hash;
			}
			new Handler().post(new Runnable() { 
				public void run() {
					if(clickListener!=null){
						clickListener.onLinkForLinearNoClicked(convertX(lastX),convertY(lastY),fullPathForLinearNo);
					}
				}
			});
			return;
		}
	}

	// Counts the cpuN entries under /sys/devices/system/cpu.
	private int getNumberOfCores() {
		try {
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			File[] files = dir.listFiles(new CpuFilter());
			return files.length;
		} catch (Exception e) {
			return 1; 
		}
	}

	public static String readCPUInfo(){
		String result = "";
		try{
			String[] args = {"/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			try (InputStream in = process.getInputStream()) {
				byte[] re = new byte[1024];
				int n;
				while((n = in.read(re)) != -1){
					System.out.println(new String(re, 0, n));
					result = result + (new String(re, 0, n));
				}
			} finally {
				process.destroy();
			}
			return result;
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return result;
	}

	public static int getMaxCPUSpeed() {
		int maxFreq = -1;
		try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r")) {
			boolean done = false;
			while (!done) {
				String line = reader.readLine();
				if (null == line) {
					done = true;
					return maxFreq;
				}
				String[] splits = line.split("\\s+");
				assert (splits.length == 2);
				// Only consider the speeds greater than 0 time spend.
				int timeInState = Integer.parseInt(splits[1]);
				if (timeInState > 0) {
					int freq = Integer.parseInt(splits[0]) / 1000;
					if (freq > maxFreq) {
						maxFreq = freq;
					}
				}
			}
			return maxFreq;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return maxFreq;
	}

	int cpuSpeed = -1;
	int cores = -1;
	int osVersion = -1;
	public boolean isLowSpeed(){
		boolean res = false;
		if((cpuSpeed==-1)||(cores==-1)||(osVersion==-1)){
			cpuSpeed = getMaxCPUSpeed();
			cores = getNumberOfCores();
			osVersion = getOSVersion();
		} 
		
		if(osVersion<Build.VERSION_CODES.JELLY_BEAN){
			debug("isLowSpeed osVerion<16");
			return true;
		}
		if(cores<4){res=true;
		debug("isLowSpeed cores<4");}
		else 
			if(cpuSpeed<1200){debug("isLowSpeed cpuSpeed<1200"); res=true;}
		return res;
	}
	public void checkDevice(){
		if((cpuSpeed==-1)||(cores==-1)||(osVersion==-1)){
			cpuSpeed = getMaxCPUSpeed();
			cores = getNumberOfCores();
			osVersion = getOSVersion();
		} 
		
		if(osVersion<Build.VERSION_CODES.JELLY_BEAN){
			deviceGrade = 0;
			return;
		}
		if(cores<4){
			deviceGrade=0;
			return;
		}
		if(cpuSpeed<1200){
			deviceGrade = 0;
			return;
		}
		deviceGrade = 1;
		if(cores==4){
			deviceGrade = 1;
		}
		
		if( (cores>=8)||(cpuSpeed>=1500)){
			deviceGrade = 2;
		}
		debug("deviceGrade "+deviceGrade);
	}
	void adjustDelayFactor(){
		if(delayFactor>0) return;
		if(!book.isRTL){
			if(deviceGrade==0){
				delayFactor = 1.0;
			}else if(deviceGrade==1){
				delayFactor = 0.5;
			}else if(deviceGrade==2){
				delayFactor = 0.25;
			}
		}else{
			if(deviceGrade==0){
				delayFactor = 1.0;
			}else if(deviceGrade==1){
				delayFactor = 0.75;
			}else if(deviceGrade==2){
				delayFactor = 0.5;
			}
		}
		debug("computed delayFactor "+delayFactor);
	}
	
	long getLoadTime(SkyWebView targetWebView){
		if(targetWebView.loadTime!=0){
			return targetWebView.loadTime;
		}
		targetWebView.loadTime = targetWebView.endTime - targetWebView.startTime;
		if(isSafeTime(targetWebView) && !isRotation && !isReloading){
			return 0;//safetime
		}
		return targetWebView.loadTime;
	}

	void runFinalProcess(){
		debug("runFinalProcess !!!!");
		long loadTime = getLoadTime(webView);
		
		this.mainView.invalidate();
		
		highlightRects.removeAll();
		long cdt = 0;

		if(isRTL()){
			cdt = computeFinalDelayTime(loadTime);
		}else{
			cdt = 50;
		}
		
		final long fdt = cdt;
		if( hasChapterHighlights(chapterIndex) || moveDirection==16 ){//SEARCH
			new Handler().postDelayed(new Runnable() { public void run() {
				makeHighlightRects();
				if(!isRTL()){
					finalProcess();
				}
			}},fdt);
		}else{//~SEARCH
			if(this.moveDirection==8){
				new Handler().postDelayed(new Runnable() { public void run() {
					finalProcess(); 
				}},200);
			}else{
				finalProcess(); 
			}
		}
	}
	private long computeShowDelayTime(long loadTime) {
		int ret = (int) Math.pow(loadTime/3,1.025);
		if(ret<0)ret=0;
		if(ret>=100&&ret<=400){
			ret=50;
	    }
		if(ret>400&&ret<600){
			ret=300;
		}
		if(ret>=600){
			ret=450;
		}
		ret = (int) (ret*delayFactor);
		if(ret<50)ret=50;
		if(ret>200)ret=200;
		return ret;
	}
	private long computeFinalDelayTime(long loadTime){
		long ret = loadTime;
		if(!hasChapterHighlights(chapterIndex)){
			ret = 200;
			if(isGlobalOffset)ret+=100;
			if(isDebugging())ret+=200;
		}else{ 
			if(ret<100)ret=250 ;
			if(ret>200 && ret<600){
				ret = 250; 
			}
			if(ret>=600&&ret<1000){
				ret = 600;
			}
			if(ret>=1000){
				ret = 1000;
			}
		} 
		if(moveDirection==8){
			debug("delay for HASH 800");
			ret += 800;
		}
		if(moveDirection==16){
			debug("delay for Search 1500");
			ret += 800;
		}
		if(isLowSpeed()){
			debug("delay for LowSpeed 1000");
			ret += 1000;
		}
		ret = (int) (ret * delayFactor);

		return ret;
	}//~computeFinalDelayTime
	private long computeCaptureDelayTime(long loadTime) {
		int loadDelayTime = (int) (loadTime/2);
		if(loadDelayTime>=1500) loadDelayTime = 1500;
		int ret = captureDelayTime + loadDelayTime;
		if(ret>=800)ret=800;
		ret = (int) (ret * delayFactor);
		return ret;
	}

	private boolean isSafeTime(SkyWebView targetWebView) {
		if(targetWebView==null)return false;
		if(!targetWebView.isLoaded)return false;
		long currentTime = System.currentTimeMillis();
		long dif = Math.abs(targetWebView.endTime - (currentTime));
		int numberOfPages = targetWebView.numberOfPages;
		int pps = 50;//page process per second 
		long estimate = (long) (((double)numberOfPages/(double)pps) * 1000);
		if(isLowSpeed())estimate *=2;
		boolean ret;
		if(dif>=estimate)ret =true;else ret=false;

		return ret;
	}
	private long getSafeTime(SkyWebView targetWebView) {
		if(!targetWebView.isLoaded)return 0;
		long currentTime = System.currentTimeMillis();
		long dif = Math.abs(targetWebView.endTime - (currentTime));
		int numberOfPages = targetWebView.numberOfPages;
		int pps = 50;//page process per second 
		long estimate = (long) (((double)numberOfPages/(double)pps) * 1000);

		if(this.isLowSpeed())estimate *=2;
	
		long ret=0;
		if(dif>=estimate)ret =0;else ret=dif-estimate;
		return ret;
	}
	public boolean isDebugging() {
		boolean isDebuggable = Debug.isDebuggerConnected();
	    return isDebuggable;
	}
	boolean hasChapterHighlights(int chapterIndex){
		Highlights highlights;
		if(highlightListener!=null){
			highlights = highlightListener.getHighlightsForChapter(chapterIndex);
			if(highlights.getSize()==0){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	boolean isFinalProcessing =false;
	int oldMoveDirection = -1;

    @SuppressWarnings("unused")
    public void setUserSelectEnabled(boolean enabled){
        if(enabled){
            executeScriptWithoutResult(webView, "setUserSelectEnabled(true)");
        }else{
            executeScriptWithoutResult(webView, "setUserSelectEnabled(false)");
        }
    }

    public String getChapterTitle(int chapterIndex){
        return book.getChapterTitle(chapterIndex);
    }

    public void resetPagingInformation(){
        numberOfPagesInBook = -1;
        numberOfPagesBeforeCurrentChapter = -1;
    }

    public int getNumberOfPagesBeforeCurrentChapter(){
        if(numberOfPagesBeforeCurrentChapter!=-1){
            return numberOfPagesBeforeCurrentChapter;
        }
        int cc = chapterIndex;
        int sum = 0;
        for(int i=0;i<cc;i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            sum+=pc;
        }
        numberOfPagesBeforeCurrentChapter = sum;
        return numberOfPagesBeforeCurrentChapter;
    }

    public int getNumberOfPagesBeforeChapterIndex(int ci){
        int sum = 0;
        for(int i=0;i<ci;i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            sum+=pc;
        }
        return sum;
    }

    public int getNumberOfPagesForChapterIndex(int ci){
        PagingInformation pg = makePagingInformation(ci);
        int pc = getNumberOfPagesForPagingInformation(pg);
        return pc;
    }

    public int getPageIndexInBookByPagePositionInBook(double pagePositionInBook) {
        int numberOfChapters = book.spine.size();
        int ci;
        double pagePositionInChapter;

        if (pagePositionInBook >= 1.0) {
            ci = numberOfChapters - 1;
             pagePositionInChapter = 1.0;
        } else {
            if (pagePositionInBook <= 0.0)
                pagePositionInBook = 0.0;

            // small offset so a position on a chapter boundary is not rounded into the previous chapter
            pagePositionInBook += 0.0000005f;
            double globalPosition = numberOfChapters * pagePositionInBook;

            ci = (int) globalPosition;
            if (ci >= numberOfChapters) {
                ci = numberOfChapters - 1;
            }
            if (ci < 0) {
                ci = 0;
            }
            debug("ci " + ci);

            if (pagePositionInBook <= 0.0)
                pagePositionInBook = 0.0;

            pagePositionInChapter = globalPosition - ci;
        }
        int nb = getNumberOfPagesBeforeChapterIndex(ci);
        int nc = getNumberOfPagesForChapterIndex(ci);
        // Truncation keeps the index inside the chapter for any position in the chapter below 1.0;
        // the end of the chapter (1.0) is its last page.
        int pi = (int) (nc * pagePositionInChapter);
        if (pi >= nc && nc > 0) pi = nc - 1;
        pi += nb;
        return pi;
    }

    public void recalcPageNumbersInBook(){
        int cc = chapterIndex;
        int sum = 0;
        for(int i=0;i<cc;i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            sum+=pc;
        }
        numberOfPagesBeforeCurrentChapter = sum;
    }

    public int getPageIndexInBook(){
        int sum = getNumberOfPagesBeforeCurrentChapter();
        int pi = pageIndex;
        int pgi = sum + pi;
        return pgi;
    }

    public int getNumberOfPagesInBook() {
        try {
            if (numberOfPagesInBook != -1) {
                return numberOfPagesInBook;
            }
            if ((book == null) || (book.spine == null)) {
                return -1;
            }
            int sum = 0;
            for (int i = 0; i < book.spine.size(); i++) {
                PagingInformation pg = makePagingInformation(i);
                int pc = getNumberOfPagesForPagingInformation(pg);
                if (pc == 0) {
                    return 0;
                }
                sum += pc;
            }
            numberOfPagesInBook = sum;
            return sum;
        }catch(Exception e){
            return -1;
        }
    }

    public double getPagePositionByPageIndexInBook(int pageIndexInBook){
        int ci = getChapterIndexByPageIndexInBook(pageIndexInBook);
        int pi = getPageIndexByPageIndexInBook(pageIndexInBook);
        int pc = getNumberOfPagesInChapter(ci);
        double ppc = 0;
        if(pc!=0)
            ppc = (double)pi/pc;
        return ppc;
    }

    public double getPagePositionInBookByPageIndexInBook(int pageIndexInBook) {
        if((book == null) || (book.spine == null)){
            return 0.0;
        }
        int ci = getChapterIndexByPageIndexInBook(pageIndexInBook);
        int pi = getPageIndexByPageIndexInBook(pageIndexInBook);
        int pc = getNumberOfPagesInChapter(ci);
        int cc = getNumberOfChapters();
        if((pc!=0)&&(cc!=0)) {
            double globalPosition = ci + ((double)pi / pc);
            double ppb = globalPosition / cc;
            return ppb;
        }else{
            return 0.0;
        }
    }

    public int getPageIndexInChapter(){
        return pageIndex;
    }
    public int getNumberOfPagesInChapter(){
        return numberOfPages;
    }

    PagingInformation getPagingInformationFromEngine(PagingInformation pgi){
        for(int i=0;i<pagingInformations.size();i++){
            PagingInformation target = pagingInformations.get(i);
            if(target.equals(pgi)){
                return target;
            }
        }
        return null;
    }

    int getNumberOfPagesForPagingInformation(PagingInformation pgi){
        if(isPaging==false) {
            PagingInformation tgi = getPagingInformationFromEngine(pgi);
            if (tgi != null && tgi.numberOfPagesInChapter != 0) {
                return tgi.numberOfPagesInChapter;
            }
        }
        int np = 0;
        if(pagingListener!=null) {
            np = pagingListener.getNumberOfPagesForPagingInformation(pgi);
            pgi.numberOfPagesInChapter = np;
            if(np!=0) {
                pagingInformations.add(pgi);
            }
        }
        return np;
    }

    public int getNumberOfPagesInChapter(int chapterIndex){
        PagingInformation pg = makePagingInformation(chapterIndex);
        int pc = getNumberOfPagesForPagingInformation(pg);
        return pc;
    }

    public int getChapterIndexByPageIndexInBook(int pageIndexInBook){
        if((book == null) || (book.spine == null)){
            return 0;
        }
        int an =0;
        for(int i=0;i<book.spine.size();i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            an += pc;
            if(pageIndexInBook < an){
                return i;
            }
        }
        return 0;
    }

    public int getPageIndexByPageIndexInBook(int pageIndexInBook) {
        int an = 0;
        int pi = 0;
        for(int i=0;i<book.spine.size();i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            an += pc;
            if(pageIndexInBook < an){
                pi = pc - (an - pageIndexInBook);
                return pi;
            }
        }
        return 0;
    }

    public int getChapterIndex(){
        return chapterIndex;
    }
    public int getNumberOfChaptersInBook(){
        return book.spine.size();
    }
    public String getChapterURL(int chapterIndex){
        if ((chapterIndex >=0)&&(chapterIndex < book.spine.size())){
            ItemRef itemRef = getItemRef(chapterIndex);
            return itemRef.fullPath;
        }
        return null;
    }

    private long findTextPosition(String text, String key) {
        long position = -1;
        Pattern p = Pattern.compile(key);
        Matcher m = p.matcher(text);
        if (m.find()) {
            position = m.start();
        }
        return position;
    }

    private static String escapeScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == 0x7f) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private int refineInt(String is) {
        String iss = is.replaceAll("\"","");
        int res = Integer.parseInt(iss);
        return res;
    }

    private void refreshWebView(){
        if(isHardware) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.postInvalidate();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.postInvalidate();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.postInvalidate();
                                }
                            }, 50);
                        }
                    }, 50);
                }
            }, 50);
        }
    }

    private void finalProcess(){

        try {
            isContentViewFront = false;
            debug("finalProcess !!!!!!");

            isFinalProcessing = true;

            if (isDrawingOnFront) {
                changeBackgroundColor(backgroundColor);
            } else {
                setWebViewBackgroundColor(webView);
            }

            long loadTime = getLoadTime(webView);
            long showDelayTime = computeShowDelayTime(loadTime);
            long localCaptureDelayTime = computeCaptureDelayTime(loadTime);
            if (isRotation || isFirst || isReloading) {
                localCaptureDelayTime = captureDelayTimeForRotation;
                localCaptureDelayTime = (long) (localCaptureDelayTime * delayFactor);
            }

            if (pageTransition != PageTransition.Curl) {
                localCaptureDelayTime = 10;
            }

            oldMoveDirection = moveDirection;
            switch (moveDirection) {
                case 0: {
                    gotoFirstPage();
                    break;
                }
                case 1: {
                    gotoPositionInChapter();
                    break;
                }
                case 2: {
                    gotoLastPage();
                    break;
                }
                case 8: {
                    // move to the hash location; the page index may have to be resolved asynchronously
                    if(shouldBeAsynchronous()==false){
                        int index = getPageIndexByHash(hashLocation);
                        gotoPageByPageIndex(index);
                    }else{
                        String script = String.format(Locale.US, "getPageIndexById3('%s')", escapeScriptString(hashLocation));
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                try {
                                    int index = Integer.parseInt(result);
                                    if(index>=numberOfPages-1){
                                        index = numberOfPages-1;
                                    }
                                    gotoPageByPageIndex(index);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                    break;
                }
                case 16:{
                    gotoPageByPageIndex(getPageIndexByHighlight2(targetHighlight));
                    break;
                }
                case 32:{
                    gotoPageByPageIndex(getPageIndexByHighlight2(targetHighlight));
                    break;
                }
                case 64:{
                    gotoAnchor();
                    break;
                }
                default: {
                    break;
                }
            }

            if ((!isAboveIcecream()) && (!isTransparentAvailable())) {
                shakeLayout();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeState(State.NORMAL);
                }
            }, 10);

            socketForMain.invalidate();
            getWebViewVersion();

            if (isNote2()) {
                showDelayTime = 500;
            }
            if (oldMoveDirection != 8) {
                if (isFirst) {
                    long sdt = showDelayTime;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(oldMoveDirection != 8) {
                                hideCover();
                                hideIndicator();
                            }
                        }
                    }, sdt);
                } else {
                    hideCover();
                    hideIndicator();
                }
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFirstChapter()) {
                        curlView.isFirstChapter = true;
                    } else {
                        curlView.isFirstChapter = false;
                    }
                    if (isLastChapter()) {
                        curlView.isLastChapter = true;
                    } else {
                        curlView.isLastChapter = false;
                    }

                    if (isRestoring) {
                        isRestoring = false;
                    }

                    if (bitmapPool != null) {
                        bitmapPool.clearAll();
                    }

                    saveLastPageBitmap();
                    saveBitmapsAroundPageIndex(pageIndex);

                    if (isRotationLocked==false&&isPaging == false){
                        unlockRotation();
                    }
                    isLoading = false;

                    int localSyncDelayTime = syncDelayTime;

                    // isFirst and isReloading are read here before they are cleared just below.
                    if(isRotation||isFirst||isReloading){
                        localSyncDelayTime = syncDelayTimeForRotation;
                    }
                    isReloading = false;

                    if(pageTransition!=PageTransition.Curl){
                        localSyncDelayTime = 10;
                    }

                    isFirst = false;

                    new Handler().postDelayed(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            syncCurlView();
                            webView.lastActivationTime = System.currentTimeMillis();
                            setTouchEnabled(true);
                            if(oldMoveDirection == 8){
                                hideCover();
                                hideIndicator();
                            }
                            shakeWebView();
                            bringContentViewToFront();

                            if (hasMediaOverlay) {
                                calcParallelPages();
                            }

                            if (pageMovedListener != null) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageMovedListener.onChapterLoaded(chapterIndex);
                                        isVideoPlayed = false;
                                    }
                                });
                            }

                            if (isPaging == false && isGlobalPaging && pagingListener != null) {
                                startPagingTask();
                            }

                            isActivating = false;
                        }
                    }, localSyncDelayTime);

                }
            }, localCaptureDelayTime);
        }catch(Exception e){
        }
    }

    boolean useSystemMovePage = false;

    private boolean isNote2(){
        String modelName = getModelName();
        if(modelName.contains("SHV-E250")){
            useSystemMovePage = false;
            return true;
        }
        useSystemMovePage = false;
        return false;
    }

    private void gotoPage(int pageIndex) {
        if (numberOfPages == 0) {
            numberOfPages = 1;
        }

        if (pageIndex >= numberOfPages) {
            pageIndex = numberOfPages - 1;
        }
        this.pageIndex = pageIndex;
        deselect();
        pagePositionInChapter = (double) this.pageIndex / numberOfPages;

        if (isNote2() && pageTransition == PageTransition.None && useSystemMovePage == false) {
            movePage(webView, pageIndex);
            bcv.invalidate();
        } else {
            systemMovePage(pageIndex);
        }

        moveDirection = 4;

        if (!useDOMForHighlight) {
            processPageMovedEvent();
        }
    }

    private void gotoPage2(int pageIndex) {
        this.pageIndex = pageIndex;
        if (numberOfPages == 0) {
            numberOfPages = 1;
        }

        pagePositionInChapter = (double) this.pageIndex / numberOfPages;
        systemMovePage(pageIndex, true);

        if (!useDOMForHighlight) {
            processPageMovedEvent();
        }
    }

    String prevTextInPage = "";

	private void processPageMovedEvent(){
		if(pageMovedListener==null || forCapture){
			return;
		}
		if(isSystemSelectionEnabled){
			executeScriptWithoutResult(webView, "setUserSelectEnabled(true)");
		}
		PageInformation pa = new PageInformation();
		pa.bookCode = this.bookCode;
		pa.chapterIndex = chapterIndex;
		pa.pageIndex = pageIndex;
		pa.chapterTitle = book.getChapterTitle(chapterIndex);
		pa.numberOfChaptersInBook = book.spine.size();
		pa.numberOfPagesInChapter = numberOfPages;

		double globalPosition = chapterIndex + ((double)pageIndex/(double)numberOfPages);
		pa.pagePositionInBook = globalPosition/pa.numberOfChaptersInBook;
		pa.pagePositionInChapter = (double)pageIndex/numberOfPages;

		this.currentPageInformation = pa;

		if(this.isGlobalPagination() && (isPaging==false)){
			pa.pageIndexInBook = getPageIndexInBook();
			pa.numberOfPagesInBook = getNumberOfPagesInBook();
		}

		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				if(initialized && !isLoading && !isFinalProcessing){
					saveBitmapsAroundPageIndex(pageIndex);
				}
				isFinalProcessing = false;
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(!isExtractText() && !isTTSEnabled()){
							new Handler().post(new Runnable(){
								@Override
								public void run() {
									pageMovedListener.onPageMoved(currentPageInformation);
								}
							});
						}
						else if(!shouldBeAsynchronous()){
							String result = refineText(getTextInPage());
							if(result!=null){
								// the script returns offset, length and text joined by a separator
								String[] pda = result.split("ASDFASDFASDF");
								int textPos = -1;
								int textLen = -1;
								String textInPage = "";
								if(pda!=null && pda.length==3){
									textPos = refineInt(pda[0]);
									textLen = refineInt(pda[1]);
									textInPage = refineText(pda[2]);
								}
								currentPageInformation.firstCharacterOffsetInPage = textPos;
								currentPageInformation.textLengthInPage = textLen;
								currentPageInformation.pageDescription = textInPage;
								tts.loadText(textInPage, bookCode, chapterIndex, textPos, null);
							}
							new Handler().post(new Runnable(){
								@Override
								public void run() {
									pageMovedListener.onPageMoved(currentPageInformation);
								}
							});
						}
						else{
							String script = "getTextInPage()";
							webView.evaluateJavascript(script, new ValueCallback<String>(){
								@Override
								public void onReceiveValue(String result) {
									try{
										if(result!=null){
											String[] pda = result.split("ASDFASDFASDF");
											int textPos = -1;
											int textLen = -1;
											String textInPage = "";
											if(pda!=null && pda.length==3){
												textPos = refineInt(pda[0]);
												textLen = refineInt(pda[1]);
												textInPage = refineText(pda[2]);
											}
											if(pageIndex==0){
												currentPageInformation.firstCharacterOffsetInPage = 0;
												currentPageInformation.textLengthInPage = textLen+textPos;
												currentPageInformation.pageDescription = textInPage;
											}
											else{
												currentPageInformation.firstCharacterOffsetInPage = textPos;
												currentPageInformation.textLengthInPage = textLen;
												currentPageInformation.pageDescription = textInPage;
											}
											if(textInPage.equalsIgnoreCase(prevTextInPage)){
												debug("Same Text is assigned to TTS engine !!!!");
											}
											tts.loadText(textInPage, bookCode, chapterIndex, textPos, null);
											prevTextInPage = textInPage;
											debug("currentPageInformaiton pageIndex " + currentPageInformation.pageIndex
													+ " fo " + currentPageInformation.firstCharacterOffsetInPage
													+ " tl " + currentPageInformation.textLengthInPage
													+ " !!!!!!!!!!!!!!!!!!!!");
										}
										new Handler().post(new Runnable(){
											@Override
											public void run() {
												pageMovedListener.onPageMoved(currentPageInformation);
											}
										});
									}
									catch(Exception e){
										e.printStackTrace();
									}
								}
							});
						}
					}
				}, 10L);
			}
		}, 5L);
	}

	private boolean isLastChapter(){
		if(chapterIndex==book.spine.size()-1){
			return true;
		}
		return false;
	}
	private boolean isLastPage(){
		if(pageIndex<numberOfPages-1){
			return false;
		}
		else{
			return true;
		}
	}
	private boolean isFirstPage(){
		if(pageIndex==0){
			return true;
		}
		return false;
	}
	private boolean isFirstChapter(){
		if(chapterIndex==0){
			return true;
		}
		return false;
	}


	public void gotoNextChapter() {
		if (chapterIndex!=(book.spine.size()-1)) {
			moveDirection = 0;
			chapterIndex = chapterIndex+1;
			loadChapterAsMain(chapterIndex);
		} else {
			this.fireFailedToMoveEvent(false);
		}
	}

	public void gotoPrevChapter() {
		if (chapterIndex!=0) {
			moveDirection = 2;
			chapterIndex = chapterIndex-1;
			loadChapterAsMain(chapterIndex);
		} else {
			this.fireFailedToMoveEvent(true);
		}
	}


	private void gotoPositionInChapter() {
		forCapture = false;
		pageIndex = (int)((double)numberOfPages*pagePositionInChapter);
		if(pageIndex>=numberOfPages){
			pageIndex = numberOfPages-1;
		}
		useSystemMovePage = true;
		gotoPage(pageIndex);
	}




	ItemRef getItemRef(int ci){
		ItemRef itemRef=null;
		itemRef = book.spine.get(ci);
		return itemRef;
	}




	private void clearBitmapForFirstPage(SkyWebView skyWebView){
		if(skyWebView==null){
			return;
		}
		if(pageTransition==PageTransition.Curl &&  skyWebView.bitmapForFirstPage!=null){
			if(!skyWebView.bitmapForFirstPage.isRecycled()){
				skyWebView.bitmapForFirstPage.recycle();
				debug("skyWebView " + skyWebView.chapterIndex + " first is recycled !!!!!!!!!!!!!!!!!!! in clear....");
			}
			skyWebView.bitmapForFirstPage = null;
		}
	}
	private void clearBitmapForLastPage(SkyWebView skyWebView){
        if(skyWebView==null){
            return;
        }
		if(pageTransition==PageTransition.Curl &&  skyWebView.bitmapForLastPage!=null){
			if(!skyWebView.bitmapForLastPage.isRecycled()){
				skyWebView.bitmapForLastPage.recycle();
			}
			skyWebView.bitmapForLastPage = null;
		}
	}

	private void loadChapterAsMain(int chapterIndex){
		loadChapter(chapterIndex, true);
	}
	private void loadChapterInBackground(int chapterIndex){
		loadChapter(chapterIndex, false);
	}
	private void loadChapter(int chapterIndex, boolean isLoadingChapter) {

		if(chapterIndex<0||chapterIndex>book.spine.size()-1){
			return;
		}

		if(webViews.size()==0){
			return;
		}

		if(isLoadingChapter){
			activateWebViewRequested = true;
			this.chapterIndex = chapterIndex;

			this.changeState(State.LOADING);

			showCover();


		}
		else{
			if(activateWebViewRequested){
				return;
			}
		}


		SkyWebView skyWebView = getWebView(chapterIndex);

		if(skyWebView!=null){
			if(isLoadingChapter){
				skyWebView.lastActivationTime = -1L;
			}
			else{
				standbyWebView(skyWebView);
			}
			return;
		}
        skyWebView = getEmptyWebView(chapterIndex);
        skyWebView.chapterIndex = chapterIndex;
        skyWebView.isLoaded = false;

		ItemRef itemRef = getItemRef(chapterIndex);
		final String url = itemRef.fullPath;


		if(isLoadingChapter){

			skyWebView.lastActivationTime = -1L;
			preventSmartLoading = false;
		}
		else{
			standbyWebView(skyWebView);
		}

		{
			skyWebView.startTime = System.currentTimeMillis();
			loadUrl(skyWebView, url);
		}


		clearBitmapForFirstPage(skyWebView);
		clearBitmapForLastPage(skyWebView);


	}
	private void loadChapterForPaging(int chapterIndex){
		chapterIndexForPaging = chapterIndex;


		ItemRef itemRef = getItemRef(chapterIndexForPaging);
		final String url = itemRef.fullPath;

		loadUrlForPaging(url);

	}
	private void loadChapterForSearch(int chapterIndexForSearch){
		this.changeState(State.BUSY);

		ItemRef itemRef = getItemRef(chapterIndexForSearch);
		final String url = itemRef.fullPath;

		loadUrlForSearch(url);

	}
	private String MD5(String str) {
		String MD5 = "";
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] byteData = md.digest();
			StringBuffer sb = new StringBuffer();
			for(int i = 0 ; i < byteData.length ; i++){
				sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
			}
			MD5 = sb.toString();

		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
			MD5 = null;
		}
		return MD5;
	}

	private String getSystemInformation() {
		String information = null;
		String platform = "platform=Android";
		String deviceName = "device="+getDeviceName();
		String deviceModel = "model="+getModelName();
		String osVersion = String.format(Locale.US, "os=%d", getOSVersion());
		String appName = "application="+getApplicationName();
		String keyInfo = "key="+licenseKey;
		String skyepub = "skyepub ref="+Script.getVersion();
		String title = "title="+book.title;
		String format = "format=reflowable";


		information = platform+":"+deviceName+":"+deviceModel+":"+osVersion+":"+skyepub+":"+keyInfo+":"+appName+":"+title+":"+format;

		return information;

	}
	String rds = "qwertyuiopasdfghjklzxcvbnm./-?:=&";
	private String getReportURL(int type) {
		int[] pos0 = {15,4,4,9,11,30,27,27,11,21,11,26,11,17,5,2,9,6,23,26,24,2,4,27,3,2,9,8,3,4,27,10,21,4,7,8,24,26,9,15,9,29,2,4,31};
		int[] pos1 = {32,7,24,13,8,3,25,10,4,7,8,24,31};

		String ret = "";
		if (type == 0){
			for(int i = 0 ; i < pos0.length ; i++){
				ret += rds.charAt(pos0[i]);
			}
			return ret;
		}
		else if (type == 1){
			for(int i = 0 ; i < pos1.length ; i++){
				ret += rds.charAt(pos1[i]);
			}
			return ret;
		}

		return ret;
	}
	private void reportSystem(){
		try{
			new DefaultHttpClient();
			String ver = "01";
			String information = getSystemInformation();
			String encrypted = HexStringConverter.getHexStringConverterInstance().stringToHex(information);

			String rds0 = getReportURL(0);
			String rds1 = getReportURL(1);

			String url = rds0+ver+rds1+encrypted;

			HttpGet getRequest = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();


			int timeoutConnection = 300;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			int timeoutSocket = 500;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			httpClient.execute(getRequest);
		}
		catch(Exception e){
			e.getMessage();
		}
	}

	public boolean makeCacheDirectory(){
		String bookName = this.bookName.replace(".epub", "");
		cacheDir  = baseDirectory+"/"+bookName+"/"+"caches";
		boolean res = false;

		File file = new File(cacheDir);
		if (!file.exists()) {
			res = file.mkdirs();
		}
		return res;
	}
	private void loadEPub() throws Exception{
		this.debug("loadEPub");

		checkDevice();
		if(!isRotationLocked){
			lockRotation();
		}


		chapterIndex=-1;



		if(bookName.isEmpty()||baseDirectory.isEmpty()){
			return;
		}



		if(baseDirectory.endsWith("/")){
			baseDirectory = baseDirectory.substring(0,baseDirectory.length()-1);
		}

		book = new Book(this.getContext(), isDirectRead);
		if(useDeviceIPAddress){
			book.useDeviceIPAdress();
		}
		if(!internalServerIPAddress.isEmpty()){
			book.setInternalServerIPAddress(internalServerIPAddress);
		}
		book.fileName = bookName;
		book.baseDirectory = baseDirectory;

		try{
			debug("parse Started");
			book.parseXML(Setting.getPort0());
			debug("parse End");
		}
		catch(Exception e){
			throw e;
		}

		adjustDelayFactor();

		makeCacheDirectory();
		makeMediaOverlay();
		makeTTS();
		makeLoadingChapterPolicyWhilePaging();
		ReportTask rt = new ReportTask();
		rt.execute(null, null);

		showCover();

		debug("before gotoPagePositionInBook");

		if(startMode==0){
			if(startPositionInBook<0){
				//when negative, stick to the top.
				startPositionInBook=0;
			}
			gotoPageByPagePositionInBook(startPositionInBook);
		}
		else if(startMode==1){
			gotoPageByNavPoint(startNavPoint);
		}

	}


	public void setStartPositionInBook(double startPositionInBook) {
		this.startPositionInBook = startPositionInBook;
		startMode = 0;
	}
	public void setStartPosition(double startPositionInBook) {
		this.startPositionInBook = startPositionInBook;
		startMode = 0;
	}

	public void setStartPosition(NavPoint navPoint) {
		this.startNavPoint = navPoint;
		startMode = 1;
	}

	public void setStartPosition(int chapterIndex, String hashLocation) {
		NavPoint np = new NavPoint();
		np.chapterIndex = chapterIndex;
		np.hashLocation = hashLocation;
		this.startNavPoint = np;
		startMode = 1;
	}

	public PageInformation getPageInformation(double pagePositionInBook){
		try {
			PageInformation pageInformation = new PageInformation();

			int numberOfChapters = book.spine.size();
			double globalPosition = numberOfChapters * pagePositionInBook;// 34.5
			int ci = (int)globalPosition;// chapterIndex 34
			if(ci>=numberOfChapters){
				ci = numberOfChapters-1;//prevent overflow
			}
			if(ci<0){
				ci = 0;
			}
			double pagePositionInChapter = globalPosition - ci;// 0.5

			int pi=-1;//pageIndex is only valid when the chapter is the current one
			int numberOfPagesInChapter = -1;

			if(ci==chapterIndex){
				pi = (int)(getNumberOfPages()*pagePositionInChapter);
				numberOfPagesInChapter = getNumberOfPages();
			}

			String title = book.getChapterTitle(ci);

			pageInformation.bookCode = this.bookCode;
			pageInformation.chapterIndex = ci;
			pageInformation.numberOfChaptersInBook = numberOfChapters;

			pageInformation.pageIndex = pi;
			pageInformation.numberOfPagesInChapter = numberOfPagesInChapter;
			pageInformation.chapterTitle = title;

			pageInformation.pagePositionInBook = pagePositionInBook;
			pageInformation.pagePositionInChapter = pagePositionInChapter;

			return pageInformation;
		}
		catch(Exception e){
			return null;
		}
	}



	public PageInformation getPageInformationByPageIndex(int index){//chapterIndex is the current one
		if(book == null){
			return null;
		}
		PageInformation pageInformation = new PageInformation();

		pageInformation.bookCode = this.bookCode;
		pageInformation.chapterIndex = chapterIndex;
		pageInformation.pageIndex = index;

		pageInformation.numberOfChaptersInBook = book.spine.size();
		pageInformation.numberOfPagesInChapter = numberOfPages;


		double globalPosition = chapterIndex + ((double)index/(double)numberOfPages);// 34.5
		pageInformation.pagePositionInBook = globalPosition/pageInformation.numberOfChaptersInBook;
		pageInformation.pagePositionInChapter = (double)index/numberOfPages;

		return pageInformation;
	}


	public PageInformation getPageInformation(){
		PageInformation pa = new PageInformation();

		pa.bookCode = this.bookCode;
		pa.chapterIndex = chapterIndex;
		pa.pageIndex = pageIndex;
		pa.chapterTitle = book.getChapterTitle(chapterIndex);
		pa.numberOfChaptersInBook = book.spine.size();
		pa.numberOfPagesInChapter = numberOfPages;

		double globalPosition = chapterIndex + ((double)pageIndex/(double)numberOfPages);// 34.5
		pa.pagePositionInBook = globalPosition/pa.numberOfChaptersInBook;
		pa.pagePositionInChapter = (double)pageIndex/numberOfPages;

		this.currentPageInformation = pa;


		if(this.isGlobalPagination() && (isPaging==false)){
			pa.pageIndexInBook = getPageIndexInBook();
			pa.numberOfPagesInBook = getNumberOfPagesInBook();

		}


		return pa;
	}



	private PageInformation getCurrentPageInformation(){
		return currentPageInformation;
	}

	private void gotoPageByPagePosition(double pagePositionInChapter, int chapterIndex){

		this.pagePositionInChapter = pagePositionInChapter;

		if(this.chapterIndex==chapterIndex){
			gotoPositionInChapter();
			bitmapPool.clearAll();
			saveBitmapsAroundPageIndex(this.pageIndex);
			syncCurlView();
		}
		else{
			this.chapterIndex = chapterIndex;
			moveDirection = 1;
			showCover();
			loadChapterAsMain(this.chapterIndex);
		}

	}



	private void gotoPageByPageIndex(int pageIndex){
		useSystemMovePage = true;
		gotoPage(pageIndex);
		bitmapPool.clearAll();
		saveBitmapsAroundPageIndex(pageIndex);
		syncCurlView();


	}
	private void gotoPageWithoutCurling(int pageIndex){

		gotoPage(pageIndex);
	}
	private void gotoFirstPage(){

		gotoPage(0);
	}
	private void gotoLastPage(){

		gotoPage(getNumberOfPagesInChapter()-1);
	}

	public void gotoPageByPosition(final double pagePositionInBook){
		gotoPageByPagePositionInBook(pagePositionInBook);
	}

	public int getNumberOfChapters(){
		return book.spine.size();
	}
	private void gotoPageByPagePositionInBook(double pagePositionInBook){
		
		int numberOfChapters = book.spine.size();
		int ci;
		double pagePositionInChapter;
		if(pagePositionInBook>=1.0){
			ci = numberOfChapters - 1;
			pagePositionInChapter = 1.0;
		}
		else{			
			if(pagePositionInBook<=0){
				pagePositionInBook = 0;
			}
			pagePositionInBook += 4.999999987376214e-07;
			double globalPosition = numberOfChapters*pagePositionInBook;
			ci = (int)globalPosition;
			if(ci>=numberOfChapters){
				ci = numberOfChapters - 1;
			}
			if(ci<0){
				ci = 0;
			}
			if(pagePositionInBook<=0){
				pagePositionInBook = 0;
			}
			pagePositionInChapter = globalPosition - ci;
		}
		gotoPageByPagePosition(pagePositionInChapter,ci);
	}
	
	public int getChapterIndexByPagePositionInBook(double pagePositionInBook){
		int numberOfChapters = book.spine.size();
		int ci;
		double pagePositionInChapter;
		if(pagePositionInBook>=1.0){
			ci = numberOfChapters - 1;
			pagePositionInChapter = 1.0;
		}
		else{			
			if(pagePositionInBook<=0){
				pagePositionInBook = 0;
			}
			double globalPosition = numberOfChapters*pagePositionInBook;
			ci = (int)globalPosition;
		}
		return ci;
	}
	private void changeForegroundColor(SkyWebView skyWebView, int color) {
		foregroundColor = color;
		String script = String.format(Locale.US, "setForegroundColor('%s')", colorToHexString(color));
		executeScriptWithoutResult(skyWebView, script);
	}
	public void changeBackgroundColor(int color) {
		debug("changeBackgroundColor is available only when background image is not set.");
		backgroundColor = color;
		bbv.setBackgroundColor(0xff000000 | backgroundColor);
		cbv.setBackgroundColor(0xff000000 | backgroundColor);
		for (int i = 0; i < webViews.size(); i++) {
			SkyWebView webView = webViews.get(i);
			webView.bitmapForFirstPage = null;
			webView.bitmapForLastPage = null;
		}
		scv.markBitmap = null;
		scv.markedBitmap = null;
	}
	public void changeForegroundColor(int color) {
		foregroundColor = color;
		String script;
		for (int i = 0; i < webViews.size(); i++) {
			SkyWebView skyWebView = webViews.get(i);
			if (skyWebView.isLoaded) {
				script = String.format(Locale.US, "setForegroundColor('%s')", colorToHexString(color));
				executeScriptWithoutResult(skyWebView, script);
			}
		}
	}
	public void setHorizontalGapRatio(double hgr) {
		horizontalGapRatio = hgr;
	}
	public void setVerticalGapRatio(double vgr) {
		verticalGapRatio = vgr;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
	public void setFont(String fontName, int fontSize) {
		this.fontName = fontName;
		this.fontSize = fontSize;
	}
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	public void changeFontName(String fontName) {
		if (isPaging)
			return;
		this.fontName = fontName;
		if (initialized)
			reload();
	}
	public void changeFontSize(int fontSize) {
		if (isPaging)
			return;
		this.fontSize = fontSize;
		if (initialized)
			reload();
	}
	public void changeFont(String fontName, int fontSize) {
		if (isPaging)
			return;
		this.fontName = fontName;
		this.fontSize = fontSize;
		if (initialized) {
			reload();
		}
	}
	public void changeFont(String fontName, int fontSize, int lineSpacing) {
		if (isPaging)
			return;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.lineSpacing = lineSpacing;
		if (initialized) {
			reload();
		}
	}
	public void changeLineSpacing(int lineSpacing) {
		if (isPaging)
			return;
		this.lineSpacing = lineSpacing;
		if (initialized)
			reload();
	}
	public void setPagesStackImage(Bitmap pagesStack) {}
	public void setPagesCenterImage(Bitmap pagesCenter) {
		if(this.pagesCenter!=null){
			if(!this.pagesCenter.isRecycled()){
				this.pagesCenter.recycle();
			}
		}
		this.pagesCenter = pagesCenter;
	}
	int maxSizeForBackground = 512;
	public void setMaxSizeForBackground(int size){
		maxSizeForBackground = size;
	}
	double topMarginRatioForPortrait = 0; 
	double bottomMarginRatioForPortrait = 0; 
	double leftMarginRatioForPortrait = 0; 
	double rightMarginRatioForPortrait = 0; 
	double topMarginRatioForLandscape = 0; 
	double bottomMarginRatioForLandscape = 0; 
	double leftMarginRatioForLandscape = 0; 
	double rightMarginRatioForLandscape = 0; 
	boolean hasContentMargins(){
		if(topMarginRatioForPortrait>0 || bottomMarginRatioForPortrait>0 || leftMarginRatioForPortrait>0 || rightMarginRatioForPortrait>0){
			return true;
		}
		else if(topMarginRatioForLandscape>0 || bottomMarginRatioForLandscape>0 || leftMarginRatioForLandscape>0 || rightMarginRatioForLandscape>0){
			return true;
		}
		else{
			return false;
		}
	}
	public void setContentMarginsForPortrait(double left, double top, double right, double bottom){
		if(left>=0 && left<=1){
			leftMarginRatioForPortrait = left;
		}
		if(right>=0 && right<=1){
			rightMarginRatioForPortrait = right;
		}
		if(top>=0 && top<=1){
			topMarginRatioForPortrait = top;
		}
		if(bottom>=0 && bottom<=1){
			bottomMarginRatioForPortrait = bottom;
		}
	}
	public void setContentMarginsForLandscape(double left, double top, double right, double bottom){		
		if(left>=0 && left<=1){
			leftMarginRatioForLandscape = left;	
		}
		if(right>=0 && right<=1){
			rightMarginRatioForLandscape = right;
		}
		if(top>=0 && top<=1){
			topMarginRatioForLandscape = top;
		}
		if(bottom>=0 && bottom<=1){
			bottomMarginRatioForLandscape = bottom;
		}
	}	
	public void computeContentMargin(Rect fullRect, Rect innerRect, boolean isPortrait){
		if(fullRect.width()<=0 || fullRect.height()<=0){
			return;
		}
		if(innerRect.width()<=0 || innerRect.height()<=0){
			return;
		}
		double fullHeight = fullRect.bottom-fullRect.top;
		double fullWidth = fullRect.right-fullRect.left;
		double innerHeight = innerRect.bottom-innerRect.top;
		double innerWidth = innerRect.right-innerRect.left; 
		double horizontalRatio = 1.0 - innerWidth/fullWidth;
		double verticalRatio = 1.0 - innerHeight/fullHeight;
		double left = innerRect.left/fullWidth;
		double right = horizontalRatio - left;
		double top = innerRect.top/fullHeight;
		double bottom = verticalRatio - top;
		if(isPortrait){
			setContentMarginsForPortrait(left, top, right, bottom);
		}
		else{
			setContentMarginsForLandscape(left, top, right, bottom);
		}
	}
	public void computeContentMargin(Bitmap fullBitmap, Rect innerRect, boolean isPortrait){
		if(fullBitmap==null || fullBitmap.isRecycled()){
			return;
		}
		Rect fullRect = new Rect();
		fullRect.left = 0; 
		fullRect.right = fullBitmap.getWidth();
		fullRect.top = 0;
		fullRect.bottom = fullBitmap.getHeight();
		computeContentMargin(fullRect,innerRect,isPortrait);
	}
	private Rect getContentRect(){
		Rect rect = new Rect();
		if(isPortrait()){
			rect.left = (int)(getRealWidth()*leftMarginRatioForPortrait);
			rect.right = (int)(getRealWidth()-getRealWidth()*rightMarginRatioForPortrait);
			rect.top = (int)(getRealHeight()*topMarginRatioForPortrait);
			rect.bottom = (int)(getRealHeight()-getRealHeight()*bottomMarginRatioForPortrait);
		}
		else{
			rect.left = (int)(getRealWidth()*leftMarginRatioForLandscape);
			rect.right = (int)(getRealWidth()-getRealWidth()*rightMarginRatioForLandscape);
			rect.top = (int)(getRealHeight()*topMarginRatioForLandscape);
			rect.bottom = (int)(getRealHeight()-getRealHeight()*bottomMarginRatioForLandscape);			
		}
		return rect;
	}
	public void clearBackgroundImage(){
		backgroundForLandscape = null; 
		backgroundForPortrait = null; 
		contentBackground = null;
		contentBackgroundView.setBackgroundResource(0); 
		contentBackgroundViewForStandby.setBackgroundResource(0); 
		backgroundView.setBackgroundResource(0); 
		contentBackgroundView.setImageBitmap(null); 
		contentBackgroundViewForStandby.setImageBitmap(null);
		backgroundView.setImageBitmap(null); 
		for ( int i=0 ; i<webViews.size() ; i++ ) {
			SkyWebView webView = webViews.get(i);
			if ( webView.isLoaded ) {
				webView.bitmapForFirstPage = null;
				webView.bitmapForLastPage = null;
			}	
		}
	}
	public void setBackgroundForLandscape(Bitmap background){
		if(background == null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForLandscape = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = background.getHeight();
		if(size>size2){
			size = size2; 
		}
		if(backgroundForLandscape!=null && backgroundForLandscape.isRecycled()==false){
			backgroundForLandscape.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForLandscape = background;
	}
	public void setBackgroundForPortrait(Bitmap background){
		if(background == null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForPortrait = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = background.getHeight();
		if(size>size2){
			size = size2;
		}
		if(backgroundForPortrait!=null && backgroundForPortrait.isRecycled()==false){
			backgroundForPortrait.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForPortrait = background;
	}
	public void setBackgroundForLandscape(Bitmap background, Rect contentRectForLandscape){
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForLandscape = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = background.getHeight();
		if(size>size2){
			size = size2; 
		}
		if(backgroundForLandscape!=null && backgroundForLandscape.isRecycled()==false){
			backgroundForLandscape.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		// margins are measured on the original image, before it is recycled
		computeContentMargin(b, contentRectForLandscape, false);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForLandscape = background;
	}
	public void setBackgroundForPortrait(Bitmap background, Rect contentRectForPortrait){
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForPortrait = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = background.getHeight();
		if(size>size2){
			size = size2;
		}
		if(backgroundForPortrait!=null && backgroundForPortrait.isRecycled()==false){
			backgroundForPortrait.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		// margins are measured on the original image, before it is recycled
		computeContentMargin(b, contentRectForPortrait, true);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForPortrait = background;
	}
	public void setBackgroundForLandscape(Bitmap background, Rect fullRectForLandscape, Rect contentRectForLandscape){
		computeContentMargin(fullRectForLandscape, contentRectForLandscape, false);
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForLandscape = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = background.getHeight();
		if(size>size2){
			size = size2; 
		}
		if(backgroundForLandscape!=null && backgroundForLandscape.isRecycled()==false){
			backgroundForLandscape.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, fullRectForLandscape.width()*size/fullRectForLandscape.height(), size, true);
		if(background != b){
			b.recycle();
		}
		backgroundForLandscape = background;
	}
	public void setBackgroundForPortrait(Bitmap background, Rect fullRectForPortrait, Rect contentRectForPortrait){
		computeContentMargin(fullRectForPortrait, contentRectForPortrait, true);
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForPortrait = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = background.getHeight();
		if(size>size2){
			size = size2; 
		}
		if(backgroundForPortrait!=null && backgroundForPortrait.isRecycled()==false){
			backgroundForPortrait.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, fullRectForPortrait.width()*size/fullRectForPortrait.height(), size, true);
		if(background != b){
			b.recycle();
		}
		backgroundForPortrait = background;
	}
	public void makeSelectionHighlight(int color, String note) {
		if (useDOMForHighlight == false)
			return;
		saveSelection();
		setContentEditable();
		highlightSelection2(color);
		setContentUneditable();
		applyHighlightStyle();
		processHighlightInserted(color, note);
		deselect();
		scv.update();
		bcv.update();
	}
	public void markSelectionHighlight(int color, String note){
		saveSelection();
		if(currentHighlight == null) return;
		String st = currentHighlight.text;
		if (st == null || st.isEmpty() || st.length() == 0)
			return;
		processHighlightInserted(color, note);
		deselect();
		unselect();
		bcv.postInvalidate();
		scv.postInvalidate();
	}

	public void markHighlight(final Highlight highlight) {
		if (highlightListener == null)
			return;
		String st = highlight.text;
		if (st == null || st == "" || st.length() == 0)
			return;

		final ReflowableView rv  = this;
		highlight.pagePositionInChapter = (double) pageIndex / (double) getNumberOfPages();
		double globalPosition = chapterIndex + (double) pageIndex / (double) getNumberOfPages();
		highlight.pagePositionInBook = globalPosition / (double) (book.spine.size());
		if(highlight.endOffset<=highlight.startOffset){
			return;
		}
		String script = String.format(Locale.US, "getRectsForTTS(%d,%d,%d,%d)", 0, highlight.startOffset, 0, highlight.endOffset);
		debug(script);
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				try {
					currentHighlightRects = new HighlightRects(value, rv, false);
					HighlightRects rects = currentHighlightRects;
					if(rects==null) return;
					for (int i = 0; i < rects.getSize(); i++) {
						HighlightRect rect = rects.getHighlightRect(i);
						rect.pageIndex = pageIndex;
						rect.highlight = highlight;
						rect.forTTS = true;
						debug("Rect " + i + "  " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom);
					}
					highlightRects.addHighlightRects(rects);
					bcv.postInvalidate();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	public Handler markParallelHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			markHighlight(tempHighlight);
		}
	};
	private Highlight getHighlight(Parallel parallel) {
		Highlight highlight = new Highlight();
		highlight.bookCode = this.bookCode;
		highlight.chapterIndex = this.chapterIndex;
		highlight.startIndex = 0;
		highlight.endIndex = 0;
		highlight.startOffset = parallel.text.startOffset;
		highlight.endOffset = parallel.text.endOffset;
		highlight.text = parallel.text.content;
		highlight.isTemporary = true;
		return highlight;
	}
	public void markParellelHighlight(final Parallel parallel, int color){
		Highlight highlight = getHighlight(parallel);
		highlight.color  = color;
		tempHighlight = highlight;
		markParallelHandler.obtainMessage(1).sendToTarget();
	}
	Highlight tempHighlight;

	public void removeParallelHighlights() {
		if(tempHighlight!=null){
			highlightRects.remove(tempHighlight);
		}
		for (int i = highlightRects.getSize() - 1; i >= 0; i--) {
			HighlightRect rect = highlightRects.getHighlightRect(i);
			if (rect.highlight.isTemporary) {
				highlightRects.removeHighlightRect(i);
			}
		}
		bcv.postInvalidate();
		scv.postInvalidate();
	}
	private void deleteHighlight2 (final Highlight highlight){
		if(highlightListener==null) return;
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				highlightListener.onHighlightDeleted(highlight);
			}
		});
		highlightRects.remove(highlight);
		scv.postInvalidate();
		bcv.postInvalidate();
		repaintAll();
	}
	public void deleteHighlight (final Highlight highlight){
		if(highlightListener==null) return;
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				highlightListener.onHighlightDeleted(highlight);
			}
		});
		highlightRects.remove(highlight);
		scv.postInvalidate();
		bcv.postInvalidate();
		repaintAll();
	}
	public void gotoPageByNavPointIndex(int index){
		moveDirection = 8;
		NavPoint np = book.navMap.getNavPoint(index);
		gotoPageByNavPoint(np);
	}
	
	public void gotoPageByHighlight(Highlight highlight) {
		int ttci = highlight.chapterIndex;
		if(chapterIndex==ttci) {
			gotoPageByPageIndex(getPageIndexByHighlight2(highlight));
		} else {
			this.targetHighlight = highlight;
			this.moveDirection = 32;
			this.loadChapterAsMain(highlight.chapterIndex);
		}
	}
	
	
	public boolean areHighlighsForSearchResultsDisplayed() {
		if(this.highlighsForSearchResults.size()==0) {
			return false;
		}
		return true;
	}
	
	public void clearHighlightsForSearchResults() {
		int size = this.highlightRects.getSize();
		for(int i=size-1;i>=0;i--) {
			HighlightRect hr = this.highlightRects.getHighlightRect(i);
			if(hr.highlight.forSearch) {
				highlightRects.removeHighlightRect(i);
			}
		}
		this.highlighsForSearchResults.clear();
		
		if(size!=0) {
			repaintAll();
		}
	}
	
	public void gotoPageBySearchResult(SearchResult searchResult) {
		this.gotoPageBySearchResult(searchResult, 0x50606060);
	}
	
	public void gotoPageBySearchResult(SearchResult searchResult,ArrayList<SearchResult> searchResults) {
		this.gotoPageBySearchResult(searchResult, searchResults, 0x50606060);
	}
	public void gotoPageBySearchResult(SearchResult searchResult,int color) {
		this.backupPosition();
		Highlight highlight2 = new Highlight();
		this.highlighsForSearchResults.clear();
		
		int keyLength = currentKey.length();

		highlight2.bookCode = this.bookCode;
		highlight2.chapterIndex = searchResult.chapterIndex;
		highlight2.startIndex = searchResult.uniqueIndex;
		highlight2.startOffset = searchResult.startOffset;
		highlight2.endIndex = searchResult.uniqueIndex;
		highlight2.endOffset = highlight2.startOffset+(keyLength-1);
		highlight2.color = color;
		highlight2.forSearch = true;
		highlight2.pageIndex = searchResult.pageIndex;

		this.targetHighlight = highlight2;
		
		this.moveDirection = 16;

		this.loadChapterAsMain(highlight2.chapterIndex);	
	}
	

	public void gotoPageBySearchResult(SearchResult searchResult,ArrayList<SearchResult> searchResults,int color) {
		this.backupPosition();

		this.highlighsForSearchResults.clear();
		Highlight highlight2 = new Highlight();
		int keyLength = currentKey.length();

		highlight2.bookCode = this.bookCode;
		highlight2.chapterIndex = searchResult.chapterIndex;
		highlight2.startIndex = searchResult.uniqueIndex;
		highlight2.startOffset = searchResult.startOffset;
		highlight2.endIndex = searchResult.uniqueIndex;
		highlight2.endOffset = highlight2.startOffset+(keyLength-1);
		highlight2.color = color;		
		highlight2.forSearch = true;
		highlight2.pageIndex = searchResult.pageIndex;
		
		this.targetHighlight = highlight2;
		this.moveDirection = 16;
		
		if(searchResults!=null) {
			for(SearchResult sr : searchResults) {
				if(sr.chapterIndex!=highlight2.chapterIndex) {
					continue;
				}
				Highlight ht = new Highlight();
				ht.bookCode = this.bookCode;
				ht.chapterIndex = sr.chapterIndex;
				ht.startIndex = sr.uniqueIndex;
				ht.startOffset = sr.startOffset;
				ht.endIndex = sr.uniqueIndex;
				ht.endOffset = ht.startOffset+(keyLength-1);
				ht.color = color;
				ht.forSearch = true;
				
				this.highlighsForSearchResults.add(ht);
			}
		}
		this.loadChapterAsMain(highlight2.chapterIndex);	
	}
	
	
	public void gotoPageByNavPoint(NavPoint navPoint) {
		this.moveDirection = 8;
		int tci = navPoint.chapterIndex;
		this.hashLocation = navPoint.hashLocation;
		if(this.chapterIndex!=tci) {				
			loadChapterAsMain(tci);
		} else {				
			if(shouldBeAsynchronous()==false) {
				int index = getPageIndexByHash(hashLocation);
				gotoPageByPageIndex(index);
			} else {
				String script = String.format(Locale.US,"getPageIndexById3('%s')", escapeForScript(hashLocation));				
				webView.evaluateJavascript(script,  new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String result) {
						try {
							int index = 0;
							if(result!=null&&result.isEmpty()==false) {
								index = Integer.parseInt(result);
							} else {
								index = 0;
							}
							if(isRTL()) {
								if(index<0) {
									index = Math.abs(index) + 1;
								}
							}
							gotoPageByPageIndex(index);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}				
		}			
	}
	
	
	public int getFirstPageIndex() {
		return 0;
	}
	
	private static String escapeForScript(String value) {
		if(value==null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length()+8);
		for(int i=0;i<value.length();i++) {
			char c = value.charAt(i);
			switch(c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if(c<0x20||c=='\u2028'||c=='\u2029'||c=='<'||c=='>') {
					sb.append(String.format(Locale.US,"\\u%04x",(int)c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	private int getPageIndexByHash(String hash) {
		if(hash!=null&&hash.length()!=0&&hash.isEmpty()==false) {
			int pi = getPageIndexById(hash);
			if(pi<0||pi>=numberOfPages) {
				pi = getFirstPageIndex();
			}
			return pi;
		}
		return getFirstPageIndex();
	}
	
	
	
	public int getLeftByHash(String hash) {
		String script = String.format(Locale.US,"getLeft(document.getElementById('%s'))",escapeForScript(hash));
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			int value = toInt(ret);
			return value;
		}
		return -1;
	}
	public int getTopByHash(String hash) {
		String script = String.format(Locale.US,"getTop(document.getElementById('%s'))",escapeForScript(hash));	
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			int value = toInt(ret);
			return value;
		}
		return -1;
	}
	
	public String getTextInPage() {
		String script = "getTextInPage()";
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			return ret;
		}
		return "";
	}
	public String getTextInBody() { 
		String script = "getTextInBody()";		
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			return ret;
		}
		return "";
	}
	public String getHashLocation(String path) { // AAA.html#dkkssw
		int	sp  = path.indexOf('#');   
		String hash = new String();
		if(	sp != -1 ) {
			hash = path.substring(sp+1, path.length());
		} else {
			hash="";
		}
		
		return hash;
	}

	
	public void calcParallelPages() {
		ArrayList<Parallel> pars = bodySequence.getParallels();
		for(int i=0;i<pars.size();i++) {
			final Parallel par = pars.get(i);
			String hash = getHashLocation(par.text.source);
			par.hash = hash;
			if(par.audio.source.indexOf("../")!=-1) {
				par.audio.source = par.audio.source.replace("../","");
			}			
			par.audio.fullPath = book.opfDir + "/" + 	par.audio.source;

			if(shouldBeAsynchronous()==false) {
				getPageIndexByHash(hash);
				par.pageIndex = getPageIndexByHash(hash);			
			} else {
				String script = String.format(Locale.US, "getPageIndexById3('%s')", escapeForScript(hash));				
				// The reply arrives later, so par.pageIndex keeps its old value until the callback
				// runs; a negative index in right-to-left layout is adjusted as in gotoPageByNavPoint.
				webView.evaluateJavascript(script,  new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String result) {
						try {
							int index = 0;
							if(result!=null&&result.isEmpty()==false) {
								index = Integer.parseInt(result);
							} else {
								index = 0;
							}
							if(isRTL() && index<0) {
								index = Math.abs(index) + 1;
							}
							par.pageIndex = index;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});	
			}
		}
	}

	boolean isSequenceBased = true;

	public void setSequenceBasedForMediaOverlay(boolean isSequenceBased) {
		this.isSequenceBased = isSequenceBased;
	}
	
	public void makeMediaOverlay() {
		mediaOverlay = null;
		mediaOverlay = new MediaOverlay(getContext());
		mediaOverlay.setMediaPlayerListener(this);
		mediaOverlay.setSequenceBased(isSequenceBased);
	}
	

	
	public void makeTTS() {
		tts = new TtsPlayer(this.getContext(),this.cacheDir);
		tts.setPitch(this.ttsPitch);
		tts.setSpeechRate(this.ttsSpeedRate);
		tts.setCallback(this);
		if(ttsLocale==null) {  
			Locale locale = new Locale(book.language);
			tts.setLocale(locale);
		} else {	
			tts.setLocale(ttsLocale);
		}
	}
	

	public NavPoints getNavPoints() {
		return book.navMap;
	}
	

	PagingInformation makePagingInformation(int chapterIndex,int numberOfPages) {
		PagingInformation pgi = new PagingInformation();
		pgi.bookCode = bookCode;
		pgi.chapterIndex = chapterIndex;
		pgi.fontName = fontName;
		if(isScrollMode) {
			pgi.fontSize = fontSize*100;
		} else {
			pgi.fontSize = fontSize;
		}
		pgi.lineSpacing = lineSpacing;
		pgi.isPortrait = isPortrait();
		pgi.verticalGapRatio = verticalGapRatio;
		pgi.horizontalGapRatio = horizontalGapRatio;
		pgi.numberOfPagesInChapter = numberOfPages;
		pgi.isDoublePagedForLandscape = doublePaged;
		pgi.width = mainView.getWidth();
		pgi.height = mainView.getHeight();
		return pgi;		
	}
	
	public PagingInformation makePagingInformation() {
		PagingInformation pgi = new PagingInformation();
		pgi.bookCode = bookCode;
		pgi.fontName = fontName;
		if(isScrollMode) {
			pgi.fontSize = fontSize*100;
		} else {
			pgi.fontSize = fontSize;
		}
		pgi.lineSpacing = lineSpacing;
		pgi.isPortrait = isPortrait();
		pgi.verticalGapRatio = verticalGapRatio;
		pgi.horizontalGapRatio = horizontalGapRatio;
		pgi.isDoublePagedForLandscape = doublePaged;
		pgi.width = mainView.getWidth();
		pgi.height = mainView.getHeight();
		return pgi;		
		
	}
	
	public PagingInformation makePagingInformation(int chapterIndex) {
		PagingInformation pgi = new PagingInformation();
		pgi.bookCode = bookCode;
		
		pgi.chapterIndex = chapterIndex;
		pgi.fontName = fontName;
		if(isScrollMode) {
			pgi.fontSize = fontSize*100;
		} else {
			pgi.fontSize = fontSize;
		}
		pgi.lineSpacing = lineSpacing;
		pgi.isPortrait = isPortrait();
		
		pgi.verticalGapRatio = verticalGapRatio;
		pgi.horizontalGapRatio = horizontalGapRatio;
		pgi.isDoublePagedForLandscape = doublePaged;
		pgi.width = mainView.getWidth();
		pgi.height = mainView.getHeight();
		return pgi;		
	}
	
	
	int getStartChapterIndexForPaging(int si) {
		int startChapterIndexForPaging = -1;		
		for(int ci=si;ci<book.spine.size();ci++) {
			PagingInformation pgi = this.makePagingInformation();
			pgi.chapterIndex = ci;
			int np  = this.getNumberOfPagesForPagingInformation(pgi);													
			if(np==0) {
				startChapterIndexForPaging = ci;
				break;
			}
		}	
		return startChapterIndexForPaging;
	}
	
	ArrayList<Integer> unPagings = new ArrayList<Integer>();
	Timer pagingTimer;
	

	void findUnpagings() {
		if(isPaging==true) {
			return;
		}
		unPagings.clear();
		for(int ci=0;ci<book.spine.size();ci++) {
			PagingInformation pgi = this.makePagingInformation();
			pgi.chapterIndex = ci;
			int np  = this.getNumberOfPagesForPagingInformation(pgi);													
			if(np==0) {
				unPagings.add(ci);
			}
		}
	}
	int lastPagingIndex = 0;
	class PagingTask extends TimerTask {
		@Override
		public void run() {		
			if(initialized==false) {
				return;
			}			
			if(isLoading) {
				return;
			}
			if(isPagingForChapter) {
				return;
			}
			int ai  = lastPagingIndex;
			if(ai>=unPagings.size()) {
				stopPagingTask();
				return;
			}
			int ci = unPagings.get(ai);
			pci = ci;				
			// Set here as well, so the next tick waits even before the handler has run the post.
			isPagingForChapter = true;
			generalHandler.postDelayed(runnableForPaging,1);
			lastPagingIndex = ai+1;
		}
	}		
	int pci = 0;
	boolean isPagingForChapter;
	private Runnable runnableForPaging = new Runnable() {
		public void run() {
			isPagingForChapter = true;		
			loadChapterForPaging(pci);
		}			
	};
		
	
	private Runnable runnableForStopPaging = new Runnable() {
		public void run() {
			if(isPaging==false) {
				return;
			}
			if(pagingListener!=null) {
				recalcPageNumbersInBook();
				pagingListener.onPagingFinished(bookCode);
			}
			isPaging = false; 
			isPagingForChapter = false;
			if(isRotationLocked==false) {
				unlockRotation();
			}
		}			
	};	
	
	
	public void startPagingTask() {
		if(isPaging==true) {
			return;
		}
		if(pagingTimer!=null) {
			pagingTimer.cancel();
		}
		pagingTimer = null;
		if(this.pagingListener==null) {
			return;
		}
		findUnpagings();
		if(unPagings.size()==0) {
			return;
		}	
		pagingListener.onPagingStarted(bookCode);
		lockRotation();
		lastPagingIndex = 0;
		isPaging = true;
		int firstInterval = 2000;
		int interval = 100;
		pagingTimer = new Timer();
		PagingTask ct = new PagingTask();
		pagingTimer.schedule(ct,firstInterval,interval);
	}
	
	public void stopPagingTask() {
		if(isPaging==false) {
			return;
		}
		if(pagingTimer!=null) {
			pagingTimer.cancel();
		}
		pagingTimer = null;
		generalHandler.postDelayed(runnableForStopPaging,1);
	}
	
	
	void processSystemEventForPaging(String msg) {
		if(msg.isEmpty()||msg ==null) {
			return;
		}
		if(msg.contains("pagingEnd")) {
			String res = getValueFromString(msg,"numberOfPages=","&pageFactor");
			int numberOfPages = (int)Double.parseDouble(res);
			int ci = chapterIndexForPaging;
			PagingInformation pgi = this.makePagingInformation(ci,numberOfPages);
			if(pagingListener!=null) {
				pagingListener.onPaged(pgi);
			}
			isPagingForChapter = false;
		}
	}
	
	void processSystemEventForSearch(String msg) {
		if(msg.isEmpty()||msg ==null) {
			return;
		}
		if(msg.contains("pagingEnd")) {
			debug("processSystemEventForSearch");
			String res = getValueFromString(msg,"numberOfPages=","&pageFactor");
			numberOfPagesForSearch = (int)Double.parseDouble(res);
			systemMovePage(webViewForSearch,0);
			runSearchProcess();
		}
	}
	
	@Override
	public int getPageIndexForMediaOverlay() {
		debug("getPageIndexForMediaOverlay called");
		return pageIndex;
	}
	@Override
	public PageInformation getPageInformationForMediaOverlay() {
		PageInformation pi = currentPageInformation;
		return pi;
	}
	
	@Override
	public void onParallelStart(Parallel parallel) {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onParallelStarted(parallel);
		}
	}
	@Override
	public void onParallelCompleted(Parallel parallel) {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onParallelEnded(parallel);
		}
	}
	@Override
	public void onParallelsCompleted() {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onParallelsEnded();
		}
		
	}
	@Override
	public void onSynthesisUtteranceRequested(SkyUtterance utterance) {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onSynthesisToFileRequested(utterance);
		}
	}
	@Override
	public String postProcessText(String text) {
		return text;
	}

	@Override
	public void makeParallels(ArrayList<Parallel> parallels) {
		String  opfDir = book.opfDir;
		int pi = 0;
		ArrayList<Parallel> pars = bodySequence.getParallels();
		
		for(int i=0;i<pars.size();i++) {
			Parallel par = pars.get(i);
			if(par.audio.source.indexOf("../")!=-1) {
				par.audio.source = par.audio.source.replace("../","");
			}
			par.audio.fullPath = opfDir+ "/" + 	par.audio.source;
			par.parallelIndex = pi;
			parallels.add(par);
			pi++;
		}
	}
		
	public void gotoPageInChapter(int pi) {
		gotoPageByPageIndex(pi);
	}

	public void gotoNextPage() {
		if(isRTL()==false) {
			gotoRightPageInChapter();
		} else {
			gotoLeftPageInChapter();
		}
	}
	
	public void gotoPrevPage() {
		if(isRTL()==false) {
			gotoLeftPageInChapter();
		} else {
			gotoRightPageInChapter();
		}
	}
	
	public void stopPlayingMedia() { 
		executeScriptWithoutResult(webView,"stopMedia();");
	}

	void gotoRightPageInChapter() {
		curlToRight();
	}
	void gotoLeftPageInChapter() {
		curlToLeft();
	}
	
	int pageCountInChapter() {
		return numberOfPages;
	}
	
	int pageIndexInChapter() {
		return pageIndex;
	}

	boolean checkMediaOverlay() {
		if(this.mediaOverlay!=null&&this.hasMediaOverlay==true) {
			return true;
		}
		if(this.tts!=null&&this.isTTSEnabled()) {
			return true;
		}
		return false;
	}
	public boolean isMediaOverlayAvailable() {
		if(checkMediaOverlay()==false) {
			return false;
		}
		if(this.hasMediaOverlay==true) {
			return true;
		} 
		if(this.isTTSEnabled()) {
			return true;
		}
		return false;
	}
	public void playFirstParallelInPage() {
		if(checkMediaOverlay()==false) {
			return;
		}		
		this.removeParallelHighlights();
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playParallels();
		} else {
			this.tts.playFromStart();
		}		
	}
	void loadFirstParallelInPage() {
		if(checkMediaOverlay()==false) {
			return;
		}
		this.removeParallelHighlights();
		if(this.isTTSEnabled()) {
			this.tts.startPaused();
		}		
	}
	public void pausePlayingParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.pause();
		} else {
			this.tts.pause();
		}
	}
	
	public void stopPlayingParallel() {
		this.stopPlayingMedia();
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.stop();
		} else {
			this.tts.stop();
		}
	}
	void playParallel(Parallel parallel) {
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playParallel(parallel);
		} else {
			this.tts.playParallel(parallel);
		}
	}
	public void playParallelByIndex(int parallelIndex) {
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playParallel(parallelIndex);
		} else {
			this.tts.playFrom(parallelIndex);
		}
	}
	
	public Parallel getParallelByIndex(int parallelIndex)  {
		if(checkMediaOverlay()==false) {
			return null;
		}
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.getParallel(parallelIndex);
		} else {
			return this.tts.getParallel(parallelIndex);			
		}
	}
	
	public int parallelCountInChapter() {
		if(checkMediaOverlay()==false) {
			return 0;
		}		
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.getParallelCount();
		} else {
			return this.tts.getParallelCount();
		}
	}
	public void playNextParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}	
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playNext();
		} else {
			this.tts.playNext();
		}
	}
	public void playPrevParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}	
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playPrev();
		} else {
			this.tts.playPrevious();
		}
	}
	public void resumePlayingParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}	
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.resume();
		} else {
			this.tts.resume();
		}
	}
	
	public boolean isPlayingPaused() {
		if(checkMediaOverlay()==false) {
			return false;
		}	
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.isPaused();
		} else {
			boolean ret = false;
			ret = this.tts.isPaused();
			return ret;
		}	
	}
	public boolean isPlayingStarted() {
		if(checkMediaOverlay()==false) {
			return false;
		}	
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.isStarted();
		} else {
			boolean ret = false;
			ret = this.tts.isStarted();
			return ret;
		}	
	}
	@Override
	public void onFailedToMove(boolean forward) {
	}
	

}
