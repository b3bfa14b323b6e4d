package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements  SkyControlHandler,  CurlListener , MediaPlayerListener, GestureDetector.OnGestureListener {
	double horizontalGapRatio = 0.15;
	double verticalGapRatio = 0.10;
	RelativeLayout mainView;
	SkyWebView webView;
	SkyWebView webViewForSearch;			// for search
	GeneralHandler generalHandler;
	int moveDirection;					// reason for the current move
	int chapterIndex;					// chapter index for main webview
	int chapterIndexForPaging;			// chapter index for paging
	boolean doublePaged = false;		// show two pages at landscape view
	int pageIndex;						// page index in chapter
	Book book;							// this book object
	boolean isLoading;
	public int bookCode; // bookCode for book
	int fontSize = 0;					// font size
	String fontName = "";				// font name
	int lineSpacing = -1;					// line spacing
	String hashLocation;				// hash for page
	Highlight targetHighlight;					// target Highlight
	int numberOfPages;					// number of pages for this chapter for main web view
	boolean initialized = false;
	String currentKey;					// key for search method
	boolean isPaging;				// isPaging for chapters
	public HighlightRects highlightRects = new HighlightRects(this); // highlightrect or searchresultrect
	PagingListener pagingListener;
	PageInformation currentPageInformation;	// pageinformation used for the mediaoverlay
	Sequence bodySequence = null;
	boolean hasMediaOverlay = false;
	MediaOverlay mediaOverlay = null;
	MediaOverlayListener mediaOverlayListener = null;	
	TTS tts = null;
	String cacheDir;					// cacheDir for android tts
	int numberOfPagesForSearch;				// numberOfPages for searching
	public ArrayList<Highlight> highlighsForSearchResults = new ArrayList<Highlight>();
	boolean isScrollMode = false;
	boolean isTTSEnabled = false;			// use tts for mediaoverlay ?
	Locale ttsLocale = null;
	float ttsPitch = 1.0f;
	float ttsSpeedRate = 1.0f;
	boolean isRotationLocked;
	
	public void gotoPageByHighlight(Highlight highlight) {
		int ttci = highlight.chapterIndex;
		if(chapterIndex==ttci) {
			gotoPageByPageIndex(getPageIndexByHighlight2(highlight));
		} else {
			this.targetHighlight = highlight;
			// Move reason 32 marks a highlight jump; the page is resolved from targetHighlight
			// after the chapter loads.
			this.moveDirection = 32;
			this.loadChapterAsMain(highlight.chapterIndex);
		}
	}
	
	
	public boolean areHighlighsForSearchResultsDisplayed() {
		if(this.highlighsForSearchResults.size()==0) {
			return false;
		}
		return true;
	}
	
	public void clearHighlightsForSearchResults() {
		int size = this.highlightRects.getSize();
		// Walks backward so removing an entry does not shift the indexes still to be visited.
		for(int i=size-1;i>=0;i--) {
			HighlightRect hr = this.highlightRects.getHighlightRect(i);
			if(hr.highlight.forSearch) {
				highlightRects.removeHighlightRect(i);
			}
		}
		this.highlighsForSearchResults.clear();
		
		// Repaints whenever any rects existed, even if none were for search.
		if(size!=0) {
			repaintAll();
		}
	}
	
	public void gotoPageBySearchResult(SearchResult searchResult) {
		this.gotoPageBySearchResult(searchResult, 0x50606060);
	}
	
	public void gotoPageBySearchResult(SearchResult searchResult,ArrayList<SearchResult> searchResults) {
		this.gotoPageBySearchResult(searchResult, searchResults, 0x50606060);
	}
	public void gotoPageBySearchResult(SearchResult searchResult,int color) {
		this.backupPosition();
		Highlight highlight2 = new Highlight();
		this.highlighsForSearchResults.clear();
		
		int keyLength = currentKey.length();

		highlight2.bookCode = this.bookCode;
		highlight2.chapterIndex = searchResult.chapterIndex;
		highlight2.startIndex = searchResult.uniqueIndex;
		highlight2.startOffset = searchResult.startOffset;
		highlight2.endIndex = searchResult.uniqueIndex;
		// The end offset is inclusive: a 5-character key starting at offset 10 gives endOffset 14.
		// currentKey must be set by a prior search, or this line throws.
		highlight2.endOffset = highlight2.startOffset+(keyLength-1);
		highlight2.color = color;
		highlight2.forSearch = true;
		highlight2.pageIndex = searchResult.pageIndex;

		this.targetHighlight = highlight2;
		
		// Move reason 16 marks a search jump; the loaded chapter uses targetHighlight to pick its
		// page once loading is done.
		this.moveDirection = 16;

		this.loadChapterAsMain(highlight2.chapterIndex);	
	}
	

	public void gotoPageBySearchResult(SearchResult searchResult,ArrayList<SearchResult> searchResults,int color) {
		this.backupPosition();

		this.highlighsForSearchResults.clear();
		Highlight highlight2 = new Highlight();
		int keyLength = currentKey.length();

		highlight2.bookCode = this.bookCode;
		highlight2.chapterIndex = searchResult.chapterIndex;
		highlight2.startIndex = searchResult.uniqueIndex;
		highlight2.startOffset = searchResult.startOffset;
		highlight2.endIndex = searchResult.uniqueIndex;
		highlight2.endOffset = highlight2.startOffset+(keyLength-1);
		highlight2.color = color;		
		highlight2.forSearch = true;
		highlight2.pageIndex = searchResult.pageIndex;
		
		this.targetHighlight = highlight2;
		this.moveDirection = 16;
		
		// Only results in the same chapter as the chosen one are collected, since only that
		// chapter is loaded. Unlike the chosen highlight, these carry no pageIndex.
		if(searchResults!=null) {
			for(SearchResult sr : searchResults) {
				if(sr.chapterIndex!=highlight2.chapterIndex) {
					continue;
				}
				Highlight ht = new Highlight();
				ht.bookCode = this.bookCode;
				ht.chapterIndex = sr.chapterIndex;
				ht.startIndex = sr.uniqueIndex;
				ht.startOffset = sr.startOffset;
				ht.endIndex = sr.uniqueIndex;
				ht.endOffset = ht.startOffset+(keyLength-1);
				ht.color = color;
				ht.forSearch = true;
				
				this.highlighsForSearchResults.add(ht);
			}
		}
		this.loadChapterAsMain(highlight2.chapterIndex);	
	}
	
	
	public void gotoPageByNavPoint(NavPoint navPoint) {
		// Move reason 8 marks a nav point jump, set before either branch so both the chapter load
		// and the in-chapter jump see it.
		this.moveDirection = 8;
		int tci = navPoint.chapterIndex;
		this.hashLocation = navPoint.hashLocation;
		if(this.chapterIndex!=tci) {				
			loadChapterAsMain(tci);
		} else {				
			if(shouldBeAsynchronous()==false) {
				int index = getPageIndexByHash(hashLocation);
				gotoPageByPageIndex(index);
			} else {
				// The id is escaped before being placed inside single quotes, so a hash holding a
				// quote, backslash or line break cannot end the string literal or break the
				// script.
				String script = String.format(Locale.US,"getPageIndexById3('%s')", escapeForScript(hashLocation));				
				webView.evaluateJavascript(script,  new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String result) {
						try {
							// An empty or null reply is treated as page 0; a reply that does not
							// parse as an int is caught and no page move happens.
							int index = 0;
							if(result!=null&&result.isEmpty()==false) {
								index = Integer.parseInt(result);
							} else {
								index = 0;
							}
							// In right-to-left layout a negative index from the script is turned
							// into its absolute value plus one, so -3 becomes 4; positive values
							// pass through unchanged.
							if(isRTL()) {
								if(index<0) {
									index = Math.abs(index) + 1;
								}
							}
							gotoPageByPageIndex(index);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}				
		}			
	}
	
	
	public int getFirstPageIndex() {
		int pi = 0;
		return pi;
	}
	
	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal. Backslash comes
	 * first so the escapes added later are not doubled. Returns null for null, so callers pass on
	 * "null" text to the script.
	 */
	private static String escapeForScript(String value) {
		if(value==null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length()+8);
		for(int i=0;i<value.length();i++) {
			char c = value.charAt(i);
			switch(c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if(c<0x20||c=='\u2028'||c=='\u2029'||c=='<'||c=='>') {
					sb.append(String.format(Locale.US,"\\u%04x",(int)c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	private int getPageIndexByHash(String hash) {
		if(hash!=null&&hash.length()!=0&&hash.isEmpty()==false) {
			int pi = getPageIndexById(hash);
			// An id not found or outside the chapter's page range falls back to the first page.
			if(pi<0||pi>=numberOfPages) {
				pi = getFirstPageIndex();
			}
			return pi;
		}
		return getFirstPageIndex();
	}
	
	
	
	public int getLeftByHash(String hash) {
		String script = String.format(Locale.US,"getLeft(document.getElementById('%s'))",escapeForScript(hash));
		String ret = executeScript(script);
		// ret.length() runs before the null test, so a null result throws here rather than
		// returning -1.
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			int value = toInt(ret);
			return value;
		}
		return -1;
	}
	public int getTopByHash(String hash) {
		String script = String.format(Locale.US,"getTop(document.getElementById('%s'))",escapeForScript(hash));	
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			int value = toInt(ret);
			return value;
		}
		return -1;
	}
	
	public String getTextInPage() {
		String script = "getTextInPage()";
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			return ret;
		}
		return "";
	}
	public String getTextInBody() { 
		String script = "getTextInBody()";		
		String ret = executeScript(script);
		if(ret.length()!=0&&ret!=null&&ret.isEmpty()==false) {
			return ret;
		}
		return "";
	}
	public String getHashLocation(String path) { // AAA.html#dkkssw
		int	sp  = path.indexOf('#');   
		String hash = new String();
		if(	sp != -1 ) {
			hash = path.substring(sp+1, path.length());
		} else {
			hash="";
		}
		
		return hash;
	}

	
	public void calcParallelPages() {
		ArrayList<Parallel> pars = bodySequence.getParalles();
		for(int i=0;i<pars.size();i++) {
			final Parallel par = pars.get(i);
			String hash = getHashLocation(par.text.source);
			par.hash = hash;
			// Every "../" is stripped, not just a leading one, before joining with the OPF
			// directory.
			if(par.audio.source.indexOf("../")!=-1) {
				par.audio.source = par.audio.source.replace("../","");
			}			
			par.audio.fullPath = book.opfDir + "/" + 	par.audio.source;

			if(shouldBeAsynchronous()==false) {
				// The first call's result is discarded; only the second call sets pageIndex.
				getPageIndexByHash(hash);
				par.pageIndex = getPageIndexByHash(hash);			
			} else {
				String script = String.format(Locale.US, "getPageIndexById3('%s')", escapeForScript(hash));				
				// The reply arrives later, so par.pageIndex keeps its old value until the callback
				// runs; no right-to-left adjustment is made here, unlike in gotoPageByNavPoint.
				webView.evaluateJavascript(script,  new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String result) {
						try {
							int index = 0;
							if(result!=null&&result.isEmpty()==false) {
								index = Integer.parseInt(result);
							} else {
								index = 0;
							}
							par.pageIndex = index;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});	
			}
		}
	}

	boolean isSequenceBased = true;

	public void setSequenceBasedForMediaOverlay(boolean isSequenceBase) {
		this.isSequenceBased = isSequenceBase;
	}
	
	public void makeMediaOverlay() {
		mediaOverlay = null;
		mediaOverlay = new MediaOverlay(getContext());
		mediaOverlay.setMediaPlayerListener(this);
		mediaOverlay.setSequenceBased(isSequenceBased);
	}
	

	
	public void makeTTS() {
		tts = new TTS(this.getContext(),this.cacheDir);
		tts.setPitch(this.ttsPitch);
		tts.setSpeedRate(this.ttsSpeedRate);
		tts.setMediaPlayerListener(this);
		if(ttsLocale==null) {  
			Locale locale = new Locale(book.language);
			tts.setLocale(locale);
		} else {	
			tts.setLocale(ttsLocale);
		}
	}
	

	public NavPoints getNavPoints() {
		return book.navMap;
	}
	

	PagingInformation makePagingInformation(int chapterIndex,int numberOfPages) {
		PagingInformation pgi = new PagingInformation();
		pgi.bookCode = bookCode;
		pgi.chapterIndex = chapterIndex;
		pgi.fontName = fontName;
		if(isScrollMode) {
			// In scroll mode the font size is stored times 100, so paging records for scroll and
			// page mode never share a key; size 12 is stored as 1200.
			pgi.fontSize = fontSize*100;
		} else {
			pgi.fontSize = fontSize;
		}
		pgi.lineSpacing = lineSpacing;
		pgi.isPortrait = isPortrait();
		pgi.verticalGapRatio = verticalGapRatio;
		pgi.horizontalGapRatio = horizontalGapRatio;
		pgi.numberOfPagesInChapter = numberOfPages;
		pgi.isDoublePagedForLandscape = doublePaged;
		pgi.width = mainView.getWidth();
		pgi.height = mainView.getHeight();
		return pgi;		
	}
	
	public PagingInformation makePagingInformation() {
		PagingInformation pgi = new PagingInformation();
		pgi.bookCode = bookCode;
		pgi.fontName = fontName;
		if(isScrollMode) {
			pgi.fontSize = fontSize*100;
		} else {
			pgi.fontSize = fontSize;
		}
		pgi.lineSpacing = lineSpacing;
		pgi.isPortrait = isPortrait();
		pgi.verticalGapRatio = verticalGapRatio;
		pgi.horizontalGapRatio = horizontalGapRatio;
		pgi.isDoublePagedForLandscape = doublePaged;
		pgi.width = mainView.getWidth();
		pgi.height = mainView.getHeight();
		return pgi;		
		
	}
	
	public PagingInformation makePagingInformation(int chapterIndex) {
		PagingInformation pgi = new PagingInformation();
		pgi.bookCode = bookCode;
		
		pgi.chapterIndex = chapterIndex;
		pgi.fontName = fontName;
		if(isScrollMode) {
			pgi.fontSize = fontSize*100;
		} else {
			pgi.fontSize = fontSize;
		}
		pgi.lineSpacing = lineSpacing;
		pgi.isPortrait = isPortrait();
		
		pgi.verticalGapRatio = verticalGapRatio;
		pgi.horizontalGapRatio = horizontalGapRatio;
		pgi.isDoublePagedForLandscape = doublePaged;
		pgi.width = mainView.getWidth();
		pgi.height = mainView.getHeight();
		return pgi;		
	}
	
	
	/**
	 * Returns the first chapter from si on with no stored page count, or -1 if all are paged.
	 */
	int getStartChapterIndexForPaging(int si) {
		int startChapterIndexForPaging = -1;		
		for(int ci=si;ci<book.spine.size();ci++) {
			PagingInformation pgi = this.makePagingInformation();
			pgi.chapterIndex = ci;
			int np  = this.getNumberOfPagesForPagingInformation(pgi);													
			if(np==0) {
				startChapterIndexForPaging = ci;
				break;
			}
		}	
		return startChapterIndexForPaging;
	}
	
	ArrayList<Integer> unPagings = new ArrayList<Integer>();
	Timer pagingTimer;
	

	/**
	 * Collects every chapter whose stored page count is 0. Skipped while paging runs, so the list
	 * is not rebuilt under the timer.
	 */
	void findUnpagings() {
		if(isPaging==true) {
			return;
		}
		unPagings.clear();
		for(int ci=0;ci<book.spine.size();ci++) {
			PagingInformation pgi = this.makePagingInformation();
			pgi.chapterIndex = ci;
			int np  = this.getNumberOfPagesForPagingInformation(pgi);													
			if(np==0) {
				unPagings.add(ci);
			}
		}
	}
	int lastPagingIndex = 0;
	/**
	 * Runs on the timer thread and hands each chapter to the handler thread. It waits while the
	 * view is loading or a chapter is still being paged, so only one chapter is paged at a time.
	 */
	class PagingTask extends TimerTask {
		@Override
		public void run() {		
			if(initialized==false) {
				return;
			}			
			if(isLoading) {
				return;
			}
			if(isPagingForChapter) {
				return;
			}
			int ai  = lastPagingIndex;
			if(ai>=unPagings.size()) {
				stopPagingTask();
				return;
			}
			int ci = unPagings.get(ai);
			pci = ci;				
			generalHandler.postDelayed(runnableForPaging,1);
			// The index advances only after a chapter is posted, so skipped ticks retry the same
			// chapter.
			lastPagingIndex = ai+1;
		}
	}		
	int pci = 0;
	boolean isPagingForChapter;
	private Runnable runnableForPaging = new Runnable() {
		public void run() {
			isPagingForChapter = true;		
			loadChapterForPaging(pci);
		}			
	};
		
	
	private Runnable runnableForStopPaging = new Runnable() {
		public void run() {
			if(isPaging==false) {
				return;
			}
			if(pagingListener!=null) {
				// Page numbers are recomputed only when a listener exists, just before it is told
				// paging finished.
				recalcPageNumbersInBook();
				pagingListener.onPagingFinished(bookCode);
			}
			isPaging = false; 
			isPagingForChapter = false;
			// Rotation is unlocked only if the user has not locked it separately.
			if(isRotationLocked==false) {
				unlockRotation();
			}
		}			
	};	
	
	
	/**
	 * Paging starts only with a listener and at least one unpaged chapter. Rotation is locked so
	 * page counts are measured for one orientation. The first tick comes after 2000 ms, then every
	 * 100 ms.
	 */
	public void startPagingTask() {
		if(isPaging==true) {
			return;
		}
		if(pagingTimer!=null) {
			pagingTimer.cancel();
		}
		pagingTimer = null;
		if(this.pagingListener==null) {
			return;
		}
		findUnpagings();
		if(unPagings.size()==0) {
			return;
		}	
		pagingListener.onPagingStarted(bookCode);
		lockRotation();
		lastPagingIndex = 0;
		isPaging = true;
		int firstInterval = 2000;
		int interval = 100;
		pagingTimer = new Timer();
		PagingTask ct = new PagingTask();
		pagingTimer.schedule(ct,firstInterval,interval);
	}
	
	public void stopPagingTask() {
		if(isPaging==false) {
			return;
		}
		if(pagingTimer!=null) {
			pagingTimer.cancel();
		}
		pagingTimer = null;
		// The finishing work is posted to the handler so the listener and rotation unlock run off
		// the timer thread.
		generalHandler.postDelayed(runnableForStopPaging,1);
	}
	
	
	void processSystemEventForPaging(String msg) {
		// msg.isEmpty() runs before the null test, so a null message throws.
		if(msg.isEmpty()||msg ==null) {
			return;
		}
		if(msg.contains("pagingEnd")) {
			String res = getValueFromString(msg,"numberOfPages=","&pageFactor");
			// The count may come as a decimal, so it is parsed as double and truncated; "12.0"
			// gives 12.
			int numberOfPages = (int)Double.parseDouble(res);
			int ci = chapterIndexForPaging;
			PagingInformation pgi = this.makePagingInformation(ci,numberOfPages);
			if(pagingListener!=null) {
				pagingListener.onPaged(pgi);
			}
			// Clearing this flag lets the next timer tick page the next chapter.
			isPagingForChapter = false;
		}
	}
	
	void processSystemEventForSearch(String msg) {
		if(msg.isEmpty()||msg ==null) {
			return;
		}
		if(msg.contains("pagingEnd")) {
			debug("processSystemEventForSearch");
			String res = getValueFromString(msg,"numberOfPages=","&pageFactor");
			numberOfPagesForSearch = (int)Double.parseDouble(res);
			// The search view is reset to its first page before the search runs over its pages.
			systemMovePage(webViewForSearch,0);
			runSearchProcess();
		}
	}
	
	@Override
	public int getPageIndexForMediaOverlay() {
		debug("getPageIndexForMediaOverlay called");
		return pageIndex;
	}
	@Override
	public PageInformation getPageInformationForMediaOverlay() {
		PageInformation pi = currentPageInformation;
		return pi;
	}
	
	@Override
	public void onParallelStart(Parallel parallel) {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onParallelStarted(parallel);
		}
	}
	@Override
	public void onParallelCompleted(Parallel parallel) {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onParallelEnded(parallel);
		}
	}
	@Override
	public void onParallelsCompleted() {
		if(mediaOverlayListener!=null) {
			mediaOverlayListener.onParallelsEnded();
		}
		
	}

	@Override
	public void makeParallels(ArrayList<Parallel> parallels) {
		String  opfDir = book.opfDir;
		int pi = 0;
		ArrayList<Parallel> pars = bodySequence.getParalles();
		
		for(int i=0;i<pars.size();i++) {
			Parallel par = pars.get(i);
			if(par.audio.source.indexOf("../")!=-1) {
				par.audio.source = par.audio.source.replace("../","");
			}
			par.audio.fullPath = opfDir+ "/" + 	par.audio.source;
			// Parallel indexes are numbered from 0 in sequence order, and the entries are appended
			// to the caller's list.
			par.parallelIndex = pi;
			parallels.add(par);
			pi++;
		}
	}
		
	void gotoPageInChapter(int pi) {
		gotoPageByPageIndex(pi);
	}

	/**
	 * In right-to-left books the next page lies to the left, so the curl direction is swapped.
	 */
	public void gotoNextPage() {
		if(isRTL()==false) {
			gotoRightPageInChapter();
		} else {
			gotoLeftPageInChapter();
		}
	}
	
	public void gotoPrevPage() {
		if(isRTL()==false) {
			gotoLeftPageInChapter();
		} else {
			gotoRightPageInChapter();
		}
	}
	
	public void stopPlayingMedia() { 
		executeScriptWithoutResult(webView,"stopMedia();");
	}

	void gotoRightPageInChapter() {
		curlToRight();
	}
	void gotoLeftPageInChapter() {
		curlToLeft();
	}
	
	int pageCountInChapter() {
		return numberOfPages;
	}
	
	int pageIndexInChapter() {
		return pageIndex;
	}

	/**
	 * True if a media overlay exists for the book, or text to speech is set up and enabled.
	 */
	boolean checkMediaOverlay() {
		if(this.mediaOverlay!=null&&this.hasMediaOverlay==true) {
			return true;
		}
		if(this.tts!=null&&this.isTTSEnabled()) {
			return true;
		}
		return false;
	}
	boolean isMediaOverlayAvailable() {
		if(checkMediaOverlay()==false) {
			return false;
		}
		if(this.hasMediaOverlay==true) {
			return true;
		} 
		if(this.isTTSEnabled()) {
			return true;
		}
		return false;
	}
	void playFirstParallelInPage() {
		if(checkMediaOverlay()==false) {
			return;
		}		
		this.removeParallelHighlights();
		// Recorded audio is used unless text to speech is enabled; each playback method below
		// follows this same rule.
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playParallels();
		} else {
			this.tts.playParallels();
		}		
	}
	void loadFirstParallelInPage() {
		if(checkMediaOverlay()==false) {
			return;
		}
		this.removeParallelHighlights();
		if(this.isTTSEnabled()) {
			this.tts.loadParallels();
		}		
	}
	void pausePlayingParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.pause();
		} else {
			this.tts.pause();
		}
	}
	
	void stopPlayingParallel() {
		// Page media is stopped first, even when no overlay or text to speech is available.
		this.stopPlayingMedia();
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.stop();
		} else {
			this.tts.stop();
		}
	}
	void playParallel(Parallel parallel) {
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playParallel(parallel);
		} else {
			this.tts.playParallel(parallel);
		}
	}
	void playParallelByIndex(int parallelIndex) {
		if(checkMediaOverlay()==false) {
			return;
		}
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playParallel(parallelIndex);
		} else {
			this.tts.playParallel(parallelIndex);
		}
	}
	
	Parallel getParallelByIndex(int parallelIndex)  {
		if(checkMediaOverlay()==false) {
			return null;
		}
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.getParallel(parallelIndex);
		} else {
			return this.tts.getParallel(parallelIndex);			
		}
	}
	
	int parallelCountInChapter() {
		if(checkMediaOverlay()==false) {
			return 0;
		}		
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.getParallelCount();
		} else {
			return this.tts.getParallelCount();
		}
	}
	void playNextParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}	
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playNext();
		} else {
			this.tts.playNext();
		}
	}
	void playPrevParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}	
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.playPrev();
		} else {
			this.tts.playPrev();
		}
	}
	void resumePlayingParallel() {
		if(checkMediaOverlay()==false) {
			return;
		}	
		if(this.isTTSEnabled()==false) {
			this.mediaOverlay.resume();
		} else {
			this.tts.resume();
		}
	}
	
	boolean isPlayingPaused() {
		if(checkMediaOverlay()==false) {
			return false;
		}	
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.isPaused();
		} else {
			boolean ret = false;
			ret = this.tts.isPaused();
			return ret;
		}	
	}
	boolean isPlayingStarted() {
		if(checkMediaOverlay()==false) {
			return false;
		}	
		if(this.isTTSEnabled()==false) {
			return this.mediaOverlay.isStarted();
		} else {
			boolean ret = false;
			ret = this.tts.isStarted();
			return ret;
		}	
	}
	@Override
	public void onFailedToMove(boolean forward) {
	}
	

}
