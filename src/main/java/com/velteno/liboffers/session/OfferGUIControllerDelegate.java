package com.velteno.liboffers.session;

/**
 * Told when the offers GUI takes over or gives back the screen.
 */
public interface OfferGUIControllerDelegate {
    void guiControllerWillResignScreen();

    void guiControllerWillTakeOverScreen();
}
