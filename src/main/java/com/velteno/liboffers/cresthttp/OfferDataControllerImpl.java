/*
 * Downloads offer data from a REST service configured per instance and passes the outcome to a
 * listener. initWithConfig must run first: it checks the parameters and builds the client and
 * service proxy against params.baseUrl. startDownload then makes a blocking request and calls
 * exactly one listener method. The latest result stays in offerData for getCurrentOfferData.
 */
package com.velteno.liboffers.cresthttp;

import android.app.Activity;

import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferDataContainer;
import com.googlecode.androidannotations.annotations.EBean;

import org.codegist.crest.CRest;
import org.codegist.crest.CRestBuilder;
import org.codegist.crest.CRestException;
import org.codegist.crest.config.MethodConfig;
import org.codegist.crest.io.http.HttpClientHttpChannelFactory;

@EBean
public class OfferDataControllerImpl implements OfferDataController {

	CRest restClient;
	OfferDataCrestService offerService;

	OfferDataDownloadParams downloadParams;
	OfferDataControllerListener listener;

	/**
	 * Replaced on every download, and null after any failed or empty one.
	 */
	OfferData offerData;
	/**
	 * Set only when a request throws, so a null reply from the service reports the message left by
	 * an earlier failure, or null if none occurred.
	 */
	String errorMessage;

	@Override
	public OfferData getCurrentOfferData() {
		return offerData;
	}

	@Override
	public void initWithConfig(OfferDataDownloadParams params,
			Activity activity) {
		this.downloadParams = params;

		// params itself must be non-null or this line throws NullPointerException; countryCode and
		// baseUrl are not checked.
		if (downloadParams.uname == null || downloadParams.uname.isEmpty()) {
			throw new IllegalArgumentException("Problem with uname param");
		}
		if (downloadParams.userId == null || downloadParams.userId.isEmpty()) {
			throw new IllegalArgumentException("Problem with userId param");
		}
		if (downloadParams.bundleId == null || downloadParams.bundleId.isEmpty()) {
			throw new IllegalArgumentException("Problem with bundleId param");
		}
		if (downloadParams.screenSize == null || downloadParams.screenSize.isEmpty()) {
			throw new IllegalArgumentException("Problem with screenSize param");
		}
		if (downloadParams.sdk == null || downloadParams.sdk.isEmpty()) {
			throw new IllegalArgumentException("Problem with sdk param");
		}
		if (downloadParams.storeType == null || downloadParams.storeType.isEmpty()) {
				throw new IllegalArgumentException("Problem with store type");
		}

		restClient = new CRestBuilder()
		.setHttpChannelFactory(HttpClientHttpChannelFactory.class)
		.property(MethodConfig.METHOD_CONFIG_DEFAULT_ENDPOINT,
				downloadParams.baseUrl)
		.bindJsonDeserializerWith("text/plain").build();

		// Until this runs offerService is null, so calling startDownload first throws
		// NullPointerException.
		offerService = restClient.build(OfferDataCrestService.class);
	}

	@Override
	public void startDownload(OfferDataControllerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("No Listener");
		}

		this.listener = listener;
		OfferDataContainer cont;
		try {
			cont = offerService.getOfferData(downloadParams.uname,
					downloadParams.userId, downloadParams.bundleId,
					downloadParams.countryCode, downloadParams.screenSize,
					downloadParams.sdk, downloadParams.storeType);
			if (cont != null) {
				offerData = cont.getData();
			} else {
				offerData = null;
			}
		} catch (CRestException e) {
			// A failed request keeps no data from an earlier download.
			offerData = null;
			errorMessage = e.getLocalizedMessage();
		}

		// Exactly one callback fires per call, on the calling thread, after the request has
		// finished.
		if (offerData != null) {
			this.listener.offerDataDownloaded(offerData);
		} else {
			this.listener.offerDataDownloadFailed(errorMessage);
		}
	}
}
