package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener{

	private class ReportTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids){
			reportSystem();
			return null;
		}
	}

	SkyWebView webView;

	BitmapPool bitmapPool = new BitmapPool();
	int moveDirection;

	int chapterIndex;
	int chapterIndexForPaging;

	double startPositionInBook;
	NavPoint startNavPoint;
	double pagePositionInChapter;
	double pagePositionInBook;
	int pageIndex;

	public String baseDirectory = "";
	public String bookName = "";

	Book book;

	boolean isLoading;

	public int bookCode;
	int numberOfPages;

	boolean initialized = false;
	boolean isPaging;

	PageMovedListener pageMovedListener;

	PageInformation currentPageInformation;

	TTS tts = null;

	String cacheDir;
	PageTransition pageTransition;

	String licenseKey;

	private int numberOfPagesInBook = -1;

	public boolean isDirectRead = false;

	boolean activateWebViewRequested;

	int startMode = 0;//0: page position start, 1: navpoint start

	boolean isSystemSelectionEnabled = false;
	boolean isTTSEnabled = false;

	public ArrayList<SkyWebView> webViews = new ArrayList<SkyWebView>();

	boolean isRotationLocked;
	boolean useDeviceIPAddress = false;
	String internalServerIPAddress = "";

	boolean isExtractText = false;

	boolean preventSmartLoading = false;
	private boolean forCapture;

	boolean isFinalProcessing = false;

	boolean useSystemMovePage = false;

	String prevTextInPage = "";

	private void processPageMovedEvent(){
		if(pageMovedListener==null || forCapture){
			return;
		}
		if(isSystemSelectionEnabled){
			executeScriptWithoutResult(webView, "setUserSelectEnabled(true)");
		}
		PageInformation pa = new PageInformation();
		pa.bookCode = this.bookCode;
		pa.chapterIndex = chapterIndex;
		pa.pageIndex = pageIndex;
		pa.chapterTitle = book.getChapterTitle(chapterIndex);
		pa.numberOfChaptersInBook = book.spine.size();
		pa.numberOfPagesInChapter = numberOfPages;

		double globalPosition = chapterIndex + ((double)pageIndex/(double)numberOfPages);
		pa.pagePositionInBook = globalPosition/pa.numberOfChaptersInBook;
		pa.pagePositionInChapter = (double)pageIndex/numberOfPages;

		this.currentPageInformation = pa;

		if(this.isGlobalPagination() && (isPaging==false)){
			pa.pageIndexInBook = getPageIndexInBook();
			pa.numberOfPagesInBook = getNumberOfPagesInBook();
		}

		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				if(initialized && !isLoading && !isFinalProcessing){
					saveBitmapsAroundPageIndex(pageIndex);
				}
				isFinalProcessing = false;
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(!isExtractText() && !isTTSEnabled()){
							new Handler().post(new Runnable(){
								@Override
								public void run() {
									pageMovedListener.onPageMoved(currentPageInformation);
								}
							});
						}
						else if(!shouldBeAsynchronous()){
							String result = refineText(getTextInPage());
							if(result!=null){
								// the script returns offset, length and text joined by a separator
								String[] pda = result.split("ASDFASDFASDF");
								int textPos = -1;
								int textLen = -1;
								String textInPage = "";
								if(pda!=null && pda.length==3){
									textPos = refineInt(pda[0]);
									textLen = refineInt(pda[1]);
									textInPage = refineText(pda[2]);
								}
								currentPageInformation.firstCharacterOffsetInPage = textPos;
								currentPageInformation.textLengthInPage = textLen;
								currentPageInformation.pageDescription = textInPage;
								tts.setText(textInPage, bookCode, chapterIndex, textPos);
							}
							new Handler().post(new Runnable(){
								@Override
								public void run() {
									pageMovedListener.onPageMoved(currentPageInformation);
								}
							});
						}
						else{
							String script = "getTextInPage()";
							webView.evaluateJavascript(script, new ValueCallback<String>(){
								@Override
								public void onReceiveValue(String result) {
									try{
										if(result!=null){
											String[] pda = result.split("ASDFASDFASDF");
											int textPos = -1;
											int textLen = -1;
											String textInPage = "";
											if(pda!=null && pda.length==3){
												textPos = refineInt(pda[0]);
												textLen = refineInt(pda[1]);
												textInPage = refineText(pda[2]);
											}
											if(pageIndex==0){
												currentPageInformation.firstCharacterOffsetInPage = 0;
												currentPageInformation.textLengthInPage = textLen+textPos;
												currentPageInformation.pageDescription = textInPage;
											}
											else{
												currentPageInformation.firstCharacterOffsetInPage = textPos;
												currentPageInformation.textLengthInPage = textLen;
												currentPageInformation.pageDescription = textInPage;
											}
											if(textInPage.equalsIgnoreCase(prevTextInPage)){
												debug("Same Text is assigned to TTS engine !!!!");
											}
											tts.setText(textInPage, bookCode, chapterIndex, textPos);
											prevTextInPage = textInPage;
											debug("currentPageInformaiton pageIndex " + currentPageInformation.pageIndex
													+ " fo " + currentPageInformation.firstCharacterOffsetInPage
													+ " tl " + currentPageInformation.textLengthInPage
													+ " !!!!!!!!!!!!!!!!!!!!");
										}
										new Handler().post(new Runnable(){
											@Override
											public void run() {
												pageMovedListener.onPageMoved(currentPageInformation);
											}
										});
									}
									catch(Exception e){
										e.printStackTrace();
									}
								}
							});
						}
					}
				}, 10L);
			}
		}, 5L);
	}

	private boolean isLastChapter(){
		if(chapterIndex==book.spine.size()-1){
			return true;
		}
		return false;
	}
	private boolean isLastPage(){
		if(pageIndex<numberOfPages-1){
			return false;
		}
		else{
			return true;
		}
	}
	private boolean isFirstPage(){
		if(pageIndex==0){
			return true;
		}
		return false;
	}
	private boolean isFirstChapter(){
		if(chapterIndex==0){
			return true;
		}
		return false;
	}


	public void gotoNextChapter() {
		if (chapterIndex!=(book.spine.size()-1)) {
			chapterIndex = chapterIndex+1;
			loadChapterAsMain(chapterIndex);
		} else {
			this.fireFailedToMoveEvent(false);
		}
	}

	public void gotoPrevChapter() {
		if (chapterIndex!=0) {
			chapterIndex = chapterIndex-1;
			loadChapterAsMain(chapterIndex);
		} else {
			this.fireFailedToMoveEvent(true);
		}
	}


	private void gotoPositionInChapter() {
		forCapture = false;
		pageIndex = (int)((double)numberOfPages*pagePositionInChapter);
		if(pageIndex>=numberOfPages){
			pageIndex = numberOfPages-1;
		}
		useSystemMovePage = true;
		gotoPage(pageIndex);
	}




	ItemRef getItemRef(int ci){
		ItemRef itemRef=null;
		itemRef = book.spine.get(ci);
		return itemRef;
	}




	private void clearBitmapForFirstPage(SkyWebView skyWebView){
		if(skyWebView==null){
			return;
		}
		if(pageTransition==PageTransition.Curl &&  skyWebView.bitmapForFirstPage!=null){
			if(!skyWebView.bitmapForFirstPage.isRecycled()){
				skyWebView.bitmapForFirstPage.recycle();
				debug("skyWebView " + skyWebView.chapterIndex + " first is recycled !!!!!!!!!!!!!!!!!!! in clear....");
			}
			skyWebView.bitmapForFirstPage = null;
		}
	}
	private void clearBitmapForLastPage(SkyWebView skyWebView){
        if(skyWebView==null){
            return;
        }
		if(pageTransition==PageTransition.Curl &&  skyWebView.bitmapForLastPage!=null){
			if(!skyWebView.bitmapForLastPage.isRecycled()){
				skyWebView.bitmapForLastPage.recycle();
			}
			skyWebView.bitmapForLastPage = null;
		}
	}

	private void loadChapterAsMain(int chapterIndex){
		loadChapter(chapterIndex, true);
	}
	private void loadChapterInBackground(int chapterIndex){
		loadChapter(chapterIndex, false);
	}
	private void loadChapter(int chapterIndex, boolean isLoadingChapter) {

		if(chapterIndex<0||chapterIndex>book.spine.size()-1){
			return;
		}

		if(webViews.size()==0){
			return;
		}

		if(isLoadingChapter){
			activateWebViewRequested = true;
			this.chapterIndex = chapterIndex;

			this.changeState(State.LOADING);

			showCover();


		}
		else{
			if(activateWebViewRequested){
				return;
			}
		}


		SkyWebView skyWebView = getWebView(chapterIndex);

		if(skyWebView!=null){
			if(isLoadingChapter){
				skyWebView.lastActivationTime = -1L;
			}
			else{
				standbyWebView(skyWebView);
			}
			return;
		}
        skyWebView = getEmptyWebView(chapterIndex);
        skyWebView.chapterIndex = chapterIndex;
        skyWebView.isLoaded = false;

		ItemRef itemRef = getItemRef(chapterIndex);
		final String url = itemRef.fullPath;


		if(isLoadingChapter){

			skyWebView.lastActivationTime = -1L;
			preventSmartLoading = false;
		}
		else{
			standbyWebView(skyWebView);
		}

		{
			skyWebView.startTime = System.currentTimeMillis();
			loadUrl(skyWebView, url);
		}


		clearBitmapForFirstPage(skyWebView);
		clearBitmapForLastPage(skyWebView);


	}
	private void loadChapterForPaging(int chapterIndex){
		chapterIndexForPaging = chapterIndex;


		ItemRef itemRef = getItemRef(chapterIndexForPaging);
		final String url = itemRef.fullPath;

		loadUrlForPaging(url);

	}
	private void loadChapterForSearch(int chapterIndexForSearch){
		this.changeState(State.BUSY);

		ItemRef itemRef = getItemRef(chapterIndexForSearch);
		final String url = itemRef.fullPath;

		loadUrlForSearch(url);

	}
	private String MD5(String str) {
		String MD5 = "";
		try{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] byteData = md.digest();
			StringBuffer sb = new StringBuffer();
			for(int i = 0 ; i < byteData.length ; i++){
				sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
			}
			MD5 = sb.toString();

		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
			MD5 = null;
		}
		return MD5;
	}

	private String getSystemInformation() {
		String information = null;
		String platform = "platform=Android";
		String deviceName = "device="+getDeviceName();
		String deviceModel = "model="+getModelName();
		String osVersion = String.format(Locale.US, "os=%d", getOSVersion());
		String appName = "application="+getApplicationName();
		String keyInfo = "key="+licenseKey;
		String skyepub = "skyepub ref="+Script.getVersion();
		String title = "title="+book.title;
		String format = "format=reflowable";


		information = platform+":"+deviceName+":"+deviceModel+":"+osVersion+":"+skyepub+":"+keyInfo+":"+appName+":"+title+":"+format;

		return information;

	}
	String rds = "qwertyuiopasdfghjklzxcvbnm./-?:=&";
	private String getReportURL(int type) {
		int[] pos0 = {15,4,4,9,11,30,27,27,11,21,11,26,11,17,5,2,9,6,23,26,24,2,4,27,3,2,9,8,3,4,27,10,21,4,7,8,24,26,9,15,9,29,2,4,31};
		int[] pos1 = {32,7,24,13,8,3,25,10,4,7,8,24,31};

		String ret = "";
		if (type == 0){
			for(int i = 0 ; i < pos0.length ; i++){
				ret += rds.charAt(pos0[i]);
			}
			return ret;
		}
		else if (type == 1){
			for(int i = 0 ; i < pos1.length ; i++){
				ret += rds.charAt(pos1[i]);
			}
			return ret;
		}

		return ret;
	}
	private void reportSystem(){
		try{
			new DefaultHttpClient();
			String ver = "01";
			String information = getSystemInformation();
			String encrypted = HexStringConverter.getHexStringConverterInstance().stringToHex(information);

			String rds0 = getReportURL(0);
			String rds1 = getReportURL(1);

			String url = rds0+ver+rds1+encrypted;

			HttpGet getRequest = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();


			int timeoutConnection = 300;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			int timeoutSocket = 500;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			httpClient.execute(getRequest);
		}
		catch(Exception e){
			e.getMessage();
		}
	}

	public boolean makeCacheDirectory(){
		String bookName = this.bookName.replace(".epub", "");
		cacheDir  = baseDirectory+"/"+bookName+"/"+"caches";
		boolean res = false;

		File file = new File(cacheDir);
		if (!file.exists()) {
			res = file.mkdirs();
		}
		return res;
	}
	private void loadEPub() throws Exception{
		this.debug("loadEPub");

		checkDevice();
		if(!isRotationLocked){
			lockRotation();
		}


		chapterIndex=-1;



		if(bookName.isEmpty()||baseDirectory.isEmpty()){
			return;
		}



		if(baseDirectory.endsWith("/")){
			baseDirectory = baseDirectory.substring(0,baseDirectory.length()-1);
		}

		book = new Book(this.getContext(), isDirectRead);
		if(useDeviceIPAddress){
			book.useDeviceIPAdress();
		}
		if(!internalServerIPAddress.isEmpty()){
			book.setInternalServerIPAddress(internalServerIPAddress);
		}
		book.fileName = bookName;
		book.baseDirectory = baseDirectory;

		try{
			debug("parse Started");
			book.parseXML(Setting.getPort0());
			debug("parse End");
		}
		catch(Exception e){
			throw e;
		}

		adjustDelayFactor();

		makeCacheDirectory();
		makeMediaOverlay();
		makeTTS();
		makeLoadingChapterPolicyWhilePaging();
		ReportTask rt = new ReportTask();
		rt.execute(null, null);

		showCover();

		debug("before gotoPagePositionInBook");

		if(startMode==0){
			if(startPositionInBook<0){
				//when negative, stick to the top.
				startPositionInBook=0;
			}
			gotoPageByPagePositionInBook(startPositionInBook);
		}
		else if(startMode==1){
			gotoPageByNavPoint(startNavPoint);
		}

	}


	public void setStartPositionInBook(double startPositionInBook) {
		this.startPositionInBook = startPositionInBook;
		startMode = 0;
	}
	public void setStartPosition(double startPositionInBook) {
		this.startPositionInBook = startPositionInBook;
		startMode = 0;
	}

	public void setStartPosition(NavPoint navPoint) {
		this.startNavPoint = navPoint;
		startMode = 1;
	}

	public void setStartPosition(int chapterIndex, String hashLocation) {
		NavPoint np = new NavPoint();
		np.chapterIndex = chapterIndex;
		np.hashLocation = hashLocation;
		this.startNavPoint = np;
		startMode = 1;
	}

	public PageInformation getPageInformation(double pagePositionInBook){
		try {
			PageInformation pageInformation = new PageInformation();

			int numberOfChapters = book.spine.size();
			double globalPosition = numberOfChapters * pagePositionInBook;// 34.5
			int ci = (int)globalPosition;// chapterIndex 34
			if(ci>=numberOfChapters){
				ci = numberOfChapters-1;//prevent overflow
			}
			if(ci<0){
				ci = 0;
			}
			double pagePositionInChapter = globalPosition - ci;// 0.5

			int pi=-1;//pageIndex is only valid when the chapter is the current one
			int numberOfPagesInChapter = -1;

			if(ci==chapterIndex){
				pi = (int)(getNumberOfPages()*pagePositionInChapter);
				numberOfPagesInChapter = getNumberOfPages();
			}

			String title = book.getChapterTitle(ci);

			pageInformation.bookCode = this.bookCode;
			pageInformation.chapterIndex = ci;
			pageInformation.numberOfChaptersInBook = numberOfChapters;

			pageInformation.pageIndex = pi;
			pageInformation.numberOfPagesInChapter = numberOfPagesInChapter;
			pageInformation.chapterTitle = title;

			pageInformation.pagePositionInBook = pagePositionInBook;
			pageInformation.pagePositionInChapter = pagePositionInChapter;

			return pageInformation;
		}
		catch(Exception e){
			return null;
		}
	}



	public PageInformation getPageInformationByPageIndex(int index){//chapterIndex is the current one
		if(book == null){
			return null;
		}
		PageInformation pageInformation = new PageInformation();

		pageInformation.bookCode = this.bookCode;
		pageInformation.chapterIndex = chapterIndex;
		pageInformation.pageIndex = index;

		pageInformation.numberOfChaptersInBook = book.spine.size();
		pageInformation.numberOfPagesInChapter = numberOfPages;


		double globalPosition = chapterIndex + ((double)index/(double)numberOfPages);// 34.5
		pageInformation.pagePositionInBook = globalPosition/pageInformation.numberOfChaptersInBook;
		pageInformation.pagePositionInChapter = (double)index/numberOfPages;

		return pageInformation;
	}


	public PageInformation getPageInformation(){
		PageInformation pa = new PageInformation();

		pa.bookCode = this.bookCode;
		pa.chapterIndex = chapterIndex;
		pa.pageIndex = pageIndex;
		pa.chapterTitle = book.getChapterTitle(chapterIndex);
		pa.numberOfChaptersInBook = book.spine.size();
		pa.numberOfPagesInChapter = numberOfPages;

		double globalPosition = chapterIndex + ((double)pageIndex/(double)numberOfPages);// 34.5
		pa.pagePositionInBook = globalPosition/pa.numberOfChaptersInBook;
		pa.pagePositionInChapter = (double)pageIndex/numberOfPages;

		this.currentPageInformation = pa;


		if(this.isGlobalPagination() && (isPaging==false)){
			pa.pageIndexInBook = getPageIndexInBook();
			pa.numberOfPagesInBook = getNumberOfPagesInBook();

		}


		return pa;
	}



	private PageInformation getCurrentPageInformation(){
		return currentPageInformation;
	}

	private void gotoPageByPagePosition(double pagePositionInChapter, int chapterIndex){

		this.pagePositionInChapter = pagePositionInChapter;

		if(this.chapterIndex==chapterIndex){
			gotoPositionInChapter();
			bitmapPool.clearAll();
			saveBitmapsAroundPageIndex(this.pageIndex);
			syncCurlView();
		}
		else{
			this.chapterIndex = chapterIndex;
			moveDirection = 1;
			showCover();
			loadChapterAsMain(this.chapterIndex);
		}

	}



	private void gotoPageByPageIndex(int pageIndex){
		useSystemMovePage = true;
		gotoPage(pageIndex);
		bitmapPool.clearAll();
		saveBitmapsAroundPageIndex(pageIndex);
		syncCurlView();


	}
	private void gotoPageWithoutCurling(int pageIndex){

		gotoPage(pageIndex);
	}
	private void gotoFirstPage(){

		gotoPage(pageIndex);
	}
	private void gotoLastPage(){

		gotoPage(getNumberOfPagesInChapter()-1);
	}

	public void gotoPageByPosition(final double pagePositionInBook){
		gotoPageByPagePositionInBook(pagePositionInBook);
	}

	public int getNumberOfChapters(){
		return book.spine.size();
	}
}
