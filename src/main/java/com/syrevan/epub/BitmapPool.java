/*
 * Keeps page bitmaps in a vector of BitmapIndexed entries, looks them up by page index while
 * skipping recycled ones, and evicts every entry outside a window around the current page. Lookups
 * scan linearly and return the first live match, so a later duplicate index stays hidden behind an
 * earlier live one.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

class BitmapPool {
	public void debug(String msg){if(Setting.isDebug()) Log.w(Setting.getTag(), msg);}

	Vector<BitmapIndexed> bitmaps = new Vector<BitmapIndexed>();
	public void clearAll(){
		Iterator<BitmapIndexed> it = bitmaps.iterator();
		while(it.hasNext()){
			BitmapIndexed bi = it.next();
			bi.bitmap.recycle();
			bi.bitmap = null;
			it.remove();
		}
		bitmaps.clear();
	}
	@Override
	protected void finalize() throws Throwable, IOException {
		super.finalize();
		clearAll();
	}

	public void dumpBitmapIndexeds(){
	}

	/**
	 * Keeps pages in the inclusive range midIndex-delta to midIndex+delta; with midIndex 10 and
	 * delta 2, pages 8 through 12 survive and all others are recycled and removed from the vector.
	 */
	public void cleanUnusedBitmaps(int midIndex, int delta){
		int lowLimit = midIndex - delta;
		int highLimit = midIndex + delta;
		Iterator<BitmapIndexed> it = bitmaps.iterator();
		while(it.hasNext()){
			BitmapIndexed bi = it.next();
			// -1000 marks an entry whose bitmap was already cleared, so it is skipped instead of
			// being recycled again.
			if(bi.pageIndex==-1000) continue;
			if(bi.bitmap.isRecycled()) continue;
			if(bi.pageIndex<lowLimit || bi.pageIndex>highLimit){
				bi.pageIndex = -1000;  //clearing this index bit-map
				bi.bitmap.recycle();
				bi.bitmap = null;
				it.remove();
			}
		}
	}
	
	public boolean bitmapExists(int pageIndex){
		Iterator<BitmapIndexed> it = bitmaps.iterator();
		while(it.hasNext()){
			BitmapIndexed bi = it.next();
			if(bi.pageIndex==pageIndex && !bi.bitmap.isRecycled()) return true;
		}
		return false;
	}
	
	public void addBitmapIndexed(BitmapIndexed bitmapIndexed){
		bitmaps.add(bitmapIndexed);
	}
	public void addBitmap(int pageIndex, Bitmap bitmap){
		BitmapIndexed bi = new BitmapIndexed(pageIndex, bitmap);
		addBitmapIndexed(bi);
	}
	public BitmapIndexed getBitmapIndexed(int index){
		Iterator<BitmapIndexed> it = bitmaps.iterator();
		while(it.hasNext()){
			BitmapIndexed bi = it.next();
			if(bi.pageIndex==index && !bi.bitmap.isRecycled()) return bi;
		}
		return null;
	}
	public Bitmap getBitmap(int pageIndex){
		Iterator<BitmapIndexed> it = bitmaps.iterator();
		while(it.hasNext()){
			BitmapIndexed bi = it.next();
			if(bi.pageIndex==pageIndex && !bi.bitmap.isRecycled()) return bi.bitmap;
		}
		return null;
	}
	
}
