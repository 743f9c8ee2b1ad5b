package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

/**
 * Told by the GUI what happened to each offer it shows.
 */
public interface OfferGuiTelemetryHandler {
    void offerWasDisplayedWithIndex(Offer offer, Integer index);

    void offerWasClosedWithIndex(Offer offer, Integer index);

    void offerWasReleasedWithIndex(Offer offer, Integer index);

    void offerWasActivatedWithIndex(Offer offer, Integer index);
}
