/*
 * Glides the owning bubble toward targetPos and reports how the glide ends. Each update moves the
 * bubble a deltaT-scaled fraction of the remaining distance, snaps it to the target once a step
 * falls under 0.005, and then returns "corner". A pan moves the bubble directly and stops the
 * glide. A touch end after a pan sets released, and a tap sets tapped; on either, update
 * broadcasts "shownextoffer" and returns "release" or "releasewithvelocity". enter resets the
 * flags and broadcasts "showbadgenotification" with the owner's hash code and the offer id.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl
    implements TouchEvents, GestureEvents {


    /*
     *=====================================================================
     * private fields
     *=====================================================================
     */
    private String result;
    /**
     * Destination of the glide. update reads it whenever no pan has happened, so setTargetPos must
     * run before the first update.
     */
    private PointF targetPos;
    /**
     * Set by the first pan and not cleared by enter. Once it is true, update no longer glides
     * toward targetPos.
     */
    private boolean panned;
    private boolean tapped;
    private boolean released;
    private String offerId;

    private boolean invertedXAxis;
    private boolean invertedYAxis = false;

    /**
     * Most recent pan delta after axis inversion. It is assigned whenever panned becomes true, so
     * touchesEnded can read it safely.
     */
    private PointF lastDelta;


    /*
     *=====================================================================
     * constructors
     *=====================================================================
     */

    public BubbleNodeStateTransitionToCorner(SceneNode ownerNode) {
        super(ownerNode);
    }




    /*
     *=====================================================================
     * public methods
     *=====================================================================
     */

    @Override
    public void enter() {
        released = false;
        tapped = false;
        result = null;

        // The offer id comes from the field, so setOfferId should be called before enter for the
        // id to be sent.
        Intent intent = new Intent("showbadgenotification");
        intent.putExtra("ownerhashcode", owner().hashCode());
        intent.putExtra("offerid", offerId);
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        // Only a touch end that follows a pan counts as a release; a plain touch end changes
        // nothing.
        if (panned) {
            // got to handle the last update to position...
            PointF panStartPoint = new PointF(event.getX(), event.getY());
            PointF panEndPoint = new PointF(event.getX(), event.getY());
            float dx = (panStartPoint.x - panEndPoint.x);
            float dy = (panStartPoint.y - panEndPoint.y);

            if (invertedYAxis)
                dy = -dy;

            if (invertedXAxis)
                dx = -dx;

            dx += lastDelta.x;
            dy += lastDelta.y;

            // The final step is the mean of the event offset and lastDelta. For example, an offset
            // of (0, 0) with lastDelta (10, -4) gives (5, -2), which is used both as the move and
            // as the throw velocity.
            dx *= 0.5f;
            dy *= 0.5f;

            PointF delta = new PointF(dx, dy);
            moveBy(delta);
            applyVelocity(delta);
            // Picked up by the next update, which then returns "release".
            released = true;
        }
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
    }

    @Override
    public void gestureRecognized(GestureRecognizer recognizer) {
        if (recognizer instanceof TapGestureRecognizer) {
            // A tap only sets a flag; update does the broadcast and picks the result.
            tapped = true;
        }
        else if (recognizer instanceof PanGestureRecognizer) {
            panned = true;
            PanGestureRecognizer pgr = (PanGestureRecognizer)recognizer;
            PointF delta = pgr.getDelta();
            if (invertedYAxis)
                delta.y = -delta.y;

            if (invertedXAxis)
                delta.x = -delta.x;
            lastDelta = delta;
            moveBy(delta);
        }
    }

    @Override
    public String update(double accumulatedTime, double deltaT) {
        if (!panned) {
            PointF pos = owner().position();

            // The step is a fraction of the remaining gap. With deltaT 1 the fraction is 0.1, so x
            // goes 0, 10, 19, 27.1 toward a target of 100, and it snaps once less than about 0.05
            // of the gap is left.
            float progressBuffer = (float) deltaT * 0.1f;
            float newX = pos.x + (targetPos.x - pos.x) * progressBuffer;
            float newY = pos.y + (targetPos.y - pos.y) * progressBuffer;

            // check if we've reached the target position
            if ((Math.abs(newX - pos.x) < 0.005f) &&
                (Math.abs(newY - pos.y) < 0.005f)) {
                owner().setPosition(targetPos);
                result = "corner";
            } else {
                owner().setPosition(new PointF(newX, newY));
            }
        }

        // Release takes precedence over tap, and both override "corner". The flags are reset only
        // in enter, so every later update repeats the broadcast while they stay set.
        if (released) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
            result = "release";
        }
        else if (tapped) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);
            result = "releasewithvelocity";
        }

        // Null means stay in this state. result is reset only in enter, so "corner" keeps being
        // returned once it has been reached.
        return result;
    }

    public void setInvertedXAxis(boolean invertedXAxis) {
        this.invertedXAxis = invertedXAxis;
    }

    public void setInvertedYAxis(boolean invertedYAxis) {
        this.invertedYAxis = invertedYAxis;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setTargetPos(PointF targetPos) {
        this.targetPos = targetPos;
    }




    /*
     *=====================================================================
     * private methods
     *=====================================================================
     */

    private void moveBy(PointF delta) {
        float xPos = owner().position().x + delta.x;
        float yPos = owner().position().y + delta.y;
        owner().setPosition(new PointF(xPos, yPos));
    }


    private void applyVelocity(PointF velocity) {
        owner().setDirection(velocity);

        // speed scales with the length of the velocity vector, capped at 1000
        float newSpeed = FloatMath.sqrt(velocity.x * velocity.x + velocity.y * velocity.y) * 30.0f;
        // For example, a delta of (3, 4) has length 5 and gives speed 150, while (30, 40) would
        // give 1500 and is capped at 1000.
        owner().setSpeed(Math.min(newSpeed, 1000.0f));
    }

}
