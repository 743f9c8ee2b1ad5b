package com.velteno.liboffers.cresthttp;

import android.app.Activity;

import com.velteno.liboffers.model.OfferData;

/**
 * Downloads the offer data from the feed server.
 */
public interface OfferDataController {

    /** Told once for each download: the data, or why there is none. */
    interface OfferDataControllerListener {
        void offerDataDownloaded(OfferData offerData);

        void offerDataDownloadFailed(String errorDescription);
    }

    void initWithConfig(OfferDataDownloadParams params, Activity activity);

    void startDownload(OfferDataControllerListener listener);

    OfferData getCurrentOfferData();
}
