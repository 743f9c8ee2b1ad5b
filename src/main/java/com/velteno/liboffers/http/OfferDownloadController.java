package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

/**
 * Gets the offer data and each offer's image, from the cache or the feed server.
 */
public interface OfferDownloadController {

    /** Told of each offer whose image is ready, and of each failed data download. */
    interface OfferDownloadControllerListener {
        void OfferDownloaded(Offer offer);

        void OfferDownloadControllerFailed(String failureReason);
    }

    void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener);

    OfferConfig getCurrentOfferConfig();
}
