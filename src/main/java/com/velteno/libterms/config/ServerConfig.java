package com.velteno.libterms.config;

/**
 * Versions sent to the terms server with each config request.
 */
public class ServerConfig {
    public static final String SDK_VERSION = "2.41";
    public static final String SDK_BUILD_NUMBER = "419";
    public static final String API_VERSION = "1";

    /** For example "terms-2.41-419_termsapi-1". */
    public static String getCombinedSDKAndAPIString(){
        return "terms-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER + "_termsapi-" + API_VERSION;
    }
}
