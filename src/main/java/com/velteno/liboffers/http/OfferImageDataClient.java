package com.velteno.liboffers.http;

import com.velteno.liboffers.model.Offer;

/**
 * Downloads an offer's image into the offer.
 */
public interface OfferImageDataClient {

    /** Told when an image download has ended. */
    interface OfferImageDataClientResultHandler {
        void downloadFinished(boolean succeeded, Offer offer);
    }

    void downloadImageDataForOffer(Offer offer, OfferImageDataClientResultHandler handler);
}
