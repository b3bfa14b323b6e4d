/*
 * Displays a fixed-layout EPUB inside an Android layout. After the first usable layout pass,
 * startInit starts local content servers, parses the book and its viewport size, and loads one
 * generated host page into the main WebView. That page holds a fixed number of absolutely
 * positioned div slots, each with a left and an optional right iframe; loadPagesForIndex fills the
 * slot for the target spread, shows it through the page's bringDivToFront script, and preloads
 * nearby spreads into other slots, reusing the slot farthest from the target. Page indices follow
 * one scheme: in double-paged mode a page index is a spine index paired odd-left/even-right, and
 * in single-paged mode chapter c sits at page 2c-1. For curl transitions a snapshot of the WebView
 * is cut into per-slot bitmaps that a CurlView animates, while search, highlights and media
 * overlays run through JavaScript inside the iframes or a hidden WebView.
 */
package com.syrevan.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * View for fixed layout books. Spine items are rendered into iframes inside divs of a single WebView,
 * and a curl view is used for page transitions.
 */
public class SkyBookView extends RelativeLayout implements CurlListener, MediaPlayerListener
{
    /**
     * Source of the version text that createDebugView puts into the debug overlay.
     */
    public ErrorReporter messageSource = new ErrorReporter(this.getContext());

    /**
     * Sentinel returned by getPageIndexForUrl when no spine item matches. It is deliberately
     * distinct from -1, which is a real page index: the blank left side of the first spread, or
     * chapter 0 in single-paged mode.
     */
    final int unsetPageIndex = -10;

    /**
     * Set by loadBook. Most page arithmetic reads book.spine, book.fixedWidth and book.fixedHeight
     * directly, so those methods need startInit to have loaded a book first.
     */
    public Book book;

    /**
      * File name of the book. Does not include the base directory
      */
    public String bookName;

    /**
      * Base Directory in which the book file is located.
      */
    public String baseDirectory;

    /**
     * Page-turn view that draws bitmaps supplied through PageProvider. Its current index counts
     * spreads; movedToLeft, movedToRight and syncCurlView convert between that index and page
     * indices.
     */
    public CurlView curlView;
    /**
     * Overlay added above the page views. It receives the on-screen page rectangle in
     * bringCurlViewToFront and is switched on or off by setUserInteractionEnabled.
     */
    public LicenseOverlayView fixedControlView;

    /**
      * The actual WebView to display Book content
      */
    public FixedWebView		webView;

    /**
     * WebView used for searching the text.
     */
    WebView searchWebView;

    /* hiddenWebView is used to calculate the scale value */
    private WebView hiddenWebView;

    /**
     * Viewport scales that computeMargins derives from the screen and page size. buildPageHtml and
     * setViewportScale substitute them into the host page's viewport meta tag.
     */
    private float 	initialScale = 0.5f;
    private float minimumScale = 0.5f;

    /**
     * Margins in book CSS pixels added around the spread so its aspect matches the screen. Only
     * one of the two is non-zero after computeMargins; right and bottom margins mirror these
     * values.
     */
    public int				topMargin = 0;
    public int				leftMargin = 0;

    /**
     * Width in CSS pixels of the stack-image strips drawn at the outer edges of a double-page
     * spread.
     */
    private int 			stackWidth = 12;

    private String 					cacheDirectoryPath;

    /**
     * Spine indices still to be rendered for the external cache. buildCachePageList fills it in
     * reading order and CachePageTask consumes it.
     */
    ArrayList pagesToCache = new ArrayList();

    /**
     * The main listener or provider is served on the primary port for the visible WebView. The
     * cache pair is served on the secondary port, which capturePage switches its URLs to.
     */
    private ContentListener mainContentListener;
    private ContentListener cacheContentListener;
    private ContentProvider mainContentProvider;
    private ContentProvider cacheContentProvider;

    StateListener		stateListener;

    public CacheListener		cacheListener;
    public SelectionListener    selectionListener;
    public HighlightListener 	highlightListener;
    public SearchListener 		searchListener;

    Class			contentListenerClass;
    Timer				cachingTimer;
    Timer				loadTimer;
    ClickListener 		clickListener;

    PageMovedListener 	pageMovedListener;
    PageInformation 	pageInformation;

    /**
     * Full paths of the spine items on the current spread. Both reset to about:blank at the start
     * of loadPagesForIndex and buildPageHtml.
     */
    private String 		leftPageUrl  = "about:blank";
    private String 		rightPageUrl = "about:blank";

    /**
     * Current spread pair: an odd left index and the even index after it, or (-1, 0) for the first
     * spread. Written by setCurrentPage and, as a side effect, by computePageOnSide.
     */
    private int leftPageIndex;
    private int rightPageIndex;

    private int			maxWidthForCache = 256;

    /**
     * Base rendering time in milliseconds; initDefaults sets it to 100.
     */
    private int 		timeForRendering;

    /**
     * Defaults set by initDefaults: 3000 ms for capture and 500 ms for search.
     */
    int					delayTimeForCapture;

    int					delayTimeForSearch;

    /**
     * Curl snapshot quality. setCurlQuality keeps it in (0, 1], but computeBitmapScale later caps
     * it at 0.5, halves it after slow captures, floors it at 0.25 and writes the result back.
     */
    double				curlQuality = 1.0;

    boolean				loadingFlag = false;

    BitmapCache bitmapCache = new BitmapCache();

    /**
     * Stored only from the three- and four-argument constructors.
     */
    public int	orientation = 0;

    /**
     * Layout code read by isDoublePagedForLandscape: 8 and 2 give single pages in landscape, any
     * other value gives a double spread.
     */
    public int spread = 0;

    public boolean useSoftwareLayer = false;
    public int windowColor = Color.DKGRAY;
    public int backColor = Color.WHITE;

    public int		bookCode;

    int divCount = 8;

    /**
     * JavaScript interface object, registered on the main WebView under the name it reports.
     */
    ConfigHolder jsBridge;

    public CountDownLatch latch;

    /**
     * Media-overlay sequences parsed in loadPagesForIndex for the current left and right pages.
     * hasMediaOverlay becomes true when either side parses successfully.
     */
    Sequence leftMediaOverlay = null;
    Sequence rightMediaOverlay = null;
    boolean hasMediaOverlay = false;

    MediaOverlay mediaOverlayPlayer = null;
    private MediaOverlayListener mediaOverlayListener = null;

    /**
     * Page index of the left page of the current spread, or of the single page in single-paged
     * mode. It starts at -1 and is set by setCurrentPage through goToPage.
     */
    public int		currentPageIndex = -1;

    public boolean initialized = false;

    private boolean	pendingFlag = false;

    /**
      * Indicates the width area which catches the page flip. (default value is 0.3f)
     */
    public float 		navigationAreaWidthRatio = 0.3f;

    /**
     * Chapter index to open first. startInit replaces -1 with 0, or with spine.size() for
     * right-to-left books.
     */
    private int 		startPageIndex;
    public State		state;

    private ContentServer primaryServer;
    private ContentServer		secondaryServer;

    /**
     * Optional decorations. encodeImages turns them into PNG data URLs, which are embedded in
     * every div slot when the spread is double-paged.
     */
    Bitmap 			stackImage = null;
    Bitmap 			centerImage = null;

    PageTransition 	pageTransition;

    String				licenseKey;
    boolean				licenseChecked;
    boolean				licenseValid;

    boolean				sideLayerVisible = true;
    boolean				alphaEnabled = true;
    /**
     * When true, loadPagesForIndex marks the view busy and schedules ResetBitmapsRunnable so curl
     * bitmaps are rebuilt after the new pages have had time to load.
     */
    boolean				needsRecache = false;

    /**
     * Passed to the Book constructor in loadBook.
     */
    boolean				directRead = false;

    /**
     * Filled by backupPosition before rotation or search, so the reading position can be
     * recovered.
     */
    int backupPageIndex;
    int backupLeftPage;
    int backupRightPage;

    /**
     * Kept in (0.001, 2.0] by setSwipeSpeedForPageTransition.
     */
    public double swipeSpeedForPageTransition = 0.001f;
    public String customScript = null;
    public String customStyle = null;

    public boolean isSelecting = false;
    Timer selectionMonitorTimer = null;
    /**
     * Search hit waiting to be drawn. gotoPageBySearchResult sets it and applySearchHighlight
     * draws it once its page is in a div slot, then clears it.
     */
    Highlight pendingSearchHighlight = null;

    /**
     * Number of capture WebViews created by createCapturePool; only the four-argument constructor
     * changes it from 1.
     */
    int capturePoolSize = 1;

    /**
     * Load model for throttling. weightedLoad stays within [0, weightedLoadMax]; each page move
     * adds forwardTransitionLoad, and LoadTimerTask runs every loadTimerPeriod ms. Curl requests
     * are dropped while the load is at or above transitionThreshold. Example: three quick moves
     * add 3 × 3.0 = 9.0 ≥ 8, so the next curl returns without moving until the load falls.
     */
    double weightedLoad = 0;
    int loadTimerPeriod = 100;
    double weightedLoadMax = 10;
    double cachingLoadWeight = 0.33;
    double forwardTransitionLoad = 3.0;
    double backwardTransitionLoad = 3.0;
    double curlCacheThreshold = 7;
    double pauseCacheThreshold = 1.5;
    double normalDecrease = 0.2f;
    double transitionThreshold = 8;
    boolean weightedLoadEnabled = true;

    /**
     * When true, getPageBitmap prefers the cache listener's bitmap over the slice cut from the
     * live snapshot.
     */
    private boolean useCachedBitmap = true;

    TextView debugView;

    /**
     * Posted on delayHandler to navigate to pendingPage.
     */
    Runnable pendingPageRunnable = new RestorePageRunnable(this);

    /**
     * Character table that buildLookupString indexes into.
     */
    String charTable = "qwertyuiopasdfghjklzxcvbnm./-?:=&";

    String centerImagePath = null;
    String stackImagePath = null;

    boolean highlightEnabled = true;
    /**
     * Pool of WebViewForCapture views, sized by capturePoolSize.
     */
    ArrayList captureViews = new ArrayList();

    boolean autoScroll = true;
    /**
     * Horizontal inset of the synthetic touch that starts an automatic curl: 20% of the curl view
     * width.
     */
    int dragOffset;

    /**
     * Set when an automatic curl starts; while true, curlToLeft and curlToRight return at once.
     */
    boolean curlInProgress;

    Timer bringTimer;

    boolean bringStopped;
    public Handler bringHandler = new BringHandler(this);
    /**
     * True once the main WebView and control overlay have been raised above the curl view.
     * bringCurlViewToFront clears it and startBringTask checks it.
     */
    boolean fixedViewsInFront = false;

    boolean layoutReady = true;
    boolean curlMarginsApplied = false;
    /**
     * Reset before reloads so computeMargins runs again; buildPageHtml also sets it back to false
     * after computing.
     */
    boolean marginsComputed = false;
    boolean layoutDone = true;

    /**
     * PNG data URLs of the centre and stack images. They stay empty strings until encodeImages
     * runs with a non-null image.
     */
    public String encodedCenter = "";
    public String encodedStack = "";

    /**
     * Handler that receives messages from the ContentServer instances.
     */
    final Handler serverHandler = new ServerHandler(this);

    boolean adobeStyleEnabled = true;
    /**
     * Target page index for pendingPageRunnable. It is written just before the runnable is posted.
     */
    int pendingPage;

    Handler delayHandler = new Handler();
    /**
     * DivSlot records, one per host-page div. setupDivs creates getMaxDivCount() of them lazily; a
     * leftPage of -100 marks an empty slot.
     */
    ArrayList divs = new ArrayList();

    /**
     * CPU facts read lazily by isLowSpeed; -1 means not read yet.
     */
    int maxCpuSpeed = -1;
    int cpuCount = -1;

    /**
     * Capture progress. capturedCount is counted against totalCaptureCount to compute the fraction
     * passed to onCached.
     */
    boolean captureInProgress;
    int capturedCount = 0;
    int totalCaptureCount = 0;

    final Handler uiHandler = new UiHandler(this);

    boolean captureEnabled = true;
    /**
     * One snapshot of the whole host WebView, maxDivs × totalContentHeight tall at bitmapScale.
     * distributeBitmaps cuts it into per-slot page bitmaps.
     */
    Bitmap cachedPageBitmap = null;

    /**
     * Magnification scale of the cached page image.
     */
    double bitmapScale = 0.25;
    /**
     * Duration of the last webView.draw into the snapshot; a value of 250 ms or more halves the
     * quality of the next snapshot.
     */
    long captureTimeMillis = 0;

    /**
     * Slot currently brought to front, mirrored by the host page's JavaScript variable of the same
     * name.
     */
    public int currentDivIndex = 0;
    /**
     * With isDivMode() false, as shown here, every div sits at top 0 and the shown slot is chosen
     * by z-index, visibility and display.
     */
    boolean zIndexEnabled = true;
    /**
     * Host page HTML, built by loadBlankPage just before blank.html is loaded from the primary
     * port.
     */
    String blankPageHtml;

    /**
     * Margins as fractions of the total content size, handed to the curl view once per margin
     * computation.
     */
    public float curlLeftMargin;
    public float curlTopMargin;
    public float curlBottomMargin;
    public float curlRightMargin;

    /**
     * Size of the host page content in CSS pixels, margins included; computeMargins sets both.
     */
    public float totalContentWidth;
    public float totalContentHeight;

    /**
     * When true, getRealWidth and getRealHeight use the raw display size instead of the view or
     * display metrics.
     */
    boolean immersiveMode = false;

    Highlight currentHighlight = null;
    String selectedText = "";
    int savedScrollY;
    /**
     * Built in goToPage and delivered 50 ms later by ProgressRunnable.
     */
    PageInformation pendingPageInformation;

    String fixedPagesHtml;
    String jumpPagesHtml;

    /**
     * Set by reloadAtPage; lengthens the recache delay in loadPagesForIndex by half.
     */
    boolean forceRecache = false;
    boolean rotationInProgress = false;

    private BroadcastReceiver errorReceiver = null;

    boolean reloadPending;
    int layoutCount = 0;
    /**
     * Ensures onLayout calls startInit only once.
     */
    boolean startInitDone = false;

    /**
     * Set by loadBook when a manifest identifier contains "palaoo_options"; reloadAtPage does
     * nothing for such books.
     */
    public boolean isPalaoo = false;

    /**
     * When true, unescapeText returns search text unchanged.
     */
    boolean rawTextRequired = false;

    /**
     * Search progress. searchChapterIndex is the next spine index to load, so results belong to
     * searchChapterIndex - 1. searchPendingAfterPage records that a pause took effect between
     * chapters.
     */
    boolean searchPendingAfterPage;
    int		numberOfSearchedInChapter;
    int		numberOfSearched;
    String 	searchKeyword;
    int 	searchChapterIndex;
    boolean	searchPaused;
    boolean searchStopped;
    int chapterPageCount;
    int 	searchRetryDelay = 1000;
    boolean useDeviceIp = false;
    String internalServerIp = "";
    boolean sequenceBased;
    int savedOrientation;
    boolean rotationLocked;

    /**
      * Sets if the cached bitmaps are used for page curling.
      * @param	set			true enables the cached bitmaps.
     */
    public void useCachedBitmapForCurling(boolean set){
        useCachedBitmap = set;
    }

    /**
     * Builds the scrollable debug text view with large padding and the version text; addDebugView
     * adds it hidden.
     */
    private TextView createDebugView() {
        TextView textView = new TextView(getContext());
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine(false);
        textView.setPadding(100, 250, 100, 200);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setText(messageSource.versionInfo());
        return textView;
    }

    private void addDebugView() {
        debugView = createDebugView();
        debugView.setVisibility(View.INVISIBLE);
        addView(debugView);
    }

    /**
     * Requires the view from addDebugView, which initialize creates.
     */
    void appendDebugText(String message){
        debugView.append(message);
        debugView.append(" \n");
    }

    /**
     * These load setters clamp negative values to zero and store anything else unchanged.
     */
    public void setWeightedLoadThresholForTransiton(double value){
        if(value < 0) value = 0;
        transitionThreshold = value;
    }

    public void setWeightedLoadForCachingTask(double value){
        if(value < 0) value = 0;
        cachingLoadWeight = value;
    }

    public void setWeightedLoadForForwardTransition(double value){
        if(value < 0) value = 0;
        forwardTransitionLoad = value;
    }

    public void setWeightedLoadForBackwardTransition(double value){
        if(value < 0) value = 0;
        backwardTransitionLoad = value;
    }

    public void setWeightedLoadThresholdToUseCachedForCurling(double value){
        if(value < 0) value = 0;
        curlCacheThreshold = value;
    }

    public void setWeightedLoadThresholdToPauseCacheTask(double value){
        if(value < 0) value = 0;
        pauseCacheThreshold = value;
    }

    public void setWeightedLoadDeltaForNormarlDecrease(double value){
        if(value < 0) value = 0;
        normalDecrease = value;
    }

    public void cancelSelectionChangeMonitorTimer(){
        if(selectionMonitorTimer != null) selectionMonitorTimer.cancel();
        selectionMonitorTimer = null;
    }

    /**
     * No selection exists yet, so start and end rectangles are both 50 × 30 pixels at the last
     * touch point. The side is taken now, and the selection query runs 250 ms later through
     * LongClickRunnable.
     */
    public void processLongClickStarted(){
        isSelecting = true;
        int x = webView.touchX;
        int y = webView.touchY;
        Rect startRect = new Rect();
        startRect.left = x;
        startRect.top = y;
        startRect.right = x + 50;
        startRect.bottom = y + 30;
        Rect endRect = new Rect();
        endRect.left = x;
        endRect.top = y;
        endRect.right = x + 50;
        endRect.bottom = y + 30;
        boolean isLeft = webView.isLeftSide();
        new Handler().postDelayed(new LongClickRunnable(this, startRect, endRect, isLeft), 250);
    }

    /**
     * Runs getSelectionInformation inside the left or right iframe of the current slot through the
     * host page's execute helper. SelectionCallback receives the result together with the two
     * rectangles.
     */
    public void postProcessLongClickStarted(Rect startRect, Rect endRect, boolean isLeft){
        String executeStr = "getSelectionInformation()";
        String finalExecuteStr;
        if(isLeft){
            finalExecuteStr = "execute('" + executeStr + "',true);";
        }else{
            finalExecuteStr = "execute('" + executeStr + "',false);";
        }
        webView.evaluateJavascript(finalExecuteStr, new SelectionCallback(this, startRect, endRect));
    }

    public void processLongClickEnded(){
        isSelecting = false;
        if(selectionListener != null){
            selectionListener.selectionCancelled();
        }
    }

    /**
     * Uses the same selection query as a long click; HighlightCallback gets the colour both as an
     * int and as six hex digits.
     */
    public void makeSelectionHighlight(int color){
        boolean isLeft = webView.isLeftSide();
        String executeStr = "getSelectionInformation()";
        String sColor = colorToHex(color);
        String finalExecuteStr;
        if(isLeft){
            finalExecuteStr = "execute('" + executeStr + "',true);";
        }else{
            finalExecuteStr = "execute('" + executeStr + "',false);";
        }
        webView.evaluateJavascript(finalExecuteStr, new HighlightCallback(this, color, sColor, isLeft));
    }

    /**
     * In double-paged mode the odd-left/even-right pairing makes even indices right pages, for
     * example 4 is right and 3 is left. In single-paged mode every page counts as right.
     */
    private boolean isRightPage(int pageIndex){
        boolean isRight = true;
        if(isDoublePaged()){
            isRight = pageIndex % 2 == 0 ? false : true;
        }
        return isRight;
    }

    /**
     * For every stored highlight of the page's chapter, runs makeHighlight inside a frame of the
     * given slot. It uses executeScript rather than execute, so the slot need not be the one in
     * front. The last argument picks the left or right iframe.
     */
    private void injectHighlights(int pageIndex){
        if(highlightListener != null){
            int divIndex = getDivIndexByPageIndex(pageIndex);
            boolean isRight = isRightPage(pageIndex);

            Highlights highlights = highlightListener.getHighlightsForChapter(getRealPageIndex(pageIndex));
            for(int i=0;i<highlights.getSize();++i){
                Highlight h = highlights.getHighlight(i);
                String sColor = colorToHex(h.color);
                String isForSearchStr = "false";
                String isNoteStr = Boolean.toString(h.isNote);

                String executeStr = String.format(Locale.US, "makeHighlight(%d,%d,%d,%d,\"#%s\",%s,%s)",h.startIndex,h.startOffset,h.endIndex,h.endOffset,sColor,isNoteStr,isForSearchStr);

                String finalExecuteStr = "";
                if(isRight){
                    finalExecuteStr = "executeScript('" + executeStr + "'," + divIndex + ",true);";
                }else{
                    finalExecuteStr = "executeScript('" + executeStr + "'," + divIndex + ",false);";
                }
                webView.evaluateJavascript(finalExecuteStr, null);
            }
        }
    }

