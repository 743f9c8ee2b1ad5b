/*
 * Posts two events to the conversion service through ConversionController: an appstore open for an
 * offer's target bundle, and a session start that is sent until one succeeds on the install. init
 * must run first, since it supplies the controller, user ID and the poster to notify of
 * conversions, and resolves the app name and version. A successful start response that carries a
 * result becomes a purchase conversion event on that notifying poster, which the controller sets
 * to the proxy. Other events are accepted and dropped.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.cresthttp.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

/**
 * Poster that fires session start & end and conversion events
 */
@EBean(scope = Scope.Singleton)
public class ConversionAnalyticsPoster implements AnalyticsPoster {

	@RootContext
	Context rootContext;

	ConversionController conversionController;
	/**
	 * Falls back to "Unknown" in init when the device lookup returns null, so requests carry a
	 * name after init.
	 */
	String appName; // tag for session start
	String appVersion;
	String userId;

	AnalyticsPoster sourcePoster;

	public ConversionAnalyticsPoster() {}

	/**
	 * Checks the three arguments before changing any field, so a rejected call leaves earlier
	 * values in place; the app name and version are read from rootContext, which must already be
	 * injected.
	 */
	public void init(ConversionController conversionController, AnalyticsPoster sourcePoster, String userId) {

		if (conversionController == null) {
			throw new IllegalArgumentException("Conversion controller not supplied");
		}
		if (userId == null) {
			throw new IllegalArgumentException("No user ID supplied");
		}
		if (sourcePoster == null) {
			throw new IllegalArgumentException("No analytics poster supplied");
		}

		this.appName = DeviceUtils.getApplicationName(this.rootContext);
		if (this.appName == null) {
			this.appName = "Unknown";
		}

		this.appVersion = DeviceUtils.getApplicationVersion(this.rootContext);
		if (this.appVersion == null) {
			this.appVersion = "Unknown";
		}

		this.userId = userId;
		this.sourcePoster = sourcePoster;
		this.conversionController = conversionController;
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig config) {
		// Activation is decided by the config's conversion telemetry flag alone.
		return config.telemetryStreamsConversionEnabled();
	}

	@Override
	public void flushEvents() {
		//TODO: Implement any event flush requirements here or discard method
	}

	@Override
	@Background
	public void logAppstoreOpenEventForOffer(Offer offer, int index) {

		OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + offer.getName() + "][target " + offer.getTargetBundleId() + "][user " + this.userId + "][appName " + this.appName + "]");
		// A null or empty target bundle ID ends the call with an error log and no request; index
		// is never sent.
		if (offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty()) {
			OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer " + offer + "]");
			return;
		}

		CallbackContainer<String> container = new CallbackContainer<String>();

		// The container is read right after this call, so the code relies on postStoreEvent
		// filling it before returning.
		this.conversionController.postStoreEvent(container, this.userId, this.appName, offer.getTargetBundleId());

		if (container.getSuccess()) {
			OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
		} else {
			OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + container.getReason() + "]");
		}
	}

	/**
	 * This and the other empty overrides that follow take the event and drop it, so only appstore
	 * opens and session starts reach the conversion service.
	 */
	@Override
	public void logDisplayEventForOffer(Offer offer, int index) {
		// TODO: Implementation or discard
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int index) {
		// TODO: Implementation or discard
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int index) {
		// TODO: Implementation or discard
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int index) {
		// TODO: Implementation or discard
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int index) {
		// TODO: Implementation or discard
	}

	@Override
	public void logPurchaseConversionEventWithSourceId(String conversionSourceId) {
		// TODO: Implementation or discard
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
		// TODO: Implementation or discard
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
		// TODO: Implementation or discard
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
		// TODO: Implementation or discard
	}

	@Override
	public void logDiplayEventForGUI() {
		// TODO: Implementation or discard
	}

	@Override
	public void logCloseEventForGUI() {
		// TODO: Implementation or discard
	}

	@Override
	public void logEmbedActivateForFacebook() {
		// TODO: Implementation or discard
	}

	@Override
	public void logEmbedActivateForTwitter() {
		// TODO: Implementation or discard
	}

	@Override
	public void logEmbedActivateForGameId(String partnerGameId) {
		// TODO: Implementation or discard
	}

	@Override
	public void logEmbedActivateForUrl(String urlOrDeepLinkUrl) {
		// TODO: Implementation or discard
	}

	@Override
	public void logEmbedOpenForUrl(String urlOrDeepLinkUrl) {
		// TODO: Implementation or discard
	}

	@Override
	public void logEmbedCloseForUrl(String urlOrDeepLinkUrl) {
		// TODO: Implementation or discard
	}

	@Override
	@Background
	public void logSessionStartEvent() {

		// only post the session start once per install
		boolean previousSessionStart = rootContext.getSharedPreferences("ConversionAnalyticsPoster", Context.MODE_PRIVATE).getBoolean("start", false);

		// The "start" flag stays false until a start post succeeds, so a failed post is retried on
		// the next session start call.
		if (!previousSessionStart) {

			OffersLog.d("Offers", "Conversion - posting session start event [app " + this.appName + "]");

			CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();

			this.conversionController.postStartEvent(container, this.userId, this.appName);

			if (!container.getSuccess()) {
				OffersLog.e("Offers", "Conversion - failed to post session start [err " + container.getReason() + "]");
			} else {
				OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv "
						+ (container.getResult() != null) + "]");
				// The flag is written only after success and before the conversion is forwarded,
				// so later starts are skipped even if forwarding throws.
				setPrefsOnUiThread("start", true);
				if (container.getResult() != null) {
					// A non-null result means the install counts as a conversion; its source ID
					// goes to sourcePoster, the proxy when set up by the controller, which passes
					// it to every active poster.
					this.sourcePoster.logPurchaseConversionEventWithSourceId(container.getResult().getSourceId());
				}
			}
		}
	}

	/**
	 * Writes into the same preferences file the session start check reads; commit writes
	 * synchronously and its boolean result is ignored.
	 */
	public void setPrefsOnUiThread(String key, boolean value) {
		SharedPreferences prefs = rootContext.getSharedPreferences("ConversionAnalyticsPoster", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
		OffersLog.d("Offers", "Conversion - Saved prefs [" + key + " / " + value + "]");
	}

}
