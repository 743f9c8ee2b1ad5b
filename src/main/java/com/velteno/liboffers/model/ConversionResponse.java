/*
 * Plain mutable bean carrying three string identifiers; every field starts null, and the getters
 * return whatever was last set without validation.
 */
package com.velteno.liboffers.model;

public class ConversionResponse {

    private String trackingId;
    private String sourceId;
    private String targetId;

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setSourceId(final String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(final String targetId) {
        this.targetId = targetId;
    }

    public void setTrackingId(final String trackingId) {
        this.trackingId = trackingId;
    }

}
