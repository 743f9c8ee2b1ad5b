/*
 * Turns offer, interstitial, embed and conversion callbacks into Google Analytics hits, each sent
 * as a page view, an event, or both, as chosen by two flags read from the offer config in init.
 * init must run first: it sets the flags, gets the tracker for the configured account, and sets
 * the app name, version and custom dimensions on it. The public log methods pass fixed action and
 * category strings to one of three private builders, which check their input and build the page
 * path and event fields. Embed activations depend on lastUsedEmbedUrl, which only the open and
 * close embed calls record, so one of those must come first.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@EBean(scope = Scope.Singleton)
public class GoogleAnalyticsPoster implements AnalyticsPoster {	
	
	/**
	 * Both stream flags stay false until init reads them; while both are false the private senders
	 * still check their input but send nothing, and the tracker is never touched.
	 */
	boolean eventsEnabled = false;
	boolean pageViewsEnabled = false;
	GoogleAnalytics analytics;
	Tracker tracker;
	/**
	 * Set by logEmbedOpenForUrl and logEmbedCloseForUrl and used as the source URL for every later
	 * embed activation; null until one of them runs.
	 */
	String lastUsedEmbedUrl = null;
	
	/**
	 * Rejects a null offer, a negative index, or an empty event or category with
	 * IllegalArgumentException before anything is sent.
	 */
	private void sendOfferEvent(Offer offer, int index, String event, String category) {
		if (offer == null) {
			throw new IllegalArgumentException("Null offer");
		} else if (index < 0) {
			throw new IllegalArgumentException("Invalid index " + index);
		} else if (event == null || event.isEmpty()) {
			throw new IllegalArgumentException("Invalid event " + event);							
		} else if (category == null || category.isEmpty()) {
			
			throw new IllegalArgumentException("Invalid category " + category);
		}		
		
		// A missing name or image name falls back to "unknown", so the page path always keeps five
		// segments.
		String offerName = "unknown";
		
		if (offer.getName() != null) {
			offerName = offer.getName();
		}
		
		String imageName = "unknown";
		
		if (offer.getImageName() != null) {
			imageName = offer.getImageName();
		}
		
		if (pageViewsEnabled) {
			// The zero-based index is reported one-based: an offer named "Sale" with no image,
			// displayed at index 0, gives /offer/display/Sale/unknown/1.
			String pageName = String.format("/%s/%s/%s/%s/%d", category, event, offerName, imageName, (index + 1));
			this.tracker.sendView(pageName);
		}
		
		if (eventsEnabled) {
			// The event label is the offer name, and its value is the same one-based position as a
			// long.
			this.tracker.sendEvent(category, event, offerName, index + 1L);
		}
	}
	
	/**
	 * Builds /offer/conversion/<offerId>/<appId> for the page view; the event form carries only
	 * the offer ID, with value 0.
	 */
	private void sendConversionEvent(String offerId, String appId) {
		if (offerId == null || offerId.isEmpty()) {
			throw new IllegalArgumentException("No source ID");
		} else if (appId == null || appId.isEmpty()) {
			throw new IllegalArgumentException("No target ID");
		}
		
		if (this.pageViewsEnabled) {
			String pageName = String.format("/offer/conversion/%s/%s", offerId, appId);
			this.tracker.sendView(pageName);
		}
		
		if (this.eventsEnabled) {
			this.tracker.sendEvent("offer", "conversion", offerId, 0L);			
		}
	}
	
	private void sendEmbedEvent(String event, String param, String embedUrl) {
		if (event == null || event.isEmpty()) {
			throw new IllegalArgumentException("Invalid action parameter " + event);			
		} else if (embedUrl == null || embedUrl.isEmpty()) {
			throw new IllegalArgumentException("Invalid embedSourceId parameter " + embedUrl);						
		}
		
		String embedEncoded = null;
		String paramEncoded = null;
		
			try {
			embedEncoded = URLEncoder.encode(embedUrl, "UTF-8");
			if (param != null) {
				paramEncoded = URLEncoder.encode(param, "UTF-8");
			}
			
		} catch (UnsupportedEncodingException e) {
			embedEncoded = embedUrl;
			paramEncoded = param;
		}
		
		String fullAction = null;
		
		// A null or empty parameter drops its segment, giving /embed/open/<url> rather than
		// /embed/open//<url>.
		if (paramEncoded == null || paramEncoded.isEmpty()) { 		
			fullAction = String.format("/embed/%s/%s", event, embedEncoded);
		} else {
			fullAction = String.format("/embed/%s/%s/%s", event, paramEncoded, embedEncoded);
		}
		
		if (pageViewsEnabled) {
			this.tracker.sendView(fullAction);
		}
		
		if (eventsEnabled) {			
			// Events use the raw, unencoded strings: the label is the parameter when there is one,
			// otherwise the embed URL.
			if (paramEncoded == null || paramEncoded.isEmpty()) {
				this.tracker.sendEvent("embed", event, embedUrl, 0L);
			} else {
				this.tracker.sendEvent("embed", event, param, 0L);				
			}
		}
		
	}
	
	@Override
	public void flushEvents() {
		// Sends queued hits now instead of waiting for the dispatch period set in init.
		GAServiceManager.getInstance().dispatch();			
	}

	public void init(OfferConfig config, Context context, GoogleAnalytics googleAnalytics) {
		// This library takes the dispatch period in seconds.
		GAServiceManager.getInstance().setDispatchPeriod(10);
		this.eventsEnabled = config.telemetryStreamsGoogleEventsEnabled();
		this.pageViewsEnabled = config.telemetryStreamsGooglePageViewsEnabled();
		
		// With both streams off, no tracker is created and tracker stays null.
		if (this.pageViewsEnabled || this.eventsEnabled) {
			analytics = googleAnalytics;
			String account = null;
			
			// An enabled stream needs a non-empty account; without one, init stops here with
			// IllegalStateException.
			if (config.getGoogleAccount() != null && !config.getGoogleAccount().isEmpty()) {
				account = config.getGoogleAccount();
			} else {
				throw new IllegalStateException("No google account set in OfferConfig");
			}
			
			tracker = analytics.getTracker(account);
			// A null or zero throttle leaves the tracker's default sample rate; any other value is
			// passed in as the rate.
			if(config.getTelemetryThrottle() != null && config.getTelemetryThrottle() != 0) {
				tracker.setSampleRate(config.getTelemetryThrottle());
			}

			tracker.setCustomDimension(1, config.getGameName());
			
			// The config's game name is used as the app name when present; when it is null or
			// empty, the name comes from the package through DeviceUtils.
			if (config.getGameName() != null && config.getGameName().length() > 0) {
				tracker.setAppName(config.getGameName());
			} else {
				tracker.setAppName(DeviceUtils.getApplicationName(context));
			}
			
			String applicationVersion = DeviceUtils.getApplicationVersion(context);
			
			// getApplicationVersion returns null when the package lookup fails or no versionName
			// is set, and then neither dimension 2 nor the app version is set.
			if (applicationVersion != null) {
				tracker.setCustomDimension(2, applicationVersion);
				tracker.setAppVersion(applicationVersion);
			}
			tracker.setCustomDimension(4, Config.getSDKString());
		}
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
		// Same condition under which init builds a tracker.
		return offerConfig.telemetryStreamsGoogleEventsEnabled() || offerConfig.telemetryStreamsGooglePageViewsEnabled();
	}

	@Override
	public void logActivateEventForOffer(Offer offer, int index) {
		this.sendOfferEvent(offer, index, "activate", "offer");
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, int index) {
		this.sendOfferEvent(offer, index, "appstoreopen", "offer");
	}

	@Override
	public void logCloseEventForGUI() {
		// Do nothing
	}

	@Override
	public void logCloseEventForOffer(Offer offer, int index) {
		this.sendOfferEvent(offer, index, "close", "offer");
	}

	@Override
	public void logDiplayEventForGUI() {
		// Do nothing
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, int index) {
		this.sendOfferEvent(offer, index, "display", "offer");
	}

	@Override
	public void logEmbedActivateForFacebook() {
		// Each embed activation needs an earlier open or close call to have saved the embed URL;
		// without one it throws IllegalStateException.
		if (lastUsedEmbedUrl == null || this.lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		
		this.sendEmbedEvent("activatefacebook", null, this.lastUsedEmbedUrl);
	}

	@Override
	public void logEmbedActivateForGameId(String gameId) {
		if (gameId == null || gameId.isEmpty()) {
			throw new IllegalArgumentException("null gameId param");
		} else if (lastUsedEmbedUrl == null || this.lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		
		// The game ID becomes the parameter segment: /embed/activatestore/<gameId>/<embedUrl>.
		this.sendEmbedEvent("activatestore", gameId, this.lastUsedEmbedUrl);
	}

	@Override
	public void logEmbedActivateForTwitter() {
		if (lastUsedEmbedUrl == null || this.lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		
		this.sendEmbedEvent("activatetwitter", null, this.lastUsedEmbedUrl);		
	}

	@Override
	public void logEmbedActivateForUrl(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("null url param");
		} else if (lastUsedEmbedUrl == null || this.lastUsedEmbedUrl.isEmpty()) {
			throw new IllegalStateException("no saved lastUsedEmbedUrl");
		}
		
		this.sendEmbedEvent("activateurl", url, this.lastUsedEmbedUrl);		
		
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("null url param");
		}
		
		// Recorded before the send, which makes this URL the source for the activations that
		// follow.
		this.lastUsedEmbedUrl = url;
		this.sendEmbedEvent("close", null, url);
	}

	@Override
	public void logEmbedOpenForUrl(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("null url param");
		}
		
		this.lastUsedEmbedUrl = url;
		this.sendEmbedEvent("open", null, url);
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer) {
		// Interstitials have no position, so index 0 is passed and they report as position 1.
		this.sendOfferEvent(offer, 0, "clickthru", "interstitial");
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer) {
		this.sendOfferEvent(offer, 0, "close", "interstitial");
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer) {
		this.sendOfferEvent(offer, 0, "open", "interstitial");
	}

	@Override
	public void logPurchaseConversionEventWithSourceId(String offerId) {
		// The tracker exists only once init() has enabled a stream; without it nothing is sent.
		if (this.tracker != null) {
			this.sendConversionEvent(offerId, this.tracker.getAppId());
		}
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, int index) {
		this.sendOfferEvent(offer, index, "release", "offer");
	}

	@Override
	public void logSessionStartEvent() {
		// Do nothing
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, int index) {
		this.sendOfferEvent(offer, index, "webpageopen", "offer");
	}

}
