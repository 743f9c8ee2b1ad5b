package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl {

    /** The delay time */
    private double introDelayTime;
    /** The elapsed time */
    private double elapsed;
    /** The state to switch to at the end of the intro */
    private String nextState;

    public BubbleNodeStateIntroDelay(SceneNode owner) {
        super(owner);
    }

    /**
     * Moves to nextState once the accumulated time reaches the delay. If setNextState() was never
     * called, it keeps returning null.
     */
    @Override
    public String update(double elapsedTime, double scaledTime) {
        // Increase the elapsed time
        this.elapsed += elapsedTime;

        if(this.elapsed >= this.introDelayTime) {
        	return this.nextState;
        }
        
        return null;
    }

    @Override
    public void enter() {
        // Reset the elapsed time
        this.elapsed = 0.0;
    }

    /**
     * The value must be a Double, or the cast throws. A missing key gives 0, so the first update
     * already returns nextState.
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties) {

        // Set the introDelayTime
        if (properties.containsKey("introDelayTime")) {
            this.introDelayTime = (Double) properties.get("introDelayTime");
        } else {
            this.introDelayTime = 0.0;
        }
    }

    /**
     * Set the state to change to when the delay has elapsed.
     * 
     * @param nextState
     *            - The next state to switch to.
     */
    public void setNextState(String nextState) {
        this.nextState = nextState;
    }
}
