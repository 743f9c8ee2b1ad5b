/*
 * Builds the config request URL once in initWithConfig, then each startDownloadTermsConfig runs a
 * GET on a new thread, parses the body as a TermsConfig and posts the result or the failure to the
 * listener through a main-looper handler.
 */
package com.velteno.libterms.http;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the TermsConfig on a background thread and answers on the main thread.
 */
public class TermsConfigControllerAsyncImpl implements TermsConfigController {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by initWithConfig; downloading before it makes new URL(null) throw, which is
     * reported as a failure.
     */
    private String url;

    @Override
    public void initWithConfig(String serverBaseURL, String combinedVersionNumber, String packageName, SharedData sharedData,
                               boolean preCoppa, Integer ageOfUserOnAccept, Terms.TermsComplianceLevel complianceLevel,
                               Activity activity, String language){
        // The path is appended unencoded, while Uri.Builder encodes each query value; a null
        // complianceLevel throws NullPointerException here.
        Uri.Builder builder = Uri.parse(serverBaseURL).buildUpon().appendEncodedPath("terms/config")
                .appendQueryParameter("version", combinedVersionNumber)
                .appendQueryParameter("package", packageName)
                .appendQueryParameter("preCoppa", String.valueOf(preCoppa))
                .appendQueryParameter("complianceLevel", complianceLevel.name())
                .appendQueryParameter("language", language);
        // The age parameter is sent only when an age is known.
        if (ageOfUserOnAccept != null){
            builder.appendQueryParameter("age", String.valueOf(ageOfUserOnAccept));
        }
        url = builder.build().toString();
    }

    @Override
    public void startDownloadTermsConfig(final TermsConfigControllerListener listener){
        // One new thread per call; earlier downloads are not cancelled, so a listener can be told
        // more than once.
        new Thread(new Runnable() {
            public void run() {
                try{
                    // Network errors, a non-200 status and unparseable JSON all land in the catch
                    // below.
                    final TermsConfig config = TermsConfig.fromJson(download());
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.termsDownloaded(config);
                        }
                    });
                }catch(final Exception e){
                    Log.w("Terms", "Terms config download failed", e);
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // String.valueOf turns a null message into the text "null".
                            listener.termsDownloadFailed(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private String download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try{
            // 10 s each to connect and to read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                // For example a 404 fails with the reason "HTTP 404".
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ){
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever the response says.
            return out.toString("UTF-8");
        }finally{
            connection.disconnect();
        }
    }
}
