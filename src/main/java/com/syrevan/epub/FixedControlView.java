/*
 * Overlay drawn for a FixedView: page-stack edges at both sides of the content, an optional
 * pagesCenter bitmap between two pages and, when not licensed, a watermark; it also turns taps in
 * the web view's left or right navigation areas into page curls. update supplies the content
 * rectangle and scale the draw helpers need, and setFixedView must be called before drawing or
 * touch handling because both dereference fixedView. A drag that begins in a navigation area is
 * re-sent to the FixedView as a fresh down event, and the byPass flag makes this view let the next
 * down through.
 */
package com.syrevan.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

class FixedControlView extends View
{
    FixedView fixedView;
    Rect contentRect;
    float scale;
    boolean isDrawCenter = false;
    boolean disableUserInteraction = false;

    public FixedControlView(Context context) 
    {
    	super(context.getApplicationContext());
    }

    public void setFixedView(FixedView fv){fixedView = fv;}    
    public FixedControlView(Context context, AttributeSet attrs) 
    {
    	this(context.getApplicationContext(), attrs,0);	
    }
    
    public FixedControlView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context.getApplicationContext(), attrs, defStyle);
    }
    
    public void setUserInteractionEnabled(boolean bEnable)
    {
    	disableUserInteraction = !bEnable;
    }
    
    public void update(Rect rect, float scale, boolean drawCenter)
    {    
    	contentRect = rect;
    	this.scale = scale;
    	invalidate();
    	// invalidate only schedules a redraw, so the flag set here is already in place when onDraw
    	// runs; a single-paged layout always overrides it to false.
    	isDrawCenter = drawCenter;
    	if(fixedView.isSinglePaged()) isDrawCenter = false;
    }
    
    public void debug(String msg){
    	Log.w(Setting.getTag(), msg);
    }
    
    private void drawPagesCenter(Canvas canvas)
    {
    	if(fixedView.isSinglePaged()) return;
    	
    	if(fixedView.pagesCenter==null) return;
    	if(contentRect==null) return;
    	
        Paint paint = new Paint();    	
        // The center image keeps its own width times scale but stretches to the content height; a
        // 20 px image at scale 1.5 becomes 30 px, drawn from centerX-15 to centerX+15.
        int sw = (int)((float)fixedView.pagesCenter.getWidth()*scale);
        int centerX = contentRect.left + (contentRect.width()/2);        
        Rect src = new Rect(0,0, fixedView.pagesCenter.getWidth(), fixedView.pagesCenter.getHeight());
        Rect dst = new Rect(centerX - sw/2, contentRect.top, centerX + sw/2, contentRect.bottom);
        canvas.drawBitmap(fixedView.pagesCenter, src, dst, paint);        
        
    }
    
    private void drawStackViews(Canvas canvas)
    {
    	if(fixedView.pagesStack==null) return;
    	if(contentRect==null) return;
    	
        Paint paint = new Paint();
        // Each edge strip is 12 units times scale, e.g. 18 px at scale 1.5; the same bitmap is
        // drawn on the left edge and again on the right, the right strip reaching one pixel past
        // contentRect.right.
        int sw = (int)(12.0f*scale);
        Rect src = new Rect(0,0, fixedView.pagesStack.getWidth(), fixedView.pagesStack.getHeight());
        Rect dst = new Rect(contentRect.left,contentRect.top, contentRect.left+sw, contentRect.bottom);
        canvas.drawBitmap(fixedView.pagesStack, src, dst, paint);
        
        dst = new Rect(contentRect.right-sw, contentRect.top, contentRect.right+1, contentRect.bottom);
        canvas.drawBitmap(fixedView.pagesStack, src, dst, paint);        
    }

    /**
     * Converts dp to pixels as dp * densityDpi / 160, truncated; 25 dp on a 320 dpi screen gives
     * 50 px.
     */
    public int getPX(float dp)   
    {   
         final float scale =getContext().getResources().getDisplayMetrics().densityDpi;   
         int px   = (int) ((float) dp * (scale / (float) 160));   
         return(px);   
    }    
    
    private void drawWatermark(Canvas canvas){
    	if(fixedView.isLicensed()) return;    	
        Paint paint = new Paint();
        String message = "SkyEpub";
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        {
            int textSize = 50;
            // Both text sizes are in dp and become pixels through applyDimension; the second line
            // is centered 25 dp below the first.
            int pixel= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());                     
            paint.setTextSize(pixel);                
        }
        canvas.drawText(message, getWidth()/2, getHeight()/2, paint);
        message = "None Commercial";        
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        {
            int textSize = 23;
            int pixel= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());                            	
            paint.setTextSize(pixel);                
        }
        canvas.drawText(message, getWidth()/2, getHeight()/2+getPX(25), paint);
    }
    

    protected void onDraw(Canvas canvas)
    {
    	// Drawing order matters: edges first, then the center image, and the watermark last so it
    	// lies on top.
    	drawStackViews(canvas);
    	if(isDrawCenter) drawPagesCenter(canvas);
    	drawWatermark(canvas);
    }

    /**
     * lastX and lastY hold the down position; isLeftArea and isRightArea mark a gesture that began
     * in a navigation area; byPass is set after a drag was forwarded.
     */
    int oldX = 0;
    int oldY = 0;
	
    int lastX = 0;
    int lastY = 0;
    
    boolean isLeftArea;
    boolean isRightArea;
    
    boolean byPass;
    
	public boolean onTouchEvent(MotionEvent event) 
	{
	       super.onTouchEvent(event);
	       
	       // Touches return false until fixedView is initialized, or while interaction is
	       // disabled.
	       if(!fixedView.initialized) return false;
	       
	       if(disableUserInteraction) return false;
	       
	       int actionType = event.getAction();
	       int x = (int)event.getX();
	       int y = (int)event.getY();
	       switch(actionType)
	       {
	       case MotionEvent.ACTION_DOWN:
	    	   {	    		   
	    		   lastX = x; lastY = y;
	    		   
	    		   // Returning true for a down in a navigation area claims the rest of the
	    		   // gesture; while byPass is set this claim is skipped once, and that down clears
	    		   // all three flags and falls through to return false.
	    		   if(fixedView.webView.isLeftNavigationArea(x, y) && byPass==false)  
	    		   {
	    			   isLeftArea  = true;  
	    			   return true;
	    		   }
	    		   
	    		   else if(fixedView.webView.isRightNavigationArea(x, y)
	    				   && byPass==false)
	    		   {	    			   
	    			   isRightArea = true;
	    			   return true;
	    		   }
	    		   
	    		   else if(byPass)
	    		   {
	    			   isLeftArea = false;
	    			   isRightArea = false;
	    			   byPass  = false;
	    		   }
	    	   }	    	   
	           break;
	           
	       case MotionEvent.ACTION_MOVE:
	    	{
	    		boolean isRealMove = false;
	    		// Only horizontal distance counts: a down at x 100 and a move at 112 gives 12, a
	    		// real drag, while a move at 108 still counts as a tap.
	    		int ad = Math.abs(lastX-x);    		
	    		if(ad>10) isRealMove = true;
	    		else isRealMove = false;    		

	    		if((isLeftArea || isRightArea) && isRealMove){}
	    		else break;
	    			    
	    		// a real drag starting in a navigation area is handed over to the fixed view
	    		MotionEvent clonedEvent = fixedView.makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
	    		// byPass is set before dispatching so the next down is not claimed again, and both
	    		// area flags are cleared so the coming up event does not also curl.
	    		byPass  = true;
	    		fixedView.dispatchTouchEvent(clonedEvent);
	    		isLeftArea = false;
	    		isRightArea = false;
	    		return false;
	    	}
	    	   
	       case MotionEvent.ACTION_UP:
	       {
	    	   // A down and up in a navigation area with no real drag between them curls toward
	    	   // that side, with calcGlFactors run first.
	    	   if(isLeftArea)
               {
	    		   isLeftArea = false;
                   fixedView.calcGlFactors();                   	
            	   fixedView.curlToLeft();
                   return true;
               }
               else if(isRightArea)
               {
            	   isRightArea = false;
                   fixedView.calcGlFactors();                   
            	   fixedView.curlToRight();           	   
                   return true;
               }
            	           
	       }
	       }
	        
	       return false;
	    
	}


	


}
