package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;

/**
 * Controller class between OfferSession and OfferGuiImpl
 */
public class OfferGUIController implements OfferGuiDeactivateListener, OfferGuiSession {

	private OfferGui gui;
	private OfferGuiSession session;
	private OfferConfig offerConfig;
	private OfferGUIControllerDelegate delegate;
	private OfferSession.OffersFrameInterval frameIntervalSetting;
	private OfferSession.OffersUpdateMethod updateMethodSetting;

	/*
	 * Constructor for a controller object
	 */
	public OfferGUIController(final OfferGuiSession session) {
		// The frame interval and update method start at LOW and TIMER until changed.
		this.session = session;
		frameIntervalSetting = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
		updateMethodSetting = OfferSession.OffersUpdateMethod.TIMER;
	}

	@Override
	public void activateOfferWithIndex(final Offer offerData,
			final Integer index) {
		session.activateOfferWithIndex(offerData, index);
	}

	// setup methods to provide a function to set everything up to activate the
	// UI over 'activity'
	public void activateUIOverActivity(final Activity activity,
			final OfferConfig offerConfig, final String languageCode,
			final OfferSession.OffersCorner corner,
			final OfferGUIControllerDelegate gOfferGUIControllerDelegate,
			final OfferGuiTelemetryHandler telemetryHandler) {
		delegate = gOfferGUIControllerDelegate;
		this.offerConfig = offerConfig;

		// A GUI is created only when none exists. A repeat call while active only replaces
		// delegate and offerConfig.
		if (gui == null) {
			// The GUI keeps the application context. The activity itself goes only to
			// startDrawingOverActivity.
			gui = new OfferGuiImpl(activity.getApplicationContext());
			gui.initialise(offerConfig, languageCode, this, telemetryHandler);
			gui.setUpdateMethod(updateMethodSetting);

			gui.startDrawingOverActivity(activity, corner,
					frameIntervalSetting);
		}
	}

	@Override
	public boolean areOffersWithCountReadyInOrder(final Integer count,
			final ArrayList<String> offerIds) {
		return session.areOffersWithCountReadyInOrder(count, offerIds);
	}

	// GUI deactivation functions
	public void deactivateUI(final boolean immediate) {
		// if we're deactivating immediately, cleanup all rather than going
		// through a deactivateUIComplete callback
		if (immediate) {
			// Immediate deactivation only drops the reference. The GUI is not asked to run its
			// deactivation transition.
			deactivateUIComplete();
		} else {
			// gui must be non-null here. It stays set, and isUIActive stays true, until the GUI
			// calls deactivateUIComplete.
			gui.deactivateUiWithListener(this);
		}
	}

	@Override
	public void deactivateUIComplete() {
		OffersLog.d("OfferGUIController", "GUI deactivation transition complete");

		// Clearing gui marks the UI inactive and lets the next activateUIOverActivity create a new
		// one.
		gui = null;
	}

	public OfferSession.OffersFrameInterval frameInterval() {
		return frameIntervalSetting;
	}

	@Override
	public OfferConfig getOfferConfig() {
		// Reads the session's config, not the one stored by activateUIOverActivity.
		return session.getOfferConfig();
	}

	@Override
	public boolean hasOfferBeenDisplayed(final String offerId) {
		return session.hasOfferBeenDisplayed(offerId);
	}

	public boolean isUIActive() {
		return gui != null;
	}

	@Override
	public Offer nextOfferDataFromListUsingFilter(final ArrayList<String> filter) {
		return session.nextOfferDataFromListUsingFilter(filter);
	}

	@Override
	public boolean offerDataAvailable() {
		return session.offerDataAvailable();
	}

	// methods to handle new offer data being sent to us for applying to our
	// configuration and asset refresh
	public void offerDataUpdatedWithConfig(final OfferConfig newOfferConfig) {

		if (gui != null) {
			gui.offerDataUpdatedWithConfig(newOfferConfig);
		}

	}

	public void onConfigurationChanged(final Activity activity,
			final Configuration newConfig) {
		OffersLog.d("Offers", "onConfigurationChanged");
		// if the GUI is active, tell it the configuration has changed and it
		// should redo its draw setup
		if (gui != null) {
			gui.onConfigurationChanged(activity, newConfig);
		}

	}

	public void onRestoreInstanceState(final Activity activity,
			final Bundle restoredInstanceState) {
	}

	public void onSaveInstanceState(final Activity activity, final Bundle outBundle) {
		OffersLog.d("Offers", "onSaveInstanceState");
		// if the gui is active, set a flag in the out bundle and let the gui
		// save its own state
		if (gui != null) {
			// The flag is written only when the GUI is active. An inactive UI leaves the key
			// absent from the bundle.
			outBundle.putBoolean("offerUIWasActive", true);
			gui.onSaveInstanceState(activity, outBundle);
		}
	}

	@Override
	public int remainingNewOffersToDisplay() {
		return session.remainingNewOffersToDisplay();
	}

	public void setFrameInterval(final OfferSession.OffersFrameInterval frameInterval) {
		// if the gui is active, set the frame interval on it
		if (gui != null) {
			gui.setFrameInterval(frameInterval);
		}

		// set the frame interval for any new gui objects
		frameIntervalSetting = frameInterval;
	}

	public void setUpdateMethod(final OfferSession.OffersUpdateMethod updateMethod) {
		// if the gui is active, set the update method on it
		if (gui != null) {
			gui.setUpdateMethod(updateMethod);
		}

		// set the update method for any new gui objects
		updateMethodSetting = updateMethod;
	}

	public OfferSession.OffersUpdateMethod updateMethod() {
		return updateMethodSetting;
	}
}
