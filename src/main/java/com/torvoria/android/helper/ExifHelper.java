package com.torvoria.android.helper;

import java.io.File;
import java.io.IOException;

import android.media.ExifInterface;

/**
 * Copies the EXIF data of a picture to a resized copy of it.
 */
public class ExifHelper {

	/* The tags copied; the picture's own size is left to the copy */
	private static final String[] TAGS = {
		ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
		ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
		ExifInterface.TAG_ISO_SPEED_RATINGS,
		ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
		ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
		ExifInterface.TAG_GPS_PROCESSING_METHOD
	};

	/**
	 * Copies the EXIF tags of a JPEG file to another one.
	 *
	 * @param from the original picture
	 * @param to the picture that gets the tags
	 * @throws IOException if either file can't be read or the tags can't be written
	 */
	public static void copyExif(File from, File to) throws IOException {
		ExifInterface source = new ExifInterface(from.getAbsolutePath());
		ExifInterface target = new ExifInterface(to.getAbsolutePath());
		for(String tag : TAGS) {
			String value = source.getAttribute(tag);
			if(value != null)
				target.setAttribute(tag, value);
		}
		target.saveAttributes();
	}

}
