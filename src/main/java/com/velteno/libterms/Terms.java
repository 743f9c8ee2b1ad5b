package com.velteno.libterms;

import android.content.Intent;

/**
 * The terms and age screen SDK. Instances come from {@link TermsFactory}.
 */
public interface Terms {

    /** The level of compliance the game checks the user against. */
    enum TermsComplianceLevel {
        TERMS_COMPLIANCE_LEVEL_AGE_GATED,
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT
    }

    void flushCache();

    Intent intentForEndUserLicenseAgreement();

    Intent intentForPrivacyPolicy();

    Intent intentForTermsOfService();

    Intent intentForTermsDialogActivity();
}
