package com.velteno.liboffers.cresthttp;

import com.velteno.liboffers.model.ConversionResponse;

import org.codegist.crest.annotate.POST;
import org.codegist.crest.annotate.Path;
import org.codegist.crest.annotate.QueryParam;

/**
 * The conversion tracker. A store event records that a game sent the device to another game's
 * store page; a start event reports the first start of a game and answers the conversion that led
 * to it, or 404 when there was none.
 */
public interface ConversionCrestService {

    @POST
    @Path("/start")
    ConversionResponse startEvent(@QueryParam("deviceid") String deviceId, @QueryParam("bundleid") String bundleId);

    @POST
    @Path("/store")
    String storeEvent(@QueryParam("deviceid") String deviceId, @QueryParam("source") String sourceBundleId,
                      @QueryParam("target") String targetBundleId);
}
