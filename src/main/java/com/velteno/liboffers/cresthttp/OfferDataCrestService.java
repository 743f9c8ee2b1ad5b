package com.velteno.liboffers.cresthttp;

import com.velteno.liboffers.model.OfferDataContainer;

import org.codegist.crest.annotate.GET;
import org.codegist.crest.annotate.Path;
import org.codegist.crest.annotate.QueryParam;

/**
 * The offer feed: the offers and the offer config for this game, device and store.
 */
@Path("/offers")
public interface OfferDataCrestService {

    @GET
    @Path("/data")
    OfferDataContainer getOfferData(@QueryParam("uname") String uname, @QueryParam("userid") String userId,
                                    @QueryParam("bundleid") String bundleId, @QueryParam("country") String countryCode,
                                    @QueryParam("screen") String screenSize, @QueryParam("sdk") String sdk,
                                    @QueryParam("store") String storeType);
}
