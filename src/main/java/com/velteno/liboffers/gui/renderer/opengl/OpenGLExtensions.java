/*
 * Queries the current GL context's extension string once, logs each name, and records in
 * process-wide static flags whether GL_EXT_debug_marker is present. It must run on a thread with a
 * current GL context, as OpenGLView.setupView ensures before calling it.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

public class OpenGLExtensions
{
    private static boolean debugMarkerSupported = false;
    private static boolean extensionsCached = false;

    public static void cacheOpenGLESExtensions()
    {
        if (!extensionsCached) {
            String extensionListString = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // A null result leaves extensionsCached false, so the next call queries again.
            if (extensionListString != null) {
                String[] extensionList = extensionListString.split(" ");
                OffersLog.d("Offers", "Caching OpenGL extensions");
                for (String extension : extensionList) {
                    OffersLog.d("Offers", "OpenGL extension: " + extension);
                    if ("GL_EXT_debug_marker".equals(extension)) {
                        debugMarkerSupported = true;
                    }
                }
                extensionsCached = true;
            }
        }
    }

    public static void pushGroupMarker(String groupMarkerString)
    {
    }

    public static void popGroupMarker()
    {
    }
}
