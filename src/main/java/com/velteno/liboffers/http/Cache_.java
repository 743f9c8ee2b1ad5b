/*
 * Subclass that binds a Cache to a supplied Context. getInstance_ returns a new, separate instance
 * on every call, and rebind points an existing instance at another context, which changes the
 * cache directory it uses.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class Cache_ extends Cache {
    private Context boundContext;
    
    private Cache_(final Context theContext) {
        boundContext = theContext;
        bindContext();
    }
    
    private void bindContext() {
        if (boundContext instanceof Activity) {
        	Activity thisActivity = (Activity) boundContext;
        }
        this.context = boundContext;
    }
    
    public static Cache_ getInstance_(final Context theContext) {
        return new Cache_(theContext);
    }
    
    public void afterSetContentView_(){
        if (boundContext instanceof Activity) {
        }
    }
    
    /**
     * The bound context must be an Activity, or the cast throws ClassCastException.
     */
    public View findViewById(final int id) {
        return ((Activity) boundContext).findViewById(id);
    }
    
    public void rebind(final Context theContext) {
        boundContext = theContext;
        bindContext();
    }
}
