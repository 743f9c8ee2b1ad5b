package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A single tap, with the touch event that ended it.
 */
public class TapGestureRecognizer extends GestureRecognizer {
    public TapGestureRecognizer(MotionEvent event) {
        events = new ArrayList<MotionEvent>(1);
        events.add(event);
    }
}
