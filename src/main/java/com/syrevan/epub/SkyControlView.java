/*
 * Transparent overlay view stacked over the reading view that captures touches and paints
 * everything drawn above the page: the bookmark flag, non-DOM highlights with note icons, the
 * double-page gutter shadow, the watermark, and the text-selection carets and area. When no
 * selection is active, down, move and up go to reflowableView.touchStart/touchMove/touchEnd, and
 * every non-move event is also passed to the web view unless the node under the finger should be
 * skipped. In select mode, a down picks the caret under the finger, a move drags it and notifies
 * the SkyControlHandler, and an up snaps it to text, synchronously through the handler or
 * asynchronously through a script. The carets array, its isFirst ordering from calcCarets,
 * selectMode and isFront are shared between the touch and drawing paths. setReflowableView must be
 * called before any touch or draw, since nearly every method dereferences reflowableView.
 */
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance acts as the front layer or the back layer depending on isFront, and the two layers
 * split the drawing work between them.
 */
class SkyControlView extends View {
    /**
     * Owning reading view: it supplies state (book, page index, highlight rects, colours) and
     * receives the forwarded gestures.
     */
    ReflowableView reflowableView;
    /**
     * The two selection end points, stored in no fixed order; calcCarets marks which one is
     * earlier in the text through isFirst, and getFirstCaret/getSecondCaret read that flag.
     */
    public Caret[] carets = new Caret[2];
    boolean selectMode;
    /**
     * Caret being dragged during the current select-mode gesture, chosen on touch down; null when
     * the down missed both carets.
     */
    Caret currentCaret;
    Caret anotherCaret;
    /**
     * While true, touches are consumed without effect and onDraw paints an opaque background over
     * what the layer has already drawn.
     */
    boolean isBackgroundMode;
    /**
     * Position of the previous event, not of the touch down, so the move threshold measures the
     * distance between consecutive events.
     */
    int oldX, oldY;
    boolean isTouchEnabled = true;
    /**
     * Front layer draws bookmarks, selection and, when reflowableView.isDrawingOnFront is set,
     * highlights; the back layer draws highlights only when that flag is clear.
     */
    boolean isFront = true;

    //bookmark
    public Bitmap markedBitmap = null;
    /**
     * Bookmark bitmaps are fetched from the listener once per state and then reused; their target
     * rects are fetched again on every draw.
     */
    public Bitmap markBitmap = null;
    Rect markRect = null;
    Rect markedRect = null;


    /**
     * A move is forwarded to touchMove only when moveCount >= moveLimit. With moveLimit 1, the
     * first move this view ever sees only raises the count from 0 to 1, and after each forwarded
     * move the count is reset to 0 and then incremented back to 1.
     */
    int moveCount = 0;
    int moveLimit = 1;
    boolean isRealMove = false;

    /**
     * Set when a select-mode touch down misses both carets, so the rest of that gesture cannot
     * start a page move; cleared on the next down or up.
     */
    boolean isSelectionCanceling = false;

