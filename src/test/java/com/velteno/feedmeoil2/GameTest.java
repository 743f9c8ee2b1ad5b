/*
 * Drives the game activity fmo2 the way its engine does. Each test launches it fresh through the
 * package's launcher intent with a StandInServer running, then calls its static entry points.
 * Results are checked through Robolectric shadows and through the log lines the engine and
 * libraries write under their tags. Tests that post work run the main looper before asserting, and
 * tearDown stops the server and clears singleton observers so nothing reaches the next test.
 * AppStart reuses the static launch helpers.
 */
package com.velteno.feedmeoil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.velteno.feedmeoil2.notifications.SBNotificationManager;
import com.velteno.feedmeoil2.notifications.SBNotificationService;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Jobs G1 to G11: fmo2 started through its launcher intent, its statics called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private StandInServer server;
    private ActivityController<fmo2> controller;
    private fmo2 game;

    /**
     * setup runs the activity through create, start and resume, so it is on screen when this
     * returns.
     */
    static ActivityController<fmo2> launch(Intent intent) {
        return Robolectric.buildActivity(fmo2.class, intent).setup();
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("fmo2 is the launcher activity", intent);
        return intent;
    }

    /** What the stand-in engine logged, in order. */
    static List<String> engineLog() {
        return log("engine");
    }

    /**
     * Only messages are kept, in the order logged; ShadowLog holds them until cleared, so
     * positions and counts cover everything since the last clear.
     */
    static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs everything posted to the main looper, such as dialogs and results posted by the calls
     * under test.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Started before the launch so the requests made at start-up reach it.
        server = StandInServer.start();
        controller = launch(launcherIntent());
        game = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
        // TermsActivityObservable is a process-wide singleton, so an observer left from one test
        // would receive the next test's events.
        TermsActivityObservable.getInstance().deleteObservers();
    }

    @Test
    public void g1StartSetsUpTheGame() {
        FrameLayout frame = fmo2.getFrameLayout();
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue("S Pen surface over the game", frame.getChildAt(1) instanceof SpenSurfaceView);
        // The package name reaches the engine first and the activity's create second; subList(1,
        // 2) checks only that second entry.
        assertEquals(List.of("Cocos2dxActivity.onCreate"), engineLog().subList(1, 2));
        assertEquals("setPackageNameJNI(com.ea.android.feedmeoil2.rowsamsung)", engineLog().get(0));
        assertTrue(log("EziSocial").contains("initWithActivity feedmeoil2"));
        assertEquals(List.of("start"), log("FMOD"));
        assertTrue(log("Flurry").contains("onStartSession YOUR_FLURRY_API_KEY"));
        // The activity is itself the audio-focus listener it registers, which g10 calls directly.
        assertEquals(game, shadowOf((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener);

        // Stopping the activity must stop FMOD and end the Flurry session.
        controller.stop();
        assertEquals(List.of("start", "stop"), log("FMOD"));
        assertTrue(log("Flurry").contains("onEndSession"));

        // Cleared so the check below sees only the second launch, whose extra gifts three hints.
        ShadowLog.clear();
        launch(launcherIntent().putExtra("NOTIFICATION_FREE_HINTS", 3));
        assertTrue(engineLog().contains("giftUserHints(3)"));
    }

    @Test
    public void g1TheTermsScreenIsShownOnRequest() {
        // The screen is started from the running game, so it appears as that activity's next
        // started intent.
        fmo2.showVeltenoTermsUI();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void g2StoreListsPricesAndPurchasesAnswerUnpaid() {
        // IDs are registered before loadInventory, and idle lets the posted inventory answer
        // arrive before any price is read.
        fmo2.addPurchaseID("com.velteno.feedmeoil2.hints5");
        fmo2.addPurchaseID("com.velteno.feedmeoil2.hints20");
        fmo2.loadInventory();
        idle();
        assertEquals("$0.99", fmo2.getProductPrice("com.velteno.feedmeoil2.hints5"));
        assertTrue(fmo2.isProductInFont("com.velteno.feedmeoil2.hints5"));
        assertEquals("2.49 RUB", fmo2.getProductPrice("com.velteno.feedmeoil2.hints20"));

        fmo2.makePurchase("com.velteno.feedmeoil2.hints5");
        idle();
        // The purchase ends with onPurchaseEnded(true, true, ERROR_SKU), the unpaid answer the
        // test name refers to.
        assertTrue(engineLog().contains("onPurchaseEnded(true, true, ERROR_SKU)"));
    }

    @Test
    public void g3LoginPrompts() {
        fmo2.showLoginPopup(true);
        assertTrue("no Google Play games in this build", engineLog().contains("reportGPState(-1)"));

        // The first call shows the sign-in dialog; the second, after the shadow is reset, shows
        // none.
        fmo2.loginIfNeed();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your first achievement! Sign in to keep it.", shadowOf(dialog).getMessage());
        ShadowAlertDialog.reset();
        fmo2.loginIfNeed();
        idle();
        assertNull("asked once only", ShadowAlertDialog.getLatestAlertDialog());

        fmo2.noInternetConnection();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection.", shadowOf(dialog).getMessage());
        // Confirming the no-internet dialog reports state 3 to the engine.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(engineLog().contains("reportGPState(3)"));

        // The default shadow network counts as connected; setting no active network turns the
        // answer false.
        assertTrue(fmo2.hasInternetConnnection());
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(fmo2.hasInternetConnnection());
    }

    @Test
    public void g4NoReviewPromptInThisBuild() {
        // The launched package is rowsamsung, as g1's first engine line shows, and BuildSettings
        // allows no review there, so no dialog appears.
        fmo2.askForReviewIfNeeded("Rate", "Like it?", "No", "Yes");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void g5FlurryEvents() {
        // true maps to gender 1; the level pair goes with the next event only, so the following
        // event carries an empty map.
        fmo2.setFlurryGender(true);
        fmo2.addFlurryPair("level", "3");
        fmo2.postFlurryEventWithName("levelFinished");
        fmo2.postFlurryEventWithName("menu");
        List<String> flurry = log("Flurry");
        assertTrue(flurry.contains("setGender 1"));
        assertTrue(flurry.contains("logEvent levelFinished {level=3}"));
        assertTrue("pairs are sent once", flurry.contains("logEvent menu {}"));
    }

    @Test
    public void g6Dialogs() {
        fmo2.showAlertMessage("Title", "Message", "OK");
        // messageDialog and exitDialog are fields on the activity, read here to reach each dialog
        // directly.
        AlertDialog message = game.messageDialog;
        assertEquals("Message", shadowOf(message).getMessage());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(message.isShowing());

        fmo2.exit("Leave the game?", "Yes", "No");
        AlertDialog exit = game.exitDialog;
        // The title comes from the app_name resource of liboffers, not from any of the call's
        // arguments.
        assertEquals(game.getString(com.velteno.liboffers.R.string.app_name), shadowOf(exit).getTitle());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(engineLog().contains("onExitNative()"));
        // Confirming exit tells the engine and kills the process; the kill record is static, so it
        // is cleared before other tests run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void g7HardwareInfo() {
        // Robolectric runs on the host JVM, so these values describe the test machine.
        assertTrue(fmo2.getCoresCount() >= 1);
        assertTrue("kB of memory", fmo2.getTotalMemory() > 100000);
        // The expected answer is worked out from the same host files, so the test also passes on
        // machines that expose no clock.
        boolean clockKnown = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").exists() || cpuInfoHasClock();
        assertEquals(clockKnown, fmo2.getCpuFrequency() > 0);
    }

    /**
     * Any failure, such as the host having no /proc/cpuinfo, counts as no clock.
     */
    private static boolean cpuInfoHasClock() {
        try {
            return Files.readAllLines(new File("/proc/cpuinfo").toPath()).stream().anyMatch(l -> l.startsWith("cpu MHz"));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void g8VideoPlaysAndASkipEndsIt() {
        // Passing false lets a touch skip the video; the next test passes true, and the touch is
        // ignored.
        fmo2.prepareVideoPlayer("intro.mp4", false);
        FrameLayout frame = fmo2.getFrameLayout();
        // The video layout is added as the frame's last child, with the player as its first child.
        RelativeLayout videoLayout = (RelativeLayout) frame.getChildAt(frame.getChildCount() - 1);
        SBVideoPlayer player = (SBVideoPlayer) videoLayout.getChildAt(0);
        fmo2.play();
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        fmo2.pause();
        // Pause hides the layout with INVISIBLE, keeping it in the frame, and resume shows it
        // again.
        assertEquals(View.INVISIBLE, videoLayout.getVisibility());
        fmo2.resume();
        assertEquals(View.VISIBLE, videoLayout.getVisibility());

        // A touch down at (1, 1) skips: the layout leaves the frame, the engine hears the end and
        // focus returns to the game view at index 0.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(-1, frame.indexOfChild(videoLayout));
        assertTrue(engineLog().contains("notifyVideoPlaybackEnd()"));
        assertTrue(frame.getChildAt(0).hasFocus());
    }

    @Test
    public void g8TheFirstStartCannotBeSkipped() {
        fmo2.prepareVideoPlayer("intro.mp4", true);
        FrameLayout frame = fmo2.getFrameLayout();
        RelativeLayout videoLayout = (RelativeLayout) frame.getChildAt(frame.getChildCount() - 1);
        fmo2.play();
        // The same touch with skipping off leaves the engine uninformed.
        videoLayout.getChildAt(0).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(engineLog().contains("notifyVideoPlaybackEnd()"));
    }

    @Test
    public void g9NotificationsAreScheduledPostedAndGiftHints() {
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        SBNotificationManager.createDailyNotification("Daily", "Come back");
        SBNotificationManager.createDay7Notification("Week", "Free hints", 5);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The list order is not relied on: the later of the two triggers is taken as the day-7
        // alarm, expected 604,800,000 ms ahead within 5 seconds.
        ShadowAlarmManager.ScheduledAlarm week = scheduled.get(0).getTriggerAtMs() > scheduled.get(1).getTriggerAtMs() ? scheduled.get(0) : scheduled.get(1);
        assertEquals(now + 7 * 86400000L, week.getTriggerAtMs(), 5000);

        // The alarm's saved intent is run through the service by hand, with flags 0 and start id
        // 1, in place of the alarm firing.
        Intent alarm = shadowOf(week.operation).getSavedIntent();
        Robolectric.buildService(SBNotificationService.class, alarm).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SBNotificationManager.DAY_7_NOTIFICATION_ID);
        assertEquals("Week", shadowOf(notification).getContentTitle());

        // The notification's tap intent targets fmo2, and delivering it to the running activity as
        // a new intent gifts the five hints.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(fmo2.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertTrue(engineLog().contains("giftUserHints(5)"));

        // removeAll cancels every scheduled alarm, leaving none.
        SBNotificationManager.removeAll();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // Scheduled again after removeAll, with new words and hints
        SBNotificationManager.createDay7Notification("Week again", "More hints", 2);
        // The new title and hint count travel as extras on the alarm's saved intent.
        alarm = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("Week again", alarm.getStringExtra(SBNotificationManager.NOTIFICATION_TITLE));
        assertEquals(2, alarm.getIntExtra(SBNotificationManager.NOTIFICATION_FREE_HINTS, 0));
    }

    @Test
    public void g10AudioFocusPausesAndResumesTheSound() {
        // A transient loss pauses the sound and a gain resumes it, checked as the last two engine
        // lines.
        game.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        game.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        List<String> log = engineLog();
        assertEquals(List.of("onSoundPause", "onSoundResume"), log.subList(log.size() - 2, log.size()));
    }

    @Test
    public void g11RemoveDirAndOpenUrl() throws Exception {
        // A nested directory holding a file checks that removeDir deletes recursively.
        File dir = Files.createTempDirectory("fmo2").toFile();
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/save.dat").toPath(), new byte[] {1});
        assertTrue(fmo2.removeDir(dir.getPath()));
        assertFalse(dir.exists());

        // The URL passes through unchanged as the data of an ACTION_VIEW intent.
        fmo2.openURL("http://example.com/more");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/more", intent.getDataString());
    }
}
