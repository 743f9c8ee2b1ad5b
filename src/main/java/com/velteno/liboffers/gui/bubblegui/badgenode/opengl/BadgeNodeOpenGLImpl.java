/*
 * Draws an offer badge as an OpenGL scene node: a badge image sprite with a text sprite on top,
 * placed near a screen corner. initialise must run first, since it creates both sprites and sets
 * the targets that update eases alpha, scale and position toward. processMessage either rebuilds
 * the text with a new target scale ("update") or starts a fade-out ("shutdown"). Once the fade-out
 * finishes, update takes the node out of the Scenegraph. update rebuilds the sprite matrices from
 * the state before that frame's step, so what is drawn trails the animation by one step.
 */
package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class BadgeNodeOpenGLImpl implements SceneNode {
	private Sprite textSprite;
	private Sprite badgeSprite;
	private Context context;
	private OfferSession.OffersCorner corner;
	private PointF currentPosition;
	private String text;
	private PointF textOffset;
	private float alpha;
	private PointF currentScale;
	private float textScale;
	private Point badgeSize;
	private float textSize;
	private Typeface typeface;
	private int textColor;
	private int textStyle;
	private float targetAlpha;
	private PointF targetScale;
	private PointF targetPosition;
	private boolean closing;

	public BadgeNodeOpenGLImpl(Context context) {
		this.context = context;
		this.currentPosition = new PointF();
		this.currentScale = new PointF();
		this.badgeSize = new Point();
		this.textOffset = new PointF();
	}

	/**
	 * Starts from an inset of 16 by 15 times the content scale and mirrors it across the screen as
	 * the corner needs. For example, bottom-right with width 1080 and scale 3 gives (1032, 45).
	 * Top corners subtract from the height, so y grows upward here. Any corner without its own
	 * case falls to bottom-right.
	 */
	private PointF cornerPosition(OfferSession.OffersCorner corner) {
		float scale = DeviceUtils.contentScaleFactor(this.context);
		PointF res = new PointF(16 * scale, 15 * scale);
		RectF bounds = DeviceUtils.screenbounds(this.getContext());
		switch (corner) {
			case OFFERS_CORNER_BOTTOM_LEFT:
				break;
			case OFFERS_CORNER_BOTTOM_RIGHT:
			default:
				res = new PointF(bounds.width() - res.x, res.y);
				break;
			case OFFERS_CORNER_TOP_LEFT:
				res = new PointF(res.x, bounds.height() - res.y);
				break;
			case OFFERS_CORNER_TOP_RIGHT:
				res = new PointF(bounds.width() - res.x, bounds.height() - res.y);
		}
		return res;
	}

	/*package*/ void updateMatrices() {
		// The badge is translated to the current position and then scaled by currentScale. The
		// text is translated by the position plus textOffset and scaled uniformly by textScale.
		// The one array is reset to identity before it is reused for the text.
		float[] modelViewProjectionMatrix = new float[16];
		Matrix.setIdentityM(modelViewProjectionMatrix, 0);
		Matrix.translateM(modelViewProjectionMatrix, 0, currentPosition.x, currentPosition.y, 0);
		Matrix.scaleM(modelViewProjectionMatrix, 0, currentScale.x, currentScale.y, 1.0f);
		this.badgeSprite.setMatrix(modelViewProjectionMatrix);
		Matrix.setIdentityM(modelViewProjectionMatrix, 0);
		Matrix.translateM(modelViewProjectionMatrix, 0, currentPosition.x + textOffset.x, currentPosition.y + textOffset.y, 0);
		Matrix.scaleM(modelViewProjectionMatrix, 0, textScale, textScale, 1.0f);
		this.textSprite.setMatrix(modelViewProjectionMatrix);
	}

	/*SceneNode PROTOCOL*/

	@Override
	public PointF position() {
		return this.currentPosition;
	}

	@Override
	public void setPosition(PointF currentPosition) {
		// Stores the reference, and update then mutates this same object in place.
		this.currentPosition = currentPosition;
	}

	@Override
	public PointF scale() {
		return this.currentScale;
	}

	@Override
	public void setScale(PointF scale) {
		this.currentScale = scale;
	}

	@Override
	public float alphaMultiplier() {
		return this.alpha;
	}

	@Override
	public void setAlphaMultiplier(float alphaMultiplier) {
		this.alpha = alphaMultiplier;
		// Null checks let alpha be set before initialise creates the sprites or after shutdown
		// releases them.
		if (this.badgeSprite != null) this.badgeSprite.updateAlpha(alphaMultiplier);
		if (this.textSprite != null) this.textSprite.updateAlpha(alphaMultiplier);
	}

	/**
	 * Direction, speed, rotation, collision and hit testing are not modelled here, so these
	 * members return null, 0 or false or do nothing.
	 */
	@Override
	public PointF direction() {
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
		return this.context;
	}

	@Override
	public void update(double currentTime, double deltaTime) {
		// Matrices come from the state before this frame's step.
		this.updateMatrices();
		float interpolate;
		float speed;
		float dx, dy;
		// Alpha closes 0.4·deltaTime of the remaining gap, clamped to [0,1]. For example, from 0
		// toward 1 with deltaTime 0.5 it becomes 0.2. Within 0.001 of the target, a closing node
		// removes itself.
		float diff = this.targetAlpha - this.alpha;
		if (Math.abs(diff) > 0.001f) {
			speed = 0.4f;
			interpolate = diff * speed * (float) deltaTime + this.alpha;
			interpolate = Math.min(Math.max(interpolate, 0.0f), 1.0f);
			this.setAlphaMultiplier(interpolate);
		} else if (this.closing) {
			this.removeFromScene();
		}
		// Each axis closes 0.7·deltaTime of its gap, clamped between 0 and the target. Growing
		// eases in, but shrinking snaps: from 48 toward 24 with deltaTime 0.1 gives 46.32, which
		// min() cuts to 24.
		PointF scale = this.currentScale;
		interpolate = this.targetScale.x - this.currentScale.x;
		if (Math.abs(interpolate) > 0.001f) {
			speed = 0.7f;
			dx = interpolate * speed * (float) deltaTime + this.currentScale.x;
			dx = Math.min(Math.max(dx, 0.0f), this.targetScale.x);
			scale.x = dx;
		}
		interpolate = this.targetScale.y - this.currentScale.y;
		if (Math.abs(interpolate) > 0.001f) {
			speed = 0.7f;
			dy = interpolate * speed * (float) deltaTime + this.currentScale.y;
			dy = Math.min(Math.max(dy, 0.0f), this.targetScale.y);
			scale.y = dy;
		}
		this.setScale(scale);
		// Position eases at the same rate without clamping, so an overshoot is possible if
		// 0.7·deltaTime exceeds 1.
		PointF position = this.currentPosition;
		dx = targetPosition.x - this.currentPosition.x;
		if (Math.abs(dx) > 0.001f) {
			speed = 0.7f;
			interpolate = dx * speed * (float) deltaTime + currentPosition.x;
			position.x = interpolate;
		}
		dy = this.targetPosition.y - this.currentPosition.y;
		if (Math.abs(dy) > 0.001f) {
			speed = 0.7f;
			interpolate = dy * speed * (float) deltaTime + currentPosition.y;
			position.y = interpolate;
		}
		this.setPosition(position);
	}

	@Override
	public void draw(float[] modelViewProjectionMatrix) {
		//Normal Blend Function
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.badgeSprite.drawWithProjectionMatrix(modelViewProjectionMatrix);
		this.textSprite.drawWithProjectionMatrix(modelViewProjectionMatrix);

		//Back to additive blending
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
	}

	@Override
	public void initialise(HashMap<String, Object> data) {
		OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + data);
		this.closing = false;
		// "text" is read without a null check, and the corner defaults to bottom-right when
		// absent.
		this.text = (String)data.get("text");
		this.corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		if (data.containsKey("corner")) this.corner = (OfferSession.OffersCorner)data.get("corner");
		float scale = DeviceUtils.contentScaleFactor(this.context);
		this.currentScale = new PointF(16 * scale, 16 * scale);
		// Targets alias the current objects, so scale and position stay still until processMessage
		// assigns new target objects.
		this.targetScale = this.currentScale;
		this.setPosition(this.cornerPosition(this.corner));
		this.targetPosition = this.currentPosition;
		this.textScale = 8 * scale;
		this.textOffset = new PointF(0, 1);
		// The text is rendered into a 32×32 bitmap at size 34, centred.
		this.badgeSize = new Point(32, 32);
		this.typeface = Typeface.DEFAULT_BOLD;
		this.textColor = Color.WHITE;
		this.textStyle = Typeface.NORMAL;
		this.badgeSprite = new SpriteOpenGLImpl(this.getContext(), "badge", "badge.png");
		this.textSize = 34;
		this.textSprite = new SpriteTextOpenGLImpl(this.getContext(), this.text, this.text, this.badgeSize, Paint.Align.CENTER, this.typeface, this.textSize, this.textColor, this.textStyle);
		// Starting at alpha 0 with a target of 1 makes the badge fade in.
		this.alpha = 0.0f;
		this.targetAlpha = 1.0f;
		this.updateMatrices();
	}

	@Override
	public void processMessage(HashMap<String, Object> data) {
		OffersLog.d("OffersBadgeNode", "Badge Node received message: " + data);
		// A message with no "identifier" would throw on equals.
		String identifier = (String)data.get("identifier");
		if (identifier.equals("update")) {
			String text = (String)data.get("text");
			if (text != null) {
				// The old text sprite is released before it is replaced.
				this.textSprite.shutdown();
				this.textSprite = null;
				this.text = text;
				this.textSprite = new SpriteTextOpenGLImpl(this.getContext(), this.text, this.text, this.badgeSize, Paint.Align.CENTER, this.typeface, this.textSize, this.textColor, this.textStyle);
				// Target width is 8 plus 8 per character, with a height of 16, not multiplied by
				// the content scale. For example, "12" gives 24×16.
				this.targetScale = new PointF(8 + this.text.length() * 8, 16);
				this.targetPosition = this.cornerPosition(this.corner);
			}
		} else if (identifier.equals("shutdown")) {
			// Only starts the fade; update performs the removal once alpha reaches 0.
			this.targetAlpha = 0.0f;
			this.closing = true;
		}
	}

	@Override
	public void shutdown() {
		// Nulling the sprites makes a repeated shutdown do nothing and stops setAlphaMultiplier
		// from touching them.
		if (this.badgeSprite != null) {
			this.badgeSprite.shutdown();
			this.badgeSprite = null;
		}
		if (this.textSprite != null) {
			this.textSprite.shutdown();
			this.textSprite = null;
		}
	}

	/**
	 * Removes the node at once, with no fade.
	 */
	public void offerReleased(Intent intent) {
		this.removeFromScene();
	}

	public void removeFromScene() {
		Scenegraph.getInstance().removeNode(this);
	}
}
