/*
 * Holds the Terms state in boxed fields and moves it to and from private preferences as a whole:
 * loadStoredConfig reads every key, the setters change only memory, and saveStoredConfig writes
 * every field back in one commit. The constructor reads nothing, so until loadStoredConfig runs
 * each getter returns null, and the resource package falls back to the app's own. The last
 * TermsConfig is stored as the raw JSON it was parsed from and rebuilt on load.
 */
package com.velteno.libterms.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.util.Date;

/**
 * The state Terms keeps between sessions, in SharedPreferences. A value never set reads as null,
 * distinct from false or 0; setting null removes it on the next save.
 */
public class SharedData {
    private static final String PREFERENCES = "velteno_terms";
    private final SharedPreferences preferences;
    /**
     * Captured once from the activity; the fallback when no resource package is set.
     */
    private final String defaultPackageName;

    private String resourcePackageName;
    private Terms.TermsComplianceLevel previousTermsComplianceLevel;
    private TermsConfig lastTermsConfig;
    /**
     * Epoch milliseconds of the last check, or null when never set.
     */
    private Long dateLastChecked;
    private Integer ageOfUserOnAccept;
    private Boolean reacceptIsPending;
    private String countryCode;
    private Integer versionUserAccepted;
    private Boolean hasAcceptedOnFirstRun;
    private Boolean termAcceptanceRequired;
    private Boolean ageGateRequired;
    private Boolean canPassUnderAge;

    /**
     * Loads nothing; call loadStoredConfig before reading any value.
     */
    public SharedData(Activity activity){
        preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        defaultPackageName = activity.getPackageName();
    }

    /**
     * Reads every key into its field, replacing whatever the setters put there since the last
     * save.
     */
    public void loadStoredConfig(){
        resourcePackageName = preferences.getString("resourcePackageName", null);
        String level = preferences.getString("previousTermsComplianceLevel", null);
        // Stored as the enum's name; an unknown name makes valueOf throw IllegalArgumentException,
        // which is not caught here.
        previousTermsComplianceLevel = level == null ? null : Terms.TermsComplianceLevel.valueOf(level);
        // Cleared first so an unreadable stored config leaves null, not the value held before this
        // load.
        lastTermsConfig = null;
        String config = preferences.getString("lastTermsConfig", null);
        if (config != null){
            try{
                lastTermsConfig = TermsConfig.fromJson(config);
            }catch(Exception e){
                Log.e("Terms", "Stored config unreadable", e);
            }
        }
        // contains is checked first so a missing key reads as null rather than the default 0.
        dateLastChecked = preferences.contains("dateLastChecked") ? preferences.getLong("dateLastChecked", 0) : null;
        ageOfUserOnAccept = readInt("ageOfUserOnAccept");
        reacceptIsPending = readBoolean("reacceptIsPending");
        countryCode = preferences.getString("countryCode", null);
        versionUserAccepted = readInt("versionUserAccepted");
        hasAcceptedOnFirstRun = readBoolean("hasAcceptedOnFirstRun");
        termAcceptanceRequired = readBoolean("termAcceptanceRequired");
        ageGateRequired = readBoolean("ageGateRequired");
        canPassUnderAge = readBoolean("canPassUnderAge");
    }

    /**
     * Every field is written: a null one removes its key, so a value set to null is gone after
     * this commit.
     */
    public void saveStoredConfig(){
        SharedPreferences.Editor editor = preferences.edit();
        putString(editor, "resourcePackageName", resourcePackageName);
        putString(editor, "previousTermsComplianceLevel", previousTermsComplianceLevel == null ? null : previousTermsComplianceLevel.name());
        // Stores the exact JSON the config was built from, which TermsConfig.fromJson reads back
        // on load.
        putString(editor, "lastTermsConfig", lastTermsConfig == null ? null : lastTermsConfig.toJson());
        if (dateLastChecked == null) editor.remove("dateLastChecked"); else editor.putLong("dateLastChecked", dateLastChecked);
        putInt(editor, "ageOfUserOnAccept", ageOfUserOnAccept);
        putBoolean(editor, "reacceptIsPending", reacceptIsPending);
        putString(editor, "countryCode", countryCode);
        putInt(editor, "versionUserAccepted", versionUserAccepted);
        putBoolean(editor, "hasAcceptedOnFirstRun", hasAcceptedOnFirstRun);
        putBoolean(editor, "termAcceptanceRequired", termAcceptanceRequired);
        putBoolean(editor, "ageGateRequired", ageGateRequired);
        putBoolean(editor, "canPassUnderAge", canPassUnderAge);
        // commit blocks until written, so the state is on disk when this returns.
        editor.commit();
    }

