/*
 * Forwards local broadcasts to a bubble view controller. It subscribes to three actions on
 * construction, hands each received intent to the controller, and unsubscribes on shutdown.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver {

    private Context hostContext;
    private BubbleViewController viewController;

    public BubbleViewControllerBroadcastReceiver(BubbleViewController viewController, Context hostContext) {
        this.viewController = viewController;
        this.hostContext = hostContext;

        // The same receiver is registered once per action, and the single unregister call in
        // shutdown removes all three registrations.
        LocalBroadcastManager.getInstance(this.hostContext).registerReceiver(this, new IntentFilter("offerreleased"));
        LocalBroadcastManager.getInstance(this.hostContext).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.hostContext).registerReceiver(this, new IntentFilter("activateoffer"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // "activateoffer" and "closeoffer" both lower the controller's offer count; only
        // "offerreleased" raises it.
        if (action.equals("offerreleased"))
            viewController.offerReleased(intent);
        else if (action.equals("activateoffer"))
            viewController.offerRemoved(intent);
        else if (action.equals("closeoffer"))
            viewController.offerRemoved(intent);
    }

    public void shutdown() {
        LocalBroadcastManager.getInstance(hostContext).unregisterReceiver(this);

        viewController = null;
    }

}
