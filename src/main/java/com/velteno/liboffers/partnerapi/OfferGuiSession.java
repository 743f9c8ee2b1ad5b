package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;

/**
 * What the GUI asks of the session: the offers to show, and the activation of a tapped one.
 */
public interface OfferGuiSession {
    void activateOfferWithIndex(Offer offer, Integer index);

    boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offerIds);

    OfferConfig getOfferConfig();

    boolean hasOfferBeenDisplayed(String offerId);

    Offer nextOfferDataFromListUsingFilter(ArrayList<String> filter);

    boolean offerDataAvailable();

    int remainingNewOffersToDisplay();
}
