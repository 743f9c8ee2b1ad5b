/*
 * Declares the life of an offers overlay: initialise it with a config, theme, session and
 * telemetry handler, start drawing over an activity at a corner and frame interval, pause, resume
 * or deactivate it, and pass on the activity's configuration changes and saved state.
 */
package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

/**
 * The offers GUI drawn over an activity.
 */
public interface OfferGui {
    void initialise(OfferConfig config, String theme, OfferGuiSession session, OfferGuiTelemetryHandler telemetryHandler);

    void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval);

    /**
     * Completion comes later through the listener's deactivateUIComplete, not on return.
     */
    void deactivateUiWithListener(OfferGuiDeactivateListener listener);

    boolean isUIActive();

    void offerDataUpdatedWithConfig(OfferConfig config);

    void pauseDrawing();

    void resumeDrawing();

    void removeView();

    OfferSession.OffersFrameInterval frameInterval();

    void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

    OfferSession.OffersUpdateMethod updateMethod();

    void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);

    void onConfigurationChanged(Activity activity, Configuration config);

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onSaveInstanceState(Activity activity, Bundle savedInstanceState);
}
