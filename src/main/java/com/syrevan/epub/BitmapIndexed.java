/*
 * Pairs a page index with the bitmap rendered for it, and recycles that bitmap's pixel memory on
 * clean or at finalization.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;

import java.io.IOException;

class BitmapIndexed {
	int pageIndex;
	Bitmap bitmap;
	BitmapIndexed(int pageIndex, Bitmap bitmap){
		this.pageIndex = pageIndex;
		this.bitmap = bitmap;
	}
	public void clean(){
		bitmap.recycle();
		bitmap = null;
	}
	@Override
	protected void finalize() throws Throwable, IOException {
		super.finalize();
		try{
			// clean() leaves bitmap null, so this check stops finalize from recycling the same
			// bitmap twice.
			if(bitmap==null) return;
			bitmap.recycle();
			bitmap = null;
		}catch(Exception e){}
	}

}
