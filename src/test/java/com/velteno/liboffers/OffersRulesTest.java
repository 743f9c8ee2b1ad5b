/*
 * Checks the offers library's rules directly, without the game. It covers how each rotation
 * algorithm orders a list and when cached items expire. It also covers how the conversion server
 * answers start and store events, what a session refuses before and after closing, how a feed
 * download that fails after a success is reported, and how store types map to feed names. Tests
 * that need the network start a StandInServer and stop it when done, and one of them redirects the
 * conversion server through a system property.
 */
package com.velteno.liboffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.velteno.liboffers.cresthttp.ConversionControllerImpl_;
import com.velteno.liboffers.cresthttp.OfferDataController;
import com.velteno.liboffers.cresthttp.OfferDataControllerImpl_;
import com.velteno.liboffers.cresthttp.OfferDataDownloadParams;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.telemetry.GoogleAnalyticsPoster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

/** The rules the offers jobs rest on: rotation, the cache, conversions, the session's errors, stores. */
@RunWith(RobolectricTestRunner.class)
public class OffersRulesTest {

    /**
     * Ids run from 0 to n-1 in argument order, each with its weight, so an order reads as a string
     * of digits.
     */
    private static List<Offer> offers(double... weights) {
        List<Offer> offers = new ArrayList<Offer>();
        for (int i = 0; i < weights.length; i++) {
            Offer offer = new Offer();
            offer.setId((long) i);
            offer.setWeightedPriority(weights[i]);
            offers.add(offer);
        }
        return offers;
    }

    /**
     * Each call gets a new provider from the factory; the ids are single digits for up to ten
     * offers, so the string spells out the order.
     */
    private static String order(OfferConfig.RotationAlgorithm algorithm, List<Offer> offers) {
        OfferListProvider provider = OfferListProviderFactory.providerForRotationAlgorithm(algorithm);
        provider.initWithOffers(offers);
        StringBuilder ids = new StringBuilder();
        provider.getOffers().forEach(offer -> ids.append(offer.getId()));
        return ids.toString();
    }

