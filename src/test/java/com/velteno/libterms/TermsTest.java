/*
 * Runs the public path end to end. TermsFactory.getInstance fetches over HTTP from StandInServer
 * and stores the config. TermsActivity is then built from the Terms intent and driven by clicks.
 * The fetch completes asynchronously, so startTerms waits in waitUntil until "lastTermsConfig"
 * appears in the "velteno_terms" preferences. Each test starts its own server and records listener
 * calls in order. tearDown stops the server and clears the observers of the shared
 * TermsActivityObservable.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** T1 and T2: the app's way in, TermsFactory, against the stand-in terms server. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    private StandInServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<String>();
    private final TermsListener listener = new TermsListener() {
        public void ageVerificationCriteriaMet() { calls.add("met"); }
        public void ageVerificationCriteriaNotMet() { calls.add("notMet"); }
        public void ageVerificationPendingDialogDisplay() { calls.add("pending"); }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        TermsActivityObservable.getInstance().deleteObservers();
    }

    /**
     * Polls every 20 ms for up to 10 s and fails with "timed out" once the deadline passes. Idling
     * the main looper each round runs callbacks posted to it, which Robolectric's paused looper
     * would otherwise hold back.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Terms startTerms() throws InterruptedException {
        Terms terms = TermsFactory.getInstance(activity, listener, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null);
        waitUntil(() -> activity.getSharedPreferences("velteno_terms", 0).contains("lastTermsConfig"));
        return terms;
    }

    private TermsActivity showScreen(Terms terms) {
        // The screen is built from the intent Terms gives for its dialog, as the app would launch
        // it.
        return Robolectric.buildActivity(TermsActivity.class, terms.intentForTermsDialogActivity()).setup().get();
    }

    private void acceptWithAge(TermsActivity screen, String age) {
        ((EditText) screen.findViewById(R.id.velteno_ageEditText)).setText(age);
        screen.findViewById(R.id.velteno_acceptButton).performClick();
    }

    @Test
    public void startFetchesTheConfigAndAsksForTheDialog() throws Exception {
        startTerms();
        assertEquals(List.of("pending"), calls);
        // Exactly one request means the download succeeded on the first try.
        assertEquals(1, server.requests.size());
        String request = server.requests.get(0);
        // The query carries the library version, the compliance level and the device language,
        // which is en under Robolectric's default locale.
        assertTrue(request, request.startsWith("GET /terms/config?version=terms-2.41-419"));
        assertTrue(request, request.contains("complianceLevel=TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE"));
        assertTrue(request, request.contains("language=en"));
        // The country code from the fetched config is kept in preferences.
        assertEquals("GB", activity.getSharedPreferences("velteno_terms", 0).getString("countryCode", null));
    }

    @Test
    public void acceptingAnAgeReportsWhetherItMeetsTheCriteria() throws Exception {
        Terms terms = startTerms();
        TermsActivity screen = showScreen(terms);
        // 20 meets the criteria, so the screen finishes and met follows pending.
        acceptWithAge(screen, "20");
        assertTrue(screen.isFinishing());
        assertEquals(List.of("pending", "met"), calls);

        // Drops the first Terms' observers, so only the new one can report.
        TermsActivityObservable.getInstance().deleteObservers();
        calls.clear();
        // No wait here: with an accept stored, met is expected straight from getInstance.
        terms = TermsFactory.getInstance(activity, listener, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, null);
        assertEquals("accepted once, no dialog on the next start", List.of("met"), calls);
    }

    @Test
    public void anUnderAgeAcceptIsReportedAsNotMet() throws Exception {
        TermsActivity screen = showScreen(startTerms());
        // Under age in an age-sensitive game, the accept still closes the screen but reports
        // notMet.
        acceptWithAge(screen, "9");
        assertTrue(screen.isFinishing());
        assertEquals(List.of("pending", "notMet"), calls);
    }

    @Test
    public void anEmptyOrInvalidAgeIsRefused() throws Exception {
        TermsActivity screen = showScreen(startTerms());
        // Neither an empty field nor a non-number is taken. The screen stays open, no listener
        // call is made and the field shows an error.
        acceptWithAge(screen, "");
        acceptWithAge(screen, "twelve");
        assertFalse(screen.isFinishing());
        assertEquals(List.of("pending"), calls);
        assertNotNull(((EditText) screen.findViewById(R.id.velteno_ageEditText)).getError());
    }

    @Test
    public void declineShowsTheErrorAndLinksOpenTheDocuments() throws Exception {
        TermsActivity screen = showScreen(startTerms());
        // Declining shows an alert with the decline error and leaves the screen open, and the
        // listener hears nothing.
        screen.findViewById(R.id.velteno_declineButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.velteno_declineErrorDescription), shadowOf(dialog).getMessage());
        assertFalse(screen.isFinishing());

        // The privacy button opens the privacy document with an ACTION_VIEW intent.
        screen.findViewById(R.id.velteno_privacyButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://terms.example/docs/privacy", intent.getDataString());
        assertEquals(List.of("pending"), calls);
    }

    @Test
    public void anUnderAgeUserOfAnAgeGatedGameCannotAccept() throws Exception {
        // At the age-gated level the same answer of 9 is refused. The screen stays open, an alert
        // gives the criteria-not-met text and no listener call is made.
        Terms terms = TermsFactory.getInstance(activity, listener, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, null);
        waitUntil(() -> activity.getSharedPreferences("velteno_terms", 0).contains("lastTermsConfig"));
        TermsActivity screen = showScreen(terms);
        acceptWithAge(screen, "9");
        assertFalse(screen.isFinishing());
        assertEquals(activity.getString(R.string.velteno_criteriaNotMetDescription), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of("pending"), calls);
    }
}
