/*
 * Shows one offer as a bubble made of up to three image-view sprites in the parent ViewGroup: the
 * offer icon, the bubble image and an optional reflection, in y-down pixels. initialise reads a
 * property map, sizes the bubble, starts it one diameter outside a corner heading into the screen,
 * and builds a state machine that begins at "introdelay". Each update drains queued events,
 * advances the current state, re-places the sprites and turns the bubble. Broadcast callbacks act
 * only for intents whose "ownerhashcode" equals this node's hash code, and they queue sprite
 * teardown and scene removal for update to carry out. Touches and gestures go straight to the
 * state machine.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Scene node for one offer bubble drawn with image views, the mirror of BubbleNodeOpenGLImpl:
 * the same properties, states and broadcasts, in the y-down coordinates of the parent view.
 * Its sprites are image views in the "parentview": the icon beneath the bubble and its reflection.
 */
public class BubbleNodeImageViewImpl implements BubbleNode, TouchEvents, GestureEvents {
    private Context context;
    private PointF position;
    private PointF rotation;
    /**
     * Half-size of the bubble and reflection sprites, set to the radius in initialise.
     */
    private PointF scale;
    private PointF direction;
    private float speed;
    private float targetSpeed;
    /**
     * Radians, converted from the "rotationRateZ" property given in degrees.
     */
    private float rotationRate;
    private Sprite bubbleSprite;
    private Sprite reflectionSprite;
    private PointF iconOffset;
    private float iconScale;
    /**
     * Half-size of the icon sprite in pixels; initialise derives it from the radius and iconScale.
     */
    private float iconScaledRadius;
    /**
     * Never below 75 pixels; radius() is half of it.
     */
    private float diameter;
    private Sprite iconSprite;
    private boolean collisionEnabled;
    private boolean allowCollisionChanges;
    private Offer offer;
    OfferGuiSession guiSession;
    OfferGuiTelemetryHandler telemetryHandler;
    private BubbleNodeBroadcastReceiver broadcastReceiver;
    /**
     * The bubble's index, passed with each telemetry and session call.
     */
    private int index;
    private StateMachine stateMachine;
    private float alphaMultiplier;
    /**
     * A concurrent queue, because broadcast callbacks and the delayed activation runnable fill it
     * while update drains it.
     */
    Queue<String> eventQueue;

    public BubbleNodeImageViewImpl(Context context) {
        this.context = context;
        iconOffset = new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();
        // The receiver gets this node at construction; shutdown releases it and sets it to null.
        broadcastReceiver = new BubbleNodeBroadcastReceiver(this, getContext());
        eventQueue = new ConcurrentLinkedQueue<String>();
    }

    /** Unit vector from the corner into the screen; y grows downward here. */
    private PointF cornerDirection(OfferSession.OffersCorner corner, float releaseAngle) {
        // Example: 45 degrees gives (0.707, 0.707) for the top-left corner and (-0.707, -0.707)
        // for the bottom-right one, up and to the left, into the screen.
        float x = FloatMath.cos(releaseAngle);
        float y = FloatMath.sin(releaseAngle);
        switch (corner) {
            case OFFERS_CORNER_TOP_LEFT:
                return new PointF(x, y);
            case OFFERS_CORNER_TOP_RIGHT:
                return new PointF(-x, y);
            case OFFERS_CORNER_BOTTOM_LEFT:
                return new PointF(x, -y);
            default:
                return new PointF(-x, -y);
        }
    }

    /** Start point one full diameter outside the chosen corner. */
    private PointF cornerPosition(OfferSession.OffersCorner corner) {
        RectF bounds = DeviceUtils.screenbounds(getContext());
        boolean right = corner == OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT || corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        boolean bottom = corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT || corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        // Reads diameter, so it must run after diameter is set. Example: diameter 150 and bounds
        // 0, 0, 1080, 1920 give (1230, 2070) for the bottom-right corner.
        return new PointF(right ? bounds.right + diameter : -diameter, bottom ? bounds.bottom + diameter : -diameter);
    }

    /** Resting point inside the corner, inset on both axes by iconScaledRadius * factor. */
    private PointF cornerTargetPosition(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor) {
        RectF bounds = DeviceUtils.screenbounds(getContext());
        // Reads iconScaledRadius, so it must run after that is set. Example: with an
        // iconScaledRadius of 48.75 and a factor of 1, the top-left target is (48.75, 48.75).
        float inset = iconScaledRadius * cornerOffsetScaleFactor;
        boolean right = corner == OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT || corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        boolean bottom = corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT || corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        return new PointF(right ? bounds.right - inset : inset, bottom ? bounds.bottom - inset : inset);
    }

