package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession;

/**
 * A view that updates the scene at a frame interval, by a timer or with its drawing.
 */
public interface ViewController {
    boolean isPaused();

    void setPaused(boolean paused);

    OfferSession.OffersFrameInterval frameInterval();

    void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

    OfferSession.OffersUpdateMethod updateMethod();

    void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);
}
