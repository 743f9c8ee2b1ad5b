/*
 * A bubble state that fades its owner's alpha multiplier down to zero and then reports a "close"
 * transition event.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl {
    public BubbleNodeStateFadeOff(SceneNode scenenode) {
        super(scenenode);
    }
    
    private float fadeDuration;
    
    @Override
    public void enter(){
        fadeDuration = 0.25f;
    }
    
    @Override
    public String update(double stepTime, double timestamp) {
        // Fade the alpha out over fadeDuration seconds, then close
        String result = null;
        // Each step subtracts stepTime/fadeDuration, so from 1.0 the fade takes 0.25 s; for
        // example, a stepTime of 0.05 lowers alpha by 0.2.
        final float alphaMultiplier = (float) (owner().alphaMultiplier() - stepTime / fadeDuration);
        if (alphaMultiplier <= 0.f) {
            result = "close";
            owner().setAlphaMultiplier(0.f);
        } else {
            owner().setAlphaMultiplier(alphaMultiplier);
        }
        return result;
    }
}
