/*
 * Singleton subclass of UuidUtils bound to the application context of the first caller;
 * getInstance_ creates it once and returns that same instance after that.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class UuidUtils_
    extends UuidUtils
{

    private Context context_;
    /**
     * One instance shared by all callers of getInstance_.
     */
    private static UuidUtils_ instance_;

    private UuidUtils_(Context context) {
        context_ = context;
        // Runs inside the constructor, so the inherited context field is set before getInstance_
        // hands the instance to any caller.
        initContext();
    }

    private void initContext() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // hand the root context to the base class
        context = context_;
    }

    public static UuidUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new UuidUtils_(context.getApplicationContext());
        }
        return instance_;
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        // The stored application context has no views.
        if (!(context_ instanceof Activity)) {
            return null;
        }
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
    }

}
