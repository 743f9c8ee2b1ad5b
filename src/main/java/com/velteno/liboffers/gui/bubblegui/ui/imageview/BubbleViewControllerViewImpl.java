/*
 * Hosts the offer bubbles in an image-view based controller. Each offer passed to
 * updateBubbleViewForOffer becomes a bubble node in the shared Scenegraph. A touch down is
 * hit-tested against the scene, and the node it hits becomes touchedNode. That node receives raw
 * touch callbacks, plus pan and tap gestures from a GestureDetector, until the touch ends or is
 * cancelled. Offer broadcasts arriving through the receiver keep a count of released offers; the
 * count switches a dimming background on and off, and the per-frame update fades it toward its
 * target color.
 */
package com.velteno.liboffers.gui.bubblegui.ui.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.badgenode.imageview.BadgeNodeImageViewImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.imageview.BubbleNodeImageViewImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.imageview.ImageViewControllerImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.imageview.EmitterNodeImageViewImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Image view based parent view controller for the offer bubbles. It routes touches and
 * gestures to the scenegraph nodes and fades the background layer in and out.
 */
public class BubbleViewControllerViewImpl extends ImageViewControllerImpl
        implements GestureDetector.OnGestureListener, BubbleViewController {

    /**
     * True from the first released offer until the count drops back to zero. It is tracked even
     * when the background layer is disabled, so the "offerBackgroundLayerActive" broadcast still
     * fires.
     */
    private boolean backgroundLayerActive;

    private Context hostContext;
    private GestureDetector gestureDetector;

    // The GUI needs to know how many offers are on screen at a time...
    private int offerCount;
    /**
     * Setting for the dim layer. When it is false, targetColor is left unchanged and update skips
     * the fade.
     */
    private boolean showBackgroundLayer;

    /**
     * Both colors are packed ARGB ints, where 0 is fully transparent; update moves currentColor
     * toward targetColor.
     */
    private int targetColor = 0;
    private int currentColor = 0;
    private boolean colorChanging;

    /**
     * Node that owns the current touch sequence. It is set by the hit test on a down event and
     * cleared on up or cancel.
     */
    private SceneNode touchedNode;
    private BubbleViewControllerBroadcastReceiver broadcastReceiver;

    private ViewControllerDelegate delegate;
    OfferGuiTelemetryHandler telemetryHandler;

    /**
     * Count of bubbles created by this controller. Each new node and the telemetry call get it as
     * the bubble's index.
     */
    private int bubbleIndex;


    /*
     *=====================================================================
     * constructors
     *=====================================================================
     */
    public BubbleViewControllerViewImpl(Context context, OfferGuiTelemetryHandler telemetryHandler, ViewControllerDelegate delegate) {
        super(context);

        // Field initializers run before this body, so this paints the initial currentColor of 0,
        // which is transparent.
        applyBackgroundColor();
        colorChanging = false;
        showBackgroundLayer = true;

        hostContext = context;
        this.telemetryHandler = telemetryHandler;
        gestureDetector = new GestureDetector(hostContext, this);
        bubbleIndex = 0;
        // The receiver registers itself for offer broadcasts at once, so offerReleased and
        // offerRemoved can be called from this point on.
        broadcastReceiver = new BubbleViewControllerBroadcastReceiver(this, context);

        this.delegate = delegate;
    }




    /*
     *=====================================================================
     * accessors
     *=====================================================================
     */

    @Override
    public void setBackgroundLayerEnabled(boolean enabled) {
        showBackgroundLayer = enabled;
    }

    @Override
    public boolean backgroundLayerEnabled() {
        return showBackgroundLayer;
    }


    /*
     *=====================================================================
     * public methods
     *=====================================================================
     */

    @Override
    public void cleanup() {
        super.cleanup();
        // Releases the shared Scenegraph singleton before the child views are removed.
        Scenegraph.releaseInstance();

        removeAllViews();

        // post to the view's message queue so the delegate is told after pending view work
        post(new Runnable() {
            @Override
            public void run() {
                delegate.onViewControllerCleanupComplete();
            }
        });
    }

    @Override
    public int numberOfBubblesActive() {
        Scenegraph sg = Scenegraph.getInstance();

        // Counts bubbles in all three stages the Scenegraph tracks: in the scene, still to be
        // created, and created but not yet added. For example, 2 shown plus 1 queued gives 3.
        Integer result = 0;
        Class nodeClass = BubbleNodeImageViewImpl.class;

        result = sg.numberOfNodesInSceneOfType(nodeClass);
        result += sg.numberOfNodesToBeCreatedOfType(nodeClass);
        result += sg.numberOfNodesToBeAddedToSceneOfType(nodeClass);

        return result;
    }

    @Override
    public void offerReleased(Intent intent) {
        // Only the change from no offers to one turns the layer on and sends the broadcast;
        // further releases just raise the count.
        offerCount++;
        if (offerCount > 0 && !backgroundLayerActive) {
            if (showBackgroundLayer) {
                // Half-transparent black (alpha 128). update fades toward it over several frames.
                targetColor = Color.argb(128, 0, 0, 0);
            }
            backgroundLayerActive = true;
            Intent displayIntent = new Intent("offerBackgroundLayerActive");
            displayIntent.putExtra("active", backgroundLayerActive);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(displayIntent);
        }
    }

    @Override
    public void offerRemoved(Intent intent) {
        // The layer turns off, and the broadcast fires, only when the count returns exactly to
        // zero.
        offerCount--;
        if (offerCount == 0 && backgroundLayerActive) {
            if (showBackgroundLayer) {
                targetColor = 0;
            }
            backgroundLayerActive = false;
            Intent displayIntent = new Intent("offerBackgroundLayerActive");
            displayIntent.putExtra("active", backgroundLayerActive);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(displayIntent);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The superclass layout runs only below API level 11; on newer devices it is skipped.
        if (!DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11)) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /*
     *=====================================================================
     * GestureDetector.OnGestureListener interface
     *=====================================================================
     */
    @Override
    public boolean onDown(MotionEvent e) {
        OffersLog.d("OffersBubbleViewController", "onDown: " + e.toString());
        // Returning true from onDown lets the detector go on to report scrolls and taps for this
        // touch sequence.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        OffersLog.d("OffersBubbleViewController", "onFling: " + e1.toString() + e2.toString());

        if (touchedNode != null && touchedNode instanceof GestureEvents) {
            // not supported yet
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        OffersLog.d("OffersBubbleViewController", "onLongPress: " + e.toString());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        OffersLog.d("OffersBubbleViewController", "onScroll: " + e1.toString() + e2.toString());

        if (touchedNode != null && touchedNode instanceof GestureEvents) {
            // Each scroll step is turned into a pan for the touched node, built from the two
            // events and the detector's distances.
            GestureRecognizer recognizer = new PanGestureRecognizer(e1, e2, distanceX, distanceY);
            ((GestureEvents)touchedNode).gestureRecognized(recognizer);
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        OffersLog.d("OffersBubbleViewController", "onShowPress: " + e.toString());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        OffersLog.d("OffersBubbleViewController", "onSingleTapUp: " + e.toString());

        if (touchedNode != null && touchedNode instanceof GestureEvents) {
            // onTouchEvent feeds the detector before it dispatches the up event, so the tap
            // reaches the node before touchesEnded clears touchedNode.
            GestureRecognizer recognizer = new TapGestureRecognizer(e);
            ((GestureEvents)touchedNode).gestureRecognized(recognizer);
        }

        return true;
    }




    /*
     *=====================================================================
     * android.view.View.onInterceptTouchEvent
     *=====================================================================
     */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // getAction is not masked, so the down events of extra fingers fall to the default branch
        // instead of starting a new hit test.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch is claimed when it hits a node or dismisses the offers.
                result = shouldInterceptTouch(ev);
            break;
            default:
                if (touchedNode != null) {
                    // keep intercepting while a node is handling the touch
                    result = true;
                }
            break;
        }

        return result;
    }




    /*
     *=====================================================================
     * android.view.View.onTouchEvent
     *=====================================================================
     */

    /**
     * Feeds the gesture detector and dispatches touch events (began, ended, moved, cancelled)
     * to the currently touched scenegraph node, if any.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, even when no node is touched, so gesture callbacks
        // for an up event arrive while touchedNode is still set.
        gestureDetector.onTouchEvent(event);

        boolean result = false;
        if (touchedNode != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dispatchTouchBegan(event);
                break;
                case MotionEvent.ACTION_UP:
                    dispatchTouchEnded(event);
                break;
                case MotionEvent.ACTION_MOVE:
                    dispatchTouchMoved(event);
                break;
                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchCancelled(event);
                break;
            }
            // The event is consumed only while a node is touched; otherwise false goes back to the
            // view system.
            result = true;
        }

        return result;
    }


    @Override
    public void updateBadgeNotification(HashMap<String, Object> params) {
        // The caller's map is changed in place and passed to the new badge node, which finds this
        // view under "parentview".
        params.put("parentview", this);

        // let's create the badge node...
        Scenegraph.getInstance().createNode(
                BadgeNodeImageViewImpl.class.getName(),
                false,
                params,
                this.getContext());
    }


    @Override
    public void removeBadgeNotification() {
        Scenegraph sg = Scenegraph.getInstance();
        // The shutdown message goes out only when a badge is already in the scene; a badge still
        // queued for creation is not counted.
        Boolean badgeIsPresent = sg.numberOfNodesInSceneOfType(BadgeNodeImageViewImpl.class) != 0;
        if (badgeIsPresent) {
            HashMap<String, Object> params = new HashMap<String, Object>(1);
            params.put("identifier", "shutdown");

            sg.sendMessageToNodesOfType(BadgeNodeImageViewImpl.class, params);
        }
    }


    /**
     * Updates the bubble view for a given offer.
     *
     * @param offer
     * @param params
     */
    @Override
    public void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> params) {
        // params is filled in place with the offer, this view, the bubble index and the emitter
        // class name.
        params.put("offerData", offer);
        params.put("parentview", this);

        Integer index = bubbleIndex;
        params.put("index", index);

        params.put("emitterClassName", EmitterNodeImageViewImpl.class.getName());

        // let's create the bubble node...
        Scenegraph.getInstance().createNode(
                BubbleNodeImageViewImpl.class.getName(),
                false,
                params,
                hostContext);

        // Telemetry gets the same index the node received. bubbleIndex is raised afterwards, so
        // the first offer gets index 0.
        telemetryHandler.offerWasDisplayedWithIndex(offer, index);

        ++bubbleIndex;
    }


    @Override
    public void parseProperties(HashMap<String, Object> settings) {
        // If the key is missing, the current setting is kept.
        Boolean boolValue = (Boolean)settings.get("backgroundLayerEnabled");
        if (boolValue != null) {
            if (boolValue != showBackgroundLayer) {
                showBackgroundLayer = boolValue;
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // sanity check so we ensure the content view layer is not displaying something it shouldn't
        if (visibility == View.GONE) {
            // Both colors jump to transparent at once, with no fade, so the view is undimmed when
            // it is shown again.
            currentColor = targetColor = 0;
            applyBackgroundColor();
        }
    }

    @Override
    protected void update(double accumulatedTime, double frameDelta) {
        // With the layer disabled, the color stays where it was and no fade is computed.
        if (showBackgroundLayer) {
            colorChanging = updateBackgroundColor(accumulatedTime, frameDelta);
            if (colorChanging) {
                applyBackgroundColor();
            }
        }
    }

    /*
     *=====================================================================
     * private methods
     *=====================================================================
     */

    /**
     * Moves the current background color a step towards the target color.
     *
     * @param accumulatedTime
     * @param frameDelta
     * @return true while the color is still changing.
     */
    private boolean updateBackgroundColor(double accumulatedTime, double frameDelta) {
        boolean colorChanging = false;

        // Each channel of both colors is scaled from 0–255 into 0–1 before the differences are
        // taken.
        float ratR = Color.red(targetColor);
        ratR /= 255.0f;

        float ratG = Color.green(targetColor);
        ratG /= 255.0f;

        float ratB = Color.blue(targetColor);
        ratB /= 255.0f;

        float ratA = Color.alpha(targetColor);
        ratA /= 255.0f;

        float ratCurR = Color.red(currentColor);
        ratCurR /= 255.0f;

        float ratCurG = Color.green(currentColor);
        ratCurG /= 255.0f;

        float ratCurB = Color.blue(currentColor);
        ratCurB /= 255.0f;

        float ratCurA = Color.alpha(currentColor);
        ratCurA /= 255.0f;


        // The 0.001 threshold is smaller than one 8-bit step (1/255, about 0.0039), so the fade
        // goes on until every channel matches exactly.
        float rDelta = ratR - ratCurR;
        float gDelta = ratG - ratCurG;
        float bDelta = ratB - ratCurB;
        float aDelta = ratA - ratCurA;


        // if this is still higher than our threshold, we're still changing color
        if (Math.abs(aDelta) > 0.001f || Math.abs(rDelta) > 0.001f || Math.abs(gDelta) > 0.001f || Math.abs(bDelta) > 0.001f) {
            // Each update covers frameDelta * 0.2 of the gap. Fading from transparent toward alpha
            // 128 with frameDelta 1 moves it 25.6, which the rising alpha rounds up to 26.
            float progress = (float)frameDelta * 0.2f;
            ratCurR += rDelta * progress;
            ratCurG += gDelta * progress;
            ratCurB += bDelta * progress;
            ratCurA += aDelta * progress;

            // Falling channels are truncated toward zero, so they also drop by at least one step
            // per update. For example, alpha 1 heading for 0 becomes 0.8 and is stored as 0.
            float newColR = ratCurR * 255.0f;
            float newColG = ratCurG * 255.0f;
            float newColB = ratCurB * 255.0f;
            float newColA = ratCurA * 255.0f;

            // Casting to int truncates, so each channel moves by whole steps only. A rising channel
            // rounds up, so even a small step moves it and the color reaches the target.
            currentColor = Color.argb((int)(aDelta > 0 ? Math.ceil(newColA) : newColA),
                                      (int)(rDelta > 0 ? Math.ceil(newColR) : newColR),
                                      (int)(gDelta > 0 ? Math.ceil(newColG) : newColG),
                                      (int)(bDelta > 0 ? Math.ceil(newColB) : newColB));

            colorChanging = true;
        }

        return colorChanging;
    }


    /**
     * Function which determines whether to intercept a touch event.
     *
     * @param event the event to check.
     * @return true if we want to intercept the event, false if not.
     */
    private boolean shouldInterceptTouch(MotionEvent event) {
        Scenegraph sg = Scenegraph.getInstance();
        PointF pointToCheck = new PointF(event.getX(), event.getY());
        // Finds the scene node under the touch point, if there is one.
        SceneNode transitionNode = sg.pointCollision(pointToCheck);

        boolean result = true;
        if (transitionNode != null) {
            // remember the hit node, or switch to it if the current node is hit too
            if (touchedNode == null) {
                touchedNode = transitionNode;
            }
            else if (touchedNode != transitionNode && touchedNode.hitTest(pointToCheck)) {
                touchedNode = transitionNode;
            }
        }
        else if (showBackgroundLayer && backgroundLayerActive) {
            // nothing was hit while the background layer is shown, so dismiss the offers.
            Intent intent = new Intent("dismissoffers");
            // The touch is still claimed here, so the dismissing tap does not reach views
            // underneath.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        else {
            // Nothing was hit and the dim layer is not active, so the touch passes through.
            result = false;
        }

        return result;
    }

    private void dispatchTouchBegan(MotionEvent ev) {
        OffersLog.d("OffersBubbleViewController", "touchesBegan: " + ev.toString());
        // Nodes that do not implement TouchEvents still get gestures, but no raw touch callbacks.
        if (touchedNode != null && touchedNode instanceof TouchEvents) {
            ((TouchEvents)touchedNode).touchesBegan(ev, this);
        }
    }

    private void dispatchTouchMoved(MotionEvent ev) {
        OffersLog.d("OffersBubbleViewController", "touchesMoved: " + ev.toString());
        if (touchedNode != null && touchedNode instanceof TouchEvents) {
            ((TouchEvents)touchedNode).touchesMoved(ev, this);
        }
    }

    private void dispatchTouchCancelled(MotionEvent ev) {
        OffersLog.d("OffersBubbleViewController", "touchesCancelled: " + ev.toString());
        if (touchedNode != null) {
            if (touchedNode instanceof TouchEvents) {
                ((TouchEvents)touchedNode).touchesCancelled(ev, this);
            }
            // Clearing the node ends the sequence, so onInterceptTouchEvent stops claiming events
            // until the next hit.
            touchedNode = null;
        }
    }

    private void dispatchTouchEnded(MotionEvent ev) {
        OffersLog.d("OffersBubbleViewController", "touchesEnded: " + ev.toString());
        if (touchedNode != null) {
            if (touchedNode instanceof TouchEvents) {
                ((TouchEvents)touchedNode).touchesEnded(ev, this);
            }
            // As with cancel, the node is told about the end first and then loses the touch.
            touchedNode = null;
        }
    }

    private void applyBackgroundColor() {
        setBackgroundColor(currentColor);
    }

}
