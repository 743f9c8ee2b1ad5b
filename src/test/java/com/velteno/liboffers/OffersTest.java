package com.velteno.liboffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.feedmeoil2.fmo2;
import com.velteno.liboffers.gui.bubblegui.ui.imageview.BubbleViewControllerViewImpl;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Jobs O1 to O4: the offers driven through OffersNDKWrapper as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    private StandInServer server;
    private fmo2 game;
    private OffersNDKWrapper wrapper;

    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        game = Robolectric.buildActivity(fmo2.class).setup().get();
        wrapper = new OffersNDKWrapper();
    }

    @After
    public void tearDown() {
        server.stop();
        TermsActivityObservable.getInstance().deleteObservers();
    }

    private BubbleViewControllerViewImpl bubbleView() {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BubbleViewControllerViewImpl) {
                return (BubbleViewControllerViewImpl) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void o1o2SessionReleasesBubbles() throws Exception {
        assertTrue(wrapper.isInitialised());
        wrapper.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG.ordinal());
        runUntil(() -> server.requests.stream().filter(r -> r.contains("/offers/images/")).count() >= 3);
        wrapper.activateOffersUIOnUIThread(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT.ordinal(), 2);
        runUntil(() -> wrapper.areOffersReleased());
        BubbleViewControllerViewImpl view = bubbleView();
        assertTrue(view.numberOfBubblesActive() >= 2);
    }
}
