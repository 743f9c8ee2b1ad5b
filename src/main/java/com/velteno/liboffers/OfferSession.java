package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An open offers session. Instances come from {@link OfferSessionFactory}.
 */
public interface OfferSession {

    /** The store the game is sold through, which decides the offers and how they open. */
    enum StoreType {
        STORE_TYPE_AMAZON,
        STORE_TYPE_GOOGLE_PLAY,
        STORE_TYPE_SAMSUNG
    }

    /** The screen corner the bubbles come from. */
    enum OffersCorner {
        OFFERS_CORNER_TOP_LEFT,
        OFFERS_CORNER_TOP_RIGHT,
        OFFERS_CORNER_BOTTOM_LEFT,
        OFFERS_CORNER_BOTTOM_RIGHT
    }

    /** How many display frames (at 60 per second) pass between two GUI updates. */
    enum OffersFrameInterval {
        OFFERS_FRAME_INTERVAL_HIGH(1),
        OFFERS_FRAME_INTERVAL_MEDIUM(2),
        OFFERS_FRAME_INTERVAL_LOW(3);

        private final int value;

        OffersFrameInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What drives the GUI updates: a timer, or the view's drawing. */
    enum OffersUpdateMethod {
        TIMER,
        LINKED_TO_DRAW
    }

    void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval) throws IllegalArgumentException;

    void closeSession();

    void deactivateUI();

    void onConfigurationChanged(Activity activity, Configuration config);

    void onRestoreInstanceState(Activity activity, Bundle state);

    void onSaveInstanceState(Activity activity, Bundle state);
}
