/*
 * Base class for a rectangular overlay image that is drawn onto a page one output row at a time. A
 * subclass constructor copies the layout rectangle and supplies bmp. InitializeCoords must then
 * run to choose the rotation angle, the source quad srcpts and the placement fields. Then, for
 * each output row, drawToBitmapRow maps srcpts onto a one-pixel-tall target through a four-point
 * matrix. setMonochrome decides whether a desaturating paint is used, and dispose releases the
 * bitmap.
 */
package com.hp.apdkprintservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class OverlayInfo {
	// dimensions of the overlay as described by the layouts
	public Rect rect;
	
	// bitmap to be overlayed
	public Bitmap bmp;
	
	// describes content
	public String content = new String();
	
	/**
	 * Placement in output pixels: the top-left offset and the drawn extent, all set by
	 * InitializeCoords.
	 */
	int xLoc;
	int yLoc;
	int yPixels;
	int xPixels;
	/**
	 * Rotation in degrees, 0, 90 or 270; under AUTOMATIC a bitmap that is not wider than tall
	 * keeps the earlier value.
	 */
	int angle;
	/**
	 * Four corners of the bitmap region to draw, as x,y pairs in bitmap pixels, matched in order
	 * against the destination corners.
	 */
	float srcpts[];
	private boolean isMonochrome;
	
	
	/**
	 * Needs bmp set; widthPixels and heightPixels give the printable area, whose aspect ratio
	 * drives FITPAGE and FULLPAGECROP.
	 */
	public void InitializeCoords (int startX, int startY, int marginTopPix, int marginLeftPix, int widthPixels, int heightPixels, 
    		PageOrientation imageOrientation, PageScaling imageScaling) {
		float width = bmp.getWidth();
		float height = bmp.getHeight();
		float layoutAspectRatio = (float)heightPixels/(float)widthPixels;
		if (imageOrientation == PageOrientation.AUTOMATIC){
			// keeps the previous angle unless the bitmap is wider than tall
			if (bmp.getWidth() > bmp.getHeight())
				angle = 90;
		} else if (imageOrientation == PageOrientation.LANDSCAPE_CC90){
			angle = 90;
		} else if (imageOrientation == PageOrientation.LANDSCAPE_CC270){
			angle = 270;
		} else {
			angle = 0;
		}

		// NOSCALING draws the bitmap at its native size, positioned from its layout rectangle.
		if (imageScaling == PageScaling.NOSCALING){
	    	srcpts = new float[] {
	    			0,0,
	    			width,0,
    				width,height, 
    				0,height};
	    	if (angle == 0) {
	    		
	    		// top-left
	    		xLoc = rect.left - startX;
	    		yLoc = rect.top - startY;
	    		yPixels = bmp.getHeight();
	    		xPixels = bmp.getWidth();
	    	}
	    	else if (angle == 90) {
	    		
	    		// bottom-left
	    		xLoc = marginTopPix + widthPixels - rect.top - bmp.getHeight();
	    		yLoc =  rect.left - startY; 
	    		yPixels = bmp.getWidth();
	    		xPixels = bmp.getHeight();
	    	}
	    	else {
	    		
	    		// bottom-right
	    		xLoc = rect.top - startX;
    			yLoc = marginLeftPix + heightPixels - rect.left - bmp.getWidth();
    			yPixels = bmp.getWidth();
	    		xPixels = bmp.getHeight();
	    	}
    	} else if (imageScaling == PageScaling.FITPAGE) {
	    	srcpts = new float[] {
	    			0,0,
	    			width,0,
    				width,height, 
    				0,height};

	    	float imageAspectRatio;
	    	if (angle == 0) {
	        	imageAspectRatio = height/width;
	        	// Example at angle 0: a 1000x2000 bitmap (ratio 2) in a 1000x1000 area (ratio 1)
	        	// takes this branch, giving yPixels 1000 and xPixels 500, centered at xLoc 250.
	        	if(imageAspectRatio > layoutAspectRatio){
	        		yPixels = heightPixels;
	        		xPixels = (int)(heightPixels/imageAspectRatio);
	        		xLoc = (widthPixels-xPixels)/2;
	        		yLoc = 0;
	        	}else{
	        		xPixels = widthPixels;
	        		yPixels = (int)(widthPixels * imageAspectRatio);
	        		xLoc = 0;
	        		yLoc = (heightPixels - yPixels)/2;
	        	}
	    	} else {
	        	// When rotated, width and height swap roles, so the ratio is inverted.
	        	imageAspectRatio = width/height;
	        	if(imageAspectRatio > layoutAspectRatio){
	        		yPixels = heightPixels;
	        		xPixels = (int)(heightPixels/imageAspectRatio);
	        		xLoc = (widthPixels-xPixels)/2;
	        		yLoc = 0;
	        	}else{
	        		xPixels = widthPixels;
	        		yPixels = (int)(widthPixels * imageAspectRatio);
	        		xLoc = 0;
	        		yLoc = (heightPixels - yPixels)/2;
	        	}		
	    	}
		} else if(imageScaling == PageScaling.FULLPAGECROP){

	    	// FULLPAGECROP fills the whole area and trims the bitmap symmetrically to the area's
	    	// aspect ratio, so srcpts keeps only the centered part.
	    	float imageAspectRatio;
	    	float targetOffsetX = 0;
	    	float targetOffsetY = 0;
	    	if (angle == 0) {
		    	width = bmp.getWidth();
		    	height = bmp.getHeight();
		    	imageAspectRatio = height/width;
	    		

	    		// Example: a 1000x3000 bitmap (ratio 3) for a ratio-2 area gives targetOffsetY
	    		// (3000-2000)/2 = 500, keeping rows 500 to 2500.
	    		if (imageAspectRatio > layoutAspectRatio){
	    			
	    			// crop top and bottom
	    			targetOffsetY = (height - width * layoutAspectRatio)/2;
	    		} else {
	    			
	    			// crop right and left
	    			targetOffsetX = (width - height / layoutAspectRatio)/2;
	    		}
	    	}
	    	else {
		    	width = bmp.getWidth();
		    	height = bmp.getHeight();
		    	imageAspectRatio = width/height;
	    		

	    		if (imageAspectRatio > layoutAspectRatio){
	    			
	    			// crop right and left
	    			targetOffsetX = (width - height * layoutAspectRatio)/2;
	    		} else {
	    			
	    			// crop top and bottom
	    			targetOffsetY = (height - width / layoutAspectRatio)/2;
	    		}
	    	}
	    	
	    	srcpts = new float[] {
	    			targetOffsetX			,targetOffsetY, 
	    			width - targetOffsetX	,targetOffsetY,
	    			width - targetOffsetX 	,height - targetOffsetY,  
	    			targetOffsetX			,height - targetOffsetY };
        	xPixels = widthPixels;
        	yPixels = heightPixels;
		}

	}
	
	/**
	 * A second call does nothing; after disposal, bmp is null and neither InitializeCoords nor
	 * drawing may follow.
	 */
	public void dispose () {
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
	}
	
	/**
	 * Draws this overlay's slice for one output row into a bitmap one pixel tall. Returns 1 when
	 * it draws, and 0 when the target is unsuitable or the row misses the overlay.
	 */
	public int drawToBitmapRow (Bitmap compositBitmap, int currentRow) {
		
		// verify composite bitmap is ready
		if (compositBitmap.getConfig() != Bitmap.Config.ARGB_8888 || compositBitmap.getHeight() != 1 ||
			compositBitmap.getWidth() <= xLoc) {
			return 0;
		}
		
		// return if the current row is outside of OverlayInfo area
		if (currentRow < yLoc || currentRow >= yLoc+yPixels) {
			return 0;
		}
		
		// compute row in OverlayInfo
		int overlayRow = currentRow - yLoc;
		    		
		// draw the current row
		Canvas canvas = new Canvas(compositBitmap);
		Matrix matrix = new Matrix();
		Paint paint = getFilterPaint();
    	float dstpts[];
    	if (angle == 0) {
	    	dstpts = new float[] {
	    			xLoc		, -overlayRow,
	    			xLoc + xPixels	, -overlayRow, 
		    		xLoc + xPixels	, yPixels - overlayRow, 
    				xLoc			, yPixels - overlayRow};
    	}
    	else if (angle == 90) {
	    	// The source's top edge runs down the right side, a clockwise quarter turn; the 270
	    	// case runs it up the left side.
	    	dstpts = new float[] {
	    			xLoc + xPixels	, -overlayRow,
	    			xLoc + xPixels	, yPixels - overlayRow, 
	    			xLoc			, yPixels - overlayRow,
		    		xLoc			, -overlayRow};
    	}
    	else { // 270
	    	dstpts = new float[] {
	    			xLoc			, yPixels - overlayRow,
	    			xLoc			, -overlayRow, 
	    			xLoc + xPixels	, -overlayRow,
    				xLoc + xPixels	, yPixels - overlayRow};
    	}
		
    	// Four point pairs give a full perspective mapping from source quad to destination;
    	// anything outside the one-row canvas is clipped.
    	matrix.setPolyToPoly (srcpts, 0, dstpts, 0, 4);
		canvas.drawBitmap (bmp, matrix, paint);
	    
	    return 1;
	}
	
	/**
	 * Copies the edges into a new Rect, so later edits such as OverlayBitmap's resizing leave the
	 * caller's Rect unchanged.
	 */
	public OverlayInfo (Rect overlayRect, String contentDescriptor) {
		rect = new Rect ();
		
		rect.left = overlayRect.left;
		rect.right = overlayRect.right;
		rect.top = overlayRect.top;
		rect.bottom = overlayRect.bottom;
		
		content = contentDescriptor;
	}
	
	/**
	 * A null result makes drawBitmap use default painting.
	 */
	public Paint getFilterPaint () {
		if (isMonochrome) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			Paint returnPaint = new Paint();
			returnPaint.setColorFilter (new ColorMatrixColorFilter(cm));
			return returnPaint;
		}
		return null;
	}
	
	/**
	 * Takes effect on the next drawToBitmapRow, since the paint is rebuilt on each call.
	 */
	public void setMonochrome (boolean monochrome) {
		isMonochrome = monochrome;
	}
}
