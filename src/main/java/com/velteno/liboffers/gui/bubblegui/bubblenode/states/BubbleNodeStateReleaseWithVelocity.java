/*
 * Releases a bubble at a configured speed: entry sets the owner's speed to releaseSpeed before
 * broadcasting offerreleased with the owner's hash code, and the first update requests the
 * floating state without moving the node.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

	/** The speed the node is released with */
	private float releaseSpeed;
	
	public BubbleNodeStateReleaseWithVelocity(final SceneNode owner) {
		super(owner);
	}
	

	@Override
	public void enter() {
		
		// Set the release speed on the node
		this.owner().setSpeed(this.releaseSpeed);
		
		// Broadcast the message
		Intent intent = new Intent("offerreleased");
		intent.putExtra("ownerhashcode", this.owner().hashCode());
		LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
	}
	
	@Override
	public String update(double elapsedTime, double scaledTime) {		
		return "floating";	
	}
	
	@Override
	public void parseProperties(HashMap<String, Object> properties) {
		// Without this key the field keeps its previous value, 0 until one is parsed; a value that
		// is not a Float throws ClassCastException.
		if(properties.containsKey("releaseSpeed")) {
			this.releaseSpeed = (Float)properties.get("releaseSpeed");
		}
	}
	
}
