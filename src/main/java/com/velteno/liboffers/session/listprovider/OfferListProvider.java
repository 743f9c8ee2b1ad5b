package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

/**
 * Puts the downloaded offers in the order the config's rotation algorithm asks for.
 */
public interface OfferListProvider {
    void initWithOffers(List<Offer> offers);

    List<Offer> getOffers();
}
