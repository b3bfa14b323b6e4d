package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener,  MediaPlayerListener, GestureDetector.OnGestureListener{
	double dpf = 0.0;
	RelativeLayout mainView;
    SkyWebView webView;
    SkyWebView webViewForPaging;
    SkyWebView webViewForSearch;

    GeneralJavaScriptInterface generalJavaScriptInterface;
    GeneralJavaScriptInterfaceForPaging generalJavaScriptInterfaceForPaging;
    GeneralJavaScriptInterfaceForSearch generalJavaScriptInterfaceForSearch;

    public CountDownLatch latch;
    public CountDownLatch latchForPaging;
    public CountDownLatch latchForSearch;

    double pagePositionInBook;
    int pageIndex;
    Book book;
    int numberOfPages;
    float navigationAreaWidthRatio;
    public HighlightRects highlightRects = new HighlightRects(this);
    HighlightListener highlightListener;
    BookmarkListener bookmarkListener;
    double pageFactor = 0.0;
    VideoListener videoListener = null;
    boolean isBookmarked;
    boolean isCapturing;
    boolean isCurling;
    boolean isLongClicked;

    //UI
    SkyControlView scv;
    SkyControlView bcv;
    public boolean isSendingEventsToIFrame = true;
    public boolean isSendingEventsToVideo = true;
    public boolean isSendingEventsToAudio = true;

    boolean isSystemSelectionEnabled = false;
    boolean isNavigationAreaEnabled = true;
    public int getPageConpensation()
    {
    	return 3;
    }
   
    /**
     * Converts a view coordinate to a web coordinate by dividing by the density factor. For
     * example, with dpf 2.0, a view x of 300 becomes 150. In right-to-left, non-vertical layouts,
     * pageFactor*3 is then added. Any exception, such as getDPF failing, yields -1, so callers
     * must treat -1 as "no position".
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
    /**
     * Vertical positions need no right-to-left compensation, only the density division. Any
     * exception yields -1.
     */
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
     * Inverse of toWebValueX. The right-to-left compensation is subtracted before multiplying by
     * dpf, because toWebValueX added it after dividing. Changing either order breaks round trips.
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
    
    public void hidePages() {
    	scv.showBackground();
    }
    public void showPages() {
    	scv.hideBackground();
    }
    public void touchStart(int vx, int vy) {
    	cancelLongClickTimer();

    	int cx = (int)(vx);
        int cy = (int)(vy);

    	isTouchEnded = false;
    	isTouchMoved = false;

    	
    	lastX = cx;
    	lastY = cy;
    	
    	isLongClicked = false;
    	
    	
    	// When system selection is enabled, no long-click timer runs, leaving long presses to the
    	// WebView.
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
    
    public void touchMove(int vx, int vy) {
        // The long-click timer is cancelled on any movement, even while capturing, so a drag never
        // turns into a long click.
        cancelLongClickTimer();
        int cx = (int)(vx);
        int cy = (int)(vy);

        cancelLongClickTimer();

    	if ( isCapturing ) {
    		return;
    	}
    	isTouchMoved = true;
    	
    	// A synthetic ACTION_UP is dispatched at the moved position, so the view sees the drag as
    	// ended.
    	MotionEvent upEvent = makeMotionEvent(cx, cy, MotionEvent.ACTION_UP);
    	if ( upEvent != null ) {
    		dispatchTouchEvent(upEvent);
    	}
    }
    boolean shouldSkipEvents(String name) {
    	boolean res = false;
		if ( name == null ) {
			return false;
		}
		if ( name.isEmpty() ) {
			res = false;
		}
    	// Matching is case-insensitive and tested in the order iframe, video, audio. A name
    	// containing several of these is decided by the first match only. A null name is never
    	// skipped.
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
     * A tap is handled by the first matching step, in this order: bookmark mark, note icon,
     * left/right navigation area, highlight, and finally a node lookup in the page. Each earlier
     * hit returns, so reordering changes which target wins on overlapping areas.
     */
    public void touchEnd(int vx, int vy) {

        cx = (int)(vx);
        cy = (int)(vy);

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
		   			// One page's share of the whole book. For example, 10 pages and 20 spine items
		   			// give 0.005. A third of that is added to pageInformation itself, so the
		   			// bookmark lookup uses a position inside this page rather than its exact
		   			// start.
		   			double delta = 1.0f/(numberOfPages*book.spine.size());
		   			pageInformation.pagePositionInBook += 0.333333*delta;
		   			final boolean isBookmarked = bookmarkListener.isBookmarked(pageInformation);
		   			Rect markRect = bookmarkListener.getBookmarkRect(isBookmarked);
		   			if ( markRect != null ) {
		   				// The bookmark hit area is widened by 5 pixels on every side, so a 40x40
		   				// mark accepts taps within 50x50.
		   				Rect targetRect = new Rect(markRect.left-5, markRect.top-5, markRect.right+5, markRect.bottom+5);
		   				if ( targetRect.contains(cx, cy) ) {
		   	    			// Listener callbacks are posted rather than called directly, so they
		   	    			// run after this touch handling has returned.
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
	   		// Any untoggled tap cancels the current selection before the note icon test, whether
	   		// or not a note is hit.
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
	   		final Highlights results = this.getHighlights(new Point(lastX,lastY));
	       	if ( results != null ) {
	       		if ( results.getSize() != 0 ) {
	       			final Highlight highlight = results.getHighlight(0);
	       		    // Only rects on the current page are used. The first and last of them bound
	       		    // the highlight for the listener.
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

            // Uses a shorter 500 ms wait than the 1000 ms default, so a tap does not stall the
            // caller as long.
            String result = executeScript(script, 500);

            touchEndCommon(result);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

    }
    private void touchEndForAsync(int vx, int vy) {
        try {
            cx = vx;
            cy = vy;
            tx = toWebValueX(vx);
            ty = toWebValueY(vy);

            String script = "getNodeInformation(tx,ty)";
            script = script.replace("tx", String.valueOf(tx));
            script = script.replace("ty", String.valueOf(ty));
            // The result arrives later on the callback. A null or empty result is ignored, so
            // touchEndCommon only ever sees a non-empty string.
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

    
    boolean isVideoPlayed = false;
    
    final class GeneralWebChromeClient extends WebChromeClient {
    	/**
    	 * Confirming at once keeps page alerts from blocking script execution, and returning true
    	 * suppresses the default dialog.
    	 */
    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    		result.confirm();
    		return true;
    	}
    	/**
    	 * Without a videoListener, fullscreen requests are ignored and no callback is kept.
    	 */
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
    		// Guards against a hide request when no view was shown. videoView is cleared before
    		// notifying the callback, so a repeated hide returns early.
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

    int delta;
    Timer syncTimer;
  
    
    boolean isSyncDone;
    boolean isBringing;
    boolean preventLoadingChapterWhilePaging;
    /**
     * Never returns null. The result is empty when the highlight has no rect on the current
     * pageIndex.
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

    public void changeHighlightColor(Highlight highlight_, int color) {
    	final Highlight highlight = highlight_;
    	for ( int i = 0;i < highlightRects.getSize();i++ ) {
    	    HighlightRect hr = highlightRects.getHighlightRect(i);
    	    Highlight curHighlight = hr.highlight;
    	    // Only the first matching rect is updated, then the loop stops. The color change
    	    // reaches every rect that shares the same Highlight object.
    	    if ( curHighlight.equals(highlight) ) {
    	    	curHighlight.color = color;
    			if ( highlightListener != null ) {
	    			new Handler().post(new Runnable() {			        					
						public void run() {
			    			highlightListener.onHighlightUpdated(highlight);						}
	    			});
    			}
    			// Repainting is delayed by repaintDelayTime so the posted listener update runs
    			// first.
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
    public void changeHighlightNote(Highlight highlight_, String note) {
    	final Highlight highlight = highlight_;
    	for ( int i = 0;i < highlightRects.getSize();i++ ) {
    	    HighlightRect hr = highlightRects.getHighlightRect(i);
    	    Highlight curHighlight = hr.highlight;
    	    if ( curHighlight.equals(highlight) ) {
    	    	// An empty or null note only clears isNote. The previous note text stays on the
    	    	// highlight.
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
    Handler longClickHandler = new Handler() {
        public void handleMessage(Message m) {
        	processLongClick();
        }
    };
    Timer longClickTimer;
    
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
        // Fires after 750 ms. The TimerTask runs on the timer thread, so it hands off through
        // longClickHandler to reach the thread that created this view.
        longClickTimer.schedule(timerTask, 750);
    }
  
    /**
     * Can be called when no timer exists. The field is always cleared, so a later start creates a
     * fresh Timer.
     */
    public void cancelLongClickTimer() {
    	if ( longClickTimer != null ) {
    		longClickTimer.cancel();
    	}
    	longClickTimer = null;
    }
    boolean isTouchMoved;
    int lastX;
    int lastY;

    int cx;
    int cy;
    int tx;
    int ty;
    int mx;
    
    

    boolean isTouchEnded;
    public String execute(String script) {
        String res = executeScript(script);
        return res;
    }
    private String executeScript(String script) {
        String res = executeScript(script, 1000);
        return res;
    }
    /**
     * Blocks the calling thread for up to ms milliseconds waiting on latch. After the wait,
     * whatever generalJavaScriptInterface.res holds at that moment is returned, whether or not the
     * latch reached zero.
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

    private void executeScriptWithoutResult(SkyWebView swv, String command_) {
    	String command = "javascript:" + command_;
        loadUrl(swv, command);
    }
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
    private void executeScriptForSearchWithoutResult(String command_) {
    	String command = "javascript:" + command_;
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
    private void executeScriptForPagingWithoutResult(String command_) {
    	String command = "javascript:" + command_;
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
	    	// Every line, including the last, gets a trailing "\n". Any failure, network or
	    	// reading, returns null rather than partial text.
	    	while ((line = reader.readLine()) != null){
	    	    text = text + line + "\n";
	    	} 
	    	return text;
    	}
    	catch ( Exception e ) {
    		return null;
    	}

    }
    
    class GeneralHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void loadUrl(SkyWebView swv, String url) {
    	try {
    		// A null web view is ignored. Other failures while loading are only logged.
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
     * Returns null if encoding fails, which is then passed on to execute.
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

    boolean isLongClickEnabled=true;
    private int repaintDelayTime;
    
    private WebChromeClient.CustomViewCallback videoCallback;
    private View videoView;

}
