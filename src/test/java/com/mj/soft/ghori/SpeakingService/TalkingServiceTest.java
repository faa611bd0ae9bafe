/*
 * Exercises TalkingService under Robolectric without waiting for real time. Each test writes the
 * two settings, creates the service and pauses the looper of its ticker handler. It then runs
 * single ClockTicker passes at chosen wall-clock minutes by shifting the default time zone, and
 * reads whether a tick spoke from introPlayer. Other tests cover boot start, the foreground
 * notification and wake lock, stopping when off, ending the ticker thread, and which raw clips
 * speakTime plays. The default time zone is put back after each test because tickAt changes it for
 * the whole JVM.
 */
package com.mj.soft.ghori.SpeakingService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.mj.soft.ghori.MainActivity;
import com.mj.soft.ghori.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TalkingServiceTest {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private ServiceController<TalkingService> controller;
    private TalkingService service;

    @Before
    public void setUp() {
        // The audio device's part: every clip is a 400 ms recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // A static field carries over between tests, so each test starts with it set.
        TalkingService.speakAllowed = true;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private void settings(int momentTime, boolean sleep) {
        // commit() writes synchronously, so the service created next sees these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("moment_time", momentTime).putBoolean("Switch_Sleep", sleep).commit();
        // Each call builds a new service, so a second call within a test replaces both controller
        // and service.
        controller = Robolectric.buildService(TalkingService.class).create();
        service = controller.get();
        // Later ticks wait on the ticker's own looper until a test runs them.
        shadowOf(service.handler.getLooper()).pause();
    }

    /** Puts "now" at hour24:minute:30 through the default time zone, runs one tick, tells whether it spoke. */
    private boolean tickAt(int hour24, int minute) {
        // The offset moves local time to the target. Example: target 10:15:30 is 36,930,000 ms
        // into the day. If UTC is 02:00:00 (7,200,000 ms), the offset is 29,730,000 ms, which is
        // UTC+8:15:30. The extra 30 s keeps "now" mid-minute, so a short delay cannot cross into
        // the next minute.
        long offset = Math.floorMod((hour24 * 60L + minute) * 60_000 + 30_000 - System.currentTimeMillis(), DAY);
        // An offset over half a day becomes negative, for example 20 h becomes −4 h, which keeps
        // the zone within ±12 h and gives the same local time of day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "test"));
        // After clearing introPlayer, a non-null value after the run can only come from this tick.
        service.introPlayer = null;
        service.running = true;
        // The ticker runs directly on the test thread, not through the paused handler.
        service.new ClockTicker(1).run();
        return service.introPlayer != null;
    }

    @Test
    public void bootStartsTheServiceInTheForeground() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        shadowOf(getMainLooper()).idle();

        assertEquals(TalkingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The receiver instance registered for the boot intent must have built its serviceIntent.
        assertNotNull(((ReStartTalkingService) shadowOf(app).getReceiversForIntent(boot).get(0)).serviceIntent);
    }

    @Test
    public void foregroundNotificationTellsWhetherTheClockIsOn() {
        settings(15, false);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("সময় বলা ঘড়ি", notification.getChannelId());
        assertEquals("সময় বলা ঘড়ি চালু আছে", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A service created with an interval on holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Recreating the service with interval 0 switches the notification title to the off text.
        settings(0, false);
        assertEquals("সময় বলা ঘড়ি বন্ধ আছে", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void tickerSpeaksOnceOnEachMatchingMinute() {
        settings(15, false);
        // With a 15-minute interval the ticker speaks at 10:15. A second tick in the same minute
        // is silent, 10:16 is silent, and 10:45 speaks.
        assertTrue(tickAt(10, 15));
        assertFalse(tickAt(10, 15));
        assertFalse(tickAt(10, 16));
        assertTrue(tickAt(10, 45));

        settings(30, false);
        // With 30, quarter past is skipped and half past speaks.
        assertFalse(tickAt(10, 15));
        assertTrue(tickAt(10, 30));

        settings(60, false);
        // With 60, only the full hour speaks.
        assertFalse(tickAt(10, 31));
        assertFalse(tickAt(10, 30));
        assertTrue(tickAt(11, 0));
    }

    @Test
    public void sleepSwitchMutesTheNightHoursOnly() {
        settings(60, true);
        // With sleep on, 03:00 is silent while 15:00 still speaks at the hourly interval.
        assertFalse(tickAt(3, 0));
        assertTrue(tickAt(15, 0));
    }

    @Test
    public void offStopsTheServiceAndThePolling() throws InterruptedException {
        settings(0, false);
        // With interval 0 the started service stops itself once its thread finishes.
        controller.startCommand(0, 1);
        service.thread.join();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Two seconds of ticker-looper time pass; afterwards polling is off and nothing is left
        // scheduled (ZERO means no pending task).
        shadowOf(service.handler.getLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(service.running);
        assertEquals(Duration.ZERO, shadowOf(service.handler.getLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pollingRunsOffTheMainThreadUntilDestroy() throws InterruptedException {
        settings(15, false);
        controller.startCommand(0, 1);
        service.thread.join();
        // The next poll waits on the ticker looper, while the main looper has nothing pending.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        assertNotEquals(Duration.ZERO, shadowOf(service.handler.getLooper()).getNextScheduledTaskTime());

        // Destroy must release the wake lock and let the ticker thread end within five seconds.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Thread tickerThread = service.handler.getLooper().getThread();
        tickerThread.join(5000);
        assertFalse(tickerThread.isAlive());
    }

    @Test
    public void speakTimePlaysThePartOfDayHourAndMinute() {
        settings(15, false);
        // Expected clips: AM 5 gives voor, AM 9 gives shokal, AM 12 gives rat, PM 12 gives dupur,
        // PM 5 gives bikal, PM 7 gives shondhya and PM 9 gives rat. Minute 0 plays no_sound.
        speaks("AM", 5, 0, R.raw.voor, R.raw.five, R.raw.no_sound);
        speaks("AM", 9, 15, R.raw.shokal, R.raw.nine, R.raw.fifteen);
        speaks("AM", 12, 30, R.raw.rat, R.raw.twelve, R.raw.thirty);
        speaks("PM", 12, 45, R.raw.dupur, R.raw.twelve, R.raw.fourtyfive);
        speaks("PM", 5, 0, R.raw.bikal, R.raw.five, R.raw.no_sound);
        speaks("PM", 7, 0, R.raw.shondhya, R.raw.seven, R.raw.no_sound);
        speaks("PM", 9, 0, R.raw.rat, R.raw.nine, R.raw.no_sound);
    }

    private void speaks(String period, int hour, int minute, int periodClip, int hourClip, int minuteClip) {
        // The service's period and the static hour and minute are set directly, then speakTime is
        // called once.
        service.period = period;
        TalkingService.hour = hour;
        TalkingService.minute = minute;
        TalkingService.speakAllowed = true;
        service.speakTime();

        // Each of the four players must have been made from its expected clip, advanced past
        // position 0, and reached END, the state after release().
        MediaPlayer[] players = {service.introPlayer, service.periodPlayer, service.hourPlayer, service.minutePlayer};
        int[] clips = {R.raw.akhon_somoy, periodClip, hourClip, minuteClip};
        for (int i = 0; i < players.length; i++) {
            ShadowMediaPlayer player = shadowOf(players[i]);
            assertEquals(clips[i], player.getSourceResId());
            assertTrue(player.getCurrentPositionRaw() > 0);
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }
}
