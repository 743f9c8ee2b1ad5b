/*
 * Wraps OfferImageDataClientImpl so that each image download runs the inherited download on the
 * BackgroundExecutor while the call itself returns at once. The context given to getInstance_ or
 * rebind is kept in boundContext and copied into the inherited context field by bindContext, so
 * the two are set together.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * Each getInstance_ call returns a new instance bound to the given context. The download runs on
 * the background executor.
 */
public final class OfferImageDataClientImpl_ extends OfferImageDataClientImpl {
    private Context boundContext;

    private OfferImageDataClientImpl_(Context context) {
        boundContext = context;
        bindContext();
    }

    private void bindContext() {
        this.context = boundContext;
    }

    public static OfferImageDataClientImpl_ getInstance_(Context context) {
        return new OfferImageDataClientImpl_(context);
    }

    public void afterSetContentView_() {
        if (boundContext instanceof Activity) {
        }
    }

    /**
     * Needs the bound context to be an Activity; any other context throws ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) boundContext).findViewById(id);
    }

    public void rebind(Context context) {
        boundContext = context;
        bindContext();
    }

    @Override
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler downloadRequest) {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // A RuntimeException from the inherited download is logged and dropped here,
                    // so it does not reach the thread that asked for the download.
                    OfferImageDataClientImpl_.super.downloadImageDataForOffer(offer, downloadRequest);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
