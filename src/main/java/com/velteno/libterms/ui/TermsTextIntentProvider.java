/*
 * Builds ACTION_VIEW intents for the three legal documents, using the config's URL where one is
 * set and otherwise a string resource looked up by name in the given package.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;

/**
 * Intents that show the legal documents: the config's links, else the default URL strings of the
 * resource package.
 */
public class TermsTextIntentProvider {
    private final TermsConfig config;
    private final Activity activity;
    private final String resourcePackageName;

    public TermsTextIntentProvider(TermsConfig config, Activity activity, String resourcePackageName){
        this.config = config;
        this.activity = activity;
        this.resourcePackageName = resourcePackageName;
    }

    public Intent intentForEndUserLicenseAgreement(){
        return intentFor(config == null ? null : config.getEulaUrl(), "velteno_defaultEulaUrl");
    }

    public Intent intentForPrivacyPolicy(){
        return intentFor(config == null ? null : config.getPrivacyPolicyUrl(), "velteno_defaultPrivacyPolicyUrl");
    }

    public Intent intentForTermsOfService(){
        return intentFor(config == null ? null : config.getTermsOfServiceUrl(), "velteno_defaultTermsOfServiceUrl");
    }

    private Intent intentFor(String url, String defaultUrlName){
        // A null config, null URL or empty URL all take the default; getIdentifier returns 0 when
        // the name is missing from that package, and getString then throws
        // Resources.NotFoundException.
        if (url == null || url.length() == 0){
            int id = activity.getResources().getIdentifier(defaultUrlName, "string", resourcePackageName);
            url = activity.getString(id);
        }
        // Uri.parse does not validate, so whatever string was chosen becomes the intent's data as
        // it is.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