    /**
     * Converts the hit's chapter to a page index and returns early, keeping the hit pending, if no
     * slot holds that page yet. Otherwise it clears earlier search markers in that frame, draws
     * the hit, and clears the pending field so it is drawn once.
     */
    void applySearchHighlight(){
        if(pendingSearchHighlight == null) return;
        int pageIndex = toSpreadIndex(pendingSearchHighlight.chapterIndex);
        int divIndex = getDivIndexByPageIndex(pageIndex);
        if(divIndex == -1) return;

        boolean isRight = isRightPage(pageIndex);
        String sColor = colorToHex(pendingSearchHighlight.color);
        String isForSearchStr = "true";
        String isNoteStr = Boolean.toString(pendingSearchHighlight.isNote);

        String executeStr = String.format(Locale.US, "clearMarkersForSearch(); makeHighlight(%d,%d,%d,%d,\"#%s\",%s,%s)",pendingSearchHighlight.startIndex,pendingSearchHighlight.startOffset,pendingSearchHighlight.endIndex,pendingSearchHighlight.endOffset,sColor,isNoteStr,isForSearchStr);
        String finalExecuteStr = "";
        if(isRight){
            finalExecuteStr = "executeScript('" + executeStr + "'," + divIndex + ",true);";
        }else{
            finalExecuteStr = "executeScript('" + executeStr + "'," + divIndex + ",false);";
        }

        webView.evaluateJavascript(finalExecuteStr,null);
        pendingSearchHighlight = null;
    }

