package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener{
	
	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
	double horizontalGapRatio = 0.15;
		
	RelativeLayout mainView;
	RelativeLayout contentView;
	SkyWebView webView;
	CurlView curlView;
	BitmapPool bitmapPool = new BitmapPool();	
	ImageView leftStackView;
	ImageView rightStackView;
	Bitmap backgroundForLandscape;
	Bitmap backgroundForPortrait;
	int chapterIndex;
	int pageIndex;
	Book book;
	int backgroundColor = defaultBackgroundColor;
	//internals
	int numberOfPages;
	boolean initialized = false;
	State state;
	int gap = 0;
	int pageWidth = 0;
	double pageFactor = 0;			
	boolean isRotation;
	PageTransition pageTransition;
	double curlQuality = 1.0;
	public boolean isHardware = false;

	private int bringDelayTime;
	boolean isCurling;
	RelativeLayout contentViewForStandby;
	RelativeLayout socketForStandby;
	int tempIndex;
	
    public Bitmap getFrontBitmapByCurlIndex(int rci){   	
    	if(book == null) return null;
    	if(this.pageTransition != PageTransition.Curl) return null;
    	tempIndex = rci;
    	if(isDoublePaged()){
    		Bitmap sourceBitmap = null;
    		// Curl index 0 and 1 are the extra slots before the chapter in two-page mode, so curl
    		// index 2 is page 0; the front face shows the right half of that spread.
    		int ti = rci-2;
			int pi = ti;
			// In RTL the curl order runs backwards, so the page index is mirrored: with 10 pages,
			// ti 0 maps to page 9.
			if(this.isRTL()) pi = getNumberOfPages()-1 - ti;
			// Both checks can only fire one at a time; if neither gives a bitmap the pooled page
			// is used, and a page not yet in the pool yields null so the caller paints plain
			// colour.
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
    		sideBitmap = this.getRightBitmap1(sourceBitmap);
    		return sideBitmap;
    	}else{
    		// Single-page mode has one leading slot, so curl index 1 is page 0; index 0 and any
    		// index past the last page show the neighbouring chapters.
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
        
    public Bitmap getBackBitmapByCurlIndex(int rci){
		if(book == null) return null;
		if(this.pageTransition != PageTransition.Curl) return null;
		
		if(isDoublePaged()){
			Bitmap sourceBitmap = null;			
    		// The back face uses the page one slot earlier than the front, taking its left half
    		// mirrored so it reads correctly when the sheet turns over.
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
			Bitmap leftBitmap = this.getLeftBitmap1(sourceBitmap);
			Bitmap flippedLeftBitmap = getFlipBitmap(leftBitmap);
				
			return flippedLeftBitmap;
		}else{			
			// Single-page mode has no back bitmap; the page provider reuses the tinted front
			// instead.
			return null;
		}
    }
	
	int count = 0;

	SkyWebView nextWebView = null;

    public Bitmap captureBitmapFromFirstPageOfNextChapter(boolean forFrontPage){		
    	try{
    	if(pageTransition != PageTransition.Curl) return null;
		if(chapterIndex>=book.spine.size()-1) return null;		
		
		nextWebView = this.getWebView(chapterIndex+1);		
		if(nextWebView == null) return null;		
		
		if(isDoublePaged()){
			// While the next chapter is not ready, a two-page back face gets the plain background
			// and caches it as that chapter's first page; front faces fall through and still try
			// to capture.
			if(!isSafeTime(nextWebView) && !forFrontPage){
				nextWebView.bitmapForFirstPage = this.getContentBackground();				
				return nextWebView.bitmapForFirstPage;
			}
		}else{
			if(!isSafeTime(nextWebView)){
				return this.getContentBackground();	
			}
		}

		// A cached capture is reused only while not recycled, since drawing a recycled bitmap
		// fails.
		if(nextWebView.bitmapForFirstPage != null && nextWebView.bitmapForFirstPage.isRecycled() == false){
			return nextWebView.bitmapForFirstPage;
		}
		if(hasBackground()){					
			systemMovePage(nextWebView,0);
			this.refresh(nextWebView);
			this.socketForStandby.invalidate();
			this.contentViewForStandby.invalidate();
			 
			// Capture size is scaled by curlQuality, e.g. a 1200x800 view at 0.5 gives a 600x400
			// bitmap; the canvas scale keeps the drawn content matching.
			Bitmap bitmap = Bitmap.createBitmap((int)(contentView.getWidth()*curlQuality),(int)(contentView.getHeight()*curlQuality),bitmapConfig);						
			Canvas canvas = new Canvas(bitmap);
			canvas.scale((float)curlQuality, (float)curlQuality);
			contentViewForStandby.draw(canvas);																		

			// The cache keeps its own mutable copy so the returned bitmap can be handed on
			// separately.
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
    
    private Bitmap getLeftBitmap1(Bitmap sourceBitmap){   	
    	if(sourceBitmap == null) return null;    	
    	if(sourceBitmap.isRecycled()) return null;    	
    	if(sourceBitmap.getWidth() == 0) return null;    	
	    // Keeps the left half; with an odd width the middle column is dropped, e.g. width 1201
	    // gives 600.
	    Bitmap bmOverlay = Bitmap.createBitmap(sourceBitmap.getWidth()/2, sourceBitmap.getHeight(), bitmapConfig);	    
	    Paint p = new Paint();
	    Canvas c = new Canvas(bmOverlay);
	    c.drawBitmap(sourceBitmap,0,0,p);
	    return bmOverlay;
    }
  
    private Bitmap getRightBitmap1(Bitmap sourceBitmap){
    	if(sourceBitmap == null) return null;
    	if(sourceBitmap.isRecycled()) return null;    	
    	if(sourceBitmap.getWidth() == 0) return null;
		Bitmap bmOverlay = Bitmap.createBitmap(sourceBitmap.getWidth()/2, sourceBitmap.getHeight(), bitmapConfig);
		Paint p = new Paint();
		Canvas c = new Canvas(bmOverlay);
		// Drawing at minus half the width shifts the right half into the new half-width bitmap.
		c.drawBitmap(sourceBitmap, -sourceBitmap.getWidth()/2, 0, p);
		return bmOverlay;
	}
		
	int gapForPortrait = -1;
	int gapForLandscape = -1;
	
    private int getGap(){    	    
    	// The gap is cached per orientation; -1 means not yet measured, and a failed script read
    	// returns -1 without caching so the next call retries.
    	if(isDoublePaged()){ //2page mode		
    		if(gapForLandscape != -1) return gapForLandscape;
    	}else{
    		if(gapForPortrait != -1) return gapForPortrait;
    	}
	    int value = -1;
	    
	    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
	    					
		// On high-density screens the gap and page width come from the view size instead of the
		// page script.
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
    
    public int getSystemNumberOfPages(){	 
    	int sw = webView.getScrollWidth();
    	// One page step is the page width plus half the gap; e.g. scroll width 2500, page 1000,
    	// gap 100 gives ceil(2500/1050) = 3 pages.
    	double pageFactor = pageWidth+(gap/2); 
		double tnf = Math.ceil(sw/pageFactor); 
		int tn = (int)tnf;    	
		return tn;
    }    
    
	private double getPageFactor(){			
		String script = "getPageFactor()";
		String res = executeScript(script);		
		// A missing, empty or "NaN" script result becomes -1 so callers can tell it apart from a
		// real width.
		if(res == null || res.isEmpty() || res.equals("NaN")){			
			return -1;
		}else{			
			return Double.parseDouble(res);
		}
	}
	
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
	
	double innerWidth = -1;
	private double getInnerWidth(){
		// window.innerWidth is read once and cached; a failed read is not cached.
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
    
    public int getPS(float dip){    	
    	float densityDPI = getDensityDPI();    			
    	// Scales dip against 240 dpi rather than the usual 160, e.g. 10 at 480 dpi gives 20.
    	int px = (int)(dip*(densityDPI/240));    	     	    	
    	return px;
    }
	
    public int getMaxScroll(){
    	int lastPageIndex = numberOfPages-1;
    	// The last page starts at pageFactor times its index, plus a quarter of the gap; e.g. 5
    	// pages, factor 1050, gap 100 gives 4225.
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
		

	private boolean forCapture;
		
    /**
     * The flag is set only for the duration of this call so gotoPage2 can tell a capture move from
     * a user move.
     */
    private void gotoPageForCapture(int pageIndex){    	
    	forCapture = true;
    	gotoPage2(pageIndex);
    	forCapture = false;
    }
	    
    private Bitmap getFlipBitmap(Bitmap sourceBitmap){
    	
    	if(sourceBitmap == null) return null;
		
		if(sourceBitmap.isRecycled()) return null;		
		
		Matrix sideInversion = new Matrix(); 
		// Negative x scale mirrors the bitmap left to right.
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
    
    private class PageProvider implements CurlView.PageProvider {

        // one extra slot on each side for the neighbouring chapters
        public int getPageCount() {
            // Before layout the curl holds only the two neighbour slots.
            if(!initialized) return 2;
            int count;
            if(isDoublePaged()){
                // Two-page mode needs two leading slots plus one trailing slot around the chapter
                // pages; single-page mode needs one on each side.
                count = numberOfPages + 3;
            }else{
                count = numberOfPages + 2;
            }
            return count;
        }

        public void updatePage(CurlPage page, int width, int height, int curlIndex) {
	            					            
    		int backSideColor = backgroundColor;
    		// Forces a low alpha and a light grey tint into the colour used to shade the back of a
    		// reused front page.
    		backSideColor = backSideColor | 0x30000000 | 0x00a0a0a0;
    		    		    		    		    		            
            if(pageTransition != PageTransition.Curl){
            	page.setColor(backgroundColor, 1);
                page.setColor(backgroundColor, 2);
                return;
            }            
            // Outside normal state, during rotation or before layout, pages get plain colour so no
            // stale or half-built bitmap is shown.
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
    
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        public void onSizeChanged(int w, int h) {        	                 	
            // The two-page curl mode is used only in landscape with double paging; margins are
            // zero in both modes.
            if (w > h && isDoublePaged()) {
                if (curlView != null){
                    curlView.setViewMode(2);
                }
                if (curlView != null){
                    curlView.setMargins(0, 0, 0, 0);
                }
            } else {
                if (curlView != null){
                    curlView.setViewMode(1);
                }
                if (curlView != null) {
                    curlView.setMargins(0, 0, 0, 0);
                }
            }
        }
    } 
        
	private void recalcPagesViews() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
		int vh = mainView.getHeight();
		int vw = mainView.getWidth();
		int sw = 0;
		int mx = vh > vw ? vh : vw;		
		// Edge stacks are 8 px wide when the longer side is at most 800 px, otherwise 12 px.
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
		// The right stack sits flush against the right edge of the main view.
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
		
	private void showPagesStack() {
		// With a background image the page stacks are not shown, so all stack methods return
		// early.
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
	class BringTask extends TimerTask { 		
		public void run() {						
			// The task runs once: it is skipped while a curl is in progress and retried next tick,
			// and otherwise posts to the handler then cancels itself.
			if(isBringDone) return;
			if(isCurling) return;

			// Layout changes must happen on the main thread, so the timer thread only sends a
			// message.
			bringHandler.obtainMessage(1).sendToTarget();
			ReflowableView.this.postInvalidate();
			if(isHardware){
				webView.postInvalidate();
			}
			isBringDone = true;
			stopBringTask();
		}
	}
	
    public Handler bringHandler = new Handler(){
  	  public void handleMessage(Message msg){
        int osv = getOSVersion();
        // API level 19 and up use the short delayed bring; older versions may re-add the view to
        // force a redraw.
        if(osv >= 19){
        	bringContentViewToFrontForKitKat();    				
        }else{
        	bringContentViewToFrontBelowKitKat();
        }   				          			          	            	
  	  }
    };
    
	public void startBringTask(){
		// Cancelling first ensures only one timer is pending at a time.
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
	 
	private void bringContentViewToFront(){
		if(this.isPortrait() && isLastPage()){ 
    		shakeLayout(mainView,1,10);
    	}
		startBringTask();
	}
		
	public void bringContentViewToFrontFast(){		
		if(isHardware){
			bringContentViewToFront();
			return;
		}		
		// Non-hardware mode brings the content forward at once and repeats the layout shake after
		// 100 ms to force a repaint.
		mainView.bringChildToFront(contentView);				
		isContentViewFront = true;
		if(getOSVersion() < 19){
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
	
    public SelectionInformation currentSelectionInformation;	    
    public Highlight currentHighlight;
    public HighlightRects currentHighlightRects;
    boolean isLongClicked;
    
    private void bringContentViewToFrontForKitKat(){    	    	 
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mainView.bringChildToFront(contentView);
				isContentViewFront = true;
				// Explicit invalidation is done only for WebView versions below 44.
				if(getWebViewVersion() < 44){
					mainView.invalidate();
				}						
			}
		}, 10);		
	}			    
	        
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
				// RTL mirrors the index: with 10 pages, page 0 maps to curl index 11 in two-page
				// mode and 10 in single-page mode.
				int ci = getNumberOfPages()-pageIndex+1;					
				if(curlView != null) curlView.setCurrentIndex(ci);
			}else{ //portrait mode	    			    				
				int ci = getNumberOfPages()-pageIndex;					
				if(curlView != null) curlView.setCurrentIndex(ci);					    					  	    							
			}			
		}
	
		// After moving the curl, the web view is moved to the same page as a capture move.
		gotoPageForCapture(pageIndex);
	}
	
	/**
	 * Navigation sync uses the LTR offsets only and does not capture.
	 */
	private void syncCurlViewForNavigation(){		
		if(isDoublePaged()){ //landscape mode    			
			if(curlView != null) curlView.setCurrentIndex(pageIndex+2);
		}else{ //portrait mode	    			    				
			if(curlView != null) curlView.setCurrentIndex(pageIndex+1);					    					  	    							
		}
	}	

}
