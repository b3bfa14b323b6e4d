/*
 * Turns raw touch events into page actions on the attached ReflowableView. Presses and drags go
 * straight to touchStart and touchMove. On release, a short horizontal travel counts as a tap that
 * turns the page by side, and anything longer goes to touchEnd. Touches are ignored in scroll mode
 * or when no book is loaded, so setReflowableView must be called before any touch arrives.
 */
package com.syrevan.epub;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class SkyBaseView extends View {
	
	ReflowableView reflowableView; 
	
	public SkyBaseView(Context context) {
		super(context);
	}
	
	public void setReflowableView(ReflowableView reflowableView){
		this.reflowableView = reflowableView;
	}
	private void debug(String msg){
		Log.w("EPub", msg);
	}
	
	boolean isMoved = false;

	int oldX;
	public boolean onTouchEvent(MotionEvent event) 
	{
		super.onTouchEvent(event);
		
		if ( reflowableView.isScrollMode ) return false;
		if ( reflowableView.book == null ) return false;
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		

		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				isMoved = false;
				reflowableView.touchStart(x,y);
				oldX = x;
				
				return true;
			}
			
			case MotionEvent.ACTION_MOVE:
			{
				isMoved = true;
				reflowableView.touchMove(x, y);
		
				return true;
			}
			
			case MotionEvent.ACTION_UP:
			{
				// Horizontal travel under 8 pixels counts as a tap. A tap on the left half calls
				// gotoLeft and on the right half calls gotoRight, but only when navigation areas
				// are enabled; a tap does not call touchEnd.
				if(Math.abs(x- oldX) < 8){
					if(reflowableView.isNavigationAreaEnabled ){
						if( x < this.getWidth()/2){
							reflowableView.gotoLeft();					
						}
						else{
							reflowableView.gotoRight();			
						}			
					}
				}
				else{
					reflowableView.touchEnd(x,y);
				}
				
				isMoved = false;
				return false;
			}

		}
		

		return true;
	}
}
