/*
 * Shows a count badge in a corner of the parent view: a badge sprite with a bold white centred
 * TextView laid over the same box, in y-down pixels. initialise builds both views, places them
 * inset from the corner and starts fully transparent with a target alpha of 1. Each update lays
 * the views out from the current values, then eases alpha, scale and position toward their
 * targets. An "update" message resizes the badge to fit new text; a "shutdown" message fades it
 * out, after which the node asks the scenegraph to remove it. initialise must run before update or
 * processMessage, because both use the views it creates.
 */
package com.velteno.liboffers.gui.bubblegui.badgenode.imageview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.imageview.SpriteImageViewImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * The mirror of BadgeNodeOpenGLImpl with image views: a badge image in the "parentview" with the
 * count over it as text, in y-down view coordinates. It fades in after initialise, fades out on a
 * "shutdown" message, and then removes itself.
 */
public class BadgeNodeImageViewImpl implements SceneNode {
    private Sprite badgeSprite;
    private TextView textView;
    private Context context;
    private OfferSession.OffersCorner corner;
    /**
     * Centre of the badge; currentScale is its half-size, so the drawn box is twice currentScale
     * on each axis.
     */
    private PointF currentPosition = new PointF();
    private PointF currentScale = new PointF();
    private float alpha;
    /**
     * The values update eases toward; processMessage changes them, and initialise sets them to the
     * starting values.
     */
    private float targetAlpha;
    private PointF targetScale;
    private PointF targetPosition;
    /**
     * Set by a "shutdown" message; once alpha has settled, update removes the node from the scene.
     */
    private boolean closing;

    public BadgeNodeImageViewImpl(Context context) {
        this.context = context;
    }

    /** Inset of 16 x 15 content-scaled units from the chosen corner. */
    private PointF cornerPosition(OfferSession.OffersCorner corner) {
        // Example: with a scale factor of 2 and bounds of 1080 x 1920, the bottom-right corner
        // gives (1080 - 32, 1920 - 30) = (1048, 1890).
        float scale = DeviceUtils.contentScaleFactor(context);
        RectF bounds = DeviceUtils.screenbounds(context);
        // Both right-hand corners count as right, and both bottom corners count as not top.
        boolean right = corner != OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT && corner != OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT;
        boolean top = corner == OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT || corner == OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT;
        return new PointF(right ? bounds.width() - 16 * scale : 16 * scale, top ? 15 * scale : bounds.height() - 15 * scale);
    }

    void updateFrames() {
        // The centre minus the half-size gives the top-left corner. Example: centre (1048, 1890)
        // and half-size (32, 32) give left 1016, top 1858, width 64 and height 64.
        int left = (int) (currentPosition.x - currentScale.x);
        int top = (int) (currentPosition.y - currentScale.y);
        int width = (int) (currentScale.x * 2);
        int height = (int) (currentScale.y * 2);
        badgeSprite.setFrame(new RectF(left, top, width, height));
        // The text view is measured and laid out directly on the badge box, so its centred text
        // lines up with the sprite.
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        textView.layout(left, top, left + width, top + height);
    }

