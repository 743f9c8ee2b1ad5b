/*
 * A bubble state that, on entry, sends a local "closeoffer" broadcast naming its owner node and
 * then stays where it is.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateClose extends BubbleNodeStateImpl {
    public BubbleNodeStateClose(SceneNode scenenode) {
        super(scenenode);
    }
    
    @Override
    public void enter(){
        final Intent intent = new Intent("closeoffer");
        // The owner's hash code in the extra tells receivers which bubble node the close is for.
        intent.putExtra("ownerhashcode", owner().hashCode());
        LocalBroadcastManager.getInstance(owner().getContext()).sendBroadcast(intent);  
    }
    
    @Override
    public String update(double interpolator, double timestamp){
        // Null means no transition event.
        return null;
    }
}
