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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler,CurlListener, MediaPlayerListener ,GestureDetector.OnGestureListener
{
	boolean isRotationLocked;
	RelativeLayout contentViewForStandby;

	class GeneralHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	}

	boolean isVideoPlayed = false;
	int delta;

	/**
	 * ARGB_4444 halves the memory of page bitmaps compared with ARGB_8888, at the cost of colour
	 * depth.
	 */
	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
	double horizontalGapRatio = 0.15;
	double verticalGapRatio = 0.1;
	private static final String TAG = "EPub";

	ImageView backgroundView;
	ImageView contentBackgroundView;
	RelativeLayout mainView;
	RelativeLayout contentView;
	RelativeLayout mediaView;
	SkyWebView webView;
	SkyWebView webViewForPaging;
	SkyWebView webViewForSearch;

	SkyBaseView baseView;
	SkyControlView scv;
	SkyControlView bcv;
	View cbv;
	View bbv;

	CurlView curlView;
	GeneralWebChromeClient generalChromeClinet;
	GeneralJavaScriptInterface generalJavaScriptInterface;
	GeneralJavaScriptInterfaceForPaging generalJavaScriptInterfaceForPaging;
	GeneralJavaScriptInterfaceForSearch generalJavaScriptInterfaceForSearch;
	public CountDownLatch latch;
	public CountDownLatch latchForPaging;
	public CountDownLatch latchForSearch;
	GeneralHandler generalHandler;

	BitmapPool bitmapPool = new BitmapPool();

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

	boolean useDOMForHighlight;

	/*state*/
	int moveDirection;
	int chapterIndex;
	int chapterIndexForPaging;
	int oldChapterIndex;
	int numberOfElements;
	boolean doublePaged = false;
	double startPositionInBook;
	NavPoint startNavPoint;
	double pagePositionInChapter;
	double pageDelta;
	double oldPagePositionInChapter;
	double pagePositionInBook;
	int pageIndex;
	public String baseDirectory = "";
	public String bookName = "";
	Book book;
	boolean isLoading;
	boolean isImmersiveMode = false;
	boolean isFingerTractionForSlide = true;
	public int bookCode;
	int defaultBackgroundColor = Color.WHITE;
	int defaultForegroundColor = Color.BLACK;
	int backgroundColor = defaultBackgroundColor;
	int foregroundColor = defaultForegroundColor;
	/**
	 * 0 means no font size has been set.
	 */
	int fontSize = 0;
	String fontName = "";
	/**
	 * -1 means no line spacing has been set.
	 */
	int lineSpacing = -1;
	String hashLocation;
	Highlight targetHighlight;
	int numberOfPages;
	int anchorIndex;
	boolean initialized = false;
	float navigationAreaWidthRatio;
	boolean isPaused;

	int numberOfSearchedInChapter;
	int numberOfSearched;
	String currentKey;
	int chapterIndexLastSearched;
	boolean isPauseRequested;
	boolean isStopRequested;


	boolean isGlobalPaging;
	boolean isPaging;

	private Server server;

	private ContentListener contentListener;
	private ContentProvider contentProvider;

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

	State state;
	PageInformation currentPageInformation;

	int gap = 0;
	int pageWidth= 0;
	double pageFactor = 0;
	double heightFactor = 0;

	boolean isRotation;
	boolean isFirst;
	boolean isReloading;


	Sequence bodySequence = null;

	boolean hasMediaOverlay = false;
	MediaOverlay mediaOverlay = null;
	MediaOverlayListener mediaOverlayListener = null;
	VideoListener videoListener = null;

	TTS tts = null;

	String cacheDir;

	PageTransition pageTransition;
	double curlQuality = 1.0f;
	/* gestures */
	GestureDetector gd;

	public boolean isSliding = false;

	String licenseKey;
	boolean isLicenseChecked;
	boolean isValidLicense;

	int bookmarkCode;
	boolean isBookmarked;

	int numberOfPagesForSearch;
	public boolean isDrawingOnFront = false;
	public boolean forceDrawingOnFront = false;

	public int selectorColor = Color.DKGRAY;
	public int selectionColor = 0x22222222;
	public ArrayList<PagingInformation> pagingInformations = new ArrayList<PagingInformation>();

	/**
	 * -1 means not yet known.
	 */
	private int numberOfPagesInBook = -1;
	private int numberOfPagesBeforeCurrentChapter = -1;

	public ArrayList<ExternalFont> externalFonts = new ArrayList<ExternalFont>();

	public ArrayList<Highlight> highlighsForSearchResults = new ArrayList<Highlight>();

	public String fontUnit = "px";

	public boolean isDirectRead = false;
	public boolean isHardware = false;
	public boolean isSendingEventsToIFrame = true;
	public boolean isSendingEventsToVideo = true;
	public boolean isSendingEventsToAudio = true;
	public boolean enforceToUseSoftwareLayer = false;
	public Timer actionTimer;

	boolean activateWebViewRequested;
	boolean isGlobalOffset = false;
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
			tts.playText(text);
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

	public boolean shouldBeAsynchronous()
	{
		// True from API 19 on, where script results are expected to come back asynchronously.
		if(getOSVersion()>=19)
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

	public boolean isRTL()
	{
		boolean res = false;
		// A forced right-to-left setting takes precedence over the book's own direction.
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

	public boolean isVerticalWriting()
	{
		// Throws NullPointerException if no book is loaded, unlike isRTL, which returns false in
		// that case.
		return book.isVerticalWriting;
	}

	public void setImmersiveMode(boolean isImmersiveMode)
	{
		this.isImmersiveMode = isImmersiveMode;
		// Immersive mode is forced off below API 19, whatever value was passed in.
		if(getOSVersion()<19)
		{
			this.isImmersiveMode = false;
		}
	}

	/**
	 * The value is parsed as a double and truncated, so "12.9" gives 12. Throws
	 * NumberFormatException on text that is not a number.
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

	private void toggleWebViewState(WebView webview, boolean pause) {
		// onPause and onResume are called through reflection, and any failure is ignored, so
		// destroy can continue.
		try { Class.forName("android.webkit.WebView").getMethod(pause ? "onPause" : "onResume", (Class[]) null).invoke(webview, (Object[]) null);
		} catch(Exception e) { }
	}

	public void destroy()
	{
		try{
			debug("destory() called");
			if(this.webView!=null)
			{
				// The main view is paused and cleared before the shared web view list is torn
				// down.
				this.webView.onPause();
				if(isVideoPlayed)
				{
					// After video playback the first chapter is reloaded instead of a blank page.
					loadChapterAsMain(0);
				}
				else
				{
					this.webView.loadUrl("about:blank");
				}


			}
			// Ports are reset before the server is stopped at the end of this method.
			Setting.resetPorts();

			if(actionTimer!=null)
			{
				actionTimer.cancel();
				actionTimer = null;
			}

			if(webViews!=null)
			{
				for(int i=0;i<webViews.size();i++)
				{
					SkyWebView webView = webViews.get(i);
					// Each view is paused, blanked and emptied before destroy, because destroy is
					// the last call that is valid on it.
					webView.onPause();
					webView.loadUrl("about:blank");
					toggleWebViewState(webView,true);
					webView.removeAllViews();
					webView.destroy();
					webView = null;
				}
				// The list is cleared so a second destroy, for example from onDetachedFromWindow,
				// finds no destroyed views.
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

			// Rotation is unlocked here only when the caller has not locked it explicitly.
			if(!isRotationLocked)
			{
				unlockRotation();
			}

			if(this.bitmapPool!=null)
			{
				this.bitmapPool.clearAll();
			}

			// Each bitmap is checked with isRecycled, so calling destroy twice does not recycle a
			// bitmap a second time.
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
				tts.destroy();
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



	@Override
	protected void onDetachedFromWindow()
	{
		try{
			debug("onDetachedFromWindow() called");
			super.onDetachedFromWindow();
			// Detaching from the window tears everything down, so the view cannot be reattached
			// and reused afterwards.
			destroy();
		}catch(Exception e)
		{
			e.printStackTrace();
		}



	}

	@SuppressLint("NewApi")
	public int getRawWidth()
	{
		int width = 0;
		int height = 0;

		// The context must be an Activity, or this cast throws ClassCastException.
		Activity parent = (Activity)this.getContext();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = parent.getWindowManager().getDefaultDisplay();

		Method mGetRawH = null;
		Method mGetRawW = null;
		try
		{
			// From API 16 getRealMetrics gives the full display size, including system bars.
			if(Build.VERSION.SDK_INT >= 16)
			{
				display.getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}
			else
			{

				// Both branches below return the same value on this path; any reflection failure
				// makes the method return 0.
				if(getOSVersion()<=10)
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
						// The values from the reflected methods are unboxed as Integer.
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

		// Height is computed as well but only the width is returned; getRawHeight mirrors this and
		// returns only the height.
		return width;
	}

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

			if(Build.VERSION.SDK_INT >= 16)
			{
				display.getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}
			else
			{
				if(getOSVersion()<=10)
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



	public int getRealWidth()
	{
		int rw  = 0;
		// In immersive mode the full screen size is used, since the content area covers the system
		// bars.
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

	public int getRealHeight()
	{
		// Outside immersive mode the height is the laid out height of this view, which is 0 before
		// layout.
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

	public int convertToInt(String hex)
	{
		// Returns -1 for text that is not hex, so callers treat -1 as an error; an actual value of
		// -1 cannot be told apart.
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
	 * The key is expected as four groups of four hex digits separated by dashes, 19 characters in
	 * all. Each group is reduced by its own modulus and compared with a fixed rule.
	 */
	private boolean checkLicense()
	{
		// The key is marked as checked before validation, so a failed check is cached and
		// isLicensed does not retry it until the key changes.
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
		// A group that is not hex yields -1 and fails the key.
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
			// Only the upper bound is checked here, so a larger remainder never fails this test.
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

	public void pauseControl()
	{
		Log.d("EPub","pauseControl");
	}

	public void resumeControl()
	{
		Log.d("EPub","resumeControl");
		startServer();
	}

	public boolean isLicensed()
	{
		// The first call validates the key and later calls return the cached result. setLicenseKey
		// does not reset the cache.
		if(isLicenseChecked)
		{
			return isValidLicense;
		}
		else
		{
			return checkLicense();
		}
	}

	public boolean isHighDensityPhone()	{
		boolean isHighDenstyPhone = false;
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		int max = Math.max(height, width);
		// This matches only 240 dpi screens whose longer side is exactly 800 pixels.
		if (metrics.densityDpi == 240 && max == 800) {
			isHighDenstyPhone = true;
		}
		return isHighDenstyPhone;
	}

	public int getVersion()
	{
		return Script.getVersion();
	}

	public void setPageTransition(PageTransition pageTransition)
	{
		this.pageTransition = pageTransition;
		// Before the first load, only the field is set; the curl view is synced once the view is
		// running.
		if(!isFirst)
		{
			syncCurlView();
			if(pageTransition==PageTransition.Curl)
			{
				repaintAll();
			}
		}
	}



	private boolean isBookFontIgnored = true;

	public void setBookFontIgnored(boolean value)
	{
		this.isBookFontIgnored = value;
	}

	public void setBookFontEnabled(boolean value)
	{
		// Stored in inverted form, so setBookFontEnabled(true) is the same as
		// setBookFontIgnored(false).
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
	private double delayFactor;


	final class GeneralJavaScriptInterface {

		String res = new String();
		boolean isValueSet = false;
		public String getInterfaceName() {
			// All three interfaces share this name, so each web view can register only one of them
			// under it.
			return "GJI";
		}
		public void execute(String command) {
			res = "";	// in case of reuse
			// A fresh latch is made on every call, so a caller must read the latch field only
			// after execute has run, and setResult must arrive once for each execute.
			latch = new CountDownLatch(1);

			isValueSet = false;
			final String cmd = command;
			// The command is wrapped in a function with try/catch and has "" appended, so
			// setResult always receives a string and a script error becomes an empty result
			// instead of leaving the latch unreleased.
			String js = "javascript:"+"window."+getInterfaceName()+".setResult("+"(function(){try{return "+cmd+"+\"\";}catch(js_eval_err){return '';}})()"+");";
			webView.loadUrl(js);
		}
		public void setResult(String value) {
			res = value;
			// The JavaScript value undefined arrives as the text "undefined" and is normalised to
			// an empty string, matching what a caught script error returns.
			if (res.equals("undefined")) res = "";
			isValueSet = true;
			// Releases the thread waiting on latch; if setResult is never called, that waiter
			// stays blocked unless it waits with a timeout.
			latch.countDown();

		}
		public void dummy(String msg){
			setResult(msg);
		}

	}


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
			final String cmd = command;
			// Unlike the main interface, the command is passed to setResult as is, with no
			// try/catch or string conversion, so a failing or non-string command may never release
			// latchForPaging.
			final String js = "javascript:"+getInterfaceName()+".setResult("+cmd+")";
			webViewForPaging.loadUrl(js);

		}
		public void setResult(String value) {
			res = value;
			if (res.equals("undefined")) res = "";
			isValueSet = true;
			latchForPaging.countDown();

		}
		public void dummy(String msg){
			setResult(msg);
		}

	}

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
			final String cmd = command;
			// Same bare form as the paging interface; a command that throws may leave
			// latchForSearch unreleased.
			final String js = "javascript:"+getInterfaceName()+".setResult("+cmd+")";
			webViewForSearch.loadUrl(js);

		}
		public void setResult(String value) {
			res = value;
			if (res.equals("undefined")) res = "";
			isValueSet = true;
			latchForSearch.countDown();

		}
		public void dummy(String msg){
			setResult(msg);
		}

	}

	private class ReportTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... vs)
		{
			reportSystem();
			return null;
		}
	}


}
