/*
 * Downloads a file on a background thread into a Torvoria/downloads directory on external storage.
 * It updates a progress-bar notification as bytes arrive, then reports success or failure to
 * MainHandler. doInBackground reads its arguments from a positional Object array into fields, and
 * onPostExecute later uses those fields to cancel the notification and rebuild the saved file's
 * path. Only DOWNLOAD_FILE does any transfer; any other operation returns 0 at once. A result of
 * -1 means failure and 0 means success.
 */
package com.torvoria.android.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.torvoria.android.MainHandler;
import com.torvoria.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asynchronously downloads files, updating a progress notification
 * and reporting the result to the MainHandler.
 */
public class TorvoriaHttp extends AsyncTask<Object, Integer, Long> {
	
	private MainHandler handler = null;
	/**
	 * postId through fileName are set in doInBackground and read again in onPostExecute.
	 */
	private Long postId = null;
	private Integer id = null;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private TorvoriaHttpOperation operation = null;
	private String fileUrl = null;
	private String fileName = null;
	
	public TorvoriaHttp(MainHandler handler) {
		this.handler = handler;
	}
	
	@Override
	protected Long doInBackground(Object... params) {
		// We expect
		//		0) postIq id (Long)
		//		1) notification id (Integer)
		//		2) notification (Notification)
		//		3) notification manager instance (NotificationManager)
		//		4) operation type (TorvoriaHttpOperation)
		//		[slight differences here, depending on the operation to perform]
		postId = (Long)params[0];
		id = (Integer)params[1];
		notification = (Notification)params[2];
		notificationManager = (NotificationManager)params[3];
		operation = (TorvoriaHttpOperation)params[4];
		if(operation == TorvoriaHttpOperation.DOWNLOAD_FILE) {
			// We need a URL (index 5) and a filename (index 6)
			fileUrl = (String)params[5];
			fileName = (String)params[6];
			// Start downloading the file
			try {
			      URL url = new URL(fileUrl);
			      long startTime = System.currentTimeMillis();
			      URLConnection ucon = url.openConnection();
			      // getContentLength returns -1 when the server sends no length; the loop then
			      // reads until the end of the stream.
			      double filelen = ucon.getContentLength();
			      Logger.getInstance().println("HTTP", "File download starting: " + url + " (" + fileName + ", " + filelen + ")");
			      // Stream data from the URL
			      InputStream is = ucon.getInputStream();
			      File rootdir = new File(Environment.getExternalStorageDirectory(), "Torvoria");
			      if(!rootdir.exists())
			    	  Logger.getInstance().println("HTTP", "  -- Creating dir: " + rootdir.getAbsolutePath() + " --> " + rootdir.mkdir());
			      File dir = new File(rootdir, "downloads");
			      if(!dir.exists())
			    	  Logger.getInstance().println("HTTP", "  -- Creating dir: " + dir.getAbsolutePath() + " --> " + dir.mkdir());
			      File file = new File(dir, fileName);
			      // Rejects any name whose canonical path falls outside the downloads directory,
			      // such as one beginning with ../. In that case it returns -1 before any output
			      // file is opened.
			      if(!isInsideDir(dir, file)) {
			    	  Logger.getInstance().println("HTTP", "Error: invalid file name " + fileName);
			    	  is.close();
			    	  return (long) -1;
			      }
		          FileOutputStream fos = new FileOutputStream(file);
		          boolean done = false;
		          double bytes_read = 0;
		          byte[] bbuffer = new byte[1024];
		          int bperc = 0;
		          // When the length is known, the last read is kept from asking for more than
		          // remains. With a length of 2500, after 2048 bytes the buffer shrinks to 452.
		          while(!done) {
		        	  // Only trim the buffer when the content length is known
		        	  if(filelen > 0 && filelen - bytes_read < 1024)
		        		  bbuffer = new byte[(int)(filelen - bytes_read)];
		        	  int current = is.read(bbuffer);
		        	  if(current == -1)
		        		  break;
	        		  fos.write(bbuffer, 0, current);
		        	  bytes_read += current;
		        	  // Get a percentage of the progress;
		        	  int perc = (int)((bytes_read / filelen) * 100);
		        	  // The notification updates only on multiples of 5 that exceed the last value
		        	  // shown. With 20480 bytes, reading 1024 gives 5 and updates; 1536 gives 7
		        	  // and is skipped. When the length is unknown, perc is negative and no update
		        	  // is made.
		        	  if(perc % 5 == 0) {
		        		  // Update the notification every increase by 5
		        		  if (perc > bperc) {
		        			  bperc = perc;
			            	  notification.contentView.setProgressBar(R.id.NotificationProgress, 100, bperc, false);
			                  notificationManager.notify(id, notification);
		        		  }
		        	  }
		        	  // Stops once the known length is reached, without waiting for the end of the
		        	  // stream.
		        	  if(filelen > 0 && bytes_read >= filelen) {
		        		  break;
		        	  }
		          }
		          fos.close();
		          Logger.getInstance().println("HTTP", "File download completed in " + ((System.currentTimeMillis() - startTime)/1000 + " seconds"));
			}
			catch (IOException ioe) {
				Logger.getInstance().println("HTTP", "Error: " + ioe);
				return (long) -1;
			}
		}
		return (long) 0;
	}
	
    @Override
    protected void onPostExecute(Long returnValue) {
		// The progress notification is removed on both the error path and the success path.
		notificationManager.cancel(id);
        if(returnValue == -1) {
        	// Error
			Logger.getInstance().println("HTTP", "onPostExecute error: " + returnValue);
        	handler.onDownloadError(postId);
        } else {
			// Get the file
			File dir = new File(Environment.getExternalStorageDirectory(), "Torvoria");
			// Rebuilds, from the stored fileName, the same path the download wrote to.
			dir = new File(dir, "downloads");
			File file = new File(dir, fileName);
			Logger.getInstance().println("HTTP", "onPostExecute success: " + file.getPath() + " (" + file.length() + " bytes)");
			handler.onDownloadCompleted(postId, file.getPath());
        }
    }
	
	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links. The trailing
	 * separator stops a sibling such as downloads2 from matching downloads.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Of these, doInBackground acts only on DOWNLOAD_FILE.
	 */
	public enum TorvoriaHttpOperation {
		UPLOAD_SLIDES,
		UPLOAD_FILE,
		DOWNLOAD_FILE
	}

}
