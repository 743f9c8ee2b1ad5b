package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the touches on the view it is shown in.
 */
public interface TouchEvents {
    void touchesBegan(MotionEvent event, View view);

    void touchesMoved(MotionEvent event, View view);

    void touchesEnded(MotionEvent event, View view);

    void touchesCancelled(MotionEvent event, View view);
}