    /**
     * Matches all four positions exactly and returns the first stored highlight that does. It
     * returns null when no listener is set or nothing matches.
     */
    private Highlight findHighlight(int pageIndex, int startIndex, int startOffset, int endIndex, int endOffset){
        if(highlightListener != null) {
            Highlights highlights = highlightListener.getHighlightsForChapter(getRealPageIndex(pageIndex));
            for (int i = 0; i < highlights.getSize(); ++i) {
                Highlight h = highlights.getHighlight(i);
                if (startIndex == h.startIndex &&
                        endIndex == h.endIndex &&
                        startOffset == h.startOffset &&
                        endOffset == h.endOffset
                ) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * The 1 ms delay runs the navigation on a later handler turn, after the caller has returned.
     */
    private void scheduleGoToPage(int pageIndex){
        pendingPage = pageIndex;
        delayHandler.postDelayed(pendingPageRunnable,1);
    }

    /**
     * An unmatched URL (the sentinel) counts as current, so processSystemLink does not navigate
     * for it. A match counts as current when it is currentPageIndex or the page after it.
     */
    boolean isCurrentPageUrl(String url){
        boolean returnValue = false;
        int pageIndex = getPageIndexForUrl(url);
        if(pageIndex == unsetPageIndex) returnValue = true;
        if(pageIndex == currentPageIndex || pageIndex == currentPageIndex + 1) returnValue = true;
        return returnValue;
    }

    /**
     * Normalizes the link and takes the first spine item whose full path contains it. In
     * single-paged mode the spine index i becomes 2i-1; for example a match at spine 3 gives page
     * 5. An empty or null link gives -1, not the sentinel.
     */
    int getPageIndexForUrl(String url){
        String chapterUrl = normalizePath(url);
        int returnValue = unsetPageIndex;
        if(chapterUrl == null || chapterUrl.isEmpty()) return -1;

        for(int i=0;i<book.spine.size();++i){
            ItemRef spineItem = book.spine.get(i);
            if(spineItem.fullPath.contains(chapterUrl)){
                returnValue = i;
                break;
            }
        }

        if(isSinglePaged() && returnValue != unsetPageIndex){
            returnValue = (returnValue * 2) - 1;
        }

        return returnValue;
    }

    /**
     * Takes the text between "href=" and "&pageIndex" and ignores targets without an htm suffix.
     * It navigates only when the target is neither on the shown spread nor unmatched.
     */
    void processSystemLink(String url){
        logDebug("processSystemLink " + url);
        url = substringBetween(url, "href=", "&pageIndex");
        if(!url.contains("xhtml") && !url.contains("html") && !url.contains("htm"))
            return;
        if(! isCurrentPageUrl(url)){
            pendingPage = getPageIndexForUrl(url);
            if(pendingPage == unsetPageIndex) return;
            delayHandler.postDelayed(pendingPageRunnable,1);
        }
    }

    /**
     * Drops a fixed 16-character prefix before logging; a shorter message throws inside the try
     * and only prints a stack trace.
     */
    void logJsMessage(String log){
        try {
            logDebug(log.substring(16));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses offsets from the query-like message, then looks up the stored highlight with start
     * and end index 0, the values handleSelection records. If nothing matches, currentHighlight
     * stays a fresh empty Highlight and no callback fires. computePageOnSide also rewrites the
     * current left/right pair.
     */
    void handleHighlightHit(String data){
        currentHighlight = new Highlight();

        String sStartOffset = substringBetween(data, "startOffset=", "&endIndex");
        String sEndOffset = substringBetween(data, "endOffset=", "&color");
        int startOffset = (int)Double.parseDouble(sStartOffset);
        int	endOffset = (int)Double.parseDouble(sEndOffset);
        String sColor = substringBetween(data, "color=", "&isNote").replaceFirst("#","");
        int color = Integer.parseInt(sColor, 16);
        String sIsNote = substringBetween(data, "isNote=", "&endhighlight");

        boolean isLeft = webView.isLeftSide();
        int pageIndex = computePageOnSide(currentPageIndex,isLeft);
        Highlight h = findHighlight(pageIndex, 0, startOffset, 0, endOffset);
        if(h == null){
            return;
        }
        currentHighlight = h;

        int left = webView.touchX;
        int top = webView.touchY;
        int x = webView.touchX;
        int y = webView.touchY;
        Rect selectionRect = new Rect();
        selectionRect.left = x;
        selectionRect.top = y;
        selectionRect.right = x + 50;
        selectionRect.bottom = y + 30;

        Rect lastSelectionRect = new Rect();
        lastSelectionRect.left = x;
        lastSelectionRect.top = y;
        lastSelectionRect.right = x + 50;
        lastSelectionRect.bottom = y + 30;

        if(highlightListener != null) {
            highlightListener.onHighlightHit(currentHighlight, left, top, selectionRect, lastSelectionRect);
        }
    }

    /**
     * Same 50 × 30 pixel rectangle at the last touch point that the highlight code reports.
     */
    public Rect getCurrentRect(){
        int x = webView.touchX;
        int y = webView.touchY;
        Rect selectionRect = new Rect();
        selectionRect.left = x;
        selectionRect.top = y;
        selectionRect.right = x + 50;
        selectionRect.bottom = y + 30;

        return selectionRect;
    }

    /**
     * Removes the marks in the current slot's frame on the last touched side, then tells the
     * listener, which owns stored highlights.
     */
    public void deleteHighlight(Highlight highlight){
        boolean isLeft = webView.isLeftSide();
        String executeStr = String.format(Locale.US, "deleteHighlight(%d,%d,%d,%d)",highlight.startIndex,highlight.startOffset,highlight.endIndex,highlight.endOffset);
        String finalExecuteStr = "";
        if(isLeft){
            finalExecuteStr = "execute('" + executeStr + "',true);";
        }else{
            finalExecuteStr = "execute('" + executeStr + "',false);";
        }
        webView.evaluateJavascript(finalExecuteStr, null);
        if(highlightListener != null){
            highlightListener.onHighlightDeleted(highlight);
        }
    }

    /**
     * Uses currentHighlight, which handleHighlightHit or handleSelection must have set beforehand.
     */
    public void deleteCurrentHighlight(){
        boolean isLeft = webView.isLeftSide();
        String executeStr = String.format(Locale.US, "deleteHighlight(%d,%d,%d,%d)",currentHighlight.startIndex,currentHighlight.startOffset,currentHighlight.endIndex,currentHighlight.endOffset);
        String finalExecuteStr = "";
        if(isLeft){
            finalExecuteStr = "execute('" + executeStr + "',true);";
        }else{
            finalExecuteStr = "execute('" + executeStr + "',false);";
        }
        webView.evaluateJavascript(finalExecuteStr, null);
        if(highlightListener != null){
            highlightListener.onHighlightDeleted(currentHighlight);
        }
    }

    public void changeHighlightColor(Highlight highlight, int color){
        changeHighlight(highlight,color);
    }

    public void changeHighlightNote(Highlight highlight, String note){
        changeHighlight(highlight,note);
    }

    public void changeHighlight(Highlight highlight, int color){
        highlight.color = color;
        updateHighlight(highlight);
    }

    /**
     * A null or empty note clears isNote; any other text sets it.
     */
    public void changeHighlight(Highlight highlight, String note){
        if(note == null || note.isEmpty()){
            highlight.isNote = false;
        }else{
            highlight.isNote = true;
        }
        highlight.note = note;
        updateHighlight(highlight);
    }

    /**
     * Sends the colour as six hex digits and isNote as a quoted string to changeHighlight in the
     * frame on the last touched side, then reports the update to the listener.
     */
    private void updateHighlight(Highlight highlight){
        String sColor = colorToHex(highlight.color);
        String isNoteStr = "false";
        if(highlight.isNote) isNoteStr = "true";

        boolean isLeft = webView.isLeftSide();
        String executeStr = String.format(Locale.US, "changeHighlight(%d,%d,%d,%d,\"#%s\",\"%s\")",highlight.startIndex,highlight.startOffset,highlight.endIndex,highlight.endOffset,sColor,isNoteStr);
        String finalExecuteStr = "";
        if(isLeft){
            finalExecuteStr = "execute('" + executeStr + "',true);";
        }else{
            finalExecuteStr = "execute('" + executeStr + "',false);";
        }
        webView.evaluateJavascript(finalExecuteStr, null);
        if(highlightListener != null){
            highlightListener.onHighlightUpdated(highlight);
        }
    }

    /**
     * Drops the alpha byte and prints six lowercase hex digits, for example 0xFFFF0000 gives
     * "ff0000".
     */
    private String colorToHex(int color){
        return String.format(Locale.US, "%06x", (0xFFFFFF & color));
    }

    public void setCustomScript(String customScript){
        this.customScript = customScript;
    }

    public void setCustomStyle(String customStyle){
        this.customStyle = customStyle;
    }

    /**
     * The host page picks up the new colour only when it is rebuilt; the curl view background
     * changes at once.
     */
    public void changeWindowColor(int windowColor){
        this.windowColor = windowColor;
        if(curlView != null){
            curlView.setBackgroundColor(this.windowColor);
        }
    }

    /**
     * Used the next time buildPageHtml fills the BACKCOLOR placeholders.
     */
    public void changeBackgroundColor(int backColor){
        this.backColor = backColor;
    }

    public void useSoftwareLayer(){
        useSoftwareLayer = true;
    }

    /**
     * Needs both views, which initialize creates.
     */
    public void setUserInteractionEnabled(boolean enabled){
        fixedControlView.setTouchable(enabled);
        webView.setInteractionEnabled(enabled);
    }

    public Book getBook(){
        return book;
    }

    /**
     * Values at or below 0 become 0.001 and values at or above 5.0 become 2.0; for example 4.9 is
     * kept and 5 becomes 2.0.
     */
    public void setSwipeSpeedForPageTransition(double swipeSpeedForPageTransition){
        this.swipeSpeedForPageTransition = swipeSpeedForPageTransition;
        if(swipeSpeedForPageTransition <= 0){
            this.swipeSpeedForPageTransition = 0.001f;
        }else if(swipeSpeedForPageTransition >= 5.0){
            this.swipeSpeedForPageTransition = 2.0;
        }
    }

    public void setDelayTimeForCapture(int delay){
        delayTimeForCapture = delay;
    }

    public void setDelayTimeForSearch(int delay){
        delayTimeForSearch = delay;
    }

    public NavPoints getNavPoints(){
        return book.navMap;
    }

    /**
     * Single-paged mode: chapter c = (p+1)/2, paired as (c-1, c) when c is even and (c, c+1) when
     * odd; page 5 gives chapter 3 and the pair (3, 4). Double-paged mode: the pair is (p, p+1) and
     * backupPageIndex = 2(p+1) - 2, so left page 3 gives 6.
     */
    public void backupPosition(){
        if(isSinglePaged()){
            backupPageIndex = this.currentPageIndex;
            int realIndex = (backupPageIndex + 1)/2;
            if(realIndex % 2 == 0){
                backupLeftPage = realIndex - 1;
                backupRightPage = realIndex;
            }else{
                backupLeftPage = realIndex;
                backupRightPage = realIndex + 1;
            }
        }else{
            backupLeftPage = currentPageIndex;
            backupRightPage = backupLeftPage + 1;
            backupPageIndex = (backupRightPage * 2) - 2;
        }
    }

    /**
     * Returns true when the landscape spread is double paged.
     */
    public boolean isDoublePagedForLandscape(){
        // Only spread values 8 and 2 give single pages; 0, 1, 4 and any value not listed give a
        // double spread.
        if(this.spread == 8){
            return false;
        }
        if(this.spread == 0){
            return true;
        }
        if(this.spread == 4){
            return true;
        }
        if(this.spread == 1){
            return true;
        }
        if(this.spread == 2){
            return false;
        }
        return true;
    }

    /**
     * Starts at 20 slots, 12 on KitKat and older, and 7 whenever the transition is Curl or the
     * device counts as low speed. The host page, the DivSlot list and the snapshot height all use
     * this count. Changing the transition or speed class after the page is built would make them
     * disagree.
     */
    private int getMaxDivCount(){
        int maxDivCount = 20;
        if(getOSVersion() <= Build.VERSION_CODES.KITKAT) maxDivCount = 12;
        if(pageTransition == PageTransition.Curl || isLowSpeed()) maxDivCount = 7;
        return maxDivCount;
    }

    /**
     * Returns true when two pages are shown side by side.
     */
    public boolean isDoublePaged(){
        // Portrait always shows one page; landscape follows the spread setting. Before layout the
        // view is 0 × 0, which counts as landscape.
        if(isPortrait()){
            return false;
        }
        return isDoublePagedForLandscape();
    }

    /**
     * Returns true when one page is shown at a time.
     */
    public boolean isSinglePaged(){
        return ! isDoublePaged();
    }

    public void setDirectRead(boolean enabled){
        this.directRead = enabled;
    }

    /**
     * Returns true when a debugger is connected.
     */
    public boolean isDebugging(){
        return Debug.isDebuggerConnected();
    }

    /**
     * Every constructor calls this before initialize.
     */
    private void initDefaults() {
        timeForRendering = 100;
        delayTimeForCapture = 3 * 1000;
        delayTimeForSearch = 500;
    }

    public void setLicenseKey(String key){
        licenseKey = key;
    }

    /**
     * Parses a hexadecimal group and returns -1 for text that is not hex.
     */
    public int convertToInt(String strValue){
        try{
            return Integer.parseInt(strValue, 16);
        }catch(NumberFormatException e){
            return -1;
        }
    }

    // The key has the form XXXX-XXXX-XXXX-XXXX with hexadecimal groups.
    private boolean validateLicense(){
        // licenseChecked is set before any check, so isLicensed caches a failed result as well as
        // a passing one.
        licenseChecked = true;
        licenseValid = false;

        // The key must be 19 characters with dashes at positions 4, 9 and 14, and each of the four
        // groups must parse as hex.
        if(licenseKey == null) return false;
        if(licenseKey.length() != 19) return false;

        if(licenseKey.charAt(4) != '-') return false;
        if(licenseKey.charAt(9) != '-') return false;
        if(licenseKey.charAt(14) != '-') return false;

        String strA = licenseKey.substring(0,4);
        String strB = licenseKey.substring(5,5+4);
        String strC = licenseKey.substring(10,10+4);
        String strD = licenseKey.substring(15,15+4);

        int valueA = convertToInt(strA);
        int valueB = convertToInt(strB);
        int valueC = convertToInt(strC);
        int valueD = convertToInt(strD);

        if(valueA == -1 || valueB == -1 || valueC == -1 || valueD == -1) return false;

        // Each group then has to satisfy its own modular test; the second group is tied to
        // Setting.getVersionNumber() and rejected when that number exceeds the derived value by
        // more than 100.
        if(valueA % 1277 != 1) return false;

        int valueB2 = (valueB % 2087);
        if(valueB2 == 3) valueB2 = 732;
        if(valueB2 <= 732) valueB2 = 732;
        if(Setting.getVersionNumber() - valueB2 > 100) return false;

        if(valueC % 2837 != 1) return false;

        if(valueD % 3323 > 5) return false;

        licenseValid = true;
        return licenseValid;
    }

    /**
     * The first call validates and later calls return the stored result. A key set after the first
     * call is not checked again, because licenseChecked stays true.
     */
    public boolean isLicensed(){
        if(licenseChecked){
            return licenseValid;
        }
        return validateLicense();
    }

    /**
     * Joins key=value fields with colons. It reads book.title, so it needs a loaded book, and it
     * includes the license key.
     */
    private String buildDeviceInfo(){
        String platform = "platform=Android";
        String deviceInfo = "device=" + getDeviceName();
        String model = "model=" + getModelName();
        String os = String.format(Locale.US, "os=%d",getOSVersion());
        String app = "application=" + getApplicationName();
        String key = "key=" + this.licenseKey;
        String skyEPUB = "skyepub fix=" + SdkVersion.getFixVersion();
        String reportTitle = "title=" + book.title;
        return platform
                + ":" + deviceInfo
                + ":" + model
                + ":" + os
                + ":" + skyEPUB
                + ":" + key
                + ":" + app
                + ":" + reportTitle
                + ":" + "format=fixed";
    }

    // Builds a string from charTable using one of the index tables.
    private String buildLookupString(int index){
        // Index 0 and 1 each select a fixed index array into charTable; any other index returns an
        // empty string.
        String lookupString = "";

        int[] indexLevel0 = {15, 4, 4, 9, 11, 30, 27, 27, 11, 21, 11, 26, 11, 17, 5, 2, 9, 6, 23, 26, 24, 2, 4, 27, 3, 2, 9, 8,
                3, 4, 27, 10, 21, 4, 7, 8, 24, 26, 9, 15, 9, 29, 2, 4, 31};
        int[] indexLevel1 = {32, 7, 24, 13, 8, 3, 25, 10, 4, 7, 8, 24, 31};

        if(index == 0){
            for(int i=0;i<indexLevel0.length;++i){
                lookupString += charTable.charAt(indexLevel0[i]);
            }
        }else if(index == 1){
            for(int i=0;i<indexLevel1.length;++i){
                lookupString += charTable.charAt(indexLevel1[i]);
            }
        }
        return lookupString;
    }

    /**
     * Builds a URL from lookup string 0, the literal "01", lookup string 1 and the hex form of
     * buildDeviceInfo, then sends a GET with 300 ms connect and 500 ms read timeouts. The response
     * is ignored and every exception is swallowed. PostLoadTask calls it off the main thread.
     */
    final void sendActivationPing(){
        try{
            new DefaultHttpClient();

            String middle = "01";
            String body = buildDeviceInfo();
            String signed = HexStringConverter.getHexStringConverterInstance().stringToHex(body);
            String head = buildLookupString(0);
            String tail = buildLookupString(1);
            String finalizedms = head + middle + tail + signed;

            HttpGet get = new HttpGet(finalizedms);
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 300);
            HttpConnectionParams.setSoTimeout(params, 500);

            new DefaultHttpClient(params).execute(get);
        }catch(Exception e){
            e.getMessage();
        }
    }

    /**
     * Resolves the application label through its string resource id.
     */
    public String getApplicationName(){
        int stringId = getContext().getApplicationInfo().labelRes;
        return getContext().getString(stringId);
    }

    public void setMaxWidthForCache(int maxWidth){
        maxWidthForCache = maxWidth;
    }

    public int getMaxWidthForCache(){
        return maxWidthForCache;
    }

    /**
     * Sets the page transition type. Curl falls back to None on low speed devices.
     * @param	pageTransition	animation type.
     */
    public void setPageTransition(PageTransition pageTransition)
    {
        // The field is assigned first because isLowSpeed reads it: None and Slide raise the speed
        // threshold to 1200 MHz.
        this.pageTransition = pageTransition;
        if(isLowSpeed() && this.pageTransition == PageTransition.Curl){
            this.pageTransition = PageTransition.None;
        }
    }

    /**
     * Sets the page transition type. Unless force is set, Curl falls back to None on low speed devices.
     * @param	pageTransition	animation type.
     * @param	force			keeps Curl on low speed devices.
     */
    public void setPageTransition(PageTransition pageTransition, boolean force)
    {
        // With force set, Curl is kept even on a low-speed device.
        this.pageTransition = pageTransition;
        if(isLowSpeed() && ! force && this.pageTransition == PageTransition.Curl){
            this.pageTransition = PageTransition.None;
        }
    }

    public void setMediaOverlayListener(MediaOverlayListener listener){
        this.mediaOverlayListener = listener;
    }

    public void setClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setPageMovedListener(PageMovedListener listener)
    {
        pageMovedListener = listener;
    }

    public void setContentListener(ContentListener listener)
    {
        this.mainContentListener = listener;
    }

    public void setContentProvider(ContentProvider provider)
    {
        this.mainContentProvider = provider;
    }

    public void setContentListenerForCache(ContentListener listener)
    {
        this.cacheContentListener = listener;
    }

    public void setContentProviderForCache(ContentProvider provider)
    {
        this.cacheContentProvider = provider;
    }

    public void setSelectionListener(SelectionListener selectionListener) { this.selectionListener = selectionListener; }

    public void setSearchListener(SearchListener	searchListener){ this.searchListener = searchListener; }

    public void setHighlightListener(HighlightListener	highlightListener) { this.highlightListener = highlightListener; }

    public void setCacheListener(CacheListener cacheListener) { this.cacheListener = cacheListener; }

    public void setStateListener(StateListener listener) { this.stateListener = listener; }

    public void setContentListenerClass(Class classParameter) { this.contentListenerClass = classParameter; }

    /**
     * Sets the page index to open first. Values below -1 are treated as -1.
     * @param	pageIndex	start page index.
     */
    public void setStartPageIndex(int pageIndex) {
        if(pageIndex < -1){
            pageIndex = -1;
        }
        this.startPageIndex = pageIndex;
    }

    public void setPagesStackImage(Bitmap image) { this.stackImage = image; }

    public void setPagesCenterImage(Bitmap image) { this.centerImage = image; }

    public void setPagesStackImagePath(String path) { this.stackImagePath = path; }

    public void setPagesCenterImagePath(String path) { this.centerImagePath = path; }

    public void setTimeForRendering(int time) { this.timeForRendering = time; }

    public void setNavigationAreaWidthRatio(float ratio){
        navigationAreaWidthRatio = ratio;
    }

    private void disableZoomControls(WebView wv) {
        // Honeycomb and later hide the controls through settings. Older versions replace a private
        // WebView field with a controller whose zoom controls are hidden, and reflection failures
        // are only printed.
        if (getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            wv.getSettings().setDisplayZoomControls(false);
            return;
        }
        try {
            Field mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
            mZoomButtonsController.setAccessible(true);
            ZoomButtonsController zb = new ZoomButtonsController(wv);
            zb.getZoomControls().setVisibility(View.GONE);
            try {
                mZoomButtonsController.set(wv, zb);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * initDefaults runs before initialize, and in the other constructors the spread and
     * orientation fields are set in between, so view creation sees them.
     */
    public SkyBookView(Context context) {
        super(context);
        initDefaults();
        initialize();
    }

    public SkyBookView(Context context, int spread) {
        // Spread must be set before initialize: the view is still 0 × 0 then, counts as landscape,
        // and createCurlView chooses its view mode from the spread.
        super(context);
        this.initDefaults();
        this.spread = spread;
        this.initialize();
    }

    public SkyBookView(Context context, int spread, int orientation) {
        super(context);
        this.initDefaults();
        this.spread = spread;
        this.orientation = orientation;
        this.initialize();
    }

    public SkyBookView(Context context, int spread, int orientation, int capturePoolSize) {
        super(context);
        this.initDefaults();
        this.spread = spread;
        this.orientation = orientation;
        this.capturePoolSize = capturePoolSize;
        this.initialize();
    }

    public void displayIndex() {
    }

    @Override
    public void movedToLeft(){
        // Converts the curl view's spread index with 2 × index - 5 in both modes, for example
        // index 4 gives page 3.
        this.state = State.BUSY;
        int curlIndex = curlView.getCurrentIndex();
        int pageIndex;
        if(! isSinglePaged()){
            pageIndex = curlIndex * 2 - 5;
        }else{
            pageIndex = curlIndex * 2 - 5;
        }
        goToPage(pageIndex);
    }

    @Override
    public void movedToRight(){
        // Uses 2 × index - 1 in both modes, for example index 4 gives page 7.
        this.state = State.BUSY;
        int curlIndex = curlView.getCurrentIndex();
        int pageIndex;
        if(! isSinglePaged()){
            pageIndex = curlIndex * 2 - 1;
        }else{
            pageIndex = curlIndex * 2 - 1;
        }
        goToPage(pageIndex);
    }

    @Override
    public void moveCancelled(){
        // Marks the view busy without navigating.
        this.state = State.BUSY;
    }

    @Override
    public boolean curlAvailable(boolean next){
        // Always allows a curl; the first- and last-page limits are checked in
        // animateCurlToPrevious and animateCurlToNext before a curl starts.
        return true;
    }

    @Override
    public void moveDone(){
    }

    public void syncCurlView(){
        // Inverse mapping for the curl index: an even page p gives p/2 + 1 and an odd page gives
        // (p-1)/2 + 2. Java's remainder of -1 is -1, so page -1 takes the odd branch and gives 1;
        // page 0 also gives 1, and pages 3 and 4 give 3.
        logDebug("syncCurlView");
        if(curlView != null){
            int curlIndex;
            if(currentPageIndex % 2 == 0){
                curlIndex = currentPageIndex / 2 + 1;
            }else{
                curlIndex = (currentPageIndex - 1) / 2 + 2;
            }
            curlView.setCurrentIndex(curlIndex);
        }
    }

    public boolean isFirstPage(){
        // True for pages -1 and 0, the first spread.
        if(currentPageIndex <= 0) return true;
        return false;
    }

    /**
     * Single-paged mode doubles the spine size because chapters occupy odd indices 2c-1. It also
     * sets curlView.evenPageCount as a side effect, so curlView must exist; for example 5 spine
     * items give 10 single pages (even) or 5 double pages (odd).
     */
    final int getTotalPageCount(){
        int count;
        if(isSinglePaged()){
            count = book.spine.size() * 2;
        }else{
            count = book.spine.size();
        }
        if(count % 2 == 0){
            curlView.evenPageCount = true;
        }else{
            curlView.evenPageCount = false;
        }
        return count;
    }

    /**
     * Double-paged: the last spread starts at count - 2, so 5 items end at left page 3.
     * Single-paged: the last chapter of 5 sits at page 2 × 4 - 1 = 7 = 10 - 3.
     */
    public boolean isLastPage(){
        if(isDoublePaged()){
            if(currentPageIndex >= getTotalPageCount() - 2) return true;
            return false;
        }
        if(currentPageIndex >= getTotalPageCount() - 3) return true;
        return false;
    }

    /**
     * Applies the double-paged rule whatever the current mode is.
     */
    public boolean isLastPage(int pageIndex){
        if(pageIndex >= getTotalPageCount() - 2) return true;
        return false;
    }

    public void setHighlightEnabled(boolean enabled){
        highlightEnabled = enabled;
    }

    /**
     * Writes the same flag as setHighlightEnabled.
     */
    public void setTextSelectable(boolean enabled){
        highlightEnabled = enabled;
    }

    /**
     * Replaces any previous main WebView. Wide viewport and overview mode let the host page's
     * viewport tag drive the scale, caching is off so chapters are fetched fresh, and the
     * JavaScript bridge is added before any page loads.
     */
    private void createMainWebView(){
        if(this.webView != null){
            removeView(this.webView);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        this.webView = new FixedWebView(this.getContext());
        this.webView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        webView.setId(101);

        PageWebViewClient webViewClient = new PageWebViewClient(this);
        webViewClient.setController(this);

        AlertChromeClient chromeClient = new AlertChromeClient(this);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // Above Lollipop this lets draw() render the whole document instead of only the visible
        // part, which the curl snapshot depends on.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            FixedWebView.enableSlowWholeDocumentDraw();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        jsBridge = new ConfigHolder(this);
        webView.addJavascriptInterface(jsBridge, jsBridge.getInterfaceName());

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);

        // 0x555555 has a zero alpha byte, so this background is transparent.
        webView.setBackgroundColor(0x555555);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setOnLongClickListener(new WebViewLongClickListener(this));

        if(getOSVersion() > Build.VERSION_CODES.JELLY_BEAN){
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        disableZoomControls(this.webView);

        webView.controller = this;
        bringChildToFront(webView);
        addView(webView);
    }

    /**
     * Hidden WebView whose getScale() serves as the device pixel ratio in computeMargins; it never
     * loads content here.
     */
    private void createSizingWebView(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        this.hiddenWebView = new WebView(this.getContext());
        this.hiddenWebView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = 100;
        params.height = 200;
        hiddenWebView.setId(109);
        hiddenWebView.getSettings().setLoadWithOverviewMode(true);
        hiddenWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        hiddenWebView.getSettings().setUseWideViewPort(true);
        hiddenWebView.getSettings().setBuiltInZoomControls(true);
        hiddenWebView.setScrollbarFadingEnabled(true);

        addView(hiddenWebView);
        hiddenWebView.setVisibility(INVISIBLE);
    }

    /**
     * Recreates the capture pool from scratch; each capture view is added as a child and tracked
     * in captureViews.
     */
    private void createCapturePool(){
        captureViews.clear();
        for(int i=0;i<capturePoolSize;++i){
            createCaptureView();
        }
    }

    /**
     * A 1 × 2 pixel software-layer WebView centred on this view, with its own PageWebViewClient
     * and long clicks disabled, used to render chapters for the cache.
     */
    private void createCaptureView(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        WebViewForCapture webView = new WebViewForCapture(this.getContext());
        webView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = 1;
        params.height = 2;
        params.leftMargin = getWidth()/2 - (params.width/2);
        params.topMargin = getHeight()/2 - (params.height/2);

        PageWebViewClient webViewClient = new PageWebViewClient(this);
        webViewClient.setController(this);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            WebViewForCapture.enableSlowWholeDocumentDraw();
        }

        webView.setWebViewClient(webViewClient);
        webView.setId(108);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.setScrollbarFadingEnabled(true);
        webView.setOnLongClickListener(new CaptureLongClickListener(this));
        webView.setLongClickable(false);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        addView(webView);
        captureViews.add(webView);
    }

    /**
     * Returns the first capture view reporting itself available, or null when all are busy.
     */
    final WebViewForCapture getAvailableCaptureView(){
        for(int i=0;i<capturePoolSize;++i){
            WebViewForCapture cv = (WebViewForCapture)captureViews.get(i);
            if(cv.isAvailable()){
                return cv;
            }
        }
        return null;
    }

    /**
     * Hidden WebView into which searchChapter loads each chapter with a "-search" suffix;
     * findAllInChapter runs findAll in it.
     */
    private void createSearchWebView(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.searchWebView = new WebView(this.getContext());
        this.searchWebView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = 100;
        params.height = 200;
        PageWebViewClient webViewClient = new PageWebViewClient(this);
        webViewClient.setController(this);
        searchWebView.setWebViewClient(webViewClient);
        searchWebView.setId(200);
        searchWebView.getSettings().setJavaScriptEnabled(true);
        searchWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        searchWebView.getSettings().setUseWideViewPort(true);
        searchWebView.getSettings().setLoadWithOverviewMode(true);
        searchWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        searchWebView.setScrollbarFadingEnabled(true);
        addView(searchWebView);
        searchWebView.setVisibility(INVISIBLE);
    }

    private void createCurlView(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        this.curlView = new CurlView(getContext());
        this.curlView.setPageProvider(new PageProvider(this));
        this.curlView.setSizeChangedObserver(new CurlStateListener(this));
        curlView.setBackgroundColor(this.windowColor);
        this.curlView.setCurlListener(this);
        this.curlView.setLayoutParams(params);
        // render only when requested
        this.curlView.setRenderMode(0);

        // The view mode is fixed here from the layout at creation: 2 for two pages, 1 for one.
        if(!isSinglePaged()){
            this.curlView.setViewMode(2);
        }else{
            this.curlView.setViewMode(1);
        }

        addView(curlView);
    }

    /**
     * Added after the page views so it lies above them in the child order.
     */
    private void createFixedControlView(){
        fixedControlView = new LicenseOverlayView(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        fixedControlView.setLayoutParams(params);
        fixedControlView.setController(this);
        addView(fixedControlView);
    }

    /**
     * Blanks the main WebView, recycles the snapshot and removes every child; initialize calls it
     * first so each initialization rebuilds all views.
     */
    private void clearWebViews(){
        if (webView != null) {
            webView.loadUrl("about:blank");
        }

        if(cachedPageBitmap != null) {
            if(!cachedPageBitmap.isRecycled()) cachedPageBitmap.recycle();
            cachedPageBitmap = null;
        }

        removeAllViews();
    }

    /**
     * Teardown on detach: recycles every slot bitmap, removes the helper views and leaves
     * captureViews null.
     */
    private void releaseViews(){
        for(int i=0;i<divs.size();++i){
            DivSlot div = (DivSlot) divs.get(i);
            if(div.leftBitmap != null && !div.leftBitmap.isRecycled()) div.leftBitmap.recycle();
            if(div.rightBitmap != null && !div.rightBitmap.isRecycled()) div.rightBitmap.recycle();
        }

        for(int i=0;i<captureViews.size();++i){
            removeView((WebView)captureViews.get(i));
        }
        captureViews.clear();
        captureViews = null;

        removeView(searchWebView);
        removeView(hiddenWebView);
        removeView(curlView);
        removeView(webView);
        removeView(fixedControlView);

        removeAllViews();
    }

    private void initialize(){
        // Allows network access on the main thread for this thread's policy.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

        clearWebViews();
        setBackgroundColor(0x555555);

        // Creation order sets the drawing order: helper WebViews, capture pool, curl view, main
        // WebView, control overlay and debug view, each drawn above the previous ones.
        createSearchWebView();
        createSizingWebView();
        createCapturePool();
        createCurlView();
        createMainWebView();
        createFixedControlView();
        addDebugView();
        state = State.NORMAL;
        leftPageIndex = 0;
        rightPageIndex = 0;

        Activity activity =  (Activity)this.getContext();
    }

    /**
     * On-screen rectangle of a two-page spread: book width × 2 by book height, scaled by the
     * WebView scale, offset by the scaled margins and shifted by the content scroll.
     */
    final Rect computeWebViewRect(){
        float scale = webView.getScale();
        int dy = topMargin;
        int dx = leftMargin;
        int width = book.fixedWidth*2;
        int height = book.fixedHeight;

        int scaledWidth = (int)(width * scale);
        int scaledHeight = (int)(height * scale);
        int scaledLeft = (int)(dx * scale);
        int scaledTop = (int)(dy * scale);

        int left = scaledLeft - webView.contentScrollX;
        int top = scaledTop - webView.contentScrollY;
        Rect actualRect = new Rect();
        actualRect.left = left;
        actualRect.top = top;
        actualRect.right = left + scaledWidth;
        actualRect.bottom = top + scaledHeight;
        return actualRect;
    }

    public void calcGlFactors(){
        updateCurlFrustum();
    }

    /**
     * Compares the content height in CSS pixels with two page heights; for example with
     * totalContentHeight 1000, a content height of 7000 counts as long.
     */
    public boolean isLongWebView(){
        int realContentHeight = (int)((double)webView.getContentHeight() / webView.getScale());
        int doublePageHeight = (int)totalContentHeight * 2;

        if(realContentHeight > doublePageHeight){
            return true;
        }
        return false;
    }

    /**
     * Vertical offset of the current slot when slots are stacked in a long document, otherwise 0.
     */
    public int getDeltaY(){
        int deltaY;
        if(!isLongWebView()){
            deltaY = 0;
        }else{
            deltaY = (int)(currentDivIndex * totalContentHeight);
        }
        return deltaY;
    }

    // Maps the visible part of the WebView content to the curl view frustum.
    private void updateCurlFrustum(){
        // The curl frustum spans 2 units vertically and 2 × screenRatio horizontally. The visible
        // part of the scrolled content is mapped into it; for example when the content width
        // equals the view width, visibleRatio is 1 and the frustum is the full 2 × screenRatio by
        // 2.
        float screenRatio = (float)getWidth() / getHeight();

        float scale = webView.getScale();
        int scrollX = webView.getContentScrollX();
        int scrollY = (int)(webView.getContentScrollY() - getDeltaY() * webView.getScale());
        int webViewContentWidth = webView.contentWidth();
        webView.contentHeight();

        float calcContentHeight = totalContentHeight * scale;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float ratio = screenRatio / (totalContentWidth / totalContentHeight);
        float centerX = webViewContentWidth / 2;
        float centerY = calcContentHeight / 2.0f;
        float offsetX = centerX - viewWidth / 2;
        float offsetY = centerY - viewHeight / 2;
        float left = scrollX - offsetX;
        float top = scrollY - offsetY;
        float normalizedX = left / webViewContentWidth;
        float normalizedY = top / calcContentHeight;
        float frustumX = screenRatio * 2.0f * normalizedX;
        float frustumY = -(ratio * 2.0f) * normalizedY;
        float visibleRatio = (float)viewWidth / webViewContentWidth;
        float frustumWidth = screenRatio * 2.0f * visibleRatio;
        float frustumHeight = 2.0f * visibleRatio;
        float minX = frustumX - frustumWidth / 2.0f;
        curlView.setFrustum(minX, minX + frustumWidth, frustumY - frustumHeight / 2.0f, frustumY + frustumHeight / 2.0f);
    }

    /**
     * Values at or below 0 become 0.5 and values above 1 become 1.
     */
    public void setCurlQuality(double curlQuality){
        if(curlQuality <= 0) curlQuality = 0.5;
        if(curlQuality > 1) curlQuality = 1;
        this.curlQuality = curlQuality;
    }

    public void setAutoScroll(boolean enabled){
        this.autoScroll = enabled;
    }

    /**
     * Returns a new, horizontally flipped bitmap made with a scale of (-1, 1).
     */
    Bitmap mirrorBitmap(Bitmap bitmap)
    {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);
    }

    /**
     * Leaves encodedCenter unchanged when no centre image was set.
     */
    private void encodeCenterImage(){
        if(centerImage != null) encodedCenter = getStringFromBitmap(centerImage);
    }

    private void encodeStackImage(){
        if(stackImage != null) encodedStack = getStringFromBitmap(stackImage);
    }

    /**
     * Sends a synthetic event straight to the curl view's processAction instead of through touch
     * dispatch.
     */
    private void sendTouchDown(int x, int y){
        MotionEvent e = makeMotionEvent(x,y,MotionEvent.ACTION_DOWN);
        curlView.processAction(e);
    }

    final void sendTouchUp(int x, int y){
        MotionEvent e = makeMotionEvent(x,y,MotionEvent.ACTION_UP);
        curlView.processAction(e);
    }

    public void curlToLeft(){
        animateCurlToPrevious();
    }

    public void curlToRight(){
        animateCurlToNext();
    }

    /**
     * Order of checks: a curl already running, the first page (reported as a failed move), the
     * Slide and None transitions (animate and jump back one spread), then a curl refused under
     * load. Otherwise it presses at 20% of the width and one third of the height, for example x =
     * 200 on a 1000-pixel view, and continues 300 ms later.
     */
    private void animateCurlToPrevious() {
        if(curlInProgress) return;

        if (isFirstPage()) {
            fireFailedToMoveEvent(false);
            return;
        }
        if(this.pageTransition == PageTransition.Slide){
            translateAnimateWebView(false);
            goBackTwoPages();
            return;
        }
        if(this.pageTransition == PageTransition.None){
            alphaAnimateWebView(false);
            goBackTwoPages();
            return;
        }

        if(this.pageTransition == PageTransition.Curl && weightedLoad >= transitionThreshold && weightedLoadEnabled){
            return;
        }

        stopBringTask();
        this.state = State.BUSY;
        dragOffset = (int)(curlView.getWidth() * 0.2f);
        curlInProgress = true;
        curlView.isAutomatic = true;
        if (curlView != null) {
            bringCurlViewToFront();
        }
        sendTouchDown(dragOffset, curlView.getHeight()/3);
        curlView.invalidate();

        int delay = 100 + 200;
        new Handler().postDelayed(new AnimateCurlForwardRunnable(this),delay);
    }

    /**
     * Mirrors animateCurlToPrevious from the right edge, for example pressing at x = 800 on a
     * 1000-pixel view, and finishes through AnimateCurlBackRunnable.
     */
    private void animateCurlToNext(){
        if(curlInProgress) return;

        if (isLastPage()) {
            fireFailedToMoveEvent(true);
            return;
        }
        if(this.pageTransition == PageTransition.Slide){
            translateAnimateWebView(true);
            goForwardTwoPages();
            return;
        }
        if(this.pageTransition == PageTransition.None){
            alphaAnimateWebView(true);
            goForwardTwoPages();
            return;
        }

        if(this.pageTransition == PageTransition.Curl && weightedLoad >= transitionThreshold && weightedLoadEnabled){
            return;
        }

        stopBringTask();
        this.state = State.BUSY;
        dragOffset = (int)(curlView.getWidth() * 0.2f);
        curlInProgress = true;
        curlView.isAutomatic = true;
        if(curlView != null){
            bringCurlViewToFront();
        }
        sendTouchDown(curlView.getWidth() - dragOffset, curlView.getHeight() / 3);
        curlView.invalidate();

        int delay = 100 + 200;
        new Handler().postDelayed(new AnimateCurlBackRunnable(this),delay);
    }

    public void startBringTask(){
        // Does nothing while the web views are already in front. Otherwise it restarts the timer
        // so BringToFrontTask runs every millisecond until stopBringTask.
        if(fixedViewsInFront) return;

        logDebug("startBringTask");
        stopBringTask();
        bringStopped = false;
        bringTimer = new Timer();
        BringToFrontTask task = new BringToFrontTask(this);

        int additional = (int)((double)timeForRendering * weightedLoad);
        additional += timeForRendering;
        bringTimer.schedule(task,1,1);
    }

    /**
     * Safe to call repeatedly; it cancels any timer and marks the task stopped.
     */
    public void stopBringTask(){
        if(bringTimer != null) bringTimer.cancel();
        bringStopped = true;
        bringTimer = null;
    }

    public void toggleBrings(){
        if(fixedViewsInFront){
            bringCurlViewToFront();
        }else{
            bringWebViewToFront();
        }
    }

    /**
     * After KitKat the swap is deferred 500 ms to ShowContentRunnable after invalidating. On
     * KitKat and older the views are raised at once and the state returns to NORMAL.
     */
    final void bringWebViewToFront() {
        if(getOSVersion()>Build.VERSION_CODES.KITKAT){
            int delay = 500;
            postInvalidate();
            webView.invalidate();
            webView.postInvalidate();
            if(getOSVersion() <= Build.VERSION_CODES.KITKAT){
                delay = 1;
            }
            new Handler().postDelayed(new ShowContentRunnable(this), delay);
        }else {
            bringChildToFront(webView);
            bringChildToFront(fixedControlView);
            state = State.NORMAL;
            fixedViewsInFront = true;
        }
    }

    /**
     * Has no effect unless the transition is Curl. After KitKat it defers to ShowCurlRunnable: 100
     * ms when idle, 250 ms when not NORMAL. Older versions raise the curl view at once and give
     * the overlay the current page rectangle.
     */
    public void bringCurlViewToFront() {
        if(getOSVersion()>Build.VERSION_CODES.KITKAT){
            int delay = 100;
            if(state != State.NORMAL){
                delay = 250;
            }
            logDebug("bringCurlViewToFront");

            if(pageTransition != PageTransition.Curl) return;
            new Handler().postDelayed(new ShowCurlRunnable(this), delay);
        }else {
            if(pageTransition != PageTransition.Curl) return;
            bringChildToFront(curlView);
            bringChildToFront(fixedControlView);
            fixedControlView.setPage(computeWebViewRect(), webView.getScale(), false);
            postInvalidate();
            fixedViewsInFront = false;
        }
    }

    /**
     * Down time and event time are both the current uptime and meta state is 0, so each event
     * looks like a fresh touch.
     */
    public MotionEvent makeMotionEvent(int x, int y, int action){
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(
                downTime,
                eventTime,
                action,
                x,
                y,
                0
        );
    }

    /**
     * Chapter of the current page. Single-paged mode uses integer division (p+1)/2, so -1 gives 0
     * and 5 gives 3; double-paged indices are already chapters.
     */
    public int getRealPageIndex() {
        int chapterIndex;
        if (isSinglePaged()) {
            chapterIndex = (currentPageIndex + 1) / 2;
        } else {
            chapterIndex = currentPageIndex;
        }
        return chapterIndex;
    }

    public int getRealPageIndex(int pageIndex){
        int chapterIndex;
        if(isSinglePaged()){
            chapterIndex = (pageIndex + 1) / 2;
        }else{
            chapterIndex = pageIndex;
        }
        return chapterIndex;
    }

    /**
     * Treats the book as one chapter whose pages are spine items. Chapter and page both come from
     * getRealPageIndex() for the current page, clamped to 0, and position is page / spine size,
     * for example 3 / 10 = 0.3.
     */
    private PageInformation makePageInformation(int pageIndex){
        PageInformation pi = new PageInformation();
        pi.bookCode = bookCode;
        pi.chapterIndex = getRealPageIndex();
        pi.numberOfChaptersInBook = 1;
        pi.pageIndex = getRealPageIndex();
        if(pi.pageIndex < 0){
            pi.pageIndex = 0;
        }
        pi.numberOfPagesInChapter = book.spine.size();
        pi.pagePositionInBook = (float)pi.pageIndex / pi.numberOfPagesInChapter;
        pi.pagePositionInChapter = pi.pagePositionInBook;
        return pi;
    }

    /**
     * Compresses to PNG (the quality argument has no effect for PNG) and returns a data URL.
     * Base64.DEFAULT inserts line breaks in the encoded text.
     */
    public String getStringFromBitmap(Bitmap bitmapPicture) {
        ChunkedByteArrayStream pngStream = new ChunkedByteArrayStream();
        bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
        String encodedImage = Base64.encodeToString(pngStream.toByteArray(), Base64.DEFAULT);
        return "data:image/png;base64," + encodedImage;
    }

    /**
     * Builds the host page template. Upper-case words such as TOTALWIDTH and DIVPOS3 are
     * placeholders that buildPageHtml replaces, so a new placeholder must be added in both places.
     */
    private String buildHtmlPage(){
        String html = "";
        html += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        html += "<!DOCTYPE HTML>\n";
        html += "<html xmlns=\"http://www.w3.org/1999/xhtml\" style='padding:0;margin:0;'>\n";
        // The scale placeholders are replaced by computeMargins values; setViewportScale rewrites
        // the same meta tag later through its id 'vp'.
        html += "\t<meta name = 'viewport' id='vp' content = \"width=TOTALWIDTHpx; initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes\"/>\n";
        html += "<head>\n";
        html += "<style>\n";
        String css = "";
        css = "\tbody { -webkit-touch-callout: none !important; }\n";
        css += "\tdiv { -webkit-touch-callout: none !important; }\n";
        css += "\tp { -webkit-touch-callout: none !important; }\n";
        css += "\ta { -webkit-touch-callout: none !important; }\n";
        html += css;
        html += "</style>\n";

        html += "\t<script language='javascript'>";

        String js = "";
        js += "\t\tvar oldColor,oldElement;";
        // The JavaScript slot count comes from the same getMaxDivCount() as the div loop below and
        // setupDivs, so all three agree.
        js += " \t\tvar maxDivs = " + getMaxDivCount() + ";\n";
        js += "\t\tvar currentDivIndex = 0;\n";
        js += "\t\t";
        js += "\t\t";
        js += "\t\tfunction changeElementColor(hash,color,isLeft) {";
        js += "\t\t\t\tvar element,iframe,innerDoc;";
        js += "\t\t\t\tif (isLeft) {";
        js += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
        js += "\t\t\t\t}else {";
        js += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
        js += "\t\t\t\t}";
        js += "\t\t\t\tinnerDoc = (iframe.contentDocument) ? iframe.contentDocument : iframe.contentWindow.document;";
        js += "\t\t\t\telement=innerDoc.getElementById(hash);";
        js += "\t\t\t\toldColor=element.style.backgroundColor;";
        js += "\t\t\t\toldElement=element;";
        js += "\t\t\t\telement.style.backgroundColor = color;";
        js += "\t\t}";
        js += "";
        // Runs startPage in a frame only if its slot is the one in front; errors inside frames are
        // swallowed.
        js += "\t\tfunction start(divIndex,isLeft) {";
        js += "\t\t\tif (divIndex!=currentDivIndex) return;";
        js += "\t\t\ttry {";
        js += "\t\t\t\tvar element,iframe,iWindow;";
        js += "\t\t\t\tif (isLeft) {";
        js += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        js += "\t\t\t\t}else {";
        js += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        js += "\t\t\t\t}";
        js += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        js += "\t\t\t\tif (iWindow!=null) iWindow.startPage();";
        js += "\t\t\t}catch(err){}";
        js += "\t\t}";
        js += "\t\t";
        js += "\t\t";
        js += "\t\tfunction stop(divIndex,isLeft) {";
        js += "\t\t\ttry {";
        js += "\t\t\t\tvar element,iframe,iWindow;";
        js += "\t\t\t\tif (isLeft) {";
        js += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        js += "\t\t\t\t}else {";
        js += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        js += "\t\t\t\t}";
        js += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        js += "\t\t\t\tif (iWindow!=null) iWindow.stopPage();\n";
        js += "\t\t\t}catch(err){}";
        js += "\t\t}";
        js += "\t\t";
        js += "\t\t";
        js += "\t\tfunction deselect(divIndex,isLeft) {";
        js += "\t\t\ttry {";
        js += "\t\t\t\tvar element,iframe,iWindow;";
        js += "\t\t\t\tif (isLeft) {";
        js += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        js += "\t\t\t\t}else {";
        js += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        js += "\t\t\t\t}";
        js += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        js += "\t\t\t\tif (iWindow!=null) iWindow.deselect();\n";
        js += "\t\t\t}catch(err){}";
        js += "\t\t}";
        js += "\t\t";
        js += "\t\t";
        // Evaluates source in the left or right iframe of the current slot and returns its value,
        // which evaluateJavascript callbacks receive.
        js += "\t\tfunction execute(src,isLeft) {";
        js += "\t\t\ttry {";
        js += "\t\t\t\tvar element,iframe,iWindow,res;";
        js += "\t\t\t\tif (isLeft) {";
        js += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
        js += "\t\t\t\t}else {";
        js += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
        js += "\t\t\t\t}";
        js += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        js += "\t\t\t\tif (iWindow!=null) res = iWindow.eval(src);";
        js += "\t\t\t\treturn res;";
        js += "\t\t\t}catch(err){}";
        js += "\t\t}";
        js += "\t\t";
        js += "\t\t";
        // Like execute, but for an explicit slot, so scripts can reach slots that are loaded but
        // not shown.
        js += "\t\tfunction executeScript(src,divIndex,isLeft) {";
        js += "\t\t\ttry {";
        js += "\t\t\t\tvar element,iframe,iWindow,res;";
        js += "\t\t\t\tif (isLeft) {";
        js += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        js += "\t\t\t\t}else {";
        js += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        js += "\t\t\t\t}";
        js += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        js += "\t\t\t\tif (iWindow!=null) res = iWindow.eval(src);";
        js += "\t\t\t\treturn res;";
        js += "\t\t\t}catch(err){}";
        js += "\t\t}";
        js += "\t\t";
        js += "\t\t";
        js += "\t\tfunction restoreElementColor() {";
        js += "\t\t\t\toldElement.style.backgroundColor=oldColor;";
        js += "\t\t}";
        js += "";
        // Replaces the slot's page div with a new iframe sized to the book page; its onload
        // injects fixedScript.js into the loaded chapter.
        js += "\t\tfunction loadContentToLeftFrame(divIndex,leftSrc) {";
        js += "\t\t\tdocument.getElementById('LeftPage'+divIndex).innerHTML = '<iframe  onload=\"loadScriptForLeftFrame('+divIndex+');\" id=\"leftFrame'+divIndex+'\" src=\"'    +leftSrc+    '\" frameborder=\"no\" width=\"ABSOLUTELEFTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
        js += "\t\t}";
        js += "";
        js += "\t\tfunction loadContentToRightFrame(divIndex,rightSrc) {";
        js += "\t\t\tdocument.getElementById('RightPage'+divIndex).innerHTML = '<iframe  onload=\"loadScriptForRightFrame('+divIndex+');\" id=\"rightFrame'+divIndex+'\" src=\"'    +rightSrc+    '\" frameborder=\"no\" width=\"ABSOLUTERIGHTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
        js += "\t\t}";
        js += "";
        // The zero-delay timeout runs the frame swap on a later turn of the page's event loop.
        js += "\t\tfunction loadContentToLeft(divIndex,src) {";
        js += "\t\t\tsetTimeout(function() {";
        js += "\t\t\t\tloadContentToLeftFrame(divIndex,src);";
        js += "\t\t\t},0);";
        js += "\t\t}";
        js += "";
        js += "\t\tfunction loadContentToRight(divIndex,src) {";
        js += "\t\t\tsetTimeout(function() {";
        js += "\t\t\t\tloadContentToRightFrame(divIndex,src);";
        js += "\t\t\t},0);";
        js += "\t\t}";
        js += "";
        js += "\t\tfunction loadScriptForLeftFrame(divIndex) {";
        js += "\t\t\tloadScriptForFrame(divIndex,true);";
        js += "\t\t}";
        js += "\t\tfunction loadScriptForRightFrame(divIndex) {";
        js += "\t\t\tloadScriptForFrame(divIndex,false);";
        js += "\t\t}";
        js += "\t\tfunction testEngine() {";
        js += "\t\t\treturn document.getElementById('body').scrollWidth;";
        js += "\t\t}";
        js += "";
        // Appends a script tag for fixedScript.js to the frame's head, reaching the document
        // through contentDocument or contentWindow.
        js += "\t\tfunction loadScriptForFrame(divIndex,isLeft) {";
        js += "\t\t\tvar frameName;";
        js += "\t\t\tif (isLeft) frameName = 'leftFrame'+divIndex;";
        js += "\t\t\telse \t\tframeName = 'rightFrame'+divIndex;";
        js += "\t\t\tvar rawframe = document.getElementById(frameName);";
        js += "\t\t\tvar doc = rawframe.contentDocument;";
        js += "\t\t\tif (!doc && rawframe.contentWindow) {";
        js += "\t\t\t\tdoc = rawframe.contentWindow.document;";
        js += "\t\t\t}";
        js += "\t\t\tvar script = document.createElement('script');";
        js += "\t\t\tscript.type = \"text/javascript\";";
        js += "\t\t\tscript.src = \"fixedScript.js\";";
        js += "\t\t\tdoc.head.appendChild(script);";
        js += "\t\t\t";
        js += "\t\t}";
        js += "";
        js += "\t\tfunction fitHeight(height) {";
        js += "\t\t\talert('window.innerHeight:'+window.innerHeight);";
        js += "\t\t\twindow.resizeTo(window.innerWidth,hegith);";
        js += "\t\t}";
        js += "";
        // Sets currentDivIndex, stops the frames of every other slot and starts the chosen one.
        // The lines below are chosen while the page is built, from the current paging mode and
        // layout flags.
        js += "\t\tfunction bringDivToFront(divIndex) {\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\tcurrentDivIndex = divIndex;\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\tfor (var i=0; i<maxDivs; i++) {\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\tvar targetDiv = 'div'+i;\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\tif (divIndex!=i) {\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\t\t\tstop(i,true);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        // Right frames exist only in double-paged mode, so calls for them are emitted only then.
        if(!isSinglePaged()){
            js += "stop(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        }
        // With isDivMode() false this always emits z-index lines; slots are also hidden with
        // visibility and display.
        if(!isDivMode() || zIndexEnabled){
            js += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = -10000; \t\n";
        }
        if(!isDivMode()){
            js += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='hidden';\n";
            js += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.display='none';\n";
        }
        js += "\t\t\t\t\t}else {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\t\t\tstart(i,true); \t\t\t\t\t\t\t\t\t\t\t\t\n";
        if(!isSinglePaged()){
            js += "start(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        }
        if(!isDivMode() || zIndexEnabled){
            js += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = 10000;\t\n";
        }
        if(!isDivMode()){
            js += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='visible';\n";
            js += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.display='block';\n";
        }
        js += "\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\treturn 'Finished';\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\tfunction deselectAll() {\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\tfor (var i=0; i<maxDivs; i++) {\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\tdeselect(i,true);\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        if(!isSinglePaged()){
            js += "deselect(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        }
        js += "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        js += "\t</script>";

        html += js;
        html += "</head>\n";
        html += "<body style='width:TOTALWIDTHpx;overflow:hidden'>\n";

        // Each slot holds margin layers coloured with the window colour around the left page host,
        // an optional right page host, and, in double-paged mode, the optional stack and centre
        // images.
        for(int i=0;i<getMaxDivCount();++i){
            html += "\t<div id='div" + i + "' style='background:WINDOWCOLOR;position:absolute;top:DIVPOS" + i + "px;left:0px;width:TOTALWIDTHpx;'>\n";

            html += "\t\t<div id='TopLayer" + i +"' style='position:absolute;top:0px;left:0px;width:TOTALWIDTHpx;height:TOPMARGINpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";

            html += "\t\t<div id='LeftLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:0px;width:LEFTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";

            html += "\t\t<div id='LeftPage" + i + "' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:ABSOLUTELEFTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:white'>\n";
            html += "\t\t</div>\n";

            // Single-paged pages have no RightPage div, so loadContentToRightFrame must not be
            // called for them.
            if(!isSinglePaged()){
                html += "\t\t<div id='RightPage" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTPAGEXpx;width:ABSOLUTERIGHTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                html += "\t\t</div>\n";
            }

            html += "\t\t<div id='RightLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTLAYERXpx;width:RIGHTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";

            html += "\t\t<div id='BottomLayer" + i + "' style='position:absolute;top:BOTTOMYpx;left:0px;width:TOTALWIDTHpx;height:BOTTOMMARGINpx;overflow:auto;background:WINDOWCOLOR'>\n";
            html += "\t\t</div>\n";

            if(this.stackImage != null && !isSinglePaged()){
                html += "\t<div id='LeftStackLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                html += "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
                html += "\t</div>\n";

                html += "\t<div id='RightStackLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTSTACKXpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                html += "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
                html += "\t</div>\n";
            }
            if(this.centerImage != null && ! isSinglePaged()){
                html += "\t<div id='PagesCenterLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:PAGESCENTERXpx;width:60px;height:ABSOLUTEHEIGHTpx;overflow:hidden'>\n";
                html += "\t<img src=\"CENTERPNG\"  height='ABSOLUTEHEIGHTpx' width='60px' />\n";
                html += "\t</div>\n";
            }

            html += "\t</div>";
        }
        html += "</body>\n";

        html += "</html>\n";
        return html;
    }

    /**
     * Reads the two digits after "Chrome/" in the user agent, for example "Chrome/96.0" gives 96.
     * Any failure returns -1.
     */
    public int getWebViewVersion(){
        try{
            String userAgent = webView.getSettings().getUserAgentString();
            int pos = userAgent.indexOf("Chrome") + 7;
            return Integer.parseInt(userAgent.substring(pos, pos+2));
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    public void setAdobeStyleEnabled(boolean enabled){
        adobeStyleEnabled = enabled;
    }

    public boolean isAdobeStyleEnabled(){
        return adobeStyleEnabled;
    }

    /**
     * Chapter to page index: in single-paged mode chapter 0 becomes -1 and chapter 4 becomes 7;
     * double-paged indices are unchanged.
     */
    int toSpreadIndex(int index){
        int pageIndex = index;
        if(isSinglePaged()){
            pageIndex = (index * 2) - 1;
        }
        return pageIndex;
    }

    /**
     * Builds a search highlight whose start and end index are both the result's uniqueIndex and
     * stores it as pending. It is drawn once the page's slot exists, and navigation is deferred 1
     * ms.
     */
    public void gotoPageBySearchResult(SearchResult sr, int color){
        Highlight h = new Highlight();
        h.bookCode = bookCode;
        h.chapterIndex = sr.chapterIndex;
        h.startIndex = sr.uniqueIndex;
        h.startOffset = sr.startOffset;
        h.endIndex = sr.uniqueIndex;
        h.endOffset = sr.endOffset;
        h.text = sr.text;
        h.forSearch = true;
        h.color = color;
        pendingSearchHighlight = h;

        pendingPage = toSpreadIndex(sr.chapterIndex);
        delayHandler.postDelayed(pendingPageRunnable,1);
    }

    public void gotoPageByHighlight(Highlight highlight){
        pendingPage = toSpreadIndex(highlight.chapterIndex);
        delayHandler.postDelayed(pendingPageRunnable,1);
    }

    public void gotoPageByNavPoint(NavPoint navPoint){
        pendingPage = toSpreadIndex(navPoint.chapterIndex);
        delayHandler.postDelayed(pendingPageRunnable,1);
    }

    /**
     * Requires the exact SkyProvider class; subclasses are not given the book.
     */
    private void attachBookToProvider(Book book){
        if(mainContentProvider != null && mainContentProvider.getClass() == SkyProvider.class){
            ((SkyProvider)mainContentProvider).setBook(book);
        }
    }

    /**
     * The primary port serves the main listener or provider with the connection listener attached;
     * the secondary port serves the cache pair. Any exception is only logged, so servers after the
     * failing one are not started.
     */
    private void startContentServers(){
        ResourceConnectionListener connectionListener =  new ResourceConnectionListener(this);
        try {
            int primaryPort = Setting.getPort0();
            int secondaryPort = Setting.getPort1();

            if(mainContentListener != null) {
                primaryServer = new ContentServer(primaryPort,serverHandler,this.baseDirectory,mainContentListener,connectionListener, true);
                primaryServer.start();
            }

            if(mainContentProvider != null) {
                if(mainContentProvider.getClass() == SkyProvider.class){
                    ((SkyProvider)mainContentProvider).setContext(this.getContext());
                }
                primaryServer = new ContentServer(primaryPort,serverHandler,this.baseDirectory,mainContentProvider,connectionListener, true);
                primaryServer.start();
            }

            if(cacheContentListener != null){
                secondaryServer = new ContentServer(secondaryPort,serverHandler,this.baseDirectory,cacheContentListener,null);
                secondaryServer.start();
            }

            if(cacheContentProvider != null){
                if(cacheContentProvider.getClass() == SkyProvider.class){
                    ((SkyProvider)cacheContentProvider).setContext(this.getContext());
                }
                secondaryServer = new ContentServer(secondaryPort,serverHandler,this.baseDirectory,cacheContentProvider,null);
                secondaryServer.start();
            }
        } catch (Exception e) {
            logDebug(e.getMessage());
        }
    }

    /**
     * Can be called repeatedly; it leaves the field null.
     */
    private void stopPrimaryServer(){
        if(primaryServer != null){
            primaryServer.stop();
            primaryServer = null;
        }
        primaryServer = null;
    }

    private void stopSecondaryServer(){
        if(secondaryServer != null){
            secondaryServer.stop();
            secondaryServer = null;
        }
        secondaryServer = null;
    }

    /**
     * Stops the cache server before the main one, then blanks the main WebView and stops the bring
     * timer.
     */
    private void stopAllServers(){
        stopSecondaryServer();
        stopPrimaryServer();

        webView.clearContent();
        webView.loadUrl("about:blank");

        stopBringTask();
    }

    /**
     * Opens the URL with ACTION_VIEW from this view's context; startActivity throws if no
     * application handles it.
     */
    void openExternalUrl(String url){
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        getContext().startActivity(intent);
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterErrorReceiver();

        super.onDetachedFromWindow();

        webView.getSettings().setBuiltInZoomControls(true);

        Setting.resetPorts();
        stopAllServers();

        if(hasMediaOverlay) mediaOverlayPlayer.stop();
        if(bitmapCache != null)
            bitmapCache.clear();

        clearWebViews();
        releaseViews();
    }

    /**
     * Pairing rule: odd p gives (p, p+1) and even p gives (p-1, p), so 4 gives (3, 4) and the
     * current page becomes 3. Java's -1 % 2 is -1, which sends -1 into the even branch; the
     * explicit check then fixes it to (-1, 0).
     */
    private void setCurrentPage(int pageIndex){
        if(pageIndex % 2 == 1){
            this.leftPageIndex = pageIndex;
            this.rightPageIndex = pageIndex + 1;
        }else{
            this.leftPageIndex = pageIndex - 1;
            this.rightPageIndex = pageIndex;
        }

        if(pageIndex == -1){
            this.leftPageIndex = -1;
            this.rightPageIndex = 0;
        }
        this.currentPageIndex = this.leftPageIndex;
    }

    /**
     * Same pairing as setCurrentPage, returning the requested side; it also overwrites
     * leftPageIndex and rightPageIndex.
     */
    private int computePageOnSide(int pageIndex, boolean isLeft) {
        if(pageIndex % 2 == 1){
            this.leftPageIndex = pageIndex;
            this.rightPageIndex = pageIndex + 1;
        }else{
            this.leftPageIndex = pageIndex - 1;
            this.rightPageIndex = pageIndex;
        }

        if(pageIndex == -1){
            this.leftPageIndex = -1;
            this.rightPageIndex = 0;
        }

        return (isLeft) ? this.leftPageIndex : this.rightPageIndex;
    }

    /**
     * Hidden WebView scale capped at 2.
     */
    private double computeBitmapScaleForSpread(){
        double scale = hiddenWebView.getScale();
        if(scale >= 2) scale = 2;
        return scale;
    }

    private void loadUrlInWebView(String url){
        webView.loadUrl(url);
    }

    /**
     * Before KitKat scripts run as javascript: URLs without a result; later versions use
     * evaluateJavascript and pass results to ScriptCallback.
     */
    private void evaluateScript(String script){
        if(getOSVersion() < Build.VERSION_CODES.KITKAT){
            loadUrlInWebView("javascript:" + script);
        }else {
            webView.evaluateJavascript(script, new ScriptCallback(this));
        }
    }

    /**
     * Side-effect-free left side of the pair containing pageIndex.
     */
    private int getLeftPageIndex(int pageIndex){
        int leftPage;
        if(pageIndex % 2 == 1){
            leftPage = pageIndex;
        }else{
            leftPage = pageIndex - 1;
        }

        if(pageIndex == -1){
            leftPage = -1;
        }

        return leftPage;
    }

    /**
     * Side-effect-free right side of the pair, 0 for -1.
     */
    private int getRightPageIndex(int pageIndex){
        int rightPage;
        if(pageIndex % 2 == 1){
            rightPage = pageIndex + 1;
        }else{
            rightPage = pageIndex;
        }

        if(pageIndex == -1){
            rightPage = 0;
        }

        return rightPage;
    }

    public void setupDivs(){
        // Builds the slots only while the list is empty, so clearing divs elsewhere is what forces
        // a fresh set.
        if(divs.size() != 0) return;
        for(int i=0;i<getMaxDivCount();++i){
            DivSlot div = new DivSlot(this);
            div.index = i;
            div.leftPage = -100;
            div.rightPage = -100;
            divs.add(div);
        }
    }

    /**
     * Returns the first empty slot. Otherwise it resets and returns the slot whose left page is
     * farthest from the requested one; ties keep the earlier slot. Example: slots holding left
     * pages 1 to 13 and a request for 15 reuse the slot with 1.
     */
    public int getEmptyDivIndexByPageIndex(int pageIndex){
        setupDivs();
        int leftPage = getLeftPageIndex(pageIndex);
        getRightPageIndex(pageIndex);

        for(int i=0;i<divs.size();++i){
            DivSlot div = (DivSlot)divs.get(i);
            if(div.leftPage == -100){
                return i;
            }
        }

        // no empty div: reuse the one farthest from the requested page
        int largest = -1000000000;
        int targetIndex = -10000;
        for(int i=0;i<divs.size();++i){
            DivSlot div = (DivSlot)divs.get(i);
            int delta = Math.abs(div.leftPage - leftPage);
            if(largest < delta){
                largest = delta;
                targetIndex = i;
            }
        }

        resetDiv(targetIndex);
        return targetIndex;
    }

    /**
     * Returns the slot to the empty state and clears its highlight flags so highlights are
     * injected again after reuse.
     */
    private void resetDiv(int divIndex){
        DivSlot div = (DivSlot)divs.get(divIndex);
        div.leftHighlighted = false;
        div.rightHighlighted = false;
        div.index = -100;
        div.leftPage = -100;
        div.rightPage = -100;
    }

    /**
     * Slots are matched by left page, so either page of a spread finds the same slot; 4 looks up
     * left page 3. Returns -1 when none holds it.
     */
    public int getDivIndexByPageIndex(int pageIndex){
        setupDivs();
        int leftPage = getLeftPageIndex(pageIndex);
        getRightPageIndex(pageIndex);

        for(int i=0;i<divs.size();++i){
            DivSlot div = (DivSlot)divs.get(i);
            if(div.leftPage == leftPage){
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps chapter c to 2c-1 and steps back one when that lies past the spine. Example: with 5
     * items, chapter 5 gives 9, which maps to chapter 5 and no item, so 8 is used, which maps to
     * chapter 4.
     */
    private int chapterToSinglePageIndex(int chapterIndex){
        int pageIndex = (chapterIndex * 2) - 1;

        if(getSpineItemForPage(pageIndex) == null){
            pageIndex--;
        }

        return pageIndex;
    }

    /**
     * Only the upper bound is checked. Callers keep negative indices out, apart from -1 in
     * single-paged mode, which maps to chapter 0.
     */
    ItemRef getSpineItemForPage(int pageIndex){
        int chapterIndex = pageIndex;
        if(isSinglePaged()){
            chapterIndex = (pageIndex + 1) / 2;
        }

        if(chapterIndex>=book.spine.size()) return null;

        return book.spine.get(chapterIndex);
    }

    ItemRef getSpineItemAt(int pageIndex){
        return getSpineItemForPage(pageIndex);
    }

    /**
     * CPU facts are read on first use and again while they read as -1. The device is low speed
     * below Jelly Bean, with fewer than 4 CPUs, or below 1150 MHz, and below 1200 MHz when the
     * transition is None or Slide. Example: 4 cores at 1190 MHz count as fast for Curl but slow
     * for Slide.
     */
    public boolean isLowSpeed(){
        boolean isLowSpeed = false;
        if(maxCpuSpeed == -1 || cpuCount == -1){
            maxCpuSpeed = getMaxCPUSpeed();
            cpuCount = countCpus();
        }

        if(getOSVersion()<Build.VERSION_CODES.JELLY_BEAN) isLowSpeed = true;
        if(cpuCount < 4){
            isLowSpeed = true;
        }else if(maxCpuSpeed < 1150){
            isLowSpeed = true;
        }
        if((pageTransition==PageTransition.None || pageTransition==PageTransition.Slide) && maxCpuSpeed < 1200){
            isLowSpeed = true;
        }

        return isLowSpeed;
    }

    /**
     * Recycles the snapshot and every slot bitmap; it assumes divs holds getMaxDivCount() entries,
     * as setupDivs creates.
     */
    final void recycleBitmaps(){
        if(cachedPageBitmap != null){
            if(! cachedPageBitmap.isRecycled()) cachedPageBitmap.recycle();
            cachedPageBitmap = null;
        }

        if(divs == null || divs.size() == 0) return;

        for(int i=0;i<getMaxDivCount();++i){
            DivSlot div = (DivSlot)divs.get(i);
            if(div.leftBitmap != null) {
                if(! div.leftBitmap.isRecycled()) div.leftBitmap.recycle();
                div.leftBitmap = null;
            }
            if(div.rightBitmap != null) {
                if(! div.rightBitmap.isRecycled()) div.rightBitmap.recycle();
                div.rightBitmap = null;
            }
        }
    }

    private void setStateBusy(){
        changeState(State.BUSY);
    }

    final void setStateNormal(){
        changeState(State.NORMAL);
    }

    /**
     * Draws the picture into an ARGB_8888 bitmap of the picture's intrinsic size.
     */
    private Bitmap pictureToBitmap(Picture picture){
        PictureDrawable pictureDrawable=new PictureDrawable(picture);
        Bitmap bitmap=Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
                pictureDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    private Bitmap capturePictureBitmap(WebView webView){
        if(webView == null) return null;
        try{
            return pictureToBitmap(webView.capturePicture());
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws one book page, capped at 2048 pixels wide with its aspect kept, and undoes the WebView
     * scale in the canvas. Example: a 3000 × 2000 page becomes 2048 × 1365, and at scale 0.5 the
     * canvas scale is 2 × 0.6827 ≈ 1.365.
     */
    private Bitmap captureDrawBitmap(WebView webView){
        if(webView == null) return null;
        try{
            float scale = webView.getScale();
            int imageWidth  = book.fixedWidth;
            int imageHeight = book.fixedHeight;
            double heightToWidth = (double)imageHeight / (double)imageWidth;
            int currentWidth = imageWidth;
            int currentHeight = imageHeight;
            int limitedWidth = 2048;

            if(currentWidth > limitedWidth){
                currentWidth = limitedWidth;
                currentHeight = (int)(currentWidth * heightToWidth);
            }

            Bitmap bitmap = Bitmap.createBitmap(currentWidth,currentHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);

            float cacheScale = 1.0f / scale * ((float)currentWidth / imageWidth);
            canvas.scale(cacheScale, cacheScale);

            webView.draw(canvas);
            return bitmap;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Progress is capturedCount / (total - 1), counted before the increment. With 5 pages the
     * captures report 0, 0.25, 0.5, 0.75 and 1.0, and a single page reports 1.0. The capture view
     * is reset and freed whether or not a bitmap was made.
     */
    public void processCapture(WebView webView){
        WebViewForCapture wvc = (WebViewForCapture)webView;
        logDebug("processCapture " + wvc.pageIndex);
        if(this.cacheListener != null){
            Bitmap bitmap = captureBitmap(wvc);
            if(bitmap != null) {
                double progress = 0;
                if(totalCaptureCount > 1){
                    progress = capturedCount / (double)(totalCaptureCount - 1);
                }else if(totalCaptureCount <= 1){
                    progress = 1.0;
                }
                this.cacheListener.onCached(wvc.pageIndex, bitmap, progress);
            }else{
                logDebug("processCapture " + wvc.pageIndex + " is failed");
            }
        }
        wvc.reset();
        captureInProgress = false;
        this.capturedCount++;
    }

    /**
     * Picture capture before KitKat, direct drawing afterwards.
     */
    private Bitmap captureBitmap(WebView webView){
        if(getOSVersion()<Build.VERSION_CODES.KITKAT){
            return capturePictureBitmap(webView);
        }
        return captureDrawBitmap(webView);
    }

    public void startCaching(){
        startCachingTask();
    }

    public void stopCaching(){
        stopCachingTask();
    }

    /**
     * Restarts the load model at zero; the first tick comes after two periods (200 ms) and then
     * every 100 ms.
     */
    private void startLoadTimer(){
        if(loadTimer != null) loadTimer.cancel();
        loadTimer = null;
        weightedLoad = 0;
        loadTimer = new Timer();
        LoadTimerTask task = new LoadTimerTask(this);
        loadTimer.schedule(task, loadTimerPeriod * 2, loadTimerPeriod);
    }

    /**
     * Adds the forward weight for every move whatever its direction, capped at weightedLoadMax.
     */
    private void addTransitionLoad(){
        weightedLoad += forwardTransitionLoad;
        if(weightedLoad > weightedLoadMax) weightedLoad = weightedLoadMax;
    }

    void addWeightedLoad(double load){
        weightedLoad += load;
        if(weightedLoad > weightedLoadMax) weightedLoad = weightedLoadMax;
    }

    /**
     * Rebuilds the list of uncached pages and returns without notifying the listener when it is
     * empty. Otherwise it reports the count and starts CachePageTask after 200 ms, repeating every
     * 100 ms.
     */
    private void startCachingTask(){
        if(cachingTimer != null) cachingTimer.cancel();
        cachingTimer = null;
        capturedCount = 0;

        buildCachePageList();
        totalCaptureCount = pagesToCache.size();

        if(totalCaptureCount == 0) return;
        if(cacheListener != null) this.cacheListener.onCachingStarted(totalCaptureCount);
        int interval = 100;
        int timeInAdvance = 200;
        cachingTimer = new Timer();
        CachePageTask task = new CachePageTask(this);
        cachingTimer.schedule(task, timeInAdvance, interval);
    }

    /**
     * Reports total - (captured + 1) as the remaining count; for example 10 pages with 4 captured
     * reports 5. The listener is notified even if no timer was running.
     */
    final void stopCachingTask(){
        if(cachingTimer != null) cachingTimer.cancel();
        cachingTimer = null;
        if(cacheListener != null) cacheListener.onCachingFinished(totalCaptureCount - (capturedCount + 1));
    }

    /**
     * Lists uncached spine indices in reading order, reversed for right-to-left books. Without a
     * cache listener every page counts as cached, so the list stays empty.
     */
    private void buildCachePageList(){
        if(this.book == null || this.book.spine == null) return;

        pagesToCache.clear();
        pagesToCache = new ArrayList();

        if(!book.isRTL){
            for(int i=0;i<book.spine.size();++i){
                if(! isPageCached(i))
                    pagesToCache.add(new Integer(i));
            }
        }else{
            for(int i=book.spine.size()-1;i>=0;--i){
                if(! isPageCached(i))
                    pagesToCache.add(new Integer(i));
            }
        }
    }

    /**
     * With no cache listener this reports true, which disables caching.
     */
    private boolean isPageCached(int pageIndex){
        if(cacheListener != null){
            return cacheListener.cacheExist(pageIndex);
        }
        return true;
    }

    // Loads the chapter through the cache server port into the capture view.
    void capturePage(int pageIndex, WebViewForCapture captureView){
        // The index is a spine index. Every occurrence of the primary port number in the path is
        // replaced by the secondary one, so the cache server serves the load.
        captureInProgress = true;
        String fullPath = book.spine.get(pageIndex).fullPath;
        int port0 = Setting.getPort0();
        int port1 = Setting.getPort1();
        String url = fullPath.replace(String.format(Locale.US, "%d", port0), String.format(Locale.US, "%d", port1));
        captureView.reset();
        captureView.pageIndex = pageIndex;
        captureView.loadUrl(url);
    }

    /**
     * The count is getMaxDivCount() - 6, for example 14 for 20 slots and 6 for 12. With Curl,
     * where the slot count is 7, it is 5.
     */
    private int getCacheBehind(){
        int maxDivCount = getMaxDivCount();
        int result = maxDivCount - 6;
        if(pageTransition==PageTransition.Curl){
            result = 5;
            if(maxDivCount > 7) result = 8;
        }
        return result;
    }

    private int getCacheAhead(){
        return 6;
    }

    /**
     * Old slices would show the previous pages, so all bitmaps are dropped first and recut after
     * the new pages load.
     */
    private void loadPagesForIndex(int pageIndex){
        recycleBitmaps();

        leftPageUrl = "about:blank";
        rightPageUrl = "about:blank";

        this.leftMediaOverlay = null;
        this.rightMediaOverlay = null;
        this.hasMediaOverlay = false;

        setCurrentPage(pageIndex);
        // Left side: any valid page, plus -1 in single-paged mode, which maps to chapter 0.
        // Media-overlay parse failures are ignored and leave that side without audio.
        if((leftPageIndex>=0 && leftPageIndex<getTotalPageCount()) || (leftPageIndex==-1 && isSinglePaged())){
            ItemRef spineItem = getSpineItemAt(leftPageIndex);
            if(spineItem == null) return;
            leftPageUrl = spineItem.fullPath;

            if (spineItem.hasMediaOverlay) {
                try {
                    this.leftMediaOverlay = this.book.parseMediaOverlay(spineItem);
                    this.hasMediaOverlay = true;
                } catch (Exception e) {
                }
            } else {
                this.leftMediaOverlay = null;
            }
        }

        if((rightPageIndex<getTotalPageCount()) && !isSinglePaged()){
            ItemRef spineItem = getSpineItemAt(rightPageIndex);
            rightPageUrl = spineItem.fullPath;
            if (spineItem.hasMediaOverlay) {
                try {
                    this.rightMediaOverlay = this.book.parseMediaOverlay(spineItem);
                    this.hasMediaOverlay = true;
                } catch (Exception e) {
                }
            } else {
                this.rightMediaOverlay = null;
            }
        }
        mediaOverlayPlayer.reset();

        // A spread already held by a slot is shown at once. Otherwise a slot is filled and shown,
        // and its frames are started 4 s later by StartPageRunnable.
        int divIndex = getDivIndexByPageIndex(pageIndex);
        if(divIndex == -1) {
            int emptyDivIndex = getEmptyDivIndexByPageIndex(pageIndex);
            loadContentToFrames(emptyDivIndex, leftPageIndex, rightPageIndex);
            bringDivToFront(emptyDivIndex);
            new Handler().postDelayed(new StartPageRunnable(this,emptyDivIndex), 4000);
        }
        else{
            bringDivToFront(divIndex);
        }

        int fillCount = 0;
        int step = 2;
        int cacheAhead = getCacheAhead();
        int cacheBehind = getCacheBehind();

        // Page 0 is moved to -1 so the step-2 walk lands on left pages. Example: for page 5 with a
        // 6/5 window, the loop visits -1, 1, 3, 7 and 9 and loads each one not yet in a slot.
        if(pageIndex == 0) pageIndex = -1;
        if(getMaxDivCount() != 1){
            for (int i = pageIndex - cacheAhead; i <= pageIndex + cacheBehind; i += step) {
                if (pageIndex >= -1 && i != pageIndex) {
                    fillCount++;
                    if(getDivIndexByPageIndex(i) == -1) {
                        loadContentToFrames(getEmptyDivIndexByPageIndex(i),getLeftPageIndex(i),getRightPageIndex(i));
                    }
                }
            }
        }

        new Handler().postDelayed(new PageSettleRunnable(this), 1000);

        // The bitmap work below applies only to curl transitions.
        if(pageTransition != PageTransition.Curl) return;

        if(needsRecache){
            setStateBusy();
            logDebug("request getCaching");
            // The delay grows with the number of neighbours visited, for example 5 × 650 = 3250
            // ms, 2600 ms single-paged, and 4875 ms when a forced recache multiplies by 1.5.
            int delay = getCachingDelay(fillCount);
            if(forceRecache){
                delay *= 1.5f;
            }
            webView.invalidate();
            new Handler().postDelayed(new ResetBitmapsRunnable(this), delay);
        }else{
            new Handler().postDelayed(new CaptureFinishRunnable(this), 500);
        }
    }

    /**
     * Records the pages in the slot and frees its old slices before loading. The "-normal" suffix
     * is appended to the same full paths that searchChapter loads with "-search"; a missing side
     * loads an empty src.
     */
    public void loadContentToFrames(int divIndex, int leftPageIndex, int rightPageIndex){
        if(leftPageIndex<-1) return;

        String left = "";
        String right = "";
        if((leftPageIndex>=0 && leftPageIndex<getTotalPageCount()) || (leftPageIndex==-1 && isSinglePaged())){
            ItemRef item = getSpineItemAt(leftPageIndex);
            if(item == null) return;
            left = item.fullPath + "-normal";
        }

        if(! isSinglePaged() && rightPageIndex>=0 && rightPageIndex<getTotalPageCount()){
            right = getSpineItemAt(rightPageIndex).fullPath + "-normal";
        }

        DivSlot div = (DivSlot)divs.get(divIndex);
        div.leftPage = leftPageIndex;
        div.rightPage = rightPageIndex;

        if(div.leftBitmap != null) {
            if(!div.leftBitmap.isRecycled()) div.leftBitmap.recycle();
            div.leftBitmap = null;
        }
        if(div.rightBitmap != null) {
            if(!div.rightBitmap.isRecycled()) div.rightBitmap.recycle();
            div.rightBitmap = null;
        }

        // Only the left frame is loaded in single-paged mode, because the host page then has no
        // RightPage div.
        evaluateScript("loadContentToLeftFrame("+divIndex+",'"+left+"');");

        String rightLoadCall = "loadContentToRightFrame("+divIndex+",'"+right+"');";
        if(!isSinglePaged()){
            evaluateScript(rightLoadCall);
        }
    }

    /**
     * 650 ms per page, 800 ms on low-speed devices, reduced by 20% for single pages.
     */
    private int getCachingDelay(int cacheCount){
        int delay = 650;
        if(isLowSpeed()) delay = 800;
        int shouldWait = delay * cacheCount;
        if(isSinglePaged()){
            shouldWait = (int)(shouldWait * 0.8);
        }
        return shouldWait;
    }

    /**
     * Counts the CPU entries that CpuDirFilter accepts and returns 1 on any error.
     */
    private int countCpus() {
        try {
            return new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter(this)).length;
        } catch(Exception e) {
            return 1;
        }
    }

    final void clearCaptureState() {
    }

    /**
     * Each line of time_in_state is a frequency in kHz and the time spent there; the highest
     * frequency with non-zero time is returned in MHz. Example: "1500000 230" gives 1500. It
     * returns -1 when the file cannot be read.
     */
    public static int getMaxCPUSpeed() {
        int maxSpeed = -1;
        try (RandomAccessFile reader = new RandomAccessFile(
                    "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r")) {

            while (true) {
                String line = reader.readLine();
                if (null == line) {
                    return maxSpeed;
                }

                String[] splits = line.split("\\s+");
                assert (splits.length == 2);
                if (Integer.parseInt(splits[1]) > 0) {
                    int speed = Integer.parseInt(splits[0]) / 1000;
                    if (speed > maxSpeed) {
                        maxSpeed = speed;
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return maxSpeed;
    }

    /**
     * Returns null for a missing, empty or recycled bitmap or a negative origin; an out-of-range
     * rectangle throws inside the try and also gives null.
     */
    public Bitmap cropBitmap(Bitmap bitmap,int x,int y,int w,int h){
        try{
            if(bitmap == null) return null;
            if(bitmap.getWidth() == 0) return null;
            if(bitmap.isRecycled()) return null;
            if(x<0 || y<0) return null;
            return Bitmap.createBitmap(bitmap, x, y, w, h);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pre-KitKat path. An existing snapshot is reused. The bitmap is totalContentWidth × scale
     * wide and maxDivs × totalContentHeight × scale tall, and the picture is scaled to that width:
     * 2000 CSS px at 0.5 gives 1000 pixels, and a 4000-pixel picture is drawn at 0.25.
     */
    private void makeWebPictureBitmap(){
        if(cachedPageBitmap != null && ! cachedPageBitmap.isRecycled()) return;

        try{
            bitmapScale = computeBitmapScale();

            Picture pic = webView.capturePicture();
            int picWidth = pic.getWidth();
            Bitmap bitmap = Bitmap.createBitmap((int)(totalContentWidth*bitmapScale), (int)(totalContentHeight*getMaxDivCount()*bitmapScale),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            float correction = (float)(totalContentWidth * bitmapScale / (float)picWidth);
            canvas.scale(correction, correction);
            pic.draw(canvas);
            cachedPageBitmap = bitmap;
            distributeBitmaps();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * KitKat and later draw the WebView itself into the snapshot, scaled from its drawing width to
     * totalContentWidth × bitmapScale. The draw time is kept for the next quality decision.
     */
    private void makeWebViewBitmap(){
        if(cachedPageBitmap != null && ! cachedPageBitmap.isRecycled()) return;

        try{
            bitmapScale = computeBitmapScale();
            webView.getScale();
            int w = webView.drawingWidth();
            int h = (int)totalContentHeight*getMaxDivCount();

            logDebug("makeWebViewBitmapForKitKat tries to make Bitmapt width : " + (int)(totalContentWidth*bitmapScale) +
                            " height : " + (int)(totalContentHeight*getMaxDivCount()*bitmapScale)
            );
            Bitmap bitmap = Bitmap.createBitmap((int)(totalContentWidth*bitmapScale), (int)(totalContentHeight*getMaxDivCount()*bitmapScale),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            float correction = (float)(totalContentWidth * bitmapScale / (float)w);
            canvas.scale(correction, correction);
            long start = System.currentTimeMillis();
            webView.draw(canvas);
            captureTimeMillis  = System.currentTimeMillis() - start;
            cachedPageBitmap = bitmap;
            distributeBitmaps();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Halves the quality when the last capture was slow; the result stays between 0.25 and 0.5.
    private double computeBitmapScale(){
        // Because the value is written back into curlQuality, a quality of 1.0 becomes 0.5, one
        // slow capture gives 0.25, and another would give 0.125, which is raised back to 0.25.
        if(curlQuality > 0.5) curlQuality = 0.5;
        if(captureTimeMillis >= 250) curlQuality *= 0.5;
        if(curlQuality < 0.25) curlQuality = 0.25;
        return curlQuality;
    }

    /**
     * Only valid slots whose left page is within two of the current left page get slices; for
     * current page 5 that means slots holding 3, 5 or 7. Double-paged slices are split into left
     * and right halves.
     */
    private void distributeBitmaps(){
        if(divs == null || divs.size() == 0) return;

        for(int i=0;i<getMaxDivCount();++i){
            DivSlot div = (DivSlot)divs.get(i);
            if(div.leftPage >= -1 && div.leftPage >= leftPageIndex - 2 && div.leftPage <= leftPageIndex + 2){
                Bitmap croppedBitmap = cropPageBitmap(cachedPageBitmap, i);
                if(isDoublePaged()){
                    Bitmap leftHalf = cropLeftHalf(croppedBitmap);
                    Bitmap rightHalf = cropRightHalf(croppedBitmap);
                    div.leftBitmap = leftHalf;
                    div.rightBitmap = rightHalf;
                }else{
                    div.leftBitmap = croppedBitmap;
                }
            }
        }
    }

    /**
     * Cuts a slot's page area without margins, converting CSS pixels by bitmapScale. Example:
     * width 2200 with margin 100 gives 2000, which is 1000 pixels at 0.5.
     */
    private Bitmap cropPageBitmap(Bitmap cachedBitmap,int divIndex){
        int pageTop = (int)(divIndex * totalContentHeight);
        int cropLeft = leftMargin;
        int cropTop = topMargin + pageTop;
        int cropWidth = (int)(totalContentWidth - leftMargin * 2);
        int cropHeight = (int)(totalContentHeight - topMargin * 2);
        return cropBitmap(cachedBitmap,(int)(cropLeft*bitmapScale),(int)(cropTop*bitmapScale),(int)(cropWidth*bitmapScale),(int)(cropHeight*bitmapScale));
    }

    final void makePageBitmap(){
        if(getOSVersion() < Build.VERSION_CODES.KITKAT){
            makeWebPictureBitmap();
        }else{
            makeWebViewBitmap();
        }
    }

    /**
     * Asks the cache listener by chapter index, returning null when there is no listener or the
     * call throws.
     */
    private Bitmap getCachedBitmap(int pageIndex){
        try{
            if(cacheListener == null) return null;
            return cacheListener.getCachedBitmap(getRealPageIndex(pageIndex));
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only curl transitions use bitmaps. The snapshot is built on demand, then the slot holding
     * the page supplies a slice: odd pages take the left half and even pages the right.
     */
    final Bitmap getPageBitmap(int pageIndex){
        try{
            logDebug("getPageBitmap for " + pageIndex);

            if(pageTransition != PageTransition.Curl) return null;

            if(cachedPageBitmap == null || cachedPageBitmap.isRecycled()){
                makePageBitmap();
            }

            int divIndex = getDivIndexByPageIndex(pageIndex);
            if(divIndex<0 || divIndex>getMaxDivCount()-1) return null;
            DivSlot div = (DivSlot) divs.get(divIndex);
            Bitmap bitmap;
            if(isDoublePaged()){
                if(pageIndex % 2 != 0){
                    bitmap = div.leftBitmap;
                }else{
                    bitmap = div.rightBitmap;
                }
            }else{
                bitmap = div.leftBitmap;
            }

            // Pages before the first or after the last spine item keep the slot's slice without
            // consulting the cache.
            if(isDoublePaged()){
                if(pageIndex < 0) return bitmap;
                if(pageIndex > (book.spine.size() - 1)) return bitmap;
            }

            // The cache listener's bitmap replaces the slice when cached bitmaps are preferred or
            // no slice exists, but only if the listener returns one.
            if (useCachedBitmap || bitmap == null) {
                Bitmap cachedBitmap = getCachedBitmap(pageIndex);
                if (cachedBitmap != null) bitmap = cachedBitmap;
            }
            return bitmap;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Left half uses integer division of the width, so for 1001 pixels it covers columns 0 to 499
     * and the right half 500 to 999.
     */
    private Bitmap cropLeftHalf(Bitmap bitmap){
        return cropBitmap(bitmap,0,0,bitmap.getWidth() / 2,bitmap.getHeight());
    }

    private Bitmap cropRightHalf(Bitmap bitmap){
        return cropBitmap(bitmap,bitmap.getWidth() / 2,0,bitmap.getWidth() / 2,bitmap.getHeight());
    }

    /**
     * Returns false, so slots use the z-index layout rather than stacked positions.
     */
    boolean isDivMode(){
        return false;
    }

    /**
     * Highlights for the slot's pages are injected before the slot is raised. Scrolling is needed
     * only in the stacked layout, where a slot sits at slot index × page height.
     */
    public void bringDivToFront(int divIndex){
        updateDivPages(divIndex);

        this.currentDivIndex = divIndex;

        if(isDivMode() || !zIndexEnabled){
            int deltaY = (int)(divIndex * totalContentHeight);
            int yPos = (int)((double)deltaY * webView.getScale());
            webView.scrollTo(0, yPos);
        }

        evaluateScript("bringDivToFront("+divIndex+");");
    }

    public void deselectAll(){
        evaluateScript("deselectAll();");
    }

    public void startPage(int divIndex){
        String script = "start("+divIndex+",true); ";
        if(!isSinglePaged()){
            script += "start("+divIndex+",false); ";
        }
        evaluateScript(script);
    }

    /**
     * Ignores slot indices past the list. Errors, including a page that no slot holds, are only
     * printed.
     */
    final void updateDivPages(int divIndex){
        if(divs == null || divs.size() == 0) return;

        if (divIndex >= divs.size()) return;
        try{
            DivSlot div = (DivSlot)divs.get(divIndex);
            markDivPages(div.leftPage);
            if(isDoublePaged()) markDivPages(div.rightPage);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Records per slot side that highlights were injected, then injects the page's highlights
     * again. A page held by no slot makes divs.get(-1) throw, which updateDivPages catches.
     */
    private void markDivPages(int pageIndex){
        int divIndex = getDivIndexByPageIndex(pageIndex);
        DivSlot div = (DivSlot)divs.get(divIndex);
        boolean isRight = isRightPage(pageIndex);

        if(isRight && !div.leftHighlighted){
            injectHighlights(pageIndex);
            div.leftHighlighted = true;
        }
        if(!isRight && isDoublePaged() && !div.rightHighlighted){
            injectHighlights(pageIndex);
            div.rightHighlighted = true;
        }
        injectHighlights(pageIndex);
    }

    /**
     * The script is placed inside a single-quoted JavaScript string, so callers must escape single
     * quotes and backslashes. In double-paged mode it runs in both frames of the current slot.
     */
    public void executeJavascript(String strScript){
        String command = "execute('" + strScript + "',true); ";
        if(!isSinglePaged()){
            command += "execute('" + strScript + "',false); ";
        }
        evaluateScript(command);
    }

    /**
     * A right-side request in single-paged mode leaves the command null and passes it on as it is.
     */
    public void executeJavascript(String strScript, boolean isLeft){
        String command = null;
        if(isLeft){
            command = "execute('" + strScript + "',true); ";
        }else if(!isSinglePaged()) {
            command = "execute('" + strScript + "',false); ";
        }
        evaluateScript(command);
    }

    public void stopPage(int divIndex){
        String script = "stop("+divIndex+",true); ";
        if(!isSinglePaged()){
            script += "stop("+divIndex+",false); ";
        }
        evaluateScript(script);
    }

    /**
     * Rewrites the viewport meta tag with the current scales; the width entry of the original tag
     * is not repeated.
     */
    final void setViewportScale(){
        evaluateScript("document.getElementById('vp').setAttribute('content','initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes');"
                .replace("INITIALSCALE",Double.toString(initialScale))
                .replace("MINIMUMSCALE",Double.toString(minimumScale))
        );
    }

    /**
     * The HTML must be built before blank.html is requested from the primary port.
     */
    private void loadBlankPage(){
        blankPageHtml = buildPageHtml();
        int port = Setting.getPort0();
        String url = String.format(Locale.US,"http://localhost:%d/blank.html", port);

        webView.loadUrl(url);
    }

    /**
     * Builds the template, computes margins and fills every placeholder. Because marginsComputed
     * is set back to false, margins are recomputed on each build.
     */
    private String buildPageHtml() {
        leftPageUrl = "about:blank";
        rightPageUrl = "about:blank";

        String html = buildHtmlPage();
        if (!marginsComputed) {
            computeMargins();
            marginsComputed = false;
        }

        // Example with a 600-pixel page and leftMargin 100: a double spread is 1400 wide, its
        // right page starts at 700, the right margin layer at 1300, the right stack at 1288, and
        // the 60-pixel centre image at 670. A single page is 800 wide with its right layer at 700.
        int rightMargin = leftMargin;
        int totalWidth = leftMargin + book.fixedWidth + book.fixedWidth + rightMargin;
        if(isSinglePaged()){
            totalWidth = leftMargin + book.fixedWidth + rightMargin;
        }

        int rightPageX = leftMargin + book.fixedWidth;
        int rightLayerX = leftMargin + book.fixedWidth + book.fixedWidth;
        if(isSinglePaged()){
            rightPageX = 0;
            rightLayerX = leftMargin + book.fixedWidth;
        }
        int bottomY = topMargin + book.fixedHeight;
        int bottomMargin = topMargin;
        int rightStackX = rightLayerX - stackWidth;
        int pagesCenterX = rightPageX - 30;
        int totalHeight = topMargin + book.fixedHeight + bottomMargin;

        html = html.replace("INITIALSCALE", Double.toString(initialScale));
        html = html.replace("MINIMUMSCALE", Double.toString(minimumScale));
        html = html.replace("ABSOLUTELEFTWIDTH", Integer.toString(book.fixedWidth));
        if(isSinglePaged()){
            html = html.replace("ABSOLUTERIGHTWIDTH", "0");
        }else{
            html = html.replace("ABSOLUTERIGHTWIDTH", Integer.toString(book.fixedWidth));
        }

        html = html.replace("ABSOLUTEHEIGHT", Integer.toString(book.fixedHeight));
        html = html.replace("TOPMARGIN", Integer.toString(topMargin));
        html = html.replace("TOTALWIDTH", Integer.toString(totalWidth));
        html = html.replace("TOTALHEIGHT", Integer.toString(totalHeight));
        html = html.replace("LEFTMARGIN", Integer.toString(leftMargin));
        html = html.replace("RIGHTPAGEX", Integer.toString(rightPageX));
        html = html.replace("RIGHTLAYERX", Integer.toString(rightLayerX));
        html = html.replace("RIGHTMARGIN", Integer.toString(rightMargin));
        html = html.replace("BOTTOMY", Integer.toString(bottomY));
        html = html.replace("BOTTOMMARGIN", Integer.toString(bottomMargin));
        html = html.replace("RIGHTSTACKX", Integer.toString(rightStackX));
        html = html.replace("PAGESCENTERX", Integer.toString(pagesCenterX));
        html = html.replace("STACKWIDTH", Integer.toString(stackWidth));
        html = html.replace("left.xhtml", leftPageUrl);
        html = html.replace("right.xhtml", rightPageUrl);
        html = html.replace("CENTERPNG", encodedCenter);
        html = html.replace("STACKPNG", encodedStack);
        // Colours become upper-case #RRGGBB with alpha dropped.
        String colorString = String.format(Locale.US, "#%06X", (0xFFFFFF & this.windowColor));
        String backString = String.format(Locale.US, "#%06X", (0xFFFFFF & this.backColor));

        html = html.replace("WINDOWCOLOR", colorString);
        html = html.replace("BACKCOLOR",backString);

        // In the z-index layout every slot's DIVPOS placeholder becomes 0, so slots overlap.
        for(int i=0;i<getMaxDivCount();++i){
            if(!isDivMode() && zIndexEnabled){
                html = html.replace("DIVPOS" + i,"0");
            }else{
                html = html.replace("DIVPOS" + i, Integer.toString((int)(totalContentHeight * i)));
            }
        }

        return html;
    }

    /**
     * Strictly taller than wide; a square view counts as landscape.
     */
    public boolean isPortrait(){
        if(getHeight()>getWidth()) return true;
        return false;
    }

    /**
     * Jelly Bean and later read the real display size including system bars. Older versions call
     * hidden Display methods by reflection and return 0 on failure. The context must be an
     * Activity.
     */
    public int getRawWidth(){
        Activity activity =  (Activity)this.getContext();
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                display.getRealMetrics(dm);
                return dm.widthPixels;
            }
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            try {
                int width = (Integer) getRawWidth.invoke(display);
                ((Integer) getRawHeight.invoke(display)).intValue();
                return width;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return 0;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return 0;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return 0;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Height counterpart of getRawWidth, with the same version split and 0 on failure.
     */
    public int getRawHeight(){
        Activity activity =  (Activity)this.getContext();
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                display.getRealMetrics(dm);
                return dm.heightPixels;
            }
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            try {
                ((Integer) getRawWidth.invoke(display)).intValue();
                return (Integer) getRawHeight.invoke(display);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return 0;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return 0;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return 0;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setImmersiveMode(boolean on){
        this.immersiveMode = on;
    }

    /**
     * Uses the raw display width in immersive mode, otherwise the display metrics width rather
     * than the view width.
     */
    public int getRealWidth(){
        int realWidth;
        if(immersiveMode){
            realWidth = getRawWidth();
        }else{
            realWidth = getResources().getDisplayMetrics().widthPixels;
        }
        return realWidth;
    }

    /**
     * The raw height is used only in immersive mode on KitKat or later; otherwise the view's own
     * height.
     */
    public int getRealHeight(){
        int realHeight;
        if(immersiveMode && getOSVersion() >= Build.VERSION_CODES.KITKAT){
            realHeight = getRawHeight();
        }else{
            realHeight = getHeight();
        }
        return realHeight;
    }

    public String getModelName(){
        return Build.MODEL;
    }

    public String getDeviceName(){
        return Build.DEVICE;
    }

    /**
     * Display density in dots per inch.
     */
    public int getDensityDPI(){
        return getResources().getDisplayMetrics().densityDpi;
    }

    // Fits the page spread into the screen and computes margins and viewport scales.
    private void computeMargins(){
        // Screen size is converted to CSS pixels by dividing by the hidden WebView's scale.
        int realWidth = getRealWidth();
        int realHeight = getRealHeight();
        computeBitmapScaleForSpread();
        double dpr = hiddenWebView.getScale();
        int screenWidth = (int)((float)realWidth / dpr);
        int screenHeight = (int)((float)realHeight / dpr);
        int fixedWidth = book.fixedWidth;
        int fixedHeight = book.fixedHeight;
        double screenRatio = (float)screenWidth / screenHeight;
        double spreadRatio = (float)(fixedWidth * 2) / fixedHeight;
        double pageRatio = (float)fixedWidth / fixedHeight;
        int contentWidth;
        if(!isSinglePaged()){
            contentWidth = book.fixedWidth * 2;
        }else{
            contentWidth = book.fixedWidth;
        }
        if(isSinglePaged()){
            spreadRatio = pageRatio;
        }
        // Landscape example: 1280 × 800 at ratio 1 with 600 × 800 pages gives screen ratio 1.6
        // against spread ratio 1.5. topMargin is 0, leftMargin is (1.6 × 800 - 1200) / 2 = 40, and
        // initialScale is 1280 / 1280 = 1.0.
        if(!isPortrait()){
            if(screenRatio >= spreadRatio){
                topMargin = 0;
                leftMargin = (int)((screenRatio * (float)fixedHeight - (float)contentWidth) / 2.0);
                initialScale = (float)screenWidth / (leftMargin * 2 + contentWidth);
            }else{
                leftMargin = 0;
                topMargin = ((int)(contentWidth / screenRatio) - fixedHeight) / 2;
                initialScale = (float)screenHeight / (topMargin * 2 + fixedHeight);
            }
            if(getOSVersion() < Build.VERSION_CODES.KITKAT){
                minimumScale = 0.1f;
            }
        }
        // Portrait shows a single page, so contentWidth is one page. Example: 800 × 1280 pixels at
        // ratio 2 gives 400 × 640 (ratio 0.625 < 0.75), so topMargin is (960 - 800) / 2 = 80 and
        // initialScale is 400 / 600 ≈ 0.667.
        if(isPortrait()){
            if(screenRatio >= pageRatio){
                topMargin = 0;
                leftMargin = (int)((screenRatio * (float)fixedHeight - (float)contentWidth) / 2.0);
                initialScale = (float)screenHeight / fixedHeight;
            }else{
                leftMargin = 0;
                topMargin = ((int)(contentWidth / screenRatio) - fixedHeight) / 2;
                initialScale = (float)screenWidth / fixedWidth;
            }
            if(isSinglePaged()){
                minimumScale = initialScale;
            }else if(getOSVersion() < Build.VERSION_CODES.KITKAT){
                minimumScale = 0.1f;
            }
        }
        // Margins as fractions of the total content, for example 40 / 1280 = 0.03125. They are
        // handed to the curl view only once per reset of curlMarginsApplied.
        curlLeftMargin = (float)leftMargin / (contentWidth + leftMargin * 2);
        curlRightMargin = curlLeftMargin;
        curlTopMargin = (float)topMargin / (book.fixedHeight + topMargin * 2);
        curlBottomMargin = curlTopMargin;
        if(!curlMarginsApplied){
            curlView.setMargins(curlLeftMargin, curlTopMargin, curlRightMargin, curlBottomMargin);
            curlMarginsApplied = true;
        }
        if(!isPortrait() && getOSVersion() < Build.VERSION_CODES.KITKAT){
            initialScale = minimumScale;
        }
        // From KitKat the minimum equals the initial scale, so the spread cannot be zoomed out
        // past fitting the screen.
        if(getOSVersion() >= Build.VERSION_CODES.KITKAT){
            minimumScale = initialScale;
        }
        // At ratio 1 in landscape both scales are shrunk to 99.4%, for example 1.0 becomes 0.994.
        float correction = 1.0f;
        if(dpr == 1.0 && !isPortrait()){
            correction = 0.994f;
        }
        minimumScale *= correction;
        initialScale *= correction;
        totalContentWidth = leftMargin * 2 + contentWidth;
        totalContentHeight = topMargin * 2 + book.fixedHeight;
        logDebug("dpr " + dpr + " screenWidth " + screenWidth + " screenHeight " + screenHeight);
    }

    /**
     * Removes every ".." and cuts at the first '#', so "../Text/p1.xhtml#x" becomes
     * "/Text/p1.xhtml", which callers match with contains.
     */
    private String normalizePath(String path){
        if(path == null || path.isEmpty()) return null;
        String result = new String(path);
        if(result.contains("..")){
            result = result.replace("..", "");
        }
        if(result.contains("#")){
            result = result.substring(0, result.indexOf('#'));
        }
        return result;
    }

    /**
     * Uses the first occurrence of each marker; for "startOffset=12.0&endIndex=0" with those
     * markers it returns "12.0". A missing end marker makes substring throw.
     */
    private String substringBetween(String text, String start, String end){
        if(text == null || text.length() == 0 || start == null || start.length() == 0 || end == null || end.length() == 0) return null;
        int startPos = text.indexOf(start);
        int endPos = text.indexOf(end);
        int from = startPos + start.length();
        return text.substring(from, endPos);
    }

    /**
     * Stores the selection with start and end index 0, the values handleHighlightHit searches for.
     * Page and chapter both get the chapter of the touched side, and computePageOnSide also
     * rewrites the current pair.
     */
    void handleSelection(String data){
        currentHighlight = new Highlight();
        selectedText = "";
        int startOffset = (int)Double.parseDouble(substringBetween(data, "startOffset=", "&endIndex"));
        int endOffset = (int)Double.parseDouble(substringBetween(data, "endOffset=", "&text"));
        String text = substringBetween(data, "text=", "&endselection");
        selectedText = text;
        boolean isLeft = webView.isLeftSide();
        currentHighlight.bookCode = bookCode;
        int pageIndex = computePageOnSide(currentPageIndex, isLeft);
        currentHighlight.pageIndex = getRealPageIndex(pageIndex);
        currentHighlight.chapterIndex = getRealPageIndex(pageIndex);
        currentHighlight.startIndex = 0;
        currentHighlight.startOffset = startOffset;
        currentHighlight.endIndex = 0;
        currentHighlight.endOffset = endOffset;
        currentHighlight.text = text;
    }

    public void debug0(String message){
        // -256 is 0xFFFFFF00, which colorToHex turns into "ffff00".
        makeSelectionHighlight(-256);
    }

    public void debug1(String message){
        // Re-injects the current page's highlights.
        injectHighlights(currentPageIndex);
    }

    public void debug2(String message){
    }

    /**
     * Turning left slides the view a full width left; otherwise it slides 85% of its width right.
     * Both fade to 30% opacity over 400 ms with acceleration.
     */
    public Animation getTranslateAnimation(boolean turnLeft, boolean forCurrentPage){
        int duration = 400;

        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation anim;
        if(turnLeft){
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }else{
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.85f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }

        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateInterpolator());
        animSet.addAnimation(anim);

        Animation  alphaAnimation = new AlphaAnimation(1.0f,0.3f);
        alphaAnimation.setInterpolator( new AccelerateInterpolator());
        alphaAnimation.setDuration(duration);
        animSet.addAnimation(alphaAnimation);

        return animSet;
    }

    /**
     * Alpha stays at 1, so only a 0.5% horizontal nudge over 250 ms is visible; the whole view is
     * animated.
     */
    public void alphaAnimateWebView(boolean forward){
        int duration = 250;

        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator( new DecelerateInterpolator());
        Animation alphaAnim = new AlphaAnimation(1f,1f);
        alphaAnim.setDuration(duration);

        Animation rotateAnim = new RotateAnimation(0,2);
        rotateAnim.setDuration(duration);

        float translateValue = 0.005f;

        TranslateAnimation translateAnim;
        if(forward){
            translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -translateValue,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }else{
            translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, translateValue,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }

        translateAnim.setDuration(duration);
        animSet.addAnimation(alphaAnim);
        animSet.addAnimation(translateAnim);
        this.setAnimation(animSet);
        this.startAnimation(animSet);
    }

    /**
     * AnimationListenerStub receives the animation's callbacks.
     */
    public void translateAnimateWebView(boolean forward){
        Animation translateAnim = getTranslateAnimation(forward,false);
        getTranslateAnimation(forward,true);
        translateAnim.setAnimationListener(new AnimationListenerStub(this));
        this.startAnimation(translateAnim);
    }

    /**
     * At page -1 it scrolls to the right end of the content, otherwise to the left edge, keeping
     * the saved vertical scroll.
     */
    public void fastScroll(){
        if(currentPageIndex == -1){
            scrollTo(webView.contentWidth()-getWidth());
        }else{
            scrollTo(0);
        }
    }

    public void scrollTo(int toX){
        webView.scrollTo(toX,savedScrollY);
    }

    /**
     * Outside double-paged mode, indices below -1 are raised to -1. The vertical scroll is saved
     * before the reload. Page information is built now and delivered 50 ms later, after loading
     * has begun.
     */
    final void goToPage(int pageIndex) {
        if(!isDoublePaged() && pageIndex < -1){
            pageIndex = -1;
        }
        savedScrollY = webView.getContentScrollY();
        setCurrentPage(pageIndex);
        this.restoreElementColor();
        loadPagesForIndex(pageIndex);
        addTransitionLoad();

        if(this.pageMovedListener != null){
            pendingPageInformation = makePageInformation(pageIndex);
            new Handler().postDelayed(new ProgressRunnable(this), 50);
        }
    }

    /**
     * Posted so the listener runs after the current call returns.
     */
    public void fireFailedToMoveEvent(boolean next){
        if(this.pageMovedListener == null) return;
        new Handler().post(new FailedToMoveRunnable(this, next));
    }

    /**
     * Skipped for books flagged by isPalaoo(). Otherwise all slots and bitmaps are discarded so
     * every spread reloads, and a forced recache lengthens the delay.
     */
    final void reloadAtPage(int pageIndex){
        if(isPalaoo()) return;

        forceRecache = true;
        divs.clear();
        recycleBitmaps();
        needsRecache = true;
        webView.clearCache(true);
        webView.destroyDrawingCache();
        setCurrentPage(pageIndex);
        goToPage(currentPageIndex);
    }

    /**
     * Two indices are one spread in both modes, because single-paged chapters use every other
     * index; page 3 goes back to 1, and -1 is still allowed.
     */
    private void goBackTwoPages(){
        int previousIndex = this.currentPageIndex - 2;
        if(previousIndex < -1) return;
        goToPage(previousIndex);
    }

    /**
     * Stops at the last index, so from page 7 of 10 single pages it moves to 9.
     */
    private void goForwardTwoPages(){
        int nextIndex = this.currentPageIndex + 2;
        if(nextIndex > (getTotalPageCount()-1)) return;
        goToPage(nextIndex);
    }

    /**
     * Clears slots, reloads the host page, and re-syncs to the page 400 ms later.
     */
    final void restartLoad(){
        divs.clear();
        recycleBitmaps();
        needsRecache = true;
        reloadPending = true;
        webView.resetState();
        loadBlankPage();
        new Handler().postDelayed(new PageSyncRunnable(this), 400);
    }

    final void restartLoadForRotation() {
        divs.clear();
        recycleBitmaps();
        needsRecache = true;
        reloadPending = true;
        webView.resetState();
        loadBlankPage();

        // isSinglePaged already reflects the new dimensions. Going from a double landscape spread
        // to single pages doubles the index (3 becomes 6, which pairs to page 5, chapter 3); the
        // other way divides (5 becomes 3).
        if(isSinglePaged()){
            if(isDoublePagedForLandscape()){
                currentPageIndex *= 2;
            }
        }else{
            currentPageIndex = (currentPageIndex+1) / 2;
        }
        if(currentPageIndex < -1) currentPageIndex = -1;

        new Handler().postDelayed(new DelayedPageSyncRunnable(this),400);
    }

    public int getOSVersion(){
        return Build.VERSION.SDK_INT;
    }

    void onPrepareStart(){
    }

    /**
     * Returns a flag of the loaded book.
     */
    public boolean isHeavyBook(){
        if(book.isPubCoder) return true;
        return false;
    }

    /**
     * Registers once for the internal error broadcast; later calls return while a receiver object
     * is held.
     */
    private void registerErrorReceiver(){
        if(errorReceiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syrevan.epub.SKYINTERNALERROR");
        errorReceiver = new InternalErrorReceiver(this);
        getContext().registerReceiver(errorReceiver,filter);
    }

    private void unregisterErrorReceiver(){
        try{
            if(errorReceiver != null) getContext().unregisterReceiver(errorReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
      * Sets the file name of the book. Does not include the base directory
      * @param	name		file name of the book.
     */
    public void setBookName(String name){
        bookName = name;
    }

    /**
      * Sets the full path of the book file. It is split into the file name and the base directory.
      * @param	path		full path of the book file.
     */
    public void setBookPath(String path){
        // Splits at the last separator, so "/data/books/a.epub" gives "a.epub" and "/data/books".
        // With no separator substring throws and neither field changes.
        try{
            int pos = path.lastIndexOf(File.separator);
            String fileName = path.substring(pos + 1);
            String baseDirectory = path.substring(0,pos);
            bookName = fileName;
            this.baseDirectory = baseDirectory;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Servers start before loadBook because the book is parsed against the primary port. After
     * loading, the start chapter is resolved and converted to a page index for single-paged mode.
     * Exceptions, including a book that did not load, are only logged.
     */
    public void startInit(){
        try{
            registerErrorReceiver();
            startContentServers();
            if(useSoftwareLayer){
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }else{
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            loadBook();
            if(book == null){
                logDebug("book is not loaded");
            }
            onPrepareStart();
            if(pageTransition != PageTransition.Curl){
                curlView.setVisibility(INVISIBLE);
                curlView.setVisibility(GONE);
            }else{
                curlView.setVisibility(VISIBLE);
            }
            if(startPageIndex == -1){
                if(book.isRTL){
                    startPageIndex = book.spine.size();
                }else{
                    startPageIndex = 0;
                }
            }
            if(isSinglePaged()){
                currentPageIndex = chapterToSinglePageIndex(startPageIndex);
            }else{
                currentPageIndex = startPageIndex;
            }

            // KitKat and later disable wide viewport and overview mode, then continue after 500 ms
            // in InitRunnable; older versions reload at once.
            if(getOSVersion() >= Build.VERSION_CODES.KITKAT){
                curlMarginsApplied = false;
                marginsComputed = false;

                webView.getSettings().setUseWideViewPort(false);
                webView.getSettings().setLoadWithOverviewMode(false);
                new Handler().postDelayed(new InitRunnable(this), 500);
            }else{
                restartLoad();
            }
        }catch(Exception e){
            e.printStackTrace();
            logDebug("exception detected in loadEpub");
        }
    }

    /**
     * Same version split as startInit: KitKat and later continue in WebSettingsRunnable after 500
     * ms, older versions rebuild now with converted indices.
     */
    public void startRotation() {
        if (getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            curlMarginsApplied = false;
            marginsComputed = false;

            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            new Handler().postDelayed(new WebSettingsRunnable(this), 500);
        } else {
            curlMarginsApplied = false;
            marginsComputed = false;
            rotationInProgress = false;
            restartLoadForRotation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutDone = true;
        int osVersion = getOSVersion();
        if(layoutCount > 0 || osVersion >= Build.VERSION_CODES.N){
            if(!initialized){
                if(!startInitDone){
                    startInitDone = true;
                    startInit();
                }
            }
        }

        layoutCount++;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        backupPosition();
        recycleBitmaps();
        super.onConfigurationChanged(configuration);

        layoutReady = false;
        rotationInProgress = true;
        this.initialize();
        new Handler().postDelayed(new ConfigChangeRunnable(this), 500);
    }

    /**
     * Logs as a warning under the configured tag only in debug mode.
     */
    void logDebug(String log){
        if(Setting.isDebug()){
            Log.w(Setting.getTag(), log);
        }
    }

    private void encodeImages(){
        encodeCenterImage();
        encodeStackImage();
    }

    /**
     * Creates "<base>/<name without .epub>/caches" and returns true only when it was created now.
     */
    public boolean makeCacheDirectory(){
        String name = bookName.replace(".epub", "");
        cacheDirectoryPath = baseDirectory + "/" + name + "/caches";
        File file = new File(cacheDirectoryPath);
        boolean created;
        if(!file.exists()){
            created = file.mkdirs();
        }else{
            created = false;
        }
        return created;
    }

    public boolean isPalaoo(){
        return isPalaoo;
    }

    // Decodes \\uXXXX sequences by loading the text as a properties value.
    String unescapeUnicode(String text){
        try{
            Properties properties = new Properties();
            properties.load(new StringReader("key=" + text));
            return properties.getProperty("key");
        }catch(Exception e){
            return null;
        }
    }

    public void setRawTextRequired(boolean required){
        this.rawTextRequired = required;
    }

    /**
     * Replaces one character; index must be inside the string.
     */
    public String replaceCharAt(String text, int index, String replacement){
        return text.substring(0, index) + replacement + text.substring(index + 1);
    }

    /**
     * Parses as double and truncates toward zero, so "12.7" gives 12.
     */
    int toInt(String value){
        return (int)Double.parseDouble(value);
    }

    String unescapeText(String text){
        if(rawTextRequired) return text;
        String result = text;
        if(result == null || result.isEmpty()) return null;
        if(result.startsWith("\"")){
            result = result.substring(1);
        }
        if(result.endsWith("\"")){
            result = result.substring(0, result.length() - 1);
        }
        String unescaped = result.replace("\\b", "\b").replace("\\f", "\f").replace("\\n", "\n").replace("\\r", "\r")
                .replace("\\t", "\t").replace("\\\"", "\"").replace("\\'", "'").replace("\\u", "u")
                .replaceAll("u([0-9A-F]{4})", "U$0").replaceAll("Uu", "\\\\u");
        if(unescaped.contains("\\u")){
            unescaped = unescapeUnicode(unescaped);
        }
        return unescaped;
    }

    /**
     * True on KitKat and later, where evaluateJavascript returns results asynchronously.
     */
    public boolean shouldBeAsynchronous(){
        if(getOSVersion() >= Build.VERSION_CODES.KITKAT) return true;
        return false;
    }

    /**
     * Fields are separated by "#####": unique index, start offset, end offset, page index or
     * "NaN", node name, and text. Fewer than six fields, "end", "not_found" or any exception give
     * null.
     */
    private SearchResult parseSearchResult(String data){
        try{
            if(data == null || data.isEmpty() || data.equalsIgnoreCase("end") || data.equalsIgnoreCase("not_found")
                    || data.length() == 0){
                return null;
            }
            String[] fields = data.split("#####");
            if(fields.length < 6) return null;
            SearchResult result = new SearchResult();
            result.text = unescapeText(fields[5]);
            result.nodeName = fields[4];
            result.uniqueIndex = toInt(fields[0]);
            result.startOffset = toInt(fields[1]);
            result.endOffset = toInt(fields[2]);
            // searchNextChapter post-increments the index before loading, so the current chapter
            // is one less.
            result.chapterIndex = searchChapterIndex - 1;
            result.chapterTitle = book.getChapterTitle(result.chapterIndex);
            result.numberOfSearched = numberOfSearched;
            result.numberOfSearchedInChapter = numberOfSearchedInChapter;
            if(fields[3].equals("NaN")){
                result.pageIndex = 0;
            }else{
                result.pageIndex = toInt(fields[3]);
            }
            if(chapterPageCount != 0){
                result.pagePositionInChapter = (double)result.pageIndex / chapterPageCount;
            }else{
                result.pagePositionInChapter = 0.0;
            }
            // Example: chapter 2, page 3 of 6 and 10 spine items give (2 + 0.5) / 10 = 0.25.
            result.pagePositionInBook = (result.chapterIndex + result.pagePositionInChapter) / book.spine.size();
            result.numberOfPagesInChapter = chapterPageCount;
            result.numberOfChaptersInBook = book.spine.size();
            return result;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Results are duplicates when chapter and both offsets match; the unique index is not
     * compared.
     */
    boolean containsResult(ArrayList list, SearchResult result){
        for(int i=0;i<list.size();++i){
            SearchResult other = (SearchResult)list.get(i);
            if(other.chapterIndex == result.chapterIndex && other.startOffset == result.startOffset
                    && other.endOffset == result.endOffset){
                return true;
            }
        }
        return false;
    }

    /**
     * "END" is appended before splitting, so a trailing "=====" separator leaves a final "END"
     * item that parseSearchResult rejects.
     */
    ArrayList parseSearchResults(String data){
        if(data == null || data.isEmpty() || data.length() == 0) return null;
        String[] items = (data + "END").split("=====");
        if(items.length == 0) return null;
        ArrayList list = new ArrayList();
        for(int i=0;i<items.length;++i){
            SearchResult result = parseSearchResult(items[i]);
            if(result != null && !containsResult(list, result)){
                list.add(result);
            }
        }
        return list;
    }

    final void findAllInChapter(){
        numberOfSearchedInChapter = 0;
        // Backslashes are escaped first so the escapes added afterwards are not doubled, letting
        // the keyword sit inside a single-quoted JavaScript literal. A null keyword is formatted
        // as the text "null".
        String keyword = searchKeyword == null ? null : searchKeyword.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String script = String.format(Locale.US, "findAll('%s')", keyword);
        searchWebView.evaluateJavascript(script, new SearchResultCallback(this));
    }

    /**
     * Backs up the position and locks rotation unless the user already locked it, then resets
     * counters and starts at spine index 0.
     */
    public void searchKey(String key){
        backupPosition();
        if(!rotationLocked){
            lockRotation();
        }
        searchPendingAfterPage = false;
        searchStopped = false;
        searchPaused = false;
        this.searchKeyword = key;
        searchChapterIndex = 0;
        numberOfSearched = 0;
        numberOfSearchedInChapter = 0;
        searchNextChapter();
    }

    private void resumeSearch(){
        searchStopped = false;
        searchPaused = false;
        searchNextChapter();
    }

    /**
     * If a pause had already taken effect between chapters, the search finishes here; otherwise
     * the flag ends it at the next chapter boundary.
     */
    public void stopSearch(){
        changeState(State.NORMAL);
        searchStopped = true;
        if(searchPendingAfterPage){
            finishSearch();
        }
    }

    public void pauseSearch(){
        changeState(State.NORMAL);
        searchPaused = true;
    }

    /**
     * Posts the summary result and releases the rotation lock unless the user locked rotation.
     */
    private void finishSearch(){
        searchStopped = false;
        searchPaused = false;
        numberOfSearchedInChapter = 0;
        SearchResult result = makeFinishedSearchResult();
        if(searchListener != null){
            new Handler().post(new SearchFinishedRunnable(this, result));
        }
        if(!rotationLocked){
            unlockRotation();
        }
    }

    private void searchNextChapter(){
        // Continues until the spine is exhausted or a stop is requested. A pending pause is turned
        // into searchPendingAfterPage and cleared, so searchMore resumes with the next chapter.
        if(searchChapterIndex != book.spine.size() && !searchStopped){
            if(searchPaused){
                searchStopped = false;
                searchPaused = false;
                searchPendingAfterPage = true;
                return;
            }
            searchChapter(searchChapterIndex++);
            return;
        }
        finishSearch();
    }

    private void searchChapter(int chapterIndex){
        // Marking the view busy also locks rotation when a state listener is set.
        changeState(State.BUSY);
        ItemRef ref = book.spine.get(chapterIndex);
        loadSearchUrl(ref.fullPath + "-search");
    }

    private void loadSearchUrl(String url){
        searchWebView.loadUrl(url);
    }

    /**
     * Rotation is managed only when a state listener is set: a busy state locks it, and NORMAL
     * unlocks it unless the user locked it. The listener is notified through a posted runnable.
     */
    public void changeState(State state){
        this.state = state;
        if(stateListener != null){
            if(state != State.NORMAL){
                lockRotation();
            }else if(!rotationLocked){
                unlockRotation();
            }
            new Handler().post(new StateChangedRunnable(this, state));
        }
    }

    public void searchMore(){
        resumeSearch();
    }

    /**
     * Retries after searchRetryDelay, 1000 ms by default.
     */
    void scheduleSearchRetry(){
        new Handler().postDelayed(new SearchRetryRunnable(this), searchRetryDelay);
    }

    final SearchResult makeFinishedSearchResult(){
        SearchResult result = new SearchResult();
        result.text = "Search Finished";
        result.chapterIndex = searchChapterIndex - 1;
        result.chapterTitle = book.getChapterTitle(result.chapterIndex);
        result.numberOfSearched = numberOfSearched;
        result.numberOfSearchedInChapter = numberOfSearchedInChapter;
        return result;
    }

    public void useDeviceIPAddress(){
        useDeviceIp = true;
    }

    public void setInternalServerIPAddress(String address){
        this.internalServerIp = address;
    }

    private void loadBook() throws Exception {
        // Returns with no book when either name is empty. The base directory's trailing slash is
        // removed, and the Book is configured before parseXML reads it against the primary port.
        if(bookName.isEmpty() || baseDirectory.isEmpty()) return;

        if(baseDirectory.endsWith("/")){
            baseDirectory = baseDirectory.substring(0, baseDirectory.length() - 1);
        }
        book = new Book(getContext(), directRead);
        if(useDeviceIp){
            book.useDeviceIPAdress();
        }
        if(!internalServerIp.isEmpty()){
            book.setInternalServerIPAddress(internalServerIp);
        }
        book.fileName = bookName;
        book.baseDirectory = baseDirectory;
        attachBookToProvider(book);
        book.parseXML(Setting.getPort0());
        for(int i=0;i<book.manifest.size();++i){
            if(book.manifest.get(i).identifier.toLowerCase().contains("palaoo_options")){
                isPalaoo = true;
            }
        }
        if(isPalaoo()){
            for(int i=0;i<book.spine.size();++i){
                ItemRef ref = book.spine.get(i);
            }
        }
        // Order matters: the viewport size needs the parsed spine, and the images must be encoded
        // before the host page is built.
        readViewportSize();
        makeCacheDirectory();
        encodeImages();
        makeMediaOverlay();
        startLoadTimer();
        new PostLoadTask(this).execute(new Void[]{null, null});
    }

    // Reads the page size from the viewport meta tag of the first spine item.
    private void readViewportSize(){
        // Parses the first spine item as XML from its full path. It looks for a meta tag named
        // "viewport", splits its content on commas and '=', and reads width and height with "px"
        // removed. An entry without '=' throws and ends the loop.
        try{
            String fullPath = getSpineItemAt(0).fullPath;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try{
                // Asks the parser not to resolve external entities; if the features are
                // unsupported the parse goes on without them.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch(Exception e){
            }
            NodeList metas = factory.newDocumentBuilder().parse(fullPath).getElementsByTagName("meta");
            for(int i=0;i<metas.getLength();++i){
                Node node = metas.item(i);
                String name;
                try{
                    name = node.getAttributes().getNamedItem("name").getNodeValue();
                }catch(Exception e){
                    continue;
                }
                if(!name.isEmpty() && name.equals("viewport")){
                    String content;
                    try{
                        content = node.getAttributes().getNamedItem("content").getNodeValue();
                    }catch(Exception e){
                        continue;
                    }
                    String[] entries = content.split(",");
                    for(int j=0;j<entries.length;++j){
                        String[] pair = entries[j].split("=");
                        pair[0] = pair[0].trim();
                        pair[1] = pair[1].trim();
                        pair[1] = pair[1].replace("px", "");
                        if(pair[0].equalsIgnoreCase("width")){
                            book.fixedWidth = (int)Double.parseDouble(pair[1]);
                        }else if(pair[0].equalsIgnoreCase("height")){
                            book.fixedHeight = (int)Double.parseDouble(pair[1]);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        book.fixedRatio = book.fixedWidth / book.fixedHeight;
    }

    /**
     * sequenceBased must be set before loadBook calls this to take effect.
     */
    public void makeMediaOverlay(){
        mediaOverlayPlayer = null;
        mediaOverlayPlayer = new MediaOverlay(getContext());
        mediaOverlayPlayer.setMediaPlayerListener(this);
        mediaOverlayPlayer.setSequenceBased(sequenceBased);
    }

    /**
     * Text after the first '#', for example "p1.xhtml#par3" gives "par3", or an empty string
     * without one.
     */
    public String getHashLocation(String url){
        int hashPos = url.indexOf('#');
        String hash;
        if(hashPos != -1){
            hash = url.substring(hashPos + 1, url.length());
        }else{
            hash = "";
        }
        return hash;
    }

    /**
     * Accepts chapters -1 to size-1, converts single-paged chapters with chapterToSinglePageIndex,
     * and navigates on a later handler turn.
     */
    void gotoChapter(int chapterIndex){
        try{
            if(book.spine == null) return;
            if(chapterIndex > book.spine.size() - 1 || chapterIndex < -1) return;
            int pageIndex;
            if(isSinglePaged()){
                pageIndex = chapterToSinglePageIndex(chapterIndex);
            }else{
                pageIndex = chapterIndex;
            }
            scheduleGoToPage(pageIndex);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    int getSpineSize(){
        return book.spine.size();
    }

    /**
     * Chapter of the current left page.
     */
    int getCurrentChapterIndex(){
        return getRealPageIndex(leftPageIndex);
    }

    void goNext(){
        curlToRight();
    }

    void goPrev(){
        curlToLeft();
    }

    public int getNumberOfChaptersInBook(){
        return book.spine.size();
    }

    /**
     * Null outside the spine.
     */
    public String getChapterURL(int chapterIndex){
        if(chapterIndex >= 0 && chapterIndex < book.spine.size()){
            return getSpineItemAt(chapterIndex).fullPath;
        }
        return null;
    }

    public String getCoverURL(){
        return book.getCoverURL();
    }

    /**
     * True when the source contains the file name of the page's spine item, so ".../Text/p1.xhtml"
     * matches "../Text/p1.xhtml#par1".
     */
    public boolean checkTextSource(int pageIndex, String source){
        String fullPath = getSpineItemForPage(pageIndex).fullPath;
        if(source.contains(fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length()))){
            return true;
        }
        return false;
    }

    @Override
    public void makeParallels(ArrayList list){
        // Collects the parallels of both sides of the spread with one running index. The index
        // advances only for parallels whose text file is on that page. Audio paths lose "../" and
        // are prefixed with the package directory.
        if(!hasMediaOverlay) return;
        int parallelIndex = 0;
        String opfDir = book.opfDir;
        if(leftMediaOverlay != null){
            ArrayList parallels = leftMediaOverlay.getParallels();
            for(int i=0;i<parallels.size();++i){
                Parallel parallel = (Parallel)parallels.get(i);
                parallel.pageIndex = leftPageIndex;
                parallel.parallelIndex = parallelIndex;
                parallel.hash = getHashLocation(parallel.text.source);
                if(parallel.audio.source.indexOf("../") != -1){
                    parallel.audio.source = parallel.audio.source.replace("../", "");
                }
                parallel.audio.fullPath = opfDir + "/" + parallel.audio.source;
                if(checkTextSource(parallel.pageIndex, parallel.text.source)){
                    list.add(parallel);
                    parallelIndex++;
                }
            }
        }
        if(rightMediaOverlay != null && !isSinglePaged()){
            ArrayList parallels = rightMediaOverlay.getParallels();
            for(int i=0;i<parallels.size();++i){
                Parallel parallel = (Parallel)parallels.get(i);
                parallel.pageIndex = rightPageIndex;
                parallel.parallelIndex = parallelIndex;
                parallel.hash = getHashLocation(parallel.text.source);
                if(parallel.audio.source.indexOf("../") != -1){
                    parallel.audio.source = parallel.audio.source.replace("../", "");
                }
                parallel.audio.fullPath = opfDir + "/" + parallel.audio.source;
                if(checkTextSource(parallel.pageIndex, parallel.text.source)){
                    list.add(parallel);
                    parallelIndex++;
                }
            }
        }
    }

    @Override
    public int getPageIndexForMediaOverlay(){
        return leftPageIndex;
    }

    public PageInformation getPageInformationForMediaOverlay(){
        return pageInformation;
    }

    @Override
    public void onParallelStart(Parallel parallel){
        if(mediaOverlayListener != null){
            mediaOverlayListener.onParallelStarted(parallel);
        }
    }

    @Override
    public void onParallelCompleted(Parallel parallel){
        if(mediaOverlayListener != null){
            mediaOverlayListener.onParallelEnded(parallel);
        }
    }

    @Override
    public void onParallelsCompleted(){
        if(mediaOverlayListener != null){
            mediaOverlayListener.onParallelsEnded();
        }
    }

    @Override
    public void onSynthesisUtteranceRequested(SkyUtterance utterance){
        if(mediaOverlayListener != null){
            mediaOverlayListener.onSynthesisToFileRequested(utterance);
        }
    }

    @Override
    public String postProcessText(String text){
        return text;
    }

    /**
     * Needs both a player and a parsed overlay on the current spread; the playback methods below
     * do nothing otherwise.
     */
    boolean isMediaOverlayReady(){
        if(mediaOverlayPlayer != null && hasMediaOverlay) return true;
        return false;
    }

    public boolean isMediaOverlayAvailable(){
        if(!isMediaOverlayReady()) return false;
        return hasMediaOverlay;
    }

    public void playFirstParallel(){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.playParallels();
    }

    public void pausePlayingParallel(){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.pause();
    }

    public void stopPlayingParallel(){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.stop();
    }

    public void playParallel(Parallel parallel){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.playParallel(parallel);
    }

    public void playParallelByIndex(int index){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.playParallel(index);
    }

    public Parallel getParallelByIndex(int index){
        if(!isMediaOverlayReady()) return null;
        return mediaOverlayPlayer.getParallel(index);
    }

    public int parallelCount(){
        if(!isMediaOverlayReady()) return 0;
        return mediaOverlayPlayer.getParallelCount();
    }

    public void playNextParallel(){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.playNext();
    }

    public void playPrevParallel(){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.playPrev();
    }

    public void resumePlayingParallel(){
        if(!isMediaOverlayReady()) return;
        mediaOverlayPlayer.resume();
    }

    public boolean isPlayingPaused(){
        if(!isMediaOverlayReady()) return false;
        return mediaOverlayPlayer.isPaused();
    }

    public boolean isPlayingStarted(){
        if(!isMediaOverlayReady()) return false;
        return mediaOverlayPlayer.isStarted();
    }

    public void setSequenceBasedForMediaOverlay(boolean sequenceBased){
        this.sequenceBased = sequenceBased;
    }

    /**
     * Side from parity: odd pages are left. Both strings are escaped before being passed to the
     * page's changeElementColor, which acts on the current slot.
     */
    void changeElementColor(String color, String hash, int pageIndex){
        boolean isLeft;
        if(pageIndex % 2 == 1){
            isLeft = true;
        }else{
            isLeft = false;
        }
        evaluateScript(String.format(Locale.US, "changeElementColor('%s','%s',%s);", toJsStringContent(hash), toJsStringContent(color), Boolean.toString(isLeft)));
    }

    private String toJsStringContent(String value){
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for(int i=0;i<text.length();++i){
            char c = text.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.'){
                sb.append(c);
            }else{
                sb.append(String.format(Locale.US, "\\u%04x", (int)c));
            }
        }
        return sb.toString();
    }

    /**
     * Restores the colour saved by the last changeElementColor call.
     */
    void restoreElementColor(){
        evaluateScript("restoreElementColor();");
    }

    public MediaPlayer getMediaOverlayMediaPlayer(){
        if(mediaOverlayPlayer != null){
            return mediaOverlayPlayer.player.player;
        }
        return null;
    }

    /**
     * Records a user-requested lock, which the search and state code leave in place.
     */
    public void setRotationLocked(boolean locked){
        rotationLocked = locked;
        if(locked){
            lockRotation();
        }else{
            unlockRotation();
        }
    }

    /**
     * Saves the current request, then pins the current physical orientation, choosing the reverse
     * orientation from the display rotation. Versions before Froyo only distinguish plain portrait
     * and landscape.
     */
    public void lockRotation(){
        Activity activity = (Activity)getContext();
        savedOrientation = activity.getRequestedOrientation();
        switch(getResources().getConfiguration().orientation){
            case Configuration.ORIENTATION_PORTRAIT: {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if(rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_180){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                }
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if(rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A user lock restores the saved request; otherwise the orientation is left to the system.
     */
    public void unlockRotation(){
        Activity activity = (Activity)getContext();
        if(rotationLocked){
            activity.setRequestedOrientation(savedOrientation);
        }else{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onFailedToMove(boolean next){
        if(pageTransition == PageTransition.Curl){
            fireFailedToMoveEvent(next);
        }
    }

    /**
     * Runs sendActivationPing on a background thread; it holds a strong reference to the view
     * until it finishes.
     */
    private static class PostLoadTask extends AsyncTask<Void, Void, Void> {
        final SkyBookView controller;

        PostLoadTask(SkyBookView controller) {
            this.controller = controller;
        }

        @Override
        protected Void doInBackground(Void... params) {
            controller.sendActivationPing();
            return null;
        }
    }
}
