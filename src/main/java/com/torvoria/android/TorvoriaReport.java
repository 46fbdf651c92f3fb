/*
 * Takes a file path from the "report" intent extra and, when that file exists, opens a chooser for
 * sending a plain-text message with the file attached and preset subject and body text. The
 * activity then finishes at once in every case, so it shows no screen of its own.
 */
package com.torvoria.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

public class TorvoriaReport extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(123456);
		
		// Get the error log we're instructed to report on
		String path = getIntent().getStringExtra("report");
		// A missing extra, or a path with no file on disk, sends nothing and the activity just
		// closes.
		if(path != null) {
			File file = new File(path);
			if(file != null && file.exists()) {
				// Valid report, compose an email to attach it to with some instructions
				Toast.makeText(this, R.string.reporthint, Toast.LENGTH_LONG).show();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");   
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.reportsubject));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.reporttext));
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(emailIntent, getString(R.string.reportsend)));
			}
		}
		// Runs on every path; a chooser started above stays up after this activity ends.
		finish();
	}
}
