/*
 * Builds AnalyticsPostController instances by hand, filling each injected field from a factory and
 * then running the post-injection setup. init_ must assign googlePoster, conversionPoster and
 * posterProxy before initPosters runs, because that method puts the first two into the poster list
 * and hands the proxy an empty list. rebind swaps the context and repeats init_, so the controller
 * gets a fresh proxy with no active posters until the next config update.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.cresthttp.ConversionControllerImpl_;
import com.velteno.liboffers.utils.UuidUtils_;

public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context hostContext_;

    private AnalyticsPostController_(Context context) {
        hostContext_ = context;
        init_();
    }

    /**
     * Factory method for creating instances of {@link AnalyticsPostController} from a given context.
     *
     * @param context The context used for creating the instance.
     * @return An instance of AnalyticsPostController fully initialized.
     */
    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    private void init_() {
        if (hostContext_ instanceof Activity) {
        }
        // rootContext is the context the controller later passes to GoogleAnalytics.getInstance
        // and to the Google poster's init.
        rootContext = hostContext_;
        googlePoster = GoogleAnalyticsPoster_.getInstance_(hostContext_);
        conversionController = ConversionControllerImpl_.getInstance_(hostContext_);
        posterProxy = AnalyticsPosterProxy_.getInstance_(hostContext_);
        conversionPoster = ConversionAnalyticsPoster_.getInstance_(hostContext_);
        uuidUtils = UuidUtils_.getInstance_(hostContext_);
        initPosters();
    }

    public void afterSetContentView_() {
        if (hostContext_ instanceof Activity) {
            ((GoogleAnalyticsPoster_) googlePoster).afterSetContentView_();
            ((ConversionControllerImpl_) conversionController).afterSetContentView_();
            ((AnalyticsPosterProxy_) posterProxy).afterSetContentView_();
            ((ConversionAnalyticsPoster_) conversionPoster).afterSetContentView_();
            ((UuidUtils_) uuidUtils).afterSetContentView_();
        }
    }

    /**
     * Only valid when the host context is an Activity; any other context fails the cast.
     */
    public View findViewById(int id) {
        return ((Activity) hostContext_).findViewById(id);
    }

    public void rebind(Context context) {
        hostContext_ = context;
        init_();
    }
}
