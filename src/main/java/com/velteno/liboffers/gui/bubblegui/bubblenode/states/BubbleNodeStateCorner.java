package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

/**
 * Bubble resting in its corner: wobbles its scale, pulses the icon on a timer, keeps a highlight
 * emitter alive, and turns taps or pans into release events.
 */
public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents, ScenegraphDelegate {
	private String transitionEvent; // Event to fire based on touch/gesture details
	private float wobbleDamping = 1.0f; // Weight that effects the target scale based on damping float value

	private boolean invertedYAxis = false; // Invert y axis in relation to normal (portrait view) space orientation
	private boolean invertedXAxis; // Invert x axis in relation to normal (portrait view) space orientation

	private boolean panning = false; // Panning has started
	private PointF lastDelta; // Delta from previous position change

	private String emitterClassName; // Highlight emitter class name
	private HashMap<String, Object> emitterProperties; // Properties that are used to create/config the emitter node

	private boolean pulseIconEnabled = true; // Whether or not to the bubble icon should pulse
	private float pulseIconTimer = 5.0f; // Timer (in seconds)
	private int pulseIconCount = 2; // How many times the icon should pulse
	private boolean pulsePending; // Whether or not to do a pulse
	private float pulseAngle; // DIfferent angle via update()
	private float pulseTimer;

	private float cornerOffsetX = 0.0f; // Corner highlight offset
	private float cornerOffsetY = 0.0f; // "

	private float scaleSmoothing; // Smoothing value for scale when applying wobble
	private float elapsedTime; // Time that has elapsed in update()
	private PointF baseScale; // Base scale in which to apply wobble to

	private SceneNode parentNode;

	public BubbleNodeStateCorner(SceneNode scenenode) {
		super(scenenode);
	}

	// Pulse the icon scale with a variable pulse count
	private void pulseIcon(double stepTime, double interpolator) {
		final BubbleNode bubble = (BubbleNode) owner();
		final float originalIconScale = owner().radius() * bubble.iconScaleFactor();
		// TODO: remove magic number
		final float targetIconScale = originalIconScale + (4 * DeviceUtils.contentScaleFactor(owner().getContext())) * Math.abs(FloatMath.sin(16 * (float) Math.toRadians(pulseAngle)));

		// The icon pulses by up to 4 * contentScaleFactor on top of its base scale; |sin(16 *
		// angle°)| completes one pulse every 11.25 units of pulseAngle.
		bubble.setIconScale(targetIconScale);

		// Pulse progress follows interpolator, while the wait between pulses counts stepTime.
		pulseAngle += interpolator;

		// Ends after pulseIconCount half-waves, e.g. count 2 gives 180 * 2 / 16 = 22.5; then the
		// icon is restored and the wait and pulse start re-armed.
		if (pulseAngle >= ((360 / 2) * pulseIconCount) / 16.0f) {
			pulseTimer = pulseIconTimer;
			pulseAngle = 0.0f; // Reset pulse angle
			bubble.setIconScale(originalIconScale);
			pulsePending = true;
		}
	}

	// Called when the pulse starts
	private void onPulseStart() {
		// TODO: Fire a few particles in this method
	}

	// Moves the bubble based on a delta
	private void moveByDelta(PointF delta) {
		// Get the position of the bubble
		float tempX = owner().position().x;
		float tempY = owner().position().y;

		// Add delta onto position
		tempX += delta.x;
		tempY += delta.y;

		// Reapply position to owner
		owner().setPosition(new PointF(tempX, tempY));
	}

	// Applies a velocity based on a velocity vector
	private void applyVelocity(PointF velocity) {
		owner().setDirection(velocity);
		// Speed is 30 times the vector length, e.g. (3, 4) gives 150; lengths above about 33.3 hit
		// the 1000 cap.
		final float finalMagnitude = (FloatMath.sqrt((velocity.x * velocity.x) + (velocity.y * velocity.y)) * 30.0f);
		owner().setSpeed(Math.min(finalMagnitude, 1000.0f)); // Cap the speed to max
	}

	/**
	 * Corners sit 90 degrees apart starting at 25; unlisted values share the bottom-right angle.
	 */
	private void placeAtCorner(OfferSession.OffersCorner corner) {
		final float cornerDegrees;
		switch (corner){
			case OFFERS_CORNER_BOTTOM_LEFT:
				cornerDegrees = 25.f;
				break;
			case OFFERS_CORNER_TOP_LEFT:
				cornerDegrees = 115.f;
				break;
			case OFFERS_CORNER_TOP_RIGHT:
				cornerDegrees = 205.f;
				break;
			case OFFERS_CORNER_BOTTOM_RIGHT:
			default:
				cornerDegrees = 295.f;
				break;
		}
		// x uses sin and y uses cos at 0.8 of the radius, e.g. radius 50 at 295 degrees gives
		// (-36.3, 16.9). Radius is read here, at parse time.
		cornerOffsetX = FloatMath.sin((float) Math.toRadians(cornerDegrees)) * (owner().radius() * 0.8f);
		cornerOffsetY = FloatMath.cos((float) Math.toRadians(cornerDegrees)) * (owner().radius() * 0.8f);
	}

	// Spawn the highlight
	void spawnHighlight() {
		// Calculate offset from bubble center,
		// change this to acommodate for innerBorder
		final PointF highlightPosition = new PointF(0.0f, 0.0f);
		highlightPosition.x = owner().position().x + cornerOffsetX;
		// Only the y offset is mirrored for an inverted axis; x is added as is.
		if (invertedYAxis) {
			highlightPosition.y = owner().position().y - cornerOffsetY;
		} else {
			highlightPosition.y = owner().position().y + cornerOffsetY;
		}

		// Call the scenegraph to create the node for us
		emitterProperties.put("position", highlightPosition);
		// emitterProperties is built by parseProperties, so that must run before enter.
		emitterProperties.put("rotation", owner().rotation());
		emitterProperties.put("scale", owner().scale());
		// This state is the delegate, so the created node comes back through OnNodeAdded.
		Scenegraph.getInstance().createNode(emitterClassName, true, emitterProperties, owner().getContext(), this);
	}

	/* Implementation of BubbleNodeState
	 */
	@Override
	public void enter() {
		// Clear any event left from an earlier visit so update does not fire it again at once.
		transitionEvent = null;
		// A pan from an earlier visit must not turn the next tap into a pan release.
		panning = false;
		// The wobble oscillates around the scale captured here, not around zero.
		baseScale = owner().scale();
		elapsedTime = 0.0f;
		// Smoothing starts low so the scale eases into the wobble.
		scaleSmoothing = 0.1f;

		// Start the countdown to the next icon pulse
		pulseTimer = pulseIconTimer;

		spawnHighlight();

		// Lets the first expired timer call onPulseStart once.
		pulsePending = true;
	}

	@Override
	public void exit() {
		// Sent on every exit, whatever event caused it.
		final Intent intent = new Intent("shownextoffer");
		LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
		final BubbleNode bubble = (BubbleNode) owner();
		// Restores the icon in case the state is left mid-pulse.
		bubble.setIconScale(owner().radius() * bubble.iconScaleFactor());
		if (null != parentNode){
			// Destroys the highlight with zero duration; clearing parentNode stops a second exit
			// from messaging it again.
			HashMap<String, Object> destroyProperties = new HashMap<>(1);
			destroyProperties.put("duration", 0.f);
			parentNode.processMessage(destroyProperties);
			parentNode = null;
		}
	}

	/* Implementation of GestureEvents
	 */
	@Override
	public void gestureRecognized(GestureRecognizer recognizer) {
		if (recognizer instanceof TapGestureRecognizer) {
			// A tap releases the bubble straight away, with no pan velocity.
			transitionEvent = "releasewithvelocity";
		} else if (recognizer instanceof PanGestureRecognizer) {
			// Get the delta that was calculated on pan recognizer
			final PanGestureRecognizer pan = (PanGestureRecognizer) recognizer;
			final PointF delta = pan.getDelta();

			panning = true;

			// Apply the inverted y-axis if any
			if (invertedYAxis) {
				delta.y = -delta.y;
			}

			// Apply inverted x-axis if any
			if (invertedXAxis) {
				delta.x = -delta.x;
			}

			// Kept for touchesEnded, which blends it into the release velocity.
			lastDelta = delta;

			// Apply the delta to the node
			moveByDelta(delta);
		}
	}

	/* Implementation of TouchEvents
	 */
	@Override
	public void touchesBegan(MotionEvent motionEvent, View view) {
	}

	@Override
	public void touchesCancelled(MotionEvent motionEvent, View view) {
	}

	@Override
	public void touchesEnded(MotionEvent motionEvent, View view) {
		// panning is set only by a pan, which also sets lastDelta.
		if (panning) {
			final PointF currentPosition = new PointF(motionEvent.getX(), motionEvent.getY());
			final PointF delta = new PointF(motionEvent.getX(), motionEvent.getY());
			float deltaInterpolatedX = currentPosition.x - delta.x;
			float deltaInterpolatedY = currentPosition.y - delta.y;

			// Apply inverted y-axis if any
			if (invertedYAxis) {
				deltaInterpolatedY = -deltaInterpolatedY;
			}

			// Apply inverted x-axis if any
			if (invertedXAxis) {
				deltaInterpolatedX = -deltaInterpolatedX;
			}

			// Calculate the velocity for this last change
			// Multiply by 0.5f to reduce the velocity to something more managable
			final PointF velocity = new PointF((deltaInterpolatedX + lastDelta.x) * 0.5f, (deltaInterpolatedY + lastDelta.y) * 0.5f);

			// Velocity derived from the delta above
			moveByDelta(velocity);

			// The velocity averages this change with the last pan delta, e.g. (4, 2) and (10, -6)
			// give (7, -2).
			applyVelocity(velocity);
			// "release" after a pan; a touch end without panning uses "releasewithvelocity"
			// instead.
			transitionEvent = "release";
		} else {
			transitionEvent = "releasewithvelocity";
		}
	}

	@Override
	public void touchesMoved(MotionEvent motionEvent, View view) {
	}

	@Override
	public String update(double stepTime, double interpolator) {
		// Amount of offset applied to the wobble
		// Multiply by speed to build up wobble accel
		final float speedOfWobbleX = 0.025f;
		final float speedOfWobbleY = 0.1f;
		final float wobbleAmount = 5.0f;
		final float wobbleAmountY = 3.0f;
		final float droopY = 0.0f;

		// Calculate wobble amount and speed by damping (caused by actions)
		final float wobbleX = FloatMath.sin(elapsedTime * speedOfWobbleX) * wobbleAmount;
		// Wobble periods are about 251 elapsed units on x and 63 on y; the first call uses time 0,
		// giving (0, 3).
		final float wobbleY = (FloatMath.cos(elapsedTime * speedOfWobbleY) * wobbleAmountY) + droopY;

		// Advanced after use, so each frame's wobble uses the time before this step.
		elapsedTime += interpolator;

		// Target scale wobble
		// Wobble should wobble around a base value (not 0)
		final PointF wobbleScale = new PointF(baseScale.x + (wobbleX / wobbleDamping), baseScale.y + (wobbleY / wobbleDamping));

		// Get current scale
		final PointF ownerScale = owner().scale();

		// Make the scale go towards the wobble scale (this is required so we dont just constantly apply wobble, it causes strange
		// effects on scale)
		// This will also smooth the acceleration of the scale
		final float finalX = ownerScale.x + (wobbleScale.x - ownerScale.x) * scaleSmoothing;
		// Each axis moves only a fraction scaleSmoothing of the way toward the wobble target.
		final float finalY = ownerScale.y + (wobbleScale.y - ownerScale.y) * scaleSmoothing;

		// Increase the smoothing after each update until we reach full stretch

		if (scaleSmoothing < 0.9f) {
			// Runs 0.1, 0.15, 0.225, 0.34, 0.51, 0.76, then 1.14, where it stops growing.
			scaleSmoothing *= 1.5f;
		}

		// Stretch!
		owner().setScale(new PointF(finalX, finalY));

		if (pulseIconEnabled) {
			// How long before the icon pulses again
			pulseTimer -= stepTime;

			// Timer ended?
			if (pulseTimer < 0) {
				// Pending, then pulse!
				if (pulsePending) {
					// Once per pulse; pulseIcon sets pulsePending again when the pulse ends.
					onPulseStart();
					pulsePending = false;
				}

				// Pulse the icon
				pulseIcon(stepTime, interpolator);
			}
		}
		return transitionEvent;
	}

	/* Implementation of ScenegraphDelegate
	 */
	@Override
	public void OnNodeAdded(SceneNode newNode) {
		// The highlight node from spawnHighlight, kept so exit can destroy it.
		parentNode = newNode;
	}

	/* Implementation of BubbleNodeStateImpl
	 */
	@Override
	public void parseProperties(HashMap<String, Object> properties) {
		if (properties.containsKey("cornerPulseIconEnabled")) {
			// Casts need the exact boxed types, Boolean, Float and Integer, or they throw.
			pulseIconEnabled = (Boolean) properties.get("cornerPulseIconEnabled");
		}

		if (properties.containsKey("cornerPulseIconTimer")) {
			pulseIconTimer = (Float) properties.get("cornerPulseIconTimer");
		}

		if (properties.containsKey("cornerPulseIconCount")) {
			pulseIconCount = (Integer) properties.get("cornerPulseIconCount");
		}

		// The emitter class is required; without it the state cannot spawn its highlight.
		emitterClassName = (String) properties.get("emitterClassName");
		if (null == emitterClassName || emitterClassName.length() == 0) {
			throw new IllegalStateException("Unable to obtain emitter class");
		}
		// Rebuilt on every call, so nothing carries over from earlier properties.
		emitterProperties = new HashMap<>(2);
		final HashMap<String, Object> emitterPropertiesObjectProperties = new HashMap<>(2);
		final String emitterImage = (String) properties.get("cornerHighlightImage");
		if (null != emitterImage) {
			emitterPropertiesObjectProperties.put("image", emitterImage);
		}
		emitterPropertiesObjectProperties.put("identifier", "cornerHighlight");
		emitterPropertiesObjectProperties.put("duration", 1.f);
        final float scaleMultiplier = DeviceUtils.contentScaleFactor(owner().getContext());
        emitterPropertiesObjectProperties.put("scaleX", 20.f * scaleMultiplier);
        emitterPropertiesObjectProperties.put("scaleY", 20.f * scaleMultiplier);
        emitterPropertiesObjectProperties.put("targetAlphaMult", 0.f);
        emitterPropertiesObjectProperties.put("scaleFactor", 1.01f);
        emitterPropertiesObjectProperties.put("rotateZ", (float) Math.toRadians(90));
		final HashMap<String, Object> audioDictionary = new HashMap<>(2);
		audioDictionary.put("name", "bubble_highlight");
		audioDictionary.put("extension", "wav");
		emitterPropertiesObjectProperties.put("audio", audioDictionary);
		if (properties.containsKey("parentview")) {
			emitterPropertiesObjectProperties.put("parentview", (ViewGroup) properties.get("parentview"));
		}
		emitterProperties.put("objectProperties", emitterPropertiesObjectProperties);
		final OfferSession.OffersCorner corner;
		if (properties.containsKey("corner")) {
			corner = (OfferSession.OffersCorner) properties.get("corner");
		} else {
			corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		}
		placeAtCorner(corner);

		// Emits one highlight every 5 seconds with at most one alive, and never times out by
		// itself.
		emitterProperties.put("duration", Float.MAX_VALUE);
		emitterProperties.put("numberOfObjectsToEmitPerSecond", 0.2f);
		emitterProperties.put("maximumNumberOfObjectsActive", 1);
		emitterProperties.put("maximumNumberOfObjectsToEmit", 1000);
		// Uses the radius at parse time; later radius changes do not reach the emitter.
		emitterProperties.put("diameter", owner().radius() * 2);
		emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);
	}

	/* Getters/Setters
	 */
	public void setInvertedXAxis(boolean setInvertedXAxis) {
		// Flips horizontal pan deltas only.
		invertedXAxis = setInvertedXAxis;
	}

	/**
	 * Flips vertical pan deltas and mirrors the highlight's y offset.
	 */
	public void setInvertedYAxis(boolean setInvertedYAxis) {
		invertedYAxis = setInvertedYAxis;
	}
}
