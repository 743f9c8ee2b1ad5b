package com.velteno.libterms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigController;
import com.velteno.libterms.http.TermsConfigControllerAsyncImpl;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * This is the main implementation of {@link Terms}
 */

public class TermsImpl implements Terms, TermsConfigController.TermsConfigControllerListener, Observer {
    private final String tag = "Terms";
    private final int formatVersion = 1;

    /** Two weeks - the check interval in milliseconds */
    private final long recheckIntervalMillis = 1209600000;


    /**  TermsListener is attached as it's configured. */
    TermsListener listener;

    /** Activity is attached so this can be passed to the Terms screen */
    Activity activity;

    /** TermsController object - it has a config.  */
    TermsConfigController configController;

    TermsUIConfig uiConfig;

    /**
     * Only incremented, never reset, so each instance retries a failed download at most once.
     */
    private int downloadRetryCount = 0;

    /**
     * Set the first time the pending-dialog callback fires and never cleared, so the listener
     * hears it at most once per instance.
     */
    private boolean ageVerificationPending = false;

    /**
     * Once set, the met or not-met callback has fired for this instance and no later
     * pending-dialog notification is sent.
     */
    private boolean criteriaChecked = false;

    /** Compliance level for the Terms dialog to be checking against */
    private Terms.TermsComplianceLevel complianceLevel;

    /** SharedData object */
    SharedData sharedData;

    private boolean preCoppa = false;

    /**
     * TermsImpl constructor.  This allows you to install alternate TermsConfigController and SharedData objects.
     *
     * @param activity                 context activity
     * @param listener                 the TermsListener
     * @param controller               a TermsConfigController object
     * @param sharedData               a SharedData object
     * @param preCoppa                 if true use preCoppa, otherwise false
     * @param complianceLevel          compliance level
     * @param uiConfig                 User defined ui config which changes the appearence of the Terms acceptance dialog
     * @param resourcePackageName      If set, this will be used to read externalised StringTables from this package, otherwise the current package will be used.
     */
    TermsImpl(final Activity activity, final TermsListener listener, TermsConfigController controller, SharedData sharedData, boolean preCoppa, Terms.TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, String resourcePackageName){
        // complianceLevel must be non-null: name() is called here, before the argument checks
        // below.
        Log.d(tag, "Terms constructing [listener " + listener + "][configController " + controller + "][preCoppa " + preCoppa + "][resPkg " + resourcePackageName + "][cmpLvl " + complianceLevel.name() + "]");
        if (listener == null) throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        if (activity == null) throw new IllegalArgumentException("No activity");

        // Registers with the shared TermsActivityObservable in place of any earlier instance, so
        // the observable holds no older instance or its activity.
        this.uiConfig = uiConfig;
        // Add to the TermsActivityObservable so we can be notified of a button tap
        TermsActivityObservable.getInstance().deleteObservers();
        TermsActivityObservable.getInstance().addObserver(this);

        this.listener = listener;
        this.activity = activity;
        this.configController = controller;
        this.preCoppa = preCoppa;
        this.complianceLevel = complianceLevel;
        // A null SharedData means a default one is built from the activity.
        if (sharedData == null){
            this.sharedData = new SharedData(activity);
        }else{
            this.sharedData = sharedData;
        }


        // Load first so the setter below and the later checks work on the persisted values.
        this.sharedData.loadStoredConfig();

        this.sharedData.setResourcePackageName(resourcePackageName);
        // From here the order matters. A level change clears the cached config and the
        // last-checked date, which the download check reads next. The notify step reads the flags
        // that applyDialogLogic stores.
        this.sharedData.saveStoredConfig();
        // Check for a compliance level change between sessions and respond appropriately
        handleComplianceLevelChange(this.sharedData, complianceLevel);

        // Fetch a new TermsConfig if we need to
        downloadTermsConfigIfNeeded(this.sharedData);

        // Apply dialog logic after we've checked for an updated TermsConfig
        applyDialogLogic(this.sharedData);

        // Terms now has all of the information it needs, notify the listener if we need to display the dialog
        notifyListenerIfDialogRequired();

        Log.i(tag, "*** [TermsSDK] v" + ServerConfig.SDK_VERSION + " build " + ServerConfig.SDK_BUILD_NUMBER + " (" + "release" + ") ***");
    }

