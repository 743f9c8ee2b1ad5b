/*
 * initialise must run first, because update and emit read the objectProperties map it stores, and
 * a missing map throws. Each update first counts up the particles owed and emits them within the
 * active and total limits. It then ages, moves, grows, fades and places every live particle,
 * dropping those past their lifetime. Subclasses supply only how a particle's sprite is made and
 * placed. draw and shutdown walk the same particle list that update fills.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Emits short-lived sprites (particles) from its position for its duration. Each particle lives for its own duration, moves at its speed in a random direction,
 * grows by its scale factor each frame and fades to its target alpha. The emitter removes itself
 * once it has stopped and its last particle has gone; a message with "duration" 0 stops and
 * removes it at once. It takes part in no collisions and no hit tests.
 */
public abstract class EmitterNode implements SceneNode {

    /** Where the particles start: the emitter's position. */
    public enum EmitterType {
        ET_POINT
    }

    /** One emitted sprite. */
    protected static class Particle {
        public Sprite sprite;
        public PointF position;
        public PointF velocity;
        public PointF scale;
        public float rotation;
        /**
         * The sum of timeSteps since emission, compared each frame with the lifetime read from
         * objectProperties.
         */
        public float age;
        public float alpha = 1.0f;
    }

    private final Context context;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<Particle>();
    private PointF position = new PointF();
    private PointF rotation = new PointF();
    private PointF scale = new PointF(1, 1);
    /**
     * The map from data is stored without copying and read again on every update and emission.
     */
    private HashMap<String, Object> objectProperties;
    private float duration;
    private float rate;
    private int maximumActive;
    private int maximumToEmit;
    private float elapsed;
    /**
     * A fractional count of particles owed but not yet emitted.
     */
    private float emissionDue;
    private int emitted;
    /**
     * Makes sure removeNode is called only once, whether the trigger is update or processMessage.
     */
    private boolean removed;

    protected EmitterNode(Context context) {
        this.context = context;
    }

    /** Makes the sprite of a new particle from the particle properties. */
    protected abstract Sprite createSprite(HashMap<String, Object> objectProperties);

    /** Places a particle's sprite at its position, rotation (radians) and scale (half size). */
    protected abstract void placeSprite(Particle particle);

    @Override
    @SuppressWarnings("unchecked")
    public void initialise(HashMap<String, Object> data) {
        objectProperties = (HashMap<String, Object>) data.get("objectProperties");
        if (objectProperties == null) {
            throw new IllegalArgumentException("No object properties for the emitter");
        }
        // The position is copied so that moving the emitter does not move a PointF the caller
        // still holds. Rotation and scale are stored as given.
        if (data.get("position") != null) position = new PointF(((PointF) data.get("position")).x, ((PointF) data.get("position")).y);
        if (data.get("rotation") != null) rotation = (PointF) data.get("rotation");
        if (data.get("scale") != null) scale = (PointF) data.get("scale");
        duration = number(data, "duration", 0);
        rate = number(data, "numberOfObjectsToEmitPerSecond", 0);
        // With these defaults (a rate of 0 and limits of 1), an emitter given no settings never
        // emits.
        maximumActive = (int) number(data, "maximumNumberOfObjectsActive", 1);
        maximumToEmit = (int) number(data, "maximumNumberOfObjectsToEmit", 1);
    }

    private static float number(HashMap<String, Object> data, String key, float otherwise) {
        Object value = data.get(key);
        // Missing keys and values of any non-Number type both fall back to the default.
        return value instanceof Number ? ((Number) value).floatValue() : otherwise;
    }

