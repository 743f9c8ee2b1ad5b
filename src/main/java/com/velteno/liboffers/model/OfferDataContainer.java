/*
 * Mutable wrapper holding one OfferData reference, null until setData is called.
 */
package com.velteno.liboffers.model;

public class OfferDataContainer {

    OfferData data;

    public OfferData getData() {
        return data;
    }

    public void setData(final OfferData data) {
        this.data = data;
    }
}
