package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener {
	
	ImageView backgroundView;	
	
	RelativeLayout mainView;	
	SkyWebView webView;
	SkyWebView webViewForSearch;	
	SkyControlView scv;	
	SkyControlView bcv;
	
	BitmapPool bitmapPool = new BitmapPool();
	
	boolean useDOMForHighlight;	
	
	int moveDirection;
	int chapterIndex;
	int oldChapterIndex;
	double pagePositionInChapter;
	double oldPagePositionInChapter;

	int pageIndex;	
	
	public String baseDirectory = "";
	Book book;
	
	boolean isLoading;
	
	int backgroundColor = defaultBackgroundColor;
	String fontName = "";	
	boolean initialized = false;

	float navigationAreaWidthRatio;
	
	boolean isPaused;
	
	int numberOfSearchedInChapter;
	int numberOfSearched;
	String currentKey;  
	int chapterIndexLastSearched;
	
	boolean isPauseRequested;
	boolean isStopRequested;
	boolean isGlobalPaging;
	boolean isPaging;
	
	private Server server;	
	private ContentListener contentListener;
	private ContentProvider contentProvider;
	
	HighlightListener highlightListener;
	PageMovedListener pageMovedListener;
	SelectionListener selectionListener;
	PagingListener pagingListener;
	SearchListener searchListener;
	StateListener stateListener;
	ClickListener clickListener;
	BookmarkListener bookmarkListener;
	ScriptListener scriptListener;		

	boolean isRotation;
	boolean isFirst;
	
	MediaOverlayListener mediaOverlayListener = null;
	VideoListener videoListener = null;		
	PageTransition pageTransition;
	
	int numberOfPagesForSearch;
	public boolean forceDrawingOnFront = false;
		
	private int reloadDelayTime;
	private int reloadDelayTimeForRotation;
	private int finalDelayTime;
	private int searchDelayTime;
	private int initDelayTime;
	private int captureDelayTime;
	private int captureDelayTimeForRotation;
	private int syncDelayTime; //100; 
	private int syncDelayTimeForRotation;
	private int recalcDelayTime;
	private int repaintDelayTime; //200
	private int shakeDelayTime; //100ms
	private int rotationDelayTime; 
	private int bringDelayTime;
	private double delayFactor;

	boolean isCovered = false;
		
	private void setDelayTimes(){
		reloadDelayTime = 1000;
		reloadDelayTimeForRotation = 1000;
		finalDelayTime = 500;
		searchDelayTime = 500;
		captureDelayTime = 1200;
		captureDelayTimeForRotation = 1200;
		syncDelayTime = 100;
		syncDelayTimeForRotation = 200;
		recalcDelayTime = 2000;
		initDelayTime = 50;
		rotationDelayTime = 1500;
		repaintDelayTime = 200;
		shakeDelayTime = 100;
		bringDelayTime = 500;
		delayFactor = -1;
		
		// This runs last, so its values override the matching ones set above.
		setDelayTimesForTest();
	}
	
	public void setDelayFactor(double d){
		// The value d is stored whatever the earlier value was.
		if(delayFactor<=0){ // if delayFactor was not set.
			delayFactor = 1.0;
		}
		delayFactor = d;
		
	}
	
	
	private void setDelayTimesForFastDevices(){
		reloadDelayTime = 100;
		finalDelayTime = 250;
		captureDelayTime = 400;
		syncDelayTime = 100;
		// searchDelayTime is only raised on OS version 19 and later. Older versions keep the
		// default.
		if(getOSVersion()>=19){
			searchDelayTime = 1000;
		}
	}
	
	private void setDelayTimesForTest(){
		reloadDelayTime = 100;
		finalDelayTime = 250;
		captureDelayTime = 50;
		syncDelayTime = 100;
		if(getOSVersion()>=19){
			searchDelayTime = 1000;
		}		
	}
	
	public void setBringDelayTime(int bringDelayTime){
		this.bringDelayTime = bringDelayTime;
	}
	
	public void setReloadDelayTime(int reloadDelayTime){
		this.reloadDelayTime = reloadDelayTime;
	}

	public void setReloadDelayTimeForRotation(int reloadDelayTimeForRotation){
		this.reloadDelayTimeForRotation = reloadDelayTimeForRotation;
	}

	public void setRotationDelayTime(int rotationDelayTime){
		this.rotationDelayTime = rotationDelayTime;
	}	
	
	public void setFinalDelayTime(int finalDelayTime){
		this.finalDelayTime = finalDelayTime;
	}

	private float rotationFactor = 1.0f;
	
	public void setRotationFactor(float rotationFactor){ 
		this.rotationFactor = rotationFactor;
	}


	public void setRecalcDelayTime(int recalcDelayTime){
		this.recalcDelayTime = recalcDelayTime;
	}
	
	private boolean touchEnabled = true;
	
	public void setTouchEnabled(boolean isEnabled){
		touchEnabled = isEnabled;
		scv.setTouchEnabled(isEnabled);
	}

	private boolean isBookFontIgnored = true;
		
	boolean isSigilStyleEnabled = true;
	
	public void setSigilStyleEnabled(boolean enabled){
		isSigilStyleEnabled = enabled;
	}
	
	public boolean isSigilStyleEnabled(){
		return isSigilStyleEnabled;
	}
	
	
	boolean isBookStyleEnabled = true;

	public void setBookStyleEnabled(boolean enabled){
		isBookStyleEnabled = enabled;
	}
	
	public void setStyleEnabled(boolean enabled){
		isBookStyleEnabled = enabled;
	}	
	
	public boolean isBookStyleEnabled(){
		return isBookStyleEnabled;
	}
	
	class ConnectionHandler implements ConnectionListener{
		@Override
		public void connectionRequested(String url) {
		}
		@Override
		public String getBuiltInContent(String url) {	
			String res = "";
			// Only the skyepub.css request is answered here, with the per-chapter style from the
			// script listener. Anything else, or a null or empty style, gives an empty string.
			if(url.contains("skyepub.css")){
				if(scriptListener!=null){
					String style = scriptListener.getStyleForChapter(chapterIndex);
					if(style!=null){
						if(!style.isEmpty()){
							res = style;
						}
					}
				}
			}
			return res;
		}
		@Override
		public Book getBook() {
			return book;
		}
		@Override
		public boolean isIgnored(String url){
			if(book==null) return false;
			if(url.contains(".css") && book.isSigil && !isSigilStyleEnabled()){
				debug ("Sigil Stylesheet found and ignored.");
				return true;
			}			
			if(url.contains(".css") && !isBookStyleEnabled()){
				debug ("Book Stylesheet found and ignored.");
				return true;
			}
			// Font files are dropped only while book fonts are ignored. A .ttf whose URL appears
			// inside fontName is still served.
			if(url.contains(".ttf") && isBookFontIgnored() && fontName.contains(url)==false){
				debug ("Book Font found and ignored.");
				return true;
			}
			return false;
		}
	}
	
	public void resetServer(){
		try{
			stopServer();
			Setting.resetPorts();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void startServer(){
		try {
			ConnectionHandler connectionListener = new ConnectionHandler();
			int port = Setting.getPort0();
			if(contentListener!=null){
				server = new Server(port, mHandler, baseDirectory, contentListener, connectionListener );
			}
			// When both a listener and a provider are set, the provider's server replaces the
			// listener's, because it is built second.
			if(contentProvider!=null){
				// The exact class is compared, so a subclass of SkyProvider does not get the
				// context.
				if(contentProvider.getClass() == SkyProvider.class){
					SkyProvider sp =  (SkyProvider)contentProvider;
					sp.setContext(getContext());
				}
				server = new Server(port, mHandler, baseDirectory, contentProvider, connectionListener );
			}
			server.start();
		} catch (Exception e) {
			debug(e.getMessage());
		}
	}
	
	private void stopServer(){
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Override
	protected void finalize() throws Throwable, IOException {
		super.finalize();	
	}
	
	public void setContentListener(ContentListener listener){
		this.contentListener = listener;
	}
	
	public void setContentProvider(ContentProvider provider){
		this.contentProvider = provider;
	}
	
	public Book getBook(){
		return book;
	}
	
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData();
		}
	};		
	
	boolean isRestoring;

	
	public int convertX(int x){
		// This converts a point relative to mainView into this layout's coordinates. For example,
		// x = 10 with mainView at left 40 gives 50.
		return mainView.getLeft() + x;
	}
	
	public int convertY(int y){
		return mainView.getTop() + y;
	}	
	
	private String monitor(){
		String script = "monitor()";
		String res = executeScript(script);
		return res;
	}	
	
	private String getInformation(){
		String script = "getInformation()";
		String res = executeScript(script);
		return res;
	}	
	
	private void showBackgroundForRotation(){
		backgroundView.setVisibility(View.INVISIBLE);
		mainView.setVisibility(View.INVISIBLE);

	}
	
	private void hideBackgroundForRotation(){
		backgroundView.setVisibility(View.VISIBLE);
		mainView.setVisibility(View.VISIBLE);					

		}
	
	private void showCover(){
		debug("showCover");
		isCovered = true;
		if(isRotation){
			showBackgroundForRotation();
		}
		else{
			if(pageTransition == PageTransition.Curl){
			}
			else{
			}
		}
	}
	
	private void hideCover(){
		debug("hideCover");
		isCovered = false;
		if(pageTransition == PageTransition.Curl){
		}
		else{
			hideBackgroundForRotation();
		}
	
		if(isRotation){
			hideBackgroundForRotation();
		}
		else{
			if(webView.getVisibility() == View.INVISIBLE) {
			}
			else{
				showPagesStack();
			}
		}
		isRotation = false;		
	}	
	
	private void backupPosition(){
		oldPagePositionInChapter = pagePositionInChapter;
		oldChapterIndex = chapterIndex;
	}
	
	private void restorePosition(){
		isRestoring = true;
		pagePositionInChapter = oldPagePositionInChapter;
		// A forward direction is used while reloading the saved chapter. isRestoring marks this
		// load as a restore.
		moveDirection = 1;
		loadChapterAsMain(oldChapterIndex);
	}	
	
	
	private SearchResult makeSearchResult(String s){
		try{
			// An "end" or "not_found" reply from the search script means no match, so it yields
			// null rather than a result.
			if(s==null || s.isEmpty() || s.equalsIgnoreCase("end") || s.equalsIgnoreCase("not_found") || s.length() == 0) {
				return null;
			}
			// Each record holds six fields split by "#####": uniqueIndex, startOffset, endOffset,
			// pageIndex, nodeName and text. Records with fewer than six fields are dropped.
			String sp = "#####";     
			String[] ra = s.split(sp);
			if(ra.length<6){
				return null;
			}
			SearchResult sr = new SearchResult();
			sr.text = refineText(ra[5]);
			sr.nodeName = ra[4];
			sr.uniqueIndex = toInt(ra[0]);
			sr.startOffset = toInt(ra[1]);
			sr.endOffset = toInt(ra[2]);
			// loadChapterForSearch post-increments chapterIndexLastSearched when it starts a
			// chapter, so the chapter being searched is one less than the counter.
			sr.chapterIndex = chapterIndexLastSearched-1; 
			sr.chapterTitle = book.getChapterTitle(sr.chapterIndex);
			sr.numberOfSearched = numberOfSearched;
			sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
			
			// A "NaN" page index from the script is mapped to page 0 so the later position math
			// stays finite.
			if(ra[3].equals("NaN")){
				sr.pageIndex = 0;
			}
			else{
				sr.pageIndex = toInt(ra[3]);	
			}
			
			if(numberOfPagesForSearch != 0){
				// This is the fraction of the chapter before the hit. For example, page 3 of 10
				// gives 0.3.
				sr.pagePositionInChapter = (double) sr.pageIndex / numberOfPagesForSearch;
			}
			else{
				sr.pagePositionInChapter = 0.0;
			}
			
			double globalPosition = sr.chapterIndex + sr.pagePositionInChapter;
			// This is the position in the whole book, on a 0 to 1 scale. For example, chapter 2 at
			// 0.3 in a 5-chapter spine gives 2.3 / 5 = 0.46.
			sr.pagePositionInBook = globalPosition/book.spine.size();
			sr.numberOfPagesInChapter = numberOfPagesForSearch;
			sr.numberOfChaptersInBook = book.spine.size();
			return sr;
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Two hits are duplicates when they share a chapter and both start and end offsets. Text and
	 * node are not compared.
	 */
	boolean hasSearchResult(ArrayList<SearchResult> results, SearchResult sa){		
		for(int i=0;i<results.size();i++){
			SearchResult ta = results.get(i);
			if(ta.chapterIndex!= sa.chapterIndex){
				continue;
			}
			if(ta.startOffset== sa.startOffset && ta.endOffset== sa.endOffset){
				return true;
			}
		}
		return false;
				
	}
	
	private ArrayList<SearchResult> makeSearchResults(String s){
		if(s==null || s.isEmpty()) return null;
		if(s.length()==0) return null;
		
		// The sentinel makes the last segment end in "END". If the raw text ends with the
		// separator, that segment is just "END", which makeSearchResult rejects.
		s = s + "END"; 
		String sp = "=====";     
		String[] ra = s.split(sp);
		
		if(ra.length==0){
			return null;
		}
		
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		for(int i=0;i<ra.length;i++){
			SearchResult sa = makeSearchResult(ra[i]);
			if(sa == null){
				continue;
			}
			// The first occurrence wins, and the order returned by the script is kept.
			if(!hasSearchResult(results, sa)){
				results.add(sa);
			}
		}	
		return results;
	}
	
	private void searchKeyInCurrentChapter(){
		numberOfSearchedInChapter = 0;
		// The synchronous path runs findAll on the search view and blocks for the reply. The other
		// path gets the reply in a callback.
		if(shouldBeAsynchronous()==false){ 
			String rawResult = findAll(currentKey);	
		    ArrayList<SearchResult> results = makeSearchResults(rawResult);
		    if(results!=null){
		    	for(int i=0;i<results.size();i++){
		    		SearchResult sr = results.get(i);
		    		
					if(searchListener!=null && sr!=null){
						// Hits reported on the html or body element itself are skipped and do not
						// advance either counter.
						if(sr.nodeName.toLowerCase().equals("html")) continue;
						if(sr.nodeName.toLowerCase().equals("body")) continue;
						// numberOfSearched runs across the whole book. numberOfSearchedInChapter
						// is reset at the start of each chapter.
						numberOfSearched++  ;
						numberOfSearchedInChapter++;
						sr.numberOfSearched = numberOfSearched;
						sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
						
						searchListener.onKeySearched(sr);	
									
					}
		    	}
		    }
			// The chapter-finished event is always sent, even when nothing matched or results is
			// null.
			SearchResult fr = makeFinalResult();
			if(searchListener!=null){
				searchListener.onSearchFinishedForChapter(fr);
			}							
		}
		else{
			// escape the key so it stays inside the single-quoted script string
			String safeKey = currentKey == null ? null : currentKey.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
			String script = String.format(Locale.US, "findAll('%s')", safeKey);
			
			webViewForSearch.evaluateJavascript(script, new ValueCallback<String>() {
			    @Override
			    public void onReceiveValue(String rawResult) {
					try{
						
						// An empty reply returns without sending onSearchFinishedForChapter.
						if(rawResult==null || rawResult.isEmpty()) return;												
						// evaluateJavascript returns the value as a JSON string literal. Escaped
						// newlines are restored first, then the quotes and the remaining
						// backslashes are removed, before splitting.
						rawResult = rawResult.replace("\\n","\n");
						rawResult = rawResult.replace("\"","");
						rawResult = rawResult.replace("\\","");

					    ArrayList<SearchResult> results = makeSearchResults(rawResult);
					    if(results!=null){
					    	for(int i=0;i<results.size();i++){
					    		SearchResult sr = results.get(i);
					    		
								if(searchListener!=null && sr!=null){
									if(sr.nodeName.toLowerCase().equals("html")) continue;
									if(sr.nodeName.toLowerCase().equals("body")) continue;
									
									numberOfSearched++  ;
									numberOfSearchedInChapter++;
									sr.numberOfSearched = numberOfSearched;
									sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
									
									searchListener.onKeySearched(sr);	
												
								}
					    	}
					    }
						SearchResult fr = makeFinalResult();
						if(searchListener!=null){
							searchListener.onSearchFinishedForChapter(fr);
						}							
					}
					catch(Exception e){
						e.printStackTrace();
						
					} 
			    	
			    }

			});
			
		}
	}
	
	public void searchKey(String key){
		// The reading position is saved first so it can be restored with restorePosition after the
		// search has loaded other chapters.
		backupPosition();
		if(isRotationLocked==false){
			lockRotation();
		}
		isPaused = false;
		isStopRequested = false;
		isPauseRequested = false;
		currentKey = key; 
		// Every counter starts over for a new key. searchMore keeps them and continues from
		// chapterIndexLastSearched.
		chapterIndexLastSearched = 0;
		numberOfSearched = 0;
		numberOfSearchedInChapter = 0;
		loadChapterForSearch();
	}

	
	private void searchKeyMore(){
		isStopRequested = false;
		isPauseRequested = false;		
		loadChapterForSearch();
	}
		
	public void stopSearch(){		
		changeState(State.NORMAL);
		isStopRequested = true;
		// While paused, no chapter load is pending to notice the stop flag, so the search is
		// finished here directly.
		if(isPaused){
			postSearch();
		
		}		
		
	}
	
	public void pauseSearch(){
		changeState(State.NORMAL);
		isPauseRequested = true;
	}

	
	public void searchMore(){
		searchKeyMore();
	}	
	
	/**
	 * The delay gives the loaded chapter time to lay out before findAll runs.
	 */
	void runSearchProcess(){
		isLoading = false;
		new Handler().postDelayed(new Runnable() {
		@Override
	    	public void run() {
				shouldBeAsynchronous();
				searchKeyInCurrentChapter();
		    }
		},searchDelayTime);
	}
	
	private SearchResult makeFinalResult(){
		SearchResult sr = new SearchResult();
		sr.text = "Search Finished";
		sr.chapterIndex = chapterIndexLastSearched-1;
		sr.chapterTitle = book.getChapterTitle(sr.chapterIndex);
		sr.numberOfSearched = numberOfSearched;
		sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
		return sr;
	}
	
	private String findFirst(String key){
		
		// The key is escaped the same way as in searchKeyInCurrentChapter, so it stays inside the
		// single-quoted script string.
		String safeKey = key == null ? null : key.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		String script = String.format(Locale.US, "findFirst('%s')", safeKey);					
		String res = executeScriptForSearch(script, 100);
		return res;
	}
	
	private String findNext(){
		
		String script = "findNext()";
		String res = executeScriptForSearch(script, 500);
		return res;
	}	
	
	private String findAll(String key){
		// The same escaping as findFirst is applied, so quotes or newlines in the key cannot end
		// the script string early.
		String safeKey = key == null ? null : key.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		String script = String.format(Locale.US, "findAll('%s')", safeKey);
		String res = executeScriptForSearch(script);
		return res;
	}		
	
	private void postSearch(){
		isStopRequested = false;
		isPauseRequested = false;
		numberOfSearchedInChapter = 0;  
		// Both request flags are cleared before the final result is built, so the next search
		// starts without a stale stop or pause.
		final SearchResult er = makeFinalResult();
		if(searchListener!=null){
			// onSearchFinished is posted rather than called, so it runs after the current load or
			// callback has returned.
			new Handler().post(new Runnable() {
				public void run() {		
					searchListener.onSearchFinished(er);
				}
			});
		}
		// Rotation is unlocked only when the caller had not locked it, matching the lock taken in
		// searchKey.
		if(isRotationLocked==false){
			unlockRotation();
		}
	}	
	
	private void loadChapterForSearch(){
		// Checking the end of the spine comes first, so a finished book reports completion even if
		// a pause was also requested.
		if(chapterIndexLastSearched==book.spine.size()){
			postSearch();
			return;
		}
		
		if(isStopRequested){
			postSearch();
			return;
		}
		
		// A pause keeps chapterIndexLastSearched, so searchMore resumes at the next unsearched
		// chapter.
		if(isPauseRequested){
			isStopRequested = false;
			isPauseRequested = false;
			isPaused = true;
			return;
		}
		
		// The post-increment loads the current index and leaves the counter pointing at the next
		// chapter.
		loadChapterForSearch(chapterIndexLastSearched++);		
	}	
	
	public String getCoverURL(){		
		return book.getCoverURL();		
	}
	
	
	public void setNavigationAreaWidthRatio(float ratio){
		navigationAreaWidthRatio = ratio;
	}

	
	public void useDOMForHighlight(boolean b){
		useDOMForHighlight = b;
	}

	
	public void setHighlightListener(HighlightListener listener){
		highlightListener = listener;
	}
	
	public void setPagingListener(PagingListener listener){
		pagingListener = listener;
	}	
	
	public boolean isCustomDrawHighlight = false;
	public boolean isCustomDrawCaret = false; 
	
	public void setCustomDrawHighlight(boolean isCustomDraw){
		isCustomDrawHighlight = isCustomDraw;
	}
	
	public void setCustomDrawCaret(boolean isCustomDraw){
		isCustomDrawCaret = isCustomDraw;
	}	

	public void setGlobalPaging(boolean paging){
		isGlobalPaging = paging;
	}

	public void setGlobalPagination(boolean paging){
		isGlobalPaging = paging;
	}

	public boolean isGlobalPagination(){
		return isGlobalPaging;
	}

	public boolean isPaging(){
		return isPaging;
	}

	boolean isVibrationEnabled = true;
	boolean isCapturing;
	boolean sf;

	public void setVibrationEnabled(boolean vi) {
		
		isVibrationEnabled = vi;
	}
	
	public boolean isVibrationEnabled(){
		return isVibrationEnabled;
	}

	public void setPageMovedListener(PageMovedListener listener) {
		pageMovedListener = listener;
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		searchListener = listener;
	}
	
	public void setStateListener(StateListener listener){
		stateListener = listener;
	}	

	public void setClickListener(ClickListener listener){
		clickListener = listener;
	}	

	public void setScriptListener(ScriptListener listener){
		scriptListener = listener;
	}	

	public void setBookmarkListener(BookmarkListener listener) {
		bookmarkListener = listener;			
	}	

	public void setMediaOverlayListener(MediaOverlayListener listener) {
		mediaOverlayListener  = listener;			
	}	

	public void setVideoListener(VideoListener listener) {
		videoListener  = listener;			
	}	
	
	private void debug (String s){
		if(s==null) return;
		if(Setting.isDebug()){
			Log.w("EPub",s);
		}
	}

	private void beep(int duration){
		
		if(!isVibrationEnabled()){
			return;
		}		
		
		try{
		Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Versions above 10 check hasVibrator before vibrating. Older versions vibrate without
		// that check.
		if( getOSVersion() > 10) {
			if (vibe.hasVibrator()) {
				vibe.vibrate(duration);
			}
		}
		else {
			vibe.vibrate(duration);
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	private void dumpHighlight(Highlight h){
		debug("Highlight "+ h.chapterIndex + ":" + h.startIndex + ":" + h.startOffset + ":" + h.endIndex + ":" + h.endOffset + ":" + h.text);		
	}
	
	boolean ibf = false;
	boolean repaintRequested;
	
	public void debug0(String s) {
		systemMovePageByDelta(100);
		systemMovePageByDelta(-100);	
		
	}
	
	public void debug1(String s) {
	}

	public void debug2(String s) {

	}

	public void debug3(String s) {

	}
	
	public void debug4(String s) {
	}
	
	public void debug5(String s) {
		
	}	
	
	public void markSelection(int color, String memo) {
		markSelectionHighlight(color, memo);
		// The 300 ms wait gives the highlight time to render before the cached page bitmaps are
		// rebuilt around pageIndex and the curl view is resynced.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				bitmapPool.clearAll();
				saveBitmapsAroundPageIndex(pageIndex);
				syncCurlView();
			}
		},300);
	}
	
	public void repaint() {
		repaintAll();
	}	
	
	private void processRepaintRequested(){
	}
	
	public void repaintAll() {
		scv.update();
		bcv.update();
		// The control views update at once. The cached page bitmaps are dropped and rebuilt after
		// 300 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				bitmapPool.clearAll();
				saveBitmapsAroundPageIndex(pageIndex);
				syncCurlView();
			}
		},300); 
		repaintRequested = false;
	}	
	
	public ReflowableView(Context context) {
		super(context);			
		setWillNotDraw(false);
		initialized = false;
		isFirst = true;		
		forceDrawingOnFront = false;
		setDelayTimes();
		makeLayout();
	}
	
	public ReflowableView(Context context, int bkColor) {
		super(context);			
		setWillNotDraw(false);
		initialized = false;
		isFirst = true;		
		// Only this constructor forces drawing on front and uses the given background color.
		forceDrawingOnFront = true;
		backgroundColor = bkColor;
		setDelayTimes();
		makeLayout();
	}

	
	private int startCount = 0;
	int oldOrientation;
	
	boolean isRotationLocked;
}
