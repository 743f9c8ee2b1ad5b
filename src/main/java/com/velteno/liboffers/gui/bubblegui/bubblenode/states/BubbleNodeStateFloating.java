package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;
import java.util.Random;

/**
 * Floating behaviour of a bubble: drifts inside the screen bounds, bounces off edges and other
 * nodes, wobbles its scale, and can be dragged, thrown or tapped. update() returns the next state
 * name, or null to stay.
 */
public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents {

	/**
	 * Specifies the way the bubble is popped
	 */
	private enum PopMethod {
		EXPAND, TAP
	}

	/**
	 * Listens for the dismiss and offer activation transaction broadcasts
	 * and forwards them to the floating state
	 */
	private class FloatingReceiver extends BroadcastReceiver {
		private BubbleNodeStateFloating floatingState;
		private Context context;

		public FloatingReceiver(BubbleNodeStateFloating floatingState,
				Context context) {
			this.floatingState = floatingState;
			this.context = context;
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter("dismissoffers"));
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter("offerActivationTransactionBegin"));
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter("offerActivationTransactionEnd"));
		}

		public void unregister() {
			LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The three checks are independent ifs, but a single intent carries one action, so at
			// most one branch runs.
			if(action.equals("dismissoffers")) {
				floatingState.dismissOffer(intent);
			}
			if(action.equals("offerActivationTransactionBegin")) {
				floatingState.offerActivationTransactionBegin(intent);
			}
			if(action.equals("offerActivationTransactionEnd")) {
				floatingState.offerActivationTransactionEnd(intent);
			}
		}
	}

	/** Broadcast receiver */
	private FloatingReceiver receiver;
	/** States the bubble may transition to next */
	private String nextState;

	/** Wobble parameters */
	private float[] wobbleXParams = new float[2];
	private float[] wobbleYParams = new float[2];
	private float[] collisionWobbleParams = new float[2];
	/** Angle change parameters */
	private float[] angleParams = new float[3];

	/** The current angle */
	private double angle;
	/** The scale rate */
	private float scaleRate;
	/** Original bubble scale */
	private PointF originalScale;

	/** Collision variables */
	private float collisionStrength;
	private float collisionTimer;
	private float collisionDuration;
	private PointF bounceDirection;
	private SceneNode collidedNode;

	/** Wobble variables */
	private float wobbleDuration;
	private float wobbleTimer;
	private float wobbleScale = 1.0f;

	/** Pop variables */
	private float popDuration;
	private float popTimer;

	/** PopMethod */
	private PopMethod popMethod = PopMethod.TAP;

	/** Are touch events active */
	private boolean touchActive;
	/** Has the user dragged the bubble */
	private boolean panned;
	/** If the user has dragged the bubble, how much */
	private PointF panDelta;

	/** Base time between angle changes */
	private float angleChangeTime;
	/** Timer for calculating the angle change */
	private float turnTimer;
	/** The current turn angle */
	private float turnAngle;
	/** How long to wait between angle changes */
	private float angleChangeInterval;
	/** Is the the angle change enabled */
	private boolean angleChangeEnabled;
	/** Is an angle change pending */
	private boolean turnPending;

	/** Floating bubble has collided with an edge */
	private boolean edgeCollided;

	/** The amount of time to wait before the bubble is allowed to move all over the place */
	private float spawnTimer;

	/** Whether touch input inverts the y-axis */
	private boolean invertYAxis = false;
	/** Whether touch input inverts the x-axis */
	private boolean invertXAxis = false;

	/** Dampens how quickly the speed returns to the target speed */
	private float speedDampen;

	/** Random generator */
	private Random random = new Random();

	/** Do we allow touch events to activate offers */
	private boolean transactionActive;
	
	/**
	 * These defaults stay in force for any key parseProperties() does not find or finds with the
	 * wrong type. angleChangeTime has no default and stays 0 unless parsed.
	 */
	public BubbleNodeStateFloating(SceneNode node) {
		super(node);

		// Set some initial properties in case some are not parsed
		this.wobbleXParams[0] = 2.25f;
		this.wobbleXParams[1] = 10.25f;
		this.wobbleYParams[0] = 4.75f;
		this.wobbleYParams[1] = 8.75f;
		this.collisionWobbleParams[0] = 50.0f;
		this.collisionWobbleParams[1] = 5.0f;
		this.spawnTimer = 1.5f;
		this.angleParams[0] = 35.0f; // Default angle change
		this.angleParams[1] = 15.0f; // Angle change on edge collide
		this.angleParams[2] = 0.0f; // Angle change while the collision wobble is above 60%
		this.speedDampen = 0.9f;
		this.angleChangeEnabled = true;
		this.turnPending = false;
		this.edgeCollided = false;
		this.transactionActive = true;
	}

	/**
	 * Each enter builds a new receiver and exit() unregisters it. enter must not run twice without
	 * an exit, or the earlier receiver is overwritten while still registered.
	 */
	@Override
	public void enter() {

		OffersLog.d("Bubble-FloatingState", "Enter");

		// Reset some variables as the starting point
		this.touchActive = false;
		this.panned = false;
		this.nextState = null;
		this.owner().setAllowCollisionChanges(true);
		this.angle = 0.0;
		this.scaleRate = 0.05f;
		this.collisionStrength = 0;
		this.collisionTimer = 0;
		this.collisionDuration = 0;
		this.wobbleDuration = 0;
		this.wobbleTimer = 0;
		this.popDuration = 0;
		this.popTimer = 0;
		this.bounceDirection = new PointF(0, 0);
		this.collidedNode = null;
		this.turnTimer = 0;
		this.angleChangeInterval = 0;
		this.turnPending = false;
		this.edgeCollided = false;
		this.spawnTimer = 1.5f;
		this.transactionActive = true;
		
		this.reset();
		this.receiver = new FloatingReceiver(this, owner()
				.getContext());
	}

	@Override
	public void exit() {

		// Clears any leftover icon wobble so the next state starts with the icon centred.
		if (owner() instanceof BubbleNode) {
			((BubbleNode) owner()).setIconOffset(new PointF(0f, 0f));
		}

		// With this false, other bubbles' bounceOff() no longer changes this node's direction or
		// speed.
		this.owner().setAllowCollisionChanges(false);

		if (this.receiver != null) {
			this.receiver.unregister();
			this.receiver = null;
		}
	}

	/**
	 * Values of the wrong type are skipped silently, and parsed values survive enter() because
	 * enter() does not reset them.
	 */
	@Override
	public void parseProperties(HashMap<String, Object> properties) {

		Object property = properties.get("floatingPopMethod");
		if(property != null) {
			if(property instanceof PopMethod) {
				this.popMethod = (PopMethod)property;
			}
		}

		property = properties.get("floatingWobbleXFrequency");
		if (property != null) {
			if (property instanceof Float) {
				wobbleXParams[0] = (Float) property;
			}
		}

		property = properties.get("floatingWobbleXAmplitude");
		if (property != null) {
			if (property instanceof Float) {
				wobbleXParams[1] = (Float) property;
			}
		}

		property = properties.get("floatingWobbleYFrequency");
		if (property != null) {
			if (property instanceof Float) {
				wobbleYParams[0] = (Float) property;
			}
		}

		property = properties.get("floatingWobbleYAmplitude");
		if (property != null) {
			if (property instanceof Float) {
				wobbleYParams[1] = (Float) property;
			}
		}

		// Get properties for when collided with something
		property = properties.get("collisionToNodeFrequency");
		if (property != null) {
			if (property instanceof Float) {
				collisionWobbleParams[0] = (Float) property;
			}
		}

		property = properties.get("collisionToNodeAmplitude");
		if (property != null) {
			if (property instanceof Float) {
				collisionWobbleParams[1] = (Float) property;
			}
		}

		property = properties.get("floatingAngleChangeEnabled");
		if (property != null) {
			if (property instanceof Boolean) {
				angleChangeEnabled = (Boolean) property;
			}
		}

		property = properties.get("floatingAngleChange");
		if (property != null) {
			if (property instanceof Float) {
				angleParams[0] = (Float) property;
			}
		}

		property = properties.get("floatingAngleChangeTime");
		if (property != null) {
			if (property instanceof Float) {
				angleChangeTime = (Float) property;
			}
		}

		property = properties.get("floatingSpeedDampen");
		if (property != null) {
			if (property instanceof Float) {
				speedDampen = (Float) property;
			}
		}
	}

	/**
	 * setOriginalScale() must have been called before the first update, since animate() reads
	 * originalScale.
	 */
	@Override
	public String update(double elapsedTime, double scaledTime) {

		// Only move if touch is not active
		if (!this.touchActive) {

			// Get the bounds of the window
			RectF bounds = DeviceUtils.screenbounds(this.owner().getContext());

			// Determine what the next position will be
			PointF position = this.owner().position();
			PointF direction = this.owner().direction();
			PointF velocity = this.owner().velocity();

			// The new position uses the velocity from before this frame's reflection, bounce or
			// steering. Those changes only take effect from the next frame on.
			float dx = position.x + (velocity.x * (float) elapsedTime);
			float dy = position.y + (velocity.y * (float) elapsedTime);

			// Check to see if the next position will be outside the bounds
			float radius = this.owner().radius();

			// While spawnTimer is positive (1.5 s after enter), edge reflection, node collisions
			// and steering are all skipped, so a bubble can first move in from outside the screen.
			if (spawnTimer <= 0) {
				// Relfect the direction against the window bounds
				if ((dx - radius) < 0) {
					// Flipping only when still heading outward keeps a bubble that is already past
					// the edge from reversing every frame and getting stuck.
					if (direction.x < 0) {
						OffersLog.d("Bubble-FloatingState",
								"BOUNDSCOLLISION - HORIZONTAL");
						direction.x = -direction.x;
						this.edgeCollided = true;
						this.turnPending = true;
					}
				} else if ((dx + radius) > bounds.right) {
					if (direction.x > 0) {
						OffersLog.d("Bubble-FloatingState",
								"BOUNDSCOLLISION - HORIZONTAL");
						direction.x = -direction.x;
						this.edgeCollided = true;
						this.turnPending = true;
					}
				}

				if ((dy - radius) < 0) {
					if (direction.y < 0) {
						OffersLog.d("Bubble-FloatingState",
								"BOUNDSCOLLISION - VERTICLE");
						direction.y = -direction.y;
						this.edgeCollided = true;
						this.turnPending = true;
					}
				} else if ((radius + dy) > bounds.bottom) {
					if (direction.y > 0) {
						OffersLog.d("Bubble-FloatingState",
								"BOUNDSCOLLISION - VERTICLE");
						direction.y = -direction.y;
						this.edgeCollided = true;
						this.turnPending = true;
					}
				}

				// Check for collisions with other nodes
				SceneNode collision = Scenegraph.getInstance().nodeCollision(
						this.owner());

				if (collision != null) {
					// Repeat hits on the same node are ignored until animate() clears collidedNode
					// when the collision wobble ends.
					if(collision != this.collidedNode) {
						direction = this.bounceOff(collision);
						this.clearCollision();
					}
				}

				if (this.angleChangeEnabled) {
					direction = steer(direction, elapsedTime);
				}
			}

			// This also runs during the spawn delay, because a tap with PopMethod.EXPAND sets
			// edgeCollided to trigger the edge wobble.
			if (this.edgeCollided) {
				OffersLog.d("Bubble-FloatingState", "EDGECOLLISION");
				this.resetAfterEdge();
				this.clearCollision();
				this.edgeCollided = false;
			}

			if(this.spawnTimer > 0) {
				this.spawnTimer -= elapsedTime;
			}

			// Update the current velocity
			this.owner().setDirection(direction);
			this.owner().setPosition(new PointF(dx, dy));

			// Update bubble speed
			float speedDifference = ((BubbleNode)this.owner()).targetSpeed() - this.owner().speed();
			// Eases the speed toward the target speed. Example: target 100, speed 300, dampen 0.9,
			// scaledTime 1 gives 300 + (-200 * 0.1) = 280.
			this.owner().setSpeed((float) (speedDifference * (1.0 - speedDampen) * (float) scaledTime) + this.owner().speed());
		}

		// Animate the bubble
		this.animate(elapsedTime, scaledTime);

		if(this.wobbleTimer > 0) {
			this.wobble(elapsedTime);
		}

		return nextState;
	}

	/**
	 * Change the angle of travel
	 * 
	 * @param direction
	 *            - the current direction of travel
	 * @param elapsedTime
	 *            - amount of time since last update
	 * @return The new direction
	 */
	private PointF steer(PointF direction, double elapsedTime) {

		// Turn strength depends on the collision phase. A node bounce sets strength 1.0 and uses
		// angleParams[2] (0 by default, so no turn). An edge sets 0.6 and uses angleParams[1].
		// Otherwise angleParams[0] applies.
		float strength;
		float newAngle;

		if (this.collisionStrength > 0) {
			if (this.collisionStrength > 0.6f) {
				strength = this.angleParams[2];
			} else {
				strength = this.angleParams[1];
			}
		} else {
			strength = this.angleParams[0];
		}

		// atan2(x, y) measures the heading from the +y axis, matching the sin for x and cos for y
		// below. Changing one without the other rotates the heading.
		newAngle = (float) Math.atan2(direction.x, direction.y);
		// A bubble running faster than its target speed turns more per frame and picks new turns
		// more often.
		float runTime = owner().speed() / ((BubbleNode)owner()).targetSpeed();

		// Get the change
		this.turnTimer += elapsedTime;

		// If angleChangeTime is 0, the interval is 0 and a new turn is drawn on every update.
		if (this.turnPending || this.turnTimer > this.angleChangeInterval) {
			// Create a new angle to change the steering
			this.turnAngle = (float) (Math.toRadians(strength) * elapsedTime);

			// Determine if the angle should be negative or not
			if (random.nextInt(100) > 50) {
				this.turnAngle = -this.turnAngle;
			}

			// Set the interval for the angle change
			this.angleChangeInterval = this.angleChangeTime / runTime;
			this.turnTimer = 0;
			this.turnPending = false;
		}

		newAngle += this.turnAngle * runTime;

		// Calculate the new direction based on the new angle
		float dx = FloatMath.sin(newAngle);
		float dy = FloatMath.cos(newAngle);

		return new PointF(dx, dy);
	}

	/**
	 * Try to prevent sticking together by changing directions and give the
	 * bubble a bounce effect
	 * 
	 * @param collidedNode
	 *            - The node the bubble has collided with
	 */
	private PointF bounceOff(SceneNode collidedNode) {

		// Calculate the new direction
		float dx = this.owner().position().x - collidedNode.position().x;
		float dy = this.owner().position().y - collidedNode.position().y;

		// Normalize them
		float length = FloatMath.sqrt(dx * dx + dy * dy);
		float normalX = dx / length;
		float normalY = dy / length;

		// Animate the new direction for this bubble
		dx = this.owner().direction().x
				+ ((normalX - this.owner().direction().x) * 0.5f);
		dy = this.owner().direction().y
				+ ((normalY - this.owner().direction().y) * 0.5f);

		PointF collidedDirection = new PointF(dx, dy);
		dx = collidedNode.direction().x
				+ ((-normalX - collidedNode.direction().x) * 0.5f);
		dy = collidedNode.direction().y
				+ ((-normalY - collidedNode.direction().y) * 0.5f);

		if (collidedNode.allowCollisionChanges()) {
			collidedNode.setDirection(new PointF(dx, dy));
		}

		// Average out the speed
		float speedDifference = (this.owner().speed()
				- collidedNode.speed()) * 0.5f;

		float collisionSpeed = collidedNode.speed() + speedDifference;

		if (collidedNode.allowCollisionChanges()) {
			collidedNode.setSpeed(Math.min(collisionSpeed, 1000.0f));
		}

		// Modify this bubbles' speed
		speedDifference = this.owner().speed() - speedDifference;

		if (speedDifference > 1000.0f) {
			speedDifference = 1000.0f;
		} else if(speedDifference < ((BubbleNode)owner()).targetSpeed()) {
			speedDifference = ((BubbleNode)owner()).targetSpeed();
		}

		this.owner().setSpeed(speedDifference);

		// Set up the wobbling
		this.collisionStrength = 1.0f;
		this.collisionDuration = 0.75f;
		this.collisionTimer = this.collisionDuration;
		this.scaleRate = 0.5f;
		this.wobbleDuration = 1.5f;
		this.wobbleTimer = this.wobbleDuration;

		// Set up for the bubble icon wobble
		this.bounceDirection = new PointF(normalX, normalY);

		// Set the collision node so it doesn't continuous collide with the same
		// one
		this.collidedNode = collidedNode;

		return collidedDirection;
	}

	/**
	 * Wobbles the bubble icon after a collision with another node
	 * 
	 * @param elapsedTime
	 *            - amount of time since last update
	 */
	private void wobble(double elapsedTime) {
		// The icon offset is a sine at 20 rad/s with 3 px peak, scaled by the remaining fraction.
		// Example: 0.75 s left of 1.5 s halves the amplitude.
		this.wobbleTimer -= elapsedTime;

		float offset = FloatMath.sin(this.wobbleTimer * 20.0f) * 3.0f;
		float progress = this.wobbleTimer / this.wobbleDuration;
		float offsetX = this.bounceDirection.x * offset * progress;
		float offsetY = progress * (offset * this.bounceDirection.y);

		if (owner() instanceof BubbleNode) {
			((BubbleNode) owner()).setIconOffset(new PointF(offsetX, offsetY));
		}

		if (this.wobbleTimer < 0) {
			if (owner() instanceof BubbleNode) {
				((BubbleNode) owner()).setIconOffset(new PointF(0f, 0f));
			}
			this.wobbleTimer = 0;
		}
	}

	/**
	 * Resets the bubble after an edge collision
	 */
	private void resetAfterEdge() {
		// Set up an interesting animation before continuing
		this.collisionStrength = 0.6f;
		this.collisionDuration = 0.5f;
		this.collisionTimer = this.collisionDuration;
		this.angle = 0.0;
		this.scaleRate = 0.5f;
	}

	private void clearCollision() {
	}

	/**
	 * Set the velocity to simulate a throw
	 * @param currentTouch
	 */
	private void applyVelocity(PointF currentTouch) {

		// The throw vector is used as the direction without normalising. Speed is 30 times its
		// length, capped at 1000. Example: (10, -5) has length about 11.18, giving speed about
		// 335.
		this.owner().setDirection(currentTouch);

		float length = FloatMath.sqrt(currentTouch.x * currentTouch.x
				+ currentTouch.y * currentTouch.y);
		
		// Scale it up
		length *= 30;

		// Limit it
		if (length > 1000.0f) {
			length = 1000.0f;
		}
		// Set the speed
		this.owner().setSpeed(length);
	}

	private void reset() {
	}

	/**
	 * Animate the bubble
	 */
	private void animate(double elapsedTime, double scaledTime) {

		float sX;
		float sY;

		if (this.collisionTimer > 0) {
			float frequency = this.collisionWobbleParams[0];
			float amplitude = this.collisionWobbleParams[1] * this.collisionStrength;

			// Apply the collision wobbling
			float tAngle = (float) Math.toRadians(this.angle);
			// sX and sY are the same here, so the collision wobble scales both axes evenly.
			sX = amplitude * FloatMath.sin(frequency * tAngle);
			sY = amplitude * FloatMath.sin(frequency * tAngle);

			// Dampen out the collision wobble
			float elapsed = 1 - (this.collisionTimer / this.collisionDuration);

			// In the second half the strength is multiplied every frame, so the decay compounds.
			// Example: at 75% elapsed the factor is 0.75.
			if (elapsed > 0.5f) {
				this.collisionStrength = (1 - (elapsed - 0.5f))
						* collisionStrength;
			}

			this.collisionTimer -= elapsedTime;

			if (this.collisionTimer < 0) {
				this.collisionStrength = 0;
				this.collisionDuration = 0;
				this.collisionTimer = this.collisionDuration;
				this.angle = 0;
				this.scaleRate = 0.1f;
				this.collidedNode = null;
			}
		} else if (this.popDuration > 0) {
			// Expand the bubble
			sX = 30 * (1 - (this.popTimer / this.popDuration));
			sY = 30 * (1 - (this.popTimer / this.popDuration));
			// Animate for the expand
			this.popTimer -= elapsedTime;
			
			if(this.popTimer <= 0) {
				this.popTimer = 0;
				this.nextState = "pop";
			}
		} else {
			// angle grows by scaledTime and is read as degrees. Example with defaults: x adds
			// |sin(2.25 t)| * 10.25 and y adds |cos(4.75 t)| * 8.75.
			float tAngle = (float) Math.toRadians(this.angle);
			sX = Math.abs(FloatMath.sin(this.wobbleXParams[0] * tAngle))
					* this.wobbleXParams[1];
			sY = Math.abs(FloatMath.cos(this.wobbleYParams[0] * tAngle))
					* this.wobbleYParams[1];
		}

		// Update the wobble with the delta time
		this.angle += scaledTime;

		// Figure out the scale based on the wobble and collision
		PointF scale = new PointF(
				this.originalScale.x + (sX / this.wobbleScale),
				this.originalScale.y + (sY / this.wobbleScale));
		
		// Animate towards the scale
		PointF currentScale = this.owner().scale();
		float dX = currentScale.x + ((scale.x - currentScale.x) * this.scaleRate);
		float dY = currentScale.y + ((scale.y - currentScale.y) * this.scaleRate);
		
		// Slow down the ramp up
		if(this.scaleRate < 0.9f) {
			// Starting at 0.1, the rate reaches 0.9 after about 24 frames (0.1 * 1.1^24 is about
			// 0.98).
			this.scaleRate *= 1.1f;
		}

		// Set the new scale
		this.owner().setScale(new PointF(dX, dY));
	}

	/**
	 * Set the inverted y axis.
	 * 
	 * @param invert
	 *            - Should touch events invert the y-axis.
	 */
	public void setInvertedYAxis(boolean invert) {
		this.invertYAxis = invert;
	}

	/**
	 * Set the inverted x axis.
	 * 
	 * @param invert
	 *            - Should touch events invert the x-axis.
	 */
	public void setInvertedXAxis(boolean invert) {
		this.invertXAxis = invert;
	}

	/**
	 * Sets the original scale of the bubble
	 * 
	 * @param scale
	 *            - The scale to maintain
	 */
	public void setOriginalScale(PointF scale) {
		this.originalScale = scale;
	}

	/**
	 * If the user touches the bubble
	 */
	@Override
	public void touchesBegan(MotionEvent event, View view) {
		// While held, the bubble stops moving in update() and is left out of collisions, and any
		// collision wobble is cancelled.
		this.touchActive = true;
		this.panned = false;
		this.owner().setCollisionEnabled(false);
		this.collisionStrength = 0;
		this.collisionTimer = 0;
		this.collisionDuration = 0;
		this.scaleRate = 0.1f;

		this.panDelta = new PointF(0, 0);
	}

	/**
	 * If the touch input was cancelled.
	 */
	@Override
	public void touchesCancelled(MotionEvent event, View view) {
		this.touchActive = false;
		this.owner().setCollisionEnabled(true);
		this.scaleRate = 0.1f;
	}

	/**
	 * If the user lifted off after dragging the bubble, return to floating
	 */
	@Override
	public void touchesEnded(MotionEvent event, View view) {
		
		// Only a drag produces a throw. A plain touch-and-release keeps the current direction and
		// speed.
		if(this.panned) {
			// Record the touch points
			PointF startTouch = new PointF(event.getX(), event.getY());
			PointF endTouch = new PointF(event.getX(), event.getY());

			// Difference between the touch points
			float x = startTouch.x - endTouch.x;
			float y = startTouch.y - endTouch.y;

			// Apply any inverted axes
			if (this.invertYAxis) {
				y = -y;
			}

			if (this.invertXAxis) {
				x = -x;
			}

			// Use the pan delta we recorded as well in the velocity calculation
			x += this.panDelta.x;
			y += this.panDelta.y;

			// Start and end are read from the same event, so the throw comes from half the last
			// pan delta. Example: delta (20, -10) gives (10, -5).
			PointF velocity = new PointF(x * 0.5f, y * 0.5f); 
			this.move(velocity);
			this.applyVelocity(velocity);
			
			// Forces steer() to pick a fresh turn on the next update after the throw.
			this.turnPending = true;
		}
		
		this.touchActive = false;
		this.owner().setCollisionEnabled(true);
		this.scaleRate = 0.1f;
	}

	/**
	 * Handles the bubble moving while the user is dragging it
	 */
	@Override
	public void touchesMoved(MotionEvent event, View view) {
		// Do nothing as the event is detected and sent to the pan gesture
		// the pan gesture sends a gestureRecognized event below which is handled.
	}

	/**
	 * Handles what happens when a gesture is recognized
	 * 
	 * @param gesture
	 *            - the gesture that has been recognized.
	 */
	@Override
	public void gestureRecognized(GestureRecognizer gesture) {

		// Handle the pan gesture (moving bubble)
		if (gesture instanceof PanGestureRecognizer) {
			this.panned = true;
			PointF delta = ((PanGestureRecognizer) gesture).getDelta();

			// Apply any inverted axes
			if (this.invertYAxis) {
				delta.y = -delta.y;
			}

			if (this.invertXAxis) {
				delta.x = -delta.x;
			}

			// Set as the current delta in case the touch moves really quickly
			this.panDelta = delta;
			this.move(delta);
			this.scaleRate = 0.1f;
		} else if (gesture instanceof TapGestureRecognizer) {
			// Handle the bubble tapped
			if (this.popMethod == PopMethod.EXPAND) {
				// An expand-style tap only plays the edge wobble and stays floating.
				this.edgeCollided = true;
			} else if (this.popMethod == PopMethod.TAP) {
				// transactionActive is false after another bubble's begin broadcast, and every
				// end broadcast resets it.
				if(this.transactionActive) {
					// Get the offer activation going
					Intent intent = new Intent("offerActivationTransactionBegin");
					// The hash code identifies the sending bubble, because every floating bubble's
					// receiver hears this broadcast.
					intent.putExtra("ownerhashcode", this.owner().hashCode());	
					LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
					// State will hold until offer activation is done
					this.nextState = "pop";
				} else {
					this.edgeCollided = true;
				}
			}
		}
	}

	/**
	 * handles moving the bubble directly to a new position
	 * 
	 * @param delta
	 *            - The amount of movement
	 */
	private void move(PointF delta) {
		// Move the bubble by the delta
		PointF position = this.owner().position();
		float dX = position.x + delta.x;
		float dY = position.y + delta.y;
		this.owner().setPosition(new PointF(dX, dY));
	}

	/**
	 * Tells the state not to allow pops anymore, this is called when
	 * an offer activation begins
	 * @param intent The intent to check hashcode on
	 */
	public void offerActivationTransactionBegin(Intent intent) {
		int hashcode = intent.getIntExtra("ownerhashcode", 0);
		// Every bubble but the tapped one, which is popping, blocks further taps.
		if(hashcode != this.owner().hashCode()) {
			this.transactionActive = false;
		}
	}
	
	/**
	 * Tells the state it is now OK to allow button taps again
	 * @param intent
	 */
	public void offerActivationTransactionEnd(Intent intent) {
		// Allow pops again
		this.transactionActive = true;
	}
	
	/**
	 * Dismiss the offer
	 */
	public void dismissOffer(Intent intent) {
		// Dismiss the offer
		this.nextState = "fadeoff";
	}

}
