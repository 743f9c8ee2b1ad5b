/*
 * Singleton subclass of GoogleAnalyticsPoster: getInstance_ creates one instance on the first call
 * and returns that instance to every later caller, keeping the application context of the first
 * context passed.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private Context context_;
    private static GoogleAnalyticsPoster_ instance_;

    private GoogleAnalyticsPoster_(Context context) {
        context_ = context;
        checkActivityContext();
    }

    private void checkActivityContext() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            // Later calls ignore their context argument; keeping the application context, not an
            // activity, means the singleton does not hold an activity alive.
            instance_ = new GoogleAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        // The singleton's stored application context has no views.
        if (!(context_ instanceof Activity)) {
            return null;
        }
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
    }

}
