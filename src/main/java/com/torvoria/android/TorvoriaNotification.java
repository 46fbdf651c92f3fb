package com.torvoria.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.torvoria.android.helper.TorvoriaHttp;

import java.util.Random;

/**
 * Short-lived activity. It posts an ongoing notification with a progress bar, hands it to
 * TorvoriaHttp and finishes at once, so the transfer continues after the activity is gone.
 */
public class TorvoriaNotification extends Activity {
	ProgressBar progressBar;
	private int progress = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Get the operation details from the intent */
        String operation = getIntent().getExtras().getString("operation");
        String url = getIntent().getExtras().getString("url");
        String name = getIntent().getExtras().getString("name");
        long postId = getIntent().getExtras().getLong("id");
        /* Determine the operation to execute */
        TorvoriaHttp.TorvoriaHttpOperation op = null;
        String notificationText = null;
        // Only "download_file" is mapped. For any other operation, op and notificationText stay
        // null.
        if(operation.equals("download_file")) {
        	op = TorvoriaHttp.TorvoriaHttpOperation.DOWNLOAD_FILE;
			notificationText = new String(getString(R.string.dialog_notify_downloading_file)+" "+name);
        }
        /* Set the layout */
        setContentView(R.layout.notification);
		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		/* Create the status bar notifications using the notification manager */
		int icon = R.drawable.icon_padding;
		CharSequence tickerText = notificationText;
		long when = System.currentTimeMillis();
		final Notification notification = new Notification(icon, tickerText, when);
		// The user cannot clear this notification, so it stays until whoever holds its id removes
		// or replaces it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		/* Set the notification contents */
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
		notification.contentIntent = pendingIntent;
		/* Set the text for the notification */
		notification.contentView.setImageViewResource(R.id.NotificationIcon, icon);
		notification.contentView.setTextViewText(R.id.NotificationText, notificationText);
		/* Set the initial value for the progress bar */
		notification.contentView.setProgressBar(R.id.NotificationProgress, 100, progress, false);
		/* Get the notification manager to send the notification */
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(ns);
		/* Assign a random ID */
		Integer id = new Random().nextInt();
		nm.notify(id, notification);
		/* Get a pointer to the application handler */
		MainHandler handler = (MainHandler)getApplication();
		/* Now send the HTTP operation request */
		new TorvoriaHttp(handler).execute(postId, id, notification, nm, op, url, name);
		/* Finally, close the current activity */
		finish();
	}
}