    @Override
    public void update(double timeStep, double timeScale) {
        elapsed += timeStep;
        if (elapsed <= duration) {
            // Example: a rate of 30 and a timeStep of 0.05 add 1.5, so one particle is emitted and
            // 0.5 carries over. The next frame reaches 2.0 and emits two.
            emissionDue += rate * timeStep;
            while (emissionDue >= 1 && particles.size() < maximumActive && emitted < maximumToEmit) {
                emissionDue -= 1;
                emit();
            }
            // Particles not emitted for want of room are not made up later.
            emissionDue = Math.min(emissionDue, 1);
        }
        float lifetime = number(objectProperties, "duration", 1);
        float targetAlpha = number(objectProperties, "targetAlphaMult", 1);
        // Example: a scaleFactor of 1.02 with a timeScale of 2 grows particles by about 1.0404
        // this frame.
        float growth = (float) Math.pow(number(objectProperties, "scaleFactor", 1), timeScale);
        for (Iterator<Particle> iterator = particles.iterator(); iterator.hasNext(); ) {
            Particle particle = iterator.next();
            particle.age += timeStep;
            // Iterator.remove is what makes removal during the loop possible. Shutting down the
            // sprite hands back its texture reference.
            if (particle.age >= lifetime) {
                particle.sprite.shutdown();
                iterator.remove();
                continue;
            }
            particle.position.offset(particle.velocity.x * (float) timeStep, particle.velocity.y * (float) timeStep);
            particle.scale = new PointF(particle.scale.x * growth, particle.scale.y * growth);
            // A linear fade from 1 to the target over the lifetime. With a target of 0, a lifetime
            // of 2 and an age of 0.5, the alpha is 0.75.
            particle.alpha = 1.0f + (targetAlpha - 1.0f) * (particle.age / lifetime);
            particle.sprite.updateAlpha(particle.alpha);
            placeSprite(particle);
        }
        // Removal needs both conditions: emission time is over and no particles are left.
        if (elapsed > duration && particles.isEmpty()) {
            removeFromScene();
        }
    }

    private void emit() {
        Particle particle = new Particle();
        // A direction chosen uniformly from 0 up to, but not including, 2π.
        double angle = random.nextDouble() * 2 * Math.PI;
        particle.position = new PointF(position.x, position.y);
        float speed = number(objectProperties, "speed", 0);
        particle.velocity = new PointF(speed * (float) Math.cos(angle), speed * (float) Math.sin(angle));
        // Per-particle scaleX and scaleY settings, defaulting to the emitter's own scale.
        particle.scale = new PointF(number(objectProperties, "scaleX", scale.x), number(objectProperties, "scaleY", scale.y));
        particle.rotation = number(objectProperties, "rotateZ", 0);
        particle.sprite = createSprite(objectProperties);
        particles.add(particle);
        emitted++;
        // The sprite is placed at once, so it is in position before the next update.
        placeSprite(particle);
    }

    private void removeFromScene() {
        if (!removed) {
            removed = true;
            Scenegraph.getInstance().removeNode(this);
        }
    }

    @Override
    public void processMessage(HashMap<String, Object> message) {
        Object newDuration = message.get("duration");
        if (newDuration instanceof Number) {
            duration = ((Number) newDuration).floatValue();
            // Any other value is measured against elapsed from the start. For example, setting it
            // to 2 when elapsed is 3 stops emission, and the emitter is removed once its particles
            // are gone.
            if (duration <= 0) {
                removeFromScene();
            }
        }
    }

    @Override
    public void shutdown() {
        // Releases the particle sprites only; this does not remove the node from the Scenegraph.
        for (Particle particle : particles) {
            particle.sprite.shutdown();
        }
        particles.clear();
    }

    @Override
    public void draw(float[] projectionMatrix) {
        for (Particle particle : particles) {
            particle.sprite.drawWithProjectionMatrix(projectionMatrix);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void setPosition(PointF position) {
        this.position = position;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setScale(PointF scale) {
        this.scale = scale;
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public void setRotation(PointF rotation) {
        this.rotation = rotation;
    }

    /**
     * The alpha is fixed at 1, and the setter ignores what it is given.
     */
    @Override
    public float alphaMultiplier() {
        return 1.0f;
    }

    @Override
    public void setAlphaMultiplier(float alphaMultiplier) {
    }

    @Override
    public PointF direction() {
        return null;
    }

    /**
     * Direction and speed are neither stored nor used; particles move by their own velocity.
     */
    @Override
    public void setDirection(PointF direction) {
    }

    @Override
    public float speed() {
        return 0;
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public PointF velocity() {
        return null;
    }

    @Override
    public boolean collisionEnabled() {
        return false;
    }

    /**
     * Collision stays off, and both collision setters are ignored.
     */
    @Override
    public void setCollisionEnabled(boolean collisionEnabled) {
    }

    @Override
    public boolean allowCollisionChanges() {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges) {
    }

    /**
     * Hit tests never match, whatever the point or margin.
     */
    @Override
    public boolean hitTest(PointF point) {
        return false;
    }

    @Override
    public boolean hitTest(PointF point, float margin) {
        return false;
    }

    @Override
    public float radius() {
        // A radius of 0, consistent with a node that never collides.
        return 0;
    }
}
