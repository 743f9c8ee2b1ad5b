/*
 * Holds fixed version, build and server constants for the offers library, plus two static helpers
 * that join them into identifier strings, so nothing needs setting up before use.
 */
package com.velteno.liboffers.config;

public class Config {

	public static final String SDK_VERSION = "2.0";
	public static final String SDK_BUILD_NUMBER = "367";
	public static final String OFFERS_API_VERSION = "1.5";

	public static final String OFFERS_API_NAME = "offersapi";

	// name of the target project
	public static final String TARGET_NAME = "offers";

	// URL-encoded server address
	public static final String OFFERS_SERVER = "http%3A%2F%2Foffers-server.example";
	/**
	 * Same address as OFFERS_SERVER but not percent-encoded.
	 */
	public static final String OFFERS_SERVER_FALLBACK = "http://offers-server.example";

	public static final String CONVERSION_SERVER = "http://conversion-tracker.example:8080/ConversionTracker/";
	public static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Joins the two fields, giving "offers-2.0-367" with the current values.
	 */
	public static String getSDKString(){
		return "offers-" + Config.SDK_VERSION + "-" + Config.SDK_BUILD_NUMBER;
	}

    /**
     * Gives "offersapi-1.5" with the current values.
     */
    public static String getOffersAPIString(){
        return Config.OFFERS_API_NAME + "-" + Config.OFFERS_API_VERSION;
    }

}
