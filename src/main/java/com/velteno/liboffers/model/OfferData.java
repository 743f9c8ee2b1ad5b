/*
 * Pairs a list of offers with the OfferConfig that goes with them; both fields start as empty
 * defaults rather than null, and the getters return the live list and config objects themselves,
 * not copies.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfferData implements Serializable{

    private static final long serialVersionUID = -4897836351923843982L;

    private List<Offer> offers = new ArrayList<Offer>();

    private OfferConfig offerConfig = new OfferConfig();

    public OfferConfig getOfferConfig() {
        return offerConfig;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOfferConfig(final OfferConfig offerConfig) {
        this.offerConfig = offerConfig;
    }

    public void setOffers(final List<Offer> offers) {
        this.offers = offers;
    }

    @Override
    public String toString() {
        // Prints the config, then "\r", then either the offer array or "none" when the list is
        // null or empty.
        return offers != null && offers.size() != 0 ? "offerConfig: " + offerConfig.toString() + "\roffers: " + Arrays.toString(offers.toArray()) : "offerConfig: " + offerConfig.toString() + "\roffers: none";
    }

}