    /**
     * Same null-for-missing rule as the date: a never-saved ageOfUserOnAccept loads as null, a
     * saved 0 loads as 0.
     */
    private Integer readInt(String key){
        return preferences.contains(key) ? preferences.getInt(key, 0) : null;
    }

    private Boolean readBoolean(String key){
        return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
    }

    /**
     * The three put helpers share one rule: null removes the key rather than writing an empty
     * string, 0 or false.
     */
    private static void putString(SharedPreferences.Editor editor, String key, String value){
        if (value == null) editor.remove(key); else editor.putString(key, value);
    }

    private static void putInt(SharedPreferences.Editor editor, String key, Integer value){
        if (value == null) editor.remove(key); else editor.putInt(key, value);
    }

    private static void putBoolean(SharedPreferences.Editor editor, String key, Boolean value){
        if (value == null) editor.remove(key); else editor.putBoolean(key, value);
    }

    public void setResourcePackageName(String resourcePackageName){
        this.resourcePackageName = resourcePackageName;
    }

    /** The package holding the strings: the one set, else the app's own. */
    public String getResourcePackageNameOrDefault(){
        return resourcePackageName != null ? resourcePackageName : defaultPackageName;
    }

    public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel(){
        return previousTermsComplianceLevel;
    }

    public void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel level){
        this.previousTermsComplianceLevel = level;
    }

    public TermsConfig getLastTermsConfig(){
        return lastTermsConfig;
    }

    public void setLastTermsConfig(TermsConfig config){
        this.lastTermsConfig = config;
    }

    public void setDateLastCheckedDate(Date date){
        // Kept as epoch milliseconds; a null date clears it.
        this.dateLastChecked = date == null ? null : date.getTime();
    }

    /** -1 when never checked. */
    public Long getMillisSinceLastCheckedDate(){
        // Example: last checked at 1,000,000 ms with the clock at 1,060,000 ms gives 60,000; a
        // stored time ahead of the clock gives a negative value.
        return dateLastChecked == null ? -1L : System.currentTimeMillis() - dateLastChecked;
    }

    public Integer getAgeOfUserOnAccept(){
        return ageOfUserOnAccept;
    }

    public void setAgeOfUserOnAccept(Integer age){
        this.ageOfUserOnAccept = age;
    }

    public Boolean getReacceptIsPending(){
        return reacceptIsPending;
    }

    public void setReacceptIsPending(Boolean pending){
        this.reacceptIsPending = pending;
    }

    public void setCountryCode(String countryCode){
        this.countryCode = countryCode;
    }

    public void setVersionUserAccepted(Integer version){
        this.versionUserAccepted = version;
    }

    public Boolean getHasAcceptedOnFirstRun(){
        return hasAcceptedOnFirstRun;
    }

    public void setHasAcceptedOnFirstRun(Boolean accepted){
        this.hasAcceptedOnFirstRun = accepted;
    }

    public Boolean getTermAcceptanceRequired(){
        return termAcceptanceRequired;
    }

    public void setTermAcceptanceRequired(Boolean required){
        this.termAcceptanceRequired = required;
    }

    public Boolean getAgeGateRequired(){
        return ageGateRequired;
    }

    public void setAgeGateRequired(Boolean required){
        this.ageGateRequired = required;
    }

    public Boolean getCanPassUnderAge(){
        return canPassUnderAge;
    }

    public void setCanPassUnderAge(Boolean canPass){
        this.canPassUnderAge = canPass;
    }
}
