package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.GestureDetector;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener,
        GestureDetector.OnGestureListener {

    SkyWebView webView;
    SkyControlView bcv;

    CurlView curlView;
    PageTransition pageTransition;
    public boolean isDrawingOnFront = false;
    BitmapPool bitmapPool = new BitmapPool();

    boolean useDOMForHighlight;

    int moveDirection;
    int chapterIndex;
    int numberOfPages;
    int pageIndex;
    double pagePositionInChapter;
    String hashLocation;
    boolean isFirst;
    boolean isRestoring;
    boolean isRotation;
    boolean isReloading;
    boolean hasMediaOverlay = false;
    PageMovedListener pageMovedListener;
    Book book;
    PagingListener pagingListener;
    boolean isPaging;
    boolean isGlobalPaging;
    boolean isLoading;

    int backgroundColor = defaultBackgroundColor;
    Highlight targetHighlight;

    public boolean isHardware = false;
    private int captureDelayTimeForRotation;
    private int syncDelayTime;
    private int syncDelayTimeForRotation;
    private double delayFactor;
    boolean isRotationLocked;
    long loadTime = 0L;

    boolean isActivating = false;

    @SuppressWarnings("unused")
    public void setUserSelectEnabled(boolean enabled){
        if(enabled){
            executeScriptWithoutResult(webView, "setUserSelectEnabled(true)");
        }else{
            executeScriptWithoutResult(webView, "setUserSelectEnabled(false)");
        }
    }

    public String getChapterTitle(int chapterIndex){
        return book.getChapterTitle(chapterIndex);
    }

    public void resetPagingInformation(){
        numberOfPagesInBook = -1;
        numberOfPagesBeforeCurrentChapter = -1;
    }

    private int numberOfPagesInBook = -1;

    private int numberOfPagesBeforeCurrentChapter = -1;

    /**
     * Cached like the book total, so a change of chapterIndex is not seen until
     * resetPagingInformation or recalcPageNumbersInBook runs.
     */
    public int getNumberOfPagesBeforeCurrentChapter(){
        if(numberOfPagesBeforeCurrentChapter!=-1){
            return numberOfPagesBeforeCurrentChapter;
        }
        int cc = chapterIndex;
        int sum = 0;
        for(int i=0;i<cc;i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            sum+=pc;
        }
        numberOfPagesBeforeCurrentChapter = sum;
        return numberOfPagesBeforeCurrentChapter;
    }

    public int getNumberOfPagesBeforeChapterIndex(int ci){
        int cc = ci;
        int sum = 0;
        for(int i=0;i<cc;i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            sum+=pc;
        }
        int numberOfPagesBeforeChapterIndex = sum;
        return numberOfPagesBeforeChapterIndex;
    }

    public int getNumberOfPagesForChapterIndex(int ci){
        PagingInformation pg = makePagingInformation(ci);
        int pc = getNumberOfPagesForPagingInformation(pg);
        return pc;
    }

    /**
     * Maps a fraction of the whole book (0.0 to 1.0) to a page index in the book, treating every
     * chapter as an equal share. Example: 10 chapters and 0.35 give about 3.500005, so chapter 3
     * at about 0.5 of its length. If chapter 3 has 20 pages and 40 pages come before it, the
     * result is 40 + 10 = 50.
     */
    public int getPageIndexInBookByPagePositionInBook(double pagePositionInBook) {
        int numberOfChapters = book.spine.size();
        int ci;
        double pagePositionInChapter;

        // A position of 1.0 or more pins to the end of the last chapter. Without this, 1.0 would
        // give a chapter index equal to the chapter count.
        if (pagePositionInBook >= 1.0) {
            ci = numberOfChapters - 1;
             pagePositionInChapter = 1.0;
        } else {
            if (pagePositionInBook <= 0.0)
                pagePositionInBook = 0.0;

            // small offset so a position on a chapter boundary is not rounded into the previous chapter
            pagePositionInBook += 0.0000005f;
            double globalPosition = numberOfChapters * pagePositionInBook;

            ci = (int) globalPosition;
            if (ci > numberOfChapters) {
                ci = numberOfChapters - 1;
            }
            if (ci < 0) {
                ci = 0;
            }
            debug("ci " + ci);

            if (pagePositionInBook <= 0.0)
                pagePositionInBook = 0.0;

            pagePositionInChapter = globalPosition - ci;
        }
        int nb = getNumberOfPagesBeforeChapterIndex(ci);
        int nc = getNumberOfPagesForChapterIndex(ci);
        // Truncation keeps the index inside the chapter for any position in the chapter below 1.0.
        int pi = (int) (nc * pagePositionInChapter);
        pi += nb;
        return pi;
    }

    /**
     * Recomputes the pages before the current chapter, ignoring any cached value.
     */
    public void recalcPageNumbersInBook(){
        int cc = chapterIndex;
        int sum = 0;
        for(int i=0;i<cc;i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            sum+=pc;
        }
        numberOfPagesBeforeCurrentChapter = sum;
    }

    public int getPageIndexInBook(){
        int sum = getNumberOfPagesBeforeCurrentChapter();
        int pi = pageIndex;
        int pgi = sum + pi;
        return pgi;
    }

    /**
     * The total is cached until resetPagingInformation. It is 0 while any chapter still reports
     * zero pages, and that 0 is not cached. It is -1 with no book or spine, or on any exception.
     */
    public int getNumberOfPagesInBook() {
        try {
            if (numberOfPagesInBook != -1) {
                return numberOfPagesInBook;
            }
            if ((book == null) || (book.spine == null)) {
                return -1;
            }
            int sum = 0;
            for (int i = 0; i < book.spine.size(); i++) {
                PagingInformation pg = makePagingInformation(i);
                int pc = getNumberOfPagesForPagingInformation(pg);
                if (pc == 0) {
                    return 0;
                }
                sum += pc;
            }
            numberOfPagesInBook = sum;
            return sum;
        }catch(Exception e){
            return -1;
        }
    }

    public double getPagePositionByPageIndexInBook(int pageIndexInBook){
        int ci = getChapterIndexByPageIndexInBook(pageIndexInBook);
        int pi = getPageIndexByPageIndexInBook(pageIndexInBook);
        int pc = getNumberOfPagesInChapter(ci);
        double ppc = 0;
        if(pc!=0)
            ppc = (double)pi/pc;
        return ppc;
    }

    public double getPagePositionInBookByPageIndexInBook(int pageIndexInBook) {
        if((book == null) || (book.spine == null)){
            return 0.0;
        }
        int ci = getChapterIndexByPageIndexInBook(pageIndexInBook);
        int pi = getPageIndexByPageIndexInBook(pageIndexInBook);
        int pc = getNumberOfPagesInChapter(ci);
        int cc = getNumberOfChapters();
        if((pc!=0)&&(cc!=0)) {
            // Inverse of the equal-share mapping. Example: chapter 3, page 10 of 20, 10 chapters
            // gives (3 + 0.5) / 10 = 0.35.
            double globalPosition = ci + ((double)pi / pc);
            double ppb = globalPosition / cc;
            return ppb;
        }else{
            return 0.0;
        }
    }

    public int getPageIndexInChapter(){
        return pageIndex;
    }
    public int getNumberOfPagesInChapter(){
        return numberOfPages;
    }

    PagingInformation getPagingInformationFromEngine(PagingInformation pgi){
        for(int i=0;i<pagingInformations.size();i++){
            PagingInformation target = pagingInformations.get(i);
            if(target.equals(pgi)){
                return target;
            }
        }
        return null;
    }

    /**
     * Returns a chapter's page count. A count already held in pagingInformations is reused only
     * while no paging pass is running. During a pass the listener is always asked again.
     */
    int getNumberOfPagesForPagingInformation(PagingInformation pgi){
        if(isPaging==false) {
            PagingInformation tgi = getPagingInformationFromEngine(pgi);
            if (tgi != null && tgi.numberOfPagesInChapter != 0) {
                return tgi.numberOfPagesInChapter;
            }
        }
        int np = 0;
        if(pagingListener!=null) {
            np = pagingListener.getNumberOfPagesForPagingInformation(pgi);
            // The count is written into the caller's object, so callers see it even when it is
            // zero.
            pgi.numberOfPagesInChapter = np;
            // Only non-zero counts are kept, so a chapter that is not yet paged is asked for again
            // next time.
            if(np!=0) {
                pagingInformations.add(pgi);
            }
        }
        return np;
    }

    public int getNumberOfPagesInChapter(int chapterIndex){
        PagingInformation pg = makePagingInformation(chapterIndex);
        int pc = getNumberOfPagesForPagingInformation(pg);
        return pc;
    }

    /**
     * Finds the first chapter whose running page total passes the given index. An index past the
     * end of the book gives 0, not the last chapter.
     */
    public int getChapterIndexByPageIndexInBook(int pageIndexInBook){
        if((book == null) || (book.spine == null)){
            return 0;
        }
        int an =0;
        for(int i=0;i<book.spine.size();i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            an += pc;
            if(pageIndexInBook < an){
                return i;
            }
        }
        return 0;
    }

    /**
     * Page index inside the chapter that holds the given book page. Example: chapters of 5 and 7
     * pages and book page 8 give a running total of 12 at chapter 1, so the result is 7 - (12 - 8)
     * = 3. An index past the end gives 0.
     */
    public int getPageIndexByPageIndexInBook(int pageIndexInBook) {
        int an = 0;
        int pi = 0;
        for(int i=0;i<book.spine.size();i++){
            PagingInformation pg = makePagingInformation(i);
            int pc = getNumberOfPagesForPagingInformation(pg);
            an += pc;
            if(pageIndexInBook < an){
                pi = pc - (an - pageIndexInBook);
                return pi;
            }
        }
        return 0;
    }

    public int getChapterIndex(){
        return chapterIndex;
    }
    public int getNumberOfChaptersInBook(){
        return book.spine.size();
    }
    public String getChapterURL(int chapterIndex){
        if ((chapterIndex >=0)&&(chapterIndex < book.spine.size())){
            ItemRef itemRef = getItemRef(chapterIndex);
            return itemRef.fullPath;
        }
        return null;
    }

    /**
     * The key is compiled as a regular expression, not matched literally. The result is the start
     * of the first match, or -1 if there is none.
     */
    private long findTextPosition(String text, String key) {
        long position = -1;
        Pattern p = Pattern.compile(key);
        Matcher m = p.matcher(text);
        if (m.find()) {
            position = m.start();
        }
        return position;
    }

    RelativeLayout socketForMain;

    public ArrayList<PagingInformation> pagingInformations = new ArrayList<>();

    private static String escapeScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == 0x7f) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Results from evaluateJavascript arrive JSON-encoded, so quotes are stripped before parsing.
     * Text that is not a number throws NumberFormatException.
     */
    private int refineInt(String is) {
        String iss = is.replaceAll("\"","");
        int res = Integer.parseInt(iss);
        return res;
    }

    /**
     * With hardware drawing, the web view is invalidated three times, 50 ms apart. A single
     * invalidate may run before the new content is ready to draw.
     */
    private void refreshWebView(){
        if(isHardware) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.postInvalidate();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.postInvalidate();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    webView.postInvalidate();
                                }
                            }, 50);
                        }
                    }, 50);
                }
            }, 50);
        }
    }

    public boolean isContentViewFront = false;

    boolean isVideoPlayed = false;

    boolean isFinalProcessing = false;

    int oldMoveDirection = -1;

    /**
     * Runs once a chapter has loaded: positions the page by moveDirection, then hides the cover,
     * captures bitmaps and syncs the curl view, in that order. Any exception here is swallowed.
     */
    private void finalProcess(){

        try {
            isContentViewFront = false;
            debug("finalProcess !!!!!!");

            isFinalProcessing = true;

            if (isDrawingOnFront) {
                changeBackgroundColor(backgroundColor);
            } else {
                setWebViewBackgroundColor(webView);
            }

            long loadTime = getLoadTime(webView);
            long showDelayTime = computeShowDelayTime(loadTime);
            long localCaptureDelayTime = computeCaptureDelayTime(loadTime);
            // Rotation, first load and reload use the longer capture delay, scaled by delayFactor.
            if (isRotation || isFirst || isReloading) {
                localCaptureDelayTime = captureDelayTimeForRotation;
                localCaptureDelayTime = (long) (localCaptureDelayTime * delayFactor);
            }

            // Only the curl transition needs time for page bitmaps, so other transitions wait just
            // 10 ms.
            if (pageTransition != PageTransition.Curl) {
                localCaptureDelayTime = 10;
            }

            // The direction is kept because the page moves below set moveDirection to 4. The
            // delayed runnables need the direction that was used for this load.
            oldMoveDirection = moveDirection;
            switch (moveDirection) {
                case 0: {
                    gotoFirstPage();
                    break;
                }
                case 1: {
                    gotoPositionInChapter();
                    break;
                }
                case 2: {
                    gotoLastPage();
                    break;
                }
                case 8: {
                    // move to the hash location; the page index may have to be resolved asynchronously
                    if(shouldBeAsynchronous()==false){
                        int index = getPageIndexByHash(hashLocation);
                        gotoPageByPageIndex(index);
                    }else{
                        // The hash goes into a quoted script literal, so it must be escaped first.
                        String script = String.format(Locale.US, "getPageIndexById3('%s')", escapeScriptString(hashLocation));
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                try {
                                    int index = Integer.parseInt(result);
                                    // The index from script is clamped to the last page before
                                    // moving.
                                    if(index>=numberOfPages-1){
                                        index = numberOfPages-1;
                                    }
                                    gotoPageByPageIndex(index);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                    break;
                }
                case 16:{
                    gotoPageByPageIndex(getPageIndexByHighlight2(targetHighlight));
                    break;
                }
                case 32:{
                    gotoPageByPageIndex(getPageIndexByHighlight2(targetHighlight));
                    break;
                }
                case 64:{
                    gotoAnchor();
                    break;
                }
                default: {
                    break;
                }
            }

            if ((!isAboveIcecream()) && (!isTransparentAvailable())) {
                shakeLayout();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeState(State.NORMAL);
                }
            }, 10);

            socketForMain.invalidate();
            getWebViewVersion();

            if (isNote2()) {
                showDelayTime = 500;
            }
            // For a hash move the page may still be positioned asynchronously. In that case the
            // cover is hidden only after the sync delay, so the move does not show.
            if (oldMoveDirection != 8) {
                // On first load the cover stays for the show delay so the first page can render.
                if (isFirst) {
                    long sdt = showDelayTime;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(oldMoveDirection != 8) {
                                hideCover();
                                hideIndicator();
                            }
                        }
                    }, sdt);
                } else {
                    hideCover();
                    hideIndicator();
                }
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFirstChapter()) {
                        curlView.isFirstChapter = true;
                    } else {
                        curlView.isFirstChapter = false;
                    }
                    if (isLastChapter()) {
                        curlView.isLastChapter = true;
                    } else {
                        curlView.isLastChapter = false;
                    }

                    if (isRestoring) {
                        isRestoring = false;
                    }

                    // The pool is cleared before the bitmaps around the new page are captured, so
                    // no page from the previous chapter is left in it.
                    if (bitmapPool != null) {
                        bitmapPool.clearAll();
                    }

                    saveLastPageBitmap();
                    saveBitmapsAroundPageIndex(pageIndex);

                    if (isRotationLocked==false&&isPaging == false){
                        unlockRotation();
                    }
                    isLoading = false;
                    isReloading = false;

                    int localSyncDelayTime = syncDelayTime;

                    // isFirst is read here before it is cleared just below.
                    if(isRotation||isFirst||isReloading){
                        localSyncDelayTime = syncDelayTimeForRotation;
                    }

                    if(pageTransition!=PageTransition.Curl){
                        localSyncDelayTime = 10;
                    }

                    isFirst = false;

                    new Handler().postDelayed(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            syncCurlView();
                            webView.lastActivationTime = System.currentTimeMillis();
                            setTouchEnabled(true);
                            if(oldMoveDirection == 8){
                                hideCover();
                                hideIndicator();
                            }
                            shakeWebView();
                            bringContentViewToFront();

                            if (hasMediaOverlay) {
                                calcParallelPages();
                            }

                            if (pageMovedListener != null) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageMovedListener.onChapterLoaded(chapterIndex);
                                        isVideoPlayed = false;
                                    }
                                });
                            }

                            // A paging pass for the whole book starts only after the chapter is
                            // fully shown, and only if none is already running.
                            if (isPaging == false && isGlobalPaging && pagingListener != null) {
                                startPagingTask();
                            }

                            isActivating = false;
                        }
                    }, localSyncDelayTime);

                }
            }, localCaptureDelayTime);
        }catch(Exception e){
        }
    }

    boolean useSystemMovePage = false;

    /**
     * Matches the model name. It always leaves useSystemMovePage false, whatever the model.
     */
    private boolean isNote2(){
        String modelName = getModelName();
        if(modelName.contains("SHV-E250")){
            useSystemMovePage = false;
            return true;
        }
        useSystemMovePage = false;
        return false;
    }

    /**
     * A numberOfPages of 0 is raised to 1, so the position division never divides by zero.
     */
    private void gotoPage(int pageIndex) {
        this.pageIndex = pageIndex;
        if (numberOfPages == 0) {
            numberOfPages = 1;
        }

        // The clamp changes only the local index passed to the move, not this.pageIndex.
        if (pageIndex >= numberOfPages) {
            pageIndex = numberOfPages - 1;
        }
        deselect();
        pagePositionInChapter = (double) this.pageIndex / numberOfPages;

        if (isNote2() && pageTransition == PageTransition.None && useSystemMovePage == false) {
            movePage(webView, pageIndex);
            bcv.invalidate();
        } else {
            systemMovePage(pageIndex);
        }

        // Marks that the page was set by a direct move, which finalProcess treats as no
        // positioning step.
        moveDirection = 4;

        if (!useDOMForHighlight) {
            processPageMovedEvent();
        }
    }

    /**
     * Unlike gotoPage, this neither clamps the index nor clears the selection.
     */
    private void gotoPage2(int pageIndex) {
        this.pageIndex = pageIndex;
        if (numberOfPages == 0) {
            numberOfPages = 1;
        }

        pagePositionInChapter = (double) this.pageIndex / numberOfPages;
        systemMovePage(pageIndex, true);

        if (!useDOMForHighlight) {
            processPageMovedEvent();
        }
    }

    String prevTextInPage = "";
}
