package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

/**
 * Simulates a bubble getting swiped off to the right of the screen.
 * The bubble drifts to the right until it moves off-screen, at which
 * point the state reports "close".
 */
public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {


	/*
	 *=====================================================================
	 * constructors
	 *=====================================================================
	 */

	public BubbleNodeStateSwipeOffRight(SceneNode ownerNode) {
		super(ownerNode);
	}




	/*
	 *=====================================================================
	 * public methods
	 *=====================================================================
	 */

	@Override
	public void enter() {
		// Direction is fixed at +x, so only x advances unless velocity() reports a y component.
		owner().setDirection(new PointF(1.0f, 0.0f));
		owner().setSpeed(600.0f);
		prepareSwipe();
	}

    @Override
	public String update(double accumulatedTime, double deltaT) {
		String newState = null;
		RectF deviceBounds = DeviceUtils.screenbounds(owner().getContext());
		PointF currentPos = owner().position();
        PointF vel = owner().velocity();
        // This uses accumulatedTime, not deltaT. For example, a velocity x of 600 with
        // accumulatedTime 0.016 moves the bubble about 9.6 in one update.
        float newX = currentPos.x + vel.x * (float)accumulatedTime;
        float newY = currentPos.y + vel.y * (float)accumulatedTime;
        float radius = owner().radius();

		// check if we've exceed the devices' right side :-)
		if (newX + radius > deviceBounds.right + radius * 2) {
            // The test reduces to newX > right + radius. With right 480 and radius 40, the state
            // closes once newX passes 520, and on that update the position is left where it was.
            newState = "close";
        }
		else {
			owner().setPosition(new PointF(newX, newY));
		}

		return newState;
	}




	/*
	 *=====================================================================
	 * private methods
	 *=====================================================================
	 */

	private void prepareSwipe() {
	}

}
