package com.velteno.libterms;

/**
 * Told by {@link Terms} whether the dialog is to be shown and whether the age criteria are met.
 */
public interface TermsListener {
    void ageVerificationCriteriaMet();

    void ageVerificationCriteriaNotMet();

    void ageVerificationPendingDialogDisplay();
}
