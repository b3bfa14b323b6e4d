package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener{
	

	RelativeLayout mainView;
	RelativeLayout contentView;
	SkyWebView webView;
	SkyControlView scv;
	boolean useDOMForHighlight;
	int moveDirection;
	int chapterIndex;
	boolean doublePaged = false;
	double pagePositionInChapter;
	int pageIndex;
	public int bookCode;
	Highlight targetHighlight;
	public HighlightRects highlightRects = new HighlightRects(this);
	public ArrayList<NoteIconRect> noteIconRects = new ArrayList<NoteIconRect>();
	HighlightListener highlightListener;
	SelectionListener selectionListener;
	boolean isFirst;
	PageTransition pageTransition;
	public ArrayList<Highlight> highlighsForSearchResults = new ArrayList<Highlight>();
	boolean isScrollMode = false;
	public Highlight currentHighlight;
	public HighlightRects currentHighlightRects;
	boolean isLongClicked;
	int lastX;
	int lastY;

	/**
	 * Returns the text between the first startTag and the first endTag, or null when startTag is
	 * missing or the end comes before the start. The second clause test is needed because a
	 * missing startTag gives si = -1, so tsi is startTag.length()-1, not negative.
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
	
	private Caret getCaret(int x, int y){
		String script = String.format(Locale.US,"getCaret(%d,%d)", toWebValueX(x), toWebValueY(y));
		String result = executeScript(script, 1000);
		if(result == null || result.isEmpty()){
			return null;
		}
		
		Caret caret = makeCaretFromString(result);
		return caret;
	}
	
	Caret makeCaretFromString(String result){
		if(result == null || result.isEmpty()){
			// Returns null on empty input, on a "nomatch" reply and on any reply without "left",
			// so callers only need to check for null.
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
		// Parsed values are in web coordinates and are converted to view coordinates before any
		// width or height is derived.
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
		// caret.y is the vertical midpoint, e.g. top 100 and bottom 140 give height 40 and y 120.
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
		// The rect is square, with the caret height used as its width, centred vertically on
		// caret.y.
		caret.rect = new Rect(caret.x, caret.y-(caret.height/2), caret.x+caret.height, caret.y+(caret.height/2));
		
		// An index of zero or less, or a negative offset, is treated as no caret even after all
		// fields are parsed.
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
	
	public String getSelectedText(){
		String st="";
		if(scv.carets[0]==null || scv.carets[1] == null) return null;
		// Orders the range by isFirst so the start position is always passed before the end,
		// whichever caret was set first.
		if(scv.carets[0].isFirst==true){
			st = getRangeText(scv.carets[0].index, scv.carets[0].offset, scv.carets[1].index, scv.carets[1].offset);
		}else{
			st = getRangeText(scv.carets[1].index, scv.carets[1].offset, scv.carets[0].index, scv.carets[0].offset);
		}
		return st;		
	}
	public String getSelectedText2(){
		String st="";
		if(scv.carets[0]==null || scv.carets[1] == null) return null;
		if(scv.carets[0].isFirst==true){
			// Adds 1 to the end offset so the character under the second caret is included;
			// getSelectedText leaves it out.
			st = getRangeText(scv.carets[0].index, scv.carets[0].offset, scv.carets[1].index, scv.carets[1].offset+1);
		}else{
			st = getRangeText(scv.carets[1].index, scv.carets[1].offset, scv.carets[0].index, scv.carets[0].offset+1);
		}
		return st;		
	}

	public class SelectionInformation{
		public ReflowableView reflowableView;
		public Highlight highlight = null;
		public HighlightRects highlightRects = null;
		public SelectionInformation(ReflowableView rv){
			this.reflowableView = rv;
		}
		/**
		 * In asynchronous mode, text and rects are filled in later by callbacks, so the fields may
		 * still be empty when this method returns.
		 */
		public void makeInformation(){
			this.highlight = new Highlight();
			highlightRects = new HighlightRects(reflowableView);
			final int si = scv.getFirstCaret().index;
			final int so = scv.getFirstCaret().offset;
			final int ei = scv.getSecondCaret().index;
			final int eo = scv.getSecondCaret().offset;			
			Highlight highlight = new Highlight();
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
				
					// Clears the shared rects before the reply arrives so the callback adds only
					// the fresh result.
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
		// Synchronous mode fires the event at once; asynchronous mode chains text then rects,
		// firing only after both replies.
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
						// Requested only after the text reply, so the event below sees both text
						// and rects.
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
	
	private void fireSelectionEvent(int type, Highlight highlight, HighlightRects highlightRects){
		// Needs at least one rect, since the first and last rects give the anchor points passed to
		// the listener.
		if(highlight == null || highlightRects == null || highlightRects.getSize() == 0) return;
		final Highlight highlightAsArg = highlight;
		final HighlightRect first = highlightRects.getHighlightRect(0);
		final HighlightRect second = highlightRects.getHighlightRect(highlightRects.getSize()-1);
		this.currentHighlight = highlight;
		this.currentHighlightRects = highlightRects;
		// Only types 0 and 2 fire; any other type just records the current highlight.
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
		// Two pages are shown only in landscape, with doublePaged set and scroll mode off.
		if(this.isPortrait()==false && this.doublePaged == true && this.isScrollMode == false){
			return true;
		}else{
			return false;			
		}
	}
	public boolean isProcessingLongClick = false;
	public Caret getFirstCaretFromString(String carets){
		// The reply holds two caret strings; the first sits between "#####" and "&#####", the
		// second between "&#####" and "&#####FIN".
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
	 * Both carets must parse to enter selection mode; otherwise the long click is dropped. The
	 * processing flag is cleared either way.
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
		// With curl transitions the content view is raised so the selection is drawn above the
		// curl layer.
		if(pageTransition == PageTransition.Curl){
			this.mainView.bringChildToFront(this.contentView);
		}
	}
	/**
	 * Sets the flag before the script runs; the flag is cleared in processLongClickCommon, which
	 * an empty asynchronous reply never reaches.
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
						// An empty reply returns before processLongClickCommon, so
						// isProcessingLongClick stays true.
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
	 * The listener is told through a posted runnable, so it runs after the rects below are tagged
	 * and stored.
	 */
	private void insertHighlight(final Highlight highlight){
		if(highlightListener == null) return;
		final Highlight ht = highlight;
		new Handler().post(new Runnable(){
			public void run(){
				highlightListener.onHighlightInserted(ht);
			}
		});
		dumpHighlight(highlight);
		HighlightRects highlightRects = this.currentHighlightRects;
		// Tags each current selection rect with the shown page and its highlight before adding it
		// to the view's list.
		for(int i=0;i<highlightRects.getSize();i++){
			HighlightRect highlightRect = highlightRects.getHighlightRect(i);
			highlightRect.pageIndex = pageIndex;
			highlightRect.highlight = highlight;
		}
		this.highlightRects.addHighlightRects(highlightRects);
	}
	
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
	
	/**
	 * Calls systemMovePage(0) max times with a short pause between calls.
	 */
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
	 * Codes 0 to 4 pick a colour; any other code sends an empty colour string.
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
	
	private void makeHighlightRects(){
		// Saves position and direction first and restores them after the highlight list is
		// gathered.
		oldPosition = pagePositionInChapter;
		oldDirection = moveDirection;
		this.offsetXInStart = this.webView.getOffsetX();
		highlightRects = new HighlightRects(this);
		noteIconRects = new ArrayList<NoteIconRect>();
		final ReflowableView rv = this;
		Highlights highlights = this.highlightListener.getHighlightsForChapter(this.chapterIndex);
		// Direction 16 adds the target and search-result highlights to the chapter list; any other
		// direction clears the search results.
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
				// In synchronous mode, one highlight with no rects stops the loop before
				// finalProcess.
				if(rects == null){
					return;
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
							// An empty reply calls finalProcess at once without counting this
							// highlight as processed.
							if(value == null || value.isEmpty()){
								finalProcess();
								return;
							}
							HighlightRects rects = new HighlightRects(value, rv, true);
							for(int index=0;index<rects.getSize();index++){
								HighlightRect rect = rects.getHighlightRect(index);
								rect.highlight = ht;
								// Repaints as soon as a rect lands on the shown page so it appears
								// before the other replies arrive.
								if(rect.pageIndex == pageIndex){
									repaintAll();
								}
							}
							highlightRects.addHighlightRects(rects);
							debug("onReceive for "+value);
							numberOfHighlightsProcessed++;
							// Counts replies to know when the last one is in; only RTL layouts
							// call finalProcess here.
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

	private Highlights getHighlights(int index, int offset){
		if(this.highlightListener == null) return null;
		Highlights totals = this.highlightListener.getHighlightsForChapter(this.chapterIndex);
		Highlights highlights = new Highlights();
		// An empty chapter gives an empty list, while a missing listener gives null.
		if(totals.getSize()==0) return highlights;
		for(int i=0;i<totals.getSize();i++){
			Highlight highlight = totals.getHighlight(i);
			// Packs index and offset into one sortable number, e.g. index 3 offset 45 gives 30045;
			// the order holds only while offsets stay below 10000. The product is computed in int
			// before widening to long.
			long start = highlight.startIndex*10000 + highlight.startOffset; //index*10000 + offset
			long end = highlight.endIndex*10000 + highlight.endOffset;
			long target = index*10000 + offset;
			// Both ends are inclusive, so a point sitting exactly on the first or last character
			// still matches the highlight.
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

	private Highlights getHighlights(Point point){

		// DOM mode looks up the caret at the point; otherwise the stored rects for the current
		// page are hit-tested.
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
				// Skips rects from other pages, deleted rects and rects with no highlight.
				if(rect.pageIndex != this.pageIndex) continue;
				if(rect.deleted == true) continue;
				if(rect.highlight == null) continue;
				Rect rt = rect.getRect();

				// Returns on the first hit, so overlapping highlights yield only one.
				if(rt.contains(point.x,point.y)){
					results.addHighlight(rect.highlight);
					return results;
				}
			}
		}
		// Reached when no caret or rect matches, so callers get null rather than an empty list.
		return null;
	}

}
