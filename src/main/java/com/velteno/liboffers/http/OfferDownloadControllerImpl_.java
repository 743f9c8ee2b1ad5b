/*
 * Subclass that wires the controller's collaborators for a given context and moves work between
 * threads. doDownloadOfferData is handed to BackgroundExecutor, and the three result callbacks are
 * posted to handler, so the base methods run on the thread that created this object. The base
 * class calls doDownloadOfferData through normal dispatch, so both the first download from
 * startDownload and each retry go through the background override. Each wrapper logs and drops a
 * RuntimeException, so a failure such as a missing rotation provider doesn't reach the caller and
 * the listener isn't told.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.cresthttp.OfferDataControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDownloadControllerImpl_ extends OfferDownloadControllerImpl {
    private Context boundContext;

    private OfferDownloadControllerImpl_(Context theContext) {
        boundContext = theContext;
        bindContext();
    }

    /**
     * Each bind creates fresh collaborator instances. A rebind therefore replaces the previous
     * cache, image client, data controller and UUID helper, along with any state they hold.
     */
    private void bindContext() {
        if (boundContext instanceof Activity) {
            Activity threadActivity = (Activity) boundContext;
        }       
        this.context = boundContext;
        this.cache = Cache_.getInstance_(boundContext);
        this.imageDataClient = OfferImageDataClientImpl_.getInstance_(boundContext);
        this.offerDataController = OfferDataControllerImpl_.getInstance_(boundContext);
        this.uuidUtils = UuidUtils_.getInstance_(boundContext);
    }
    
    public static OfferDownloadControllerImpl_ getInstance_(Context theContext) {
        return new OfferDownloadControllerImpl_(theContext);
    }
    
    /**
     * The casts assume the fields still hold the generated subclasses assigned in bindContext.
     */
    public void afterSetContentView_(){
        if (this.boundContext instanceof Activity) {
        	((Cache_)this.cache).afterSetContentView_();
        	((OfferImageDataClientImpl_)this.imageDataClient).afterSetContentView_();
        	((OfferDataControllerImpl_)this.offerDataController).afterSetContentView_();
        	((UuidUtils_)this.uuidUtils).afterSetContentView_();        	
        }
    }    
    
    public View findViewById(final int id) {
        return ((Activity) this.boundContext).findViewById(id);
    }    
    
    public void rebind(Context theContext) {
        this.boundContext = theContext;
        bindContext();
    }    
    
    /**
     * A Handler made with no arguments is tied to the Looper of the constructing thread. Instances
     * must therefore be created on a thread that has one, such as the main thread, or construction
     * throws.
     */
    private Handler handler = new Handler();

	@Override
	public void doDownloadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {
		BackgroundExecutor.execute(
			    new Runnable() {
			        public void run() {
			            try {
			                // The qualified super call runs the base implementation instead of
			                // re-entering this override.
			                OfferDownloadControllerImpl_.super.doDownloadOfferData(baseUrl, storeType);
			            } catch (RuntimeException e) {
			                Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
			            }
			        }
			    }
			);	
	}

	@Override
	public void offerDataDownloadFailed(final String errorDescription) {
		handler.post(
			    new Runnable() {
			        public void run() {
			            try {
			                OfferDownloadControllerImpl_.super.offerDataDownloadFailed(errorDescription);
			            } catch (RuntimeException e) {
			                Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
			            }
			        }
			    }
			);		
	}

	@Override
	public void downloadFinished(final boolean succeeded, final Offer offer) {
		handler.post(
			    new Runnable() {
			        public void run() {
			            try {
			                OfferDownloadControllerImpl_.super.downloadFinished(succeeded, offer);
			            } catch (RuntimeException e) {
			                Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
			            }
			        }
			    }
			);
	}

	@Override
	public void offerDataDownloaded(final OfferData offerData) {
		handler.post(
			    new Runnable() {
			        public void run() {
			            try {
			                OfferDownloadControllerImpl_.super.offerDataDownloaded(offerData);
			            } catch (RuntimeException e) {
			                Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
			            }
			        }
			    }
			);	
	}
}
