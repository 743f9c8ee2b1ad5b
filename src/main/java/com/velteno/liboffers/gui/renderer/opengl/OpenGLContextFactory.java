/*
 * Creates and destroys EGL contexts for a GLSurfaceView by passing EGL an attribute list that
 * names the client version. The three-argument createContext is the form the surface view calls.
 * It forwards to the five-argument form with version 2 and no shared context. The first config
 * that arrives is kept for getDefaultConfig.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGLContextFactory implements GLSurfaceView.EGLContextFactory
{
    private static int contextClientVersion = 0x3098; // EGL_CONTEXT_CLIENT_VERSION
    private EGLConfig defaultConfig;

    public EGLContext createContext(EGL10 egl, EGLDisplay display,
                                    EGLConfig config)
    {
        // Default to OpenGL ES 2.x
        double contextVersion = 2;

        return createContext(egl, display, config, contextVersion, EGL10.EGL_NO_CONTEXT);
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display,
                                    EGLConfig config, double version, EGLContext sharedContext)
    {
        if (config == null)
        {
            throw new IllegalStateException("Invalid config specified");
        }
        OffersLog.d("Offers", "creating OpenGL ES " + version + " context");

        // Cache the first config created
        if (defaultConfig == null && config != null)
        {
            // Only the first non-null config is kept, and later configs passed in never replace
            // it.
            defaultConfig = config;
        }
        // The version is truncated to an int, so 2.0 gives 2 and 3.1 would give 3. EGL_NONE ends
        // the key/value list.
        int[] attribList = {contextClientVersion, (int) version, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, sharedContext, attribList);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        egl.eglDestroyContext(display, context);
    }

    public EGLConfig getDefaultConfig()
    {
        return defaultConfig;
    }
}
