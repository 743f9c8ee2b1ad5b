package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.api.Scope;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Singleton scope: the generated subclass's getInstance_ builds one instance per process from the
 * application context, and later calls return it.
 */
@EBean(scope = Scope.Singleton)
public class OfferPrivateSession implements OfferDownloadController.OfferDownloadControllerListener, OfferGuiSession, OfferGUIControllerDelegate, AnnotationsClosedown {
	private OfferGUIController guiController;
	private OfferSessionListener sessionListener;
	private List<Offer> offers;
	private List<String> displayedOfferIds;
	private String gameKey;
	
	@Bean(OfferDownloadControllerImpl.class)
	OfferDownloadController downloadController;
	
	@Bean(OfferActivationHandlerImpl.class)
	OfferActivationHandler  activationHandler;
	
	@Bean
	Cache  cache;
	
	@Bean
	AnalyticsPostController analyticsPostController;
	
	private Context context;
	
	private OfferBackgroundReceiver backgroundReceiver = null;
	
	/**
	 * Listens for "offerBackgroundLayerActive" on LocalBroadcastManager, so it only receives
	 * broadcasts sent within this process.
	 */
	private class OfferBackgroundReceiver extends BroadcastReceiver {
		private Context context = null;
		private OfferPrivateSession session;
		
		public OfferBackgroundReceiver(OfferPrivateSession session, Context context) {
			this.session = session;
			this.context = context;
			
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
			IntentFilter intentFilter = new IntentFilter("offerBackgroundLayerActive");
			bm.registerReceiver(this, intentFilter);	
		}
		
