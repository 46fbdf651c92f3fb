/*
 * Keeps a rolling in-memory text log, shared through one lazily created instance, and can export
 * it as a zip file. Callers add entries with println or printStackTrace, and each entry is stamped
 * with the current date and its tag. Once the buffer passes 30000 characters, the oldest 5000 are
 * dropped before the next entry is added. getLog(Context, File) writes a device report plus the
 * buffer, Base64 encoded, to a text file, zips that file, deletes the text file and clears the
 * buffer. Every instance method is synchronized on the one instance.
 */
package com.torvoria.android.helper;

import android.content.Context;
import net.iharder.Base64;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The debugging/logging class used by various components in the app. Can be activated
 * with a global flag.
 */
public class Logger {
	
	// Static features
	private static Logger instance = null;
	/**
	 * When true, println also mirrors each entry to the Android log; printStackTrace mirrors to it
	 * whatever this flag holds.
	 */
	private static boolean DEBUG = false;
	
	// Instance features
	private StringBuffer sb = null;
	
	
	/**
	 * Private, so getInstance is the only way to obtain a Logger.
	 */
	private Logger() {
		// Initialize
		sb = new StringBuffer();
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static Logger getInstance() {
		if(instance == null) {
			instance = new Logger();
	    }
	    return instance;
	}
	
	public synchronized void println(String ktag, String vtag) {
		println(ktag, vtag, false);
	}
	
	/**
	 * The trim runs before the append, so the buffer can exceed 30000 by one entry. At 30001
	 * characters, substring(5000) keeps the last 25001, and the new entry goes after them.
	 */
	public synchronized void println(String ktag, String vtag, boolean include) {
		if(sb == null)
			sb = new StringBuffer();
		if(sb != null) {
			if(sb.length() > 30000) {
				String last = sb.substring(5000);
				sb.setLength(0);
				sb.append(last);
			}
			if(DEBUG)
				Log.d(ktag, vtag);
			// Each entry has the form [date] [tag] message and ends with CRLF.
			sb.append("[" + new Date().toString() + "] [" + ktag + "] " + vtag + "\r\n");
		}
	}

	/**
	 * A null exception is ignored. The full stack trace is rendered through a PrintWriter on a
	 * StringWriter and stored as one entry, under the same trim rule as println.
	 */
	public synchronized void printStackTrace(String ktag, Exception e) {
		if(e != null) {
			if(sb == null)
				sb = new StringBuffer();
			if(sb != null) {
				if(sb.length() > 30000) {
					String last = sb.substring(5000);
					sb.setLength(0);
					sb.append(last);
				}
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = result.toString();
				Log.d(ktag, stacktrace);
				// Save to the StringBuffer
				sb.append("[" + new Date().toString() + "] [" + ktag + "] " + stacktrace + "\r\n");
			}
		}
	}
	
	/**
	 * Returns the zip file on success. It returns null if context, workingDir or the buffer is
	 * null, or if an I/O step throws. The buffer is cleared only after the zip is written, so a
	 * failed export leaves the log in place for a later attempt.
	 */
	public synchronized File getLog(Context context, File workingDir) {
		File file = null;
		if(context != null && workingDir != null && sb != null) {
			// Write to file
			try {
				file = new File(workingDir, "torvoria-log.txt");
				FileOutputStream fileOutput = new FileOutputStream(file);
				// Get some data, if possible
				String version = null;
				try {
					// If the package lookup fails, version stays null and the report shows
					// "vnull".
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				StringBuffer full = new StringBuffer("");
				full.append("=====\nInfo:\n=====\n");
				full.append("  When:        " + new Date().toString() + "\n");
				full.append("  Version:     v" + version);
				full.append("\n=====\nHost:\n=====\n");
				full.append("  Phone:       " + Build.MODEL + "\n");
				full.append("  Release:     " + Build.VERSION.RELEASE + "\n");
				full.append("  Board:       " + Build.BOARD + "\n");
				full.append("  Brand:       " + Build.BRAND + "\n");
				full.append("  Device:      " + Build.DEVICE + "\n");
				full.append("  Display:     " + Build.DISPLAY + "\n");
				full.append("  Fingerprint: " + Build.FINGERPRINT + "\n");
				full.append("  Host:        " + Build.HOST + "\n");
				full.append("  ID:          " + Build.ID + "\n");
				full.append("  Model:       " + Build.MODEL + "\n");
				full.append("  Product:     " + Build.PRODUCT + "\n");
				full.append("  Tags:        " + Build.TAGS + "\n");
				full.append("  Time:        " + Build.TIME + "\n");
				full.append("  Type:        " + Build.TYPE + "\n");
				full.append("  User:        " + Build.USER + "\n");
				full.append("\n====\nLog:\n====\n");
				full.append(getLog());
				// The whole report is Base64 encoded using the platform default charset, so the
				// text file and the zip entry hold encoded text rather than readable text.
				String data = Base64.encodeBytes(full.toString().getBytes());
				fileOutput.write(data.getBytes());
				fileOutput.flush();
				fileOutput.close();
				// Zip this file
				File zip = new File(workingDir, "torvoria-log.zip");
				FileOutputStream dest = new FileOutputStream(zip);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
				// Copies the text file into a single zip entry named like the text file, in chunks
				// of up to 1024 bytes.
				byte data1[] = new byte[1024];
				FileInputStream fi = new FileInputStream(file);
				BufferedInputStream origin = new BufferedInputStream(fi, 1024);
				ZipEntry entry = new ZipEntry("torvoria-log.txt");
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data1, 0, 1024)) != -1) {
					out.write(data1, 0, count);
				}
				origin.close();
				out.close();
				// The original file can be removed
				file.delete();
				// Clearing the buffer here means each successful export starts a fresh log.
				sb.setLength(0);
				return zip;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		return file;
	}
	
	/**
	 * Returns the buffer content without clearing it; getLog(Context, File) uses this as the log
	 * section of its report.
	 */
	public synchronized String getLog() {
		return sb.toString();
	}
	
}
