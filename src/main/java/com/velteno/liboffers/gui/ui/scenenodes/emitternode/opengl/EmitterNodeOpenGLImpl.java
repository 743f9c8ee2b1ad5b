/*
 * Supplies EmitterNode with OpenGL sprites and places each particle by rebuilding one model matrix
 * from its position, rotation and scale and handing it to the sprite.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;

import java.util.HashMap;

/**
 * Emitter whose particles are OpenGL sprites, placed by model matrix in GL (y-up) coordinates.
 */
public class EmitterNodeOpenGLImpl extends EmitterNode {
    /**
     * One scratch matrix for every particle; each placement overwrites it, and every sprite is
     * handed this same array.
     */
    private final float[] matrix = new float[16];

    public EmitterNodeOpenGLImpl(Context context) {
        super(context);
    }

    @Override
    protected Sprite createSprite(HashMap<String, Object> objectProperties) {
        return new SpriteOpenGLImpl(getContext(), (String) objectProperties.get("identifier"), (String) objectProperties.get("image"));
    }

    @Override
    protected void placeSprite(Particle particle) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, particle.position.x, particle.position.y, 0);
        // Post-multiplied, so a vertex is scaled first, then turned about the z axis, then moved
        // to the position; rotateM takes degrees while the particle holds radians.
        Matrix.rotateM(matrix, 0, (float) Math.toDegrees(particle.rotation), 0, 0, 1);
        Matrix.scaleM(matrix, 0, particle.scale.x, particle.scale.y, 1.0f);
        particle.sprite.setMatrix(matrix);
    }
}
