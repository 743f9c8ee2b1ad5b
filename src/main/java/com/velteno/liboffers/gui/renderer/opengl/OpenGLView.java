/*
 * Hosts a translucent GLES 2 surface drawn on top of the window, hands it a renderer built from
 * the delegate, and eases a clear colour towards a target. setTargetBackgroundColour stores the
 * target and flags a change. Each updateWithTimestep steps the current colour and sets the flag to
 * whether it moved. display pushes the colour to glClearColor while flagged, then calls the
 * delegate's openGLViewDrawInRect. setupView must run first on a thread holding a GL context,
 * because it fixes the bounds, viewport and blending.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Base OpenGL ES 2.0 surface view. Drawing is handed to an OpenGLViewDelegate,
 * and the view can interpolate its background clear colour towards a target colour.
 */
public class OpenGLView extends GLSurfaceView
{
    private Rect bounds;
    @SuppressWarnings("unused")
    private PointF viewCenter;
    private OpenGLContextFactory contextFactory;
    private EGLContext renderContext;
    private EGLContext sharedContext;
    @SuppressWarnings("unused")
    private EGLContext previousContext;
    private OpenGLViewDelegate delegate = null;
    @SuppressWarnings("unused")
    private OpenGLSurfaceRenderer renderer;

    private int targetColour = 0;
    private int backgroundColour = 0;
    /**
     * Set by setTargetBackgroundColour and overwritten by every updateWithTimestep. display calls
     * glClearColor only while it is true.
     */
    private boolean backgroundColourChanged = false;
    protected boolean backgroundLayerEnabled = true;
    protected boolean backgroundLayerActive;

    IntBuffer scratchBufferA = IntBuffer.allocate(1);
    IntBuffer scratchBufferB = IntBuffer.allocate(1);
    IntBuffer scratchBufferC = IntBuffer.allocate(1);
    IntBuffer scratchBufferD = IntBuffer.allocate(1);

    protected OpenGLView(Context context, OpenGLViewDelegate delegate)
    {
        super(context);

        if (delegate == null)
        {
            throw new IllegalArgumentException("Offers Error: Invalid delegate specified for the OpenGL view");
        }
        this.delegate = delegate;
        contextFactory = new OpenGLContextFactory();
        // These configuration calls must all come before setRenderer, since GLSurfaceView throws
        // if they are made once its render thread exists. The factory itself requests the version
        // 2 context.
        setEGLContextFactory(contextFactory);
        setEGLContextClientVersion(2);
        // RGBA888 colour buffer with a depth component and no stencil
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Place the surface on top of the window
        setZOrderOnTop(true);
        renderer = new OpenGLSurfaceRenderer(delegate);
        setRenderer(renderer);
    }

    private boolean interpolateBackgroundColour(double time, double timestep)
    {
        // Target values scaled from [0..255] to [0..1]
        float r0 = Color.red(targetColour) / 255f;
        float g0 = Color.green(targetColour) / 255f;
        float b0 = Color.blue(targetColour) / 255f;
        float a0 = Color.alpha(targetColour) / 255f;

        // Current background colour values scaled from [0..255] to [0..1]
        float r1 = Color.red(backgroundColour) / 255f;
        float g1 = Color.green(backgroundColour) / 255f;
        float b1 = Color.blue(backgroundColour) / 255f;
        float a1 = Color.alpha(backgroundColour) / 255f;

        // The tolerance is below one 8-bit step (1/255 ≈ 0.0039), so any channel that differs at
        // all triggers a step, and stepping stops only when all four channels equal the target.
        float tolerance = 0.001f;

        boolean colourChanged = false;

        float rDiff = (r0 - r1);
        float gDiff = (g0 - g1);
        float bDiff = (b0 - b1);
        float aDiff = (a0 - a1);

        if ((Math.abs(aDiff) > tolerance) ||
            (Math.abs(rDiff) > tolerance) ||
            (Math.abs(gDiff) > tolerance) ||
            (Math.abs(bDiff) > tolerance))
        {
            // Move a fraction of the way towards the target colour
            float t = ((float)timestep * 0.2f);

            // Each call covers a fraction t of the remaining gap. With timestep 1/60 s, t ≈
            // 0.0033: red going from 0 to 255 gives 0.0033 × 255 ≈ 0.85, which Math.ceil lifts to
            // 1. A falling channel, say 255 to 0, gives 254.15, which the int cast truncates to
            // 254. Neither rounding can pass the target, because the target is a whole 8-bit
            // value.
            float finalARGB[] = {a1 + aDiff * t,
                                 r1 + rDiff * t,
                                 g1 + gDiff * t,
                                 b1 + bDiff * t};

            // Update the new colour as an ARGB value. A rising channel rounds up, so even a small
            // step moves it and the colour reaches the target.
            backgroundColour = Color.argb((int)(aDiff > 0 ? Math.ceil(finalARGB[0] * 255f) : finalARGB[0] * 255f),
                                          (int)(rDiff > 0 ? Math.ceil(finalARGB[1] * 255f) : finalARGB[1] * 255f),
                                          (int)(gDiff > 0 ? Math.ceil(finalARGB[2] * 255f) : finalARGB[2] * 255f),
                                          (int)(bDiff > 0 ? Math.ceil(finalARGB[3] * 255f) : finalARGB[3] * 255f));
            colourChanged = true;
        }
        return colourChanged;
    }

