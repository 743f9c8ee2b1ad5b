/*
 * Floating offer bubble drawn with OpenGL sprites. initialise reads a settings map, builds the
 * icon, bubble and optional reflection sprites, places the node one diameter outside a screen
 * corner, and registers the named states of a StateMachine, starting in "introdelay". Touch and
 * gesture callbacks go straight to that state machine. Each update first runs the named events
 * queued since the last frame, then advances the state machine, rebuilds the sprite matrices and
 * advances the spin. The intent callbacks act only when the intent's "ownerhashcode" extra equals
 * this object's hashCode, and they push sprite shutdown and scene removal onto the queue so that
 * work runs inside update.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BubbleNodeOpenGLImpl implements BubbleNode, TouchEvents, GestureEvents, SceneNode {
    private Context context;
    private PointF position;
    private PointF rotation;
    private PointF scale;
    private PointF direction;
    /**
     * Current speed along direction; velocity() multiplies the two, and update divides it by
     * targetSpeed to scale the spin.
     */
    private float speed;
    /**
     * Reference speed, 30 unless the "speed" setting is given; speed starts at this value.
     */
    private float targetSpeed;
    /**
     * Spin rate in radians, converted from the "rotationRateZ" setting, which is in degrees.
     */
    private float rotationRate;
    private Sprite bubbleSprite;
    private Sprite reflectionSprite;
    private PointF iconOffset;
    private float iconScale;
    /**
     * Absolute icon radius, used both as the icon's matrix scale and as the inset for the
     * tap-to-release corner target; setIconScale writes this field, not iconScale.
     */
    private float iconScaledRadius;
    /**
     * Set only in initialise and never below 75, so radius() and the hit tests always get a usable
     * touch area.
     */
    private float diameter;
    private Sprite iconSprite;
    private boolean collisionEnabled;
    /**
     * Read and written through the BubbleNode accessors; initialise starts it false while
     * collisionEnabled starts true.
     */
    private boolean allowCollisionChanges;
    private Offer offer;
    OfferGuiSession guiSession;
    OfferGuiTelemetryHandler telemetryHandler;
    private BubbleNodeBroadcastReceiver broadcastReceiver;
    /**
     * Position of the offer in its list, passed with every telemetry and activation call.
     */
    private int index;
    private StateMachine stateMachine;
    private float alphaMultiplier;
    /**
     * Names of deferred work ("shutdownSprites", "removeFromScene"); a concurrent queue, so
     * callbacks can add names while update polls them.
     */
    Queue<String> eventQueue;

    public BubbleNodeOpenGLImpl(Context context) {
        this.context = context;
        iconOffset = new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();
        // Must come after the context assignment, because getContext() returns that field and the
        // receiver is built with it.
        broadcastReceiver = new BubbleNodeBroadcastReceiver(this, getContext());
        eventQueue = new ConcurrentLinkedQueue<String>();
    }
    /**
     * Returns a unit vector, since each axis is a cosine or sine of the same angle; the x sign
     * points away from the left or right edge and the y sign away from the top or bottom. Example:
     * top-right at pi/4 gives about (-0.707, -0.707).
     */
    private PointF cornerDirection(OfferSession.OffersCorner corner, float releaseAngle) {
        float x = 0;
        float y = 0;
        switch(corner) {
            case OFFERS_CORNER_TOP_LEFT:
                x = FloatMath.cos(releaseAngle);
                y = -FloatMath.sin(releaseAngle);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                x = -FloatMath.cos(releaseAngle);
                y = -FloatMath.sin(releaseAngle);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                x = FloatMath.cos(releaseAngle);
                y = FloatMath.sin(releaseAngle);
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                x = -FloatMath.cos(releaseAngle);
                y = FloatMath.sin(releaseAngle);
                break;
        }
        return new PointF(x, y);
    }

    /**
     * Start point one diameter beyond the chosen corner, so the bubble begins off screen. The top
     * uses bounds.bottom, so y grows upward here. Example: diameter 100 on a 1080 by 1920 screen,
     * top-right gives (1180, 2020).
     */
    private PointF cornerPosition(OfferSession.OffersCorner corner) {
        float x = 0;
        float y = 0;
        RectF bounds = DeviceUtils.screenbounds(getContext());

        switch (corner) {
            case OFFERS_CORNER_TOP_LEFT:
                x = -diameter;
                y = diameter + bounds.bottom;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                x = diameter + bounds.right;
                y = diameter + bounds.bottom;
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                x = -diameter;
                y = -diameter;
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                x = diameter + bounds.right;
                y = -diameter;
                break;
        }

        return new PointF(x, y);
    }

    /**
     * Drains the queue until poll returns null, so names added while it runs are handled in the
     * same pass. Each event has its own try, so one failure is logged and the remaining events
     * still run.
     */
    private void processEvents() {
        try {
            String event = eventQueue.poll();
            while (event != null) {
                OffersLog.d("OffersBubbleNode", "Processing event: " + event);

                try {
                    if (event.equals("shutdownSprites")) {
                        shutdownSprites();
                    } else if (event.equals("removeFromScene")) {
                        removeFromScene();
                    } else {
                        OffersLog.e("OffersBubbleNode", "Invalid event type specified: " + event);
                    }
                } catch (Throwable t) {
                    OffersLog.e("OffersBubbleNode", "Failed to process event " + event);
                    t.printStackTrace();
                }

                event = eventQueue.poll();
            }
        } catch (Throwable t) {
            OffersLog.e("OffersBubbleNode", "Failed to process event queue");
            t.printStackTrace();
        }
    }

    /**
     * Resting point for the tap-to-release states: inset from the corner by iconScaledRadius times
     * the factor on both axes. Example: iconScaledRadius 40, factor 1, bottom-right with
     * bounds.right 1080 gives (1040, 40).
     */
    private PointF cornerTargetPosition(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor) {
        RectF bounds = DeviceUtils.screenbounds(getContext());
        PointF position = new PointF(0, 0);

        switch (corner) {
            case OFFERS_CORNER_TOP_LEFT: {
                float symmetricOffset = (iconScaledRadius * cornerOffsetScaleFactor);
                PointF offset = new PointF(symmetricOffset, -symmetricOffset);
                position = new PointF(offset.x, offset.y + bounds.bottom);
            } break;
            case OFFERS_CORNER_TOP_RIGHT: {
                float symmetricOffset = (iconScaledRadius * cornerOffsetScaleFactor);
                PointF offset = new PointF(-symmetricOffset, -symmetricOffset);
                position = new PointF(offset.x + bounds.right, offset.y + bounds.bottom);
            } break;
            case OFFERS_CORNER_BOTTOM_LEFT: {
                float symmetricOffset = (iconScaledRadius * cornerOffsetScaleFactor);
                PointF offset = new PointF(symmetricOffset, symmetricOffset);
                position = new PointF(offset.x, offset.y);
            } break;
            case OFFERS_CORNER_BOTTOM_RIGHT: {
                float symmetricOffset = (iconScaledRadius * cornerOffsetScaleFactor);
                PointF offset = new PointF(-symmetricOffset, symmetricOffset);
                position = new PointF(offset.x + bounds.right, offset.y);
            } break;
        }

        return position;
    }

    /**
     * One matrix array serves all three sprites in turn. The reflection takes it before rotateM,
     * so the reflection follows position and scale but does not spin, while the bubble gets the
     * extra z rotation using rotation.x as the angle.
     */
    private void updateSpriteMatrices() {
        float matrix[] = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, position.x, position.y, 0);
        Matrix.scaleM(matrix, 0, scale.x, scale.y, 1.0f);
        if (reflectionSprite != null) {
            reflectionSprite.setMatrix(matrix);
        }
        Matrix.rotateM(matrix, 0, rotation.x, 0, 0, 1);
        if (bubbleSprite != null) {
            bubbleSprite.setMatrix(matrix);
        }

        // The icon matrix starts again from identity, so it uses iconOffset and iconScaledRadius
        // and ignores both scale and rotation.
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, position.x + iconOffset.x, position.y + iconOffset.y, 0);
        Matrix.scaleM(matrix, 0, iconScaledRadius, iconScaledRadius, 1.0f);
        if (iconSprite != null) {
            iconSprite.setMatrix(matrix);
        }
    }

    /**
     * Each sprite is set to null after shutdown, so draw, setAlphaMultiplier and
     * updateSpriteMatrices skip it from then on, and a second call does nothing.
     */
    private void shutdownSprites() {
        if (bubbleSprite != null) {
            bubbleSprite.shutdown();
            bubbleSprite = null;
        }
        if (reflectionSprite != null) {
            reflectionSprite.shutdown();
            reflectionSprite = null;
        }
        if (iconSprite != null) {
            iconSprite.shutdown();
            iconSprite = null;
        }
    }

    private void removeFromScene() {
        // remove it from the current scenegraph so that it will be removed from view
        Scenegraph.getInstance().removeNode(this);
    }

    /**
     * Telemetry is sent before the session activates the offer. The node is removed on the next
     * update through the queue, not removed directly.
     */
    private void completeActivation() {
        // tell the guisession to activate the offer
        telemetryHandler.offerWasActivatedWithIndex(offer, index);
        guiSession.activateOfferWithIndex(offer, index);
        eventQueue.add("removeFromScene");
    }
    ///-------------------------------------------------------------------------------
    /// @name BubbleNode Protocol
    ///-------------------------------------------------------------------------------
    @Override
    public void activateOffer(Intent intent) {
        // A missing extra reads as 0, so the intent is ignored unless it carries this object's
        // hashCode; the same check guards the other intent callbacks.
        int hash = intent.getIntExtra("ownerhashcode", 0);

        if (hash == hashCode()) {
            try {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one; the catch logs this, and sprite shutdown is still queued below.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        completeActivation();
                    }
                }, 500);                  // After a delay of 500ms, activate the offer
            } catch (Throwable t) {
                OffersLog.e("OffersBubbleNode", "Exception occured trying to queue up deferred activation");
                t.printStackTrace();
            }

            // Queued right away, so the bubble vanishes on the next update while the activation
            // itself runs 500 ms later.
            eventQueue.add("shutdownSprites");
        }
    }

    @Override
    public boolean allowCollisionChanges() {
        return allowCollisionChanges;
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public void closeOffer(Intent intent) {
        int hash = intent.getIntExtra("ownerhashcode", 0);

        if (hash == hashCode()) {
            // Telemetry first; the node then leaves the scene on the next update.
            telemetryHandler.offerWasClosedWithIndex(offer, index);
            eventQueue.add("removeFromScene");
        }
    }

    @Override
    public boolean collisionEnabled() {
        return collisionEnabled;
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public void draw(float[] projectionMatrix) {
        // draw the icon first so it shows beneath the bubble
        GLES20.glBlendFunc(GLES20.GL_SRC_COLOR, GLES20.GL_ONE);
        // Blended with GL_SRC_COLOR, GL_ONE, so the icon's colour is added onto what is already
        // drawn.
        if (iconSprite != null) {
            iconSprite.drawWithProjectionMatrix(projectionMatrix);
        }
        // draw the rest in an adjusted alpha blend mode
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        // draw the bubble
        if (bubbleSprite != null) {
            bubbleSprite.drawWithProjectionMatrix(projectionMatrix);
        }
        // draw the reflection
        if (reflectionSprite != null) {
            reflectionSprite.drawWithProjectionMatrix(projectionMatrix);
        }
        // reset alpha blend mode
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
    }

    @Override
    public void gestureRecognized(GestureRecognizer recognizer) {
        stateMachine.gestureRecognized(recognizer);
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    /**
     * Compares squared distance with squared radius, so no square root is needed and a point
     * exactly on the edge counts as a hit.
     */
    @Override
    public boolean hitTest(PointF point) {
        RectF bounds = DeviceUtils.screenbounds(getContext());

        // Convert to OpenGL coordinates
        PointF positionGL = new PointF(position.x, bounds.height() - position.y);

        float dX = (positionGL.x - point.x);
        float dY = (positionGL.y - point.y);

        float r = radius();
        return dX * dX + dY * dY <= r * r;
    }

    @Override
    public boolean hitTest(PointF point, float margin) {
        // in GL coords, the position is used as is
        float dX = (position.x - point.x);
        float dY = (position.y - point.y);
        float r = radius();
        return dY * dY + dX * dX <= (r + margin) * (r + margin);
    }

    @Override
    public float iconScaleFactor() {
        return iconScale;
    }

    /**
     * Must run before update, draw, touch handling or shutdown, since it creates the sprites and
     * the state machine. "index" and "offerData" are required, and the offer must yield a bitmap
     * or an IllegalStateException is thrown. Numeric settings are cast to Float, so a Double value
     * throws ClassCastException.
     */
    @Override
    public void initialise(HashMap<String, Object> info) {
        OffersLog.d("OffersBubbleNode", "initialise");
        index = (Integer) info.get("index");

        iconOffset.x = 0.0f;
        iconOffset.y = 0.0f;
        targetSpeed = 30.0f;
        alphaMultiplier = 1.0f;

        // Both handlers are optional here, but the activation, close and release callbacks call
        // them, so those callbacks need them present.
        if (info.containsKey("telemetryHandler")) {
            telemetryHandler = (OfferGuiTelemetryHandler)info.get("telemetryHandler");
        }

        if (info.containsKey("guiSession")) {
            guiSession = (OfferGuiSession)info.get("guiSession");
        }

        if (info.containsKey("speed")) {
            targetSpeed = (Float)info.get("speed");
        }

        float angularRate = 0.0f;
        if (info.containsKey("rotationRateZ")) {
            angularRate = (Float) info.get("rotationRateZ");
        }
        rotationRate = (float) Math.toRadians(angularRate);

        offer = (Offer) info.get("offerData");
        Bitmap bmp = offer.getPurgableBitmap();
        if (bmp == null) {
            throw new IllegalStateException("Failed to get purgeable bitmap from offer data");
        }
        // The icon sprite is keyed by the offer id; bubble and reflection sprites are created only
        // when their image paths are given.
        iconSprite = new SpriteOpenGLImpl(getContext(), offer.getId().toString(), bmp, true);

        String imagePath = null;
        if (info.containsKey("image")) {
            imagePath = (String) info.get("image");
        }
        if (imagePath != null) {
            bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", imagePath);
        }

        boolean reflectionsEnabled = false;
        if (info.containsKey("reflectionsEnabled")) {
            reflectionsEnabled = (Boolean) info.get("reflectionsEnabled");
        }
        if (reflectionsEnabled) {
            String reflectionPath = null;
            if (info.containsKey("reflection")) {
                reflectionPath = (String) info.get("reflection");
            }
            if (reflectionPath != null) {
                reflectionSprite = new SpriteOpenGLImpl(getContext(), "bubblereflection", reflectionPath);
            }
        }

        float size = 128.0f;
        if (info.containsKey("size")) {
            size = (Float) info.get("size");
        }
        // Example: size 128, content scale 2 and sizeScaleFactor 0.5 give 128, so radius 64; with
        // content scale 1 the product is 64 and diameter rises to 75.
        size = size * DeviceUtils.contentScaleFactor(context);
        float sizeScaleFactor = 1.0f;
        if (info.containsKey("sizeScaleFactor")) {
            sizeScaleFactor = (Float) info.get("sizeScaleFactor");
        }
        size *= sizeScaleFactor;
        // ensure the hit area is big enough
        diameter = Math.max(size, 75.0f);

        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (info.containsKey("corner")) {
            corner = (OfferSession.OffersCorner) info.get("corner");
        }
        setPosition(cornerPosition(corner));

        float releaseAngleDegrees = 45.0f;
        if (info.containsKey("releaseAngle")) {
            releaseAngleDegrees = (Float) info.get("releaseAngle");
        }
        // The value is now in radians despite the variable name, which is what cornerDirection
        // expects; the default 45 degrees becomes pi/4.
        releaseAngleDegrees = (float) Math.toRadians(releaseAngleDegrees);

        this.direction = cornerDirection(corner, releaseAngleDegrees);

        this.speed = this.targetSpeed;

        this.rotation = new PointF(0, 0);
        // Scale equals the radius on both axes, so a sprite the size of one unit would fill the
        // bubble's diameter.
        this.scale = new PointF(this.radius(), this.radius());

        this.iconScale = 0.65f;
        if (info.containsKey("iconScale")) {
            this.iconScale = (Float) info.get("iconScale");
        }
        // Clamped to at least 0.5. Example: radius 64 with the default 0.65 gives iconScaledRadius
        // 41.6.
        this.iconScale = Math.max(0.5f, this.iconScale);
        this.iconScaledRadius = this.radius() * this.iconScale;

        this.collisionEnabled = true;
        this.allowCollisionChanges = false;

        boolean tapToRelease = false;
        if (info.containsKey("tapToRelease")) {
            tapToRelease = (Boolean) info.get("tapToRelease");
        }

        // Matrices are built once here, so the first draw is placed correctly even before any
        // update.
        updateSpriteMatrices();

        stateMachine = new StateMachine();

        // With tapToRelease the intro leads to "transtocorner" instead, and the two corner states
        // are registered only in that case.
        String initialState = "releasewithvelocity";
        if (tapToRelease) {
            initialState = "transtocorner";

            BubbleNodeStateTransitionToCorner transitionToCorner = new BubbleNodeStateTransitionToCorner(this);
            float cornerOffsetDiameterFactor = 1.0f;
            if (info.containsKey("cornerOffsetScaleFactor")) {
                cornerOffsetDiameterFactor = (Float) info.get("cornerOffsetScaleFactor");
            }
            transitionToCorner.setTargetPos(cornerTargetPosition(corner, cornerOffsetDiameterFactor));
            transitionToCorner.setOfferId(offer.getId().toString());
            transitionToCorner.setInvertedYAxis(false);
            transitionToCorner.setInvertedXAxis(true);
            // Setters run before parseProperties, so the settings map can override them if that
            // method reads the same keys.
            transitionToCorner.parseProperties(info);

            BubbleNodeStateCorner corn = new BubbleNodeStateCorner(this);
            corn.setInvertedYAxis(false);
            corn.setInvertedXAxis(true);
            corn.parseProperties(info);

            stateMachine.addState(transitionToCorner, "transtocorner");
            stateMachine.addState(corn, "corner");
        }

        BubbleNodeStateIntroDelay intro = new BubbleNodeStateIntroDelay(this);
        intro.parseProperties(info);
        intro.setNextState(initialState);
        stateMachine.addState(intro, "introdelay");

        BubbleNodeStateRelease release = new BubbleNodeStateRelease(this);
        BubbleNodeStateReleaseWithVelocity releaseWithVelocity = new BubbleNodeStateReleaseWithVelocity(this);
        releaseWithVelocity.parseProperties(info);

        BubbleNodeStateFloating floating = new BubbleNodeStateFloating(this);
        floating.setOriginalScale(scale);
        floating.setInvertedYAxis(false);
        floating.setInvertedXAxis(true);
        floating.parseProperties(info);

        BubbleNodeStatePop pop = new BubbleNodeStatePop(this);
        pop.setOffer(offer);
        pop.parseProperties(info);

        BubbleNodeStateSwipeOffRight swipeOff = new BubbleNodeStateSwipeOffRight(this);
        swipeOff.parseProperties(info);

        BubbleNodeStateFadeOff fadeOff = new BubbleNodeStateFadeOff(this);
        fadeOff.parseProperties(info);

        BubbleNodeStateClose close = new BubbleNodeStateClose(this);

        stateMachine.addState(releaseWithVelocity, "releasewithvelocity");
        stateMachine.addState(release, "release");
        stateMachine.addState(floating, "floating");
        stateMachine.addState(pop, "pop");
        stateMachine.addState(swipeOff, "swipeoffright");
        stateMachine.addState(fadeOff, "fadeoff");
        stateMachine.addState(close, "close");
        // Called last, after every state it can lead to has been added.
        stateMachine.setState("introdelay");
    }

    @Override
    public void offerReleased(Intent intent) {
        int hash = intent.getIntExtra("ownerhashcode", 0);

        if (hash == hashCode()) {
            // Only telemetry; the node stays in the scene.
            telemetryHandler.offerWasReleasedWithIndex(offer, index);
        }
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void processMessage(HashMap<String, Object> message) {
        // not used in this implementation
    }

    @Override
    public float radius() {
        return diameter * 0.5f;
    }

    @Override
    public void removeNode(Intent intent) {
        int hash = intent.getIntExtra("ownerhashcode", 0);

        if (hash == hashCode()) {
            eventQueue.add("removeFromScene");
        }
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setAllowCollisionChanges(boolean changesAllowed) {
        this.allowCollisionChanges = changesAllowed;
    }

    /**
     * Pushes the new alpha into each sprite that still exists; the stored value is kept even after
     * the sprites are shut down.
     */
    @Override
    public void setAlphaMultiplier(float alphaMultiplier) {
        this.alphaMultiplier = alphaMultiplier;
        if (this.iconSprite != null) {
            this.iconSprite.updateAlpha(alphaMultiplier);
        }
        if (this.bubbleSprite != null) {
            this.bubbleSprite.updateAlpha(alphaMultiplier);
        }
        if (this.reflectionSprite != null) {
            this.reflectionSprite.updateAlpha(alphaMultiplier);
        }
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled) {
        this.collisionEnabled = collisionEnabled;
    }

    /**
     * Normalises into a new PointF, so the caller's point is untouched. Example: (3, 4) becomes
     * (0.6, 0.8). A zero vector leaves the previous direction in place.
     */
    @Override
    public void setDirection(PointF direction) {
        // normalise the vector; zero-length vectors are ignored
        float sqLength = direction.x * direction.x + direction.y * direction.y;
        if (sqLength > 0.0f) {
            float length = FloatMath.sqrt(sqLength);
            direction = new PointF(direction.x / length, direction.y / length);
            this.direction = direction;
        }
    }

    @Override
    public void setIconOffset(PointF offset) {
        this.iconOffset = offset;
    }

    @Override
    public void setIconScale(float scale) {
        this.iconScaledRadius = scale;
    }

    @Override
    public void setPosition(PointF position) {
        this.position = position;
    }

    @Override
    public void setRotation(PointF rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setScale(PointF scale) {
        this.scale = scale;
    }

    @Override
    public void setSpeed(float newSpeed) {
        speed = newSpeed;
    }

    @Override
    public void shutdown() {
        OffersLog.d("OffersBubbleNode", "Shutdown");
        stateMachine.shutdown();
        shutdownSprites();
        broadcastReceiver.shutdown();
        broadcastReceiver = null;
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public float targetSpeed() {
        return targetSpeed;
    }

    @Override
    public void touchesBegan(MotionEvent event, View containingView) {
        stateMachine.touchesBegan(event, containingView);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View containingView) {
        stateMachine.touchesCancelled(event, containingView);
    }

    @Override
    public void touchesEnded(MotionEvent event, View containingView) {
        stateMachine.touchesEnded(event, containingView);
    }

    @Override
    public void touchesMoved(MotionEvent event, View containingView) {
        stateMachine.touchesMoved(event, containingView);
    }

    @Override
    public void update(double last, double current) {
        processEvents();

        // keep the state machine going
        stateMachine.updateState(last, current);
        updateSpriteMatrices();
        // rotation slows down proportionally to the speed
        float zRotation = FloatMath.sin((float) (rotationRate * (speed / targetSpeed) * last));
        this.rotation = new PointF(zRotation + rotation.x, 0.0f);
    }

    @Override
    public PointF velocity() {
        float x = direction.x * speed;
        float y = direction.y * speed;
        return new PointF(x, y);
    }
}
