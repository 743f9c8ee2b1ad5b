package com.velteno.liboffers.gui.renderer;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * An image drawn by a renderer: placed by frame, position, rotation and scale, or by a matrix.
 */
public interface Sprite {
    String getIdentifier();

    void setFrame(RectF frame);

    void setWidth(int width);

    void setHeight(int height);

    void setPosition(PointF position);

    void setRotation(PointF rotation);

    void setScale(float scaleX, float scaleY);

    void setMatrix(float[] matrix);

    void updateAlpha(float alpha);

    void drawWithProjectionMatrix(float[] projectionMatrix);

    void shutdown();
}
