/*
 * Schedules one-shot alarms that start SBNotificationService with a title, message, notification
 * id and optional free-hint count, and cancels all three kinds of alarm. Each public create method
 * passes a fixed id to createNotification. createNotification builds the PendingIntent first and
 * then reads the static daysCount that the build left behind to compute the delay. The three kinds
 * are told apart only by their action strings, because every PendingIntent here uses request code
 * 0.
 */
package com.velteno.feedmeoil2.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velteno.feedmeoil2.fmo2;

public class SBNotificationManager
{

	private static final String NOT_USED = "NOT_USED";
	/**
	 * Shared scratch value: createPendingIntentWith writes it and createNotification reads it
	 * straight after, so the intent must be built before the delay is computed.
	 */
	private static int daysCount = 0;
	
	public static final String NOTIFICATION_FREE_HINTS = "NOTIFICATION_FREE_HINTS";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

	// Daily notification
	public static final int DAILY_NOTIFICATION_ID = 0;
	public static final String DAILY_NOTIFICATION_STRING = "com.velteno.feedmeoil2.notification.daily";
	
	/**
	 * Fires after one day, and free hints are passed as 0, so no hints extra is attached.
	 */
	public static void createDailyNotification( String title, String message) {
		SBNotificationManager.createNotification(title, message, DAILY_NOTIFICATION_ID, 0);
	}	
	
	// Day 7 notification
	public static final int DAY_7_NOTIFICATION_ID = 1;
	public static final String DAY_7_NOTIFICATION_STRING = "com.velteno.feedmeoil2.notification.day7";
	
	/**
	 * Fires after seven days; a freeHint of 0 or less attaches no hints extra.
	 */
	public static void createDay7Notification( String title, String message, int freeHint) {
		SBNotificationManager.createNotification(title, message, DAY_7_NOTIFICATION_ID, freeHint);
	}
	
	// Day 14 notification
	public static final int DAY_14_NOTIFICATION_ID = 2;
	public static final String DAY_14_NOTIFICATION_STRING = "com.velteno.feedmeoil2.notification.day14";
	
	public static void createDay14Notification( String title, String message, int freeHint) {
		SBNotificationManager.createNotification(title, message, DAY_14_NOTIFICATION_ID, freeHint);
	}
	
	private static void createNotification( String title, String message, int notificationId, int freeHints)
	{
		Context context = fmo2.getCurrentActivity().getApplicationContext();

		AlarmManager alarmManager = getAlarmManager( context );
		// Also sets daysCount for the chosen notification
		PendingIntent pendingIntent = createPendingIntentWith( context, title, message, notificationId, freeHints);
		// RTC counts wall-clock time and does not wake the device. For day 7 the delay is
		// 7*24*60*60*1000 = 604,800,000 ms, and 24L keeps the product in long arithmetic. Setting
		// an alarm with an equal PendingIntent replaces the earlier one, so rescheduling a kind
		// moves its alarm instead of adding a second.
		alarmManager.set( AlarmManager.RTC, System.currentTimeMillis() + (daysCount * 24L * 60 * 60 * 1000), pendingIntent);
	}
	
	private static PendingIntent createPendingIntentWith( Context context, String title, String message, int notificationId, int freeHints)
	{
		Intent intent = new Intent( fmo2.getCurrentActivity(), SBNotificationService.class );
		String actionString = "";
		// Reset so an unknown id leaves 0 days; together with the empty action this schedules the
		// alarm for the current time.
		daysCount = 0;
		switch ( notificationId )
		{
			case DAILY_NOTIFICATION_ID:
			{
				actionString = DAILY_NOTIFICATION_STRING;
				daysCount = 1;
				break;
			}
			case DAY_7_NOTIFICATION_ID:
			{
				actionString = DAY_7_NOTIFICATION_STRING;
				daysCount = 7;
				break;
			}
			case DAY_14_NOTIFICATION_ID:
			{
				actionString = DAY_14_NOTIFICATION_STRING;
				daysCount = 14;
				break;
			}
			default:
			{
				break;
			}
		}
		
		intent.setAction( actionString );
		intent.putExtra( NOTIFICATION_TITLE, title );
		intent.putExtra( NOTIFICATION_MESSAGE, message );
		intent.putExtra( NOTIFICATION_ID, notificationId );
		// Only positive counts are attached, and the service treats a missing extra as no hints.
		if(freeHints > 0)
		{
			intent.putExtra(NOTIFICATION_FREE_HINTS, freeHints);
		}
		
		// FLAG_UPDATE_CURRENT gives an existing PendingIntent these extras, not the ones it was made with.
		return PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}
	
	
	// ========================================

	// Utils
	private static AlarmManager getAlarmManager( Context context )
	{
		return (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
	}
	
	public static void removeAll()
	{
		// Needs a current activity, just as createNotification does.
		Context context = fmo2.getCurrentActivity().getApplicationContext();

		AlarmManager alarmManager = getAlarmManager( context );
		
		// Placeholder titles are fine because cancel matches on action and component, not extras,
		// and the next schedule replaces them.
		// This also leaves daysCount at 14.
		PendingIntent dailyPendingIntent = createPendingIntentWith( context, NOT_USED, NOT_USED, DAILY_NOTIFICATION_ID, 0);
		PendingIntent day7PendingIntent = createPendingIntentWith( context, NOT_USED, NOT_USED, DAY_7_NOTIFICATION_ID, 0);
		PendingIntent day14PendingIntent = createPendingIntentWith( context, NOT_USED, NOT_USED, DAY_14_NOTIFICATION_ID, 0);
		
		// Each cancel matches only the alarm with its own action, so all three calls are needed.
		alarmManager.cancel( dailyPendingIntent );
		alarmManager.cancel( day7PendingIntent );
		alarmManager.cancel( day14PendingIntent );
	}	
}
