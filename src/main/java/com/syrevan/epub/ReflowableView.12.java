package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.os.Debug;
import android.os.Handler;
import android.view.GestureDetector;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, 
		MediaPlayerListener, GestureDetector.OnGestureListener {
	RelativeLayout mainView;
	SkyWebView webView;
	int moveDirection;
	
	//work data
	int chapterIndex;//spine index
	double pagePositionInChapter;
	double pageDelta;
	double pagePositionInBook;
	int pageIndex;
	Book book;
	public int bookCode;
	String hashLocation;
	int numberOfPages;
	boolean isPaging;
	
	public HighlightRects highlightRects = new HighlightRects(this);
	HighlightListener highlightListener;
	PageMovedListener pageMovedListener;
	ClickListener clickListener;
	
	State state;

	PageInformation currentPageInformation;
	
	int gap = 0;
	int pageWidth = 0;
	double pageFactor = 0;
	double heightFactor = 0;
	boolean isRotation;
	boolean isReloading;
	
	PageTransition pageTransition;
	
	private int numberOfPagesInBook = -1;
	
	boolean isGlobalOffset = false;
	boolean isScrollMode = false;
	
	int deviceGrade = 1;
	private int captureDelayTime;
	private double delayFactor;
	long endTime = 0;
	long loadTime = 0;

	double dpf = 0.0;
	boolean isExtractText = false;
	int lastX;
	int lastY;
	boolean isLinkDetected = false;

	/**
	 * Handles a message from a chapter web view. Only "pagingEnd" is acted on; its values are cut
	 * out between a "key=" and the "&key" that follows it, so that field order must be kept.
	 */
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
				// Example: documentWidth 2050 with pfw 1000 gives 3 pages. In scroll mode
				// documentWidth stays 0, so this is 0.
				targetWebView.documentNumberOfPages = (int) Math.ceil(documentWidth/pfw);
				
				res = getValueFromString(msg,"heightFactor=","&end");
				heightFactor = Double.parseDouble(res);

				// Prefer the factor the page reported (pfw) when it is close to the view width
				// divided by dpf (pfs), otherwise use pfs. Portrait allows a wider tolerance (2.0)
				// than landscape (1.0).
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
				// Only the current chapter's view logs its timing; other views still get paginated
				// below.
				if(targetWebView.chapterIndex==this.chapterIndex){
					debug("loadTime " +loadTime + " finalDelayTime "+ fdt);
				}
				long cdt = computeCaptureDelayTime(loadTime);
				if(shouldBeAsynchronous()&&isExtractText()){
					processBodyText(targetWebView);
				}
				long safetime = getSafeTime(targetWebView);
				// In curl mode the view counts as loaded only after the final delay, and the next
				// chapter's first page is captured after a further capture delay, and only for
				// short chapters (under 30 pages) in portrait.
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
	private boolean isContinuousCurling = true;
	private boolean isContinuousCurling() {		
		return isContinuousCurling;
	}
	public void setContinuousCurling(boolean continous) {
		isContinuousCurling = continous;
	}

	/**
	 * Matches on the last path segment of each spine href. startsWith lets "ch1.xhtml#id" match
	 * "ch1.xhtml". The first match in spine order wins; -1 means no match.
	 */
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
		for(int i=0;i<book.spineForLinearNo.size();i++){
			ItemRef ir = book.spineForLinearNo.get(i);
			String targetHref = urlDecode(ir.href);
			// Matches in either direction, so a relative href and a full href can match each
			// other. The first hit wins.
			if(href.contains(targetHref)||targetHref.contains(href)){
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
	
	/**
	 * Scroll mode only. The listener fires once per page change, because repeats of oldPageIndex
	 * return early.
	 */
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
			
			// Uses the field numberOfPages, not the parsed local. Example: chapter 2, page 3 of
			// 10, 5 chapters gives (2 + 0.3) / 5 = 0.46.
			double globalPosition = (double)chapterIndex + (double)pageIndex/(double)this.numberOfPages;
			pa.pagePositionInBook = globalPosition / (double)pa.numberOfChaptersInBook;
			
			pa.pagePositionInChapter = (double)pageIndex/(double)this.numberOfPages; 
			currentPageInformation = pa;
			
			// Book-wide page numbers are filled only when global pagination is on and no paging
			// pass is running.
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
		// type 0 is a plain click, 1 turns left, 2 turns right. Other values are ignored.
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
	
		// The listener can veto any link before it is handled.
		if(clickListener!=null)if(clickListener.ignoreLink(convertX(lastX), convertX(lastY), href))
			return;
			
		// External http(s) links are only reported and never navigated inside the book.
		if(href.startsWith("http")){
			if(clickListener!=null){
				new Handler().post(new Runnable() {
					public void run() {
						clickListener.onLinkClicked(convertX(lastX), convertX(lastY), href); 
					}
				});
			}
			return;
		}

		if(clickListener!=null){
			new Handler().post(new Runnable() {
				public void run() {
					clickListener.onLinkClicked(convertX(lastX), convertX(lastY), href); 
				}
			});
		}
		// For a bare "#id" the page index is looked up in the current chapter, either directly or
		// through the page script when calls must be asynchronous.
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

		// Falls back to items outside the linear spine. These are handed to the listener and not
		// opened here. A hash is appended only when the path has none.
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
						clickListener.onLinkForLinearNoClicked(convertX(lastX),convertX(lastY),fullPathForLinearNo);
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
			// listFiles returns null when the directory cannot be read; the exception that follows
			// is caught and yields 1.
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
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			while(in.read(re) != -1){
				System.out.println(new String(re));
				result = result + (new String(re));
			}
			in.close();
			return result;
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return result;
	}

	public static int getMaxCPUSpeed() {
		int maxFreq = -1;
		try {
			// Each line is "frequencyKHz timeInState". Only frequencies actually used count.
			// Example: "1500000 230" gives 1500 MHz. The result is -1 if there is no such line.
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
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
		// Device facts are read once and cached. Any value still at -1 causes a re-read on the
		// next call.
		if((cpuSpeed==-1)||(cores==-1)||(osVersion==-1)){
			cpuSpeed = getMaxCPUSpeed();
			cores = getNumberOfCores();
			osVersion = getOSVersion();
		} 
		
		if(osVersion<16){
			debug("isLowSpeed osVerion<16");
			return true;
		}
		if(cores<4){res=true;
		debug("isLowSpeed cores<4");}
		else 
			if(cpuSpeed<1200){debug("isLowSpeed cpuSpeed<1200"); res=true;}
		return res;
	}
	/**
	 * Grade 0 is an OS version below 16, fewer than 4 cores or under 1200 MHz. Grade 2 is 8 or
	 * more cores or at least 1500 MHz. Otherwise the grade is 1.
	 */
	public void checkDevice(){
		if((cpuSpeed==-1)||(cores==-1)||(osVersion==-1)){
			cpuSpeed = getMaxCPUSpeed();
			cores = getNumberOfCores();
			osVersion = getOSVersion();
		} 
		
		if(osVersion<16){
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
	/**
	 * Set only once, while delayFactor is still 0. RTL books get larger factors at each grade.
	 */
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
	
	/**
	 * The measured load time is cached on the view. A return of 0 means the safe time has passed
	 * and no rotation or reload is in progress, though the cache keeps the measured value.
	 */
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

		// Only RTL books wait for the computed delay; other books use 50 ms.
		if(isRTL()){
			cdt = computeFinalDelayTime(loadTime);
		}else{
			cdt = 50;
		}
		
		final long fdt = cdt;
		// moveDirection 16 is a search move and 8 a hash move. Highlights or search results need
		// their rectangles built before finalProcess.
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
	/**
	 * Example: loadTime 900 gives 300^1.025, about 346, which maps to 50. With factor 0.5 that is
	 * 25, clamped up to 50. The result is always 50 to 200.
	 */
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
	/**
	 * Example: no highlights with a global offset gives 300. A hash move adds 800 for 1100, and
	 * factor 0.5 gives 550. With highlights, loads of 100 to 200 ms pass unchanged.
	 */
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
	/**
	 * Example: loadTime 1000 adds 500 to captureDelayTime. The sum is capped at 800 before
	 * scaling.
	 */
	private long computeCaptureDelayTime(long loadTime) {
		int loadDelayTime = (int) (loadTime/2);
		if(loadDelayTime>=1500) loadDelayTime = 1500;
		int ret = captureDelayTime + loadDelayTime;
		if(ret>=800)ret=800;
		ret = (int) (ret * delayFactor);
		return ret;
	}

	/**
	 * The estimate is 50 pages per second, so 100 pages needs 2000 ms after endTime, doubled on
	 * low-speed devices. A view that is not loaded is never safe.
	 */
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
		// Inside the window this returns the remaining time as a negative value; it returns 0 once
		// the window has passed.
		if(dif>=estimate)ret =0;else ret=dif-estimate;
		return ret;
	}
	public boolean isDebugging() {
		boolean isDebuggable = Debug.isDebuggerConnected();
	    return isDebuggable;
	}
	/**
	 * Assumes the listener returns a non-null Highlights for every chapter.
	 */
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
}
