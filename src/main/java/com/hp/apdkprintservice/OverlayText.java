/*
 * Builds an overlay by drawing the content string in the given paint onto a white ARGB_8888 bitmap
 * sized to the rectangle.
 */
package com.hp.apdkprintservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class OverlayText extends OverlayInfo {
	
	public OverlayText (Rect overlayRect, String contentDescriptor, Paint paint) {
		super (overlayRect, contentDescriptor);
		bmp = Bitmap.createBitmap(overlayRect.width(), overlayRect.height(), Bitmap.Config.ARGB_8888);
		bmp.eraseColor (Color.WHITE);
		if (content != null) {
			Canvas canvas = new Canvas(bmp);
			// The text baseline sits on the bitmap's last row, so anything drawn below the
			// baseline falls outside the bitmap.
			canvas.drawText(content, 0, bmp.getHeight()-1, paint);
		}
	}
}
