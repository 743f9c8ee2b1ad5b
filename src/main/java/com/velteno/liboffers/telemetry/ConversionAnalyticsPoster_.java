/*
 * Holds the single ConversionAnalyticsPoster for the process, bound to the application context,
 * and moves its two background methods off the caller's thread. Each override hands a Runnable to
 * BackgroundExecutor that calls the superclass method and logs any RuntimeException instead of
 * letting it escape, so callers return at once and never see failures from the conversion request.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_
        extends ConversionAnalyticsPoster
{

    private Context hostContext_;

    private static ConversionAnalyticsPoster_ instance_;

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        // The first call fixes the context; later callers get the same instance whatever context
        // they pass, because the application context is stored.
        if (instance_ == null) {
            instance_ = new ConversionAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    private ConversionAnalyticsPoster_(Context context) {
        hostContext_ = context;
        init_();
    }

    private void init_() {
        if (hostContext_ instanceof Activity) {
        }
        rootContext = hostContext_;
    }

    public void afterSetContentView_() {
        if (hostContext_ instanceof Activity) {
        }
    }

    public View findViewById(int id) {
        return ((Activity) hostContext_).findViewById(id);
    }

    /**
     * Empty because the singleton keeps its application context.
     */
    public void rebind(Context context) {
    }

    @Override
    public void logAppstoreOpenEventForOffer(final Offer offer, final int index) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // The call runs on an executor thread, so the request and container checks in
                    // the superclass do not hold up the caller.
                    ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, index);
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }


        }
                );
    }

    @Override
    public void logSessionStartEvent() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.logSessionStartEvent();
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }


        }
                );
    }
}
