/*
 * Lets native code decode images and rasterize text on the Java side, and hands back the results
 * in public fields. For images, fillImageFileData allocates a buffer that the caller fills with
 * encoded bytes, and loadImage then decodes it into ARGB pixels plus their size, pitch and alpha
 * flag. For text, drawText draws white glyphs into one reused 100x100 bitmap and copies them out.
 * getTextSize only measures the text. Both methods share the TextPaint oFont.
 */
package com.norterel.android.jgxcore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class JNIGraphUtils {
	//1. Image
	public Bitmap fontImage = null;
	public Canvas fontCanvas = null;
	public byte[] aImageFileData = null;
	public int iImageWidth = 0;
	public int iImageHeight = 0;
	public int iImagePitch = 0;
	public int iImageAlpha = 0;
	public int[] aImageData = null;

	//3. Text
	public int iTextWidth = 0;
	public int iTextHeight = 0;
	public int iTextPitch = 0;
	public int iTextAlpha = 0;
	public int[] aTextData = null;
	
	public TextPaint oFont;
	boolean mSystemFont = true;
	
	JNIGraphUtils(Context context){
		//font image
    	fontImage = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    	fontCanvas = new Canvas(fontImage);
    	fontImage.eraseColor(Color.TRANSPARENT);
    	
    	// 10000 = 100*100 ints, one per pixel of fontImage, so a full copy with stride 100 fits.
    	aTextData = new int[10000];
    	
    	Resources res = context.getResources();
    	oFont = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    	oFont.density = res.getDisplayMetrics().density;
	}
	
	//2. Font
	public void setFontFace(Typeface font){
		// Once a custom face is set, drawText stops replacing the typeface, so its attribute
		// argument no longer has any effect.
		mSystemFont = false;
		oFont.setTypeface(font);
		oFont.setAntiAlias(true);
	}
	
	public void fillImageFileData(int totalSize){
		aImageFileData = new byte[totalSize];
	}
	
	/**
	 * Returns 0 on success and -1 if the bytes can't be decoded. The encoded buffer is dropped
	 * either way, so fillImageFileData must run again before the next load.
	 */
	public int loadImage() {
		Bitmap img = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);
		int ret = 0;
		aImageFileData = null;
		
		if (img != null) {
			iImageWidth = img.getWidth();
			iImageHeight = img.getHeight();
			// Bytes per row at 4 bytes per ARGB pixel, e.g. width 30 gives 120.
			iImagePitch = iImageWidth << 2;
			iImageAlpha = img.hasAlpha() ? 1 : 0; 
			aImageData = new int[iImageWidth * iImageHeight];
			img.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);
			img.recycle();
		}
		else {
			ret = -1;
		}
		
		return ret;
	}

	public void releaseImageData() {
		aImageFileData = null;
		aImageData = null;
	}
		
	public void drawText(String text, int attribute, int size) {
		if (mSystemFont) {
			switch (attribute) {
				case 1:
					oFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					break;
				case 2:
					oFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
					break;
				default:
					oFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
					break;
			}
		}
	        // 根据需要进行测量
	        oFont.setTextSize(size);
	        
	        fontImage.eraseColor(Color.TRANSPARENT);
	        oFont.setColor(Color.WHITE);
	        iTextWidth = (int)oFont.measureText(text);
	        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
	        oFont.getFontMetricsInt(fm);
	        // ascent is negative, so ascent -20 and descent 5 give a height of 25, and drawing at
	        // y = -ascent puts the top of the line at row 0.
	        iTextHeight = fm.descent - fm.ascent;
	        fontCanvas.drawText(text, 0, -fm.ascent, oFont);
	        // Copies only the top-left min(width,100) by min(height,100) block, with stride 100.
	        // For zero-width text, aTextData keeps its previous pixels.
	        if (iTextWidth > 0) {
		        fontImage.getPixels(aTextData, 0, fontImage.getWidth(), 0, 0, Math.min(iTextWidth, fontImage.getWidth()), Math.min(iTextHeight, fontImage.getHeight()));
        	}
	        // The pitch is that of the whole bitmap (100*4 = 400 bytes), not of the text width.
	        iTextPitch = fontImage.getWidth()<<2;
	    }
	    
	    /**
	     * Measures with whatever typeface the paint currently holds, i.e. the last drawText
	     * attribute or setFontFace.
	     */
	    public void getTextSize(String text, int size){
	    	oFont.setTextSize(size);
	        iTextWidth = (int)oFont.measureText(text);
	        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
	        oFont.getFontMetricsInt(fm);
	        iTextHeight = fm.descent - fm.ascent;
	    }
}
