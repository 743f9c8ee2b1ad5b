/*
 * Loads offer data, preferring a copy cached under "offerdata" and otherwise downloading it
 * through offerDataController, whose callbacks come back to this object. Downloaded data loses
 * unsupported offer types, is cached with the config's expiry, and its country code is stored for
 * the next request. Either way the offer list is reordered by the config's rotation algorithm.
 * Each offer is then reported to the listener straight from the cache, or has its image fetched
 * through imageDataClient, whose result downloadFinished caches and reports. startDownload must
 * run first, because it sets the listener and the base URL and store type that retries reuse.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.cresthttp.OfferDataController;
import com.velteno.liboffers.cresthttp.OfferDataControllerImpl;
import com.velteno.liboffers.cresthttp.OfferDataDownloadParams;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.util.Iterator;
import java.util.List;

@EBean
public class OfferDownloadControllerImpl implements OfferDataController.OfferDataControllerListener, OfferDownloadController, OfferImageDataClient.OfferImageDataClientResultHandler {	
	@Bean(OfferDataControllerImpl.class)
	OfferDataController offerDataController;
	@Bean(OfferImageDataClientImpl.class)
	OfferImageDataClient imageDataClient;
	@Bean
	Cache cache;
	@RootContext
	Context context;
	@Bean
	UuidUtils uuidUtils;
	
	private final String offerDataCacheKey = "offerdata";
	private OfferDownloadController.OfferDownloadControllerListener listener;
	/**
	 * Once this is set, later startDownload calls only reset the listener, base URL, store type
	 * and retry count, and load nothing.
	 */
	private OfferData offerData;

	String baseUrl;
	OfferSession.StoreType storeType;
	/**
	 * Counts retries of the data download since the last startDownload; at most two follow the
	 * first attempt.
	 */
	int retryCount;
	/**
	 * Last known country code, held in memory and in shared preferences; null until one is saved
	 * or loaded.
	 */
	String countryCode;
	
	// Implementation OfferDownloadController

	@Override
	public void startDownload(final String theBaseUrl, final OfferSession.StoreType theStoreType, final OfferDownloadControllerListener theListener) {
		if(theBaseUrl == null || theBaseUrl.isEmpty()) {
			throw new IllegalArgumentException("Bad baseUrl");
		} else if(theListener == null) {
			throw new IllegalArgumentException("Null listener");
		}
		this.listener = theListener;	

		retryCount = 0;
		baseUrl = theBaseUrl;
		storeType = theStoreType;				
		if(offerData == null) {
			Object rawData = this.cache.getCacheItemForId(offerDataCacheKey);
			if(rawData == null) {
				// Cache miss, download offer data and its contents
				OffersLog.d("Offers", "Starting download of data [baseUrl "+theBaseUrl+"][controller "+this+"]");
				doDownloadOfferData(theBaseUrl, theStoreType);
			} else {
				// Have the offer data in the cache, pull out the offer items
				OfferData offerDataFromCache = null;
				try {
					// A cached object of another class makes the cast throw. The catch leaves the
					// variable null, which falls through to a fresh download.
					offerDataFromCache = (OfferData)rawData;
				} catch(Exception e) {
					
				}
				if(offerDataFromCache == null) {
					// Couldn't decode the offer data from the cache, just download it again
					OffersLog.e("Offers", "Error decoding cached offer data - downloading");
					doDownloadOfferData(theBaseUrl, theStoreType);
				} else {
					OffersLog.d("Offers", "Found the OfferData in the cache [OfferData "+offerDataFromCache+"]");				
					offerData = offerDataFromCache;
					
					// Rotation runs on every load from the cache, because the cached copy is
					// written before rotation in offerDataDownloaded.
					applyRotation(offerData);	
					processOffers();
				}
			}
		} else {
			OffersLog.d("Offers", "Already got data on startDownload() [controller "+this+"]");
		}
	}

	/**
	 * Gathers device, app and user details into the request and starts the data download with this
	 * object as listener. The result arrives in offerDataDownloaded or offerDataDownloadFailed.
	 * The country code is null on a first run with nothing saved.
	 */
	@Background
	public void doDownloadOfferData(final String theBaseUrl, OfferSession.StoreType theStoreType) {
		final String theAppName = DeviceUtils.getApplicationName(context);
		
		OfferDataDownloadParams params = new OfferDataDownloadParams();
		params.baseUrl = theBaseUrl;
		params.sdk = Config.getSDKString()+","+Config.getOffersAPIString();
		params.screenSize = DeviceUtils.screenBoundsString(context);
		params.bundleId = theAppName;
		params.uname = DeviceUtils.deviceUname(context);
		params.userId = uuidUtils.getUuid();		
		params.setStoreType(theStoreType);		
		params.countryCode = loadCountryCode();
		
		offerDataController.initWithConfig(params, null);
		offerDataController.startDownload(this);
	}
	
	@Override
	public OfferConfig getCurrentOfferConfig() {
		return offerData == null ? null : offerData.getOfferConfig();
	}
	
	// Implementation OfferDataController.OfferDataControllerListener
	
	@Override
	@UiThread
	public void offerDataDownloaded(OfferData offerData) {
		// Offer data download succeeded
		OffersLog.d("Offers", "Download of offer data succeeded - "+offerData);
		// Uses the controller's current data rather than the parameter, which is only logged.
		this.offerData = offerDataController.getCurrentOfferData();
		
		// Filtering before the cache write means the cached copy never holds the removed offer
		// types.
		removeUnsupportedOffers(this.offerData.getOffers());
		
		// The file is written at once, so it holds the filtered but unrotated list, expiring at
		// the config's default date.
		this.cache.putCacheItemForId(offerDataCacheKey, this.offerData, this.offerData.getOfferConfig().defaultExpiryDate());
		
		saveCountryCode(this.offerData.getOfferConfig().getCountryCode());
		
		applyRotation(this.offerData);
		processOffers();
	}
	
	/**
	 * With retryCount at 0, the first failure raises it to 1 and retries, and the next raises it
	 * to 2 and retries again. A third failure at 2 tells the listener and stops, so three attempts
	 * are made in all.
	 */
	@Override
	@UiThread
	public void offerDataDownloadFailed(String errorDescription) {
		// Error downloading OfferData
		OffersLog.e("Offers", "Failed to download offer data [reason "+errorDescription+"][tried "+this.retryCount+"]");
		// The listener hears of the failure only when no retry follows.
		if(this.retryCount >= 2)
			listener.OfferDownloadControllerFailed("Failed to download offer data [reason "+errorDescription+"][tried "+this.retryCount+"]");	
		
		// Retry up to two more times
		if(this.retryCount < 2) {
			this.retryCount++;
			OffersLog.d("Offers", "Retrying download...");
			doDownloadOfferData(baseUrl, storeType);
		}
	}
	
	/**
	 * Replaces the data's offer list with the order produced by the provider chosen from the
	 * config's rotation algorithm, and throws when no provider matches.
	 */
	void applyRotation(OfferData offerData) {
		if(offerData == null) {
			throw new IllegalArgumentException("No offerData provided");
		}
		// Check how we're supposed to do the rotation
		OfferConfig offerConfig = offerData.getOfferConfig();
		final OfferListProvider listProvider = OfferListProviderFactory.providerForRotationAlgorithm(offerConfig.getDecodedRotationAlgorithm());
		if(listProvider == null) {
			throw new IllegalStateException("Didn't get a provider");
		}
		listProvider.initWithOffers(offerData.getOffers());		
		offerData.setOffers(listProvider.getOffers());
	}
	
	/**
	 * Removes offers of the three listed types in place through the iterator, which avoids a
	 * ConcurrentModificationException. The cases fall through to one remove, and every other type
	 * stays.
	 */
	void removeUnsupportedOffers(List<Offer> offers) {
		if(offers != null && !offers.isEmpty()) {
			for(Iterator<Offer> iterator = offers.iterator();iterator.hasNext();) {
				Offer nextOffer = iterator.next();
				switch(nextOffer.getOfferType()) {
					case OFFER_TYPE_INTERSTITIAL:
					case OFFER_TYPE_UNKNOWN:
					case OFFER_TYPE_SAMSUNG:
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * Uses each offer's image name as its cache key. A cached Offer goes straight to the listener,
	 * and a miss starts an image download whose result arrives in downloadFinished. A cached value
	 * of another class is skipped, with no download and no callback.
	 */
	private void processOffers() {
		if(this.offerData == null) {
			throw new IllegalStateException("No this.offerData");
		} else if(this.offerData.getOffers() != null) {
			for(Offer offer : this.offerData.getOffers()) {
				// Check if we've already downloaded this image
				Object cachedOffer = this.cache.getCacheItemForId(offer.getImageName());
				if(cachedOffer == null) {
					// Bitmap isn't in the cache start the download
					OffersLog.d("Offers", "Starting image data download [URL "+offer.getImage()+"]");
					this.imageDataClient.downloadImageDataForOffer(offer, this);
				} else {
					if(cachedOffer instanceof Offer) {
						Offer theOffer = (Offer)cachedOffer;
						OffersLog.d("Offers", "Found the offer in the cache [offer "+offer+"]");
						this.listener.OfferDownloaded(theOffer);
					}
				}
			}
		}		
	}
	
	// Implementation OfferImageDataClient.OfferImageDataClientResultHandler

	@Override
	@UiThread
	public void downloadFinished(boolean succeeded, Offer offer) {
		// Success is judged by the bitmap bytes on the offer, not by the flag, and on failure the
		// listener hears nothing. The whole offer, bytes included, is cached under its image name
		// with its own expiry.
		if(offer.getBitmapData() != null) {
			OffersLog.d("Offers", "Image download finished [URL "+offer.getImage()+"]");
			this.cache.putCacheItemForId(offer.getImageName(), offer, offer.defaultExpiryDate());
			listener.OfferDownloaded(offer);
		} else {
			OffersLog.e("Offers", "Failed to download image [URL "+offer.getImage()+"]");
		}
	}	
	
	
	/**
	 * Keeps the code in memory and in the "ConversionAnalyticsPoster" preferences; commit writes
	 * synchronously.
	 */
	private void saveCountryCode(final String theCountryCode) {
		countryCode = theCountryCode;
		SharedPreferences preferences = context.getSharedPreferences("ConversionAnalyticsPoster", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("countryCode", theCountryCode);
		editor.commit();
	}

	
	private String loadCountryCode() {	
		// Preferences are read only while the field is null, so a saved or loaded code is reused
		// without another read.
		if(countryCode == null) {
			SharedPreferences preferences = context.getSharedPreferences("ConversionAnalyticsPoster", Context.MODE_PRIVATE);
			if(preferences.contains("countryCode")) {
				countryCode = preferences.getString("countryCode", null);
			} else {
				countryCode = null;
			}
		}
		
		return countryCode;
	}	
}
