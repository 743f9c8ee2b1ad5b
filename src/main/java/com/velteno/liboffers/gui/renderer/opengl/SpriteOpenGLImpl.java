/*
 * Draws one textured quad per sprite with a single shader program that all sprites share and
 * create on first use. A constructor first asks the TextureManager for a texture already loaded
 * under the identifier, and loads a new one only if none exists. Each sprite holds exactly one
 * texture reference, and shutdown gives it back. The setters keep position, size, rotation and
 * scale and rebuild the model matrix from all four each time. Drawing multiplies the projection by
 * that matrix, binds the texture to unit 0 and draws the quad as a four-vertex triangle strip.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured quad spanning -1..1 on both axes around its origin, placed by its model matrix. The
 * texture is shared through the TextureManager under the sprite's identifier. Construction and
 * drawing make GL calls and need the GL context current.
 */
public class SpriteOpenGLImpl implements Sprite {
    /**
     * Every sprite looks up and reuses the one program stored in the ShaderProgramManager under
     * this key.
     */
    static final String PROGRAM_KEY = "sprite";

    /**
     * Each corner is transformed by the combined projection and model matrix, and its texture
     * coordinate is passed through unchanged.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_modelViewProjectionMatrix;\n" +
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_Position = u_modelViewProjectionMatrix * a_position;\n" +
            "    v_texCoord = a_texCoord;\n" +
            "}\n";

    /**
     * Only the texture's alpha is scaled by u_alphaMult, so an alpha of 0.5 halves the opacity and
     * leaves the colour as it is.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform float u_alphaMult;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    vec4 colour = texture2D(u_texture, v_texCoord);\n" +
            "    gl_FragColor = vec4(colour.rgb, colour.a * u_alphaMult);\n" +
            "}\n";

    /** x, y, u, v for each corner of the strip; the bitmap's top row is at y = 1. */
    private static final float[] QUAD = {
            -1, -1, 0, 1,
            1, -1, 1, 1,
            -1, 1, 0, 0,
            1, 1, 1, 0};

    /**
     * A direct buffer in native byte order, as glVertexAttribPointer needs for client-side data.
     * It is static and shared by all sprites, and drawing moves its position, so draw calls must
     * all come from the GL thread.
     */
    private static final FloatBuffer quadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    private final String identifier;
    /**
     * Shared with every sprite of the same identifier, so it must not be deleted here directly.
     */
    private final int textureName;
    private final float[] modelMatrix = new float[16];
    /**
     * Scratch space refilled on each draw.
     */
    private final float[] mvpMatrix = new float[16];
    private float alpha = 1.0f;
    private PointF position = new PointF();
    /**
     * Half of 2 is 1, so by default the -1..1 quad is left at its own size.
     */
    private PointF size = new PointF(2, 2);
    private PointF scale = new PointF(1, 1);
    private float rotationDegrees;

    /** Loads the asset through the active theme, unless a sprite with this identifier already has. */
    public SpriteOpenGLImpl(Context context, String identifier, String asset) {
        this.identifier = checkIdentifier(identifier);
        Integer shared = TextureManager.getInstance().retainTextureForIdentifier(identifier);
        // The ternary evaluates only the branch it picks, so the asset is not opened at all when a
        // shared texture exists. Either branch leaves this sprite holding one reference.
        textureName = shared != null ? shared : TextureManager.getInstance().addTextureForIdentifier(identifier, loadAsset(context, asset));
        prepare();
    }

    /** With recycleBitmap the bitmap is recycled once it is on the GPU. */
    public SpriteOpenGLImpl(Context context, String identifier, Bitmap bitmap, boolean recycleBitmap) {
        this.identifier = checkIdentifier(identifier);
        Integer shared = TextureManager.getInstance().retainTextureForIdentifier(identifier);
        textureName = shared != null ? shared : TextureManager.getInstance().addTextureForIdentifier(identifier, bitmap);
        // The bitmap is recycled even when a shared texture was found and the bitmap was never
        // uploaded.
        if (recycleBitmap) {
            bitmap.recycle();
        }
        prepare();
    }

