/*
 * Lets go of a bubble: on entry it broadcasts offerreleased with the owner's hash code, and its
 * first update moves the node one step along its velocity, scaled by elapsed time, then asks for
 * the floating state. For example, velocity (100, 0) with 0.016 s elapsed moves it 1.6 to the
 * right.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateRelease extends BubbleNodeStateImpl {

	public BubbleNodeStateRelease(final SceneNode owner) {
		super(owner);
	}
	

	@Override
	public void enter() {
		// Broadcast the message
		Intent intent = new Intent("offerreleased");
		intent.putExtra("ownerhashcode", this.owner().hashCode());
		LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
	}
	
	@Override
	public String update(double elapsedTime, double scaledTime) {
		// Move the node to the new position
		PointF position = this.owner().position();
		PointF velocity = this.owner().velocity();
		
		float x = position.x + (velocity.x * (float)elapsedTime);
		float y = position.y + (velocity.y * (float)elapsedTime);
		this.owner().setPosition(new PointF(x, y));
		
		return "floating";	
	}
}
