package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;

/**
 * Opens an offer: its store page or its web page.
 */
public interface OfferActivationHandler {

    /** The confirmation an offer needs before it opens. */
    enum DialogType {
        DIALOG_TYPE_NOT_REQUIRED,
        DIALOG_TYPE_OPEN_URL
    }

    void activateOffer(Offer offer);

    DialogType isDialogRequiredForOffer(Offer offer);
}
