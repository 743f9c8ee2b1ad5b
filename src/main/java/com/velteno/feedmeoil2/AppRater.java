/*
 * Decides when to show a rate-this-app dialog, using a launch count and a first-launch time kept
 * in the "apprater" shared preferences. The constructor reads the stop flag and, unless it is set,
 * builds the dialog. askForReviewIfNeeded is then called once per launch: it counts the launch and
 * shows the dialog when both thresholds are met. The yes button opens the market link from
 * BuildSettings and stops future prompts, and a third no press also stops them.
 */
package com.velteno.feedmeoil2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	private AlertDialog rateDialog;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Context mContext;
	private boolean dontShow = false;
	private int minLaunchCount;
	private long minWaitTimeSeconds;

	public AppRater(final Context context, String title, String message, String noButtonLabel, String yesButtonLabel, int minLaunchCount, long minWaitTimeSeconds, final BuildSettings settings) {
		this.minLaunchCount = minLaunchCount;
		this.minWaitTimeSeconds = minWaitTimeSeconds;

		mContext = context;
		prefs = mContext.getSharedPreferences("apprater", 0);
		dontShow = prefs.getBoolean("dontshowagain", false);
		// When the flag is set, editor and rateDialog stay null, and askForReviewIfNeeded returns
		// early on the same flag, so neither is touched.
		if(dontShow)
			return;

		editor = prefs.edit();

		rateDialog = new AlertDialog.Builder(context)
				.setIcon(fmo2.app_icon)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(yesButtonLabel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getUri())));

						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
				})
				.setNegativeButton(noButtonLabel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						/* Set the "don't show again" on 3rd "no, thanks" press */
						int mLaunch_Canceled = prefs.getInt("cancel", 0);
						mLaunch_Canceled++;
						editor.putInt("cancel", mLaunch_Canceled);
						// Example: a stored count of 2 becomes 3 here, which sets the flag so the
						// dialog is never built again.
						if (mLaunch_Canceled >= 3) editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
				})
				.create();

	}

	public void askForReviewIfNeeded() {
		if(dontShow)
			return;

		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		if (launch_count >= minLaunchCount) {
			// Example: with minWaitTimeSeconds 86400, the dialog appears only once 86,400,000 ms
			// have passed since the stored first launch.
			if (System.currentTimeMillis() >= date_firstLaunch + minWaitTimeSeconds*1000) {
				rateDialog.show();
			}
		}

		editor.commit();
	}

}
