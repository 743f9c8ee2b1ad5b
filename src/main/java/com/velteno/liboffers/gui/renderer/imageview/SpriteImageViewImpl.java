/*
 * Shows a sprite as an ImageView that is added to a parent ViewGroup when it is constructed. The
 * image comes either from a given bitmap or from an asset opened through the active theme.
 * Position, width and height are kept in fields, and every setter that changes them calls
 * applyFrame, so the view's frame is always updated at once. shutdown detaches the view from its
 * parent.
 */
package com.velteno.liboffers.gui.renderer.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;

public class SpriteImageViewImpl extends ImageView implements Sprite
{
	private String identifier; // identifier associated with sprite instance
	private int width;
	private int height;
	private Point position;
	private Point rotation;
	
	// This is only called by subclasses
	protected SpriteImageViewImpl(Context appContext)
	{					
		super(appContext);
		
		// The identifier stays null on this path, so subclasses must supply their own.
		position = new Point(0, 0);
		rotation = new Point(0, 0);
	}

	// Create with bitmap
	public SpriteImageViewImpl(Context appContext, String identifier, Bitmap bitmap, ViewGroup parentViewGroup) throws IllegalArgumentException
	{
		super(appContext);
		
		// All three arguments are checked before any view state is touched, so a rejected call
		// adds nothing to the parent.
		if (identifier == null || identifier.isEmpty())
		{
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}
		
		if (bitmap == null)
		{
			throw new IllegalArgumentException("Invalid image specified for Sprite");
		}
		
		if (parentViewGroup == null)
		{ 
			throw new IllegalArgumentException("Invalid view group specified for Sprite");
		}

		this.identifier = identifier;
		
		position = new Point(0, 0);
		
		setBackgroundColor(Color.TRANSPARENT);		
		
		setImageBitmap(bitmap);
		
		// Make invisible before frame correction kicks in
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0, 0);
		// The zero-sized layout pushed to -1000, -1000 keeps the sprite off screen until the first
		// frame update places it.
		lp.setMargins(-1000, -1000, 0, 0);
		
		parentViewGroup.addView(this, lp);		
	}
	
	// Create with asset
	public SpriteImageViewImpl(Context appContext, String identifier, String asset, ViewGroup parentViewGroup) throws IllegalArgumentException
	{					
		super(appContext);
	
		if (identifier == null || identifier.isEmpty())
		{
			throw new IllegalArgumentException("Invalid identifier specified for Sprite");
		}
		
		if (asset == null || asset.isEmpty())
		{
			throw new IllegalArgumentException("Invalid asset specified for Sprite");
		}
			
		if (parentViewGroup == null)
		{
			throw new IllegalArgumentException("Invalid view group specified for Sprite");
		}

		this.identifier = identifier;
		
		position = new Point(0, 0);
		
		setBackgroundColor(Color.TRANSPARENT);
		
		// Open our asset
		Theme activeTheme = ThemeManager.getInstance().activeTheme();
		Bitmap bitmap = null;
		
		InputStream stream;
		try {
			// Assets are looked up in the active theme's images folder.
			stream = activeTheme.openAsset(asset, getContext(), "images");
			try
			{
				bitmap = BitmapFactory.decodeStream(stream);
			}
			
			finally
			{
				try
				{
					stream.close();
				}
				
				catch (IOException e)
				{
					// Doesn't matter if closing breaks
				}
			}
		}
		
		catch (IOException e)
		{
			OffersLog.e("OffersSprite", "Failed to create sprite " + asset);
		}
		
		catch(NullPointerException npe)
		{
			OffersLog.e("OffersSprite", "Failed to create sprite " + asset);			
		}
		
		if (bitmap != null)
		{
			setImageBitmap(bitmap);
		}
		
		parentViewGroup.addView(this);
	}

	// This is set up so that all setting comes from Sprite so we have the
	// actual frame correctly as a frame update happens on every code line affecting it.
	
	void applyFrame()
	{
		// The frame is built from the position plus the size. For example, position (10, 20) with
		// width 100 and height 50 gives left 10, top 20, right 110 and bottom 70.
		super.setFrame(position.x, position.y, position.x + width, position.y + height);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
	}

	@Override
    public void drawWithProjectionMatrix(float[] projectionMatrix)
	{
		// no-op for image views
	}

	@Override
	public String getIdentifier()
	{
		return identifier;
	}

	@Override
	public void setFrame(RectF newFrame)
	{
		this.position = new Point((int)newFrame.left, (int)newFrame.top);
		// Right and bottom are stored directly as width and height, so callers pass the size in
		// those fields.
		this.width = (int)(newFrame.right);
		this.height = (int)(newFrame.bottom);
		
		// Set immediately
		applyFrame();
	}

	@Override
	public void setHeight(int newHeight)
	{
		this.height = newHeight;
		
		// set immediately
		applyFrame();
	}
	
	@Override
	public void setMatrix(float[] matrixValues)
	{
		// no-op for image view sprites
	}
					
	@Override
	public void setPosition(PointF newPosition)
	{
		this.position = new Point((int)newPosition.x, (int)newPosition.y);
		applyFrame();
	}
	
	@Override
	public void setRotation(PointF newRotation)
	{
		this.rotation = new Point((int)newRotation.x, (int)newRotation.y);
		applyFrame();
	}
				
	@Override
	public void setScale(float newScaleX, float newScaleY)
	{
		super.setScaleX(newScaleX);
		super.setScaleY(newScaleY);
	}
		
	@Override
	public void setWidth(int newWidth)
	{
		this.width = newWidth;
		
		// set immediately
		applyFrame();
	}
	
	@Override
	public void shutdown()
	{
		// Get our parent
		ViewGroup parent = (ViewGroup)getParent();
		// If the sprite has no parent, this does nothing, so calling shutdown a second time is
		// harmless.
		if (parent != null)
		{
			// Remove ourselves
			parent.removeView(this);
		}
	}
	
	@Override
	public void updateAlpha(float newAlpha)
	{
		// From API level 11 the whole view fades. On older devices only the drawable's 0–255 alpha
		// changes. For example, 0.5 becomes 127 after truncation.
		if(DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11))
		{
			this.setAlpha(newAlpha);
		}
		else if (this.getDrawable() != null)
		{
			this.getDrawable().setAlpha((int)(newAlpha * 255));
		}
	}
}
