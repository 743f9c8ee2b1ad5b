/*
 * Posts one notification per start request, built from the extras on the alarm intent, and then
 * stops itself. Tapping the notification opens the fmo2 activity and passes the free-hint count
 * along when it is positive. The notification id from the intent is also the NotificationManager
 * id, so a later notification of the same kind replaces an earlier one.
 */
package com.velteno.feedmeoil2.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velteno.feedmeoil2.fmo2;

public class SBNotificationService extends Service
{
	/**
	 * Sentinel meaning the start intent had no id extra; such starts post nothing.
	 */
	private final int DEFAULT_NOTIFICATION_ID = -1999;
	/**
	 * Non-positive default, so a missing hints extra is never forwarded.
	 */
	private final int DEFAULT_NOTIFICATIONS_FREE_HINTS_COUNT = -1998;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		String title = intent.getStringExtra( SBNotificationManager.NOTIFICATION_TITLE );
		String message = intent.getStringExtra( SBNotificationManager.NOTIFICATION_MESSAGE );
		int notificationId = intent.getIntExtra( SBNotificationManager.NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID );
		int freeHints = intent.getIntExtra(SBNotificationManager.NOTIFICATION_FREE_HINTS, DEFAULT_NOTIFICATIONS_FREE_HINTS_COUNT);
		
		if( notificationId == DEFAULT_NOTIFICATION_ID )
		{
			return START_STICKY_COMPATIBILITY;
		}
		
		Intent launchIntent = new Intent(this, fmo2.class);
		
		if(freeHints > 0)
		{
			launchIntent.putExtra(SBNotificationManager.NOTIFICATION_FREE_HINTS, freeHints);
		}
	
		// Request code 0 and the same target activity mean every notification shares one
		// PendingIntent; FLAG_UPDATE_CURRENT replaces its extras with this launchIntent's.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(this);
		
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setSmallIcon(fmo2.app_icon);
		builder.setContentIntent(contentIntent);
		// Tapping the notification also dismisses it.
		builder.setAutoCancel( true );
		
		Notification notification = builder.build();
		
		NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify(notificationId, notification);
		
		stopSelf();
			
		return START_STICKY;
	}
}
