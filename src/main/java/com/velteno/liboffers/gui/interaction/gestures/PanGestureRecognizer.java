/*
 * Records a pan gesture by keeping the two given motion events, in order, in the inherited events
 * list, together with the x and y delta passed in with them.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PanGestureRecognizer extends GestureRecognizer
{
	private PointF delta;
	
	public PanGestureRecognizer(MotionEvent first, MotionEvent second, float deltaX, float deltaY)
	{
		events = new ArrayList<MotionEvent>(2);
		events.add(first);
		events.add(second);
		delta = new PointF(deltaX, deltaY);
	}
	
	public PointF getDelta()
	{
		return delta;
	}
}
