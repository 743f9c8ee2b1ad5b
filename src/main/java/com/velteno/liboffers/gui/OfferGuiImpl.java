/*
 * Shows offers as animated bubbles drawn over an activity and decides when each offer is released.
 * initialise stores the config, session and telemetry handler, activates the theme, and builds the
 * bubble parameters from built-in defaults overlaid by the theme's bubble.xml.
 * startDrawingOverActivity creates or re-shows the bubble view controller and registers a local
 * broadcast receiver. About 100 ms later it runs determineOffersToShow, which schedules automatic
 * or corner releases. Broadcasts for show-next, activate, close and badge actions re-enter the
 * release logic, some after a Handler delay. Every release is appended to releasedOffers, which
 * later releases read for spacing and for the ids already shown, and deactivation ends in
 * onViewControllerCleanupComplete, which notifies the stored listener.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.imageview.BubbleViewControllerViewImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OfferGuiImpl implements ViewControllerDelegate, OfferGui {

    /**
     * Null until startDrawingOverActivity creates it, and set back to null when cleanup removes
     * its view from a parent, so the next start builds a fresh controller.
     */
    private BubbleViewController bubbleViewController;
    private Context context;
    private OfferGuiSession session;
    private OfferGuiTelemetryHandler telemetryHandler;

    private static final String LOG_TAG = "OffersGUI";
    /**
     * Anchor corner passed with every release and badge; initialise sets bottom-left, and
     * startDrawingOverActivity or a state restore overwrites it.
     */
    private OfferSession.OffersCorner corner;
    /**
     * Set when a corner-tap offer is released so canReleaseOffer(true) refuses a second one;
     * showNextOffer and cleanup completion clear it.
     */
    private boolean cornerOfferVisible;
    /**
     * Shared base parameters for every release; releaseOffer copies it before adding per-release
     * keys, so those keys never leak into later releases.
     */
    private HashMap<String,Object> offerParameters;
    private OfferConfig config;
    /**
     * One map per release with keys offer, timestamp and delay, in release order; the shown code
     * only appends to it, so its size counts every release since construction.
     */
    private List<HashMap<String,Object>> releasedOffers = new ArrayList<HashMap<String,Object>>();
    /**
     * Used only while config is null.
     */
    private static final Integer defaultMaximumOffers = 3;
    private static final Integer defaultCornerOffers = 1;
    private OfferSession.OffersFrameInterval frameInterval;
    /**
     * Non-null while a deactivation with a listener is in progress, which blocks another
     * deactivateUiWithListener call until cleanup completes.
     */
    private OfferGuiDeactivateListener deactivateListener;
    private OfferSession.OffersUpdateMethod updateMethod;
    private OfferReceiver receiver;

    public OfferGuiImpl(Context context) {
        this.context = context;
    }

    @Override
    public OfferSession.OffersUpdateMethod updateMethod() {
        return updateMethod;
    }

    /**
     * Time left before the last released offer's intro delay plus the given gap has run out, never
     * below 0. With last delay 1.0 and gap 0.75 the target is 1.75; at an elapsed value of 0.5
     * this gives 1.25, and anything past 1.75 gives 0. Elapsed is in seconds, like the delays. An
     * empty list or a null last entry gives 0.
     */
    private double remainingDelay(double delay) {
        double remaining = 0f;

        if ( releasedOffers.size() > 0) {
            HashMap<String,Object> lastReleased = releasedOffers.get(releasedOffers.size() - 1);

            if ( lastReleased != null ) {
                Date timeStamp = (Date)lastReleased.get("timestamp");
                // releaseNextOffer stores the delay as a boxed Double, so this cast and unboxing
                // match the stored type.
                double lastDelay = (Double)lastReleased.get("delay");
                double elapsed = ((new Date()).getTime() - timeStamp.getTime()) / 1000.0;

                remaining = elapsed > (lastDelay + delay) ? 0f : (lastDelay + delay) - elapsed;
            }
        }

        return remaining;
    }

    /**
     * Release delays are spaced 0.75 s apart, starting 0.25 s after the gap since the last release
     * has run out; the delay after the last one is returned. With no earlier release and number 2,
     * releases get 0.25 and 1.0 and 1.75 is returned, and number 0 returns the start delay. Each
     * release is checked by canReleaseOffer as it is made, so a refused slot still moves the delay
     * on.
     */
    private double scheduleReleases(Integer number) {
        final double delay = 0.75f;
        final double startDelay = remainingDelay(delay) + 0.25f;
        double totalDelay = startDelay;

        for (int index = 0;index < number;index++) {
            releaseOfferAfterDelay(totalDelay);
            totalDelay += delay;
        }

        return totalDelay;
    }

    /**
     * The ids of every offer released so far go to the session, which chooses the next one; null
     * means nothing is ready.
     */
    private Offer nextOfferFrom(ArrayList<String> currentOffers) {
        return session.nextOfferDataFromListUsingFilter(currentOffers);
    }

    /**
     * Throws IllegalStateException when no theme is active, and that propagates out of initialise
     * through loadDefaults.
     */
    private HashMap<String,Object> loadOfferData(String resourceName,String directory) {
        Theme theme = ThemeManager.getInstance().activeTheme();

        if ( theme != null )
            return theme.hashMapWithContentsOfXMLFile(resourceName,context,directory);
        else
            throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
    }

    /**
     * Order matters: setBubbleDefaults creates the map, and loadBubbleConfig merges into it;
     * reversed, the first call would call putAll on a null map and later calls would lose the XML
     * values.
     */
    private void loadDefaults() {
        setBubbleDefaults();
        loadBubbleConfig();
    }

    /**
     * The delay is not waited for here; it travels to the view controller as introDelayTime. Any
     * failure is logged and swallowed, so releaseNextOffer still records the offer as released.
     */
    private void releaseOffer(Offer nextOffer, final double delay, boolean cornerTap) {
        OffersLog.d(LOG_TAG, "releaseOffer");

        try {
            final HashMap<String, Object> releaseParams = new HashMap<String, Object>(offerParameters);

            // The key exists only for corner-tap releases, so it is absent rather than false
            // otherwise.
            if ( cornerTap )
                releaseParams.put("tapToRelease", cornerTap);

            releaseParams.put("introDelayTime",delay);
            releaseParams.put("corner",corner);
            releaseParams.put("sizeScaleFactor",sizeScaleFactor());
            releaseParams.put("cornerOffsetScaleFactor",cornerOffsetScaleFactor());
            releaseParams.put("guiSession",session);
            releaseParams.put("telemetryHandler",telemetryHandler);

            bubbleViewController.updateBubbleViewForOffer(nextOffer, releaseParams);
        }
        catch (Throwable throwable) {
            OffersLog.d(LOG_TAG, "Error when trying to release the next offer");

            throwable.printStackTrace();
        }
    }

    private Boolean isOfferDisplayed(String offerId) {
        return session.hasOfferBeenDisplayed(offerId);
    }

    private void updateBadge(String offerId) {
        // Number of free bubble slots, capped by the remaining new offers

        int currentOffers = bubbleViewController.numberOfBubblesActive();
        final int maximumOffers = maximumNumberOfOffersToDisplay();
        // With a maximum of 3 and 1 bubble active this gives 3; if the session has 2 new offers
        // left, the badge shows "2". With 3 active it gives 1, which becomes 0 and shows nothing
        // when no new offers remain.
        int appOffers = (maximumOffers - currentOffers) + 1;

        if ( numberOfNewOffersToDisplay() < appOffers )
            appOffers = numberOfNewOffersToDisplay();

        // Don't show the badge if there is nothing to show or the offer has been displayed

        if ( appOffers <= 0 || isOfferDisplayed(offerId) )
            return;

        HashMap<String, Object> badgeParams = new HashMap<String, Object>(2);

        badgeParams.put("identifier", "update");
        badgeParams.put("corner", corner);
        badgeParams.put("text", Integer.toString(appOffers));
        bubbleViewController.updateBadgeNotification(badgeParams);
    }

    /**
     * The session is asked whether offerCount offers are ready in order, given the offers already
     * released.
     */
    private boolean areOffersReady(int offerCount) {
        ArrayList<String> identifiers = currentOfferIds();

        return session.areOffersWithCountReadyInOrder(offerCount, identifiers);
    }

    private boolean hasOfferData() {
        return session.offerDataAvailable();
    }

    /**
     * Capacity is checked first, then data, then the one-corner-offer rule, and only the first
     * failing check is logged.
     */
    private boolean canReleaseOffer(boolean cornerOffer ) {
        // Do not release an offer if the maximum number of offers are currently being displayed

        boolean canRelease = true;

        if ( bubbleViewController.numberOfBubblesActive() < maximumNumberOfOffersToDisplay()) {

            // Don't release an offer if no offer data is available

            if (hasOfferData()) {

                // If this is for a corner offer only allow this one at a time

                if (cornerOffer && cornerOfferVisible) {
                    OffersLog.d(LOG_TAG, "Corner offer already visible when trying to release another corner tap offer");

                    canRelease = false;
                }
            } else {
                OffersLog.d(LOG_TAG, "No more offers to display when trying to release");

                canRelease = false;
            }
        } else {
            OffersLog.d(LOG_TAG, "Max number of offers to display reached when trying to release");

            canRelease = false;
        }

        return canRelease;
    }

    /**
     * A fresh map replaces offerParameters on every call, dropping earlier XML overrides, which is
     * why loadBubbleConfig must run after it.
     */
    private void setBubbleDefaults() {
        final HashMap<String,Object> defaults = new HashMap<String, Object>(26);

        defaults.put("image","bubble_bg.png");
        defaults.put("reflection","bubble_fg.png");
        defaults.put("popSprayImage","pop_particle.png");
        defaults.put("popSplashImage","pop_splash.png");
        defaults.put("cornerHighlightImage","bubble_highlight.png");
        defaults.put("reflectionsEnabled",true);
        defaults.put("size",128.0f);
        defaults.put("speed",30.0f);
        defaults.put("rotationRateZ",4.0f);
        defaults.put("releaseSpeed",1000.0f);
        defaults.put("releaseAngle",45.0f);
        defaults.put("iconScale",0.65f);
        defaults.put("cornerPulseIconEnabled",true);
        defaults.put("cornerPulseIconTimer",5.0f);
        defaults.put("cornerPulseIconCount",2);
        defaults.put("floatingPopMethod",1);
        defaults.put("floatingWobbleXAmplitude",10.25f);
        defaults.put("floatingWobbleXFrequency",2.25f);
        defaults.put("floatingWobbleYAmplitude",8.75f);
        defaults.put("floatingWobbleYFrequency",4.75f);
        defaults.put("collisionToNodeAmplitude",5.0f);
        defaults.put("collisionToNodeFrequency",50.0f);
        defaults.put("floatingSpeedDampen",0.9f);
        defaults.put("floatingAngleChangeEnabled",true);
        defaults.put("floatingAngleChange",35.0f);
        defaults.put("floatingAngleChangeTime",1.0f);

        offerParameters = defaults;
    }

    /**
     * Eligibility is judged now, not when the delay expires.
     */
    private void releaseOfferAfterDelay(final double delay) {
        if ( canReleaseOffer(false) )
            releaseNextOffer(false, delay);
    }

    private void releaseCornerOffer(final double delay) {
        if ( canReleaseOffer(true) )
            releaseNextOffer(true, delay);
    }

    /**
     * Example: with 2 auto releases configured, a maximum of 3 and nothing released yet, 2
     * releases are scheduled. Once releasedOffers reaches the auto count, every later call takes
     * the corner branch instead. Exceptions are logged and swallowed, so a failure never reaches
     * the Handler or broadcast callers.
     */
    private void determineOffersToShow() {
        OffersLog.d(LOG_TAG, "determineIfAnyOffersShouldBeDisplayed");

        if ( bubbleViewController == null ) {
            OffersLog.d(LOG_TAG, "No view controller setup when trying to determine if any bubbles should be displayed");

            return;
        }

        try
        {
            // Only process the offers if the max number of offers to display catered for

            if ( bubbleViewController.numberOfBubblesActive() < maximumNumberOfOffersToDisplay()) {
                // Only release offers if order is not enforced or all the required offers are ready

                int offersToRelease = numberOfOffersToAutoRelease() - releasedOffers.size();

                if (offersToRelease > 0) {
                    // When order is enforced and the whole batch is not ready, nothing is released
                    // and the next trigger tries again.
                    if ( releaseOffersInOrder() ? areOffersReady(offersToRelease) : true) {
                        scheduleReleases(offersToRelease);
                    }
                } else {
                    if ( releaseOffersInOrder() ? areOffersReady(1) : true) {
                        // The corner offer waits until 5 s past the last release's intro delay; a
                        // last delay of 1.0 with 2 s elapsed gives 4.0.
                        releaseCornerOffer(remainingDelay(5.0));
                    }
                }
            } else {
                OffersLog.d(LOG_TAG,"Max number of offers to display reached");
            }
        }
        catch ( Throwable throwable) {
            OffersLog.e(LOG_TAG,"Exception occurred when trying to determine the next offers to show");

            throwable.printStackTrace();
        }
    }

    /**
     * Entries without an offer are skipped, so the list can be shorter than releasedOffers.
     */
    private ArrayList<String> currentOfferIds() {
        ArrayList<String> offerIds = new ArrayList<String>(releasedOffers.size());

        for (final HashMap<String, Object> behavior : releasedOffers) {
            Offer offer = (Offer)behavior.get("offer");

            if ( offer != null )
                offerIds.add(offer.getId().toString());
        }

        return offerIds;
    }

    private void removeBadge() {
        bubbleViewController.removeBadgeNotification();
    }

    private Integer remainingNewOffers() {
        return session.remainingNewOffersToDisplay();
    }

    /**
     * Recording happens even if releaseOffer failed internally, and the timestamp is taken after
     * the release call. remainingDelay and currentOfferIds read these entries.
     */
    private void releaseNextOffer(Boolean cornerTap, double delay) {
        Offer nextOffer = nextOfferFrom(currentOfferIds());

        if ( nextOffer != null ) {
            releaseOffer(nextOffer, delay,cornerTap);

            Date timeStamp = new Date();
            HashMap<String, Object> behaviorData = new HashMap<String, Object>(3);

            behaviorData.put("offer", nextOffer);
            behaviorData.put("timestamp", timeStamp);
            behaviorData.put("delay", delay);
            releasedOffers.add(behaviorData);

            // Only corner-tap releases set the flag; automatic releases leave it unchanged.
            if ( cornerTap )
                cornerOfferVisible = true;
        } else {
            OffersLog.d(LOG_TAG, "Offer data available but no offer ready for release");
        }
    }

    /**
     * Falls back to 1.0 with no config; sent with every release as sizeScaleFactor.
     */
    public float sizeScaleFactor() {
        return config != null ? config.getBubbleSizeAdjust().floatValue() : 1.0f;
    }

    public float cornerOffsetScaleFactor() {
        return config != null ? config.getCornerPositionAdjust().floatValue() : 1.0f;
    }

    private void loadBubbleConfig() {
        // Tablets read the large layout directory. The file's values replace the defaults it names.
        offerParameters.putAll(loadOfferData("bubble.xml",DeviceUtils.isRunningOnTabletDevice(context) ? "data/layout-large" : "data/layout"));
    }

    /**
     * Caps the bubbles on screen; both canReleaseOffer and determineOffersToShow compare it
     * against active bubbles.
     */
    public int maximumNumberOfOffersToDisplay() {
        return config != null ? config.getNumberOfOffers() : defaultMaximumOffers;
    }

    /**
     * With no config, 0 means determineOffersToShow goes straight to the corner branch.
     */
    public int numberOfOffersToAutoRelease() {
        return config != null ? config.getNumberOfOffersAutoReleased() : 0;
    }

    public int numberOfNewOffersToDisplay() {
        return remainingNewOffers();
    }

    /**
     * Never below 1: a configured 0 or negative value becomes 1, and a null config gives 1.
     */
    public int numberOfOffersToReleaseFromTheCorner() {
        return Math.max(config != null ? config.getNumberOfOffersCornerTap() : defaultCornerOffers,1);
    }

    public boolean releaseOffersInOrder() {
        return config != null ? config.getEnforceOrder() : false;
    }

    // Offer Gui Implementation
    // ------------------------

    @Override
    public void pauseDrawing() {
        OffersLog.d(LOG_TAG, "pauseDrawing");

        // Both controller types built in startDrawingOverActivity are used as ViewController,
        // which holds the pause flag.
        if ( bubbleViewController != null )
            ((ViewController)bubbleViewController).setPaused(true);
    }

    @Override
    public void resumeDrawing() {
        OffersLog.d(LOG_TAG, "resumeDrawing");

        if ( bubbleViewController != null )
            ((ViewController)bubbleViewController).setPaused(false);
    }

    // Offer Gui Interface
    // -------------------

    @Override
    public void deactivateUiWithListener(OfferGuiDeactivateListener listener) {
        // A null listener leaves deactivateListener null, so the guard never blocks a repeat call
        // made with null, as onConfigurationChanged and onRestoreInstanceState do. The receiver is
        // dropped before cleanup so no broadcast re-enters the release logic during teardown, and
        // completion arrives in onViewControllerCleanupComplete.
        if ( deactivateListener == null ) {
            OffersLog.d(LOG_TAG, "deactivateUiWithListener");

            deactivateListener = listener;

            if ( receiver != null ) {
                receiver.unregister();
                receiver = null;
            }

            if ( bubbleViewController != null )
                bubbleViewController.cleanup();
        }
        else
            OffersLog.d(LOG_TAG, "Offers GUI is already in the process of being deactivated");
    }

    @Override
    public OfferSession.OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    /**
     * Config may be null; every getter above falls back to defaults. The corner, frame interval
     * and update method set here are defaults that a start or state restore replaces.
     */
    @Override
    public void initialise(OfferConfig config, String theme, OfferGuiSession session, OfferGuiTelemetryHandler telemetryHandler) {
        OffersLog.d(LOG_TAG, "initialise");

        if ( session == null )
            throw new IllegalArgumentException("No GUI session");

        if ( telemetryHandler == null )
            throw new IllegalArgumentException("No telemetry handler");

        // Must come before loadDefaults, since loadOfferData reads bubble.xml from the active
        // theme.
        ThemeManager.getInstance().setTheme(theme);

        this.config = config;
        this.session = session;
        this.telemetryHandler = telemetryHandler;
        this.cornerOfferVisible = false;
        this.corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
        this.frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        this.updateMethod = OfferSession.OffersUpdateMethod.TIMER;

        loadDefaults();
    }

    @Override
    public boolean isUIActive() {
        // A controller hidden by cleanup (no parent) still counts as inactive.
        return bubbleViewController != null && bubbleViewController.getVisibility() == View.VISIBLE;
    }

    /**
     * The Handler binds to the calling thread's looper, and offers are re-evaluated 0.5 s after an
     * offer closes.
     */
    public void offerClosed(Intent offerActivatedIntent) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                determineOffersToShow();
            }
        }, 500L);
    }

    /**
     * Same re-evaluation as offerClosed, but 2 s later.
     */
    public void offerActivated(Intent offerActivatedIntent) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                determineOffersToShow();
            }
        }, 2000L);
    }

    @Override
    public void offerDataUpdatedWithConfig(OfferConfig config) {
        OffersLog.d(LOG_TAG, "offerConfigUpdated");

        // A null config keeps the previous one, yet offers are still re-evaluated below.
        if ( config != null ) {
            this.config = config;

            if ( bubbleViewController != null ) {
                final HashMap<String, Object> defaults = new HashMap<String, Object>(2);
                Boolean greyBackground = this.config.getGreyBackground();

                if ( greyBackground != null )
                    defaults.put("backgroundLayerEnabled", greyBackground);

                bubbleViewController.parseProperties(defaults);
            }
        }

        determineOffersToShow();
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration currentConfig) {
        // Teardown passes a null listener, then drawing restarts at once with the stored corner
        // and frame interval.
        if ( bubbleViewController != null ) {
            deactivateUiWithListener(null);
            startDrawingOverActivity(context, corner, frameInterval);
        }
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        // A missing key reads as 0, which selects the first constant of each enum.
        int cornerStore = savedInstanceState.getInt("offerUICorner");
        int frameIntervalStore = savedInstanceState.getInt("offerUIFrameInterval");
        int updateMethodStore = savedInstanceState.getInt("offerUIUpdateMethod");

        // Indexes the ordinals written by onSaveInstanceState, so they depend on enum declaration
        // order staying the same.
        this.corner = OfferSession.OffersCorner.values()[cornerStore];
        this.frameInterval = OfferSession.OffersFrameInterval.values()[frameIntervalStore];
        this.updateMethod = OfferSession.OffersUpdateMethod.values()[updateMethodStore];

        OffersLog.d(LOG_TAG, "Restarting UI after state restore");

        if ( bubbleViewController == null )
            startDrawingOverActivity(activity, corner, frameInterval);
        else
        {
            deactivateUiWithListener(null);
            startDrawingOverActivity(activity, corner, frameInterval);
        }
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle savedInstanceState) {
        // corner, frameInterval and updateMethod are set by initialise, so this relies on
        // initialise having run.
        savedInstanceState.putInt("offerUICorner",corner.ordinal());
        savedInstanceState.putInt("offerUIFrameInterval",frameInterval.ordinal());
        savedInstanceState.putInt("offerUIUpdateMethod",updateMethod.ordinal());
    }

    @Override
    public void onViewControllerCleanupComplete() {
        OffersLog.d(LOG_TAG, "onViewControllerCleanupComplete");

        // Detach the view if it has a parent, otherwise just hide it

        ViewParent parent = ((View)bubbleViewController).getParent();

        // When removed from its parent the controller is discarded; otherwise it is only hidden
        // and startDrawingOverActivity makes it visible again.
        if ( parent instanceof ViewGroup ) {
            ((ViewGroup) parent).removeView((View) bubbleViewController);
            bubbleViewController = null;
        }
        else {
            bubbleViewController.setVisibility(View.GONE);
        }

        cornerOfferVisible = false;

        // Deactivation is finished, so a later one may proceed
        OfferGuiDeactivateListener listener = deactivateListener;
        deactivateListener = null;

        // The listener is read and the field cleared before calling it, so a new deactivation
        // started inside the callback keeps its own listener.
        if ( listener != null )
            listener.deactivateUIComplete();
    }

    @Override
    public void removeView() {
    }

    /**
     * Example with a corner count of 3 and no earlier release: two ordinary releases get 0.25 and
     * 1.0, and the corner offer gets 1.75, after them. With a count of 1 only the corner offer is
     * released, with delay 0.
     */
    public void showNextOffer(Intent showNextOfferIntent) {
        OffersLog.d(LOG_TAG, "showNextOffer");

        removeBadge();

        // Release the corner offers
        // When order is enforced, only release if the required offers are ready

        int offersToRelease = numberOfOffersToReleaseFromTheCorner();

        if ( releaseOffersInOrder() ? areOffersReady(offersToRelease) : true) {
            // Cleared first so canReleaseOffer(true) accepts this corner offer even if an earlier
            // one was marked visible.
            cornerOfferVisible = false;
            offersToRelease = Math.max(0, offersToRelease - 1);
            releaseCornerOffer(offersToRelease > 0 ? scheduleReleases(offersToRelease) : 0);
        }
    }

    @Override
    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {
        // Only reaches the renderer when startDrawingOverActivity creates a new controller.
        this.frameInterval = frameInterval;
    }

    @Override
    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        this.updateMethod = updateMethod;
    }

    public void showBadgeNotification(Intent updateNotificationIntent) {
        // The offer id comes from the intent's "offerid" extra; a displayed offer gets no badge.
        updateBadge(updateNotificationIntent.getStringExtra("offerid"));
    }

    @Override
    public void startDrawingOverActivity(Activity context, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
        OffersLog.d(LOG_TAG, "startDrawingOverActivity");

        // The receiver registers itself in its constructor, on the application context.
        receiver = new OfferReceiver(this,context.getApplication());

        this.corner = corner;
        this.frameInterval = frameInterval;

        DeviceUtils.clearCacheData();

        if ( bubbleViewController == null ) {
            // The bubble view is sized to the full screen bounds.
            RectF screenBounds = DeviceUtils.screenbounds(context.getApplication());

            // Create view controller

            // Without OpenGL ES 2 the bubbles are drawn with image views.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000)
                bubbleViewController = new BubbleViewControllerViewImpl(context.getApplication(), telemetryHandler, this);
            else
                bubbleViewController = new BubbleViewControllerOpenGLImpl(context.getApplication(), telemetryHandler, this);

            // Use the specified frame interval

            ((ViewController)bubbleViewController).setFrameInterval(frameInterval );

            context.addContentView((View) bubbleViewController,
                    new ViewGroup.LayoutParams((int) screenBounds.width(), (int) screenBounds.height()));
        }
        else {
            bubbleViewController.setVisibility(View.VISIBLE);
        }

        // Set the background properties

        final HashMap<String, Object> defaults = new HashMap<String, Object>(2);

        if ( config != null ) {
            Boolean greyBackground = config.getGreyBackground();

            if ( greyBackground != null )
                defaults.put("backgroundLayerEnabled", greyBackground);
        }

        // Called even with an empty map, when there is no config or no grey-background value.
        bubbleViewController.parseProperties(defaults);

        // Show any next offers

        if ( hasOfferData() ) {
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    determineOffersToShow();
                }
           }, 100L);
        }
    }

    /**
     * One receiver instance handles all four actions and forwards each to the owning OfferGuiImpl.
     */
    private class OfferReceiver extends BroadcastReceiver {

        private OfferGuiImpl owner;
        private Context context;

        public OfferReceiver(OfferGuiImpl owner, Context context) {
            super();
            this.owner = owner;
            this.context = context;

            // Each action is a separate registration of the same instance; unregisterReceiver
            // removes them all at once.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("shownextoffer"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("showbadgenotification"));
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // Drops the link to the owner after unregistering.
            owner = null;
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Any action other than these four is ignored.
            String action = intent.getAction();

            if ( action.equals("shownextoffer"))
                owner.showNextOffer(intent);
            else if ( action.equals("activateoffer") )
                owner.offerActivated(intent);
            else if ( action.equals("closeoffer") )
                owner.offerClosed(intent);
            else if ( action.equals("showbadgenotification") )
                owner.showBadgeNotification(intent);
        }
    }
}
