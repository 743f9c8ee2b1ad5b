package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

/**
 * Base state with no behaviour. update() returns null, which keeps the current state, and every
 * hook is a no-op for subclasses to override.
 */
public class BubbleNodeStateImpl implements State {

	/** The node that owns this state */
	private SceneNode node;

	/**
	 * Sets the node that owns this state
	 * 
	 * @param node
	 *            - The node that owns this state
	 */
	protected BubbleNodeStateImpl(SceneNode node) {
		this.node = node;
	}

	/**
	 * Returns the node that owns this state
	 * 
	 * @return SceneNode the node that owns this state
	 */
	protected SceneNode owner() {
		return this.node;
	}

	@Override
	public void enter() {}

	@Override
	public void exit() {
		
	}

	@Override
	public void parseProperties(HashMap<String, Object> properties) {
	}

	@Override
	public String update(double elapsedTime, double scaledTime) {
		return null;
	}

}
