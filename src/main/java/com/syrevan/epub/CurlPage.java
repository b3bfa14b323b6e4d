package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

/**
 * A curl page class used to describe the textures and blend color of a page.
 * 
 * Each page has two sides, front and back. Textures and colors can be assigned
 * separately to each side.
 * 
 */
public class CurlPage
{
    public static final int SIDE_FRONT = 1; // front side
    public static final int SIDE_BACK = 2; // back side
    public static final int SIDE_BOTH = 3; // both sides

    private Bitmap mTextureFront; // front texture
    private Bitmap mTextureBack; // Back texture
    private int mColorFront; // front color
    private int mColorBack; // back color
    private boolean mTexturesChanged; // current texture has changed

    /**
     * Default constructor
     */
    public CurlPage()
    {
        reset();
    }

    /**
     * Returns the color associated with given side
     * @param side Either SIDE_FRONT or SIDE_BACK
     * @return color
     */
    public int getColor(int side)
    {
        switch (side)
        {
        case SIDE_FRONT:
            return mColorFront;

        default:
            return mColorBack;
        }
    }

    /**
     * Rounds up to a power of two: 300 gives 512, and 512 stays 512. The >>32 step does nothing on
     * an int, and n≤0 gives 0.
     */
    private int getNextHighestPO2( int n )
    {
        n -= 1;
        n = n | (n >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return n + 1;
    }
    
    void debug(String msg){if(Setting.isDebug()) Log.w("EPub", msg);}

    /**
     * Returns scaled texture and rectangle containing the actual texture in
     * <code>textureRect</code>
     * @param textureRect Used to store the texture coordinates of the returned texture
     * @return Bitmap containing the texture
     */
    private Bitmap getTexture(Bitmap bitmap, RectF textureRect)
    {                
    	int w=0,h=0,newW=0,newH=0;
    	try
    	{
    		// Returns null for a missing or recycled source, so the caller must handle a null
    		// texture.
    		if(bitmap==null || bitmap.isRecycled()) return null;
    		
    		w=bitmap.getWidth();
    		h=bitmap.getHeight();
    		
   			newW = getNextHighestPO2(w);
   			newH = getNextHighestPO2(h);
    		
    		// The power-of-two canvas lets the texture be used where non-power-of-two sizes are
    		// unsupported. The extra area stays blank.
    		Bitmap bitmapTex = Bitmap.createBitmap(newW, newH, bitmap.getConfig());
    		
    		Canvas c = new Canvas(bitmapTex);
    		c.drawBitmap(bitmap, 0, 0, null);

    		// texX and texY are the fraction of the texture actually covered. For example, 300/512
    		// gives about 0.586.
    		float texX = (float)w/newW;
    		float texY = (float)h/newH;
    		
    		textureRect.set(0, 0, texX, texY);
    		    		    	
    		
    		return bitmapTex;
    		
   		}
        catch(Exception e)
        {
        	e.printStackTrace();
    		// If an error happens before newW or newH are set, this would create a 0×0 bitmap,
    		// which throws.
    		return Bitmap.createBitmap(newW, newH, bitmap.getConfig());
        }    	        
    }

    public Bitmap getTexture(RectF textureRect, int side)
    {
    	try{
	        switch (side)
	        {
	        case SIDE_FRONT:
	            return getTexture(mTextureFront, textureRect);
	        default:
	            return getTexture(mTextureBack, textureRect);
	            
	        }    			
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return null;
    }

    public boolean getTexturesChanged()
    {
        return mTexturesChanged;
    }

    /**
     * Returns true if page has different textures on each side
     * @return the hasTextureBack
     */
    public boolean hasBackTexture()
    {
        // This is reference or equals identity, so SIDE_BOTH (the same object) counts as no back
        // texture.
        return mTextureFront.equals(mTextureBack) == false;
    }

    /**
     * Each side is replaced with a 1×1 bitmap of its color, so neither texture is ever null
     * afterwards.
     */
    public void recycle(){
        if (mTextureFront!=null && !mTextureFront.isRecycled()) mTextureFront.recycle();
        mTextureFront = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        mTextureFront.eraseColor(mColorFront);
        if (mTextureBack!=null && !mTextureBack.isRecycled()) mTextureBack.recycle();
        mTextureBack = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        mTextureBack.eraseColor(mColorBack);
        mTexturesChanged = false;
    }    
    
    /**
     * Resets the page parameters to initial ones
     */
    public void reset()
    {
        // The colors are set before recycle() because recycle paints the placeholders with them.
        mColorBack = Color.WHITE;
        mColorFront = Color.WHITE;
        recycle();

    }
    

    /**
     * Sets color for the given side
     * @param color Color as ARGB integer
     * @param side Either SIDE_FRONT, SIDE_BACK or SIDE_BOTH
     */
    public void setColor(int color, int side)
    {
        switch (side)
        {
        case SIDE_FRONT:
            mColorFront = color;
            break;
        case SIDE_BACK:
            mColorBack = color;
            break;
        default:
            mColorBack = mColorFront = color;
        }
    }

    /**
     * Sets the texture for the front, back or both sides
     * @param texture Texture to set
     * @param side Side for which the texture is set
     */
    public void setTexture(Bitmap texture, int side)
    {

        // A missing or recycled texture becomes a 1×1 placeholder in that side's color. For
        // SIDE_BOTH, the front color is used.
        if (texture == null || texture.isRecycled())
        {
            texture = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    		if(side==SIDE_BACK) 
    			texture.eraseColor(mColorBack);
    		else
    			texture.eraseColor(mColorFront);            
        }

        switch (side)
        {
        case SIDE_FRONT:
        	{
        		if(mTextureFront!=null && !mTextureFront.isRecycled()) mTextureFront.recycle();
        		mTextureFront = texture;
        	}
            break;
        case SIDE_BACK:
        	{    
        		if(mTextureBack!=null && !mTextureBack.isRecycled()) mTextureBack.recycle();
        		mTextureBack = texture;
        	}
            break;
        case SIDE_BOTH:
        	{
	    		// For SIDE_BOTH, one bitmap is shared by both sides. Recycling either side later
	    		// also invalidates the other.
	    		if(mTextureFront!=null && !mTextureFront.isRecycled()) mTextureFront.recycle();
	    		if(mTextureBack!=null && !mTextureBack.isRecycled()) mTextureBack.recycle();
	    		mTextureBack = texture;
	    		mTextureFront = texture;        		
        	}
            break;
        }

        mTexturesChanged = true;
    }    
}
