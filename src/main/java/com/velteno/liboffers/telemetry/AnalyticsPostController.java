package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.cresthttp.ConversionController;
import com.velteno.liboffers.cresthttp.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the state of the available Analytics poster activation and deactivation
 * based on the state of OfferConfig supplied by CREST
 */
@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

    /**
     * Last config applied. It stays null until the first update, so the first update always builds
     * the poster list.
     */
    OfferConfig offerConfig;

    @RootContext
    Context rootContext;

    @Bean
    AnalyticsPosterProxy posterProxy;

    @Bean(ConversionAnalyticsPoster.class)
    AnalyticsPoster conversionPoster;

    @Bean(GoogleAnalyticsPoster.class)
    AnalyticsPoster googlePoster;

    @Bean(ConversionControllerImpl.class)
    ConversionController conversionController;

    @Bean
    UuidUtils uuidUtils;

    List<AnalyticsPoster> posters;

    @AfterInject
    void initPosters() {
        // Candidate posters in a fixed order, Google first and then conversion. Activation, init
        // and event fan-out all follow this order.
        posters = new ArrayList<AnalyticsPoster>(2);
        posters.add(googlePoster);
        posters.add(conversionPoster);

        // Empty list, so the proxy forwards nothing until the first offerConfigUpdated. Events
        // before that are dropped.
        List<AnalyticsPoster> posterImpls = new ArrayList<AnalyticsPoster>(0);
        posterProxy.setPosterImpls(posterImpls);
    }

    /**
     * Gets the proxy object that an activity can register with it's current list
     * of posters which convey telemetry back to the CREST side
     * @return An AnalyticsPoster instance
     */
    public AnalyticsPoster getAnalyticsPoster() {
        return posterProxy;
    }
    public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler(){ return posterProxy; }


    @Override
    public void offerConfigUpdated(OfferConfig offerConfig) {

        // If the telemetry streams are unchanged, the new config is kept but the posters are not
        // re-initialised. They keep the config they were given at their last init.
        if (this.offerConfig != null && this.offerConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams())) {
            // bail out, the telemetry streams haven't changed
            this.offerConfig = offerConfig;
            return;
        }

        // Assigned before the loop because the Google poster's init reads this.offerConfig.
        this.offerConfig = offerConfig;

        // conversion or session start / end
        List<AnalyticsPoster> posterImpls = new ArrayList<AnalyticsPoster>(posters.size());

        OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + offerConfig.getTelemetryStreams() + "]");

        // Posters whose stream is off are left out, so they stop getting events. Active posters
        // are re-initialised on every stream change.
        for (AnalyticsPoster poster : posters) {
            if (poster.isActivatedByOfferConfig(offerConfig)) {
                posterImpls.add(poster);
                if (poster instanceof ConversionAnalyticsPoster) {
                    ConversionAnalyticsPoster cPoster = (ConversionAnalyticsPoster)poster;
                    // The proxy is passed as the source, so a conversion found at session start is
                    // fanned out to every active poster.
                    cPoster.init(conversionController, posterProxy, uuidUtils.getUuid());
                    // Posted once per install; the poster keeps that rule.
                    cPoster.logSessionStartEvent();
                    continue;
                }
                if (poster instanceof GoogleAnalyticsPoster) {
                    GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(rootContext);
                    GoogleAnalyticsPoster gaPoster = (GoogleAnalyticsPoster)poster;
                    gaPoster.init(this.offerConfig, rootContext, gaInstance);
                }

            }
        }

        // activate any relevant posters in the proxy
        posterProxy.setPosterImpls(posterImpls);
    }
}
