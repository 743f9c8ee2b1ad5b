package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Does the work of an OpenGLView on its render thread: surface set-up, the update and the drawing
 * of each frame.
 */
public interface OpenGLViewDelegate {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void doUIUpdate();

    void doUIDraw();

    void openGLViewDrawInRect(OpenGLView view, Rect rect);
}
