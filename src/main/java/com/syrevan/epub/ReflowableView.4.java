package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, 
													CurlListener, MediaPlayerListener,GestureDetector.OnGestureListener {
		
	RelativeLayout mainView; //--> this

	ImageView backgroundView; //--> this
		
	RelativeLayout contentView; //--> mainView  : page background and web view.
	ImageView contentBackgroundView; //--> contentView	
	RelativeLayout mediaView; //--> this
	SkyControlView scv; //--> contentView	
	SkyControlView bcv; //--> contentView
	View cbv; //--> contentView
	View bbv; //--> this
	SkyBaseView baseView; //--> this
	
	CurlView curlView; //--> mainView
	public ArrayList<SkyWebView> webViews = new ArrayList<SkyWebView>();
	SkyWebView webView; //--> socketForWebViews
	SkyWebView webViewForPaging; //--> main
	SkyWebView webViewForSearch; //--> main
	
	GeneralJavaScriptInterface generalJavaScriptInterface;
	GeneralJavaScriptInterfaceForPaging generalJavaScriptInterfaceForPaging;
	GeneralJavaScriptInterfaceForSearch generalJavaScriptInterfaceForSearch;
	
	GeneralHandler generalHandler;
	
	ImageView leftStackView; //--> main
	ImageView rightStackView; //--> main
	public CustomView customView;
	
	int chapterIndex;
	int numberOfPages;
	
	GestureDetector gd;
	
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
		
	public boolean isDrawingOnFront = false;
	public boolean forceDrawingOnFront = false;

	public boolean isHardware = false;
	public boolean enforceToUseSoftwareLayer = false;
	boolean isSystemSelectionEnabled = false;
	
	long startTime = 0;
	long endTime = 0;
	
	class GeneralHandler extends Handler
	{
		@Override 
		 public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

		}
	}
	
	final class GeneralJavaScriptInterfaceForPaging 
	{
		boolean isValueSet = false;
	   // The result comes back through setResult, which releases latchForPaging.
	   public void execute(String command) 
	    {
		   res = "";
		    latchForPaging = new CountDownLatch(1);
		    
		    isValueSet = false;
		    
		    String cmd = command;
		    String js = new StringBuilder()
	            .append("javascript:").append(getInterfaceName())
	            .append(".setResult(").append(cmd).append(")")
	            .toString();      
		    webViewForPaging.loadUrl(js);

	    } 
	   String res = new String();
	   public void setResult(String value)
	   {
		    res = value;	    
		    if(res.equals("undefined")){ 
		    	res = "";
		    }
		    isValueSet = true;
		    latchForPaging.countDown();
	   }
	   public void dummy(String msg)
	   {
		   setResult(msg);
	   }
		public String getInterfaceName()
		{
			return "GJI";
		}
	}	
	
	final class GeneralJavaScriptInterfaceForSearch 
	{
		boolean isValueSet = false;
	   // The result comes back through setResult, which releases latchForSearch.
	   public void execute(String command) 
	    {
		   res = "";
		    latchForSearch = new CountDownLatch(1);
		    
		    isValueSet = false;
		    
		    String cmd = command;
		    String js = new StringBuilder()
	            .append("javascript:").append(getInterfaceName())
	            .append(".setResult(").append(cmd).append(")")
	            .toString();      

		    webViewForSearch.loadUrl(js);

	    } 
	   String res = new String();
	   public void setResult(String value)
	    {	    
		    res = value;	    
		    if(res.equals("undefined")){ 
		    	res = "";
		    }
		    isValueSet = true;
		    latchForSearch.countDown();		    
	    }
	   public void dummy(String msg)
	   {
		   setResult(msg);
	   }
		public String getInterfaceName()
		{
			return "GJI";
		}
	}
	
	private void setProperZoomForPaing(){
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
	
	final class GeneralWebViewClientForPaging extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			webViewForPaging.requestFocus();
			if(url.contains("systemevent")){
				processSystemEventForPaging(url);	
			}
			return true;
		}		
	    public void onPageFinished(WebView view, String url) {
	    	postProcessForPaging();
	    }
	}
	
	final class GeneralWebViewClientForSearch extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			webViewForSearch.requestFocus();
			if(url.contains("systemevent")){
				processSystemEventForSearch(url);	
			}
			return true;
		}				
	    public void onPageFinished(WebView view, String url) {	    	
	    	postProcessForSearch(url);
	    }
	}	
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
		skyWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		this.useSoftware();

	}
		
	public boolean isAboveIcecream(){
		if(Build.VERSION.SDK_INT>=14){
			return true;		
		}else{		
			return false;
		}
	}
	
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
	
	public String getApplicationName(){
		int stringId = this.getContext().getApplicationInfo().labelRes;		
		return this.getContext().getString(stringId);
	}
	
	public int getOSVersion(){
		int size = Build.VERSION.SDK_INT;
		return size;
	}
	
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
	
	 public void setHapticFeedback(boolean enabled)
	   {
		   
		   try {
			   
			   int nValue = Settings.System.getInt(this.getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
			   
			    boolean bSet = (nValue != 0);
			    Log.d("TEST", "Set Haptic : " + bSet);
			    Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, enabled?1:0);
			    
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	   }
	
	@SuppressLint("InlinedApi")
	private void useHardware(){
		if(this.webView==null)return;
		if(this.enforceToUseSoftwareLayer==true)return;
		if(this.getOSVersion()<=10)return;		
		if(this.isHardware==true)return;		
		this.isHardware = true;
		useHardware(this.webView);
	}
	
	
	@SuppressLint("InlinedApi")
	
	private void useSoftware(){		
		if(this.webView==null)return;
		
		if(this.getOSVersion()<=10)return;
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
	
	public int maxWebViews = 6;
	RelativeLayout contentViewForStandby;
	ImageView contentBackgroundViewForStandby;
	RelativeLayout socketForStandby;
	RelativeLayout socketForMain;
	RelativeLayout socketForWebViews;
	
	
	
	private void makeLayout(){
		mainView = new RelativeLayout(this.getContext());
		
		backgroundView = new ImageView(this.getContext()); //기본 배경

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

		setProperZoomForPaing();		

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
	
}
