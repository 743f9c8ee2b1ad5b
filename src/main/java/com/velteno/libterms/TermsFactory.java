package com.velteno.libterms;

import android.app.Activity;

/**
 * Static class to create an instance of {@link Terms}
 */
public final class TermsFactory {

    /**
     * Create an instance of {@link Terms}
     *
     * @param activity              the Activity that will be associated with Terms
     * @param termsListener         the listener for Terms callbacks
     * @param preCoppa              true if the game is in its pre-COPPA state, otherwise false
     * @param complianceLevel       the compliance level to check against
     * @param uiConfig              optional colour and image configuration used to skin the UI
     * @return                      a Terms instance
     */
    public static final Terms getInstance(Activity activity, TermsListener termsListener, boolean preCoppa, Terms.TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig){
        // A null resource package is written to the stored config, replacing any package name
        // saved by an earlier construction. The constructor may call the listener before this
        // returns.
        return new TermsImpl(activity, termsListener, preCoppa, complianceLevel, uiConfig, null);
    }

    /**
     * Create an instance of {@link Terms}
     *
     * @param activity              the Activity that will be associated with Terms
     * @param termsListener         the listener for Terms callbacks
     * @param preCoppa              true if the game is in its pre-COPPA state, otherwise false
     * @param complianceLevel       the compliance level to check against
     * @param uiConfig              optional colour and image configuration used to skin the UI
     * @param resourcePackageName   if set, this will override the default resource package where the strings are stored.  Specify the package name only
     * @return                      a Terms instance
     */
    public static final Terms getInstance(Activity activity, TermsListener termsListener, boolean preCoppa, Terms.TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, String resourcePackageName){
        // Throws IllegalArgumentException for a null listener or activity. A null complianceLevel
        // throws NullPointerException. A config download may also start during construction.
        return new TermsImpl(activity, termsListener, preCoppa, complianceLevel, uiConfig, resourcePackageName);
    }
}
