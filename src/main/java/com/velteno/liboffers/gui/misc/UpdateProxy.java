/*
 * Drives periodic callbacks to a delegate, using a java.util.Timer when the update method is
 * TIMER. The constructor starts updating at once. For any other update method, startUpdating and
 * stopUpdating do nothing. Each tick runs on the timer's own thread and calls delegate.doUpdate,
 * so the delegate must hand work over to whichever thread it needs.
 */
package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateProxy
{
	private UpdateProxyDelegate delegate;
	private OfferSession.OffersUpdateMethod updateMethod;
	private Timer timer;
	private Thread thread;
	public UpdateProxy(UpdateProxyDelegate delegate, OfferSession.OffersUpdateMethod updateMethod, OfferSession.OffersFrameInterval interval)
	{
		timer = null;
		thread = null;
		this.delegate = delegate;
		this.updateMethod = updateMethod;
		
		startUpdating(interval);
	}
	
	void startStandardTimer(OfferSession.OffersFrameInterval interval)
	{
		// Create a timer
		double updateStep = (1.0 / 60.0) * interval.getValue();
		// A new Timer starts its own background thread, and cancel in destroyStandardTimer ends
		// it.
		timer = new Timer("offersgui");
		
		
		// Create a task to schedule in our timer
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				update();
			}				
		};		
		
		// The period is the interval value divided by 60 seconds. For example, a value of 2 gives
		// 0.0333 s, which becomes 33 ms after the cast to long truncates it.
		timer.schedule(task, 0, (long)(updateStep * 1000));
	}
	
	public void createThread(OfferSession.OffersFrameInterval interval)
	{
	}

	public void destroyStandardTimer()
	{
		// Remove our timer
		timer.cancel();
		timer = null;
	}
	
	public void destroyThread()
	{
	}
	
	public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod)
	{
		this.updateMethod = updateMethod;
	}
	
	public void shutdown()
	{
		stopUpdating();
	}
	
	public void startUpdating(OfferSession.OffersFrameInterval interval)
	{
		
		// Tearing down a running timer first ensures that only one timer calls the delegate.
		if (timer != null || thread != null)
			stopUpdating();
		
		switch(updateMethod)
		{
			case TIMER:
			{
				startStandardTimer(interval);
				break;
			}
			default:
				break;
		}
	}
	
	public void stopUpdating()
	{
		// This switches on the current updateMethod. Callers that change the method must stop
		// updating before calling setUpdateMethod, or the running timer will not be cancelled.
		switch(updateMethod)
		{
			case TIMER:
			{
				destroyStandardTimer();
				break;
			}
			default:
				break;
		}
	}
	
	public void threadUpdate()
	{
	}
	
	public void update()
	{
		delegate.doUpdate();
	}
	
	public OfferSession.OffersUpdateMethod updateMethod()
	{
		return updateMethod;
	}
}
