package com.velteno.liboffers.cresthttp;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

/**
 * Posts conversion events to the conversion tracker; the outcome goes into the container.
 */
public interface ConversionController {
    void postStartEvent(CallbackContainer<ConversionResponse> container, String deviceId, String bundleId);

    void postStoreEvent(CallbackContainer<String> container, String deviceId, String targetGameBundleId, String sourceGameBundleId);
}
