/*
 * Checks the static rules in fmo2 and the helpers BuildSettings and AppRater without launching the
 * game. It covers how a market price string is rewritten and flagged for the game font, and which
 * key, store link and features each package name gets. It also covers when the review prompt
 * appears and stops, and what removeDir answers for a missing path. The review tests carry state
 * between AppRater instances through the activity's apprater preferences, which one test edits
 * directly to backdate the first launch.
 */
package com.velteno.feedmeoil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The rules the game's jobs rest on: prices, build settings, the review prompt, removeDir. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    @Before
    public void loadTheEngine() {
        // fmo2 loads the native engine that BuildSettings reports the package to.
        fmo2.isIABAvailable();
    }

    /**
     * The market string doubles as the failure message, so a failed isInFont check names its
     * input.
     */
    private static void assertPrice(String expected, boolean inFont, String fromMarket) {
        Price price = fmo2.localizePrice(fromMarket);
        assertEquals(expected, price.price);
        assertEquals(fromMarket, inFont, price.isInFont);
    }

    @Test
    public void localizePriceKnowsTheFontsCurrencies() {
        // The currency goes before the amount with two decimals, a decimal comma becomes a point
        // (0,99 € gives €0.99), and text with no amount yields null; CHF is the one case here
        // outside the font.
        assertPrice("$1.00", true, "US$1");
        assertPrice("€0.99", true, "0,99 €");
        assertPrice("£2.50", true, "£2.5");
        assertPrice("¥120.00", true, "¥120");
        assertPrice("33.00 RUB", true, "33 руб.");
        assertPrice("CHF 1.00", false, "CHF 1");
        assertNull(fmo2.localizePrice("free"));
    }

    @Test
    public void buildSettingsFollowThePackageName() {
        // Settings follow the package name's suffix: rowsamsung allows neither canUseGPGS nor
        // review, rowgplay allows both with a market link, and rowkindle allows review only, with
        // its own link.
        BuildSettings samsung = new BuildSettings("com.ea.android.feedmeoil2.rowsamsung");
        assertEquals("YOUR_SAMSUNG_ITEMS_GROUP_ID", samsung.getKey());
        assertFalse(samsung.canUseGPGS());
        assertFalse(samsung.canAskReview());

        BuildSettings google = new BuildSettings("com.ea.android.feedmeoil2.rowgplay");
        assertEquals("YOUR_ROW_LICENSE_KEY", google.getKey());
        assertTrue(google.canUseGPGS());
        assertTrue(google.canAskReview());
        assertEquals("market://details?id=com.ea.android.feedmeoil2.rowgplay", google.getUri());

        assertEquals("YOUR_AJA_LICENSE_KEY", new BuildSettings("com.x.ajagplay").getKey());
        BuildSettings kindle = new BuildSettings("com.x.rowkindle");
        assertFalse(kindle.canUseGPGS());
        assertTrue(kindle.canAskReview());
        assertEquals("the rate button opens Amazon's store", "amzn://apps/android?p=com.x.rowkindle", kindle.getUri());
        // ww in the name turns the review off even with rowsamsung, and gives an empty key rather
        // than the null of an unknown package.
        assertFalse("ww wins over rowsamsung", new BuildSettings("com.ww.rowsamsung").canAskReview());
        assertEquals("", new BuildSettings("com.ww.rowsamsung").getKey());
        assertNull(new BuildSettings("com.example.other").getKey());
    }

    /**
     * Each call builds a new AppRater for the same activity with package com.x.rowgplay, so review
     * is allowed and the link is a market one; launches and waitSeconds are the thresholds.
     */
    private AppRater rater(Activity activity, int launches, long waitSeconds) {
        return new AppRater(activity, "Rate", "Like it?", "No", "Yes", launches, waitSeconds, new BuildSettings("com.x.rowgplay"));
    }

    private AlertDialog shown() {
        // Idles first so a posted dialog is shown, then resets so the next call sees only dialogs
        // shown after this one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void theReviewPromptWaitsForLaunchesAndTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two calls against a threshold of three show nothing; the third call meets the count but
        // not the 3600-second wait.
        rater(activity, 3, 0).askForReviewIfNeeded();
        rater(activity, 3, 0).askForReviewIfNeeded();
        assertNull(shown());
        rater(activity, 3, 3600).askForReviewIfNeeded();
        assertNull("an hour has not passed", shown());
        // Backdates the first launch by 3601 seconds, one past the wait, so the fourth call shows
        // the prompt.
        activity.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3601000L).commit();
        rater(activity, 3, 3600).askForReviewIfNeeded();
        AlertDialog dialog = shown();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.x.rowgplay", store.getDataString());
        // After rating, the prompt stays off even with the lowest thresholds.
        rater(activity, 1, 0).askForReviewIfNeeded();
        assertNull("not after rating", shown());
    }

    @Test
    public void theThirdRefusalStopsThePrompt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One launch and no wait would show the prompt every time, so only the refusals can end
        // it.
        for (int i = 0; i < 3; i++) {
            rater(activity, 1, 0).askForReviewIfNeeded();
            shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        rater(activity, 1, 0).askForReviewIfNeeded();
        assertNull(shown());
    }

    @Test
    public void removeDirOfAMissingPathFails() {
        assertFalse(fmo2.removeDir(new File("target/no-such-dir").getAbsolutePath()));
    }
}
