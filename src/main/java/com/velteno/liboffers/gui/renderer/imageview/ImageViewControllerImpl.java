package com.velteno.liboffers.gui.renderer.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Date;

/**
 * Drives the scenegraph once per tick, either from the UpdateProxy timer or from onDraw() when the
 * update method is LINKED_TO_DRAW.
 */
public class ImageViewControllerImpl extends FrameLayout implements UpdateProxyDelegate, ViewController
{
	private OfferSession.OffersFrameInterval frameInterval;
	private OfferSession.OffersUpdateMethod updateMethod;
	private double updateStep;
	private Date lastTime;
	private Date previousTime;
	private boolean paused;
	private UpdateProxy updateProxy;

	void advanceTimestamps()
	{
		previousTime = lastTime;
		lastTime = new Date();
	}
	
	/**
	 * Measures the gap between this tick and the previous one, not the cost of the update. It
	 * warns at 10 times the expected step. For example, with an interval value of 1, the step is
	 * 1/60 s and the warning fires at about 0.167 s.
	 */
	void checkUpdateDuration()
	{
		// Compute how long it took to do the update
		double actualUpdateTime = (lastTime.getTime() - previousTime.getTime()) / 1000.0;
		
		// Work out how long we RECKONED the update would take
		double reckonedUpdateTime = 1.0 / (60.0 / frameInterval.getValue());
		 		
		// Provide a "play space" threshold for howling about it
		double playSpace = reckonedUpdateTime * 10.0;
		
		// Work out if our update exceeded that
		if (actualUpdateTime >= playSpace)
		{
			OffersLog.publicAPI("Offers", "WARNING: Update longer than expected. [Timestep = " + actualUpdateTime + ", Expected = " + reckonedUpdateTime + ", Threshold = " + playSpace + ", FrameInterval = " + frameInterval + "]");
		}	
	}
	
	// Create in code
	public ImageViewControllerImpl(Context appContext) 
	{
		// This sets the interval before the method, so the LINKED_TO_DRAW check in
		// setFrameInterval() sees a null method here. The proxy is created last; until then, stop
		// and restart calls do nothing.
		super(appContext);
		
		setClipChildren(false);
		
		paused = false;
		
		setClickable(true);

		// Set the defaults
		setFrameInterval(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		setUpdateMethod(OfferSession.OffersUpdateMethod.TIMER);
		
		advanceTimestamps();
		updateProxy = new UpdateProxy(this, updateMethod, frameInterval);
	}
	
	public void cleanup()
	{
		updateProxy.shutdown();
		updateProxy = null;
	}
	
	@Override
	public void doUpdate()
	{
		// Timer callbacks arrive off the UI thread; posting runs tick() on the view's thread.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				ImageViewControllerImpl.this.tick();
			}
		});
	}

	double getUpdateStep()
	{
		return updateStep;
	}
	
	void restartUpdating()
	{
		advanceTimestamps();
		
		// Start our update timer
		if (updateProxy != null)
			updateProxy.startUpdating(frameInterval);
	}

	void stopUpdating()
	{
		// Stop our update timer
		if (updateProxy != null)
			updateProxy.stopUpdating();
	}

	/**
	 * Timestamps advance even while paused, so resuming does not report one long gap.
	 */
	void tick()
	{
		// Reset our timestamps
		advanceTimestamps();
		
		// Check our update duration
		checkUpdateDuration();
			
		if (!isPaused() )
		{
			updateScene();
		}
	}

	@Override
	public OfferSession.OffersFrameInterval frameInterval()
	{
		return frameInterval;
	}

	/**
	 * Private and protected members
	 */
	void updateScene()
	{
		// Compute information for our time slice
		double timeStep = getUpdateStep();
		// The scale is relative to a 1/30 s step. For example, a step of 1/60 s gives a scale of
		// 0.5.
		double timeScale = timeStep / 0.0333333333;
		
		// First update the base scenegraph
		try
		{
			// A scenegraph failure is logged, and the subclass update() still runs.
			Scenegraph.getInstance().update(timeStep, timeScale);
		} 
		
		catch (Throwable e)
		{			
			OffersLog.e("OffersImageViewController", "Failed to update scenegraph");
			e.printStackTrace();		
		}
		
		// Now ask subclasses to do their thing
		update(timeStep, timeScale);
	}

	@Override
	public boolean isPaused() 
	{
		return paused;
	}

	
	@Override
	public void onDraw(Canvas canvas)
	{
		 // In draw-linked mode, invalidate() below keeps requesting frames, so each draw produces
		 // one tick. On API 11 and later, the tick is posted rather than run inside the draw.
		 if (updateMethod() == OfferSession.OffersUpdateMethod.LINKED_TO_DRAW)
		 {
			 if(DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11))
			 {
				 post(new Runnable()
				 {
					 @Override
					 public void run()
					 {
						 tick();
					 }
				 });
			 }
			 else
			 {
				 tick();
			 }
		 }
		
		super.onDraw(canvas);
		
		invalidate();
	}
	
	@Override
	public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) 
	{
		// Check to see if are running with UPDATE_METHOD_LINKED_TO_DRAW
		// and if so enforce a specific frame interval
		if (updateMethod == OfferSession.OffersUpdateMethod.LINKED_TO_DRAW)
		{
			frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
			OffersLog.d("OffersImageViewController", "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
		}
		
		if (frameInterval != this.frameInterval)
		{	
			// Set it
			this.frameInterval = frameInterval;
			
			// Compute our step
			updateStep = 1.0 / (60.0 / this.frameInterval.getValue());
			
			// Stop our update timer
			stopUpdating();
			
			// Restart if necessary
			restartUpdating();
		}
	}

	@Override
	public void setPaused(boolean paused) 
	{
		this.paused = paused;
	}

	@Override
	public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) 
	{
		if(!DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(11))
		{
			// Before API 11, the method is always forced to LINKED_TO_DRAW, whatever the caller
			// asked for.
			updateMethod = OfferSession.OffersUpdateMethod.LINKED_TO_DRAW;
			OffersLog.d("OffersImageViewController", "Limiting the update method to be linked to the draw phase due to an older version of Android being detected");
		}
		if (this.updateMethod != updateMethod)
		{
			// Stop our update timer
			stopUpdating();
			if (updateProxy != null)
				updateProxy.setUpdateMethod(updateMethod);
			
			// Restart if necessary
			restartUpdating();
			
			// Set it
			this.updateMethod = updateMethod;
			// A layout skips onDraw unless told it draws, and draw-linked updates run from onDraw.
			setWillNotDraw(updateMethod != OfferSession.OffersUpdateMethod.LINKED_TO_DRAW);
		}
	}

	@Override
	public OfferSession.OffersUpdateMethod updateMethod() 
	{
		return updateMethod;
	}
	
	protected void update(double timeStep, double timeScale)
	{
		// Do nothing at this level
					
	}
	
}
