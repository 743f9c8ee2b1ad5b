/*
 * Drives the offers the way the game engine does, through OffersNDKWrapper, over a real game
 * activity built by Robolectric and a local server that records each request line as a string. The
 * tests start a session, activate the bubble UI, tap bubbles and close the session. They check the
 * recorded requests, the cache files, shared preferences, started intents and analytics log lines.
 * runUntil and runFor advance the paused main looper in small steps so that the GUI's ticks and
 * queued UI work run while the test waits. tearDown closes the session, stops the server and
 * releases per-process beans, so that each test starts like a fresh install.
 */
package com.velteno.liboffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.feedmeoil2.fmo2;
import com.velteno.liboffers.gui.bubblegui.ui.imageview.BubbleViewControllerViewImpl;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.telemetry.ConversionAnalyticsPoster_;
import com.velteno.liboffers.telemetry.GoogleAnalyticsPoster_;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.UuidUtils_;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Jobs O1 to O4: the offers driven through OffersNDKWrapper as the engine drives them, over fmo2. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    /**
     * Maps each offer id to the data URI its activation is expected to open. Its keys also let
     * icons() tell offer icons apart from other sprites, and o3 and o4 look up the popped offer's
     * URI here.
     */
    private static final Map<String, String> OPENS = Map.of(
            "101", "market://details?id=com.example.puzzlepipes",
            "102", "http://promo.example/spring",
            "103", "amzn://apps/android?p=com.example.rocketrally");

    /**
     * Its requests list holds one string per request received, and requests() counts these by
     * substring.
     */
    private StandInServer server;
    private fmo2 game;
    private OffersNDKWrapper wrapper;

    /** Runs the main looper, and with it the GUI's ticks, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. Each pass sleeps 5 ms of real time and then
        // advances the looper by 50 ms of simulated time, so a condition that needs 1.5 s of GUI
        // animation takes about 30 passes. Once the deadline has passed, the next false condition
        // fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The wait is measured in wall-clock time, not looper time, so how many 50 ms looper steps run
     * depends on how fast each pass is.
     */
    public static void runFor(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * This is a substring match, so a part such as "/offers/" counts the offer data requests and
     * the image requests together.
     */
    long requests(String part) {
        return server.requests.stream().filter(r -> r.contains(part)).count();
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        game = Robolectric.buildActivity(fmo2.class).setup().get();
        // The wrapper is made after the activity is fully set up, because o1 expects
        // isInitialised() to be true before any session starts.
        wrapper = new OffersNDKWrapper();
    }

    @After
    public void tearDown() throws Exception {
        // The close is given 100 ms of looper time to finish before the server it may still talk
        // to is stopped.
        wrapper.closeOffersSessionOnUIThread();
        runFor(100);
        server.stop();
        // TermsActivityObservable is a singleton, so observers added during one test would
        // otherwise remain for the next.
        TermsActivityObservable.getInstance().deleteObservers();
        // Each test is a new install: the per-process beans go with it.
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(UuidUtils_.getInstance_(game), UuidUtils_.class);
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(ConversionAnalyticsPoster_.getInstance_(game), ConversionAnalyticsPoster_.class);
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(GoogleAnalyticsPoster_.getInstance_(game), GoogleAnalyticsPoster_.class);
    }

    /** Starts the session and waits for the offers and their images. */
    private void startSession() throws InterruptedException {
        // The store type is passed as its enum ordinal, because the wrapper takes ints.
        wrapper.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG.ordinal());
        // Seeing three image requests means the offer data has been read, and the 300 ms that
        // follow let the responses be handled.
        runUntil(() -> requests("/offers/images/") == 3);
        runFor(300);
    }

    /** Taps the first bubble and answers the offer it popped. */
    private String popABubble() throws InterruptedException {
        // Takes a snapshot of the icons before the tap and removes those still shown after it, so
        // the single entry left is the popped offer. For example, [101, 102] before and [102]
        // after gives "101".
        List<SpriteImageViewImpl> shown = icons();
        tapCentre(bubbleView(), shown.get(0));
        runFor(1000);
        shown.removeAll(icons());
        assertEquals("one bubble popped", 1, shown.size());
        return shown.get(0).getIdentifier();
    }

    /**
     * Returns null when no bubble view is attached, which o2 relies on to see the UI removed after
     * deactivation.
     */
    private BubbleViewControllerViewImpl bubbleView() {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BubbleViewControllerViewImpl) {
                return (BubbleViewControllerViewImpl) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The offer icons on screen. */
    private List<SpriteImageViewImpl> icons() {
        List<SpriteImageViewImpl> icons = new ArrayList<SpriteImageViewImpl>();
        BubbleViewControllerViewImpl view = bubbleView();
        // The null check makes this return an empty list before the UI is attached, and the OPENS
        // filter leaves out sprites that are not offers.
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof SpriteImageViewImpl && OPENS.containsKey(((SpriteImageViewImpl) child).getIdentifier())) {
                icons.add((SpriteImageViewImpl) child);
            }
        }
        return icons;
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP are sent straight to the view at the same point, 50 ms apart in event time,
        // with no looper run between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void tapCentre(View view, View target) {
        // Uses the target's centre in its parent's coordinates, which are the dispatching view's
        // own when the target is its child: left 100 and width 80 give x = 140.
        tap(view, target.getLeft() + target.getWidth() / 2f, target.getTop() + target.getHeight() / 2f);
    }

    private void showBubbles() throws InterruptedException {
        startSession();
        wrapper.activateOffersUIOnUIThread(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT.ordinal(), 2);
        // Two icons are expected because 2 is passed as the count argument of the activation call.
        runUntil(() -> wrapper.areOffersReleased() && icons().size() == 2);
        // Let the released bubbles slow down inside the screen
        runFor(1500);
    }

    @Test
    public void o1TheSessionGetsTheOffersAndCachesThem() throws Exception {
        assertTrue("fmo2 hands itself to the wrapper", wrapper.isInitialised());
        startSession();
        // Takes the first offer data GET and checks the bundle id and store query parameters it
        // carries.
        String feed = server.requests.stream().filter(r -> r.startsWith("GET /offers/data")).findFirst().get();
        assertTrue(feed, feed.contains("bundleid=com.ea.android.feedmeoil2.rowsamsung") && feed.contains("store=samsung"));
        File[] cached = game.getCacheDir().listFiles((dir, name) -> name.startsWith("ptocache_"));
        // The count is one cache file for the offer data plus one for each of the three images.
        assertEquals("the offer data and three images", 4, cached.length);
        assertEquals("GB", game.getSharedPreferences("ConversionAnalyticsPoster", 0).getString("countryCode", null));

        wrapper.closeOffersSessionOnUIThread();
        runFor(100);
        // Clearing the log means a zero count afterwards shows that the reopened session made no
        // requests under /offers/ and read from the cache.
        server.requests.clear();
        wrapper.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG.ordinal());
        runFor(1000);
        assertEquals("served from the cache", 0, requests("/offers/"));
    }

    @Test
    public void o2BubblesFloatOverTheGameUnderTheGreyLayer() throws Exception {
        showBubbles();
        BubbleViewControllerViewImpl view = bubbleView();
        assertEquals(2, view.numberOfBubblesActive());
        assertTrue(view.backgroundLayerEnabled());
        int grey = ((ColorDrawable) view.getBackground()).getColor();
        // An alpha above 100 with a zero red channel is taken as the translucent grey layer.
        assertTrue("grey layer", Color.alpha(grey) > 100 && Color.red(grey) == 0);

        // A tap beside the bubbles dismisses them
        List<SpriteImageViewImpl> shown = icons();
        tap(view, 1, 1);
        // The release flag drops first, then the icons that had been floating leave one by one.
        runUntil(() -> !wrapper.areOffersReleased());
        runUntil(() -> icons().stream().noneMatch(shown::contains));

        wrapper.deactivateOffersUIOnUIThread();
        runUntil(() -> bubbleView() == null);
    }

    @Test
    public void o3ATapPopsABubbleAndOpensItsOffer() throws Exception {
        showBubbles();
        String offerId = popABubble();
        // Only offer 102 carries an http URI, and it is opened only after the "Open Web Page"
        // dialog is confirmed. The other offers open their URI directly.
        if (offerId.equals("102")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Open Web Page", shadowOf(dialog).getTitle());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runFor(100);
        }
        // Reads the intent recorded by the shadow application and compares its data URI with the
        // one expected for the popped offer.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OPENS.get(offerId), opened.getDataString());
    }

    @Test
    public void o4TelemetryReachesTheActivePosters() throws Exception {
        showBubbles();
        // Exactly one conversion start is expected for the first session of an install.
        assertEquals("session start", 1, requests("POST /ConversionTracker/start"));
        assertTrue(analytics().stream().anyMatch(hit -> hit.contains("view /offer/display/")));
        assertTrue(analytics().stream().anyMatch(hit -> hit.contains("event offer/release/")));

        String offerId = popABubble();
        if (offerId.equals("102")) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runFor(100);
            assertTrue(analytics().stream().anyMatch(hit -> hit.contains("event offer/webpageopen/Spring Sale")));
        } else {
            // For the store offers, the text after the last "target=" in the store conversion
            // request must occur in the offer's URI. For example,
            // "...target=com.example.puzzlepipes" yields a package name found in the 101 URI.
            runUntil(() -> requests("POST /ConversionTracker/store") == 1);
            String store = server.requests.stream().filter(r -> r.startsWith("POST /ConversionTracker/store")).findFirst().get();
            assertTrue(store, store.contains("source=com.ea.android.feedmeoil2.rowsamsung") && OPENS.get(offerId).contains(store.replaceAll(".*target=", "")));
        }

        wrapper.closeOffersSessionOnUIThread();
        runFor(100);
        wrapper.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG.ordinal());
        runFor(1000);
        // Reopening the session within the same install must not post a second conversion start.
        assertEquals("once per install", 1, requests("POST /ConversionTracker/start"));
    }

    private static List<String> analytics() {
        // Collects the messages that Robolectric captured under the analytics log tag, which is
        // where these tests look for hits.
        List<String> hits = new ArrayList<String>();
        ShadowLog.getLogsForTag("GoogleAnalytics").forEach(item -> hits.add(item.msg));
        return hits;
    }
}
