package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.Intent;

import com.velteno.liboffers.model.Offer;

import java.util.HashMap;

/**
 * The view over the activity that shows the offer bubbles, their badge and the grey background
 * layer.
 */
public interface BubbleViewController {
    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> params);

    int numberOfBubblesActive();

    void updateBadgeNotification(HashMap<String, Object> params);

    void removeBadgeNotification();

    void offerReleased(Intent intent);

    void offerRemoved(Intent intent);

    void parseProperties(HashMap<String, Object> settings);

    void setBackgroundLayerEnabled(boolean enabled);

    boolean backgroundLayerEnabled();

    void cleanup();

    int getVisibility();

    void setVisibility(int visibility);
}
