package com.torvoria.android.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads pictures scaled down to a given size.
 */
public class BitmapHelper {

	/**
	 * Loads the picture in the file, scaled to fit maxWidth x maxHeight with its aspect ratio kept;
	 * a picture that already fits is returned as it is.
	 *
	 * @param path the file of the picture
	 * @param maxWidth the largest width allowed
	 * @param maxHeight the largest height allowed
	 * @param filter whether the scaling filters the pixels
	 * @return the picture, or null if the file can't be read as one
	 */
	public static Bitmap loadResizedBitmap(String path, int maxWidth, int maxHeight, boolean filter) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if(options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		// Decode at the largest power of two reduction that still is at least as big as the bounds
		int sample = 1;
		while(options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if(bitmap == null)
			return null;
		float scale = Math.min((float)maxWidth / bitmap.getWidth(), (float)maxHeight / bitmap.getHeight());
		if(scale >= 1)
			return bitmap;
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
		if(resized != bitmap)
			bitmap.recycle();
		return resized;
	}

}
