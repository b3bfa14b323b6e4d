/*
 * View layered over the reader. It draws edge strips from the controller's stack image, the
 * controller's center image across the page when allowed, and a watermark when the controller is
 * not licensed. It also watches touches. A press on the web view's left or right edge followed by
 * a release curls toward that side. A horizontal drag of more than 10 px from an edge press is
 * replayed to the controller as a new down event. setController must be called before any drawing
 * or touch handling, since both read the controller.
 */
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

class LicenseOverlayView extends View {
	
	SkyBookView controller;
	boolean showBitmap = false;
	boolean touchDisabled = false;
	int unusedInt1 = 0;
	int unusedInt2 = 0;
	int downX = 0;
	int downY = 0;
	
	float zoom;
	Rect pageRect;
	
	boolean dragging;
	boolean dragLeft, dragRight;
	
	public void setController(SkyBookView c){
		controller = c;
	}
	
    public LicenseOverlayView(Context context) {
        super(context.getApplicationContext());
    }  
    
    public void setTouchable(boolean f){
    	touchDisabled = !f;
    }
        
    /**
     * Stores the page rectangle and zoom used by both drawing methods; in single-paged mode the
     * center image is never shown, whatever show says.
     */
    public void setPage(Rect rect, float z, boolean show){
    	pageRect = rect;
    	zoom = z;
    	this.invalidate();  
    	showBitmap = show;
    	if(controller.isSinglePaged()) showBitmap = false;
    }   
        
    private void drawCurrentPage(Canvas canvas){      
    	if(controller.isSinglePaged()) return;
    	if(controller.centerImage != null){
	    	if(pageRect != null){
	    		Paint paint = new Paint();
	    		// Example: a 400 px wide center image at zoom 1.5 becomes 600 px wide; with
	    		// pageRect left 100 and width 800, centerX is 500, so it spans 200 to 800 and is
	    		// stretched to the page's full height.
	    		int zoomedWidth = (int)(controller.centerImage.getWidth() * zoom);
	    		
	    		int centerX = pageRect.left + pageRect.width()/2;
	    		int left = centerX - zoomedWidth/2; 
	    		int top = pageRect.top;
	    		int right = centerX + zoomedWidth/2;;
	    		int bottom = pageRect.bottom;
	    		Rect from = new Rect(0,0, controller.centerImage.getWidth(), controller.centerImage.getHeight());
	    		Rect to = new Rect(left, top, right, bottom);
	    		canvas.drawBitmap(controller.centerImage, from, to, paint);   
	    	}
    	}
    	    	
    }
        
    private void drawEdgeHandles(Canvas canvas){
    	if(controller.stackImage==null) return;
    	if(pageRect == null) return;
    	
		Paint paint = new Paint();
		
		// Strip width scales with zoom: at zoom 2 each strip is 24 px wide, the left one starting
		// at pageRect.left and the right one ending one pixel past pageRect.right.
		int zoomedHandle = (int)(12 * zoom);
		
		
		Rect from = new Rect(0,0,controller.stackImage.getWidth(), controller.stackImage.getHeight());
		Rect leftTo = new Rect(pageRect.left, pageRect.top, pageRect.left + zoomedHandle, pageRect.bottom);
		
		canvas.drawBitmap(controller.stackImage, from, leftTo, paint);
		Rect rightTo = new Rect(pageRect.right - zoomedHandle, pageRect.top, pageRect.right +1, pageRect.bottom);
		canvas.drawBitmap(controller.stackImage, from, rightTo, paint);
		
    }
    
    
    
    
    public int dpToPx(float dp){
    	DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
    	// Uses 160 dpi as the baseline and truncates the result: 25 dp at 320 dpi gives 50 px.
    	int px = (int) (dp * (displayMetrics.densityDpi / 160f));
    	return px;
    }
    
    // Unlicensed builds get a watermark drawn over the page.
    private void drawWatermark(Canvas canvas) {
        if (controller.isLicensed()) return;

        Paint mainPaint = new Paint();
        String mainText = "SkyEpub";
        mainPaint.setColor(Color.LTGRAY);
        mainPaint.setTextAlign(Align.CENTER);
        // Font sizes are converted from dp through the display metrics, so the text keeps its
        // physical size at any screen density.
        int mainFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        mainPaint.setTextSize(mainFontSize);
        canvas.drawText(mainText, getWidth()/2, getHeight()/2, mainPaint);
        
        // The second line reuses the same Paint at a smaller size and sits 25 dp below the
        // centered first line.
        Paint subPaint = mainPaint;
        String subText = "None Commercial";
        subPaint.setColor(Color.LTGRAY);
        subPaint.setTextAlign(Align.CENTER);
        int subFontSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());;
        subPaint.setTextSize(subFontSize);
        canvas.drawText(subText, getWidth()/2, getHeight()/2+dpToPx(25), subPaint);
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {      
    	// Drawing order puts the edge strips first, then the center image, and the watermark last,
    	// on top.
    	drawEdgeHandles(canvas);
    	if(showBitmap) drawCurrentPage(canvas);    
        drawWatermark(canvas);
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The base handler always runs first; nothing is consumed until the controller is
    	// initialized and touch is enabled.
    	super.onTouchEvent(event);
    	if(controller.initialized == false) return false;
    	if(touchDisabled) return false;
    	int action = event.getAction();
    	int x = (int)event.getX();
    	int y = (int)event.getY();
    	switch(action){
	    	case MotionEvent.ACTION_DOWN:  
	    		downX = x; downY = y;
	    		// An edge press is claimed only when no hand-off drag is active, so the later move
	    		// and up events come back to this view.
	    		if(controller.webView.isLeftEdgeTouched(x, y)&&!dragging){ dragLeft = true; return true;}
	    		else if(controller.webView.isRightEdgeTouched(x,y)&&!dragging){ dragRight = true; return true;}
	    		// A new press after a hand-off drag clears all drag flags, which ends that drag's
	    		// state.
	    		if(dragging){ dragLeft = false; dragRight = false; dragging = false; };	    			    		
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		if(dragLeft){
	    			dragLeft = false; 
	    			// A release after an edge press with no hand-off curls toward the pressed
	    			// side, with calcGlFactors run first.
	    			controller.calcGlFactors();
	    			controller.curlToLeft(); 
	    			return true;
	    		}else if(dragRight){
	    			dragRight = false;
	    			controller.calcGlFactors();
	    			controller.curlToRight();
	    			return true;	    			
	    		}
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		// a horizontal drag that started on an edge is handed over to the controller as a new touch
	    		boolean moved = false; if(Math.abs(downX-x)>10) moved = true;
	    		// Only horizontal distance from the press counts: with downX 50, a move to x 61
	    		// hands off, but x 60 does not.
	    		if((dragLeft||dragRight)&&moved){
	    			MotionEvent evt = controller.makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
	    			dragging = true;
	    			controller.dispatchTouchEvent(evt);
	    			// Clearing the edge flags after the hand-off keeps the later release from also
	    			// starting a curl.
	    			dragLeft = false; dragRight = false;
	    			return false;
	    		}
	    		break;
    	}
    	return false;
    }
}
