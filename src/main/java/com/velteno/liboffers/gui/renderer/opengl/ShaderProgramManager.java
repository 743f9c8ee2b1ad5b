package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Process-wide registry of shader programs, each held under a non-empty key.
 */
public class ShaderProgramManager
{
    // Singleton instance of the shader program manager.
    private static ShaderProgramManager instance = new ShaderProgramManager();
    // Map of the GLSL shader programs held by key.
    private HashMap<String, ShaderProgram> programsByKey;

    private ShaderProgramManager()
    {
        programsByKey = new HashMap<String, ShaderProgram>(2);
    }

    private void clearPrograms()
    {
        for (ShaderProgram program : programsByKey.values())
        {
            program.shutdown();
        }
        programsByKey.clear();
    }

    /**
     * Public class method that is used to obtain the singleton instance, creating it if needed.
     * @return the singleton instance to be used.
     */
    public static ShaderProgramManager getInstance()
    {
        // Builds a fresh manager after releaseInstance.
        if (null == instance)
        {
            instance = new ShaderProgramManager();
        }
        return instance;
    }

    /**
     * Public class method that is used to release the singleton instance.
     */
    public static void releaseInstance()
    {
        if (null != instance)
        {
            // Shuts down every program, so the GL context must be current on the calling thread.
            // The released object keeps a null map and must not be used again.
            instance.shutdown();
            instance = null;
        }
    }

    void shutdown()
    {
        OffersLog.d("OffersShaderProgramManager", "ShaderProgramManager shutdown", false);
        removeAllPrograms();
        programsByKey = null;
    }

    public void addProgramForKey(ShaderProgram program, String key)
    {
        if (null == program)
        {
            throw new IllegalArgumentException("Trying to add invalid program to shader program manager");
        }
        else if (null == key || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");
        }
        // An existing key is replaced without shutting down the program it held.
        programsByKey.put(key, program);
    }

    public ShaderProgram programForKey(String key)
    {
        if (null == key || key.length() == 0)
        {
            throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");
        }
        // Returns null for an unknown key.
        return programsByKey.get(key);
    }

    public void removeAllPrograms()
    {
        clearPrograms();
    }
}
