/*
 * Wraps a supplied bitmap as an overlay, moving the copied rectangle's right and bottom edges so
 * they match the bitmap's size.
 */
package com.hp.apdkprintservice;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class OverlayBitmap extends OverlayInfo{
	
	public OverlayBitmap (Rect overlayRect, String contentDescriptor, Bitmap overlayBitmap) {
		super (overlayRect, contentDescriptor);
		bmp = overlayBitmap;
		rect.bottom = rect.top + bmp.getHeight();
		rect.right = rect.left + bmp.getWidth();
	}
}
