/*
 * Builds an overlay whose bitmap is an ARGB_8888 image the size of the given rectangle, filled
 * with one color.
 */
package com.hp.apdkprintservice;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class OverlayFill extends OverlayInfo{
	
	public OverlayFill (Rect overlayRect, String contentDescriptor, int color) {
		super (overlayRect, contentDescriptor);
		bmp = Bitmap.createBitmap(overlayRect.width(), overlayRect.height(), Bitmap.Config.ARGB_8888);
		bmp.eraseColor (color);
	}
}
