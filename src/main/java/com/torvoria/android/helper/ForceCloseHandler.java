/*
 * Installs itself as the process-wide default handler for uncaught exceptions and keeps whichever
 * handler was the default before. On a crash it builds a text report of the app version, device
 * build fields, the stack trace and the text returned by Logger's getLog. It writes that report
 * Base64-encoded to a file in external storage, packs the file into a zip beside it and deletes
 * the plain file. It then passes the exception on to the earlier handler.
 */
package com.torvoria.android.helper;

import android.content.Context;
import net.iharder.Base64;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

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

public class ForceCloseHandler implements Thread.UncaughtExceptionHandler {
	private static ForceCloseHandler instance = null;
	/**
	 * Handler that was the default before setup; every crash is forwarded to it after the report
	 * is written.
	 */
	private Thread.UncaughtExceptionHandler defaultEH = null;
	private Context context = null;
	
	/** Constructor 
	 * 
	 * Gets the current default Exception Handler in order to call it at the end.
	 * Also installs this handler as the default one.
	 */
	private ForceCloseHandler(Context context) {
		this.context = context;
		// The old default is read before this handler is installed; swapping the two lines would
		// store this handler and make it forward to itself.
		this.defaultEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/**
	 * Only the first call installs the handler and keeps its context; later calls do nothing.
	 */
	public static void setup(Context context) {
		if(instance == null) {
			instance = new ForceCloseHandler(context);
		}
	}
 
	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		PackageInfo pInfo = null;
		String version = null;
		try {
			// If the package lookup fails, version stays null and the report shows 'vnull'.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		StringBuffer log = new StringBuffer();
		
		log.append("=====\nInfo:\n=====\n");
		log.append("  When:        " + new Date().toString() + "\n");
		log.append("  Version:     v" + version);
		
		log.append("\n=====\nHost:\n=====\n");
		log.append("  Phone:       " + android.os.Build.MODEL + "\n");
		log.append("  Release:     " + android.os.Build.VERSION.RELEASE + "\n");
		log.append("  Board:       " + android.os.Build.BOARD + "\n");
		log.append("  Brand:       " + android.os.Build.BRAND + "\n");
		log.append("  Device:      " + android.os.Build.DEVICE + "\n");
		log.append("  Display:     " + android.os.Build.DISPLAY + "\n");
		log.append("  Fingerprint: " + android.os.Build.FINGERPRINT + "\n");
		log.append("  Host:        " + android.os.Build.HOST + "\n");
		log.append("  ID:          " + android.os.Build.ID + "\n");
		log.append("  Model:       " + android.os.Build.MODEL + "\n");
		log.append("  Product:     " + android.os.Build.PRODUCT + "\n");
		log.append("  Tags:        " + android.os.Build.TAGS + "\n");
		log.append("  Time:        " + android.os.Build.TIME + "\n");
		log.append("  Type:        " + android.os.Build.TYPE + "\n");
		log.append("  User:        " + android.os.Build.USER + "\n");
		
		// Captures the printStackTrace output, causes included, into a string instead of the error
		// stream.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		log.append("\n======\nTrace:\n======\n");
		log.append(stacktrace + "\n");
		
		String logger = Logger.getInstance().getLog();
		log.append("\n====\nLog:\n====\n");
		log.append(logger);
		
		try {
			File sd = Environment.getExternalStorageDirectory();
			// With no external storage directory the report is skipped, but the exception is still
			// forwarded.
			if(sd != null && sd.exists()) {
				File report = new File(sd, "torvoria-crashreport.txt");
				FileOutputStream fos = new FileOutputStream(report);
				// The file holds Base64 text of the log's bytes in the platform default charset.
				fos.write(Base64.encodeBytes(log.toString().getBytes()).getBytes());
				fos.flush();
				fos.close();
				
				File zip = new File(sd, "torvoria-crashreport.zip");
				@SuppressWarnings("resource")
				FileOutputStream zipos = new FileOutputStream(zip);
				// Closing zipout at the end also closes the buffered stream and zipos beneath it,
				// which is why the resource warning is suppressed.
				ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(zipos));
				int BUFFER = 1024;
	            byte data[] = new byte[BUFFER];
	            FileInputStream fi = new FileInputStream(report);
	            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
	            ZipEntry entry = new ZipEntry("torvoria-crashreport.txt");
	            zipout.putNextEntry(entry);
	            int count;
	            // Copies the encoded report into the single zip entry in 1024-byte chunks until
	            // read returns -1.
	            while ((count = origin.read(data, 0, BUFFER)) != -1) {
	               zipout.write(data, 0, count);
	            }
	            origin.close();
	            zipout.close();
	            
				// Only the zip stays on storage, and each crash overwrites any zip or text report
				// already there under the same name.
				report.delete();
			}
		} catch (FileNotFoundException e) {
			// File errors are only printed, so control still reaches the forwarding call below.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		defaultEH.uncaughtException(t, ex);
	}
}