    @Test
    public void rotationAlgorithmsOrderTheOffers() {
        List<Offer> offers = offers(1, 1, 1, 1);
        assertEquals("0123", order(OfferConfig.RotationAlgorithm.ORDERED_LIST, offers));
        // UNKNOWN behaves like ORDERED_LIST and keeps the input order.
        assertEquals("0123", order(OfferConfig.RotationAlgorithm.UNKNOWN, offers));

        // Two separate providers still advance, so state carries between them: the second list is
        // the first rotated left by one, for example 1230 then 2301, with 3 wrapping to 0.
        String first = order(OfferConfig.RotationAlgorithm.ROUND_ROBIN, offers);
        String second = order(OfferConfig.RotationAlgorithm.ROUND_ROBIN, offers);
        assertEquals("each list starts one further on", (first.charAt(0) - '0' + 1) % 4, second.charAt(0) - '0');
        assertEquals(first.substring(1) + first.charAt(0), second);

        HashSet<String> orders = new HashSet<String>();
        for (int i = 0; i < 50; i++) {
            String shuffled = order(OfferConfig.RotationAlgorithm.COMPLETELY_RANDOM, offers);
            // Sorting the digits gives 0123, so every result is a permutation of the four offers;
            // more than five distinct orders out of the 24 in 50 runs shows the order changes.
            assertEquals("0123", shuffled.chars().sorted().collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
            orders.add(shuffled);
        }
        assertTrue(orders.size() > 5);

        int heavyFirst = 0;
        for (int i = 0; i < 200; i++) {
            // The offer with weight 0 always lands last. The heavy offer holds 18 of the total
            // weight of 20, so it should lead about 180 of 200 times, and the bounds accept 161 to
            // 199.
            String weighted = order(OfferConfig.RotationAlgorithm.WEIGHTED_RANDOM, offers(1, 0, 18, 1));
            assertEquals("no weight, last", '1', weighted.charAt(3));
            heavyFirst += weighted.charAt(0) == '2' ? 1 : 0;
        }
        assertTrue("18 of 20 by weight: " + heavyFirst, heavyFirst > 160 && heavyFirst < 200);
    }

    @Test
    public void cachedItemsExpire() {
        Context context = RuntimeEnvironment.getApplication();
        Cache cache = Cache_.getInstance_(context);
        Offer offer = offers(1).get(0);
        long now = System.currentTimeMillis();
        // An item past its expiry is still returned until a clear runs; lookups match the whole
        // id, not a suffix.
        cache.putCacheItemForId("old", offer, new Date(now - 1000));
        // defaultExpiryDate of a new OfferConfig puts the offer data about four hours ahead, as
        // the two clears below bracket.
        cache.putCacheItemForId("offerdata", offer, new OfferConfig().defaultExpiryDate());
        assertEquals(Long.valueOf(0), ((Offer) cache.getCacheItemForId("old")).getId());
        assertNull("a name that only ends a cached one names another item", cache.getCacheItemForId("ld"));

        cache.clearCacheOfAllItemsExpiringBefore(new Date(now));
        assertNull(cache.getCacheItemForId("old"));
        assertEquals(Long.valueOf(0), ((Offer) cache.getCacheItemForId("offerdata")).getId());
        // 4 * 3600 * 1000 is 14,400,000 ms, so a clear one minute before that mark keeps the item
        // and one minute after removes it.
        cache.clearCacheOfAllItemsExpiringBefore(new Date(now + 4 * 3600 * 1000 - 60000));
        assertTrue("offer data keeps four hours", cache.getCacheItemForId("offerdata") != null);
        cache.clearCacheOfAllItemsExpiringBefore(new Date(now + 4 * 3600 * 1000 + 60000));
        assertNull(cache.getCacheItemForId("offerdata"));
    }

    @Test
    public void aConversionIsAStartAfterAStoreEventAndA404IsNone() throws Exception {
        // The first start comes before any store event for this device and target.
        StandInServer server = StandInServer.start();
        try {
            ConversionControllerImpl_ controller = ConversionControllerImpl_.getInstance_(RuntimeEnvironment.getApplication());
            CallbackContainer<ConversionResponse> start = new CallbackContainer<ConversionResponse>();
            controller.postStartEvent(start, "device1", "com.example.target");
            assertTrue("404: no conversion, not a failure", start.getSuccess());
            assertNull(start.getResult());

            CallbackContainer<String> store = new CallbackContainer<String>();
            // A store event from the source to the target for this device is what later lets the
            // start return that source.
            controller.postStoreEvent(store, "device1", "com.example.source", "com.example.target");
            assertTrue(store.getSuccess());

            start = new CallbackContainer<ConversionResponse>();
            controller.postStartEvent(start, "device1", "com.example.target");
            assertTrue(start.getSuccess());
            assertEquals("com.example.source", start.getResult().getSourceId());

            // An empty device id throws IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> controller.postStartEvent(new CallbackContainer<ConversionResponse>(), "", "b"));
            // The conversion reaches Google Analytics, which has no tracker before init: it sends nothing
            new GoogleAnalyticsPoster().logPurchaseConversionEventWithSourceId(start.getResult().getSourceId());
        } finally {
            server.stop();
        }
        CallbackContainer<ConversionResponse> unreachable = new CallbackContainer<ConversionResponse>();
        // Set before getInstance_ and the post, the property points the conversion server at an
        // address the test expects to fail; clearing it in finally keeps it out of later tests.
        System.setProperty("offers.conversion.server", "http://127.0.0.1:9/ConversionTracker/");
        try {
            ConversionControllerImpl_.getInstance_(RuntimeEnvironment.getApplication()).postStartEvent(unreachable, "device1", "b");
        } finally {
            System.clearProperty("offers.conversion.server");
        }
        assertFalse(unreachable.getSuccess());
    }

    @Test
    public void theSessionRefusesBadArgumentsAndUseAfterClose() throws Exception {
        StandInServer server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        OfferSessionListener listener = new OffersNDKWrapper();
        // A null listener and an empty name are both rejected at creation.
        assertThrows(IllegalArgumentException.class, () -> OfferSessionFactory.getInstance(null, "universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG, context));
        assertThrows(IllegalArgumentException.class, () -> OfferSessionFactory.getInstance(listener, "", OfferSession.StoreType.STORE_TYPE_SAMSUNG, context));

        OfferSession session = OfferSessionFactory.getInstance(listener, "universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG, context);
        // A null activity is rejected while the session is still open.
        assertThrows(IllegalArgumentException.class, () -> session.activateUIOverActivity(null, OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW));
        session.closeSession();
        // The download started by the session goes on and its offers arrive after the close
        OffersTest.runUntil(() -> server.requests.stream().filter(r -> r.contains("/offers/images/")).count() == 3);
        OffersTest.runFor(500);
        assertEquals(List.of(), ShadowLog.getLogsForTag("OfferDownloadControllerImpl_"));
        // After close, both UI calls throw IllegalStateException, even with a real activity.
        assertThrows(IllegalStateException.class, session::deactivateUI);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(IllegalStateException.class, () -> session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW));

        // Asking the factory again after close gives a new session, which is closed straight away
        // so it does not outlive the test.
        OfferSession reopened = OfferSessionFactory.getInstance(listener, "universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG, context);
        reopened.closeSession();
        assertNotEquals("a closed session can be opened again", session, reopened);
        server.stop();
    }

    @Test
    public void aFeedDownloadThatFailsAfterASuccessIsAFailure() throws Exception {
        StandInServer server = StandInServer.start();
        // Fields are set by hand to point the feed at the server, and setStoreType fills
        // storeType.
        OfferDataDownloadParams params = new OfferDataDownloadParams();
        params.baseUrl = server.url();
        params.uname = "phone";
        params.userId = "device1";
        params.bundleId = "com.example.game";
        params.screenSize = "480x800";
        params.sdk = "offers";
        params.setStoreType(OfferSession.StoreType.STORE_TYPE_SAMSUNG);
        List<String> outcomes = new ArrayList<String>();
        OfferDataController.OfferDataControllerListener listener = new OfferDataController.OfferDataControllerListener() {
            public void offerDataDownloaded(OfferData offerData) {
                outcomes.add("downloaded");
            }

            public void offerDataDownloadFailed(String errorDescription) {
                outcomes.add("failed");
            }
        };
        OfferDataControllerImpl_ feed = OfferDataControllerImpl_.getInstance_(RuntimeEnvironment.getApplication());
        feed.initWithConfig(params, null);
        // The outcomes are checked right after, with no looper run, so each download has reported
        // by the time startDownload returns; the second fails because the server stopped in
        // between.
        feed.startDownload(listener);
        server.stop();
        feed.startDownload(listener);
        assertEquals(List.of("downloaded", "failed"), outcomes);
    }

    @Test
    public void storeTypesMapToTheFeedsNames() {
        OfferDataDownloadParams params = new OfferDataDownloadParams();
        // Each store type maps to its lower-case feed name, and null throws NullPointerException.
        params.setStoreType(OfferSession.StoreType.STORE_TYPE_AMAZON);
        assertEquals("amazon", params.storeType);
        params.setStoreType(OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY);
        assertEquals("googleplay", params.storeType);
        params.setStoreType(OfferSession.StoreType.STORE_TYPE_SAMSUNG);
        assertEquals("samsung", params.storeType);
        assertThrows(NullPointerException.class, () -> params.setStoreType(null));
    }
}