    private static String checkIdentifier(String identifier) {
        // The identifier is the key for sharing textures, so null and empty identifiers are
        // rejected.
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        }
        return identifier;
    }

    private static Bitmap loadAsset(Context context, String asset) {
        try {
            InputStream stream = ThemeManager.getInstance().activeTheme().openAsset(asset, context, "images");
            try {
                // decodeStream returns null for data it cannot decode, and addTextureForIdentifier
                // then throws IllegalArgumentException. The finally block closes the stream in
                // both cases.
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            // Failures are rethrown unchecked, with the asset name and the cause attached.
            throw new IllegalArgumentException("Failed to create sprite " + asset, e);
        }
    }

    /** Sets the identity model matrix and makes the shared sprite program if nothing has yet. */
    private void prepare() {
        Matrix.setIdentityM(modelMatrix, 0);
        ShaderProgramManager manager = ShaderProgramManager.getInstance();
        if (manager.programForKey(PROGRAM_KEY) == null) {
            ShaderProgram program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            // The attribute slots are the enum ordinals, and they are bound before the link.
            // drawWithProjectionMatrix uses the same ordinals, so the two places must stay in
            // step.
            program.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), "a_position");
            program.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), "a_texCoord");
            if (!program.link()) {
                OffersLog.e("OffersSprite", "Failed to link the sprite program");
            }
            program.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal(), "u_modelViewProjectionMatrix");
            program.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_TEXTURE.ordinal(), "u_texture");
            program.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_ALPHA_MULT.ordinal(), "u_alphaMult");
            program.cleanUp();
            manager.addProgramForKey(program, PROGRAM_KEY);
        }
    }

    /** Rebuilds the model matrix from the position, rotation, size and scale set one by one. */
    private void applyTransform() {
        // The matrix is applied to vertices in reverse order: scale, then rotate, then translate.
        // For example, size 100x50 with scale 2 gives half-extents of 100 and 50. The result is a
        // 200x100 quad centred on the position.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, position.x, position.y, 0);
        Matrix.rotateM(modelMatrix, 0, rotationDegrees, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, size.x * 0.5f * scale.x, size.y * 0.5f * scale.y, 1.0f);
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /** As for image view sprites, right and bottom are the width and height; the origin is the centre. */
    @Override
    public void setFrame(RectF frame) {
        // Example: the frame (10, 20, 100, 50) gives the position (60, 45) and the size (100, 50).
        position = new PointF(frame.left + frame.right * 0.5f, frame.top + frame.bottom * 0.5f);
        size = new PointF(frame.right, frame.bottom);
        applyTransform();
    }

    @Override
    public void setWidth(int width) {
        size = new PointF(width, size.y);
        applyTransform();
    }

    @Override
    public void setHeight(int height) {
        size = new PointF(size.x, height);
        applyTransform();
    }

    @Override
    public void setPosition(PointF position) {
        // The caller's PointF is stored rather than copied. Changes to it later show up only after
        // the next call that rebuilds the matrix.
        this.position = position;
        applyTransform();
    }

    /** rotation.x is in degrees about the z axis. */
    @Override
    public void setRotation(PointF rotation) {
        rotationDegrees = rotation.x;
        applyTransform();
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        scale = new PointF(scaleX, scaleY);
        applyTransform();
    }

    @Override
    public void setMatrix(float[] matrix) {
        // This replaces the model matrix outright. The next setter call rebuilds the matrix from
        // the stored fields and discards this one.
        System.arraycopy(matrix, 0, modelMatrix, 0, 16);
    }

    @Override
    public void updateAlpha(float alpha) {
        // The new alpha takes effect at the next draw, through u_alphaMult.
        this.alpha = alpha;
    }

    @Override
    public void drawWithProjectionMatrix(float[] projectionMatrix) {
        ShaderProgram program = ShaderProgramManager.getInstance().programForKey(PROGRAM_KEY);
        // Projection times model, so the model transform is applied to the vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        program.use();
        // The texture is bound to unit 0, and the sampler uniform is set to 0 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        program.setUniformForTexture(0);
        program.setUniformForModelViewProjectionMatrix(mvpMatrix);
        program.setUniformForAlphaMultiplier(alpha);
        int positionIndex = ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal();
        int texCoordIndex = ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal();
        quadBuffer.position(0);
        // The stride is 16 bytes, one 4-float row per vertex. Positions start at float 0, and
        // texture coordinates at float 2, after the buffer is moved on.
        GLES20.glVertexAttribPointer(positionIndex, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionIndex);
        quadBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoordIndex, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
        GLES20.glEnableVertexAttribArray(texCoordIndex);
        // Four vertices in a strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionIndex);
        GLES20.glDisableVertexAttribArray(texCoordIndex);
    }

    @Override
    public void shutdown() {
        // Gives back this sprite's one reference. The texture is deleted only when the last sprite
        // sharing it is shut down.
        TextureManager.getInstance().releaseTextureForIdentifier(identifier);
    }
}