    @Override
    public void initialise(HashMap<String, Object> data) {
        OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + data);
        // "parentview" must hold a ViewGroup; both views are added to it.
        ViewGroup parent = (ViewGroup) data.get("parentview");
        closing = false;
        corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (data.containsKey("corner")) corner = (OfferSession.OffersCorner) data.get("corner");
        float scale = DeviceUtils.contentScaleFactor(context);
        // A half-size of 16 scaled units, so the badge starts 32 units square; targetScale starts
        // equal, so the size does not animate until an "update" message arrives.
        currentScale = new PointF(16 * scale, 16 * scale);
        targetScale = currentScale;
        setPosition(cornerPosition(corner));
        targetPosition = currentPosition;
        badgeSprite = new SpriteImageViewImpl(context, "badge", "badge.png", parent);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * scale);
        textView.setText((String) data.get("text"));
        parent.addView(textView);
        // Only alpha starts away from its target, so the first updates fade the badge in.
        setAlphaMultiplier(0.0f);
        targetAlpha = 1.0f;
        // Lays the views out once, so they have a frame before the first update.
        updateFrames();
    }

    @Override
    public void processMessage(HashMap<String, Object> data) {
        OffersLog.d("OffersBadgeNode", "Badge Node received message: " + data);
        String identifier = (String) data.get("identifier");
        // Every message must carry an "identifier"; a message without one throws here.
        if (identifier.equals("update")) {
            String text = (String) data.get("text");
            if (text != null) {
                textView.setText(text);
                float scale = DeviceUtils.contentScaleFactor(context);
                // The width grows by 8 units for each character, plus 8. Example: the text "12"
                // gives a half-width of (8 + 16) * scale = 24 * scale, so the badge is 48 units
                // wide and stays 32 tall. The position is recomputed from the corner using the
                // current screen bounds.
                targetScale = new PointF((8 + text.length() * 8) * scale, 16 * scale);
                targetPosition = cornerPosition(corner);
            }
        } else if (identifier.equals("shutdown")) {
            targetAlpha = 0.0f;
            closing = true;
        }
    }

    /** Eases alpha by 0.4 and scale and position by 0.7 of the gap each step, as the OpenGL badge. */
    @Override
    public void update(double currentTime, double deltaTime) {
        // The views are laid out from the values of the previous step, before this step's easing.
        updateFrames();
        float diff = targetAlpha - alpha;
        // Alpha moves 0.4 of the remaining gap per unit of deltaTime and is clamped to [0, 1].
        // Example: with deltaTime 1 it goes 0, 0.4, 0.64 and so on, until it is within 0.001 of
        // the target.
        if (Math.abs(diff) > 0.001f) {
            setAlphaMultiplier(Math.min(Math.max(diff * 0.4f * (float) deltaTime + alpha, 0.0f), 1.0f));
        } else if (closing) {
            // Removal waits until the fade has settled, so a closing badge first reaches zero
            // alpha.
            removeFromScene();
        }
        float step = 0.7f * (float) deltaTime;
        // Clamping to [0, target] eases growth toward the target, but a shrink snaps straight to
        // it. Example: current 48 and target 32 give 36.8, which min() cuts to 32.
        currentScale = new PointF(Math.min(Math.max(currentScale.x + (targetScale.x - currentScale.x) * step, 0.0f), targetScale.x),
                Math.min(Math.max(currentScale.y + (targetScale.y - currentScale.y) * step, 0.0f), targetScale.y));
        currentPosition = new PointF(currentPosition.x + (targetPosition.x - currentPosition.x) * step,
                currentPosition.y + (targetPosition.y - currentPosition.y) * step);
    }

    /**
     * Nothing to draw; the views added to the parent draw themselves.
     */
    @Override
    public void draw(float[] projectionMatrix) {
    }

    @Override
    public void shutdown() {
        // Drops the views so later setAlphaMultiplier calls touch nothing.
        if (badgeSprite != null) {
            badgeSprite.shutdown();
            badgeSprite = null;
        }
        if (textView != null) {
            // The text view is detached from whatever parent currently holds it.
            ViewGroup parent = (ViewGroup) textView.getParent();
            if (parent != null) {
                parent.removeView(textView);
            }
            textView = null;
        }
    }

    /**
     * Any release removes the badge; the intent is not inspected.
     */
    public void offerReleased(Intent intent) {
        removeFromScene();
    }

    public void removeFromScene() {
        Scenegraph.getInstance().removeNode(this);
    }

    @Override
    public PointF position() {
        return currentPosition;
    }

    @Override
    public void setPosition(PointF position) {
        currentPosition = position;
    }

    @Override
    public PointF scale() {
        return currentScale;
    }

    @Override
    public void setScale(PointF scale) {
        currentScale = scale;
    }

    @Override
    public float alphaMultiplier() {
        return alpha;
    }

    @Override
    public void setAlphaMultiplier(float alphaMultiplier) {
        // Alpha is stored even after shutdown has dropped the views.
        alpha = alphaMultiplier;
        if (badgeSprite != null) badgeSprite.updateAlpha(alphaMultiplier);
        if (textView != null) textView.setAlpha(alphaMultiplier);
    }

    @Override
    public PointF direction() {
        // The badge neither moves, rotates nor collides: direction, rotation and velocity return
        // null, so callers must not dereference them.
        return null;
    }

    @Override
    public void setDirection(PointF direction) {
    }

    @Override
    public float speed() {
        return 0;
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public PointF rotation() {
        return null;
    }

    @Override
    public void setRotation(PointF rotation) {
    }

    @Override
    public boolean collisionEnabled() {
        return false;
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled) {
    }

    @Override
    public boolean allowCollisionChanges() {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges) {
    }

    @Override
    public boolean hitTest(PointF point) {
        // Both hit tests return false, so touches never land on the badge.
        return false;
    }

    @Override
    public boolean hitTest(PointF point, float radius) {
        return false;
    }

    @Override
    public float radius() {
        return 0;
    }

    @Override
    public PointF velocity() {
        return null;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
