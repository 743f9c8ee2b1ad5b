/*
 * Tests the bubble GUI, OfferGuiImpl, over a plain activity. The test class serves as both the
 * session and the telemetry handler: it supplies three offers that share one badge image and
 * records each telemetry callback as a string such as "released 0". A receiver on the local
 * broadcast manager notes when each of six GUI actions is first heard. start() sets the grey-layer
 * flag, initialises the GUI with this class for both roles and draws it over the activity. The
 * tests then pump the looper and tap through OffersTest's static helpers and assert on the events,
 * the broadcasts, the bubble view's children and its background colour.
 */
package com.velteno.liboffers.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTest;
import com.velteno.liboffers.gui.bubblegui.ui.imageview.BubbleViewControllerViewImpl;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferGUIController;
import com.velteno.liboffers.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The bubble GUI as OfferGuiImpl joins it, on the image view renderer, with a session of three offers. */
@RunWith(RobolectricTestRunner.class)
public class OfferGuiTest implements OfferGuiSession, OfferGuiTelemetryHandler {
    private Activity activity;
    private OfferGuiImpl gui;
    private OfferConfig config;
    /**
     * Three offers built in setUp, which the session methods below filter and count.
     */
    private final List<Offer> offers = new ArrayList<Offer>();
    /**
     * Every session and telemetry callback adds a string here, and count() matches these by
     * prefix. "session activate" and "activated" differ in their first word, so the two never
     * count each other.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** When each broadcast was first heard, by action. */
    private final Map<String, Long> heard = new TreeMap<String, Long>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // putIfAbsent keeps the first arrival time, so repeats of an action do not move the
            // timestamp the corner-wait test measures from.
            heard.putIfAbsent(intent.getAction(), System.currentTimeMillis());
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Ids 1 to 3 are single digits, so the "[0-9]" pattern in icons() matches offer icons and
        // never the "bubble" or "bubblereflection" sprites.
        for (int id = 1; id <= 3; id++) {
            Offer offer = new Offer();
            offer.setId((long) id);
            offer.setName("offer" + id);
            offer.setType("googleplay");
            offer.setBitmapData(read("universal/images/badge.png"));
            offers.add(offer);
        }
        config = new OfferConfig();
        // Three offers in all, two released automatically, one released per corner tap, order not
        // enforced, and the size and corner adjustments left at 1.0.
        config.setNumberOfOffers(3);
        config.setNumberOfOffersAutoReleased(2);
        config.setNumberOfOffersCornerTap(1);
        config.setEnforceOrder(false);
        config.setBubbleSizeAdjust(1.0);
        config.setCornerPositionAdjust(1.0);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity.getApplication());
        // A single receiver is registered for all six actions, so one unregister in tearDown
        // removes it from all of them.
        for (String action : new String[] {"offerreleased", "showbadgenotification", "shownextoffer", "closeoffer", "offerBackgroundLayerActive", "offerActivationTransactionBegin"}) {
            manager.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() throws Exception {
        // gui stays null in tests that do not call start(), and the check also skips a GUI that is
        // already inactive.
        if (gui != null && gui.isUIActive()) {
            gui.deactivateUiWithListener(null);
            OffersTest.runFor(100);
        }
        LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(receiver);
    }

    private byte[] read(String asset) throws Exception {
        InputStream in = activity.getAssets().open(asset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole asset into memory as the offers' bitmap data.
        in.transferTo(out);
        return out.toByteArray();
    }

    private void start(Boolean greyBackground) throws InterruptedException {
        // The flag has to be on the config before initialise, which takes the config.
        config.setGreyBackground(greyBackground);
        gui = new OfferGuiImpl(activity.getApplicationContext());
        gui.initialise(config, "universal", this, this);
        gui.startDrawingOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
    }

    private BubbleViewControllerViewImpl view() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes that the bubble view is the last child of the content view, where drawing over
        // the activity puts it.
        return (BubbleViewControllerViewImpl) content.getChildAt(content.getChildCount() - 1);
    }

    private List<SpriteImageViewImpl> icons() {
        return sprites("[0-9]");
    }

    private List<SpriteImageViewImpl> sprites(String identifier) {
        List<SpriteImageViewImpl> sprites = new ArrayList<SpriteImageViewImpl>();
        for (int i = 0; i < view().getChildCount(); i++) {
            View child = view().getChildAt(i);
            // matches() needs the whole identifier to match the pattern, so "bubble" leaves out
            // "bubblereflection".
            if (child instanceof SpriteImageViewImpl && ((SpriteImageViewImpl) child).getIdentifier().matches(identifier)) {
                sprites.add((SpriteImageViewImpl) child);
            }
        }
        return sprites;
    }

    private long count(String event) {
        return events.stream().filter(e -> e.startsWith(event)).count();
    }

    @Test
    public void releasesAreSpacedAndTheCornerOfferWaits() throws Exception {
        // The start time is taken before start(), so the measured wait includes the time spent on
        // the two automatic releases.
        long started = System.currentTimeMillis();
        start(true);
        OffersTest.runUntil(() -> count("released") == 2);
        assertEquals("two offers auto-released", 2, count("displayed"));
        assertEquals(2, view().numberOfBubblesActive());

        // New offer data: the third offer is the corner offer, after the last release's delay and 5 s more
        gui.offerDataUpdatedWithConfig(config);
        OffersTest.runUntil(() -> heard.containsKey("showbadgenotification"));
        // More than 5000 ms from start to the badge broadcast shows that the corner offer waited
        // at least the extra 5 s.
        assertTrue("the corner offer waited", heard.get("showbadgenotification") - started > 5000);
        assertEquals(3, view().numberOfBubblesActive());
        // Three bubbles are active while the release count stays at 2, because the corner offer
        // sits in the corner without being released.
        assertEquals(2, count("released"));

        // Its badge counts what a tap on the corner will release
        OffersTest.runUntil(() -> badge() != null);
        // The badge reads "1" because numberOfOffersCornerTap was set to 1.
        assertEquals("1", badge().getText().toString());

        // A tap releases it from the corner and asks for the next offer
        SpriteImageViewImpl corner = icons().get(icons().size() - 1);
        // The last offer icon in child order is taken as the corner bubble, since it was added
        // after the two released ones.
        OffersTest.tapCentre(view(), corner);
        OffersTest.runUntil(() -> count("released") == 3);
        assertTrue(heard.containsKey("shownextoffer"));
        OffersTest.runUntil(() -> badge() == null);
    }

    private TextView badge() {
        // The first TextView child is taken as the badge, and null means no badge is shown.
        for (int i = 0; i < view().getChildCount(); i++) {
            if (view().getChildAt(i) instanceof TextView) {
                return (TextView) view().getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void floatingBubblesStayOnScreenAndADismissClosesThem() throws Exception {
        start(true);
        OffersTest.runUntil(() -> count("released") == 2);
        // After 4 s of floating, each icon's centre must lie within the screen bounds with a 20 px
        // margin on every side.
        OffersTest.runFor(4000);
        RectF bounds = DeviceUtils.screenbounds(activity);
        for (SpriteImageViewImpl icon : icons()) {
            float x = icon.getLeft() + icon.getWidth() / 2f;
            float y = icon.getTop() + icon.getHeight() / 2f;
            assertTrue(x + "," + y, x > -20 && x < bounds.right + 20 && y > -20 && y < bounds.bottom + 20);
        }
        assertTrue(Color.alpha(((ColorDrawable) view().getBackground()).getColor()) > 100);
        // The background is expected to settle at exactly alpha 128 black.
        OffersTest.runUntil(() -> ((ColorDrawable) view().getBackground()).getColor() == Color.argb(128, 0, 0, 0));

        List<SpriteImageViewImpl> floating = icons();
        OffersTest.tap(view(), 1, 1);
        // A tap beside the bubbles must send closed telemetry for both of them, remove their icons
        // and fade the background alpha to 0.
        OffersTest.runUntil(() -> count("closed") == 2);
        OffersTest.runUntil(() -> icons().stream().noneMatch(floating::contains));
        OffersTest.runUntil(() -> Color.alpha(((ColorDrawable) view().getBackground()).getColor()) == 0);
    }

    @Test
    public void withoutTheGreyLayerTouchesBesideTheBubblesPassThrough() throws Exception {
        start(false);
        OffersTest.runUntil(() -> count("released") == 2);
        OffersTest.runFor(500);
        assertFalse(view().backgroundLayerEnabled());
        assertEquals(0, Color.alpha(((ColorDrawable) view().getBackground()).getColor()));
        // Even without the grey layer, the offerBackgroundLayerActive broadcast is still heard.
        assertTrue("released all the same", heard.containsKey("offerBackgroundLayerActive"));
        OffersTest.tap(view(), 1, 1);
        OffersTest.runFor(1000);
        // With no layer to catch it, the tap at (1, 1) closes nothing within 1 s.
        assertEquals(0, count("closed"));
    }

    @Test
    public void aTapPopsAFloatingBubbleAndActivatesItsOffer() throws Exception {
        start(true);
        OffersTest.runUntil(() -> count("released") == 2);
        OffersTest.runFor(1500);
        List<SpriteImageViewImpl> shown = icons();
        OffersTest.tapCentre(view(), shown.get(0));
        // The other bubble, tapped while the first one pops, stays
        OffersTest.runUntil(() -> heard.containsKey("offerActivationTransactionBegin"));
        // This tap lands after the activation broadcast for the first bubble, so the counts below
        // show it is ignored: one telemetry activation, one session activation and one icon gone.
        OffersTest.tapCentre(view(), shown.get(1));
        OffersTest.runUntil(() -> count("activated") == 1);
        OffersTest.runFor(1000);
        assertEquals(1, count("activated"));
        assertEquals(1, count("session activate"));
        shown.removeAll(icons());
        assertEquals(1, shown.size());
    }

    @Test
    public void theControllerGivesANewGuiTheUpdateMethodSetBeforeIt() throws Exception {
        // The controller is given this class as its session, and the test checks that the update
        // method set before activation is the one saved in the instance state.
        OfferGUIController controller = new OfferGUIController(this);
        controller.setUpdateMethod(OfferSession.OffersUpdateMethod.LINKED_TO_DRAW);
        controller.activateUIOverActivity(activity, config, "universal", OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, null, this);
        Bundle saved = new Bundle();
        controller.onSaveInstanceState(activity, saved);
        // The method is saved as its ordinal under the "offerUIUpdateMethod" key.
        assertEquals(OfferSession.OffersUpdateMethod.LINKED_TO_DRAW.ordinal(), saved.getInt("offerUIUpdateMethod"));
        controller.deactivateUI(false);
        OffersTest.runUntil(() -> !controller.isUIActive());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void onATabletTheBubblesHaveTheirImagesAndLeaveAtTheLargeReleaseSpeed() throws Exception {
        // The configuration qualifiers give a 1280 by 800 dp landscape screen, which must count as
        // a tablet.
        assertTrue(DeviceUtils.isRunningOnTabletDevice(activity));
        List<Float> releaseSpeeds = new ArrayList<Float>();
        BroadcastReceiver released = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On each release broadcast, hit-tests the scenegraph at every icon's centre and
                // records the speed of the node whose hashCode equals the "ownerhashcode" extra.
                // An extra that is missing reads as 0.
                for (SpriteImageViewImpl icon : icons()) {
                    SceneNode node = Scenegraph.getInstance().pointCollision(
                            new PointF(icon.getLeft() + icon.getWidth() / 2f, icon.getTop() + icon.getHeight() / 2f));
                    if (node != null && node.hashCode() == intent.getIntExtra("ownerhashcode", 0)) {
                        releaseSpeeds.add(node.speed());
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(activity.getApplication()).registerReceiver(released, new IntentFilter("offerreleased"));
        try {
            start(true);
            // Bubbles waiting in the corner overlap, so the first release may not be told apart
            OffersTest.runUntil(() -> count("released") == 2 && !releaseSpeeds.isEmpty());
        } finally {
            // Unregistering in finally keeps this receiver from outliving the test when the wait
            // times out.
            LocalBroadcastManager.getInstance(activity.getApplication()).unregisterReceiver(released);
        }
        // data/layout-large releases at 1500, eased toward the floating speed for a frame or two at most
        for (float speed : releaseSpeeds) {
            // Every recorded speed must be above 1000.
            assertTrue("released at " + speed, speed > 1000);
        }
        // Two bubble sprites and two reflection sprites, matching the two released bubbles.
        assertEquals(2, sprites("bubble").size());
        assertEquals(2, sprites("bubblereflection").size());
    }

    // The session ------------------------------------------------------------

    @Override
    public void activateOfferWithIndex(Offer offer, Integer index) {
        events.add("session activate " + offer.getId());
    }

    @Override
    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offerIds) {
        // Ready when the count is positive and enough offers remain beyond the ids already taken.
        // With 3 offers and 2 ids taken, a count of 1 gives 1 >= 1, which is true, and a count of
        // 2 is false.
        return count > 0 && offers.size() - offerIds.size() >= count;
    }

    @Override
    public OfferConfig getOfferConfig() {
        return config;
    }

    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        // No offer is ever reported as displayed, so the GUI never skips one on that ground.
        return false;
    }

    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> filter) {
        // Returns the first offer whose id string is not in the filter, and null once all three
        // are filtered out.
        return offers.stream().filter(o -> !filter.contains(o.getId().toString())).findFirst().orElse(null);
    }

    @Override
    public boolean offerDataAvailable() {
        return true;
    }

    @Override
    public int remainingNewOffersToDisplay() {
        // Always 3, however many offers have been shown.
        return offers.size();
    }

    // The telemetry ----------------------------------------------------------

    @Override
    public void offerWasDisplayedWithIndex(Offer offer, Integer index) {
        events.add("displayed " + index);
    }

    @Override
    public void offerWasClosedWithIndex(Offer offer, Integer index) {
        events.add("closed " + index);
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        events.add("released " + index);
    }

    @Override
    public void offerWasActivatedWithIndex(Offer offer, Integer index) {
        events.add("activated " + index);
    }
}
