/*
 * Turns an offer into an Android VIEW intent chosen by its parsed type: store offers open a store
 * URI built from the target bundle id, web links open their href, and other types do nothing.
 * Every launch goes through openUrl and the injected context.
 */
package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {
    @RootContext
    Context context;

    /**
     * If no installed app handles the market: scheme, startActivity throws
     * ActivityNotFoundException and the web store URL is tried instead; a failure there propagates
     * to the caller.
     */
    private void openGooglePlayStore(final Offer offerData) {
        try {
            openUrl("market://details?id=" + offerData.getTargetBundleId());
        } catch (final ActivityNotFoundException anfe) {
            openUrl("http://play.google.com/store/apps/details?id=" + offerData.getTargetBundleId());
        }
    }

    private void openAmazonStore(final Offer offerData) {
        try {
            openUrl("amzn://apps/android?p=" + offerData.getTargetBundleId());
        } catch (final ActivityNotFoundException anfe) {
            openUrl("http://www.amazon.com/gp/mas/dl/android?p=" + offerData.getTargetBundleId());
        }
    }

    void openHref(final Offer offerData) {
        String href = offerData.getHref();
        if (href == null || href.isEmpty()) {
            throw new IllegalArgumentException("Invalid url specified for openURL");
        }

        // map the custom crystal-http / offers-http schemes to plain http
        href = href.replaceAll("crystal-http", "http").replaceAll("offers-http", "http");

        openUrl(href);
    }

    void openUrl(final String url) {
        OffersLog.d("Offers", "Opening external URL: " + url);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // This flag is required when startActivity is called from a context that is not an
        // Activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void activateOffer(final Offer offer) {
        // getOfferType throws IllegalStateException for an offer with no type, and that reaches
        // the caller; interstitial, Samsung and unknown types fall to the default and launch
        // nothing.
        switch (offer.getOfferType()) {
        case OFFER_TYPE_GOOGLEPLAY:
            openGooglePlayStore(offer);
            break;

        case OFFER_TYPE_AMAZON:
            openAmazonStore(offer);
            break;

        case OFFER_TYPE_HREF:
            openHref(offer);
            break;

        default:
            break;
        }
    }

    @Override
    public DialogType isDialogRequiredForOffer(final Offer offer) {
        // Only web-link offers ask for the open-URL dialog; store offers launch straight away.
        DialogType ret = DialogType.DIALOG_TYPE_NOT_REQUIRED;

        if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF) {
            ret = DialogType.DIALOG_TYPE_OPEN_URL;
        }

        return ret;
    }
}
