/*
 * Builds the on-screen rectangles for one highlight from a text result in which rectangles are
 * separated by "###" and each rectangle reads "left=..&top=..&right=..&bottom=..&end=..". Each
 * piece is parsed by makeRectFromString, turned into view coordinates through the shared
 * ReflowableView, split into a page index plus an offset within that page, and kept in the list.
 * The list can be merged with other lists, trimmed per highlight or by index, and handed to
 * drawing as Android Rects.
 */
package com.syrevan.epub;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Every coordinate conversion and layout flag is read from reflowableView, so it must be set
 * before any rectangle is parsed.
 */
class HighlightRects{
	ReflowableView reflowableView;
	ArrayList<HighlightRect> rects;
	boolean isStart = false;
	int toInt(String value){
		return reflowableView.toInt(value);
	}
	/**
	 * Empty pieces between separators are skipped, and a piece that makeRectFromString rejects
	 * (returns null) is dropped rather than stored.
	 */
	public HighlightRects(String rawString, ReflowableView reflowableView, boolean isStart){
		this.reflowableView = reflowableView;
		rects = new ArrayList<HighlightRect>();
		this.isStart = isStart;
		String[] rectStrings = rawString.split("###");
		
		for(int i=0;i<rectStrings.length;i++){
			if(rectStrings[i] == null || rectStrings[i].length() == 0) continue;
			HighlightRect rect = makeRectFromString(rectStrings[i], isStart);
			if(rect != null){
				addHighlightRect(rect);
			}
		}
	}
	/**
	 * Creates an empty list to be filled through addHighlightRect or addHighlightRects; isStart
	 * stays false here.
	 */
	public HighlightRects(ReflowableView reflowableView){
		rects = new ArrayList<HighlightRect>();
		this.reflowableView = reflowableView;
	}

	
	/**
	 * Returns the text between startTag and endTag. For example, with target
	 * "left=10&top=20&right=30&bottom=40&end=1", startTag "left=" and endTag "&top", si is 0, tsi
	 * is 5 and ei is 7, giving "10". Both tags must be present, with endTag after startTag, or
	 * substring throws.
	 */
	private String getValueFromString(String target, String startTag, String endTag){
		if(target == null || target.length() == 0 || startTag == null || startTag.length() == 0 || endTag == null || endTag.length() == 0) return null;
		int si = target.indexOf(startTag);
		int ei = target.indexOf(endTag);
		int tsi = si+startTag.length();
		int tl = ei-tsi;
		String res = target.substring(tsi,ei);
		return res;
	}

	
		
	public void debug(String msg){
		Log.w("EPub", msg);
	}
	
	/**
	 * Removes every rectangle that belongs to the given highlight. The iterator's own remove is
	 * used so that elements can be deleted while the loop is still walking the list.
	 */
	public void remove(Highlight highlight){
		Iterator iter = rects.iterator();
		while(iter.hasNext()){
			HighlightRect rect = (HighlightRect)iter.next();
			if( rect.highlight.equals(highlight) ){
				iter.remove();
			}
		}
	}
		
	/**
	 * Remainder that is never negative when b is positive. For example, mod(-3, 10) gives -3 from
	 * %, then adds 10 to return 7.
	 */
	public int mod(int a, int b){
		int r = a%b;
		return r<0?r+b:r;		
	}
	
