/*
 * Sends conversion-tracking events over REST and reports each outcome through a caller-supplied
 * CallbackContainer rather than a return value. Both post methods check their arguments, build a
 * single CRest client and service proxy on first use, make a blocking call, and then set success,
 * result and reason on the container. A start event treats an HTTP 404 as a success with no
 * result, while a store event treats any missing reply as a failure.
 */
package com.velteno.liboffers.cresthttp;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.googlecode.androidannotations.annotations.EBean;

import org.codegist.crest.CRest;
import org.codegist.crest.CRestBuilder;
import org.codegist.crest.CRestException;
import org.codegist.crest.config.MethodConfig;
import org.codegist.crest.io.RequestException;
import org.codegist.crest.io.http.HttpClientHttpChannelFactory;

@EBean
public class ConversionControllerImpl implements ConversionController {
	
	/**
	 * Built by initClient on the first post call and reused by every later call on this instance.
	 */
	CRest restClient;
	ConversionCrestService conversionService;

	/**
	 * The system property is read only when the client is first built, so later changes to it do
	 * not affect this instance.
	 */
	private void initClient(){
		if(restClient == null){
			restClient = new CRestBuilder()
							.setHttpChannelFactory(HttpClientHttpChannelFactory.class)
							// The "offers.conversion.server" setting points the client at another server.
							.property(MethodConfig.METHOD_CONFIG_DEFAULT_ENDPOINT, System.getProperty("offers.conversion.server", Config.CONVERSION_SERVER))
							.bindJsonDeserializerWith("text/plain")
							.build();
				
			conversionService = restClient.build(ConversionCrestService.class);
		} 
	}
	
	@Override
	public void postStartEvent(CallbackContainer<ConversionResponse> container,
			String deviceId, String bundleId) {
		if(container == null){
			throw new IllegalArgumentException("No callbackContainer");
		}
		if(deviceId == null || deviceId.isEmpty()){
			throw new IllegalArgumentException("No trackingId");
		}
		if(bundleId == null || bundleId.isEmpty()){
			throw new IllegalArgumentException("No target bundle ID");
		}
		initClient();
		
		ConversionResponse res = null;
		// Stays 0 unless the failure carried an HTTP response, so only a real 404 reaches the
		// no-result branch below.
		int statusCode = 0;
		try {
			res = conversionService.startEvent(deviceId, bundleId);
		} catch (CRestException e) {
			
			Throwable cause = e.getCause();
			if(cause != null && cause instanceof RequestException && ((RequestException) cause).hasResponse()){
				RequestException err = (RequestException) cause;
        		// If the status cannot be read, the exception is dropped and statusCode stays 0,
        		// so the call counts as a plain failure.
        		try{
	        		statusCode = err.getResponse().getStatusCode();
	        	} catch (Exception ee) {
        		}
			}
		
			container.setReason(e.getLocalizedMessage());
		}
		
		
		// For example, a 404 sets success to true and clears both the reason set in the catch
		// block and the result; any other failure keeps the exception message as the reason and
		// sets success to false.
		if(statusCode == 404){
			container.setSuccess(true);
			// a 404 is not a failure, there is just no result
			container.setReason(null);
			container.setResult(null);
		} else if(res == null){
			container.setSuccess(false);
			container.setResult(null);
		} else {
			
			container.setSuccess(true);
			container.setResult(res);
			container.setReason(null);
		}
	}

	@Override
	public void postStoreEvent(CallbackContainer<String> container,
			String deviceId, String targetGameBundleId, String sourceGameBundleId) {
		if(container == null){
			throw new IllegalArgumentException("No callbackContainer");
		}
		if(deviceId == null || deviceId.isEmpty()){
			throw new IllegalArgumentException("No trackingId");
		}
		if(sourceGameBundleId == null || sourceGameBundleId.isEmpty()){
			throw new IllegalArgumentException("No target bundle ID");
		}
		if(targetGameBundleId == null || targetGameBundleId.isEmpty()){
			throw new IllegalArgumentException("No source bundle ID");
		}
		
		// Every argument is checked before the client is built, so invalid input never creates a
		// client.
		initClient();

		String res = null;
		
		try {
			res = conversionService.storeEvent(deviceId, targetGameBundleId, sourceGameBundleId);
		} catch (CRestException e) {
			container.setReason(e.getLocalizedMessage());
		}
		
		// No status code is inspected here, so unlike postStartEvent a 404 counts as a failure
		// with the exception message as its reason.
		if(res == null){
			container.setSuccess(false);
			container.setResult(null);
		} else {
			
			container.setSuccess(true);
			container.setResult(res);
			container.setReason(null);
		}
		
	}

}
