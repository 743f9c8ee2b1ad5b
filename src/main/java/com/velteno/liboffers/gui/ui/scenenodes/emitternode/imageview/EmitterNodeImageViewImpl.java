/*
 * Supplies EmitterNode with sprites built from each particle's property map, and places each
 * particle's sprite as a view: a frame from its position and scale, and a rotation from its angle.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.imageview;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;

import java.util.HashMap;

/**
 * Emitter whose particles are image views in the "parentview" of the particle properties, placed
 * in y-down view coordinates.
 */
public class EmitterNodeImageViewImpl extends EmitterNode {

    public EmitterNodeImageViewImpl(Context context) {
        super(context);
    }

    @Override
    protected Sprite createSprite(HashMap<String, Object> objectProperties) {
        // Reads the keys identifier, image and parentview; a missing key passes null, and a value
        // of another type throws ClassCastException.
        return new SpriteImageViewImpl(getContext(), (String) objectProperties.get("identifier"),
                (String) objectProperties.get("image"), (ViewGroup) objectProperties.get("parentview"));
    }

    @Override
    protected void placeSprite(Particle particle) {
        // Example: position (100, 50) with scale (10, 5) gives 90, 45, 20, 10. The cast below
        // needs the sprite to be a View, and the particle's radians are turned into the degrees
        // setRotation takes.
        particle.sprite.setFrame(new RectF(particle.position.x - particle.scale.x, particle.position.y - particle.scale.y,
                particle.scale.x * 2, particle.scale.y * 2));
        ((View) particle.sprite).setRotation((float) Math.toDegrees(particle.rotation));
    }
}