    private void processEvents() {
        // Polls until the queue is empty. Each event has its own try block, so a failing event is
        // logged and the rest still run.
        for (String event = eventQueue.poll(); event != null; event = eventQueue.poll()) {
            OffersLog.d("OffersBubbleNode", "Processing event: " + event);
            try {
                if (event.equals("shutdownSprites")) {
                    shutdownSprites();
                } else if (event.equals("removeFromScene")) {
                    Scenegraph.getInstance().removeNode(this);
                } else {
                    OffersLog.e("OffersBubbleNode", "Invalid event type specified: " + event);
                }
            } catch (Throwable t) {
                OffersLog.e("OffersBubbleNode", "Failed to process event " + event);
                t.printStackTrace();
            }
        }
    }

    /** Places a sprite centred on (x, y) with the given half size. */
    private static void place(Sprite sprite, float x, float y, float halfWidth, float halfHeight) {
        if (sprite != null) {
            // Does nothing for a sprite that was never created or has already been shut down.
            sprite.setFrame(new RectF(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2));
        }
    }

    /** The image view counterpart of updateSpriteMatrices: frames from position, scale and rotation. */
    private void updateSpriteFrames() {
        // The reflection and bubble share one box, and only the bubble view is rotated. The icon
        // is centred at the position plus iconOffset, with its own half-size.
        place(reflectionSprite, position.x, position.y, scale.x, scale.y);
        place(bubbleSprite, position.x, position.y, scale.x, scale.y);
        if (bubbleSprite != null) {
            ((View) bubbleSprite).setRotation(rotation.x);
        }
        place(iconSprite, position.x + iconOffset.x, position.y + iconOffset.y, iconScaledRadius, iconScaledRadius);
    }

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

    private void completeActivation() {
        // Telemetry is recorded before the session activates the offer; the removal runs on the
        // next update.
        telemetryHandler.offerWasActivatedWithIndex(offer, index);
        guiSession.activateOfferWithIndex(offer, index);
        eventQueue.add("removeFromScene");
    }

