/*
 * Declares what the Scenegraph needs from a node: its placement and motion, its collision and
 * hit-test switches, and its per-frame update, drawing, messaging and shutdown.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/**
 * A node of the Scenegraph: where it is, how it moves, how it is hit, drawn and updated.
 */
public interface SceneNode {
    PointF position();

    void setPosition(PointF position);

    PointF scale();

    void setScale(PointF scale);

    float alphaMultiplier();

    void setAlphaMultiplier(float alphaMultiplier);

    /**
     * EmitterNode returns null here, so callers cannot count on a direction.
     */
    PointF direction();

    void setDirection(PointF direction);

    float speed();

    void setSpeed(float speed);

    PointF rotation();

    void setRotation(PointF rotation);

    boolean collisionEnabled();

    void setCollisionEnabled(boolean collisionEnabled);

    boolean allowCollisionChanges();

    void setAllowCollisionChanges(boolean allowCollisionChanges);

    boolean hitTest(PointF point);

    boolean hitTest(PointF point, float margin);

    float radius();

    /**
     * Can be null, as EmitterNode returns.
     */
    PointF velocity();

    Context getContext();

    /**
     * EmitterNode adds timeStep to its clocks and uses timeScale as the exponent of its per-frame
     * growth.
     */
    void update(double timeStep, double timeScale);

    void draw(float[] projectionMatrix);

    void initialise(HashMap<String, Object> data);

    void processMessage(HashMap<String, Object> message);

    void shutdown();
}
