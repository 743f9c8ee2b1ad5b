package com.velteno.libterms.http;

import android.app.Activity;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

/**
 * Fetches the TermsConfig from the terms server.
 */
public interface TermsConfigController {

    /** Told on the main thread how a download ended. */
    interface TermsConfigControllerListener {
        void termsDownloadFailed(String reason);

        void termsDownloaded(TermsConfig termsConfig);
    }

    void initWithConfig(String serverBaseURL, String combinedVersionNumber, String packageName, SharedData sharedData,
                        boolean preCoppa, Integer ageOfUserOnAccept, Terms.TermsComplianceLevel complianceLevel,
                        Activity activity, String language);

    /** Each call is a fresh request. */
    void startDownloadTermsConfig(TermsConfigControllerListener listener);
}
