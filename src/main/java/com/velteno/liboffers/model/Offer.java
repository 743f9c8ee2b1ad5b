/*
 * Serializable description of one offer, built through setters, that derives two values from its
 * raw fields: a typed OfferType parsed from the type string, and a Bitmap decoded on demand from
 * stored image bytes. A new expiry date can be computed from TTL_MILLIS, and toString lists the
 * descriptive fields but leaves out the bitmap bytes and the weighted priority.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

import org.codegist.common.lang.ToStringBuilder;

public class Offer implements Serializable {

    public enum OfferType {
        OFFER_TYPE_UNKNOWN, OFFER_TYPE_HREF, OFFER_TYPE_INTERSTITIAL, OFFER_TYPE_GOOGLEPLAY, OFFER_TYPE_AMAZON, OFFER_TYPE_SAMSUNG
    };

    /**
     * 1000*60*60*24 gives 86,400,000 in int arithmetic, and multiplying by 4L gives 345,600,000 ms
     * as a long, which is four days.
     */
    public static Long TTL_MILLIS = 1000 * 60 * 60 * 24 * 4l; // msecs * seconds * minutes * hours * days
    private static final long serialVersionUID = -3656838681570812185L;

    /**
     * Adds TTL_MILLIS to the current time, so each call returns a new Date measured from the
     * moment of the call.
     */
    public Date defaultExpiryDate() {
        final Date date = new Date();
        date.setTime(date.getTime() + Offer.TTL_MILLIS);
        return date;
    }

    private Long id;
    /**
     * Raw type string, which only getOfferType interprets.
     */
    private String type;
    private String targetBundleId;
    private String htmlPackage;
    private String href;
    private String image;
    private String imageName;
    private String name;
    private Boolean embeddedWebView;
    private Double weightedPriority;
    /**
     * Kept as bytes so it is serialised with the offer; getPurgableBitmap decodes it when asked.
     */
    private byte[] bitmapData;

    public byte[] getBitmapData() {
        return bitmapData;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    public String getHref() {
        return href;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public Long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }

    /**
     * Throws IllegalStateException when type is null or empty; the matches are exact and
     * case-sensitive, so "weblink" gives OFFER_TYPE_HREF while "WebLink" or any unlisted value
     * falls through to OFFER_TYPE_UNKNOWN.
     */
    public OfferType getOfferType() {
        OfferType ret = OfferType.OFFER_TYPE_UNKNOWN;
        if (type == null || type.isEmpty()) {
            throw new IllegalStateException("No offer type set");
        }
        if (type.equals("weblink")) {
            ret = OfferType.OFFER_TYPE_HREF;
        } else if (type.equals("interstitial")) {
            ret = OfferType.OFFER_TYPE_INTERSTITIAL;
        } else if (type.equals("googleplay")) {
            ret = OfferType.OFFER_TYPE_GOOGLEPLAY;
        } else if (type.equals("amazon")) {
            ret = OfferType.OFFER_TYPE_AMAZON;
        } else if (type.equals("samsung")) {
            ret = OfferType.OFFER_TYPE_SAMSUNG;
        }
        return ret;
    }

    /**
     * Decodes the whole byte array again on every call and returns null when no bytes are set;
     * BitmapFactory also returns null for bytes it cannot decode.
     */
    public Bitmap getPurgableBitmap() {
        Bitmap ret = null;
        if (bitmapData != null) {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            ret = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opt);
        }
        return ret;
    }

    public String getTargetBundleId() {
        return targetBundleId;
    }

    public String getType() {
        return type;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    public void setBitmapData(final byte[] data) {
        bitmapData = data;
    }

    public void setEmbeddedWebView(final Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public void setHref(final String href) {
        this.href = href;
    }

    public void setHtmlPackage(final String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    public void setImageName(final String imageName) {
        this.imageName = imageName;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTargetBundleId(final String bundleId) {
        targetBundleId = bundleId;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setWeightedPriority(final Double weightedPriority) {
        this.weightedPriority = weightedPriority;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("name", name).append("id", id).append("bundle", targetBundleId).append("href", href)
                .append("imagename", imageName).append("image", image).append("type", type).append("html", htmlPackage).append("webview", embeddedWebView)
                .toString();
    }

}
