/*
 * Drives the OpenGL bubble overlay by turning offers and badges into nodes of the shared
 * Scenegraph. Each update rebuilds an orthographic projection and advances the scenegraph and the
 * view, and the draw callback then renders with that matrix. Offer release and removal are queued
 * onto the view's GL queue, where a floating-offer count turns the dimmed background layer on at
 * the first offer and off when the count returns to zero. Each of those switches is announced with
 * a local broadcast. Teardown goes through cleanup(), which releases the shared singletons in that
 * queue before the delegate is told.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

	/**
	 * Starts with no floating offers, display index zero and the view's background layer disabled,
	 * which stays so until parseProperties or setBackgroundLayerEnabled turns it on.
	 */
	public BubbleViewControllerOpenGLImpl(Context context, OfferGuiTelemetryHandler telemetryHandler, ViewControllerDelegate delegate) {
		super(context, BubbleViewOpenGLImpl.class);

		this.telemetryHandler = telemetryHandler;
		this.floatingOffers = 0;
		setBackgroundLayerEnabled(false);
		this.displayIndex = 0;
		this.delegate = delegate;

		broadcastReceiver = new BubbleViewControllerBroadcastReceiver(this, context);

	}

	private OfferGuiTelemetryHandler telemetryHandler;
	/**
	 * Offers released and not yet removed, changed only by the runnables queued in offerReleased
	 * and offerRemoved.
	 */
	private int floatingOffers;
	private int displayIndex;
	private BubbleViewControllerBroadcastReceiver broadcastReceiver;

	public void initialise(HashMap<String, Object> properties) {
		parseProperties(properties);
	}

	/**
	 * Clean up this view controller,
	 * but make sure that we call the delegate as soon as things are done
	 */
	@Override
	public void cleanup() {
		OffersLog.d("OffersBubbleViewController", "cleanup");

		// The release work runs in the GL queue, and the delegate is posted only after it returns,
		// so completion is reported after the singletons and view are released.
		getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {

				doCleanupOnGLThread();

				BubbleViewControllerOpenGLImpl.this.post(new Runnable(){
					@Override
					public void run() {
						BubbleViewControllerOpenGLImpl.this.delegate.onViewControllerCleanupComplete();
					}
				});

			}
		});
	}

	/**
	 * Release the managers and the scenegraph,
	 * then clean up the view
	 */
	protected void doCleanupOnGLThread() {
		OffersLog.d("OffersBubbleViewController", "doCleanupOnGLThread");

		OpenGLView openGLView = getOpenGLView();
		// The singletons are released with the view's context bound, so any GL calls they make use
		// it; the view cleanup and the controller's own cleanup follow the unbind.
		openGLView.bindContext();

		ThemeManager.releaseInstance();
		Scenegraph.releaseInstance();
		TextureManager.releaseInstance();
		ShaderProgramManager.releaseInstance();

		openGLView.unbindContext();
		openGLView.cleanup();
		super.doCleanup();
	}

	@Override
	public int numberOfBubblesActive() {
		// Bubbles still queued for creation or addition count as active, so 2 shown plus 1 pending
		// gives 3.
		int count = Scenegraph.getInstance().numberOfNodesInSceneOfType(BubbleNodeOpenGLImpl.class) +
				Scenegraph.getInstance().numberOfNodesToBeCreatedOfType(BubbleNodeOpenGLImpl.class) +
				Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType(BubbleNodeOpenGLImpl.class);

		return count;
	}

	@Override
	public boolean backgroundLayerEnabled() {
		// The view's flag is the one its tint and touches read.
		return getOpenGLView().isBackgroundLayerEnabled();
	}

	@Override
	public void offerReleased(Intent offerInfo) {
		OffersLog.d("OffersBubbleViewController", "offerReleased");

		// Queued so the floating count and background state change only inside the view's GL
		// queue.
		getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				incrementFloatingOffers();

			}
		});

	}

	@Override
	public void offerRemoved(Intent offerInfo) {
		OffersLog.d("OffersBubbleViewController", "offerRemoved");
		getOpenGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				decrementFloatingOffers();
			}
		});
	}

	@Override
	public void removeBadgeNotification() {

		OffersLog.d("OffersBubbleViewController", "removeBadgeNotification");

		// Only badges already in the scene get the shutdown message; a badge still pending
		// creation is not counted.
		if(0 != Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class)) {

			HashMap<String, Object> properties = new HashMap<String, Object>(1);
			properties.put("identifier", "shutdown");

			Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeOpenGLImpl.class, properties);
		}

	}
	@Override
	public void updateBadgeNotification(HashMap<String, Object> properties) {
		OffersLog.d("OffersBubbleViewController", "updateBadgeNotification");
		// Changes the caller's map so the badge node receives this controller as its parent view.
		properties.put("parentview", this);

		Scenegraph.getInstance().createNode(BadgeNodeOpenGLImpl.class.getName(), true, properties, getContext());
	}
	@Override
	public void updateBubbleViewForOffer(Offer offerData, HashMap<String, Object> parameters) {
		OffersLog.d("OffersBubbleViewController", "updateBubbleViewForOffer");
		String identifier;
		parameters.put("offerData", offerData);

		// Read before the increment, so the first offer gets 0 and telemetry records the same
		// index the bubble node received.
		Integer index = this.displayIndex;
		parameters.put("index", index);

		parameters.put("emitterClassName", EmitterNodeOpenGLImpl.class.getName());

		identifier = BubbleNodeOpenGLImpl.class.getName();

		Scenegraph.getInstance().createNode(identifier, false, parameters, getContext());

		this.telemetryHandler.offerWasDisplayedWithIndex(offerData, index);
		this.displayIndex++;

	}

	@Override
	public void parseProperties(HashMap<String, Object> properties) {

		// A missing key leaves the layer as it is, and the setter runs only when the value differs
		// from the view's flag.
		Boolean enabled = (Boolean) properties.get("backgroundLayerEnabled");
		if(null == enabled)
			return;

		if(enabled != backgroundLayerEnabled())
			setBackgroundLayerEnabled(enabled);
	}

	@Override
	public void setBackgroundLayerEnabled(boolean enabled) {
		getOpenGLView().setBackgroundLayerEnabled(enabled);
	}

	//
	// Private methods
	//

	private void incrementFloatingOffers() {
		OffersLog.d("OffersBubbleViewController", "doOfferReleasedOnGLThread");

		// Only the step from zero to one changes anything: 0 to 1 activates the layer, while 1 to
		// 2 finds it active already.
		this.floatingOffers++;

		OffersLog.d("OffersBubbleViewController", "Number of offers floating =  " + this.floatingOffers);

		if (this.floatingOffers > 0 && !getOpenGLView().isBackgroundLayerActive()) {
			// The half-transparent black tint needs the layer enabled, but the active flag and
			// broadcast happen either way.
			if(getOpenGLView().isBackgroundLayerEnabled())
			{
				getOpenGLView().setTargetBackgroundColour(Color.argb(128, 0, 0, 0));
			}
			getOpenGLView().setBackgroundLayerActive(true);

			Intent intent = new Intent("offerBackgroundLayerActive");
			intent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	}
	private void decrementFloatingOffers() {
		OffersLog.d("OffersBubbleViewController", "doOfferRemovedOnGLThread");

		this.floatingOffers--;

		OffersLog.d("OffersBubbleViewController", "Number of offers floating =  " + this.floatingOffers);

		// Acts only when the count lands exactly on zero, fading an enabled layer to transparent
		// and broadcasting active=false.
		if (this.floatingOffers == 0 && getOpenGLView().isBackgroundLayerActive()) {
			if(getOpenGLView().isBackgroundLayerEnabled())
			{
				getOpenGLView().setTargetBackgroundColour(Color.TRANSPARENT);
			}
			getOpenGLView().setBackgroundLayerActive(false);

			Intent intent = new Intent("offerBackgroundLayerActive");
			intent.putExtra("active", getOpenGLView().isBackgroundLayerActive());
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		}
	}

	//
	// Render method
	//

	private float[] projectionMatrix = new float[16];

	@Override
	public void update() {

		double timeSinceLastUpdate = timeSinceLastUpdate();
		// Measures elapsed time in units of 0.0333333333, so 0.05 gives a step of 1.5.
		double timeStep = timeSinceLastUpdate / 0.0333333333;

		OpenGLView openGLView = getOpenGLView();
		Rect bounds = openGLView.getBounds();

		// X runs from 0 to the view width and y from 0 to its height, upward; openGLViewDrawInRect
		// draws with this matrix.
		Matrix.orthoM(projectionMatrix, 0,
				0, bounds.width(), 0, bounds.height(),
				-1, 1);

		openGLView.bindContext();
		// A throwable from the scenegraph is logged and swallowed so the view update and the
		// unbind still run.
		try {
			Scenegraph.getInstance().update(timeSinceLastUpdate, timeStep);
		} catch (Throwable e)
		{
			OffersLog.e("BubbleViewControllerViewImpl", "Failed to update scenegraph");
			e.printStackTrace();
		}
		openGLView.updateWithTimestep(timeSinceLastUpdate, timeStep);
		openGLView.unbindContext();

	}

	// Delegate method

	@Override
	public void openGLViewDrawInRect(OpenGLView view, Rect rect) {
		// Clears, then draws the scenegraph with the projection built in the latest update.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		Scenegraph.getInstance().drawWithProjectionMatrix(projectionMatrix);
	}

	private ViewControllerDelegate delegate;

}