    /**
     * Toasts appear only in debug builds as reported by Setting.isDebug().
     */
    public void showToast(String msg){
        if(Setting.isDebug()) {
            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // event
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The early returns below give false so an unconsumed ACTION_DOWN lets views underneath
        // receive the gesture instead.
        super.onTouchEvent(event);
        if (reflowableView.isSystemSelectionEnabled) {
            return false;
        }

        if (reflowableView.isScrollMode) {
            return false;
        }

        if (reflowableView.book == null) {
            return false;
        }

        // Disabled touch still returns true, swallowing the gesture rather than passing it down.
        if (!isTouchEnabled){
            return true;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        if (isBackgroundMode){
            return true;
        }

        final int eventAction = event.getAction();
        // A copy, kept as a final local so the asynchronous callback below can forward the event
        // after the script returns, when the system has recycled the original.
        final MotionEvent motionEvent = MotionEvent.obtain(event);

        // Outside selection, taps reach the web view so page content can respond. Move events are
        // withheld in both branches, and the skip test needs the node name at the touch point.
        if(selectMode == false){
            if(reflowableView.shouldBeAsynchronous() == false){
                String name = reflowableView.getNodeName(x,y);
                if(!reflowableView.shouldSkipEvents(name)){
                    if(event.getAction() == MotionEvent.ACTION_MOVE){
                        //move 이벤트는 webview로 보내지 않는다.
                    }else{
                        reflowableView.webView.onTouchEvent(event);
                    }

                }
            }else{
                // Locale.US keeps the formatted coordinates as plain ASCII digits, whatever the
                // device locale. Coordinates are converted to web-page units first.
                String script = String.format(Locale.US,"getNodeName(%d,%d)", reflowableView.toWebValueX(x), reflowableView.toWebValueY(y));
                reflowableView.webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        try{
                            String name = value;
                            if(!reflowableView.shouldSkipEvents(name)){
                                if(eventAction == MotionEvent.ACTION_MOVE){
                                    //move 이벤트는 보내지 않는다.
                                }else{
                                    reflowableView.webView.onTouchEvent(motionEvent);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every new gesture starts with the cancel flag cleared.
                isSelectionCanceling = false;
                // Front layer without selection: this begins a page gesture and records the start
                // point for the move threshold.
                if(isFront && !selectMode){
                    reflowableView.touchStart(x,y);
                    oldX = x;
                    oldY = y;
                    return true;
                }else{
                    // Select mode: hit-test the carets. The snapshot in oldCaret is what the caret
                    // is restored to when the lift point cannot be resolved to text.
                    currentCaret = getCurrentCaret(x, y);
                    anotherCaret = getCurrentCaret(x,y);
                    oldCaret = new Caret();
                    oldCaret.setCaret(currentCaret);

                    // A touch down that misses both carets ends the selection: the long-press
                    // timer is stopped, the handler is told, and isSelectionCanceling keeps this
                    // gesture from turning into a page move.
                    if (currentCaret == null){
                        if(skyControlHandler != null){
                            reflowableView.cancelLongClickTimer();
                            skyControlHandler.selectionCancelled();
                        }
                        setSelectMode(false);
                        isSelectionCanceling = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(isFront && !selectMode){
                    isRealMove = false;
                    // Only horizontal motion counts. For example, with oldX 100 a move to 108 is
                    // not real, while a move to 115 is. Because oldX updates on every event, a
                    // slow drag of 5 px per event never counts.
                    if(Math.abs(oldX - x) > 10){
                        isRealMove = true;
                    }else{
                        isRealMove = false;
                    }

                    // The long-press timer must be cancelled here, because a drag that does not
                    // cancel it could otherwise still enter select mode later.
                    if(moveCount >= moveLimit && isRealMove && !isSelectionCanceling){
                        //모션개입으로 롱터치가 캔슬되지 않으면,
                        //셀렉션 모드에 들오지 않더라도, 롱터치 타이머를 제거해야 한다.
                        reflowableView.cancelLongClickTimer();

                        // If a selection became active through the view reached as
                        // reflowableView.scv, the drag ends it before the page moves.
                        if(reflowableView.scv.selectMode){
                            reflowableView.selectionCancelled();
                        }

                        reflowableView.touchMove(x,y);

                        moveCount = 0;
                    }
                    moveCount++;
                    oldX = x;
                    oldY = y;
                    return true;
                }else{
                    // Dragging a caret: it follows the finger directly and the handler recomputes
                    // the selected text; snapping to a character happens only on lift.
                    if(currentCaret == null || skyControlHandler == null){
                        break;
                    }
                    currentCaret.setCaret(x,y);
                    skyControlHandler.selectionChanged();
                }

                break;

            case MotionEvent.ACTION_UP:
                // Front layer without selection just finishes the page gesture; no caret snapping
                // is needed.
                if(isFront && !selectMode){
                    reflowableView.touchEnd(x,y);
                    return true;
                }

                String script = "";
                if (currentCaret != null) {
                    // Synchronous path: the handler returns a caret snapped to text under the
                    // finger, or null, in which case the touch-down snapshot is restored.
                    if(reflowableView.shouldBeAsynchronous() == false){
                        Caret fixedCaret = skyControlHandler.getFixedCaret(x,y);
                        if (fixedCaret != null ){
                            currentCaret.setCaret(fixedCaret);
                        }else{
                            currentCaret.setCaret(oldCaret);
                        }
                        if(skyControlHandler != null){
                            skyControlHandler.selectionEnded();
                        }

                    }else{

                        // Asynchronous path: the script returns a caret description parsed by
                        // makeCaretFromString. A successful snap also rebuilds the current
                        // selection information.
                        script = String.format(Locale.US,"getCaret(%d,%d)", reflowableView.toWebValueX(x), reflowableView.toWebValueY(y));
                        reflowableView.webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                try{
                                    Caret fixedCaret = reflowableView.makeCaretFromString(value);
                                    if (fixedCaret != null) {
                                        currentCaret.setCaret(fixedCaret);
                                        reflowableView.currentSelectionInformation.makeInformation();
                                    } else {
                                        currentCaret.setCaret(oldCaret);
                                    }

                                    // Ordering and redraw are repeated inside the callback,
                                    // because the redraw after the switch runs before the script
                                    // replies and would show the unsnapped caret.
                                    if (selectMode) {
                                        calcCarets();
                                        invalidate();
                                        postInvalidate();
                                    }

                                    if(skyControlHandler != null){
                                        skyControlHandler.selectionEnded();
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }


                isSelectionCanceling = false;
                break;
        }

        // After any event in select mode, caret order is recomputed, since a drag can move one
        // caret past the other; then the layer is redrawn.
        if (selectMode) {
            calcCarets();
            invalidate();
            postInvalidate();
        }

        // Every event that reaches here is consumed so the rest of the gesture keeps arriving at
        // this view.
        return true;
    }



    public SkyControlView(Context context) {
        super(context);
    }

    /**
     * Registers the receiver of selection notifications and caret snapping.
     */
    public void setSkyControlHandler(SkyControlHandler s){
        skyControlHandler = s;
    }


    /**
     * Source of snapped carets and target of the selectionStarted/Changed/Ended and
     * selectionCancelled calls; drawSelection draws nothing while it is unset.
     */
    SkyControlHandler skyControlHandler;


    public int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Vibrates for time milliseconds when the reading view allows it. Above API level 10 it first
     * checks hasVibrator; any exception is printed and ignored.
     */
    private void beep(int time) {
        if(!reflowableView.isVibrationEnabled()){
            return;
        }
        try {
            Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

            if (getOSVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                if (vibe.hasVibrator()) {
                    vibe.vibrate(time);
                }
            } else {
                vibe.vibrate(time);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Timer tasks run on the Timer's own thread, so postInvalidate is used instead of invalidate
     * to request the redraw.
     */
    class RepaintTask extends TimerTask {
        @Override
        public void run() {
            postInvalidate();
        }
    }

    /**
     * Schedules a repaint 200 ms from now and then every 200 ms on a new Timer created for each
     * call.
     */
    private void startRepaintTask() {
        RepaintTask rt = new RepaintTask();
        Timer repaintTimer = new Timer();
        repaintTimer.schedule(rt, 200, 200);
    }

    /**
     * Copy of currentCaret taken at touch down, restored when the lift point does not resolve to a
     * caret.
     */
    Caret oldCaret;

    /**
     * Front layer order: bookmark, then watermark, highlights and gutter shadow when the front
     * draws them, then either the opaque background (covering all of that) or, in select mode,
     * carets followed by the selection area. The back layer draws highlights and watermark only
     * when the front does not, so each appears on exactly one layer.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isFront) {
            drawBookmark(canvas);
            if (reflowableView.isDrawingOnFront) {
                if (!reflowableView.isLicensed()) {
                    drawWatermark(canvas);
                }
                drawHighlights(canvas);

                drawPagesCenter(canvas);
            }
            if (isBackgroundMode) {
                drawBackground(canvas);
            } else {
                if (selectMode) {
                    for (int i = 0; i < 2; i++) {
                        // Custom caret drawing through the highlight listener applies only to
                        // horizontal text; vertical writing always uses drawCaret.
                        if (reflowableView.highlightListener != null && reflowableView.isCustomDrawCaret && !reflowableView.isVerticalWriting()) {
                            reflowableView.highlightListener.onDrawCaret(canvas, carets[i]);
                        } else {
                            drawCaret(canvas, carets[i]);
                        }
                    }
                    drawSelection(canvas);
                }
            }
        } else {
            if (!reflowableView.isDrawingOnFront) {
                drawHighlights(canvas);

                if (!reflowableView.isLicensed()) {
                    drawWatermark(canvas);
                }
            }
        }
    }


    public void setReflowableView(ReflowableView  r) {
        reflowableView = r;
    }


    /**
     * Changing the mode always reorders the carets and invalidates. On entering select mode, the
     * three handler calls are posted to the current thread's Looper, so they run after the current
     * event or draw has finished rather than from inside it.
     */
    public void setSelectMode(boolean mode) {
        selectMode = mode;
        calcCarets();

        invalidate();


        if(selectMode && skyControlHandler != null){
            //현재 스레드에서 다음 실행 스레드로 넘김
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    skyControlHandler.selectionStarted();
                    skyControlHandler.selectionChanged();
                    skyControlHandler.selectionEnded();
                }
            });
        }
    }

    public SkyControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkyControlView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Horizontal text: a stroke 4 px wide is drawn at one edge of the caret box, running 0.7 ×
     * height above and below caret.y, with a knob at each end made of three circles (radius 16, 12
     * and 10). LTR uses the left edge for the first caret and the right edge for the second, and
     * RTL swaps them. For example, an LTR second caret with x 100, width 20, y 300 and height 40
     * gives cx 120 and a line from 272 to 328.
     */
    private void drawCaret(Canvas canvas, Caret caret) {
        if (caret == null) {
            return;
        }

        int cx = 0;
        int cy = 0;

        if(!reflowableView.isVerticalWriting()){


            Paint paint = new Paint();
            paint.setColor(reflowableView.selectorColor);
            paint.setStrokeWidth(4);



            if(reflowableView.isRTL() == false){
                // The inner colour marks the caret's role: the top knob is red on the first caret
                // and black on the second, and the bottom knob is the reverse.
                if(caret.isFirst){
                    cx = caret.x;
                }else{
                    cx = caret.x + caret.width;
                }
            }else{
                if(caret.isFirst){
                    cx = caret.x + caret.width;
                }else{
                    cx = caret.x;
                }
            }

            int delta = 8;
            canvas.drawLine(cx, caret.y - caret.height * 0.7f, cx, caret.y + caret.height * 0.7f, paint);


            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, caret.y - caret.height * 0.7f, 16, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, caret.y - caret.height * 0.7f, 12, paint);
            if (caret.isFirst) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.BLACK);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, caret.y - caret.height * 0.7f, 10, paint);

            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, caret.y + caret.height * 0.7f, 16, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, caret.y + caret.height * 0.7f, 12, paint);
            if (caret.isFirst) {
                paint.setColor(Color.BLACK);
            } else {
                paint.setColor(Color.RED);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, caret.y + caret.height * 0.7f, 10, paint);
        }else{
            //수직쓰기 캐럿 그리기
            if(caret.isFirst){
                cx = caret.x;
                cy = caret.y;
            }else{
                cx = caret.x;
                cy = caret.y + caret.height;
            }

            Paint paint = new Paint();
            paint.setColor(reflowableView.selectorColor);
            paint.setStrokeWidth(4);
            canvas.drawLine(cx, cy - caret.height * 0.5f, cx + caret.width, cy - caret.height * 0.5f, paint);

            int delta = 8;
            //왼쪽
            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx - delta, cy - caret.height * 0.5f, 16, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx - delta, cy - caret.height * 0.5f, 12, paint);
            if (caret.isFirst) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.BLACK);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx - delta, cy - caret.height * 0.5f, 10, paint);
            //오른쪽
            paint.setColor(Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx + caret.width + delta, cy - caret.height * 0.5f, 16, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx + caret.width + delta, cy - caret.height * 0.5f, 12, paint);
            if (caret.isFirst) {
                paint.setColor(Color.BLACK);
            } else {
                paint.setColor(Color.RED);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx + caret.width + delta, cy - caret.height * 0.5f, 10, paint);

        }

    }

    /**
     * When disabled, onTouchEvent still consumes events but does nothing with them.
     */
    public void setTouchEnabled(boolean value){
        isTouchEnabled = value;
    }

    public void update() {
        invalidate();
    }

    public void showBackground(){
        isBackgroundMode = true;
        invalidate();
    }

    public void hideBackground(){
        isBackgroundMode = false;
        invalidate();
    }

    /**
     * Requires that calcCarets has run since the carets last changed, because only the isFirst
     * flag decides which one is returned; gives null when either caret is missing.
     */
    public Caret getFirstCaret() {


        if(carets[0] == null || carets[1] == null){
            return null;
        }


        if(carets[0].isFirst){
            return carets[0];
        }else{
            return carets[1];
        }

    }

    /**
     * Mirror of getFirstCaret: it returns the caret whose isFirst flag is clear.
     */
    public Caret getSecondCaret() {

        if(carets[0] == null || carets[1] == null){
            return null;
        }

        if(!carets[0].isFirst){
            return carets[0];
        }else{
            return carets[1];
        }

    }

    public void debug(String msg) {
        if(Setting.isDebug()){
            Log.w(Setting.getTag(), msg);
        }
    }

    /**
     * Both carets must be non-null, because they are dereferenced directly. A hit on exactly one
     * caret returns it. A hit on both returns the one whose origin is nearer to the touch, with
     * ties going to carets[1]. For example, with the touch at (100,100), carets[0] at (90,100) is
     * 10 away and carets[1] at (100,115) is 15 away, so carets[0] wins.
     */
    Caret getCurrentCaret(int x, int y) {
        boolean isFirst = false;
        boolean isSecond = false;

        //caret를 건드렸는지만 판독하면 된다.
        if (carets[0].contains(x, y)) {
            isFirst = true;
        }
        if (carets[1].contains(x, y)) {
            isSecond = true;
        }

        if (!isFirst && !isSecond) {
            return null;
        } else if (isFirst && !isSecond) {
            return carets[0];
        } else if (!isFirst && isSecond) {
            return carets[1];
        }

        double df = Math.sqrt(Math.pow(carets[0].x - x, 2) + Math.pow(carets[0].y - y, 2));
        double ds = Math.sqrt(Math.pow(carets[1].x - x, 2) + Math.pow(carets[1].y - y, 2));

        if (df >= ds) {
            return carets[1];
        } else if (df < ds) {
            return carets[0];
        } else {
            return null;
        }
    }

    /**
     * Same hit test as getCurrentCaret, but it returns the other caret of the pair; on a tie
     * carets[0] is returned.
     */
    Caret getAnotherCaret(int x, int y) {
        boolean isFirst = false;
        boolean isSecond = false;

        //caret를 건드렸는지만 판독하면 된다.
        if (carets[0].contains(x, y)) {
            isFirst = true;
        }
        if (carets[1].contains(x, y)) {
            isSecond = true;
        }

        if (!isFirst && !isSecond) {
            return null;
        } else if (isFirst && !isSecond) {
            return carets[1];
        } else if (!isFirst && isSecond) {
            return carets[0];
        }

        double df = Math.sqrt(Math.pow(carets[0].x - x, 2) + Math.pow(carets[0].y - y, 2));
        double ds = Math.sqrt(Math.pow(carets[1].x - x, 2) + Math.pow(carets[1].y - y, 2));

        if (df >= ds) {
            return carets[0];
        } else if (df < ds) {
            return carets[1];
        } else {
            return null;
        }
    }

    /**
     * Marks exactly one caret as first: the lower index wins, and on equal index the lower offset
     * wins, with carets[0] winning a full tie. For example, index 3/offset 10 against index
     * 3/offset 4 makes carets[1] first. Does nothing until both carets exist.
     */
    void calcCarets() {
        if (carets[0] == null) {
            return;
        }

        if (carets[1] == null) {
            return;
        }

        carets[0].isFirst = false;
        carets[1].isFirst = false;

        if (carets[0].index < carets[1].index) {
            carets[0].isFirst = true;
        } else if (carets[0].index > carets[1].index) {
            carets[1].isFirst = true;
        } else {
            if (carets[0].offset <= carets[1].offset) {
                carets[0].isFirst = true;
            } else {
                carets[1].isFirst = true;
            }
        }
    }


    public boolean isFront() {
        return isFront;
    }

    public void setFront(boolean isFront) {
        this.isFront = isFront;
    }

    /**
     * Replaces any existing alpha. For example, 0xFF0000 with alpha 127 becomes 0x7FFF0000.
     */
    public int getColorWithAlpha(int color, int alpha) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }


    /**
     * Draws only the undeleted rects of the current page, and nothing at all while the page is
     * sliding. The back layer uses each highlight colour as stored; the front layer forces 50%
     * alpha so text underneath stays visible. A rect without a highlight falls back to red.
     */
    private void drawHighlights(Canvas canvas) {
        if (reflowableView.useDOMForHighlight) return;
        if (reflowableView.highlightRects == null) return;
        if (reflowableView.highlightRects.getSize() == 0) return;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        Highlight tempHighlight = null;

        for (int index = 0; index < reflowableView.highlightRects.getSize(); index++) {
            HighlightRect highlightRect = reflowableView.highlightRects.getHighlightRect(index);

            if (highlightRect.pageIndex == reflowableView.pageIndex) {
                if (highlightRect.deleted == false) {
                    if (reflowableView.isSliding == true) {
                        continue;
                    }
                    if (highlightRect.highlight != null) {
                        if (!isFront) {
                            paint.setColor(highlightRect.highlight.color);
                        } else {
                            paint.setColor(getColorWithAlpha(highlightRect.highlight.color, 127));//0.5 , 50%
                        }
                    } else {
                        if (!isFront) {
                            paint.setColor(0x66FF0000);
                        } else {
                            paint.setColor(getColorWithAlpha(0xFF0000, 127));//0.5 , 50%
                        }
                    }

                    Rect hr = highlightRect.getRect();

                    //Highlight 를 그린다.
                    if (highlightRect.highlight.color != 0) {
                        if (reflowableView.isCustomDrawHighlight) {
                            if (reflowableView.highlightListener != null) {
                                reflowableView.highlightListener.onDrawHighlightRect(canvas, highlightRect.highlight, hr);
                            }
                        } else {
                            canvas.drawRect(hr, paint);
                        }
                    }

                    //노트 아이콘을 그린다.
                    if (highlightRect.highlight.isNote || highlightRect.isNote) {
                        // Fresh Paint for the bitmap; the next rect sets its own fill colour on
                        // this object before use.
                        paint = new Paint();

                        if (tempHighlight == null || !highlightRect.highlight.equals(tempHighlight)) {
                            tempHighlight = highlightRect.highlight;

                            Bitmap icon = reflowableView.highlightListener.getNoteIconBitmapForColor(highlightRect.highlight.color, highlightRect.highlight.style);
                            if (icon == null) return;

                            Rect iconRect = null;

                            // The listener's rect is read as offsets (left, top) and size (right
                            // as width, bottom as height), not as a screen position.
                            Rect sizeRect = reflowableView.highlightListener.getNoteIconRect(highlightRect.highlight.color, highlightRect.highlight.style);
                            int offsetY = sizeRect.top;
                            int offsetX = sizeRect.left;

                            int iconLeft = 0;
                            int iconTop = (int) highlightRect.top;
                            int iconHeight = sizeRect.height();

                            float SL = 0.03f;
                            float SR = 0.93f;

                            // Icons go in a margin column: 93% of the width on single pages, and
                            // on double pages 3% or 93% depending on which half the highlight
                            // starts in. For example, a 1000 px single page with offsetX 10 gives
                            // iconLeft 920.
                            if (reflowableView.isDoublePaged()) {
                                if (highlightRect.left < getWidth() / 2) {
                                    iconLeft = (int) (getWidth() * SL);
                                    iconLeft -= offsetX;
                                } else {
                                    iconLeft = (int) (getWidth() * SR);
                                    iconLeft += offsetX;
                                }
                            } else {
                                iconLeft = (int) (getWidth() * SR);
                                iconLeft -= offsetX;
                            }

                            iconTop += offsetY;
                            iconRect = new Rect(iconLeft, iconTop, iconLeft + sizeRect.right, iconTop + sizeRect.bottom);

                            //다른 아이콘과 겹치지 않을 때까지 아래로 내린다.
                            while (reflowableView.isIconRectIntersected(iconRect, tempHighlight)) {
                                iconTop += iconHeight;
                                iconRect = new Rect(iconLeft, iconTop, iconLeft + sizeRect.right, iconTop + sizeRect.bottom);
                            }

                            Rect original = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                            if (icon != null && !icon.isRecycled()) {
                                canvas.drawBitmap(icon, original, iconRect, paint);

                                // Registering the placed rect lets later icons on this page detect
                                // it in isIconRectIntersected and step past it.
                                NoteIconRect nir = new NoteIconRect();
                                nir.left = iconRect.left;
                                nir.top = iconRect.top;
                                nir.right = iconRect.right;
                                nir.bottom = iconRect.bottom;
                                nir.highlight = tempHighlight;
                                nir.pageIndex = highlightRect.pageIndex;

                                reflowableView.addIconRect(nir);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * fc must be the caret earlier in reading order; drawSelection guarantees this. Margins scale
     * with the view: spacing is width × horizontalGapRatio × 0.15 (1000 px at ratio 0.1 gives 15)
     * and vspacing is height × verticalGapRatio × 0.3. Caret y is the centre of its line, hence
     * the ±height/2 bounds.
     */
    private void drawArea(Canvas canvas, Caret fc, Caret lc, int color) {
        if (fc == null || lc == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        int spacing =  (int)((float)getWidth() * reflowableView.horizontalGapRatio * 0.15);
        int vspacing = (int)((float)getHeight() * reflowableView.verticalGapRatio * 0.3);

        if(!reflowableView.isVerticalWriting()){
            if(!reflowableView.isRTL()){
                // Carets less than 2 px apart vertically count as the same line, giving a single
                // band. Otherwise three bands are drawn: the tail of the first line to the right
                // margin, the head of the last line from the left margin, and the block between
                // them.
                if (Math.abs(fc.y - lc.y) < 2) {
                    canvas.drawRect(fc.x, fc.y - fc.height / 2, lc.x + lc.width, lc.y + lc.height / 2, paint);
                } else {

                    if (!skyControlHandler.isDoublePaged()) {
                        canvas.drawRect(fc.x, fc.y - fc.height / 2, getWidth() - spacing,
                                fc.y + fc.height / 2, paint);
                        canvas.drawRect(spacing, lc.y - lc.height / 2, lc.x + lc.width,
                                lc.y + lc.height / 2, paint);

                        canvas.drawRect(spacing, fc.y + fc.height / 2, getWidth() - spacing,
                                lc.y - lc.height / 2, paint);
                    } else {
                        // Double pages split at the centre: a first line on the left page stops at
                        // the gutter, and a last line on the right page starts after it.
                        if (fc.x < getWidth() / 2) {
                            canvas.drawRect(fc.x, fc.y - fc.height / 2, getWidth() / 2 - spacing,
                                    fc.y + fc.height / 2, paint);
                        } else {
                            canvas.drawRect(fc.x, fc.y - fc.height / 2, getWidth() - spacing,
                                    fc.y + fc.height / 2, paint);

                        }

                        if (lc.x + lc.width < getWidth() / 2) {
                            canvas.drawRect(spacing, lc.y - lc.height / 2, lc.x + lc.width,
                                    lc.y + lc.height / 2, paint);
                        } else {
                            canvas.drawRect(getWidth() / 2 + spacing, lc.y - lc.height / 2, lc.x + lc.width,
                                    lc.y + lc.height / 2, paint);


                        }

                        // A selection crossing the gutter fills the left page from below the first
                        // line to the bottom margin and the right page from the top margin down to
                        // the last line; otherwise the middle block stays within one page.
                        if (fc.x < getWidth() / 2 && lc.x + lc.width > getWidth() / 2) {
                            canvas.drawRect(spacing, fc.y + fc.height / 2, getWidth() / 2 - spacing,
                                    getHeight() - vspacing, paint);

                            canvas.drawRect(getWidth() / 2 + spacing, vspacing, getWidth() - spacing,
                                    lc.y - lc.height / 2, paint);
                        } else if (fc.x < getWidth() / 2 && lc.x + lc.width < getWidth() / 2) {
                            canvas.drawRect(spacing, fc.y + fc.height / 2, getWidth() / 2 - spacing,
                                    lc.y - lc.height / 2, paint);
                        } else {
                            canvas.drawRect(getWidth() / 2 + spacing, fc.y + fc.height / 2, getWidth() - spacing,
                                    lc.y - lc.height / 2, paint);
                        }
                    }
                }
            }else{
                // RTL mirrors the bands: the first line runs from the left margin to the first
                // caret's right edge, and the last line runs from the last caret to the right
                // margin. Here same-line detection needs exact y equality.
                if (fc.y == lc.y) {
                    canvas.drawRect(lc.x, lc.y - lc.height / 2, fc.x + fc.width, fc.y + fc.height / 2, paint);
                } else {
                    canvas.drawRect(spacing, fc.y - fc.height / 2, fc.x + fc.width, fc.y + fc.height / 2, paint);
                    canvas.drawRect(lc.x, lc.y - lc.height / 2, getWidth() - spacing, lc.y + lc.height / 2, paint);
                    canvas.drawRect(spacing, fc.y + fc.height / 2, getWidth() - spacing, lc.y - lc.height / 2, paint);
                }
            }
        }else{//세로쓰기



            // Vertical text: carets in one column give a single band stretched 0.8 × height past
            // each caret. Otherwise the first caret's column runs down to the bottom margin, the
            // last caret's column runs from the top margin, and the columns between, lying to the
            // left of the first caret, are filled.
            if(fc.x == lc.x){
                canvas.drawRect(fc.x, fc.y - (int)(fc.height * 0.8), lc.x + lc.width, lc.y + (int)(lc.height * 0.8), paint);
            }else{
                //현재 페이지에 해당 하는 부분만 , 하일라이트를 그려줘야 한다.

                canvas.drawRect(fc.x, fc.y - fc.height / 2, fc.x + fc.width, getHeight() - vspacing, paint);
                canvas.drawRect(lc.x, vspacing, lc.x + lc.width, lc.y + lc.height / 2, paint);

                //두 캐럿 사이의 열들을 채운다.
                canvas.drawRect(lc.x + lc.width, vspacing, fc.x, getHeight() - vspacing, paint);

            }
        }


    }

    /**
     * Returns without drawing when no handler is set. If either caret is missing, selection mode
     * is switched off from within the draw.
     */
    private void drawSelection(Canvas canvas) {

        if(skyControlHandler == null){
            return;
        }

        Caret fc = getFirstCaret();
        Caret lc = getSecondCaret();

        if ( fc == null || lc == null) {
            setSelectMode(false);
            return;
        } else {
            // drawArea needs the earlier line first: in horizontal text that is the smaller y, and
            // in vertical text, where columns run right to left, the larger x.
            if(!reflowableView.isVerticalWriting()){
                if (fc.y > lc.y) {
                    drawArea(canvas, lc, fc, reflowableView.selectionColor);
                } else {
                    drawArea(canvas, fc, lc, reflowableView.selectionColor);
                }
            }else{
                if (fc.x < lc.x) {
                    //최종 캐럿과 시작 캐럿을 바꿔서 넣어줘야 한다.
                    drawArea(canvas, lc, fc, reflowableView.selectionColor);
                } else {
                    drawArea(canvas, fc, lc, reflowableView.selectionColor);
                }
            }
        }

    }

    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();

        // OR-ing in 0xFF000000 makes the fill opaque even if the stored colour has no alpha.
        paint.setColor(0xFF000000 | reflowableView.backgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    /**
     * Covers the bottom 25 px strip, with the reading view's bottom bitmap when it has a
     * background image, or else with the plain background colour.
     */
    private void drawHideRect(Canvas canvas) {

        Paint paint = new Paint();

        if (reflowableView.hasBackground()) {
            if (reflowableView.bottomBitmap != null && !reflowableView.bottomBitmap.isRecycled()) {
                canvas.drawBitmap(reflowableView.bottomBitmap, 0, getHeight() - 25, paint);
            }
        } else {
            paint.setColor(reflowableView.backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, getHeight() - 25, getWidth(), getHeight()), paint);
        }
    }

    /**
     * Converts dp to px as dp × densityDpi / 160, truncated. For example, 20 dp at 480 dpi gives
     * 60 px.
     */
    public int getPX(float dp){
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int densityDPI = metrics.densityDpi;
        float densityRatio = densityDPI/160f;
        int pixel = (int)(dp * densityRatio);
        return pixel;
    }

    /**
     * Shades a 20 dp band on each side of the centre line on double pages. The gradient is defined
     * from the centre outward to the right, and MIRROR tiling repeats it reversed to the left, so
     * the shadow is darkest at the spine and fades symmetrically.
     */
    private void drawPagesCenter(Canvas canvas){
        if(!reflowableView.isDoublePaged()){
            return;
        }

        int gw = getPX(20);
        int gh = getHeight();
        int gx = getWidth() / 2;
        int gy = 0;

        //검정
        int FDM = 0x40707070;
        //투명
        int FDF = 0;

        int[] colorList = new int[]{0x90909090,0x50909090,0x05909090,0};
        float[] positionList = new float[]{0f,0.07f,0.8f,1.0f};

        Shader shader = new LinearGradient(gx, 0, gx + gw, 0, colorList, positionList, Shader.TileMode.MIRROR);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        canvas.drawRect(new RectF(gx - gw, gy, gx + gw, gh), paint);
    }

    private void drawTest(Canvas canvas, int color){
    }

    private void drawWatermark(Canvas canvas) {
        Paint paint = new Paint();

        String watermark = "SkyEpub";

        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);

        int textSize = 50;
        int pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
        paint.setTextSize(pixel);

        canvas.drawText(watermark, getWidth() / 2, getHeight() / 2, paint);



        watermark = "None Commercial";

        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);


        textSize = 23;
        pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
        paint.setTextSize(pixel);

        canvas.drawText(watermark, getWidth() / 2, getHeight() / 2 + getPX(25), paint);

    }

    /**
     * Same layout as the fixed watermark, with both lines supplied by the caller.
     */
    private void drawWatermark(Canvas canvas, String watermark0, String watermark1) {

        Paint paint = new Paint();

        String watermark = watermark0;

        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);

        int textSize = 50;
        int pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
        paint.setTextSize(pixel);

        canvas.drawText(watermark, getWidth() / 2, getHeight() / 2, paint);



        watermark = watermark1;

        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);


        textSize = 23;
        pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
        paint.setTextSize(pixel);

        canvas.drawText(watermark, getWidth() / 2, getHeight() / 2 + getPX(25), paint);

    }

    /**
     * Needs a listener, page information for the current page and a non-NaN book position, and
     * draws nothing otherwise. The listener decides whether this page is bookmarked, and the
     * matching cached bitmap is scaled in full into the rect the listener returns for that state.
     */
    private void drawBookmark(Canvas canvas){

        if(reflowableView.bookmarkListener == null){
            return;
        }

        Paint paint = new Paint();


        PageInformation pi = reflowableView.getPageInformationByPageIndex(reflowableView.pageIndex);

        if(pi == null){
            return;
        }

        if(Double.isNaN(pi.pagePositionInBook)){
            return;
        }




        boolean isMarked = reflowableView.bookmarkListener.isBookmarked(pi);

        // Each state keeps its own cached bitmap, so the listener is asked for the bitmap of a
        // given state only until it returns one that is not null.
        if(isMarked){
            if(markedBitmap == null){
                markedBitmap =  reflowableView.bookmarkListener.getBookmarkBitmap(isMarked);
            }

            markedRect = reflowableView.bookmarkListener.getBookmarkRect(isMarked);

            if(markedBitmap == null || markedRect == null){
                return;
            }

            Rect original = new Rect(0, 0, markedBitmap.getWidth(), markedBitmap.getHeight());


            if (markedBitmap != null && !markedBitmap.isRecycled()) {
                canvas.drawBitmap(markedBitmap, original, markedRect, paint);
            }
        }else{
            if(markBitmap == null){
                markBitmap =  reflowableView.bookmarkListener.getBookmarkBitmap(isMarked);
            }

            markRect = reflowableView.bookmarkListener.getBookmarkRect(isMarked);

            if(markBitmap == null || markRect == null){
                return;
            }

            Rect original = new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight());


            if (markBitmap != null && !markBitmap.isRecycled()) {
                canvas.drawBitmap(markBitmap, original, markRect, paint);
            }
        }

    }



}
