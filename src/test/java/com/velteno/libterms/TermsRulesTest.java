/*
 * Drives TermsImpl directly with a fake TermsConfigController, so the result of each download is
 * scripted and no network is used. The fake answers synchronously inside startDownloadTermsConfig.
 * Tests assert on calls and storage right after constructing TermsImpl, and they rely on that.
 * Tests seed earlier runs through storeAccepted, which saves to storage. They read results back
 * through reload, so the checks see what TermsImpl persisted. answers is indexed by downloads, so
 * a scenario that starts again resets downloads to reuse the first answer.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigController;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules TermsImpl rests on: dialog logic and server overrides, recheck, retry, level change. */
@RunWith(RobolectricTestRunner.class)
public class TermsRulesTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000, kept as a long for the date
     * arithmetic in storeAccepted.
     */
    private static final long DAY = 86400000L;
    private Activity activity;
    private SharedData stored;
    /**
     * Listener callbacks in arrival order. Each scenario compares it with the exact expected
     * sequence and clears it before the next.
     */
    private final List<String> calls = new ArrayList<String>();
    private final TermsListener listener = new TermsListener() {
        public void ageVerificationCriteriaMet() { calls.add("met"); }
        public void ageVerificationCriteriaNotMet() { calls.add("notMet"); }
        public void ageVerificationPendingDialogDisplay() { calls.add("pending"); }
    };

    /** Answers every download with its next result: a config JSON, or null for a failure. */
    private final List<String> answers = new ArrayList<String>();
    /**
     * Counts every call to startDownloadTermsConfig, whatever its outcome, and selects the entry
     * of answers to serve. Tests assert it to tell a cached config from a fetch and from a retry.
     */
    private int downloads = 0;
    private final TermsConfigController controller = new TermsConfigController() {
        // Ignores every setting, so the fake's results depend only on answers.
        public void initWithConfig(String url, String version, String pkg, SharedData data, boolean preCoppa, Integer age,
                                   Terms.TermsComplianceLevel level, Activity activity, String language) {
        }

        public void startDownloadTermsConfig(TermsConfigControllerListener downloadListener) {
            // Past the end of answers, including when the list is empty, the download fails. A
            // test that adds no answers therefore sees every download fail.
            String answer = downloads < answers.size() ? answers.get(downloads) : null;
            downloads++;
            try {
                if (answer == null) downloadListener.termsDownloadFailed("offline");
                else downloadListener.termsDownloaded(TermsConfig.fromJson(answer));
            } catch (org.json.JSONException e) {
                // A malformed JSON fixture fails the test instead of being reported as a download
                // failure.
                throw new AssertionError(e);
            }
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        stored = new SharedData(activity);
    }

    @After
    public void tearDown() {
        // TermsImpl instances observe the shared TermsActivityObservable singleton. Clearing it
        // keeps one test's instances from hearing another test's events.
        TermsActivityObservable.getInstance().deleteObservers();
    }

    private TermsImpl start(boolean preCoppa, Terms.TermsComplianceLevel level) {
        return new TermsImpl(activity, listener, controller, null, preCoppa, level, null, null);
    }

    /**
     * Writes the state an earlier accept would leave: the level used then, the age given, a last
     * check checkedDaysAgo days back and a cached config. It then saves so that a new TermsImpl
     * reads it. reacceptIsPending is left as it was stored.
     */
    private void storeAccepted(Terms.TermsComplianceLevel level, int age, long checkedDaysAgo, String config) throws Exception {
        stored.setPreviousTermsComplianceLevel(level);
        stored.setHasAcceptedOnFirstRun(true);
        stored.setAgeOfUserOnAccept(age);
        stored.setDateLastCheckedDate(new Date(System.currentTimeMillis() - checkedDaysAgo * DAY));
        stored.setLastTermsConfig(TermsConfig.fromJson(config));
        stored.saveStoredConfig();
    }

    /**
     * A separate SharedData loaded from storage, so checks see what TermsImpl saved rather than
     * the test's own copy in stored.
     */
    private SharedData reload() {
        SharedData data = new SharedData(activity);
        data.loadStoredConfig();
        return data;
    }

    @Test
    public void dialogRulesAndServerOverrides() {
        // Pre-COPPA, fully compliant: nothing to show, criteria met at once.
        answers.add("{}");
        start(true, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT);
        assertEquals(List.of("met"), calls);
        // With an empty config from the server, acceptance of the terms is stored as not required.
        assertEquals(Boolean.FALSE, reload().getTermAcceptanceRequired());

        // The server turns the gate and the terms on.
        calls.clear();
        // Replaces the first answer. downloads is reset below so that this is the answer served.
        answers.set(0, "{\"ageRequired\": 16, \"requiresTermsAccept\": true}");
        // Clearing the last-checked date is expected to make this start fetch again instead of
        // using the config cached by the previous start.
        stored.setDateLastCheckedDate(null);
        stored.saveStoredConfig();
        downloads = 0;
        start(true, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT);
        assertEquals(List.of("pending"), calls);
        assertEquals(Boolean.TRUE, reload().getAgeGateRequired());
        assertEquals(Boolean.TRUE, reload().getTermAcceptanceRequired());

        // Post-COPPA age gated, but the server switches both off: no dialog.
        calls.clear();
        // Brings the test's copy up to date with what the previous start stored, before it is
        // edited and saved.
        stored.loadStoredConfig();
        stored.setDateLastCheckedDate(null);
        stored.setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        stored.saveStoredConfig();
        answers.set(0, "{\"ageRequired\": 0, \"requiresTermsAccept\": false}");
        downloads = 0;
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        // With both switched off by the server, met comes at once and no dialog is requested, even
        // at the age-gated level.
        assertEquals(List.of("met"), calls);
        assertEquals(Boolean.FALSE, reload().getAgeGateRequired());
    }

    @Test
    public void aRaisedRequiredAgeAsksAgain() throws Exception {
        // Accepted at 13 a day ago, but the cached config now requires 16. Since 13 < 16, the
        // dialog is requested again.
        storeAccepted(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, 13, 1, "{\"ageRequired\": 16}");
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        assertEquals(List.of("pending"), calls);

        // A cached config that gives no required age: the accepted age is checked against 13
        calls.clear();
        storeAccepted(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, 13, 1, "{}");
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        // 13 against the fallback of 13 passes, so no dialog is requested.
        assertEquals(List.of("met"), calls);
    }

    @Test
    public void theConfigIsFetchedAgainAfterFourteenDays() throws Exception {
        // Checked 13 days ago: the cached config is used with no download, and 20 ≥ 13 meets it.
        storeAccepted(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, 20, 13, "{\"ageRequired\": 13}");
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        assertEquals(0, downloads);
        assertEquals(List.of("met"), calls);

        // Checked 15 days ago: one download is expected, and its config replaces the cached one.
        storeAccepted(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, 20, 15, "{\"ageRequired\": 13}");
        answers.add("{\"ageRequired\": 21, \"countryCode\": \"US\"}");
        calls.clear();
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        assertEquals(1, downloads);
        assertEquals(Integer.valueOf(21), reload().getLastTermsConfig().getAgeRequired());
        // The accepted age of 20 is below the new 21. The result is notMet alone, with no dialog
        // requested.
        assertEquals("the newly required age is not met", List.of("notMet"), calls);
    }

    @Test
    public void aFailedDownloadIsRetriedOnce() {
        // answers is empty, so both downloads fail: the first try plus one retry, after which the
        // dialog is requested.
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        assertEquals(2, downloads);
        assertEquals(List.of("pending"), calls);

        // A pre-COPPA game waits for the config; without one after the retry it asks for the dialog
        calls.clear();
        downloads = 0;
        // Reset so the count covers only this start.
        start(true, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        assertEquals(2, downloads);
        assertEquals(List.of("pending"), calls);
    }

    @Test
    public void leavingFullyCompliantForcesAReaccept() throws Exception {
        // Accepted at fully compliant a day ago and now started at age sensitive. A download is
        // still expected despite the recent check.
        storeAccepted(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT, 30, 1, "{\"ageRequired\": 13}");
        answers.add("{\"ageRequired\": 13}");
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        SharedData data = reload();
        // The level change marks a reaccept as pending, clears the accepted age to 0 and stores
        // the new level as the previous one.
        assertTrue(data.getReacceptIsPending());
        assertEquals(Integer.valueOf(0), data.getAgeOfUserOnAccept());
        assertEquals(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, data.getPreviousTermsComplianceLevel());
        assertEquals("a change drops the cached config and fetches again", 1, downloads);
        assertEquals(List.of("pending"), calls);

        // Age sensitive to age gated with an accepted age that already meets it: no reaccept.
        // A cached config that gives no required age asks for 13.
        for (String config : new String[] {"{\"ageRequired\": 13}", "{}"}) {
            calls.clear();
            storeAccepted(Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, 30, 1, config);
            // storeAccepted does not touch this flag, so the true left by the first part must be
            // cleared by hand.
            stored.setReacceptIsPending(false);
            stored.saveStoredConfig();
            start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
            assertFalse(reload().getReacceptIsPending());
            assertEquals(List.of("met"), calls);
        }
    }

    @Test
    public void onlyTheNewestTermsHearsTheAccept() {
        // Both instances ask for the dialog. After one accept at age 20, a single met is expected,
        // so only one of them reacts.
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        start(false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        TermsActivityObservable.getInstance().setAgeOnAcceptance(20);
        TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
        assertEquals(List.of("pending", "pending", "met"), calls);
    }
}
