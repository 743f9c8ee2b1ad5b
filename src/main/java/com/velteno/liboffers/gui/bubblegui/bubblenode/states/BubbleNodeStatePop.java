/*
 * Plays a bubble's pop: on entry it spawns a one-shot emitter node at the bubble's current
 * position, rotation and scale, then broadcasts activateoffer tagged with the owner's hash code.
 * parseProperties must run before enter, because it builds the emitter property maps that
 * createEmitter fills in; without it the map is null. On exit it broadcasts the end of the offer
 * activation transaction.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStatePop extends BubbleNodeStateImpl {

	/** Emitter class to use */
	private String emitterClassName;
	/** Parameters for creating the emitter */
	private HashMap<String, Object> emitterProperties;

	/** The offer of this bubble */
	private Offer offer;

	public BubbleNodeStatePop(SceneNode owner) {
		super(owner);
	}

	/**
	 * Always returns null, so this state never requests a transition of its own.
	 */
	@Override
	public String update(double elapsedTime, double scaledTime) {
		return null;
	}

	@Override
	public void enter() {
		
		this.reset();

		// Create the emitter
		this.createEmitter();

		this.sendActivateBroadcast();
	}

	private void reset() {
		
	}

	@Override
	public void exit() {
		// Each floating state's receiver sets transactionActive back to true on this broadcast
		// whatever hash code it carries, so other bubbles accept taps again only once this state
		// exits.
		this.sendTransactionEndBroadcast();
	}

	@Override
	public void parseProperties(HashMap<String, Object> properties) {

		// Create a default properties set
		this.emitterProperties = new HashMap<String, Object>(2);
		HashMap<String, Object> objectProperties = new HashMap<String, Object>(
				2);

		// Set our emitter properties
		this.emitterClassName = (String) properties.get("emitterClassName");

		// A missing or empty class name fails at parse time rather than later, when the emitter is
		// created on entry.
		if (this.emitterClassName == null
				|| this.emitterClassName.length() == 0) {
			throw new IllegalStateException("Unable to obtain emitter class");
		}

		Object property = properties.get("popSplashImage");

		if (property != null) {
			// A splash image of any other type is ignored, leaving the emitted object with no
			// image key.
			if (property instanceof String) {
				objectProperties.put("image", property);
			}
		}

		objectProperties.put("identifier", "POP");
		objectProperties.put("duration", 0.35f);
		objectProperties.put("speed", 0f);
		float scaleFactor = DeviceUtils.contentScaleFactor(this.owner().getContext());
		// The emitted object's size follows screen density: with a content scale factor of 2, both
		// axes get 200.
		objectProperties.put("scaleX", 100f * scaleFactor);
		objectProperties.put("scaleY", 100f * scaleFactor);
		objectProperties.put("targetAlphaMult", 0f);
		objectProperties.put("scaleFactor", 1.03f);

		if(properties.containsKey("parentview")) {
			objectProperties.put("parentview", (ViewGroup)properties.get("parentview"));
		}
		
		this.emitterProperties.put("objectProperties", objectProperties);
		this.emitterProperties.put("duration", 2.0f);
		this.emitterProperties.put("numberOfObjectsToEmitPerSecond", 1000f);
		// Caps of one active and one total object make the emitter release a single splash object.
		this.emitterProperties.put("maximumNumberOfObjectsActive", 1);
		this.emitterProperties.put("maximumNumberOfObjectsToEmit", 1);
		// The diameter is read from the owner's radius when properties are parsed, so later radius
		// changes are not reflected.
		this.emitterProperties.put("diameter", this.owner().radius() * 2.0f);
		this.emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);
	}

	private void createEmitter() {

		// Set up the correct position using the nodes scale and position
		this.emitterProperties.put("position", this.owner().position());
		this.emitterProperties.put("rotation", this.owner().rotation());
		this.emitterProperties.put("scale", this.owner().scale());

		Scenegraph.getInstance().createNode(this.emitterClassName, true,
				this.emitterProperties, this.owner().getContext());

	}

	/**
	 * Broadcast that the offer should be activated.
	 */
	private void sendActivateBroadcast() {
		Intent intent = new Intent("activateoffer");
		intent.putExtra("ownerhashcode", this.owner().hashCode());
		LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
	}

	/**
	 * Broadcast that the offer activation transaction has ended.
	 */
	private void sendTransactionEndBroadcast() {
		Intent intent = new Intent("offerActivationTransactionEnd");
		intent.putExtra("ownerhashcode", this.owner().hashCode());
		LocalBroadcastManager.getInstance(this.owner().getContext()).sendBroadcast(intent);
	}

	/**
	 * Set the offer of this bubble
	 * @param offer The offer of this bubble
	 */
	public void setOffer(Offer offer) {
		this.offer = offer;
	}

}
