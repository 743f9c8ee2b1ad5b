/*
 * Carries the parameters that the offer download sends. Fields are public and set directly, except
 * storeType, which setStoreType maps from the OfferSession enum to a lowercase name.
 */
package com.velteno.liboffers.cresthttp;

import com.velteno.liboffers.OfferSession;

public final class OfferDataDownloadParams {
	public String uname;
	public String userId;
	public String bundleId;
	public String screenSize; // Device screen size
	public String countryCode; // Country Code (optional)
	public String sdk; // SDK version
	public String storeType;
	public String baseUrl; // Base URL for Offers SDK

	/**
	 * A null storeType makes the switch throw NullPointerException, and an enum constant without a
	 * case throws IllegalStateException.
	 */
	public void setStoreType(OfferSession.StoreType storeType) {
		switch (storeType) {
		case STORE_TYPE_AMAZON:
			this.storeType = "amazon";
			break;
		case STORE_TYPE_GOOGLE_PLAY:
			this.storeType = "googleplay";
			break;
		case STORE_TYPE_SAMSUNG:
			this.storeType = "samsung";
			break;
		default:
			throw new IllegalStateException("Unrecognised store type");
		}
	}
}
