/*
 * Serializable bundle of display and telemetry settings, mostly plain getters and setters, plus
 * three values derived from it: rotationAlgorithm is decoded into the RotationAlgorithm enum, the
 * telemetryStreams string is probed for single-letter flags, and defaultExpiryDate adds TTL_MILLIS
 * to the current time. Every field starts null and stays null until it is set, so callers of the
 * boxed getters must handle null; only the derived methods fall back to a default (UNKNOWN or
 * false).
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Date;

import org.codegist.common.lang.ToStringBuilder;

public class OfferConfig implements Serializable {

    public enum RotationAlgorithm {
        UNKNOWN, ORDERED_LIST, ROUND_ROBIN, COMPLETELY_RANDOM, WEIGHTED_RANDOM
    };

    private static final long serialVersionUID = -4659459355130365769L;

    /**
     * 1000*60*60*24*1 gives 86,400,000, which still fits in an int, and dividing by 6L then gives
     * 14,400,000 as a long.
     */
    public static Long TTL_MILLIS = 1000 * 60 * 60 * 24 * 1 / 6l; // msecs * seconds * minutes * hours * days
    // 14400000 = 4 hours

    private String gameName;
    private Boolean enforceOrder;
    private Integer numberOfOffersAutoReleased;
    private Integer numberOfOffersCornerTap;
    private Integer numberOfOffers;
    private String countryCode;
    /**
     * Compact string of flag letters, tested by hasTelemetryStream rather than parsed into a list.
     */
    private String telemetryStreams;
    private Integer telemetryThrottle;
    private Boolean greyBackground;
    private String latestVersion;
    private Integer firstOfferWait;
    private String googleAccount;
    private Boolean disableEmbeddedAppStore;
    private Double bubbleSizeAdjust;
    private Double cornerPositionAdjust;
    /**
     * Raw name string, which getDecodedRotationAlgorithm turns into the enum.
     */
    private String rotationAlgorithm;

    public OfferConfig() {
    }

    /**
     * Same scheme as the expiry date in Offer, but with this class's TTL, so the date returned is
     * four hours ahead rather than four days.
     */
    public Date defaultExpiryDate() {
        final Date date = new Date();
        date.setTime(date.getTime() + OfferConfig.TTL_MILLIS);
        return date;
    }

    /**
     * Tests for the letter anywhere in the string, so "ov" turns on the "o" and "v" checks but not
     * "e"; a null string turns off every stream.
     */
    private boolean hasTelemetryStream(final String string) {
        return telemetryStreams != null ? telemetryStreams.contains(string) : false;
    }

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Compares exactly, case-sensitively, against the enum constant names; null, "round_robin" or
     * any other unlisted string gives UNKNOWN.
     */
    public RotationAlgorithm getDecodedRotationAlgorithm() {
        RotationAlgorithm ret = RotationAlgorithm.UNKNOWN;
        if (rotationAlgorithm != null) {
            if (rotationAlgorithm.equals("ORDERED_LIST")) {
                ret = RotationAlgorithm.ORDERED_LIST;
            } else if (rotationAlgorithm.equals("ROUND_ROBIN")) {
                ret = RotationAlgorithm.ROUND_ROBIN;
            } else if (rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
                ret = RotationAlgorithm.COMPLETELY_RANDOM;
            } else if (rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
                ret = RotationAlgorithm.WEIGHTED_RANDOM;
            }
        }
        return ret;
    }

    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public Boolean getEnforceOrder() {
        return enforceOrder;
    }

    public Integer getFirstOfferWait() {
        return firstOfferWait;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public Boolean getGreyBackground() {
        return greyBackground;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public Integer getNumberOfOffers() {
        return numberOfOffers;
    }

    public Integer getNumberOfOffersAutoReleased() {
        return numberOfOffersAutoReleased;
    }

    public Integer getNumberOfOffersCornerTap() {
        return numberOfOffersCornerTap;
    }

    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    public String getTelemetryStreams() {
        return telemetryStreams;
    }

    public Integer getTelemetryThrottle() {
        return telemetryThrottle;
    }

    public void setBubbleSizeAdjust(final Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public void setCornerPositionAdjust(final Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDisableEmbeddedAppStore(final Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public void setEnforceOrder(final Boolean enforceOrder) {
        this.enforceOrder = enforceOrder;
    }

    public void setFirstOfferWait(final Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }

    public void setGameName(final String gameName) {
        this.gameName = gameName;
    }

    public void setGoogleAccount(final String googleAccount) {
        this.googleAccount = googleAccount;
    }

    public void setGreyBackground(final Boolean greyBackground) {
        this.greyBackground = greyBackground;
    }

    public void setLatestVersion(final String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setNumberOfOffers(final Integer numOffers) {
        numberOfOffers = numOffers;
    }

    public void setNumberOfOffersAutoReleased(final Integer numberOfOffersAutoReleased) {
        this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
    }

    public void setNumberOfOffersCornerTap(final Integer numberOfOffersCornerTap) {
        this.numberOfOffersCornerTap = numberOfOffersCornerTap;
    }

    public void setRotationAlgorithm(final String rotationAlgorithm) {
        this.rotationAlgorithm = rotationAlgorithm;
    }

    public void setTelemetryStreams(final String telemetryStreams) {
        this.telemetryStreams = telemetryStreams;
    }

    public void setTelemetryThrottle(final Integer telemetryThrottle) {
        this.telemetryThrottle = telemetryThrottle;
    }

    /**
     * Each of these three checks one letter: "o" here, then "e" and "v" in the two methods below.
     */
    public boolean telemetryStreamsConversionEnabled() {
        return hasTelemetryStream("o");
    }

    public boolean telemetryStreamsGoogleEventsEnabled() {
        return hasTelemetryStream("e");
    }

    public boolean telemetryStreamsGooglePageViewsEnabled() {
        return hasTelemetryStream("v");
    }

    @Override
    public String toString() {
        // Uses short labels, and telemetryThrottle is the one field it leaves out.
        return new ToStringBuilder(this).append("name", gameName).append("order", enforceOrder).append("autoRel", numberOfOffersAutoReleased)
                .append("cornTap", numberOfOffersCornerTap).append("numOffs", numberOfOffers).append("country", countryCode).append("telem", telemetryStreams)
                .append("grey", greyBackground).append("latVer", latestVersion).append("offWait", firstOfferWait).append("google", googleAccount)
                .append("disEmbed", disableEmbeddedAppStore).append("bubSiz", bubbleSizeAdjust).append("corner", cornerPositionAdjust)
                .append("rotation", rotationAlgorithm).toString();
    }
}
