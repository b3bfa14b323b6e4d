package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener {

	ImageView backgroundView;
	RelativeLayout mainView;
	SkyWebView webView;
	SkyWebView webViewForPaging;
	SkyWebView webViewForSearch;
	SkyControlView scv;

	View cbv;
	View bbv;

	Bitmap backgroundForLandscape;
	Bitmap backgroundForPortrait;
	boolean useDOMForHighlight;
	int moveDirection;

	double horizontalGapRatio = 0.15;
	double verticalGapRatio = 0.10;


	int chapterIndex;
	double pagePositionInChapter;
	double pageDelta;

	Book book;

	boolean isLoading;

	public int bookCode;

	int defaultForegroundColor = Color.BLACK;
	int backgroundColor = defaultBackgroundColor;
	int foregroundColor = defaultForegroundColor;
	int fontSize = 0;
	String fontName = "";
	int lineSpacing = -1;

	int numberOfPages;
	int anchorIndex;
	boolean isPaging;


	//====================================================================
	// Listener
	//====================================================================	
	HighlightListener highlightListener;
	StateListener stateListener;
	ScriptListener scriptListener;


	State state;


	// Replaces all highlights overlapping the given one with a single highlight spanning them.
	private boolean mergeHighlights(Highlight neoHighlight) {
		if(highlightListener == null) return false;

		Highlights totals = highlightListener.getHighlightsForChapter(chapterIndex);
		Highlights highlights = new Highlights();

		// Each position is packed as index * 10000 + offset, so offsets must stay below 10000 for
		// the ordering to hold. For example, index 3 with offset 25 becomes 30025. The product is
		// computed in int before it widens to long.
		long neoStart = neoHighlight.startIndex * 10000 + neoHighlight.startOffset;
		long neoEnd = neoHighlight.endIndex * 10000 + neoHighlight.endOffset;

		int msi = 0;
		int mei = 0;
		int mso = 0;
		int meo = 0;
		// The minimum starts at 1000000000 and the maximum starts at its negative. Any real packed
		// position replaces them on the first overlapping highlight.
		long ms = 1000000000L;
		long me = -ms;

		for(int i = 0; i < totals.getSize(); i++) {
			Highlight highlight = totals.getHighlight(i);
			long start = highlight.startIndex * 10000 + highlight.startOffset;
			long end = highlight.endIndex * 10000 + highlight.endOffset;
			// Two highlights overlap when each one starts no later than the other ends, so
			// touching ranges count as overlapping. The new highlight is only compared, never
			// added, and it adds to the merge only through the range it is tested against.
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

		// With zero or one overlap there is nothing to merge, so the stored highlights are left
		// unchanged and the caller gets false.
		if(highlights.getSize() <= 1) return false;

		Highlight newHighlight = new Highlight();
		newHighlight.bookCode = bookCode;
		newHighlight.startIndex = msi;
		newHighlight.endIndex = mei;
		newHighlight.startOffset = mso;
		newHighlight.endOffset = meo;
		newHighlight.chapterIndex = chapterIndex;
		// The end offset is passed as meo + 1, which makes the text span include the final
		// character of the merged range.
		newHighlight.text = refineText(getText(msi, mso, mei, meo + 1));
		// Color and style come from the incoming highlight, not from the highlights it replaces.
		newHighlight.color = neoHighlight.color;
		newHighlight.style = neoHighlight.style;

		// All the old overlapping highlights are deleted before the merged one is inserted, so the
		// spanned range is never covered twice.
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
		// Below API level 19 the script function ending in 2 is used, and from 19 up the one
		// ending in 3.
		if(getOSVersion() < 19) {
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

	private void gotoAnchor() {
		int pi = -1;
		int count = 0;
		// The anchor is searched at up to five consecutive unique indexes. anchorIndex moves
		// forward on every attempt and keeps its advanced value afterwards.
		while(pi == -1 && count < 5) {
			pi = getPageIndexByUniqueIndex(anchorIndex++);
			count++;
		}

		// When no anchor page is found, the saved fractional position in the chapter is used
		// instead.
		if(pi == -1) {
			gotoPageByPagePosition(pagePositionInChapter, chapterIndex);
		}
		else {
			gotoPageByPageIndex(pi);
		}
	}

	public void changeState(State state) {
		this.state = state;

		final State st = state;

		if(stateListener!=null) {
			// The listener runs later on this thread's looper, while this.state is already updated
			// synchronously.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					stateListener.onStateChanged(st);
				}
			});
		}

	}



	int gap = 0;
	int pageWidth = 0;
	double pageFactor = 0;
	boolean isRotation;
	boolean isReloading;

	PageTransition pageTransition;

	public boolean isDrawingOnFront = false;

	
	private void showIndicator() {
		scv.showBackground();
	}
	
	private void hideIndicator() {
		scv.hideBackground();
	}
	

	public String fontUnit = "px";
	public void setFontUnit(String unit) {
		fontUnit = unit;
	}

	boolean activateWebViewRequested;

	boolean isGlobalOffset = false;
	boolean isScrollMode = false;
	boolean isFullSearch = false;
	boolean isKeepBackground = false;



	private int reloadDelayTime;
	private int reloadDelayTimeForRotation;
	private int recalcDelayTime;
	private double delayFactor;

	boolean isRotationLocked;

	RelativeLayout socketForStandby;
	RelativeLayout socketForMain;
	RelativeLayout socketForWebViews;


	boolean isInteger(double value) {
		if(Math.round(value) == value) return true;
		else return false;
	}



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
		// Ten pixels are taken off the height before it is handed to the layout script.
		int height = mainView.getHeight()-10;
		if(isScrollMode) {
			width = socketForMain.getWidth();
			height = socketForMain.getHeight()-10;
		}


		// A font name containing "book fonts" is cleared for good. This also changes the field,
		// not only the script argument.
		if(fontName.toLowerCase().contains("book fonts")) {
			fontName = "";
		}

		double size = (double)fontSize;
		// With an em unit, fontSize holds thousandths. For example, 1200 becomes 1.2.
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

		// Locale.US keeps %f using a dot as the decimal separator, since a comma would split the
		// JavaScript arguments. fontName goes in between single quotes unescaped, so a quote
		// inside it ends the string literal. This call passes 16 arguments, one more than the
		// paging and search variants, which do not send delayFactor.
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

		if(this.getOSVersion()>=19)
			executeScriptWithoutResult(skyWebView, script);
		else
			executeScriptWithoutResult(skyWebView, script);
	}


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

		double size = (double)fontSize;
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

		double size = (double)fontSize;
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




	private int getNumberOfPages() {

		// A cached count other than -1 is returned without asking the script again. calcPageValues
		// fills that cache.
		if(numberOfPages != -1) return numberOfPages;

		String script = "getTotalPageCount()";
		String res = executeScript(script);

		// Empty, "NaN" or "undefined" results are reported as -1.
		if(res == null || res.isEmpty() || res.equals("NaN") || res.equals("undefined")) return -1;

		int value = toInt(res);

		return value;

	}

	private int getNumberOfPagesForSearch() {

		String script = "getTotalPageCount()";
		String res = executeScriptForSearch(script);

		// Here a null result is not checked. A value that toInt cannot parse becomes 1.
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
		executeScriptForPagingWithoutResult(script);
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

	boolean isCovered = false;


	public void reload() {
		debug("reload");

		activateWebViewRequested = true;
		resetWebViewsExcept(webView);

		// activateWebViewRequested is set and the other web views are reset even when the reload
		// is skipped because of the state or an ongoing paging run.
		if(state != State.NORMAL && state != State.ROTATING) {
			return;
		}

		if(isPaging) {
			return;
		}

		isLoading = true;
		setTouchEnabled(false);


		showIndicator();
		// The state always becomes BUSY here, because the early return above already allowed only
		// NORMAL or ROTATING through.
		if(state == State.NORMAL || state == State.ROTATING) {
			state = State.BUSY;
			changeState(state);
		}

		isReloading = true;

		showCover();

		if(!isRotationLocked) {
			lockRotation();
		}

		// Directions 2 and 8 are kept as they are, and any other value becomes 1.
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


		// Moving forward by half a page step points the reload at the middle of the current page,
		// not its edge.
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

		// The resize is delayed so the view can settle first. Rotation uses its own delay value.
		new Handler().postDelayed(new Runnable(){ public void run(){

			resizeWebView(webView, true);

		}	 }, delayTime
				);
	}

	private String coreScript() {
		String coreString=null;

		try {
			InputStream is = getContext().getAssets().open("core.js");
			// available() gives the readable byte count, and a single read() is assumed to fill
			// the buffer. Bytes are decoded with the platform default charset. On any exception
			// the result is null.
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


	private boolean forCapture;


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
	
	
	private void installScript(SkyWebView skyWebView)
	{		
		
		try {		
			forCapture = false;

			// The core script has to be installed before the custom chapter script that may rely
			// on it. The ENGINELOADED state is set only when both succeed.
			String coreScript = Script.coreScript();
			executeScriptWithoutResult(skyWebView, coreScript);

			if(scriptListener != null) {
				String customScript = scriptListener.getScriptForChapter(chapterIndex);

				if(customScript != null) {
					executeScriptWithoutResult(skyWebView, customScript);
				}
			}

			skyWebView.state = SkyWebViewState.ENGINELOADED;
		}
		catch(Exception e) {
			String msg = e.getMessage();
			debug(msg);
		}

	}


	private void postProcess(SkyWebView skyWebView){	

		try {		
			debug("postProcess");

			// The foreground color is only pushed when it differs from the default, and this
			// happens before the layout resize.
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
	public void recalcLayout() {

		if(isScrollMode()) {
			pageTransition = PageTransition.None;
		}

		recycleImageView(backgroundView);


		// OR-ing with 0xff000000 forces full alpha, so translucent background colors are drawn
		// opaque.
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


		double cw = (double)contentRect.width();
        double dpf = getDPF();
        double tw = cw/dpf;
        
        int maxCount =0;
        String modelName= getDeviceName();
        modelName = getModelName();

        boolean isNote5 = false;
        // Models whose name contains "N920" skip the width adjustment.
        if(modelName.contains("N920"))  isNote5 = true;

        
        if(!isNote5) {
	        if(isContentWidthAdjusted) {                  
		        
		        // The content width is narrowed one pixel at a time, alternating between left and
		        // right, until it divides evenly by the density factor, with at most ten tries. cw
		        // is read before each change, so the final loop value trails the rect by one step.
		        while((cw % dpf != 0)&&maxCount<10) {
		        	
		        	debug("cw "+cw+" dpf "+dpf+" tw "+tw+" maxCount "+maxCount);
		        	
		        	cw = (double)contentRect.width();
		        	
		        	if(maxCount % 2 ==0)
		        		contentRect.left--;
		        	else
		        		contentRect.right++;
		        	
		        	maxCount++;
		        				
		        }      
	        }
        }		
    	
	
		resizeView(mainView, contentRect.left, contentRect.top, (int)cw, contentRect.height());



		resizeWebViewsForScrollMode();

		int rdt = this.recalcDelayTime;
		// The configured recalc delay is replaced, so the background is always applied after 10
		// ms.
		rdt = 10;
		new Handler().postDelayed(new Runnable(){ public void run(){

			setContentBackground();

		}	 }, rdt

				);



		determineLayerType();
	}

	private void resizeWebViewsForScrollMode() {
		if(isScrollMode==false) return;
		
		// In scroll mode only a fifth of the horizontal gap ratio is used. For example, a width of
		// 1000 at 0.15 gives a left inset of 15 and a width of 970.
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
			p.load(new StringReader("key=" + input));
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

		// An empty or null input returns null, but only when raw text is not required.
		if(text == null || text.isEmpty()) return null;	    		



		// Surrounding JSON quotes are removed, then the standard escapes are turned back into
		// their characters.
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
		// Text already cached on the spine item is reused with no script call.
		ItemRef itemRef = book.spine.get(skyWebView.chapterIndex);
		if(itemRef.text !=null && !itemRef.text.isEmpty()) {
			skyWebView.bodyText = itemRef.text;
			return;
		}


		final SkyWebView targetWebView = skyWebView;

		// In synchronous mode the body text is left empty rather than fetched.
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
					// The result comes back on a callback, so the bodyText field and the spine
					// cache are filled after this method has returned.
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

}