    @Override
    public void activateOffer(Intent intent) {
        // Only the bubble whose hash code the intent carries reacts; a missing extra reads as 0.
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            try {
                // new Handler() needs a Looper on the calling thread and throws without one, which
                // the catch logs. The activation completes 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        completeActivation();
                    }
                }, 500);
            } catch (Throwable t) {
                OffersLog.e("OffersBubbleNode", "Exception occured trying to queue up deferred activation");
                t.printStackTrace();
            }
            // Queued even when scheduling failed, so the sprites disappear on the next update,
            // before the delayed activation runs.
            eventQueue.add("shutdownSprites");
        }
    }

    @Override
    public void closeOffer(Intent intent) {
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            // Closing records telemetry and removes the node without calling the session.
            telemetryHandler.offerWasClosedWithIndex(offer, index);
            eventQueue.add("removeFromScene");
        }
    }

    @Override
    public void offerReleased(Intent intent) {
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            // A release only records telemetry; the node stays in the scene.
            telemetryHandler.offerWasReleasedWithIndex(offer, index);
        }
    }

    @Override
    public void removeNode(Intent intent) {
        if (intent.getIntExtra("ownerhashcode", 0) == hashCode()) {
            // Removes the node without any telemetry.
            eventQueue.add("removeFromScene");
        }
    }

    /** Image views draw themselves. */
    @Override
    public void draw(float[] projectionMatrix) {
    }

    @Override
    public boolean hitTest(PointF point) {
        return hitTest(point, 0);
    }

    @Override
    public boolean hitTest(PointF point, float margin) {
        // Distance check against a circle of radius plus margin. Example: radius 75, margin 10 and
        // a point 80 px away give 6400 <= 7225, a hit.
        float dX = position.x - point.x;
        float dY = position.y - point.y;
        float r = radius() + margin;
        return dX * dX + dY * dY <= r * r;
    }

    /** Reads the same properties as BubbleNodeOpenGLImpl.initialise, with the same casts. */
    @Override
    public void initialise(HashMap<String, Object> info) {
        OffersLog.d("OffersBubbleNode", "initialise");
        // "index" must be an Integer; a missing value throws when unboxed. The optional numeric
        // properties below must be Float objects, since they are cast to Float.
        index = (Integer) info.get("index");
        ViewGroup parent = (ViewGroup) info.get("parentview");

        iconOffset = new PointF(0.0f, 0.0f);
        alphaMultiplier = 1.0f;
        telemetryHandler = (OfferGuiTelemetryHandler) info.get("telemetryHandler");
        guiSession = (OfferGuiSession) info.get("guiSession");
        targetSpeed = info.containsKey("speed") ? (Float) info.get("speed") : 30.0f;
        rotationRate = (float) Math.toRadians(info.containsKey("rotationRateZ") ? (Float) info.get("rotationRateZ") : 0.0f);

        offer = (Offer) info.get("offerData");
        // Throws before any sprite is added, so a failed initialise leaves nothing in the parent.
        Bitmap bmp = offer.getPurgableBitmap();
        if (bmp == null) {
            throw new IllegalStateException("Failed to get purgeable bitmap from offer data");
        }
        // Added first so the icon shows beneath the bubble
        iconSprite = new SpriteImageViewImpl(getContext(), offer.getId().toString(), bmp, parent);
        String imagePath = (String) info.get("image");
        if (imagePath != null) {
            bubbleSprite = new SpriteImageViewImpl(getContext(), "bubble", imagePath, parent);
        }
        boolean reflectionsEnabled = info.containsKey("reflectionsEnabled") && (Boolean) info.get("reflectionsEnabled");
        String reflectionPath = (String) info.get("reflection");
        if (reflectionsEnabled && reflectionPath != null) {
            reflectionSprite = new SpriteImageViewImpl(getContext(), "bubblereflection", reflectionPath, parent);
        }

        // Example: the default size 128 with a scale factor of 0.5 gives 64, which the 75-pixel
        // floor raises to 75.
        float size = info.containsKey("size") ? (Float) info.get("size") : 128.0f;
        size = size * DeviceUtils.contentScaleFactor(context);
        if (info.containsKey("sizeScaleFactor")) {
            size *= (Float) info.get("sizeScaleFactor");
        }
        diameter = Math.max(size, 75.0f);

        OfferSession.OffersCorner corner = info.containsKey("corner") ? (OfferSession.OffersCorner) info.get("corner") : OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        // The start point depends on diameter, computed above.
        setPosition(cornerPosition(corner));
        float releaseAngle = (float) Math.toRadians(info.containsKey("releaseAngle") ? (Float) info.get("releaseAngle") : 45.0f);
        direction = cornerDirection(corner, releaseAngle);
        speed = targetSpeed;
        rotation = new PointF(0, 0);
        scale = new PointF(radius(), radius());
        // iconScale is at least 0.5. Example: diameter 150 gives radius 75, and the default 0.65
        // gives an iconScaledRadius of 48.75.
        iconScale = Math.max(0.5f, info.containsKey("iconScale") ? (Float) info.get("iconScale") : 0.65f);
        iconScaledRadius = radius() * iconScale;
        collisionEnabled = true;
        allowCollisionChanges = false;
        boolean tapToRelease = info.containsKey("tapToRelease") && (Boolean) info.get("tapToRelease");

        // Places the sprites before the first update.
        updateSpriteFrames();

        // y grows downward in view coordinates, so both axes of the touch deltas are inverted
        stateMachine = new StateMachine();
        // "introdelay" hands over to this state: "releasewithvelocity", or "transtocorner" when
        // tapToRelease is set. Only in that case are the two corner states added.
        String initialState = "releasewithvelocity";
        if (tapToRelease) {
            initialState = "transtocorner";
            BubbleNodeStateTransitionToCorner transitionToCorner = new BubbleNodeStateTransitionToCorner(this);
            float cornerOffsetScaleFactor = info.containsKey("cornerOffsetScaleFactor") ? (Float) info.get("cornerOffsetScaleFactor") : 1.0f;
            transitionToCorner.setTargetPos(cornerTargetPosition(corner, cornerOffsetScaleFactor));
            transitionToCorner.setOfferId(offer.getId().toString());
            transitionToCorner.setInvertedYAxis(true);
            transitionToCorner.setInvertedXAxis(true);
            transitionToCorner.parseProperties(info);

            BubbleNodeStateCorner cornerState = new BubbleNodeStateCorner(this);
            cornerState.setInvertedYAxis(true);
            cornerState.setInvertedXAxis(true);
            cornerState.parseProperties(info);

            stateMachine.addState(transitionToCorner, "transtocorner");
            stateMachine.addState(cornerState, "corner");
        }

        BubbleNodeStateIntroDelay intro = new BubbleNodeStateIntroDelay(this);
        intro.parseProperties(info);
        intro.setNextState(initialState);
        stateMachine.addState(intro, "introdelay");

        BubbleNodeStateReleaseWithVelocity releaseWithVelocity = new BubbleNodeStateReleaseWithVelocity(this);
        releaseWithVelocity.parseProperties(info);

        BubbleNodeStateFloating floating = new BubbleNodeStateFloating(this);
        floating.setOriginalScale(scale);
        floating.setInvertedYAxis(true);
        floating.setInvertedXAxis(true);
        floating.parseProperties(info);

        BubbleNodeStatePop pop = new BubbleNodeStatePop(this);
        pop.setOffer(offer);
        pop.parseProperties(info);

        BubbleNodeStateSwipeOffRight swipeOff = new BubbleNodeStateSwipeOffRight(this);
        swipeOff.parseProperties(info);

        BubbleNodeStateFadeOff fadeOff = new BubbleNodeStateFadeOff(this);
        fadeOff.parseProperties(info);

        stateMachine.addState(releaseWithVelocity, "releasewithvelocity");
        stateMachine.addState(new BubbleNodeStateRelease(this), "release");
        stateMachine.addState(floating, "floating");
        stateMachine.addState(pop, "pop");
        stateMachine.addState(swipeOff, "swipeoffright");
        stateMachine.addState(fadeOff, "fadeoff");
        stateMachine.addState(new BubbleNodeStateClose(this), "close");
        // The machine always starts in "introdelay".
        stateMachine.setState("introdelay");
    }

    @Override
    public void processMessage(HashMap<String, Object> message) {
    }

    @Override
    public void shutdown() {
        OffersLog.d("OffersBubbleNode", "Shutdown");
        // Shuts down the states first, then the sprites, then the broadcast receiver; the receiver
        // is nulled, so shutdown can run only once.
        stateMachine.shutdown();
        shutdownSprites();
        broadcastReceiver.shutdown();
        broadcastReceiver = null;
    }

    @Override
    public void update(double last, double current) {
        // Queued events run before the states move anything, so a queued teardown or removal takes
        // effect at the start of the frame.
        processEvents();
        stateMachine.updateState(last, current);
        updateSpriteFrames();
        // The sine term is added to rotation.x each frame, scaled by how fast the bubble moves
        // relative to targetSpeed. With the default rotationRate of 0 the term is 0 and the bubble
        // never turns.
        float zRotation = FloatMath.sin((float) (rotationRate * (speed / targetSpeed) * last));
        rotation = new PointF(zRotation + rotation.x, 0.0f);
    }

    @Override
    public void setAlphaMultiplier(float alphaMultiplier) {
        this.alphaMultiplier = alphaMultiplier;
        // Applies the alpha to each sprite that still exists; the value is kept even when none
        // does.
        for (Sprite sprite : new Sprite[] {iconSprite, bubbleSprite, reflectionSprite}) {
            if (sprite != null) {
                sprite.updateAlpha(alphaMultiplier);
            }
        }
    }

    @Override
    public void setDirection(PointF direction) {
        // A zero vector is ignored and the previous direction is kept; otherwise the vector is
        // normalised. Example: (3, 4) becomes (0.6, 0.8).
        float sqLength = direction.x * direction.x + direction.y * direction.y;
        if (sqLength > 0.0f) {
            float length = FloatMath.sqrt(sqLength);
            this.direction = new PointF(direction.x / length, direction.y / length);
        }
    }

    @Override
    public PointF velocity() {
        return new PointF(direction.x * speed, direction.y * speed);
    }

    @Override
    public float radius() {
        return diameter * 0.5f;
    }

    @Override
    public boolean allowCollisionChanges() {
        return allowCollisionChanges;
    }

    @Override
    public void setAllowCollisionChanges(boolean changesAllowed) {
        allowCollisionChanges = changesAllowed;
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public boolean collisionEnabled() {
        return collisionEnabled;
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled) {
        this.collisionEnabled = collisionEnabled;
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public float iconScaleFactor() {
        return iconScale;
    }

    @Override
    public void setIconOffset(PointF offset) {
        iconOffset = offset;
    }

    @Override
    public void setIconScale(float scale) {
        // The value is stored as the icon's half-size in pixels, which updateSpriteFrames reads;
        // iconScale keeps the value set in initialise.
        iconScaledRadius = scale;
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
    public PointF rotation() {
        return rotation;
    }

    @Override
    public void setRotation(PointF rotation) {
        this.rotation = rotation;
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
    public float speed() {
        return speed;
    }

    @Override
    public void setSpeed(float newSpeed) {
        speed = newSpeed;
    }

    @Override
    public float targetSpeed() {
        return targetSpeed;
    }

    @Override
    public void gestureRecognized(GestureRecognizer recognizer) {
        // Input goes to the state machine, which exists only after initialise.
        stateMachine.gestureRecognized(recognizer);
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
}
