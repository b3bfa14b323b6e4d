package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener {

	SkyWebView webView;
	SkyWebView webViewForPaging;
	SkyWebView webViewForSearch;
	SkyControlView scv;
	public CountDownLatch latch;
	public CountDownLatch latchForPaging;
	public CountDownLatch latchForSearch;

	int chapterIndex;
	int pageIndex;
	Book book;
	public int bookCode;

	public HighlightRects highlightRects = new HighlightRects(this);
	HighlightListener highlightListener;
	PageInformation currentPageInformation;
	public boolean isHardware = false;
	boolean isGlobalOffset = false;

	public Highlight currentHighlight;
	int cx;
	int cy;

	boolean isLinkDetected = false;


	int tx;
	int ty;

	public void sendEventsToWebView()
	{

		// The coordinates are copied into finals so the delayed ACTION_UP targets the same point
		// even if cx and cy change within the 4000 ms delay.
		final int x = cx;
		final int y = cy;

		{
			String str = String.format(Locale.US,"cx:%d cy:%d tx:%d ty%d", cx, cy, tx, ty);
		}

		MotionEvent evt = makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
		if (evt != null)
			webView.onTouchEvent(evt);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				MotionEvent evt = makeMotionEvent(x, y, MotionEvent.ACTION_UP);
				if (evt != null)
					webView.onTouchEvent(evt);
			}
		}, 4000);
	}


	public void sendEmptyToWebView(final SkyWebView webView) {

		if (webView == null)
			return;

		if (isHardware == false)
			return;

		// The synthetic touch is only sent for hardware-accelerated views below KitKat; on KitKat
		// and later nothing is dispatched.
		if (getOSVersion() >= Build.VERSION_CODES.KITKAT)
			return;

		final int x = 10;
		final int y = 10;

		MotionEvent evt = makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
		if (evt != null)
			webView.onTouchEvent(evt);

		final int dt = 200;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The up event lands at (60,60) while the down was at (10,10), 200 ms apart.
				MotionEvent evt = makeMotionEvent(60, 60, MotionEvent.ACTION_UP);
				if (evt != null)
					webView.onTouchEvent(evt);
			}
		}, dt);
	}




	String urlDecode(String str)
	{
		String ret;
		try{
			ret = URLDecoder.decode(str,"UTF-8");
		}catch (Exception e)
		{
			ret = null;
		}
		return ret;
	}

	String urlEncode(String str)
	{
		String ret;
		try{
			ret = URLEncoder.encode(str,"UTF-8");
		}catch (Exception e)
		{
			ret = null;
		}
		return ret;
	}

	String tempUrl = null;
	ProgressDialog progressDialog;

	final class GeneralWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The checks use contains and run in order, so a URL matching several markers takes
			// only the first branch; any URL matching none is treated as a link.
			if (url.contains("systemevent:pagingEnd"))
			{
				processSystemEvent((SkyWebView)view,url);
			}
			else if (url.contains("systemevent:link"))
			{
				if(isLinkDetected)
				{
				}
				else
				{
					// The URL is kept in a field because the runnable reads it 100 ms later; a
					// second link event inside that window overwrites it, so both runs process the
					// later URL.
					tempUrl = url;

					new Handler().postDelayed(new Runnable(){
						public void run() {
							useHardware();
							processSystemLink(tempUrl);
						}
					}, 100);
				}
			}
			else if (url.contains("msg:"))
			{
				debug(url);
			}
			else if (url.contains("systemevent:scroll"))
			{
				processSystemScroll(url);
			}
			else if (url.contains("systemevent:click"))
			{
				processSystemClick(url);
			}
			else
				processSystemLink(url);

			// Every URL is consumed here, so the WebView itself never navigates away from the
			// loaded chapter.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

		}


		@Override
		public void onPageFinished(WebView view, String url) {

			// Loads of fixZoomRate pages and about:blank skip script installation and
			// post-processing.
			if(url.contains("fixZoomRate") || url.contains("about:blank"))
			{}
			else{
				installScript((SkyWebView)view);
				postProcess((SkyWebView)view);
			}
		}


		@Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		  showToast("Error " + description);
		 }
	}


	final class GeneralWebViewClientForPaging extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webViewForPaging.requestFocus();
			if(url.contains("systemevent"))
				processSystemEventForPaging(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			postProcessForPaging();
		}
	}


	final class GeneralWebViewClientForSearch extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webViewForSearch.requestFocus();
			if(url.contains("systemevent"))
				processSystemEventForSearch(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			postProcessForSearch(url);
		}
	}

	final class GeneralJavaScriptInterface {
		String res = new String();
		boolean isValueSet = false;

		// Evaluates the command in the page and hands its result, as a string, back to setResult.
		public void execute(String cmd) {
			res = "";
			// A fresh latch is created per call, so a caller waiting on the previous latch is
			// never released by a later result; only one execute may be outstanding at a time.
			latch = new CountDownLatch(1);
			isValueSet = false;

			// The command is wrapped in a try/catch and suffixed with +"" so setResult always
			// receives a string; a script error yields "" rather than leaving the latch
			// unreleased.
			String js = "javascript:window." + this.getInterfaceName()
					+ ".setResult((function(){"
					+ "try{return " + cmd + "+\"\";}"
					+ "catch(js_eval_err){return '';}" + "})());";

			webView.loadUrl(js);
		}

		public void setResult(String result) {
			res = result;
			// A script that evaluates to undefined is reported as an empty string, so callers
			// treat "no value" and "empty" alike.
			if (res.equals("undefined"))
				res = "";
			isValueSet = true;
			latch.countDown();
		}

		public void dummy(String str)
		{
			setResult(str);
		}

		public String getInterfaceName()
		{
			return "GJI";
		}

	}




	final class GeneralJavaScriptInterfaceForPaging {
		String res = new String();
		boolean isValueSet = false;
		public void execute(String cmd) {
			res = "";
			latchForPaging = new CountDownLatch(1);
			isValueSet = false;
			// Unlike the main interface, the command is not wrapped in try/catch; a script error
			// here never calls setResult and latchForPaging is never counted down.
			String js = "javascript:" + this.getInterfaceName() + ".setResult(" + cmd + ")";
			webViewForPaging.loadUrl(js);
		}

		public void setResult(String result) {
			res = result;
			if (res.equals("undefined"))
				res = "";
			isValueSet = true;
			latchForPaging.countDown();
		}

		public void dummy(String str)
		{
			setResult(str);
		}

		public String getInterfaceName()
		{
			return "GJI";
		}
	}

	final class GeneralJavaScriptInterfaceForSearch {
		String res = new String();
		boolean isValueSet = false;
		public void execute(String cmd) {
			res = "";
			latchForSearch = new CountDownLatch(1);
			isValueSet = false;
			// As with paging, a failing command leaves latchForSearch waiting, so callers must
			// bound their wait.
			String js = "javascript:" + this.getInterfaceName() + ".setResult(" + cmd + ")";
			webViewForSearch.loadUrl(js);
		}

		public void setResult(String result) {
			res = result;
			if (res.equals("undefined"))
				res = "";
			isValueSet = true;
			latchForSearch.countDown();
		}

		public void dummy(String str)
		{
			setResult(str);
		}

		public String getInterfaceName()
		{
			return "GJI";
		}
	}




	private void movePage(SkyWebView wv,int pi) {
		String sc = String.format(Locale.US,"movePage(%d);", pi);
		executeScriptWithoutResult(wv,sc);
	}

	private void hideFootnote()
	{
		String sc = "hideFootnote();";
		executeScriptWithoutResult(webView,sc);

	}

	private String colorToHexString(int color) {

		// Alpha is masked off and the rest padded to six digits, e.g. 0xFF00A0FF becomes "00a0ff".
		color = 0x00ffffff & color;
		String hexColor = String.format(Locale.US,"%06x", color);

		return hexColor;
	}

	private int getAnchorIndex(PageInformation pi)
	{
		if(currentPageInformation != null)
		{
			int si = pi.startIndex;
			int ei = pi.endIndex;
			// The anchor is the midpoint of the page's index range, e.g. start 40 and end 60 give
			// 50; a result of 0 or below is reported as -1. Note the guard tests
			// currentPageInformation, not the argument.
			int ai = (ei - si) / 2;
			ai += si;
			if (ai <= 0)
				return -1;
			else
				return ai;
		}
		return -1;
	}

	private int getUniqueIndex(int x,int y) {
		String script = String.format(Locale.US,"getUniqueIndex(%d,%d)",x,y);
		String res = executeScript(script);
		if (res.isEmpty())
			return -1;
		else
			return toInt(res);
	}

	private int getNodeOffset(int x,int y) {
		String script = String.format(Locale.US,"getNodeOffset(%d,%d)",x,y);
		String res = executeScript(script);

		if (res.isEmpty())
			return -1;
		else
			return toInt(res);
	}

	private int getPageIndexByHighlight(Highlight highlight){


		String script = String.format(Locale.US,"getPageIndexFromHighlight(%d,%d,%d,%d)",highlight.startIndex,highlight.startOffset,highlight.endIndex,highlight.endOffset);
		String res = executeScript(script);

		if(res.isEmpty())
			return -1;
		{
			if(!res.equals("NaN"))
			{
				int pi = toInt(res);
				return pi;
			}
		}

		return -1;
	}


	private int getPageIndexByHighlight2(Highlight highlight)
	{
		// A stored page index above zero is trusted as is; page 0 falls through to the lookup,
		// which ends at the first page when nothing matches.
		if(highlight.pageIndex>0)
			return highlight.pageIndex;

		if (highlightRects == null || highlightRects.getSize() == 0)
			return getFirstPageIndex();

		for (int i = 0; i < highlightRects.getSize(); i++) {
			HighlightRect hr = highlightRects.getHighlightRect(i);
			if (hr.highlight.chapterIndex == highlight.chapterIndex)
			{
				if(
						(hr.highlight.startIndex == highlight.startIndex) &&
								(hr.highlight.endIndex == highlight.endIndex) &&
								(hr.highlight.startOffset == highlight.startOffset) &&
								(hr.highlight.endOffset == highlight.endOffset))
				{
					int pi = hr.pageIndex;
					return pi;
				}
			}
		}

		return getFirstPageIndex();
	}


	private int getPageIndexByUniqueIndex(int ui){

		// An unknown unique index (-1) maps to page 0 without asking the page.
		if(ui==-1)return 0;
		String script = String.format(Locale.US,"getPageIndexFromUniqueIndex(%d)", ui );

		String res = executeScript(script);
		if(res.isEmpty())
			return -1;
		{
			if(!res.equals("NaN"))
			{
				int pi = toInt(res);
				return pi;
			}
		}

		return -1;

	}

	private boolean isSelectReversed() {

		// The selection is saved before the query so the script compares the current selection's
		// endpoints.
		saveSelection();
		String res = executeScript("isSelectReversed();");

		if ("true".equals(res)) return true;
		else return false;
	}

	public int getStartIndexInPage()
	{
		String script = String.format(Locale.US,"getStartIndexInPage()" );
		String res = "";

		int count = 0;
		int limit = 3;
		// The query is tried up to three times with a 30 ms bound each, because an empty or null
		// result may just mean the page has not answered yet; -1 is returned if all three fail.
		while(count<limit) {

			res = executeScript(script,30);
			count++;
			if (res == null) continue;
			else if(res.isEmpty()) continue;
			else break;
		}

		if ((res == null)||(res.isEmpty()))
			return -1;
		else
			return toInt(res);
	}

	public int getEndIndexInPage()
	{
		String script = String.format(Locale.US,"getEndIndexInPage()" );
		String res = "";

		int count = 0;
		int limit = 3;
		while(count<limit) {

			res = executeScript(script,30);
			count++;
			if (res == null) continue;
			else if(res.isEmpty()) continue;
			else break;
		}

		if ((res == null)||(res.isEmpty()))
			return -1;
		else
			return toInt(res);
	}

	private int getTopFromHighlight(Highlight hl) {
		for (int i = 0; i < highlightRects.getSize(); i++) {
			HighlightRect hr = highlightRects.getHighlightRect(i);
			if(hr.highlight!=null)
				if(hr.highlight.equals(hl))
				{
					return (int) hr.top;
				}
		}
		return -1;
	}

	private int getLeftFromHighlight(Highlight hl) {
		for (int i = 0; i < highlightRects.getSize(); i++) {
			HighlightRect hr = highlightRects.getHighlightRect(i);
			if(hr.highlight!=null)
				if(hr.highlight.equals(hl))
				{
					return (int) hr.left;
				}
		}
		return -1;
	}

	private int getStartIndex() {
		String script = "getStartIndex()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else if (res != null && !res.isEmpty())
			return toInt(res);
		else
			return -1;
	}

	private int getEndIndex() {
		String script = "getEndIndex()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else if (res != null && !res.isEmpty())
			return toInt(res);
		else
			return -1;
	}

	private int getStartOffset() {
		String script = "getStartOffset()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else if (res != null && !res.isEmpty())
			return toInt(res);
		else
			return -1;
	}

	private int getEndOffset() {
		String script = "getEndOffset()";
		String res = executeScript(script);
		if(res == null || res.isEmpty())
			return -1;
		else if (res.equals("undefined") || res.equals("NaN"))
			return -1;
		else
			return toInt(res);
	}

	public String getNodeTextByUniqueIndex(int uniqueIndex) {
		String script = String.format(Locale.US,"getNodeTextByUniqueIndex(%d)", uniqueIndex);
		String res = executeScript(script);
		return res;

	}

	private String getNodeClassNameByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getNodeClassNameByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return res;
	}

	public String getNodeNameByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getNodeNameByUniqueIndex(%d);",index);
		String res = executeScript(script);

		return res;
	}

	private String getElementDescriptionByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getElementDescriptionByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return res;
	}

	private String getElementTextByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getElementTextByUniqueIndex(%d)",index);
		String res = executeScript(script);
		return res;
	}

	private int getElementTextLengthByUniqueIndex(int index) {
		String script = String.format(Locale.US,"getElementTextLengthByUniqueIndex(%d)",index);
		String res = executeScript(script);
		// The result is passed to toInt without the empty or NaN checks the other getters use.
		return toInt(res);
	}



	private void saveSelection() {
		String script = "saveSelectionByUniqueIndexes();";
		executeScriptWithoutResult(webView,script);

	}

	private void setContentEditable() {
		String script = "setContentEditable()";
		executeScriptWithoutResult(webView,script);
	}

	private void setContentUneditable() {
		String script = "setContentUneditable()";
		executeScriptWithoutResult(webView,script);
	}

	void changeElementColor(String color,String id)
	{
		String script = String.format(Locale.US,"changeElementColorById('%s','%s');",id,color);
		executeScriptWithoutResult(webView,script);
	}

	void restoreElementColor()
	{
		String script = "restoreElementColor();";
		executeScriptWithoutResult(webView,script);
	}

	private void highlightSelection2(int ci) {

		int si = getStartIndex();
		int so = getStartOffset();

		int ei = getEndIndex();
		int eo = getEndOffset();

		// A selection across several elements is split: the tail of the first element, each whole
		// element between, then the head of the last, each highlighted separately.
		if (si != ei) {
			int length = getElementTextLengthByUniqueIndex(si);
			createSelection(si, so, si, length);
			highlightSelection(ci);

			for (int i = si + 1; i < ei; i++) {

				length = getElementTextLengthByUniqueIndex(i);
				createSelection(i, 0, i, length);

				highlightSelection(ci);
			}
			// The last segment starts at offset 0 and ends at the stored end offset.
			createSelection(ei, 0, ei, eo);
			highlightSelection(ci);
		} else {
			highlightSelection(ci);
		}

	}

	private void applyHighlightStyle() {
		String script = "applyHighlightStyle()";
		executeScriptWithoutResult(webView,script);
	}

	private String getSelectedText1() {
		String script = "getSelectedText()";
		String res = executeScript(script);
		return res;
	}



	private String getRangeText(int startIndex,int startOffset,int endIndex,int endOffset) {
		String script = String.format(Locale.US,"getTextByUniqueIndexes(%d,%d,%d,%d)", startIndex,startOffset,endIndex,endOffset);
		String res = executeScript(script);
		return res;
	}


	private String getPageDescription() {

		String script = "getPageDescription()";
		String res = executeScript(script,50);
		return res;
	}


	private void createSelection(int startIndex, int startOffset, int endIndex, int endOffset) {

		String script = String.format(Locale.US,"createSelectionByUniqueIndexes(%d,%d,%d,%d)", startIndex,startOffset,endIndex,endOffset);
		executeScriptWithoutResult(webView,script);
	}

	public String getNodeName(int x, int y) {
		//nodeName is IMG,P Text ...
		//tagName is IMG, P etc.
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).nodeName",x,y);
		String res = executeScript(script,200);
		return res;
	}

	public String getNodeName2(int x, int y) {
		//nodeName is IMG,P Text ...
		//tagName is IMG, P etc.
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).tagName",x,y);
		String res = executeScript(script,200);
		return res;
	}


	public String getParentNodeName(int x,int y)
	{
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).parentNode.nodeName",x,y);
		String res = executeScript(script,20);
		return res;
	}

	public String getNodeText(int x, int y) {
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).textContent",  x,y);
		String res = executeScript(script,20);

		return res;

	}

	public String getNodeSource(int x, int y) {
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).src",  x,y);
		String res = executeScript(script,500);
		return res;
	}

	public String getMediaSource(int x, int y) {
		String script = String.format(Locale.US,"document.elementFromPoint(%d,%d).getElementsByTagName('source')[0].src",  x,y);
		String res = executeScript(script,500);
		return res;
	}


	public String getNodeHRef(int x, int y) {

		String script = String.format(Locale.US,"getNodeHRef(%d,%d)",  x,y);
		String res = executeScript(script,20);

		return res;

	}


	private void applyHighlight(Highlight hl) {

		int ci = hl.color;
		int si = hl.startIndex;
		int ei = hl.endIndex;
		int so = hl.startOffset;
		int eo = hl.endOffset;

		// A highlight spanning several elements is applied element by element.
		if (si != ei) {
			int length = getElementTextLengthByUniqueIndex(si);
			createSelection(si, so, si, length);
			highlightSelection(ci);

			for (int i = si + 1; i < ei; i++) {

				length = getElementTextLengthByUniqueIndex(i);
				createSelection(i, 0, i, length);

				highlightSelection(ci);
			}
			createSelection(ei, 0, ei, eo);
			highlightSelection(ci);
		} else {
			createSelection(si, so, ei, eo);
			highlightSelection(ci);
		}

	}

	private void applyHighlights() {

		if (highlightListener == null)
			return;

		Highlights highlights = highlightListener.getHighlightsForChapter(chapterIndex);
		// An empty list returns before the content is ever made editable.
		if (highlights.getSize() == 0)
			return;

		// The content is made editable only while highlights are applied and must be made
		// uneditable afterwards; the selection is then cleared and the style applied last.
		setContentEditable();

		for (int i = 0; i < highlights.getSize(); i++) {
			Highlight hl = highlights.getHighlight(i);
			applyHighlight(hl);

		}
		setContentUneditable();	//VERY IMPORTANT

		deselect();

		applyHighlightStyle();
	}

	private void processHighlightInserted(int color, String note) {

		if(highlightListener == null)
			return;

		String st = currentHighlight.text;
		if (st == null || st == "" || st.length() == 0)
			return;

		int si = scv.getFirstCaret().index;
		int so = scv.getFirstCaret().offset;

		int ei = scv.getSecondCaret().index;
		int eo = scv.getSecondCaret().offset;

		int soc = scv.getFirstCaret().offsetInChapter;
		int eoc = scv.getSecondCaret().offsetInChapter;

		Highlight hl = currentHighlight;

		hl.color = color;

		// Positions are fractions: e.g. page 3 of 10 in chapter 2 of a 5-chapter spine gives 0.3
		// in the chapter and (2 + 0.3) / 5 = 0.46 in the book.
		hl.pagePositionInChapter = (double)pageIndex/getNumberOfPages();
		double pinbook = (double)chapterIndex +(double)pageIndex/getNumberOfPages();
		pinbook = pinbook / book.spine.size();
		hl.pagePositionInBook = pinbook;

		// A note is attached only when text was given; otherwise the highlight's note fields are
		// left as they were.
		if (note == null || note.length() == 0) {
		} else {
			hl.isNote = true;
			hl.note = note;
		}

		// With global offsets the element indexes are zeroed and the offsets taken relative to the
		// whole chapter.
		if(isGlobalOffset)
		{
			hl.startIndex 	= 0;
			hl.endIndex 		= 0;
			hl.startOffset 	= soc;
			hl.endOffset 		= eoc;
		}

		insertHighlight(hl);
	}



	private Highlight getHighlighFromSelection()
	{

		String st = getSelectedText();
		// Nothing is built when there is no selected text, so callers must handle null.
		if (st == null || st == "" || st.length() == 0)
			return null;

		int si = scv.getFirstCaret().index;
		int so = scv.getFirstCaret().offset;
		int ei = scv.getSecondCaret().index;
		int eo = scv.getSecondCaret().offset;

		Highlight hl = new Highlight();
		hl.bookCode = bookCode;
		hl.chapterIndex = chapterIndex;
		hl.startIndex = si;
		hl.endIndex = ei;
		hl.startOffset = so;
		hl.endOffset = eo;

		// The stored text comes from getSelectedText2 after refineText, not from the text tested
		// above.
		hl.text = refineText(getSelectedText2());

		return hl;
	}


	private String getText(int si,int so, int ei,int eo){

		return "NOTENP";
	}


}
