/*
 * Routes input and per-frame updates to one active State chosen by string id from a map. Touch and
 * gesture callbacks go only to the current state, and only if that state implements the matching
 * interface. updateState lets the current state name its successor. setState runs exit on the old
 * state before enter on the new one. Nothing is active until setState is first called with a
 * registered id, so all callbacks are ignored until then.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents
{
	/**
	 * Maps identifier to state; currentStateId is null whenever no state is active.
	 */
	private HashMap<String, State> states;
	private String currentStateId;

	public StateMachine()
	{
		states = new HashMap<String, State>(2);
	}

	public void addState(State state, String identifier)
	{
		// A null state or a null or empty id is silently ignored, and a repeated id replaces the
		// earlier state.
		if (state != null)
		{
			if (identifier != null && identifier.length() > 0)
				states.put(identifier, state);
		}
	}

	@Override
	public void gestureRecognized(GestureRecognizer recognizer)
	{
		State currentState = states.get(currentStateId);
		
		if (currentState != null && currentState instanceof GestureEvents)
			((GestureEvents) currentState).gestureRecognized(recognizer);
	}

	public void removeAllStates()
	{
		// States are dropped without calling exit on the active one; call shutdown first if exit
		// must run.
		states.clear();
		currentStateId = null;
	}

	public void removeStateWithId(String identifier)
	{
		states.remove(identifier);

		// The id must not be null, because equals is called on it.
		if (identifier.equals(currentStateId))
		{
			currentStateId = null;
		}
	}

	public void setState(String identifier)
	{
		State newState = states.get(identifier);

		// An unknown id leaves the current state running untouched. Selecting the already active
		// id runs exit and then enter on the same state.
		if (newState != null)
		{
			if (currentStateId != null)
				states.get(currentStateId).exit();
			newState.enter();
			currentStateId = identifier;
		}
	}

	public void shutdown()
	{
		State currentState = states.get(currentStateId);

		if (currentState != null)
			currentState.exit();
		// Registered states are kept, so a later setState can start the machine again.
		currentStateId = null;
	}

	@Override
	public void touchesBegan(MotionEvent event, View target)
	{
		State currentState = states.get(currentStateId);
		
		if (currentState != null && currentState instanceof TouchEvents)
			((TouchEvents) currentState).touchesBegan(event, target);
	}

	@Override
	public void touchesCancelled(MotionEvent event, View target)
	{
		State currentState = states.get(currentStateId);
		
		if (currentState != null && currentState instanceof TouchEvents)
			((TouchEvents) currentState).touchesCancelled(event, target);
	}

	@Override
	public void touchesEnded(MotionEvent event, View target)
	{
		State currentState = states.get(currentStateId);
		
		if (currentState != null && currentState instanceof TouchEvents)
			((TouchEvents) currentState).touchesEnded(event, target);
	}

	@Override
	public void touchesMoved(MotionEvent event, View target)
	{
		State currentState = states.get(currentStateId);
		
		if (currentState != null && currentState instanceof TouchEvents)
			((TouchEvents) currentState).touchesMoved(event, target);
	}

	public void updateState(double timeStep, double timeScale)
	{
		if (currentStateId != null)
		{
			String nextState = states.get(currentStateId).update(timeStep, timeScale);

			// A null return keeps the current state, and an unregistered id is ignored by
			// setState.
			if (nextState != null)
				setState(nextState);
		}
	}
}
