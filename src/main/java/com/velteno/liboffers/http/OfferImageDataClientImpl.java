/*
 * Fetches an offer's image URL into a byte array stored on the offer, making up to two attempts.
 * It then reports the outcome to the handler once, with true only when an attempt succeeded.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;

@EBean
public class OfferImageDataClientImpl implements OfferImageDataClient {
	@RootContext
	Context context;
	
	/**
	 * Any Throwable from the first attempt, including the parameter checks, leads to the single
	 * retry. A bad URL or a missing image fails both times in the same way.
	 */
	@Override
	@Background
	public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler downloadRequest) {
		boolean downloaded = false;
		try {			
			downloaded = downloadImageBytes(offer);
		} catch(Throwable e) {
			OffersLog.e("Offers", "Error downloading image data for offer - "+e.getLocalizedMessage());
			e.printStackTrace();
			downloaded = false;	// This is probably superfluous
		}
		if(downloaded == false) {
			// Retry once
			try {
				downloaded = downloadImageBytes(offer);
			} catch(Throwable e) {
				OffersLog.e("Offers", "Error downloading image data for offer on retry - "+e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if(downloaded) {
			downloadRequest.downloadFinished(true, offer);
		} else {
			downloadRequest.downloadFinished(false, offer);
		}
	}
	
	/**
	 * Returns true and sets the offer's bitmap bytes only after a complete read; a failed read
	 * returns false and leaves any earlier bytes on the offer. Parameter errors throw
	 * InvalidParameterException, and an IOException from openConnection propagates to the caller.
	 */
	private boolean downloadImageBytes(Offer offer) throws IOException {

    boolean shouldDecode = false;		
	if(offer == null) {
		throw new InvalidParameterException("Null offer");
	} else
	if(offer.getImage() == null || offer.getImage().isEmpty()) {
		throw new InvalidParameterException("No image name (url) supplied");	
	}
				
	URL theUrl = null;
	try {
		theUrl = new URL(offer.getImage());
	} catch(MalformedURLException e) {
		e.printStackTrace();
        throw new InvalidParameterException("Invalid URL in offer data "+offer.getImageName());		
	}
	
	URLConnection connection = theUrl.openConnection();
	int contentLength = connection.getContentLength();
	byte[] buffer = null;
	
	DataInputStream di = null;
	try {
		di = new DataInputStream(connection.getInputStream());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		// With a known length, the loop stops at exactly that many bytes by capping each read, so
		// 10000 bytes are read as up to 8192 and then up to 1808. With an unknown length of -1, it
		// reads 8192-byte chunks until the stream ends.
		while(contentLength < 0 || bytes.size() < contentLength) {
			int toRead = contentLength < 0 ? chunk.length : Math.min(chunk.length, contentLength - bytes.size());
			int read = di.read(chunk, 0, toRead);
			if(read == -1) {
				break;
			}
			bytes.write(chunk, 0, read);
		}
		// A stream that ends before the declared length throws here and lands in the catch below,
		// so a short image is never stored.
		if(contentLength >= 0 && bytes.size() < contentLength) {
			throw new EOFException();
		}
		buffer = bytes.toByteArray();
		shouldDecode = true;
	} catch(IOException e) {
        OffersLog.e("Offers", "Error reading stream");
        shouldDecode = false;
	} finally {
		if(di != null) {
			try {
				di.close();
			} catch(Throwable e) {
				
			}			
		}
	}
	
	if(shouldDecode) {
		offer.setBitmapData(buffer);
	}
	return shouldDecode;
}
}
