package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebSettings.ZoomDensity;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener{
	
	SkyWebView webView;
	SkyWebView webViewForPaging;
	
	SkyControlView scv;
	SkyControlView bcv;
	CurlView curlView;
	
	int moveDirection;
	int chapterIndex;
	boolean doublePaged = false;
	double pagePositionInChapter;
	double pageDelta;
	Book book;
	
	public ArrayList<SkyWebView> webViews = new ArrayList<SkyWebView>(); 
	
	int oldOrientation;
	
	int backgroundColor = defaultBackgroundColor;
	boolean isPaging;
	
	private float rotationFactor = 1.0f;
	
	State state;
	double pageFactor = 0.0;
	double heightFactor = 0.0;
	
	// Delay Times
	private int reloadDelayTimeForRotation;
	private int initDelayTime;
	private int captureDelayTimeForRotation;
	
	// Flags
	boolean isLoading;
	boolean isFingerTractionForSlide = true;
	boolean isRotationLocked;
	boolean initialized = false;
	boolean isRotation;
	boolean isFirst;
	boolean isReloading;
	boolean activateWebViewRequested;
	boolean isScrollMode = false;
	boolean isSystemSelectionEnabled = false;
	boolean preventSmartLoading = false;
	private boolean forCapture;
	
	double innerWidth = -1.0;
	public SelectionInformation currentSelectionInformation;
	
	PageTransition pageTransition;
	
	public boolean isSliding = false;
	public boolean isDrawingOnFront = false;
	public boolean forceDrawingOnFront = false;
	
	public void setDoublePagedForLandscape(boolean doublePaged){
		this.doublePaged = doublePaged;
	}
	
	public void setDrawingHighlightOnFront(boolean value){
		this.forceDrawingOnFront = value;
	}
	
	/**
	 * Pins the activity to its current orientation, choosing the reverse variant from the display
	 * rotation on API 8 and later so the screen does not flip. The previous request is saved for
	 * unlockRotation. The context must be an Activity or the cast fails.
	 */
	public void lockRotation(){
		Activity parent = (Activity)getContext();
		oldOrientation = parent.getRequestedOrientation();
		switch(getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if(Build.VERSION.SDK_INT< 8) {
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
				if(Build.VERSION.SDK_INT< 8) {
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
	 * If rotation was locked by configuration, this restores the orientation saved by
	 * lockRotation. Otherwise it frees the orientation entirely.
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
	 * innerWidth is reset to -1, and the DPF calculations treat -1 as not yet measured.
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
	 * Network access on this thread is permitted for the local server. The EPUB loads after
	 * initDelayTime. A load failure hides the indicator, and any error during setup is swallowed.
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
	 * Applies the viewport mode to the active view and to every cached view that shows another
	 * chapter. A view whose chapterIndex equals the current chapter is left unchanged in the loop.
	 * A failure on one view is ignored so the rest still update.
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
	
	public void processRotation(){
		try{
			debug("processRotation");
			
			this.activateWebViewRequested = true;
			resetWebViewsExcept(webView);
			
			// Only NORMAL or ROTATING may start a rotation reload. Any other state returns, but
			// the web views above are already reset and activateWebViewRequested is already set.
			if (state != State.NORMAL && state != State.ROTATING){
				return;
			}
			
			if(this.isPaging) return;
			
			isLoading = true;
			setTouchEnabled(false);
			
			showIndicator();
			
			// The state always passes to BUSY here, because the guard above allows only NORMAL or
			// ROTATING.
			if(state == State.NORMAL || state==State.ROTATING){
				state = State.BUSY;
				changeState(state);	
			}
			
			
			if(isDrawingOnFront){
				changeBackgroundColor(backgroundColor);
			}
			
			// On API 19 and later, wide viewport and overview are switched on here and reversed in
			// the delayed runnable. That ordering must be kept so the views are re-laid out at the
			// new size.
			if(getOSVersion()>=19){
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
					if(getOSVersion()>=19){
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
	
	private void startRotation(){
		debug("startRotation()");
		webView.startTime = System.currentTimeMillis();
		if(getOSVersion()<19){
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
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	   super.onConfigurationChanged(newConfig);
	   changeState(State.ROTATING);
	   isRotation = true;
	   rotationInitializing = true;
	   resetValues();
	}
		
	/**
	 * On the first layout this starts the server and schedules startInit after initDelayTime.
	 * Later layouts only act when onConfigurationChanged has set rotationInitializing, and that
	 * flag is cleared before the delayed rotation is queued so it runs once per change.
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
	 * Clamps the rotation delay to 1200..3600 ms before scaling. Example: a load time of 20000
	 * gives (20000/10)*2.5 = 5000, which is capped at 3600, and with rotationFactor 1.0 the result
	 * is 3600. A load time of 1000 gives 250, which is raised to 1200. time/10 is integer
	 * division, so the remainder is dropped before the 2.5 factor.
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
		// rotationFactor is applied after clamping, so a factor other than 1.0 can push the result
		// outside 1200..3600.
		rdt = (int)(rdt*rotationFactor);
		
		return rdt;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
			
	/**
	 * Scrolls 100 px forward and back to force a redraw. Curl mode is skipped.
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
	 * The step is half of delta and is capped at pageFactor. The cap also replaces a negative step
	 * with a positive pageFactor, so a large backward drag scrolls forward.
	 */
	public void systemMovePageByDelta(int delta){
		double deltaRatio = 0.5;
		moveDelta = delta*deltaRatio;
		if(Math.abs(moveDelta)>=pageFactor){
			moveDelta = pageFactor;
		}
		
		webView.scrollBy((int)moveDelta,0);
	}

	public void systemMovePageByDelta(int delta,double deltaRatio){
	
		double moveDelta = delta*deltaRatio;
		if(Math.abs(moveDelta)>=pageFactor){
			moveDelta = pageFactor;
		}
		webView.scrollBy((int)moveDelta,0);
	}
	
	/**
	 * Returns -1 when no device name matches. Later matches override earlier ones.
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
	 * Without a main web view, it falls back to the paging view's scale, or 0 if neither exists.
	 * The overload returns 1 for null.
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

	public double getDPF(SkyWebView skyWebView){
		if(skyWebView==null) return 1;
		dpf = skyWebView.getScale();
		return dpf;
	}
	
	/**
	 * Tries the cached dpf first, then a per-device value, then the web view width divided by
	 * innerWidth. When innerWidth is 0 or -1, it returns densityDpi/240 without caching it, so dpf
	 * stays 0. Example: at 320 dpi that fallback is 1.333.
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
			double temp = getDensityDPI()/240.0;
			return temp;
		}
		dpf = ww/pf;
		return  dpf;
	}

	public double calcDPF(){
		double iw = getInnerWidth();
		double ww = webView.getWidth();
		double pf = iw;
		if(pf==0 || pf==-1){
			dpf = 0;
			double temp = getDensityDPI()/240.0;
			return temp;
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
	
	private void systemMovePage(int pageIndex,boolean forCapture){
		if(webView==null) return;
		
		systemMovePage(webView,pageIndex);
		
		scv.invalidate();
		bcv.invalidate();
	}
	
	/**
	 * Converts a page index into a scroll offset in CSS pixels, then multiplies by the view's
	 * scale to get view pixels. For horizontal RTL, it counts back from documentWidth. Example:
	 * with width 3000, pageFactor 500, and page 0, the offset is 2500. For vertical RTL and scroll
	 * mode, it scrolls on y by heightFactor.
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
		
		if(this.pageTransition == PageTransition.Curl){
			if(forCapture){
				refresh(skyWebView);
			}
		}
	}

	
	private void systemMovePage(int pageIndex){
		if(webView==null) return;
		systemMovePage(pageIndex,false);
		refreshWebView(webView);
	}
	
	/**
	 * Sends an empty message now and again after 300 ms, then invalidates, so the view repaints
	 * after the scroll.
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
	 * True within 100 ms of the last web view activation. Moves and lifts in that window are
	 * ignored.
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
	
	
	boolean wrongMoveDetected = false;
	
	boolean isCurling;
	int lastX;
	boolean isTouchEnded;
	
	
	/**
	 * Touches are ignored while system selection is on, when no book is loaded, or while
	 * isTouchEnded is false.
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
				// Once a move lands in the unstable window, the rest of the gesture is discarded
				// until ACTION_UP clears the flag.
				if(isUnstable()){
					wrongMoveDetected = true;
					break;
				}
				if(wrongMoveDetected) break;
	
				isMovedInRV = true;	
		
				rdx = lastX-x;
				if(this.pageTransition == PageTransition.Curl){			
					// The curl view gets a synthetic ACTION_DOWN at the first move, so it starts
					// its curl from a proper down event.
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
					// A slide counts as a real move only after more than 10 px from the previous
					// move position.
					if(Math.abs(rox-x) > 10){
						isRealMove = true;
					}
					else{
						isRealMove = false;
					}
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
						
						// Stops sliding past the first page of the first chapter or the last page
						// of the last chapter.
						if(isFirstChapter() && isFirstPage() && direction){
							return false;
						}
						
						if(isLastChapter() && isLastPage() && !direction){
							return false;
						}
						
						if(isFingerTraction()){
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
				if((this.pageTransition == PageTransition.Curl) && isCurling && isMovedInRV){
					if(curlView!=null){
						curlView.processAction(event);
					}
					isCurling = false;
				}
				else if(this.pageTransition == PageTransition.Slide){	
					// A negative rdx, meaning the finger moved right since lastX, goes to the left
					// page.
					boolean direction = rdx < 0;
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
	 * Only logs the swipe direction. A vertical drift over 250 px rejects the fling.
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


	double dpf=0;

	private int getDensity(){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	
	private void setProperZoom(){
		for(int i=0;i<webViews.size();i++){
			SkyWebView skyWebView = webViews.get(i);
			setProperZoom(skyWebView);
		}
	}
	
	/**
	 * Higher densities get FAR zoom, and unknown densities also default to FAR.
	 */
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
	
}
