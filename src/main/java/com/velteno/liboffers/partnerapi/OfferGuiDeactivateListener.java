package com.velteno.liboffers.partnerapi;

/**
 * Told when the GUI has finished its deactivation.
 */
public interface OfferGuiDeactivateListener {
    void deactivateUIComplete();
}
