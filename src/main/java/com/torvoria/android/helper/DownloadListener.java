/*
 * Callback pair that reports the end of a download by request ID: either success with a filename,
 * or an error.
 */
package com.torvoria.android.helper;

public interface DownloadListener {
	void onDownloadCompleted(long requestId, String filename);
	void onDownloadError(long requestId);
}
