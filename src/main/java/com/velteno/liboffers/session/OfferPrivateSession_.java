/*
 * Wires the offer session's collaborators and moves the activation dialog work onto other threads.
 * getInstance_ builds one shared instance on the application context, and init_ fills the injected
 * fields from each collaborator's own getInstance_. displayActivationDialog runs the superclass
 * body on a background thread, which calls doDisplayActivationDialog, whose override posts the
 * dialog building to the handler. Runtime exceptions in either runnable are logged rather than
 * thrown to callers.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    private Context context;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that first calls
     * getInstance_, and every dialog is built on that thread.
     */
    private Handler handler = new Handler();
    private static OfferPrivateSession_ instance;

    private OfferPrivateSession_(Context context) {
        super(context);
        this.context = context;
        init_();
    }

    private void init_() {
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
        }
        analyticsPostController = AnalyticsPostController_.getInstance_(context);
        cache = Cache_.getInstance_(context);
        activationHandler = OfferActivationHandlerImpl_.getInstance_(context);
        downloadController = OfferDownloadControllerImpl_.getInstance_(context);
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static OfferPrivateSession_ getInstance_(Context context) {
        if (instance == null) {
            instance = new OfferPrivateSession_(context.getApplicationContext());
        }
        return instance;
    }

    public void afterSetContentView_() {
        if (context instanceof Activity) {
            ((AnalyticsPostController_) analyticsPostController).afterSetContentView_();
            ((Cache_) cache).afterSetContentView_();
            ((OfferActivationHandlerImpl_) activationHandler).afterSetContentView_();
            ((OfferDownloadControllerImpl_) downloadController).afterSetContentView_();
        }
    }

    public void rebind(Context context) {
    }

    @Override
    public void displayActivationDialog(final OfferActivationHandler.DialogType dialogType, final Offer offer) {
        // The caller returns at once; the superclass body, which reads the saved activity and
        // hands it to doDisplayActivationDialog, runs on a BackgroundExecutor thread.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog(dialogType, offer);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void doDisplayActivationDialog(final Activity activity, final OfferActivationHandler.DialogType dialogType, final Offer offer) {
        handler.post(new Runnable() {


            public void run() {
                // The superclass checks for a null offer, a missing saved activity or a non-URL
                // dialog type; failures are only logged here.
                try {
                    OfferPrivateSession_.super.doDisplayActivationDialog(activity, dialogType, offer);
                } catch (RuntimeException e) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public View findViewById(int id) {
        return ((Activity) context).findViewById(id);
    }

}
