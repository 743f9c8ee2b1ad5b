// Stand-in for Google Analytics v2's dispatcher: the stand-in Tracker records each hit at once,
// so there is nothing left to send; the calls are logged (tag "GoogleAnalytics").
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
        Log.i("GoogleAnalytics", "dispatch period " + seconds);
    }

    public void dispatch() {
        Log.i("GoogleAnalytics", "dispatch");
    }
}
