/*
 * Parses the terms server's JSON once in its constructor into read-only fields and keeps the raw
 * text, so toJson and toString give back exactly what was parsed and SharedData can store and
 * rebuild it.
 */
package com.velteno.libterms.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration the terms server sends. A field the server leaves out stays null.
 */
public class TermsConfig {
    private final String json;
    private final Integer ageRequired;
    private final Boolean requiresTermsAccept;
    private final Boolean requiresReaccept;
    private final String countryCode;
    private final int version;
    private final String eulaUrl;
    private final String privacyPolicyUrl;
    private final String termsOfServiceUrl;

    /**
     * Throws JSONException on text that is not a JSON object; fromJson is the only way in.
     */
    private TermsConfig(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.json = json;
        // has is checked first so a missing key gives null; a present value that cannot be read as
        // an int or boolean throws.
        ageRequired = object.has("ageRequired") ? object.getInt("ageRequired") : null;
        requiresTermsAccept = object.has("requiresTermsAccept") ? object.getBoolean("requiresTermsAccept") : null;
        requiresReaccept = object.has("requiresReaccept") ? object.getBoolean("requiresReaccept") : null;
        // optString's fallback of null makes a missing key null.
        countryCode = object.optString("countryCode", null);
        // Unlike the others, version is a primitive: a missing or unreadable value gives 0.
        version = object.optInt("version", 0);
        eulaUrl = object.optString("eulaUrl", null);
        privacyPolicyUrl = object.optString("privacyPolicyUrl", null);
        termsOfServiceUrl = object.optString("termsOfServiceUrl", null);
    }

    public static TermsConfig fromJson(String json) throws JSONException {
        return new TermsConfig(json);
    }

    public String toJson(){
        return json;
    }

    public Integer getAgeRequired(){
        return ageRequired;
    }

    public Boolean getRequiresTermsAccept(){
        return requiresTermsAccept;
    }

    public Boolean getRequiresReaccept(){
        return requiresReaccept;
    }

    public String getCountryCode(){
        return countryCode;
    }

    public int getVersion(){
        return version;
    }

    public String getEulaUrl(){
        return eulaUrl;
    }

    public String getPrivacyPolicyUrl(){
        return privacyPolicyUrl;
    }

    public String getTermsOfServiceUrl(){
        return termsOfServiceUrl;
    }

    @Override
    public String toString(){
        return json;
    }
}
