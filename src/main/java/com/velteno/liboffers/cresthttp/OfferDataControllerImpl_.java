/*
 * Subclass that holds an Android Context, created only through getInstance_, which returns a new
 * object on each call. rebind replaces the stored context later, and findViewById needs that
 * context to be an Activity.
 */
package com.velteno.liboffers.cresthttp;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferDataControllerImpl_
    extends OfferDataControllerImpl
{

    private Context context;

    private OfferDataControllerImpl_(Context context) {
        this.context = context;
        checkActivityContext();
    }

    private void checkActivityContext() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
    }

    /**
     * Each call builds a new instance; nothing is cached or shared.
     */
    public static OfferDataControllerImpl_ getInstance_(Context context) {
        return new OfferDataControllerImpl_(context);
    }

    public void afterSetContentView_() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
    }

    /**
     * Any context that is not an Activity makes this cast throw ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

    public void rebind(Context context) {
        this.context = context;
        checkActivityContext();
    }

}
