package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.List;

/**
 * A recognized gesture, with the touch events it was recognized from.
 */
public class GestureRecognizer {
    protected List<MotionEvent> events;
}
