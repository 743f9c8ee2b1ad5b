package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Process-wide store of textures, one for each sprite identifier. Sprites with the same
 * identifier share the texture; it is deleted when the last of them lets it go. Every method
 * makes GL calls and needs the GL context current on the calling thread.
 */
public class TextureManager {
    private static TextureManager instance;

    private static class Texture {
        int name;
        int references;
    }

    private HashMap<String, Texture> texturesByIdentifier = new HashMap<String, Texture>(4);

    public static TextureManager getInstance() {
        if (instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }

    /**
     * Deletes every texture; the next getInstance builds a new, empty manager.
     */
    public static void releaseInstance() {
        if (instance != null) {
            for (Texture texture : instance.texturesByIdentifier.values()) {
                GLES20.glDeleteTextures(1, new int[] {texture.name}, 0);
            }
            instance.texturesByIdentifier = null;
            instance = null;
        }
    }

    /**
     * Takes a reference to the texture of this identifier and returns its name, or null when no
     * texture is loaded for it.
     */
    public Integer retainTextureForIdentifier(String identifier) {
        Texture texture = texturesByIdentifier.get(identifier);
        if (texture == null) {
            return null;
        }
        texture.references++;
        return texture.name;
    }

    /**
     * Loads the bitmap as the texture of this identifier, with one reference, and returns its name.
     */
    public int addTextureForIdentifier(String identifier, Bitmap bitmap) {
        if (identifier == null || identifier.isEmpty() || bitmap == null) {
            throw new IllegalArgumentException("Trying to add an invalid texture to the texture manager");
        }
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        Texture texture = new Texture();
        texture.name = names[0];
        texture.references = 1;
        texturesByIdentifier.put(identifier, texture);
        OffersLog.d("OffersTextureManager", "Loaded texture " + identifier + " as " + texture.name, false);
        return texture.name;
    }

    /** Lets go of one reference; the last one deletes the texture. */
    public void releaseTextureForIdentifier(String identifier) {
        Texture texture = texturesByIdentifier.get(identifier);
        if (texture != null && --texture.references <= 0) {
            GLES20.glDeleteTextures(1, new int[] {texture.name}, 0);
            texturesByIdentifier.remove(identifier);
        }
    }
}
