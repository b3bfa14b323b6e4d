package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener {

	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;

	ImageView backgroundView;
	ImageView contentBackgroundView;
	RelativeLayout mainView;
	RelativeLayout contentView;
	SkyWebView webView;

	GeneralHandler generalHandler;

	BitmapPool bitmapPool = new BitmapPool();
	Bitmap backgroundForLandscape, backgroundForPortrait;
	Bitmap contentBackground, bottomBitmap;

	public CustomView customView;

	int chapterIndex;
	int pageIndex;
	Book book;
	
	boolean isLoading;

	int backgroundColor = defaultBackgroundColor;

	int numberOfPages;
	boolean isRotation;
	boolean isReloading;
	
	Sequence bodySequence = null;
	boolean hasMediaOverlay = false;
	MediaOverlay mediaOverlay = null;

	PageTransition pageTransition;
	double curlQuality = 1.0;

	public boolean isDrawingOnFront = false;
	public boolean forceDrawingOnFront = false;
	public boolean isHardware = false;
	public boolean enforceToUseSoftwareLayer = false;

	public int maxWebViews = 6;


	boolean activateWebViewRequested;

	boolean isNavigationAreaEnabled = true;
	private int shakeDelayTime;

	public ArrayList<SkyWebView> webViews = new ArrayList<SkyWebView>();

	boolean isCapturing;

	public Timer actionTimer;

	RelativeLayout contentViewForStandby;
	ImageView contentBackgroundViewForStandby;


	RelativeLayout socketForStandby;
	RelativeLayout socketForMain;
	RelativeLayout socketForWebViews;

	int delta;

	private boolean isContinuousCurling = true;
	
	// Returns an unused web view, or else the one whose chapter is farthest from ci.
	private SkyWebView getEmptyWebView(int ci) {
		// Any real distance is at least 0, so the first loaded view always beats -100. An empty
		// list gives null.
		int max = -100;
		SkyWebView target = null;
		for(int i=0; i<webViews.size(); i++) {
			SkyWebView skyWebView = webViews.get(i);
			if(skyWebView.chapterIndex == -1) {
				return skyWebView;
			} else {
				// The local delta shadows the field of the same name. The view farthest from ci is
				// the one evicted, so nearby chapters stay cached.
				int delta = Math.abs(skyWebView.chapterIndex - ci);
				if(delta>max) {
					max = delta;
					target = skyWebView;
				}
			}
		}
		return target;
	}
	
	private SkyWebView getWebView(int ci) {
		// Walks maxWebViews entries, not webViews.size(), so the list must hold at least
		// maxWebViews views or get throws.
		for(int i=0; i<maxWebViews; i++) {
			SkyWebView skyWebView = webViews.get(i);
			if(skyWebView.chapterIndex == ci) {
				return skyWebView;
			}
		}
		return null;
	}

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

	private void showWebView(SkyWebView skyWebView) {

		getWebViewVersion();

		if(skyWebView == null) {
			return;
		}

		// Returns any view already in the main socket to the pool first, so the main socket holds
		// at most one child.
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
		// Chrome 44 and later gets a hardware layer for the shown view. Older engines keep
		// whatever layer type is already set, and standby views use software below 44.
		if (getWebViewVersion() >= 44) {
			this.useHardware(skyWebView);
		}
		
	}

    @SuppressLint("InlinedApi")
	private void standbyWebView(SkyWebView skyWebView) {
    	
    	if(skyWebView == null) {
    		return;
    	}

    	// The view is already on standby, so there is nothing to do. Detaching it would only clear
    	// the socket it sits in.
    	if(socketForStandby.getChildAt(0) == skyWebView) {
    		return;
    	}

    	clearSocketForStandby();

    	ViewGroup parentViewGroup = (ViewGroup)skyWebView.getParent(); 
		parentViewGroup.removeView(skyWebView);
    	socketForStandby.addView(skyWebView);

    	skyWebView.setVisibility(View.VISIBLE);
    	// The standby view, its socket and the standby content view are all set to a software
    	// layer. useSoftware only does this when the web view version is below 44.
    	if(getOSVersion() > 10) this.useSoftware(skyWebView);
    	if(getOSVersion() > 10) this.useSoftware(socketForStandby);
    	if(getOSVersion() > 10) this.useSoftware(contentViewForStandby);
    	
		refresh(skyWebView);
    }

	// Major Chrome version taken from the web view's user agent.
	public int getWebViewVersion() {
		try {
			// Below API 21, a fixed 38 is reported, so useSoftware still applies there and
			// useHardware never runs from showWebView.
			if(Build.VERSION.SDK_INT<21) {
				return 38;
			} else {

				String useragent = webView.getSettings().getUserAgentString();
				int startIndex = useragent.indexOf("Chrome");
				// Moves past "Chrome/" (7 characters) to the version digits. If "Chrome" is
				// absent, indexOf gives -1 and the start becomes 6, so parsing usually fails and
				// -1 is returned.
				startIndex += 7;
				// Falls back to two digits when no dot follows. For "Chrome/120.0", the dot is at
				// start+3, so length becomes 3 and the result is 120.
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
    
    @SuppressLint("InlinedApi")
	private void useSoftware(View view) {
		int ver = getWebViewVersion();
    	if(ver < 44) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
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
    
	private void startActionTimer() {
		actionTimer = new Timer();
		ActionTask at = new ActionTask();
		actionTimer.schedule(at, 100, 100);
	}

    class ActionTask extends TimerTask {
  		/**
  		 * Runs every 100 ms on the timer thread, not the UI thread. Activation then posts its UI
  		 * work through generalHandler.
  		 */
  		public void run() {
  			processActivation();
  			processSmartLoading();
		}
	}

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
	
	double opc;
	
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
	
    private void processActivation() {
    	// Activation waits until a request is pending, no activation is already running, and the
    	// web view for chapterIndex exists and has finished loading. Otherwise the next tick
    	// retries.
    	if(activateWebViewRequested==false) return;
    	if(isActivating==true) return;
    	SkyWebView skyWebView = getWebView(chapterIndex);
    	if(skyWebView == null) return;
    	if(skyWebView.isLoaded == false) return;

    	// opc is reset so the next smart-loading pass reads as moving right from 0.
    	isActivating = true;
    	opc = 0.0;			

    	webView = skyWebView;

    	preprocessActivation();

    	generalHandler.postDelayed(new Runnable() {
    		public void run() {
				showWebView(webView);
				runFinalProcess();
				// The request is cleared only after the view is shown, so timer ticks in between
				// still see a pending activation and smart loading stays off.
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

    boolean preventSmartLoading = false;
    int tempIndex;
    Bitmap currentBitmap;
    
	private void processSmartLoading() {
		if(activateWebViewRequested==true) return;
    	if(book==null) return;
		if(isMainWebViewLoading()) return;
		if(isRotation) return;
		// ppc is the reading progress within the chapter. For example, page index 3 of 10 pages
		// gives 0.4. If numberOfPages is 0, the result is Infinity, which counts as the last
		// third.
		double ppc = (pageIndex + 1) / (double)numberOfPages;

		boolean toLeft = false;
		// A drop since the last tick means the reader is paging backwards.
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

		// Once past the first third, or for a single-page chapter, the next chapter is preloaded
		// if no web view holds it yet.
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
			// imageX and imageY are computed but the navigation tests below use the raw touch x.
			int imageX = touchX - viewCoords[0]; // viewCoords[0] is the X coordinate
			int imageY = touchY - viewCoords[1]; // viewCoords[1] is the y coordinate

			// The leftmost fifth of the width turns back and the rightmost fifth (beyond 80%)
			// turns forward. Returning false lets other handlers still see the touch.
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
	
	private void shakeLayout(final View targetView, int sminusv, int ms) {
		this.debug("shakeLayout is called");
		if(targetView==null) return;
		final int delta = sminusv;
		// Shrink the view slightly to force a relayout
		Rect contentRect = getContentRect();
		// The view is shrunk by delta pixels and restored after ms milliseconds, which forces a
		// relayout of the content.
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
	
	
	public void shakeLayout() {
		debug("shakeLayout is called");
		shakeLayout(mainView, 1, shakeDelayTime);		
	}

	private void shakeLayoutForAbove14() {
		debug("shakeLayout is called");
		shakeLayout(customView, 10, shakeDelayTime);
	}


	private void capturePage(int index) {
		saveContentViewToBitmap(index);
	}

	private void saveContentViewToBitmap(int index) {
		try {
			if(pageTransition != PageTransition.Curl) return;
            // pageIndex is saved because gotoPageForCapture may move it. On the early returns
            // after that call it is not restored.
            int backup = pageIndex;
			if(index < 0) return;
			if(index >= getNumberOfPages()) return;

			BitmapIndexed bi = bitmapPool.getBitmapIndexed(index);
			// A page already held in the pool is not captured again.
			if(bi != null) return;

			gotoPageForCapture(index);
			Bitmap bitmap = null;
			//canvas
			try {
				// The capture is scaled by curlQuality. For example, 0.5 on a 1000x1600 view gives
				// a 500x800 bitmap.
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


	private void smartCurlQuality() {
		// This caps the curl bitmaps at 1280 pixels on the longer side. For a 2560-wide screen the
		// quality becomes 0.5. It only ever lowers curlQuality.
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
	

	Bitmap resizeBitmap(Bitmap original, int maxHeight) {
		int maxSize = maxHeight;
		// Keeps the aspect ratio. For a 400x800 original with maxHeight 200, the result is
		// 100x200. The original is recycled by getScaledBitmap.
		Bitmap resized = getScaledBitmap(original, original.getWidth() * maxSize / original.getHeight(), maxSize, true);
		return resized;
	}

	Bitmap contentBitmapForPortrait = null;
	Bitmap contentBitmapForLandscape = null;

	public Bitmap getScaledBitmap(Bitmap original, int width, int height, boolean filter) {
		Bitmap img = Bitmap.createScaledBitmap(original, width, height, filter);
		img = img.copy(bitmapConfig, false);
		// The caller's bitmap is recycled here and must not be used afterwards.
		original.recycle();
		original = null;
		return img;
	}

	private Bitmap makeColorBitmap(int color) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap((int)(getRealWidth() * curlQuality), (int)(getRealHeight() * curlQuality), bitmapConfig);
			bitmap.eraseColor(color);
		} catch (Exception e) {
		}
		return bitmap;
	}	

	private Bitmap getContentBackground() {
		Bitmap contentBitmap = null;
		try {
			double scale = curlQuality;

			// If either orientation background is missing or recycled, a plain color fill is used
			// for both orientations.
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
			// The negative offset crops the full-screen background to the content rectangle, in
			// scaled pixels.
			c.drawBitmap(bitmap, (int)(-contentRect.left * scale), (int)(-contentRect.top * scale), p);

			//bottom area
			bottomBitmap = Bitmap.createBitmap((int)(contentRect.width() * scale), (int)(25* scale), bitmapConfig);
			c = new Canvas(bottomBitmap);
			c.drawBitmap(bitmap, 0, (int)((-bitmap.getHeight()-25) * scale), p);

			if(bitmap.isRecycled()==false) bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contentBitmap;
	}	
	
	private void setContentBackground() {

		try {

			if(!hasBackground()) {
				return;
			}
			if(forceDrawingOnFront || isDrawingOnFront) {
				return;
			}

			// The old bitmaps are recycled before a new background is built. contentBackground is
			// recycled here and may be recycled again further down.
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

	private String getBase64String(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);    
	    byte[] byteArray = byteArrayOutputStream .toByteArray();    
	    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);    
	    encoded = "data:image/png;base64," + encoded +"==";
	    return encoded;
	}

	void saveContentBackground() {
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File filename = new File(path + "/content.jpg");
			FileOutputStream out = new FileOutputStream(filename);
			// Compress the bitmap and save in jpg format
			contentBackground.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	int count = 0;
	void saveBitmap(Bitmap bitmap) {
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			File filename = new File(path + "/capture" + count + ".jpg");
			FileOutputStream out = new FileOutputStream(filename);
			// Compress the bitmap and save in jpg format
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	private void saveBitmapsAroundPageIndex(int pageIndex) {
		if(webView==null) return;
		if(pageTransition!= PageTransition.Curl) return;
		isCapturing=true;

		// A double-paged view, or a single-paged view in a steady state, keeps two pages on each
		// side. During loading, reloading or rotation only one page on each side is kept.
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


		bitmapPool.cleanUnsedBitmaps(pageIndex, delta);

		// Indices outside 0 to numberOfPages-1 are dropped inside saveContentViewToBitmap.
		for(int index=pageIndex-delta; index <= pageIndex+delta; index++) {
			capturePage(index);
		}

		//back to the current page index
		gotoPageForCapture(pageIndex);
		isCapturing = false;

	}

	SkyWebView prevWebView = null;
	private Bitmap getBitmapFromLastPageOfPrevChapter() {

		if(isContinuousCurling() == false) return null;
		if(pageTransition!= PageTransition.Curl) return null;
		if(chapterIndex<=0) return null;

		prevWebView = getWebView(chapterIndex-1);
		// If the previous chapter's last page is not available, the plain content background is
		// shown instead.
		if(prevWebView==null) return getContentBackground();
		if(prevWebView.bitmapForLastPage==null) return getContentBackground();
		if(prevWebView.bitmapForLastPage.isRecycled()) return getContentBackground();

		return Bitmap.createBitmap(prevWebView.bitmapForLastPage);
	
	}
	SkyWebView nextWebView = null;
	private Bitmap getBitmapFromFirstPageOfNextChapter(boolean forFrontPage) {
		Bitmap ret = null;
		try {
			if(isContinuousCurling() == false) return null;
			if(pageTransition!= PageTransition.Curl) return null;

			Bitmap bitmap = null;
			if(isPortrait()) {
				bitmap = captureBitmapFromFirstPageOfNextChapter(forFrontPage);
				// A null capture makes createBitmap throw, and that is caught below so null is
				// returned.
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

}
