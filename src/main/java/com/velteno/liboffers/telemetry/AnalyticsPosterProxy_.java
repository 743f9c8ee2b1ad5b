/*
 * Creates AnalyticsPosterProxy instances outside the injection framework; the proxy has no
 * injected fields, so init_ and afterSetContentView_ do nothing, and getInstance_ returns a new,
 * independent proxy on every call.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AnalyticsPosterProxy_
        extends AnalyticsPosterProxy
{

    private Context hostContext_;

    private AnalyticsPosterProxy_(Context context) {
        hostContext_ = context;
        init_();
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    private void init_() {
        if (hostContext_ instanceof Activity) {
        }
    }

    public void afterSetContentView_() {
        if (hostContext_ instanceof Activity) {
        }
    }

    /**
     * Requires an Activity host context; otherwise the cast throws.
     */
    public View findViewById(int id) {
        return ((Activity) hostContext_).findViewById(id);
    }

    public void rebind(Context context) {
        hostContext_ = context;
        init_();
    }
}
