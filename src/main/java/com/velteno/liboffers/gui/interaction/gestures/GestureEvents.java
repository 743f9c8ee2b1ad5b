package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Receives the gestures recognized on the view it is shown in.
 */
public interface GestureEvents {
    void gestureRecognized(GestureRecognizer recognizer);
}
