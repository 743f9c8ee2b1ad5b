package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * A scene node showing one offer in a bubble. The broadcasts carry the hash code of the bubble
 * they are meant for.
 */
public interface BubbleNode extends SceneNode {
    void activateOffer(Intent intent);

    void closeOffer(Intent intent);

    void removeNode(Intent intent);

    void offerReleased(Intent intent);

    float targetSpeed();

    void setIconOffset(PointF offset);

    float iconScaleFactor();

    void setIconScale(float scale);
}