    /**
     * Standard TermsImpl constructor.
     *
     * @param termsListener            the TermsListener
     * @param preCoppa                 if true use preCoppa, otherwise false
     * @param complianceLevel          compliance level
     * @param uiConfig                 User defined ui config which changes the appearence of the Terms acceptance dialog
     * @param resourcePackageName      If set, this will be used to read externalised StringTables from this package, otherwise the current package will be used.
     */
    public TermsImpl(Activity activity, TermsListener termsListener, boolean preCoppa,
                     Terms.TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, String resourcePackageName){
        // Null controller and SharedData select the defaults. The controller is created lazily on
        // the first download.
        this(activity, termsListener, null, null, preCoppa, complianceLevel, uiConfig, resourcePackageName);
    }

    /* ************************************************************************ */
    /* ********************** Constructor Functions ********************************/
    /* ************************************************************************ */

    /*  Inform the Listener as to whether or not the dialog needs to be displayed.
        If we are waiting for the TermsConfig we won't have the information required to make the
        decision yet.  Don't worry we'll call this again when the terms config has been downloaded */
    private void notifyListenerIfDialogRequired(){

        // A pre-COPPA age gated or age sensitive game has no decision until a config arrives.
        // termsDownloaded calls this method again; a download that fails for good decides then.
        if (preCoppa == true && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED ||
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) &&
                sharedData.getLastTermsConfig()==null){
            // A pre-COPPA age gated or age sensitive game without a TermsConfig hasn't downloaded it yet.
            // We need to wait.  We'll get called again when it's been downloaded, or hear from the failed retry.
            Log.d(tag, "informListenerIfDialogRequired - preCOPPA age gated game without download - not doing anything yet");
        }else if (isDialogRequired() == true){
            notifyAgeVerificationPending();
        }else{
            // Nothing to show, so the criteria callback fires now.
            checkAgeVerificationCriteria();
        }
    }

    /**
     * On first run this only records the level. On a change it drops the cached config and
     * last-checked date, then decides whether a reaccept is needed.
     */
    private void handleComplianceLevelChange(SharedData sharedData, Terms.TermsComplianceLevel complianceBeforeReconfigure){
        Terms.TermsComplianceLevel previousTermsComplianceLevel = sharedData.getPreviousTermsComplianceLevel();
        if (previousTermsComplianceLevel == null){
            sharedData.setPreviousTermsComplianceLevel(complianceBeforeReconfigure);
            sharedData.saveStoredConfig();
        }else if(previousTermsComplianceLevel !=complianceBeforeReconfigure){
            Log.w(tag, "Compliance level change detected!");
            // 13 is the same fallback getRequiredAge uses when no config is cached.
            int userAgeOnPreviousCompliance = 13;
            if (sharedData.getLastTermsConfig() != null && sharedData.getLastTermsConfig().getAgeRequired() != null){
                userAgeOnPreviousCompliance = sharedData.getLastTermsConfig().getAgeRequired();
            }
            // True when no age was accepted or the accepted age is below the required age.
            // Example: required 13, accepted 12 gives true; accepted 13 gives false.
            boolean requiresAgeGateCheck = !(sharedData.getAgeOfUserOnAccept() != null && userAgeOnPreviousCompliance <= sharedData.getAgeOfUserOnAccept());
            // If it does change between states, then delete the cache.
            sharedData.setDateLastCheckedDate(null);
            // If it does change between states, then delete the last terms config
            sharedData.setLastTermsConfig(null);
            // Clear any pending reaccept; it is set again below where needed
            sharedData.setReacceptIsPending(false);

            // Leaving FULLY_COMPLIANT always forces a reaccept. It also resets the accepted age to
            // 0, so an age sensitive check fails until a new age is accepted.
            if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT){
                // If previously it were FULLY_COMPLIANT we want them to reaccept and set the user's age as 0 on acceptence
                sharedData.setReacceptIsPending(true);
                sharedData.setAgeOfUserOnAccept(0);
            }else if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                    complianceBeforeReconfigure == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED){
                // If we have changed from age sensitive to gated then flag a reaccept unless the
                // accepted age already meets the required age
                if (requiresAgeGateCheck  == true){
                    sharedData.setReacceptIsPending(true);
                }
            }else if(previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED &&
                    complianceBeforeReconfigure == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE){
                if (requiresAgeGateCheck  == true){
                    sharedData.setReacceptIsPending(true);
                }
            }
            if (sharedData.getReacceptIsPending() == true){
                Log.w(tag, "Compliance level change necessitates a re-display of the dialog");
            }
            // Store the new level so the next session compares against it. Moves not listed above
            // leave the reaccept flag cleared.
            sharedData.setPreviousTermsComplianceLevel(complianceBeforeReconfigure);
            sharedData.saveStoredConfig();
        }
    }
    /**
     * Detaches from the shared observable so accept events stop reaching this instance.
     */
    public void finalize()throws Throwable{
        TermsActivityObservable.getInstance().deleteObserver(this);
        super.finalize();
    }


    /* ************************************************************************ */
    /* ********************** NON LISTENER CALLBACKS **********************************/
    /* ************************************************************************ */

    /**
     * This will clear the cached TermsConfig and the date it was last checked
     *
     */
    public void flushCache(){
        Log.i(tag, "*** Clearing Cache ***");
        // Reload before clearing so saving does not overwrite other stored fields with stale
        // values. The cleared date makes the next construction download again.
        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        // NOTE: DO NOT UPDATE THE countryCode
        sharedData.saveStoredConfig();

    }

    /**
     * Inform about documents
     * @return an intent that will display the end user license agreement
     */
    public Intent intentForEndUserLicenseAgreement(){
        // The cached config may be null here and is passed to the provider as is.
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForEndUserLicenseAgreement();
    }

    /**
     * Inform about documents
     * @return an intent that will display the privacy policy
     */
    public Intent intentForPrivacyPolicy(){
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForPrivacyPolicy();
    }

    /**
     * Inform about documents
     * @return an intent that will display the terms of service
     */
    public Intent intentForTermsOfService(){
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForTermsOfService();
    }

    /* ************************************************************************ */
    /* ********************** END OF NON LISTENER CALLBACKS **********************************/
    /* ************************************************************************ */



    /* ************************************************************************ */
    /* ********************** TERMS CONTROLLER CALLBACKS **********************************/
    /* ************************************************************************ */
    public void termsDownloadFailed(final String reason){
        Log.d(tag, "Terms config download failed [reason " + reason + "]");
        // Observers hear about every failed attempt, including one that is about to be retried.
        TermsObservable.getInstance().setDownloadWasSuccessful(false);
        TermsObservable.getInstance().notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // Example: the first failure moves the count from 0 to 1 and retries, and the second
        // failure gives up.
        if (downloadRetryCount < 1){
            downloadRetryCount ++;
            Log.d(tag, "Retrying the download...");

            if (this.configController != null){
                configController.startDownloadTermsConfig(this );
            }else{
                // The controller is assigned before the first download, so a failure callback
                // normally finds it set.
                throw new IllegalStateException("No termsConfigController on retry");
            }
        }else{
            Log.d(tag, "Failed to download despite retries");
            // No config is coming, so a game that waits for one decides with what it has.
            if (isDialogRequired()){
                notifyAgeVerificationPending();
            }else{
                checkAgeVerificationCriteria();
            }
        }
    }

    public void termsDownloaded(final TermsConfig termsConfig){
        Log.d(tag, "Terms config downloaded [termsConfig " + termsConfig + "]");
        // Reload so fields written by other code since construction are not lost on save.
        sharedData.loadStoredConfig();
        // A null value leaves the stored flag alone. An explicit false clears a reaccept raised by
        // a compliance level change.
        if (termsConfig.getRequiresReaccept() != null){
            sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        }
        if (termsConfig.getCountryCode() != null){
            sharedData.setCountryCode(termsConfig.getCountryCode());
        }
        sharedData.setDateLastCheckedDate(new Date());
        // Store the config before applyDialogLogic, which reads its server overrides from
        // sharedData.
        sharedData.setLastTermsConfig(termsConfig);
        applyDialogLogic(sharedData);
        sharedData.saveStoredConfig();


        TermsObservable.getInstance().setDownloadWasSuccessful(true);
        TermsObservable.getInstance().notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
        // The listener is notified last, now that a config exists. The guard flags make repeat
        // notifications no-ops for callbacks already sent.
        notifyListenerIfDialogRequired();

    }
    /* ************************************************************************ */
    /* ********************** END OF TERMS CONTROLLER CALLBACKS **********************************/
    /* ************************************************************************ */

    /* ************************************************************************ */
    /* ********************** TERMS SCREEN INTENTS **********************************/
    /* ************************************************************************ */
    /**
     * This is where the acceptance becomes fully known to Terms.
     * Here we set the user's age, set the version of the terms they've accepted etc.
     */
    public void update(Observable observable, Object data){
        // A null or non-Events payload fails here. Any event other than accept throws.
        switch((TermsActivityObservable.Events)data){
            case DIALOG_ACCEPT_WAS_PRESSED:
                sharedData.loadStoredConfig();

                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());
                if(sharedData.getLastTermsConfig() != null){
                    // Version 0 is recorded when no config has been downloaded.
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                }else{
                    sharedData.setVersionUserAccepted(0);
                }

                sharedData.setHasAcceptedOnFirstRun(true);
                // Clearing this, together with the first-run flag, stops isDialogRequired from
                // asking again.
                sharedData.setReacceptIsPending(false);
                sharedData.saveStoredConfig();
                // This does nothing if the criteria were already checked for this instance.
                checkAgeVerificationCriteria();

                break;
            default: throw new IllegalStateException("Unknown event while observing TermsActivity");
        }
    }

    /**
     * Standard intent for the terms acceptance screen.
     * @return a fully formed and ready to be used intent that will launch the terms activity
     */
    public Intent intentForTermsDialogActivity(){
        Intent intent = new Intent(activity, TermsActivity.class);
        // NEW_TASK allows starting from a non-activity context. REORDER_TO_FRONT brings an
        // existing TermsActivity forward instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (uiConfig != null){
            // Sent as the 12-integer list in uiConfigAsArrayList order. Without a uiConfig no
            // extra is added.
            intent.putIntegerArrayListExtra("uiConfig", uiConfig.uiConfigAsArrayList());
        }
        return intent;
    }


    /* ************************************************************************ */
    /* ********************** END OF TERMS SCREEN INTENTS **********************************/
    /* ************************************************************************ */


    /* ************************************************************************ */
    /* ********************** INTERNAL AGE VERIFICATION **********************************/
    /* ************************************************************************ */

    private void notifyAgeVerificationPending(){

        // Inform the delegate that we're going to be displaying a dialog
        if (ageVerificationPending == false && criteriaChecked == false){
            // Set before calling out, so a re-entrant call does not notify twice.
            ageVerificationPending = true;
            listener.ageVerificationPendingDialogDisplay();
        }
    }

    /**
     * Download the TermsConfig object if it isn't up to date, this is the rule:
     * 1. If it has never been checked or the last check was more than 'recheckIntervalMillis' milliseconds ago then do another TermsConfig download
     */
    private void downloadTermsConfigIfNeeded(SharedData sharedData){
        // Retrieve from TermsConfigController the most up to date config
        Long millisSinceLastCheck = sharedData.getMillisSinceLastCheckedDate(); // -1 if it hasn't checked yet.
        // Downloads when never checked (-1) or older than 1,209,600,000 ms, which is 14 ×
        // 86,400,000 ms, or two weeks.
        if (millisSinceLastCheck == -1 || millisSinceLastCheck > recheckIntervalMillis){
            Log.d(tag, "Starting TermsConfigController...");
            String serverBaseURL = null;
            try{
                // A decoding failure is only logged. The empty check below then falls back to the
                // literal default.
                // The "terms.server" setting points the download at another server.
                serverBaseURL = URLDecoder.decode(System.getProperty("terms.server", "http%3A%2F%2Fserver.example"), "UTF-8");
            }catch(Exception e){
                e.printStackTrace();
            }

            if (serverBaseURL == null || serverBaseURL.length() == 0){
                serverBaseURL = "http://server.example"; //default
            }
            String combinedVersionNumber = ServerConfig.getCombinedSDKAndAPIString();

            // Only a controller created here gets initWithConfig. An injected controller must
            // already be configured. The accepted age and language are captured at this point.
            if (configController == null){
                configController = new TermsConfigControllerAsyncImpl();
                // getApplicationPackageName returns null if the lookup fails, and that null is
                // passed on.
                configController.initWithConfig(serverBaseURL, combinedVersionNumber, getApplicationPackageName(), sharedData, preCoppa, sharedData.getAgeOfUserOnAccept(), complianceLevel, activity, getLanguageFromResourcePackage(sharedData.getResourcePackageNameOrDefault()));
            }
            configController.startDownloadTermsConfig(this );

        }else{
            Log.d(tag, "TermsConfig is up-to-date");
        }
    }

    private void checkAgeVerificationCriteria(){

        // Check to see if the age criteria has been met, only once per instance
        if (criteriaChecked == false){
            // Set before any callback, so a re-entrant call sends nothing.
            criteriaChecked = true;

            switch(complianceLevel){
                case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                    // We always meet the age verification requirements with Age Gated as we don't need an age
                    listener.ageVerificationCriteriaMet();
                    break;

                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                    // If we collected an age on acceptance and that age is at least the required age then we're good
                    if (sharedData.getAgeOfUserOnAccept() != null && sharedData.getAgeOfUserOnAccept() >= getRequiredAge()){
                        listener.ageVerificationCriteriaMet();
                    }else{
                        listener.ageVerificationCriteriaNotMet();
                    }
                    break;

                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                    // Fully compliant always meets the criteria
                    listener.ageVerificationCriteriaMet();
                    break;
                default: throw new IllegalStateException("Unsupported compliance level");
            }

        }
    }

    private int getRequiredAge(){
        if (sharedData.getLastTermsConfig() != null && sharedData.getLastTermsConfig().getAgeRequired() != null){
            return sharedData.getLastTermsConfig().getAgeRequired();
        }else{
            // Used when there is no cached config or it has no required age.
            return 13;
        }
    }

    private String getApplicationPackageName(){

        String pkgName = null;
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(activity.getPackageName(), 0);
            // Stays null when the package cannot be found.
            pkgName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "Couldn't get package name [pkgName " + activity.getPackageName() + "]", e);
        }
        return pkgName;
    }



    private boolean isDialogRequired(){
        boolean dialogRequired;
        // Only needed when terms acceptance or the age gate isn't known to be switched off
        if (sharedData.getTermAcceptanceRequired()==null||sharedData.getTermAcceptanceRequired()==true ||
                    sharedData.getAgeGateRequired()==null||sharedData.getAgeGateRequired()==true){
            if (sharedData.getHasAcceptedOnFirstRun() == null || sharedData.getHasAcceptedOnFirstRun() == false){
                Log.d(tag, "isDialogRequiredToBeDisplayed - still not accepted on first run");
                dialogRequired = true;
            }else if (sharedData.getReacceptIsPending() != null && sharedData.getReacceptIsPending() == true){
                Log.d(tag, "isDialogRequiredToBeDisplayed - pending reaccept");
                dialogRequired = true;
            }else if (complianceLevel != Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                    sharedData.getLastTermsConfig() != null && sharedData.getAgeOfUserOnAccept() != null &&
                    sharedData.getLastTermsConfig().getAgeRequired() != null &&
                    sharedData.getLastTermsConfig().getAgeRequired() > sharedData.getAgeOfUserOnAccept() ){
                Log.d(tag, "isDialogRequiredToBeDisplayed - new age is older than current accept");
                dialogRequired = true;
            }else{
                Log.d(tag, "isDialogRequiredToBeDisplayed - not required - inform that we're all good");
                dialogRequired = false;
            }
        }else{
            Log.d(tag, "isDialogRequiredToBeDisplayed - populateSharedDataWithDialogLogic determined that it's not required");
            dialogRequired = false;
        }


        return dialogRequired;
    }


    /**
     * Retrieves the language setting string from the strings resource of the application packageName
     * specified.  The value held in this string resource name specifies what language we're going
     * to use for the resource strings.
     *
     * @param packageName name of resource package
     * @return returns the language code held in velteno_language, default is en
     */
    String getLanguageFromResourcePackage(String packageName){

        // packageName must be non-null.
        if (packageName == null){
            throw new IllegalArgumentException("Should specify packageName");
        }
        String result = "en";

        Locale locale;
        locale = Locale.getDefault();
        Log.d(tag,"Users current Locale: " + locale);


        // getIdentifier returns 0 when no string named velteno_language exists, which keeps
        // "en".
        int resId = activity.getApplicationContext().getResources().getIdentifier("velteno_language", "string", packageName);
        if (resId != 0){
            result = activity.getApplicationContext().getString(resId);
        }

        // A mismatch is only logged. The resource value is still returned.
        if (result.compareTo(locale.getLanguage()) != 0){
            Log.w(tag, "Country code mismatch.  Device locale language code is "+locale.getLanguage() +" which differs to language code determined from resource package " + result);
        }

        return result;
    }

    /**
     * Log codes: T/A/U stand for terms acceptance, age gate and can pass under age. Upper case
     * means true and lower case means false.
     */
    void applyDialogLogic(SharedData sharedData){
        boolean termAcceptanceRequired;
        boolean ageGateRequired;
        boolean canPassUnderAge;

        if (preCoppa == true && complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT){
            Log.d(tag, "Dialog logic: pre-coppa & fully compliant - tau");
            ageGateRequired = false;
            termAcceptanceRequired = false;
            canPassUnderAge = false;
        }else if (preCoppa == true && complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE){
            Log.d(tag, "Dialog logic: pre-coppa & age sensitive - taU");
            ageGateRequired = false;
            termAcceptanceRequired = false;
            canPassUnderAge = true;
        }else if (preCoppa == true && complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED){
            Log.d(tag, "Dialog logic: pre-coppa & age gated - tau");
            ageGateRequired = false;
            canPassUnderAge = false;
            termAcceptanceRequired = false;
        }else if(preCoppa == false &&  complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT){
            Log.d(tag, "Dialog logic: post-coppa & fully compliant - TaU");
            ageGateRequired = false;
            canPassUnderAge = true;
            termAcceptanceRequired = true;
        }else if(preCoppa == false &&  complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE){
            Log.d(tag, "Dialog logic: post-coppa & age sensitive - TAU");
            ageGateRequired = true;
            canPassUnderAge = true;
            termAcceptanceRequired = true;
        }else if(preCoppa == false &&  complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED){
            Log.d(tag, "Dialog logic: post-coppa & age gated - TAu");
            ageGateRequired = true;
            canPassUnderAge = false;
            termAcceptanceRequired = true;
        }else{
            // Reached only for a level not listed above, and everything is off.
            ageGateRequired = false;
            termAcceptanceRequired = false;
            canPassUnderAge = false;
        }

        // The server can override the above.
        TermsConfig config = sharedData.getLastTermsConfig();
        // The server can only flip the two required flags. A null field keeps the local decision.
        // An age of 0 disables the gate and any positive age enables it. canPassUnderAge is never
        // overridden.
        if(config != null){
            if (config.getAgeRequired() != null && config.getAgeRequired()== 0 && ageGateRequired == true){
                Log.w(tag, "Dialog logic: Server override - disabled age gate");
                ageGateRequired =  false;
            }
            if (config.getRequiresTermsAccept() != null && config.getRequiresTermsAccept() == false && termAcceptanceRequired == true){
                Log.w(tag, "Dialog logic: Server override - disabled terms acceptance");
                termAcceptanceRequired =  false;
            }
            if (config.getAgeRequired() != null && config.getAgeRequired() > 0 && ageGateRequired == false){
                Log.w(tag, "Dialog logic: Server override - enabled age gate");
                ageGateRequired =  true;
            }
            if (config.getRequiresTermsAccept() != null && config.getRequiresTermsAccept() == true && termAcceptanceRequired == false){
                Log.w(tag, "Dialog logic: Server override - enabled terms acceptance");
                termAcceptanceRequired =  true;
            }

        }


        sharedData.setTermAcceptanceRequired(termAcceptanceRequired);
        sharedData.setAgeGateRequired(ageGateRequired);
        sharedData.setCanPassUnderAge(canPassUnderAge);

        // Persisted so isDialogRequired and later sessions read the same flags.
        sharedData.saveStoredConfig();

    }

}
