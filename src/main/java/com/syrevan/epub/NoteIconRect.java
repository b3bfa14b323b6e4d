/*
 * Bounds, page and highlight of a note icon. The contains and intersect tests build a new Android
 * Rect on each call, so only that temporary Rect changes. Equality needs the page, the highlight
 * and all four edges to match.
 */
package com.syrevan.epub;

import android.graphics.Rect;

class NoteIconRect {
	int left;
	int top;
	int right;
	int bottom;
	Highlight highlight;
	int pageIndex;
	public boolean contains(int cx, int cy){
		Rect rect = new Rect(left,top,right,bottom);
		if(rect.contains(cx, cy)){
			return true;
		}
		return false;
	}

	public boolean intersect(Rect targetRect){
		Rect rect = new Rect(left,top,right,bottom);
		if(rect.intersect(targetRect)){
			return true;
		}
		return false;
	}

	public boolean equals(NoteIconRect targetRect){
		if(pageIndex == targetRect.pageIndex && highlight.equals(targetRect.highlight) && left == targetRect.left && top == targetRect.top && right == targetRect.right && bottom == targetRect.bottom ){
			return true;
		}
		return false;
	}
}