    /**
     * Returns whichever EGL context is current on the calling thread, or EGL_NO_CONTEXT if there
     * is none.
     */
    private EGLContext currentContext()
    {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        return egl.eglGetCurrentContext();
    }

    /**
     * Only sets the GL clear colour from backgroundColour and does not clear the buffer. It must
     * run on the thread that holds the GL context.
     */
    void applyClearColour()
    {
        float r0 = Color.red(backgroundColour) / 255f;
        float g0 = Color.green(backgroundColour) / 255f;
        float b0 = Color.blue(backgroundColour) / 255f;
        float a0 = Color.alpha(backgroundColour) / 255f;
        GLES20.glClearColor(r0, g0, b0, a0);
    }

    public boolean bindContext()
    {
        return true;
    }

    public void cleanup()
    {
        OffersLog.d("OffersOpenGLView", "cleanup");
        sharedContext = null;
        previousContext = null;

        renderer.setDelegate(null);
        renderer = null;
        contextFactory = null;
    }

    /**
     * Called each frame from OpenGLViewController.render. The delegate receives the bounds
     * recorded by setupView, which stay null until that has run.
     */
    public void display()
    {
        // The background colour is only applied if:
        // - The background layer is enabled and
        // - The background colour has changed since the last frame
        if (backgroundLayerEnabled && backgroundColourChanged)
        {
            applyClearColour();
        }

        if (delegate != null)
        {
            delegate.openGLViewDrawInRect(this, bounds);
        }
    }

    public Rect getBounds()
    {
        return bounds;
    }

    public boolean hasBackgroundColourChanged()
    {
        return backgroundColourChanged;
    }

    public boolean isBackgroundLayerActive()
    {
        return backgroundLayerActive;
    }

    public boolean isBackgroundLayerEnabled()
    {
        return backgroundLayerEnabled;
    }

    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return false;
    }

    public void setBackgroundColourChanged(boolean backgroundColourChanged)
    {
        this.backgroundColourChanged = backgroundColourChanged;
    }

    public void setBackgroundLayerEnabled(boolean backgroundLayerEnabled)
    {
        this.backgroundLayerEnabled = backgroundLayerEnabled;
    }

    public void setBackgroundLayerActive(boolean backgroundLayerActive)
    {
        this.backgroundLayerActive = backgroundLayerActive;
    }

    public void setDelegate(OpenGLViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * While the background layer is disabled, the target is still stored, but no change is flagged
     * and updateWithTimestep does not step towards it.
     */
    public void setTargetBackgroundColour(int colour)
    {
        targetColour = colour;
        if (backgroundLayerEnabled)
        {
            backgroundColourChanged = true;
        }
    }

    public void setupView(Rect bounds)
    {
        // Throws unless a GL context is current on this thread, before any GL state is touched.
        renderContext = currentContext();

        if (renderContext.equals(EGL10.EGL_NO_CONTEXT))
        {
            throw new IllegalStateException("Render thread OpenGL context is invalid");
        }
        this.bounds = bounds;

        int width  = this.bounds.width();
        int height = this.bounds.height();

        viewCenter = new PointF(width * 0.5f, height * 0.5f);

        OffersLog.d("OffersOpenGLView", "Setting viewport size (0,0," + width + "," + height);
        GLES20.glViewport(0, 0, width, height);
        // GL_SRC_ALPHA with GL_ONE gives additive blending: the drawn colour is weighted by its
        // alpha and added to what is already in the buffer.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Applies the current colour at once, so the first frames use it even before any change is
        // flagged.
        applyClearColour();
        // Cache the OpenGL ES extensions that are available
        OpenGLExtensions.cacheOpenGLESExtensions();
    }

    public int targetBackgroundColour()
    {
        return targetColour;
    }

    public boolean unbindContext()
    {
        return true;
    }

    public void updateWithTimestep(double currentTime, double timestep)
    {
        // Interpolate the background colour. Returns true if the colour was changed.
        if (backgroundLayerEnabled)
        {
            // The flag is replaced, not OR-ed. A change flagged by setTargetBackgroundColour
            // therefore lasts only until this call, after which it is true only if the colour
            // actually stepped.
            backgroundColourChanged = interpolateBackgroundColour(currentTime,
                                                                  timestep);
        }
    }
}
