/*
 * Fans each telemetry event out to whatever list of concrete posters was last handed to
 * setPosterImpls, logging the event name first. The controller builds that list from the
 * OfferConfig and swaps it in whole, so forwarding follows the current list in its order, and a
 * null list drops events. The four GUI telemetry callbacks map onto the matching offer events, so
 * GUI code and poster code reach the same posters through one object.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxies event telemetry to implementation posters which are activated
 * or deactivated by changes to OfferConfig
 */
@EBean
public class AnalyticsPosterProxy implements OfferGuiTelemetryHandler, AnalyticsPoster {

    /**
     * Starts as an empty list, so events logged before any config arrives are dropped rather than
     * hitting null; setPosterImpls may later replace it with null, which every forwarding method
     * checks for.
     */
    List<AnalyticsPoster> posterImpls;
    // Set when a session start arrives while no posters list is present
    boolean sessionStartPending = false;

    public AnalyticsPosterProxy() {
        posterImpls = new ArrayList<AnalyticsPoster>(3);
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig config) {
        // The proxy never decides activation itself; calling this always throws, since only
        // concrete posters are checked against a config.
        throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
    }

    /**
     * A null list here means no active posters, not an error, matching the check in every
     * forwarding method.
     */
    @Override
    public void flushEvents() {
        if (posterImpls != null) {
            // Each poster decides what flushing means; the conversion poster's flush is empty.
            for (AnalyticsPoster p : posterImpls) {
                p.flushEvents();
            }
        }
    }

    /**
     * Activates the list of posters proxied by this object
     * @param posterImpls the posters to forward events to
     */
    public void setPosterImpls(List<AnalyticsPoster> posterImpls) {
        // Replaces the reference rather than copying, so the caller's list becomes the live
        // forwarding list; the controller builds a new list for each call and does not change it
        // afterwards.
        this.posterImpls = posterImpls;
    }


    @Override
    public void logActivateEventForOffer(Offer offer, int index) {

        // offer.getName() is evaluated before forwarding, so a null offer throws here and no
        // poster sees the event; the same holds for every offer-based method below.
        OffersLog.d("Offers", "PostController - logActivateEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                // Posters receive the event in list order; with the controller's list that is
                // Google first, then conversion, for whichever are activated.
                p.logActivateEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int index) {
        OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logAppstoreOpenEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logDisplayEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logDisplayEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logEmbedActivateForFacebook() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logEmbedActivateForFacebook();
            }
        }
    }

    @Override
    public void logEmbedActivateForGameId(String partnerGameId) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + partnerGameId + "]");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logEmbedActivateForGameId(partnerGameId);
            }
        }
    }

    @Override
    public void logEmbedActivateForTwitter() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logEmbedActivateForTwitter();
            }
        }
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logEmbedActivateForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logEmbedCloseForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logEmbedOpenForUrl(url);
            }
        }
    }

    /**
     * Forwarded as is; the conversion poster's override for webpage opens is empty.
     */
    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int index) {
        OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [idx " + index + "][offer " + offer.getName() + "]");
        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logWebpageOpenEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logCloseEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logCloseEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logReleaseEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logReleaseEventForOffer(offer, index);
            }
        }
    }

    /**
     * The conversion poster calls this on the proxy with the source ID from a session start
     * response, on its background thread; the call reaches every active poster, and the conversion
     * poster's own override is empty, which keeps it from looping.
     */
    @Override
    public void logPurchaseConversionEventWithSourceId(String conversionSourceId) {

        OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithSourceId [src " + conversionSourceId + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logPurchaseConversionEventWithSourceId(conversionSourceId);
            }
        }
    }

    /**
     * Interstitial events carry no index, so posters get only the offer.
     */
    @Override
    public void logInterstitialOpenEventForOffer(Offer offer) {

        OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logInterstitialOpenEventForOffer(offer);
            }
        }
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer) {

        OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logInterstitialCloseEventForOffer(offer);
            }
        }
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer) {

        OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logInterstitialClickThruEventForOffer(offer);
            }
        }
    }

    @Override
    public void logDiplayEventForGUI() {

        OffersLog.d("Offers", "PostController - logDiplayEventForGUI");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logDiplayEventForGUI();
            }
        }
    }

    @Override
    public void logCloseEventForGUI() {

        OffersLog.d("Offers", "PostController - logCloseEventForGUI");

        if (posterImpls != null) {
            for (AnalyticsPoster p : posterImpls) {
                p.logCloseEventForGUI();
            }
        }
    }

    @Override
    public void logSessionStartEvent() {

        OffersLog.d("Offers", "PostController - logSessionStartEvent");

        // With no list present the start is only recorded in sessionStartPending; with a list
        // present, even an empty one, it is forwarded and the flag is left unchanged.
        if (posterImpls == null) {
            sessionStartPending = true;
        } else {
            for (AnalyticsPoster p : posterImpls) {
                p.logSessionStartEvent();
            }
        }
    }

    // GUI telemetry --------------------------------------------------------

    @Override
    public void offerWasDisplayedWithIndex(Offer offer, Integer index) {
        // The Integer index is unboxed to int here, so a null index throws before anything is
        // logged; for example offerWasDisplayedWithIndex(offer, 2) becomes
        // logDisplayEventForOffer(offer, 2) and reaches each active poster.
        logDisplayEventForOffer(offer, index);
    }

    @Override
    public void offerWasClosedWithIndex(Offer offer, Integer index) {
        logCloseEventForOffer(offer, index);
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        logReleaseEventForOffer(offer, index);
    }

    @Override
    public void offerWasActivatedWithIndex(Offer offer, Integer index) {
        logActivateEventForOffer(offer, index);
    }
}
