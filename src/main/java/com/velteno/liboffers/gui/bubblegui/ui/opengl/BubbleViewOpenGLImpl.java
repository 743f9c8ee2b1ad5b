/*
 * Routes touches on the bubble surface to scene nodes. On ACTION_DOWN the scenegraph is hit-tested
 * to pick the node that owns the touch. While a node is held, the view intercepts the rest of the
 * touch, passes raw actions to the node through TouchEvents and drops it on ACTION_UP or
 * ACTION_CANCEL. The same events feed a GestureDetector, whose scroll and single-tap callbacks
 * reach the held node as pan and tap recognizers. A touch on no node while the background layer is
 * enabled and active broadcasts "dismissoffers" and is consumed.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewDelegate;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

public class BubbleViewOpenGLImpl extends OpenGLView implements GestureDetector.OnGestureListener, BubbleView {

	public BubbleViewOpenGLImpl(Context context, OpenGLViewDelegate delegate) {
		super(context, delegate);

		this.gestureDetector = new GestureDetector(context,this);

	}

	//
	// Private Methods (Intercept/Dispatch handling)
	//

	private boolean shouldInterceptTouch(MotionEvent motionEvent) {

		boolean should = false;

		PointF touchPoint = new PointF(motionEvent.getX(), motionEvent.getY());

		SceneNode hitNode = Scenegraph.getInstance().pointCollision(touchPoint);
		if(hitNode != null) {

			// A held node is kept unless the touch also lies inside it: with A held and B hit, the
			// switch to B happens only when A's own hitTest accepts the point.
			if(null == this.interactedNode) {
				this.interactedNode = hitNode;
			} else if(this.interactedNode != hitNode) {
				if(this.interactedNode.hitTest(touchPoint)) {
					this.interactedNode = hitNode;
				}
			}
			should = true;
		} else if (backgroundLayerEnabled && backgroundLayerActive){
			// Touches on empty space behind the dimmed layer ask listeners to dismiss offers and
			// are still intercepted, so child views do not receive them.
			Intent intent = new Intent("dismissoffers");
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

			should = true;
		}

		return should;
	}

	private void dispatchTouchesBegan(MotionEvent touchEvent) {
		OffersLog.d("BubbleView", "touchesBegan: " + touchEvent.toString());

		if(null != this.interactedNode) {
			if(this.interactedNode instanceof TouchEvents) {
				TouchEvents touchEvents = (TouchEvents)this.interactedNode;
				touchEvents.touchesBegan(touchEvent, this);
			}
		}
	}

	private void dispatchTouchesMoved(MotionEvent touchEvent) {
		OffersLog.d("BubbleView", "touchesMoved: " + touchEvent.toString());

		if(null != this.interactedNode) {
			if(this.interactedNode instanceof TouchEvents) {
				TouchEvents touchEvents = (TouchEvents)this.interactedNode;
				touchEvents.touchesMoved(touchEvent, this);
			}
		}
	}

	private void dispatchTouchesCancelled(MotionEvent touchEvent) {
		OffersLog.d("BubbleView", "touchesCancelled: " + touchEvent.toString());

		if(null != this.interactedNode) {
			if(this.interactedNode instanceof TouchEvents) {
				TouchEvents touchEvents = (TouchEvents)this.interactedNode;
				touchEvents.touchesCancelled(touchEvent, this);
			}
			// Ending or cancelling releases the node, so the next touch must pick one again
			// through the hit test.
			this.interactedNode = null;
		}
	}

	private void dispatchTouchesEnded(MotionEvent touchEvent) {
		OffersLog.d("BubbleView", "touchesEnded: " + touchEvent.toString());

		if(null != this.interactedNode) {
			if(this.interactedNode instanceof TouchEvents) {
				TouchEvents touchEvents = (TouchEvents)this.interactedNode;
				touchEvents.touchesEnded(touchEvent, this);
			}
			this.interactedNode = null;
		}

	}

	//
	// Private Properties
	//

	private SceneNode interactedNode;
	private GestureDetector gestureDetector;

	//
	// Public Methods
	//

	//
	// View method
	//

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector sees every event, held node or not; its return value is ignored and
		// consumption is decided below.
		this.gestureDetector.onTouchEvent(event);

		boolean consumedTouch = false;

		// With no node held, the touch is consumed only while the layer is enabled and active, so
		// touches on the dimmed area don't pass through.
		if(null == this.interactedNode){

			if (backgroundLayerEnabled && backgroundLayerActive){
				consumedTouch = true;
				OffersLog.d("BubbleView", "onTouchEvent - no nodes being interacted with but background active");
			}

		} else {
			consumedTouch = true;

			// getAction keeps the pointer index bits, so secondary-pointer actions match no case
			// and are consumed without dispatch.
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					dispatchTouchesBegan(event);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					dispatchTouchesMoved(event);
					break;
				}
				case MotionEvent.ACTION_UP: {
					dispatchTouchesEnded(event);
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					dispatchTouchesCancelled(event);
					break;
				}
			}
		}

		return consumedTouch;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		boolean intercept = false;

		// Only ACTION_DOWN runs the hit test; later events are intercepted exactly when a node was
		// picked.
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				intercept = shouldInterceptTouch(event);
				break;
			default:
				if(null != this.interactedNode){
					intercept = true;
				}
		}

		return intercept;
	}

	//
	// Gesture Detector Delegate
	//


	@Override
	public boolean onDown(MotionEvent motionEvent) {
		OffersLog.d("BubbleView", "onDown: " + motionEvent.toString());

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		OffersLog.d("BubbleView", "onFling: " + e1.toString() + e2.toString());

		if(null != this.interactedNode){
			if(this.interactedNode instanceof GestureEvents) {
			}
		}

		return true;
	}


	@Override
	public void onLongPress(MotionEvent motionEvent) {
		OffersLog.d("BubbleView", "onLongPress: " + motionEvent.toString());
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		OffersLog.d("BubbleView", "onScroll: " + e1.toString() + e2.toString());

		if(null != this.interactedNode){
			if(this.interactedNode instanceof GestureEvents) {
				GestureEvents gestureEvents = (GestureEvents)this.interactedNode;
				// The pan is built from the first event, the current one and the distance moved
				// since the previous scroll callback.
				gestureEvents.gestureRecognized(new PanGestureRecognizer(e1, e2, distanceX, distanceY));
			}
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
		OffersLog.d("BubbleView", "onShowPress: " + motionEvent.toString());
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {

		OffersLog.d("BubbleView", "onSingleTapUp: " + motionEvent.toString());

		if(null != this.interactedNode){
			if(this.interactedNode instanceof GestureEvents) {
				GestureEvents gestureEvents = (GestureEvents)this.interactedNode;
				// The node is still held here because the detector is fed before ACTION_UP clears
				// it.
				gestureEvents.gestureRecognized(new TapGestureRecognizer(motionEvent));
			}
		}

		return true;
	}
}
