/*
 * Declares one telemetry stream's event calls: per-offer events carry the offer and its index,
 * interstitial events only the offer, and GUI, embed, conversion and session events no offer.
 * isActivatedByOfferConfig answers for a given config, and flushEvents has no arguments or result.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

/**
 * A telemetry stream. The offer config's telemetry streams decide which posters are active.
 */
public interface AnalyticsPoster {
    boolean isActivatedByOfferConfig(OfferConfig config);

    void flushEvents();

    void logDisplayEventForOffer(Offer offer, int index);

    void logActivateEventForOffer(Offer offer, int index);

    void logCloseEventForOffer(Offer offer, int index);

    void logReleaseEventForOffer(Offer offer, int index);

    void logAppstoreOpenEventForOffer(Offer offer, int index);

    void logWebpageOpenEventForOffer(Offer offer, int index);

    void logPurchaseConversionEventWithSourceId(String conversionSourceId);

    void logInterstitialOpenEventForOffer(Offer offer);

    void logInterstitialCloseEventForOffer(Offer offer);

    void logInterstitialClickThruEventForOffer(Offer offer);

    void logDiplayEventForGUI();

    void logCloseEventForGUI();

    void logEmbedActivateForFacebook();

    void logEmbedActivateForTwitter();

    /**
     * Embed activations are split by target: Facebook, Twitter, a partner game id, or a URL or
     * deep link.
     */
    void logEmbedActivateForGameId(String partnerGameId);

    void logEmbedActivateForUrl(String urlOrDeepLinkUrl);

    void logEmbedOpenForUrl(String urlOrDeepLinkUrl);

    void logEmbedCloseForUrl(String urlOrDeepLinkUrl);

    void logSessionStartEvent();
}
