package com.velteno.liboffers;

/**
 * Told by the offers session when the bubbles come out or all go, and when the game should pause
 * or restart its own drawing.
 */
public interface OfferSessionListener {
    void offersClosed();

    void offersReleased();

    void pauseDrawing();

    void restartDrawing();
}
