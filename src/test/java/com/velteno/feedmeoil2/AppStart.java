/*
 * Runs the game with the offers UI over it under Robolectric and dumps what resulted to standard
 * output, with no assertions. The StandInServer starts before the launch so the requests made at
 * start-up reach it, and the wrapper takes its enum arguments as ordinals. After the runs, it
 * prints the visible view tree of the activity and of each dialog. It then drains the
 * started-activity queue, prints the server's request list and prints the Robolectric log.
 */
package com.velteno.feedmeoil2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersNDKWrapper;
import com.velteno.liboffers.OffersTest;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The README's start: the app under Robolectric, started by its launcher intent with the stand-in
 * engine and servers; prints what the screen holds and the engine log. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        fmo2 game = GameTest.launch(GameTest.launcherIntent()).get();
        // The engine opens the offers and shows the bubbles over the game
        OffersNDKWrapper offers = new OffersNDKWrapper();
        offers.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_SAMSUNG.ordinal());
        // Two seconds of scheduled work run between opening the session and activating its UI, and
        // three more afterwards before anything is printed.
        OffersTest.runFor(2000);
        offers.activateOffersUIOnUIThread(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT.ordinal(), OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW.ordinal());
        OffersTest.runFor(3000);
        System.out.println("== screen");
        print(game.getWindow().getDecorView(), "  ");
        // ShadowDialog keeps every dialog shown during the run, so closed ones are listed too,
        // marked as closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("== dialog " + (dialog.isShowing() ? "showing" : "closed"));
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("== started activities");
        // getNextStartedActivity removes each intent it returns, so the loop ends at null and
        // leaves the queue empty.
        for (android.content.Intent intent; (intent = shadowOf(game).getNextStartedActivity()) != null; ) {
            System.out.println("  " + intent);
        }
        System.out.println("== requests to the stand-in servers");
        for (String request : server.requests) {
            System.out.println("  " + request);
        }
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
        server.stop();
    }

    /**
     * Returns at any view that is not VISIBLE, so an invisible or gone group hides its whole
     * subtree; left and top are relative to the parent, and each level indents two more spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The instanceof check also matches TextView subclasses such as Button and EditText, so
        // their text prints as well.
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        String sprite = view instanceof SpriteImageViewImpl ? " " + ((SpriteImageViewImpl) view).getIdentifier() : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + sprite + " at " + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
