/*
 * Relays four local broadcast actions to a BubbleNode. It registers itself when constructed, and
 * onReceive dispatches by action name to the matching node method. shutdown unregisters the
 * receiver and clears the node, so any later delivery is ignored.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BubbleNodeBroadcastReceiver extends BroadcastReceiver {
	/**
	 * volatile so that the null written by shutdown is visible to onReceive on another thread.
	 */
	private volatile BubbleNode node;
	private Context context;

	public BubbleNodeBroadcastReceiver(BubbleNode node, Context context) {
		this.node = node;
		this.context = context;
		// The same receiver is registered once per action, each time with a single-action filter.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("removenode"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// After shutdown the node is null and broadcasts are dropped.
		if (this.node != null) {
			String action = intent.getAction();
			if (action.equals("activateoffer")) {
				this.node.activateOffer(intent);
			} else if (action.equals("closeoffer")) {
				this.node.closeOffer(intent);
			} else if (action.equals("removenode")) {
				this.node.removeNode(intent);
			} else if (action.equals("offerreleased")) {
				this.node.offerReleased(intent);
			}
		}
	}

	public void shutdown() {
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
		this.node = null;
	}
}
