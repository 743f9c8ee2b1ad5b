/*
 * Wraps one GLES 2 program built from vertex and fragment source strings. Construction creates the
 * program and compiles and attaches both shaders at once, so it needs a current GL context.
 * Callers then bind attribute indices, link, look up uniforms by UNIFORMS slot, and call use
 * before setting uniforms. A compile failure deletes the program and zeroes its id, which makes
 * link return false. cleanUp frees the shader objects, and shutdown frees the program as well.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

public class ShaderProgram
{
    /**
     * NUM_ATTRIBUTES is a count, not an attribute: its ordinal, 3, is the number of entries before
     * it.
     */
    public enum ATTRIBUTES
    {
        ATTRIB_POSITION,
        ATTRIB_COLOR,
        ATTRIB_TEXCOORD,
        NUM_ATTRIBUTES,
    }

    /**
     * NUM_UNIFORMS likewise has ordinal 4 and sizes uniformLocations. The other ordinals index
     * that array.
     */
    public enum UNIFORMS
    {
        UNIFORM_MODELVIEWPROJECTION_MATRIX,
        UNIFORM_MODELVIEW_MATRIX,
        UNIFORM_TEXTURE,
        UNIFORM_ALPHA_MULT,
        NUM_UNIFORMS,
    };

    /**
     * Each shader id is held in a one-element buffer. null means no shader exists, either before
     * compiling or after deletion.
     */
    private IntBuffer vertexShader;
    private IntBuffer fragmentShader;
    /**
     * The GL program name, where 0 means no program exists. The guarded methods test for 0.
     */
    private int programId;
    private int uniformLocations[] = new int[UNIFORMS.NUM_UNIFORMS.ordinal()];

    public ShaderProgram(String vertexData, String fragmentData)
    {
        attachShaders(vertexData, fragmentData);
    }

    /**
     * Returns a buffer holding the new shader id. If compilation failed, it deletes the shader and
     * returns null instead.
     */
    private IntBuffer compileShader(int shaderType, String source)
    {
        int shaderId = GLES20.glCreateShader(shaderType);
        OffersLog.d("OffersShaderProgram", "Created shader with Id: " + shaderId, false);
        GLES20.glShaderSource(shaderId, source);
        GLES20.glCompileShader(shaderId);

        int status = 0;

        IntBuffer statusBuffer = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, statusBuffer);
        status = statusBuffer.get(0);

        if (status == 0)
        {
            GLES20.glDeleteShader(shaderId);
            return null;
        }
        else
        {
            IntBuffer shaderIdBuffer = IntBuffer.allocate(1);
            // put writes at index 0, which is where callers read the id back with get(0).
            shaderIdBuffer.put(shaderId);
            return shaderIdBuffer;
        }
    }

    private void deleteShaders()
    {
        OffersLog.d("OffersShaderProgram", "deleteShaders", false);
        if (vertexShader != null)
        {
            OffersLog.d("OffersShaderProgram", "Deleting vertex shader with with Id: " + vertexShader.get(0), false);
            GLES20.glDeleteShader(vertexShader.get(0));
            vertexShader = null;
        }
        if (fragmentShader != null)
        {
            OffersLog.d("OffersShaderProgram", "Deleting fragment shader with with Id: " + fragmentShader.get(0), false);
            GLES20.glDeleteShader(fragmentShader.get(0));
            fragmentShader = null;
        }
    }

    private boolean linkProgramObject(int programObject)
    {
        GLES20.glLinkProgram(programObject);
        int status = 0;
        IntBuffer statusBuffer = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(programObject, GLES20.GL_LINK_STATUS, statusBuffer);
        status = statusBuffer.get(0);
        return status != 0;
    }

    /**
     * Only null or empty source throws to the caller. Compile failures are caught and logged and
     * leave programId at 0. The boolean reports whether a program still exists.
     */
    private boolean attachShaders(String vertexData, String fragmentData) throws IllegalArgumentException
    {
        boolean programCreated = false;
        if (vertexData == null || vertexData.length() == 0)
        {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");
        }
        else if (fragmentData == null || fragmentData.length() == 0)
        {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");
        }
        programId = GLES20.glCreateProgram();
        OffersLog.d("OffersShaderProgram", "Created shader program with Id: " + programId, false);

        try
        {
            vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexData);
            if (vertexShader == null)
            {
                throw new IllegalStateException("Failed to compile vertex shader");
            }
            GLES20.glAttachShader(programId, vertexShader.get(0));
        }
        catch (Throwable t)
        {
            OffersLog.e("OffersShaderProgram", "Failed to compile vertex shader");
            deleteProgram();
        }
        try
        {
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentData);
            if (fragmentShader == null)
            {
                throw new IllegalStateException("Failed to compile fragment shader");
            }
            GLES20.glAttachShader(programId, fragmentShader.get(0));
        }
        catch (Throwable t)
        {
            OffersLog.e("OffersShaderProgram", "Failed to compile fragment shader");
            deleteProgram();
        }
        if (programId != 0)
        {
            programCreated = true;
        }
        return programCreated;
    }

    private void deleteProgram()
    {
        OffersLog.d("OffersShaderProgram", "deleteProgram", false);
        if (programId != 0)
        {
            OffersLog.d("OffersShaderProgram", "Deleting program with with Id: " + programId, false);
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    /**
     * Bindings take effect at the next link, so they must be made before link() to apply.
     */
    public void addAttributeAtIndex(int index, String name)
    {
        if (programId != 0)
        {
            GLES20.glBindAttribLocation(programId, index, name);
        }
    }

    /**
     * Needs a linked program, and index must be below 4 or the array store throws. A name that is
     * not active stores -1, which GL uniform calls ignore.
     */
    public void addUniformAtIndex(int index, String name)
    {
        uniformLocations[index] = GLES20.glGetUniformLocation(programId,
                                                              name);
    }

    /**
     * Detaches and deletes the shader objects. A program that is already linked keeps working
     * without them.
     */
    public void cleanUp()
    {
        OffersLog.d("OffersShaderProgram", "cleanUp", false);
        if (vertexShader != null)
        {
            GLES20.glDetachShader(programId, vertexShader.get(0));
        }
        if (fragmentShader != null)
        {
            GLES20.glDetachShader(programId, fragmentShader.get(0));
        }
        deleteShaders();
    }

    public int getAttributeLocation(String attributeName)
    {
        return GLES20.glGetAttribLocation(programId, attributeName);
    }

    /**
     * Returns false without any GL call when the program was never created or was deleted after a
     * failed compile.
     */
    public boolean link()
    {
        boolean status = false;
        if (programId != 0)
        {
            try
            {
                status = linkProgramObject(programId);
            }
            catch (IllegalArgumentException exception)
            {
                OffersLog.e("OffersShaderProgram", "Failed to link program: %d" + programId);
                exception.printStackTrace();
                deleteShaders();
                deleteProgram();
            }
        }
        return status;
    }

    /**
     * Like the other uniform setters, this writes to whichever program is current, so use() must
     * be called first.
     */
    public void setUniformForAlphaMultiplier(float alphaMult)
    {
        GLES20.glUniform1f(uniformLocations[UNIFORMS.UNIFORM_ALPHA_MULT.ordinal()], alphaMult);
    }

    public void setUniformForModelViewMatrix(float[] matrix)
    {
        GLES20.glUniformMatrix4fv(uniformLocations[UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal()], 1,
                                  false, matrix, 0);
    }

    public void setUniformForModelViewProjectionMatrix(float[] matrix)
    {
        GLES20.glUniformMatrix4fv(uniformLocations[UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal()],
                                  1, false, matrix, 0);
    }

    public void setUniformForTexture(int texMap)
    {
        GLES20.glUniform1i(uniformLocations[UNIFORMS.UNIFORM_TEXTURE.ordinal()], texMap);
    }

    /**
     * Frees the shaders and the program. Afterwards programId is 0, so use() would bind no
     * program.
     */
    public void shutdown()
    {
        OffersLog.d("OffersShaderProgram", "shutdown", false);
        deleteShaders();
        deleteProgram();
    }

    public void use()
    {
        GLES20.glUseProgram(programId);
    }
}
