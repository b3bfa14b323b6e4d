package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler,CurlListener,MediaPlayerListener,GestureDetector.OnGestureListener {
	double horizontalGapRatio=0.15;
	double verticalGapRatio=0.1;
	ImageView backgroundView;
	ImageView contentBackgroundView;
	SkyWebView webView;
	SkyControlView scv;
	SkyControlView bcv;
	View cbv;
	View bbv;
	boolean useDOMForHighlight;
	int moveDirection;
	int chapterIndex;
	double pagePositionInChapter;
	double pagePositionInBook;
	int pageIndex;
	Book book;
	public int bookCode;
	int backgroundColor = defaultBackgroundColor;
	int foregroundColor = defaultForegroundColor;
	int fontSize = 0;
	String fontName = "";
	int lineSpacing = -1;
	boolean initialized = false;
	boolean isPaging;
	public HighlightRects highlightRects=new HighlightRects(this);
	HighlightListener highlightListener;
	public ArrayList<SkyWebView> webViews = new ArrayList<>();
	ImageView contentBackgroundViewForStandby;
	double innerWidth = -1;
	public Highlight currentHighlight;
	public HighlightRects currentHighlightRects;
	private void gotoPageByPagePositionInBook(double pagePositionInBook){
		
		int numberOfChapters = book.spine.size();
		int ci;
		double pagePositionInChapter;
		// A position of 1.0 or more goes to the end of the last chapter rather than one past it.
		if(pagePositionInBook>=1.0){
			ci = numberOfChapters - 1;
			pagePositionInChapter = 1.0;
		}
		else{			
			if(pagePositionInBook<=0){
				pagePositionInBook = 0;
			}
			// A small offset is added before scaling so a position lying on or just below a
			// chapter boundary truncates into the later chapter.
			// getChapterIndexByPagePositionInBook has no such offset, so the two methods can
			// disagree right at a boundary.
			pagePositionInBook += 4.999999987376214e-07;
			// The book position is mapped onto chapters of equal weight. With 10 chapters, 0.37
			// gives about 3.7: chapter 3 at about 0.7 of the way through it.
			double globalPosition = numberOfChapters*pagePositionInBook;
			ci = (int)globalPosition;
			// With the offset added, a position just under 1.0 can reach numberOfChapters, so it
			// is clamped to the last chapter.
			if(ci>=numberOfChapters){
				ci = numberOfChapters - 1;
			}
			if(ci<0){
				ci = 0;
			}
			if(pagePositionInBook<=0){
				pagePositionInBook = 0;
			}
			pagePositionInChapter = globalPosition - ci;
		}
		gotoPageByPagePosition(pagePositionInChapter,ci);
	}
	
	/**
	 * Uses the same equal-weight mapping as gotoPageByPagePositionInBook, but without the offset.
	 * A position of 1.0 or more returns the last chapter index.
	 */
	public int getChapterIndexByPagePositionInBook(double pagePositionInBook){
		int numberOfChapters = book.spine.size();
		int ci;
		double pagePositionInChapter;
		if(pagePositionInBook>=1.0){
			ci = numberOfChapters - 1;
			pagePositionInChapter = 1.0;
		}
		else{			
			if(pagePositionInBook<=0){
				pagePositionInBook = 0;
			}
			double globalPosition = numberOfChapters*pagePositionInBook;
			ci = (int)globalPosition;
		}
		return ci;
	}
	private void changeForegroundColor(SkyWebView skyWebView, int color) {
		foregroundColor = color;
		String script = String.format(Locale.US, "setForegroundColor('%s')", colorToHexString(color));
		executeScriptWithoutResult(skyWebView, script);
	}
	public void changeBackgroundColor(int color) {
		debug("changeBackgroundColor is available only when background image is not set.");
		backgroundColor = color;
		// The alpha is forced to opaque, so a translucent color still hides whatever lies
		// underneath.
		bbv.setBackgroundColor(0xff000000 | backgroundColor);
		cbv.setBackgroundColor(0xff000000 | backgroundColor);
		for (int i = 0; i < webViews.size(); i++) {
			SkyWebView webView = webViews.get(i);
			// The cached page images hold the old color, so they are dropped and drawn again.
			webView.bitmapForFirstPage = null;
			webView.bitmapForLastPage = null;
		}
		scv.markBitmap = null;
		scv.markedBitmap = null;
	}
	public void changeForegroundColor(int color) {
		foregroundColor = color;
		String script;
		for (int i = 0; i < webViews.size(); i++) {
			SkyWebView skyWebView = webViews.get(i);
			// Pages that have not loaded yet receive the color when they load, through the stored
			// foregroundColor.
			if (skyWebView.isLoaded) {
				script = String.format(Locale.US, "setForegroundColor('%s')", colorToHexString(color));
				executeScriptWithoutResult(skyWebView, script);
			}
		}
	}
	public void setHorizontalGapRatio(double hgr) {
		horizontalGapRatio = hgr;
	}
	public void setVerticalGapRatio(double vgr) {
		verticalGapRatio = vgr;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
	public void setFont(String fontName, int fontSize) {
		this.fontName = fontName;
		this.fontSize = fontSize;
	}
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	/**
	 * Font changes are ignored while paging. Before initialization they are only stored and take
	 * effect on the first load.
	 */
	public void changeFontName(String fontName) {
		if (isPaging)
			return;
		this.fontName = fontName;
		if (initialized)
			reload();
	}
	public void changeFontSize(int fontSize) {
		if (isPaging)
			return;
		this.fontSize = fontSize;
		if (initialized)
			reload();
	}
	public void changeFont(String fontName, int fontSize) {
		if (isPaging)
			return;
		this.fontName = fontName;
		this.fontSize = fontSize;
		if (initialized) {
			reload();
		}
	}
	public void changeFont(String fontName, int fontSize, int lineSpacing) {
		if (isPaging)
			return;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.lineSpacing = lineSpacing;
		if (initialized) {
			reload();
		}
	}
	public void changeLineSpacing(int lineSpacing) {
		if (isPaging)
			return;
		this.lineSpacing = lineSpacing;
		if (initialized)
			reload();
	}
	public void setPagesStackImage(Bitmap pagesStack) {}
	Bitmap pagesCenter;
	Bitmap backgroundForLandscape;
	Bitmap backgroundForPortrait;
	Bitmap contentBackground;
	/**
	 * The previous image is recycled, so the caller gives up ownership of a bitmap it passed in
	 * earlier.
	 */
	public void setPagesCenterImage(Bitmap pagesCenter) {
		if(this.pagesCenter!=null){
			if(!this.pagesCenter.isRecycled()){
				this.pagesCenter.recycle();
			}
		}
		this.pagesCenter = pagesCenter;
	}
	int maxSizeForBackground = 512;
	public void setMaxSizeForBackground(int size){
		maxSizeForBackground = size;
	}
	double topMarginRatioForPortrait = 0; 
	double bottomMarginRatioForPortrait = 0; 
	double leftMarginRatioForPortrait = 0; 
	double rightMarginRatioForPortrait = 0; 
	double topMarginRatioForLandscape = 0; 
	double bottomMarginRatioForLandscape = 0; 
	double leftMarginRatioForLandscape = 0; 
	double rightMarginRatioForLandscape = 0; 
	boolean hasContentMargins(){
		if(topMarginRatioForPortrait>=0 || bottomMarginRatioForPortrait>=0 || leftMarginRatioForPortrait>=0 || rightMarginRatioForPortrait>=0){
			return true;
		}
		else if(topMarginRatioForLandscape>=0 || bottomMarginRatioForLandscape>=0 || leftMarginRatioForLandscape>=0 || rightMarginRatioForLandscape>=0){
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * A value outside 0..1 is ignored and leaves that side unchanged, so each side can be set on
	 * its own.
	 */
	public void setContentMarginsForPortrait(double left, double top, double right, double bottom){
		if(left>=0 && left<=1){
			leftMarginRatioForPortrait = left;
		}
		if(right>=0 && right<=1){
			rightMarginRatioForPortrait = right;
		}
		if(top>=0 && top<=1){
			topMarginRatioForPortrait = top;
		}
		if(bottom>=0 && bottom<=1){
			bottomMarginRatioForPortrait = bottom;
		}
	}
	public void setContentMarginsForLandscape(double left, double top, double right, double bottom){		
		if(left>=0 && left<=1){
			leftMarginRatioForLandscape = left;	
		}
		if(right>=0 && right<=1){
			rightMarginRatioForLandscape = right;
		}
		if(top>=0 && top<=1){
			topMarginRatioForLandscape = top;
		}
		if(bottom>=0 && bottom<=1){
			bottomMarginRatioForLandscape = bottom;
		}
	}	
	/**
	 * Margins are stored as fractions of the full size. For example, full 1000 wide with inner
	 * 100..900 gives left 0.1 and right 0.1. An empty rect leaves the old margins in place.
	 */
	public void computeContentMargin(Rect fullRect, Rect innerRect, boolean isPortrait){
		if(fullRect.width()<=0 || fullRect.height()<=0){
			return;
		}
		if(innerRect.width()<=0 || innerRect.height()<=0){
			return;
		}
		double fullHeight = fullRect.bottom-fullRect.top;
		double fullWidth = fullRect.right-fullRect.left;
		double innerHeight = innerRect.bottom-innerRect.top;
		double innerWidth = innerRect.right-innerRect.left; 
		double horizontalRatio = 1.0 - innerWidth/fullWidth;
		double verticalRatio = 1.0 - innerHeight/fullHeight;
		double left = innerRect.left/fullWidth;
		double right = horizontalRatio - left;
		double top = innerRect.top/fullHeight;
		double bottom = verticalRatio - top;
		if(isPortrait){
			setContentMarginsForPortrait(left, top, right, bottom);
		}
		else{
			setContentMarginsForLandscape(left, top, right, bottom);
		}
	}
	public void computeContentMargin(Bitmap fullBitmap, Rect innerRect, boolean isPortrait){
		if(fullBitmap==null || fullBitmap.isRecycled()){
			return;
		}
		Rect fullRect = new Rect();
		fullRect.left = 0; 
		fullRect.right = fullBitmap.getWidth();
		fullRect.top = 0;
		fullRect.bottom = fullBitmap.getHeight();
		computeContentMargin(fullRect,innerRect,isPortrait);
	}
	private Rect getContentRect(){
		Rect rect = new Rect();
		if(isPortrait()){
			rect.left = (int)(getRealWidth()*leftMarginRatioForPortrait);
			rect.right = (int)(getRealWidth()-getWidth()*rightMarginRatioForPortrait);
			rect.top = (int)(getRealHeight()*topMarginRatioForPortrait);
			rect.bottom = (int)(getRealHeight()-getHeight()*bottomMarginRatioForPortrait);
		}
		else{
			rect.left = (int)(getRealWidth()*leftMarginRatioForLandscape);
			rect.right = (int)(getRealWidth()-getRealWidth()*rightMarginRatioForLandscape);
			rect.top = (int)(getRealHeight()*topMarginRatioForLandscape);
			rect.bottom = (int)(getRealHeight()-getRealHeight()*bottomMarginRatioForLandscape);			
		}
		return rect;
	}
	/**
	 * Only loaded web views have their cached page images dropped.
	 */
	public void clearBackgroundImage(){
		backgroundForLandscape = null; 
		backgroundForPortrait = null; 
		contentBackground = null;
		contentBackgroundView.setBackgroundResource(0); 
		contentBackgroundViewForStandby.setBackgroundResource(0); 
		backgroundView.setBackgroundResource(0); 
		contentBackgroundView.setImageBitmap(null); 
		contentBackgroundViewForStandby.setImageBitmap(null);
		backgroundView.setImageBitmap(null); 
		for ( int i=0 ; i<webViews.size() ; i++ ) {
			SkyWebView webView = webViews.get(i);
			if ( webView.isLoaded ) {
				webView.bitmapForFirstPage = null;
				webView.bitmapForLastPage = null;
			}	
		}
	}
	public void setBackgroundForLandscape(Bitmap background){
		if(background == null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForLandscape = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = Math.max(background.getWidth(),background.getWidth());
		if(size>size2){
			size = size2; 
		}
		// The previous bitmap is recycled before the new one is stored, so callers must not keep
		// using a bitmap they passed in earlier.
		if(backgroundForLandscape!=null && backgroundForLandscape.isRecycled()==false){
			backgroundForLandscape.recycle();
		}
		Bitmap b = background;
		// The output height is size and the width keeps the aspect ratio. For example, a 2000x1000
		// image with size 512 gives 1024x512.
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		// createScaledBitmap may return the same object when no scaling is needed, and that object
		// must not be recycled.
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForLandscape = background;
	}
	public void setBackgroundForPortrait(Bitmap background){
		if(background == null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForPortrait = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = Math.max(background.getWidth(),background.getWidth());
		if(size>size2){
			size = size2;
		}
		if(backgroundForPortrait!=null && backgroundForPortrait.isRecycled()==false){
			backgroundForPortrait.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForPortrait = background;
	}
	public void setBackgroundForLandscape(Bitmap background, Rect contentRectForLandscape){
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForLandscape = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = Math.max(background.getWidth(),background.getWidth());
		if(size>size2){
			size = size2; 
		}
		if(backgroundForLandscape!=null && backgroundForLandscape.isRecycled()==false){
			backgroundForLandscape.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		// margins are measured on the original image, before it is recycled
		computeContentMargin(b, contentRectForLandscape, false);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForLandscape = background;
	}
	public void setBackgroundForPortrait(Bitmap background, Rect contentRectForPortrait){
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForPortrait = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = Math.max(background.getWidth(),background.getWidth());
		if(size>size2){
			size = size2;
		}
		if(backgroundForPortrait!=null && backgroundForPortrait.isRecycled()==false){
			backgroundForPortrait.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, b.getWidth()*size/b.getHeight(), size, true);
		// margins are measured on the original image, before it is recycled
		computeContentMargin(b, contentRectForPortrait, true);
		if(background != b){
			b.recycle(); // reduce heap size
		}
		backgroundForPortrait = background;
	}
	public void setBackgroundForLandscape(Bitmap background, Rect fullRectForLandscape, Rect contentRectForLandscape){
		// The margins come from the given rectangles, not from the bitmap. They are applied even
		// when the bitmap is null and the background is then cleared.
		computeContentMargin(fullRectForLandscape, contentRectForLandscape, false);
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForLandscape = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = Math.max(background.getWidth(),background.getWidth());
		if(size>size2){
			size = size2; 
		}
		if(backgroundForLandscape!=null && backgroundForLandscape.isRecycled()==false){
			backgroundForLandscape.recycle();
		}
		Bitmap b = background;
		// The scaled width keeps the aspect ratio of fullRect, not that of the bitmap. For
		// example, a 1024x768 rect with size 512 gives 682x512.
		background = Bitmap.createScaledBitmap(background, fullRectForLandscape.width()*size/fullRectForLandscape.height(), size, true);
		if(background != b){
			b.recycle();
		}
		backgroundForLandscape = background;
	}
	public void setBackgroundForPortrait(Bitmap background, Rect fullRectForPortrait, Rect contentRectForPortrait){
		computeContentMargin(fullRectForPortrait, contentRectForPortrait, true);
		if(background==null || background.isRecycled()){
			clearBackgroundImage();
			backgroundForPortrait = null;
			return;
		}
		int size = maxSizeForBackground;
		int size2 = Math.max(background.getWidth(),background.getWidth());
		if(size>size2){
			size = size2; 
		}
		if(backgroundForPortrait!=null && backgroundForPortrait.isRecycled()==false){
			backgroundForPortrait.recycle();
		}
		Bitmap b = background;
		background = Bitmap.createScaledBitmap(background, fullRectForPortrait.width()*size/fullRectForPortrait.height(), size, true);
		if(background != b){
			b.recycle();
		}
		backgroundForPortrait = background;
	}
	public void makeSelectionHighlight(int color, String note) {
		// This path is used only when highlights are inserted into the DOM. The calls are ordered
		// so the saved selection is wrapped while the content is editable.
		if (useDOMForHighlight == false)
			return;
		saveSelection();
		setContentEditable();
		highlightSelection2(color);
		setContentUneditable();
		applyHighlightStyle();
		processHighlightInserted(color, note);
		deselect();
		scv.update();
		bcv.update();
	}
	public void markSelectionHighlight(int color, String note){
		saveSelection();
		// saveSelection is expected to fill currentHighlight. Without a current highlight, or with
		// empty text, nothing is recorded.
		if(currentHighlight == null) return;
		String st = currentHighlight.text;
		if (st == null || st.isEmpty() || st.length() == 0)
			return;
		processHighlightInserted(color, note);
		deselect();
		unselect();
		bcv.postInvalidate();
		scv.postInvalidate();
	}

	public void markHighlight(final Highlight highlight) {
		if (highlightListener == null)
			return;
		String st = highlight.text;
		if (st == null || st == "" || st.length() == 0)
			return;

		final ReflowableView rv  = this;
		// The position is computed from the page that is shown now, not from where the highlight's
		// text lies. It is stored before the offset check, so the highlight is changed even when
		// the method then returns early.
		highlight.pagePositionInChapter = (double) pageIndex / (double) getNumberOfPages();
		// For example, chapter 2, page 3 of 10, in a 5-chapter book gives 2.3 / 5 = 0.46 in the
		// book.
		double globalPosition = chapterIndex + (double) pageIndex / (double) getNumberOfPages();
		highlight.pagePositionInBook = globalPosition / (double) (book.spine.size());
		// An empty or reversed range yields no rectangles, so no script is run.
		if(highlight.endOffset<=highlight.startOffset){
			return;
		}
		String script = String.format(Locale.US, "getRectsForTTS(%d,%d,%d,%d)", 0, highlight.startOffset, 0, highlight.endOffset);
		debug(script);
		// The rectangles arrive later on the callback. currentHighlightRects and highlightRects
		// change only after the script has finished.
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				try {
					currentHighlightRects = new HighlightRects(value, rv, false);
					HighlightRects rects = currentHighlightRects;
					if(rects==null) return;
					for (int i = 0; i < rects.getSize(); i++) {
						HighlightRect rect = rects.getHighlightRect(i);
						// The pageIndex read here is its value when the callback runs, which may
						// differ from the page at the time of the call.
						rect.pageIndex = pageIndex;
						rect.highlight = highlight;
						rect.forTTS = true;
						debug("Rect " + i + "  " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom);
					}
					highlightRects.addHighlightRects(rects);
					bcv.postInvalidate();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * Marking is posted through this handler so that evaluateJavascript is called from the
	 * handler's thread. Only the latest tempHighlight is marked, so a second call before the
	 * message runs replaces the first.
	 */
	public Handler markParallelHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			markHighlight(tempHighlight);
		}
	};
	private Highlight getHighlight(Parallel parallel) {
		Highlight highlight = new Highlight();
		highlight.bookCode = this.bookCode;
		highlight.chapterIndex = this.chapterIndex;
		highlight.startIndex = 0;
		highlight.endIndex = 0;
		highlight.startOffset = parallel.text.startOffset;
		highlight.endOffset = parallel.text.endOffset;
		highlight.text = parallel.text.content;
		highlight.isTemporary = true;
		return highlight;
	}
	/**
	 * The color is set on a temporary highlight, and removeParallelHighlights later removes every
	 * rectangle whose highlight is temporary.
	 */
	public void markParellelHighlight(final Parallel parallel, int color){
		Highlight highlight = getHighlight(parallel);
		highlight.color  = color;
		tempHighlight = highlight;
		markParallelHandler.obtainMessage(1).sendToTarget();
	}
	Highlight tempHighlight;

	public void removeParallelHighlights() {
		if(tempHighlight!=null){
			highlightRects.remove(tempHighlight);
		}
		// The loop runs backwards so that removing an entry does not shift the indices still to be
		// visited.
		for (int i = highlightRects.getSize() - 1; i >= 0; i--) {
			HighlightRect rect = highlightRects.getHighlightRect(i);
			if (rect.highlight.isTemporary) {
				highlightRects.removeHighlightRect(i);
			}
		}
		bcv.postInvalidate();
		scv.postInvalidate();
	}
	private void deleteHighlight2 (final Highlight ht2){
		if(highlightListener==null) return;
		final Highlight ht = ht2;
		Handler handler = new Handler();
		// The listener is notified on a later message, after the rectangles have been removed and
		// a repaint has been requested. Nothing is removed when no listener is set.
		handler.post(new Runnable() {
			@Override
			public void run() {
				highlightListener.onHighlightDeleted(ht);
			}
		});
		highlightRects.remove(ht2);
		scv.postInvalidate();
		bcv.postInvalidate();
		repaintAll();
	}
	public void deleteHighlight (final Highlight ht2){
		if(highlightListener==null) return;
		final Highlight ht = ht2;
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				highlightListener.onHighlightDeleted(ht);
			}
		});
		highlightRects.remove(ht2);
		scv.postInvalidate();
		bcv.postInvalidate();
		repaintAll();
	}
	public void gotoPageByNavPointIndex(int index){
		// The value 8 is the direction used here for a move by nav point.
		moveDirection = 8;
		NavPoint np = book.navMap.getNavPoint(index);
		gotoPageByNavPoint(np);
	}
}