		/**
		 * Drops the session reference after unregistering, so the receiver no longer keeps the
		 * session reachable.
		 */
		public void unregister() {
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
			bm.unregisterReceiver(this);
			session = null;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("offerBackgroundLayerActive")) {
				session.offerBackgroundChanged(intent);
			}
		}
	}
	
	private Offer pendingOffer = null;
	private int pendingOfferIndex = 0;
	private Activity activity = null;
	private Timer activationTimer = null;
	
	
	public OfferPrivateSession(Context context) {
		this.context = context;
	}
	
	/**
	 * Must run before any other method: it creates the offer lists and the GUI controller that the
	 * rest of the class uses without null checks.
	 */
	public void init(OfferSessionListener listener, String gameKey, OfferSession.StoreType type) {
		this.offers = new ArrayList<Offer>(10);
		this.displayedOfferIds = new ArrayList<String>(10);
		this.gameKey = gameKey;
		this.sessionListener = listener;
		this.guiController = new OfferGUIController(this);
		
		//Register for background layer state broadcasts
		backgroundReceiver = new OfferBackgroundReceiver(this, context);
		
		//Clear any expired items in the cache
		cache.clearCacheOfAllItemsExpiringBefore(new Date());
		
		String encodedUrl = "http%3A%2F%2Fpromo-feed.example";
		String baseUrl = null;

		try {
			// The "offers.feed.server" setting points the download at another server.
			baseUrl = URLDecoder.decode(System.getProperty("offers.feed.server", encodedUrl), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(baseUrl == null || baseUrl.length() == 0) {
			baseUrl = "http://promo-feed.example";
		}
		// The download starts last so OfferDownloaded callbacks find the lists and GUI controller
		// already created.
		downloadController.startDownload(baseUrl, type, this);
		OffersLog.publicAPI("Offers", "*** [Offers] v" + Config.SDK_VERSION + " build " + Config.SDK_BUILD_NUMBER + " (" + "release" + ") ***");
	}

	
	
	//Returns the offers whose IDs are not in the given list of displayed offer IDs
	private List<Offer> getUndisplayedOffers(List<String> offersDisplayedInCounter) {
		// A null list is rejected, but an empty list is allowed and yields a copy of every offer.
		if(offersDisplayedInCounter == null) {
			throw new IllegalArgumentException("Null displayedOffers");
		}
		
		//Get all the offers that are waiting to be displayed
		List<Offer> undisplayedOffers = new ArrayList<Offer>(offers);

		
		if(offersDisplayedInCounter.size() != 0) {  //Then remove the ones that are displayed on the counter
			Iterator<Offer> iterator = undisplayedOffers.iterator();
			while (iterator.hasNext()) {
				Offer offer = iterator.next();
				// Matches on getId().toString() and keeps download order, e.g. offers [A, B, C]
				// with displayed ["B"] gives [A, C].
				if(offersDisplayedInCounter.contains(offer.getId().toString())) {
					iterator.remove();
				}
			}
		}

		return undisplayedOffers;
	}
	
	//Actually shows the offers UI over an activity
	private void showOfferUI(HashMap<String, Object> params) {
		if(!isOverlayAllowed()) {
			showOfferUIFallback(params);
		}
		else
		{
			showUIOverActivity(params);
		}
	}

	/**
	 * Are we allowed to draw over the activity
	 */
	private boolean isOverlayAllowed() {
		boolean result = true;
		return result;
	}
	
	private void showOfferUIFallback(HashMap<String, Object> params) {
		

	}
	
	private void showUIOverActivity(HashMap<String, Object> params) {
		Activity activity = (Activity)params.get("activity");
		OfferSession.OffersCorner corner = (OfferSession.OffersCorner)params.get("corner");
		OfferSession.OffersFrameInterval interval = (OfferSession.OffersFrameInterval)params.get("frameinterval");
		
		OfferConfig config = downloadController.getCurrentOfferConfig();
		OfferGuiTelemetryHandler offerGuiTelemetryHandler = analyticsPostController.getOfferGuiTelemetryHandler();
		guiController.setFrameInterval(interval);
		guiController.activateUIOverActivity(activity, config, gameKey, corner, this, offerGuiTelemetryHandler);
	}
	
	private void resetDisplayState() {
		
	}
	
	//Returns whether there is anything to display in the UI
	public boolean offerDataAvailable() {
		return (this.offers.size() > 0);
	}
	
	//Returns whether the offer display UI is being displayed
	public boolean isUIActive() {
		// A pending activation timer counts as active even before the GUI controller shows
		// anything.
		return activationTimer != null ? true : guiController.isUIActive();
	}
	
	//Returns whether the given offer has already been displayed
	public boolean hasOfferBeenDisplayed(String offerId) {
		if(offerId == null || offerId.isEmpty()) {
			throw new IllegalArgumentException("Invalid offerId supplied");
		}

		return displayedOfferIds.contains(offerId);
	}
	
	//Returns a count of new undisplayed offers to display
	public int remainingNewOffersToDisplay() {
		int count = 0;
		if(offers != null && offers.size() > 0) {
			for(Offer offer : offers) {
				boolean alreadyViewed = false;
				for(String offerId : displayedOfferIds) {
					if(offerId.equals(offer.getId())) {
						alreadyViewed = true;
						break;
					}
				}
				if(!alreadyViewed)
					count++;
			}
		}
		return count;
	}
	
	
	public void addOfferToDisplayedList(String offerId) {
		if(offerId == null || offerId.isEmpty()) {
			throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");
		}
		
		// Duplicates are not filtered, so the same id can appear more than once.
		displayedOfferIds.add(offerId);
	}
	
	//Closes the session and releases its resources
	public void closeSession() {
		// Runs first because deactivateUI still needs guiController. After this, most methods fail
		// until init is called again, and a second closeSession fails at offers.clear().
		deactivateUI();
		this.offers.clear();
		this.offers = null;
		this.displayedOfferIds.clear();
		this.displayedOfferIds = null;
		this.gameKey = null;
		this.sessionListener = null;
		this.guiController = null;
		backgroundReceiver.unregister();
		backgroundReceiver = null;
	}
	
	//Deactivates offers display UI
	public void deactivateUI() {
		// Clearing the activity before hiding the UI makes any activation dialog still queued fail
		// its activity check instead of showing.
		activity =  null;
		resetDisplayState();

		if (!this.isUIActive()) {
			OffersLog.d("Offers","UI already inactive");
		} else {
			this.guiController.deactivateUI(false);
		}
	}
	
	//Displays a dialog to allow the user a chance to confirm the offer activation
	@Background
	void displayActivationDialog(final OfferActivationHandler.DialogType dialogType, final Offer offer) {
		// Runs off the UI thread, then hands over the activity saved at this moment for display on
		// the UI thread.
		doDisplayActivationDialog(this.activity, dialogType, offer);
	}

	/**
	 * Display the dialog with the text
	 * @param activity - the currently active activity where we're going to display the dialog
	 */
	@UiThread
	void doDisplayActivationDialog(final Activity activity, final OfferActivationHandler.DialogType dialogType, final Offer offer) {
		if (offer == null) {
			throw new IllegalArgumentException("No offer to display after dialog");
		}
		
		// Checks the session's current activity, not the argument, so a dialog queued before
		// deactivateUI is not shown.
		if(this.activity == null) {
			throw new IllegalStateException("No activity saved for dialog");
		}
		
		// Only the open-URL dialog is supported; any other type throws before a dialog is built.
		if(dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
			throw new IllegalArgumentException("Only URL dialog type supported");
		}
		
		// The OK button activates this dialog's own offer and index, even when a second dialog was
		// opened before it is clicked.
		pendingOffer = offer;
		final int offerIndex = pendingOfferIndex;
		String dialogTitle = null;
		String dialogContentsMessage = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
        	dialogTitle = "Open Web Page";
        	dialogContentsMessage = "You are about to leave the game to view an offer in the web browser. Would you like to proceed?";
            builder.setCancelable(true)
            	   .setTitle(dialogTitle)
            	   .setMessage(dialogContentsMessage)
            	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {         
                       	public void onClick(final DialogInterface dialog, final int id) {  
                               //Go through the activation handler
                               openOffer(offer, offerIndex);
                               }
                       })
            	   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                       	public void onClick(final DialogInterface dialog, final int id) {
                       		dialog.cancel();
                       	}
            	   	})       
            	   .setOnCancelListener(new DialogInterface.OnCancelListener() {
            		   public void onCancel(final DialogInterface dialog) {}
            	   	});
        }
        
        AlertDialog alert = builder.create();
        OffersLog.d("Offers","Showing activation dialog");
        alert.show();
	}
	
	public void onSaveInstanceState(Activity activity, Bundle bundle) {
		OffersLog.d("Offers","onSaveInstanceState");
		guiController.onSaveInstanceState(activity, bundle);
	}
	
	public void onRestoreInstanceState(Activity activity, Bundle bundle) {
		OffersLog.d("Offers","onRestoreInstanceState");

		// The GUI is restored only when the saved bundle carries "offerUIWasActive".
		if(bundle.containsKey("offerUIWasActive")) {
			OffersLog.d("Offers","UI was active.  Restoring....");
			guiController.onRestoreInstanceState(activity, bundle);
		}
	}
	
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		OffersLog.d("Offers","onConfigurationChanged");
		guiController.onConfigurationChanged(activity, newConfig);
	}

	public void OfferDownloaded(Offer offer) {
		// The list is null after closeSession, so the offer is not kept.
		if(offers != null)
			offers.add(offer);
		
		//We need to update the current config being actively used by the GUI.
		// After closeSession there is no GUI controller to tell.
		if(guiController != null)
			guiController.offerDataUpdatedWithConfig(downloadController.getCurrentOfferConfig());
		
		if (this.analyticsPostController != null)
			analyticsPostController.offerConfigUpdated(this.downloadController.getCurrentOfferConfig());
	}

	public void OfferDownloadControllerFailed(String failureReason) {
		
	}
	
	//Actually shows the offers UI over an activity
	public void activateUIOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval interval) {
		if (activity == null) {
			throw new IllegalArgumentException("Invalid activity specified");
		}
		
		// The activity is stored even when the UI is already active, so later dialogs use the most
		// recent activity.
		this.activity = activity;
		
		if (isUIActive()) {
			OffersLog.d("Offers","UI already active");
		} else if (activationTimer != null) {
			OffersLog.d("Offers","UI activation timer already active");
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>(2);
			params.put("activity", activity);
			params.put("corner", corner);
			params.put("frameinterval", interval);
			showOfferUI(params);
		}
	}

	//Returns the next offer from the list
	public Offer nextOfferDataFromListUsingFilter(ArrayList<String> offersDisplayedInList) {
		Offer nextOffer = null;
		List<Offer> filteredOffers = getUndisplayedOffers(offersDisplayedInList);
		
		// Returns the first undisplayed offer in download order, or null when none remain.
		if(filteredOffers.size() > 0)
			nextOffer = filteredOffers.get(0);
		
		return nextOffer;
	}
	
	//Activates an offer and performs any necessary activation steps using the handler
	public void activateOfferWithIndex(Offer offer, Integer offerIndex) throws IllegalArgumentException {
		// Only the index is validated; it is used just for logging.
		if(offerIndex == null || offerIndex < 0) {
			throw new IllegalArgumentException("Invalid index specified for offer");
		}
		
		OffersLog.d("Offers","Offer activated with [type " + offer.getType() + "][idx " + offerIndex + "]");
		OfferActivationHandler.DialogType dialogType = activationHandler.isDialogRequiredForOffer(offer);
		if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED) {
			// The dialog path is asynchronous: this returns before the user confirms, and
			// activation happens later from the OK button.
			pendingOfferIndex = offerIndex;
			displayActivationDialog(dialogType, offer);
		} else {
			//Activate straight away
			openOffer(offer, offerIndex);
		}
	}

	//Opens the offer through the activation handler and posts the store or web page open event
	private void openOffer(Offer offer, int offerIndex) {
		activationHandler.activateOffer(offer);
		AnalyticsPoster poster = analyticsPostController.getAnalyticsPoster();
		switch (offer.getOfferType()) {
			case OFFER_TYPE_HREF:
				poster.logWebpageOpenEventForOffer(offer, offerIndex);
				break;
			case OFFER_TYPE_GOOGLEPLAY:
			case OFFER_TYPE_AMAZON:
				poster.logAppstoreOpenEventForOffer(offer, offerIndex);
				break;
			default:
				break;
		}
	}
	
	//Returns true if there are new offers to display with a different list of known displayed ids
	public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayedOffers) {
		// A count of 0 always gives false. For example, with 3 offers and 1 displayed, a count of
		// 2 gives true and a count of 3 gives false.
		boolean result = (count == 0) ? false : getUndisplayedOffers(displayedOffers).size() >= count;
		return result;
	}

	//returns the config the app is currently using
	public OfferConfig getOfferConfig() {
		return this.downloadController != null ? this.downloadController.getCurrentOfferConfig() : null;
	}

	//asks the listener to restart drawing when the GUI gives up the screen
	public void guiControllerWillResignScreen() {
		this.sessionListener.restartDrawing();
	}
	
	//asks the listener to pause drawing while the GUI takes over the screen
	public void guiControllerWillTakeOverScreen() {
		this.sessionListener.pauseDrawing();
	}

	//Cleans up any statically allocated objects
	@Override
	public void annotationsClosedown() {
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(this, OfferPrivateSession_.class);
	}	
	
	public void offerBackgroundChanged(Intent intent) {
		// A missing "active" extra is read as false and reported as offersClosed.
		boolean isActiveValue = intent.getBooleanExtra("active",false);
		if(isActiveValue) {
			sessionListener.offersReleased();
		} else {
			sessionListener.offersClosed();			
		}
	}
}
