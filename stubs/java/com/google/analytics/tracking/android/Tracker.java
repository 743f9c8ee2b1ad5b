// Stand-in for Google Analytics v2's tracker: keeps its settings and records each hit it is sent
// in the log (tag "GoogleAnalytics").
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
    private String appName;
    private String appVersion;
    private double sampleRate = 100;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getAppId() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }

    public void sendView(String appScreen) {
        send("view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event " + category + "/" + action + "/" + label + "/" + value);
    }

    /**
     * Only logs the hit, unlike the real v2 Tracker, which sends it to Google Analytics.
     */
    private void send(String hit) {
        Log.i("GoogleAnalytics", trackingId + " " + appName + " " + appVersion + " " + customDimensions + " " + sampleRate + " " + hit);
    }
}