	/**
	 * Returns null for short input, input containing "undefine", and, in left-to-right layout, a
	 * negative page index.
	 */
	HighlightRect makeRectFromString(String result, boolean isStart){
		if(result.isEmpty()||result==null) return null; //EOF or wrong returned.
		
		if(result.length() < 20) return null;
		if(result.contains("undefine")) return null;
			
		///////////////////////////////////////////////////////////////////////////////////////////////
		//[ result ]
		// left=0&top=1&right=2&bottom=3&end=4
		///////////////////////////////////////////////////////////////////////////////////////////////
		
		HighlightRect rect = new HighlightRect();
		String res = getValueFromString(result, "left=", "&top");

		// In horizontal right-to-left layout the raw left and right values are swapped into right
		// and left. Vertical writing keeps them as they are.
		if(reflowableView.isRTL() == false){
			rect.left = toInt(res);
			rect.left = reflowableView.toViewValueX(rect.left);
		}else{
			if(reflowableView.isVerticalWriting()){
				rect.left = toInt(res);
				rect.left = reflowableView.toViewValueX(rect.left);
			}else{
				rect.right = toInt(res);
				rect.right = reflowableView.toViewValueX(rect.right);
			}
		}
		
		res = getValueFromString(result, "top=", "&right");
		rect.top = toInt(res);
		rect.top = reflowableView.toViewValueY(rect.top);

	
		res = getValueFromString(result, "right=", "&bottom");

		if(reflowableView.isRTL() == false){
			rect.right = toInt(res);
			rect.right = reflowableView.toViewValueX(rect.right);		
		}else{
			if(reflowableView.isVerticalWriting()){
				rect.right = toInt(res);
				rect.right = reflowableView.toViewValueX(rect.right);		
			}else{
				rect.left = toInt(res);
				rect.left = reflowableView.toViewValueX(rect.left);								
			}
		}


		res = getValueFromString(result, "bottom=", "&end");
		rect.bottom = toInt(res);
		rect.bottom = reflowableView.toViewValueY(rect.bottom);
		
		double pageFactor = (double)reflowableView.pageWidth;
		double heightFactor = reflowableView.heightFactor;
		
		reflowableView.toViewValueY(heightFactor);
		
		
		// Left-to-right: with a converted page width of 1000 and left 2350, pageIndex is 2 and
		// left becomes 350.
		if(reflowableView.isRTL() == false){
			rect.pageIndex = (int)((double)rect.left / reflowableView.toViewValueX(pageFactor));
			rect.left = rect.left % reflowableView.toViewValueX(pageFactor);
			rect.right = rect.right % reflowableView.toViewValueX(pageFactor);
		}else{
			if(reflowableView.isVerticalWriting()){
				rect.pageIndex = (int)((double)rect.top / reflowableView.toViewValueY(heightFactor));
				rect.top = rect.top % reflowableView.toViewValueY(heightFactor);
				// After the vertical page offset is taken, top is moved up by 30 and bottom down
				// by 70.
				rect.top -= 30;
				rect.bottom = rect.bottom % reflowableView.toViewValueY(heightFactor);
				rect.bottom += 70;
			}else{ // horizontal rtl
				double dpf = (double)reflowableView.getDPF();
				double operand = pageFactor*dpf;
				// For example, operand 1000 and left -1500 gives ceil(-1.5) = -1, then -2, so
				// pageIndex is 2, and mod turns left into 500.
				rect.pageIndex = (int)Math.abs(Math.ceil(rect.left/(operand)) - 1);
				debug("rect.left " + rect.left + " operand " + operand + " pageIndex " + rect.pageIndex);

				rect.left = mod((int)rect.left,(int)operand);
				rect.right = mod((int)rect.right,(int)operand);
				
			}
		}
// Left-to-right only: the right edge is clamped to the view width minus a quarter of the gap. For
// example, width 1080 with a converted quarter gap of 20 gives 1060. This applies when right is
// negative, past that limit, or left of the left edge.
if(reflowableView.isRTL() == false){		
		
	
			int rw = reflowableView.getWidth();
			int rm = (int)(rw-reflowableView.toViewValueX(reflowableView.gap/4));
			
			if(rect.right<0 || rect.right > rm || (rect.right < rect.left)){
				rect.right = rm;
			}
			
			if(rect.pageIndex<0){
				rect = null;
			}
		}
		
		return rect;
	}
	
	public void addHighlightRect(HighlightRect rect){
		rects.add(rect);
	}
	
	/**
	 * Copies the references from newRects one by one; a null or empty argument is ignored.
	 */
	public void addHighlightRects(HighlightRects newRects){
		if(newRects == null) return;
		if(newRects.getSize() == 0) return;
		
		
		for(int i=0;i<newRects.getSize();i++){
			HighlightRect rect = newRects.getHighlightRect(i);
			addHighlightRect(rect);
		}
	}
	
	/**
	 * Returns null instead of throwing when index is at or past the end.
	 */
	public HighlightRect getHighlightRect(int index){

		
		if(rects.size() == 0) return null;
		if(index >= rects.size()) return null;
		return (HighlightRect)rects.get(index);
	}
	
	public void removeHighlightRect(int index){
		if(rects.size() == 0) return;
		if(index >= rects.size()) return;
		rects.remove(index);
	}
	
	public void removeAll(){
		rects.clear();
	}
	
	public int getSize(){
		return rects.size();
	}
	
	/**
	 * Skips rectangles marked deleted and truncates each coordinate to int for drawing.
	 */
	public ArrayList<Rect> getArrayList(){
		ArrayList<Rect> rs = new ArrayList<Rect>();
		
		for(int i=0;i<rects.size();i++){
			HighlightRect rc = getHighlightRect(i);
			if(rc.deleted == false){
				Rect rect = new Rect((int)rc.left, (int)rc.top, (int)rc.right, (int)rc.bottom);
				rs.add(rect);
			}
			
		}
		
		return rs;
	}
	
}
