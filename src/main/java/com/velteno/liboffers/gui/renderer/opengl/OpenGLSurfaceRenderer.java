package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The render thread's renderer: hands the surface events to the delegate, and for each frame runs
 * the delegate's update and then its drawing. In TIMER mode a frame is rendered only on
 * requestRender, so the update happens here. A null delegate (during cleanup) does nothing.
 */
public class OpenGLSurfaceRenderer implements GLSurfaceView.Renderer {
    private volatile OpenGLViewDelegate delegate;

    public OpenGLSurfaceRenderer(OpenGLViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(OpenGLViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OpenGLViewDelegate current = delegate;
        if (current != null) {
            current.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OpenGLViewDelegate current = delegate;
        if (current != null) {
            current.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        OpenGLViewDelegate current = delegate;
        if (current != null) {
            current.doUIUpdate();
            current.doUIDraw();
        }
    }
}
