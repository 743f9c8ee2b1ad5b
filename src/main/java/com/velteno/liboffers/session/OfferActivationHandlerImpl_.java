/*
 * Subclass that fills its parent's context field from a constructor argument; getInstance_ builds
 * a new instance on each call, and rebind replaces the bound context and copies it into that field
 * again.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferActivationHandlerImpl_ extends OfferActivationHandlerImpl {

	private Context boundContext;

	private OfferActivationHandlerImpl_(Context context) {
		super();
		this.boundContext = context;
		bindContext();
	}

	private void bindContext() {
		if (boundContext instanceof Activity) {
			Activity activity = ((Activity) (boundContext));
		}

		
		
		
		this.context = boundContext;
	}

	public static OfferActivationHandlerImpl_ getInstance_(Context context) {
		return new OfferActivationHandlerImpl_(context);
	}

	public void afterSetContentView_() {
		if (!(boundContext instanceof Activity)) {
			return;
		}

	}

	/**
	 * Casts the bound context to Activity, so a context that is not an Activity throws
	 * ClassCastException.
	 */
	public View findViewById(int id) {
		return ((Activity) boundContext).findViewById(id);
	}

	public void rebind(Context context) {
		this.boundContext = context;
		bindContext();
	}
}
