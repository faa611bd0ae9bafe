/*
 * Speaks the time aloud in recorded clips at a chosen interval, from a sticky service that holds a
 * wake lock. onCreate sets up a ticker HandlerThread and, on Android O and later, a low-importance
 * foreground notification, then starts itself so that onStartCommand launches a ClockTicker. Each
 * ClockTicker run reads the clock and the moment_time and Switch_Sleep preferences, calls
 * speakTime when the minute matches the interval, and reposts itself 2 s later on the handler
 * thread. The static speakAllowed flag limits speaking to once per matching minute, and a
 * moment_time of 0 stops the service.
 */
package com.mj.soft.ghori.SpeakingService;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.mj.soft.ghori.MainActivity;
import com.mj.soft.ghori.R;

import java.util.Calendar;

public class TalkingService extends Service {

    /**
     * speakTime clears this when it speaks, and the ticker sets it again in any minute that does
     * not match the interval. The 2-second ticks within one matching minute therefore give one
     * announcement. It is static, so all tickers share it.
     */
    public static boolean speakAllowed = true;
    /**
     * ClockTicker writes the latest clock reading here and speakTime reads it. hour runs from 1 to
     * 12 because the ticker maps 0 to 12, and amPm holds Calendar.AM or Calendar.PM.
     */
    public static int amPm, hour = 12, minute = 00;
    public Notification notification = null;
    public String contentTitle = "";
    public NotificationManager notificationManager;
    public PendingIntent contentIntent;
    public Handler handler;
    public Thread thread;
    public SharedPreferences sp;
    public PowerManager mgr;
    public PowerManager.WakeLock wakeLock;
    public NotificationChannel mChannel;
    public int NOTIFICATION_ID;
    public String CHANNEL_ID;
    public CharSequence CHANNEL_NAME;
    public int importance;
    public boolean running;
    /**
     * speakTime plays nothing unless this is 1.
     */
    public int speakMode = 1;
    public Calendar calendar;
    /**
     * Each tick sets this to "AM" or "PM" from amPm; speakTime and the sleep check compare it
     * against "PM".
     */
    public String period = "";
    public MediaPlayer introPlayer, periodPlayer, hourPlayer, minutePlayer;

    @Override
    @SuppressLint({"InvalidWakeLockTag", "WrongConstant"})
    public void onCreate() {
        super.onCreate();

        // Every reposted ClockTicker run executes on this thread's looper, which onDestroy quits.
        HandlerThread tickerThread = new HandlerThread("TalkingTicker");
        tickerThread.start();
        handler = new Handler(tickerThread.getLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(this.getApplicationContext(), MainActivity.class), 0);

            sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            NOTIFICATION_ID = 1;
            CHANNEL_ID = "সময় বলা ঘড়ি";
            CHANNEL_NAME = "সময় বলা ঘড়ি";
            importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setShowBadge(false);

            // A moment_time of 0 means speaking is off, and the title says so; any other value
            // gives the running title.
            contentTitle = sp.getInt("moment_time", 0) == 0 ? "সময় বলা ঘড়ি বন্ধ আছে" : "সময় বলা ঘড়ি চালু আছে";
            try {
                notification = new Notification.Builder(this.getApplicationContext()).setContentTitle(contentTitle).setSmallIcon(R.mipmap.ic_launcher).setChannelId(CHANNEL_ID).setContentIntent(contentIntent).setColor(-10157126).setAutoCancel(true).setShowWhen(false).setOngoing(true).build();
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
                // A service started with startForegroundService, as ReStartTalkingService does on
                // Android O and later, must call this promptly or the system stops it with an
                // error.
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e) {
                // On failure onCreate ends here and skips both the self-start and the wake lock,
                // so wakeLock stays null; onDestroy checks for that.
                return;
            }
        }

        // This queues one extra start request in addition to any start that created the service.
        // The resulting tickers still speak only once, because speakTime is synchronized and gated
        // by speakAllowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                // Every onStartCommand starts one more ClockTicker. Later runs of each ticker are
                // posted to the handler's own thread, so all tickers share that thread.
                startService(new Intent(this.getApplicationContext(), TalkingService.class));

            } catch (Exception e) {
            }
        }

        mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the 2-second polling
        // continues. It is acquired without a timeout and released in onDestroy.
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
        wakeLock.acquire();


    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Bangla_Talking_Clock");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards the pending ClockTicker reposts, which ends the 2-second
        // polling.
        handler.getLooper().quit();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Every ticker shares this flag, and a ticker that reads it as false stops reposting.
        running = true;

        // The first run happens on this new thread; after that the ticker reposts itself to the
        // handler thread. The startId is passed in but not used.
        thread = new Thread(new ClockTicker(startId));
        thread.setName("TalkingStart");
        thread.start();
        // START_STICKY asks the system to recreate the service after it is killed, and then
        // onStartCommand runs again with a null intent.
        return START_STICKY;
    }

    /**
     * Plays the intro, part-of-day, hour and minute clips 1250 ms apart. The calling thread is
     * blocked for about 5 s (4 × 1250 ms); that is a ticker thread, never the main thread.
     */
    public synchronized void speakTime() {

        if (speakMode == 1) {
            if (speakAllowed) {
                // The flag is cleared before any clip plays, so later calls in the same matching
                // minute return at once. With moment_time 15, the tick at 10:15:00 speaks, the
                // ticks from 10:15:02 on return here, and the first tick at 10:16 re-arms the
                // flag.
                speakAllowed = false;

                // For PM, hours 12, 1, 2 and 3 give dupur, 4 and 5 give bikal, 6 and 7 give
                // shondhya, and 8 to 11 give rat.
                if (period.equals("PM")) {
                    if ((hour >= 4) && (hour != 12)) {
                        if ((hour < 6)) {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.bikal);
                        } else if ((hour < 8)) {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.shondhya);
                        } else if ((hour >= 8)) {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.rat);;
                        } else {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.no_sound);
                        }
                    } else {
                        periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.dupur);
                    }
                } else {
                    // For AM, hours 12 and 1 to 3 give rat, 4 and 5 give voor, and 6 to 11 give
                    // shokal.
                    if (hour >= 4) {
                        if (hour < 6) {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.voor);
                        } else if ((hour < 12)) {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.shokal);
                        } else if (hour == 12) {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.rat);;
                        } else {
                            periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.no_sound);
                        }
                    } else {
                        periodPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.rat);;

                    }
                }
                // The ticker's mapping keeps hour between 1 and 12, so each hour gets its own
                // clip.
                if (hour == 1) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.one);
                } else if (hour == 2) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.two);
                } else if (hour == 3) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.three);
                } else if (hour == 4) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.four);
                } else if (hour == 5) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.five);
                } else if (hour == 6) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.six);
                } else if (hour == 7) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.seven);
                } else if (hour == 8) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.eight);
                } else if (hour == 9) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.nine);
                } else if (hour == 10) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.ten);
                } else if (hour == 11) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.eleven);
                } else if (hour == 12) {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.twelve);
                } else {
                    hourPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.no_sound);
                }

                // The silent clip stays for every minute except 15, 30 and 45, and that includes
                // the full hour. The silent player is released before it is replaced.
                minutePlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.no_sound);

                if (minute == 15) {
                    minutePlayer.release();
                    minutePlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.fifteen);
                } else if (minute == 30) {
                    minutePlayer.release();
                    minutePlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.thirty);
                } else if (minute == 45) {
                    minutePlayer.release();
                    minutePlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.fourtyfive);
                }


                // The clips play in the order intro, part of day, hour, minute, each one 1250 ms
                // after the one before. For 7:30 PM that is akhon_somoy, shondhya, seven, thirty.
                introPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.akhon_somoy);

                introPlayer.start();

                SystemClock.sleep(1250);

                periodPlayer.start();

                SystemClock.sleep(1250);

                hourPlayer.start();

                SystemClock.sleep(1250);

                minutePlayer.start();

                SystemClock.sleep(1250);

                // All players are released after the last pause, so a clip longer than its 1250 ms
                // slot is cut off.
                introPlayer.release();
                periodPlayer.release();
                hourPlayer.release();
                minutePlayer.release();

            }
        }
    }

    public class ClockTicker implements Runnable {

        public ClockTicker(int startId) {
        }

        public void run() {
            if (running) {
                try {
                    // Calendar.HOUR runs from 0 to 11, so noon and midnight read 0 and become 12
                    // below. If reading fails, the previous hour, minute and period are kept.
                    calendar = Calendar.getInstance();
                    hour = calendar.get(Calendar.HOUR);
                    minute = calendar.get(Calendar.MINUTE);
                    amPm = calendar.get(Calendar.AM_PM);
                    if (hour == 0) {
                        hour = 12;
                    }
                    if (amPm == Calendar.AM) {
                        period = "AM";
                    }
                    if (amPm == Calendar.PM) {
                        period = "PM";
                    }
                } catch (Exception e) {

                }

                // The preferences are read on every tick, so a change to the interval or the sleep
                // setting takes effect within about 2 s.
                sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean sleepSwitch = sp.getBoolean("Switch_Sleep", false);
                int momentTime = sp.getInt("moment_time", 0);

                // A moment_time of 15 speaks at minutes 0, 15, 30 and 45, a value of 30 at 0 and
                // 30, and a value of 60 at 0 only. Any other nonzero value matches no branch, so
                // the ticker only reposts.
                if (momentTime == 15) {
                    if (minute == 15 || minute == 30 || minute == 45 || minute == 0) {
                        // With the sleep switch on, AM hours 12 and 1 to 6 stay silent, from 12:00
                        // AM through 6:59 AM. So 3:00 AM is skipped, while 3:00 PM takes the else
                        // branch and speaks.
                        if (sleepSwitch && !period.equals("PM")) {
                            if (!(hour == 12 || hour == 1 || hour == 2 || hour == 3 || hour == 4 || hour == 5 || hour == 6))
                                speakTime();
                        } else {
                            speakTime();
                        }
                    } else {
                        // Any minute outside the interval re-arms speaking for the next matching
                        // minute.
                        speakAllowed = true;
                    }
                } else if (momentTime == 30) {

                    if (minute == 30 || minute == 0) {
                        if (sleepSwitch && !period.equals("PM")) {
                            if (!(hour == 12 || hour == 1 || hour == 2 || hour == 3 || hour == 4 || hour == 5 || hour == 6))
                                speakTime();
                        } else {
                            speakTime();
                        }
                    } else {
                        speakAllowed = true;
                    }
                } else if (momentTime == 60) {

                    if (minute == 0) {
                        if (sleepSwitch && !period.equals("PM")) {
                            if (!(hour == 12 || hour == 1 || hour == 2 || hour == 3 || hour == 4 || hour == 5 || hour == 6))
                                speakTime();
                        } else {
                            speakTime();
                        }
                    } else {
                        speakAllowed = true;
                    }
                } else if (momentTime == 0) {
                     // Stopping only clears running. The post below still schedules one more run,
                     // unless onDestroy has quit the handler's thread; that run takes the else
                     // branch and stops reposting.
                     running = false;
                     stopSelf();
                }

                // Reposts this same ticker to the handler thread 2 s later.
                handler.postDelayed(this, 2000);

            } else {
                // Below Android O a stopped ticker also stops the service; on O and later the
                // ticker just ends without reposting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    stopSelf();

                }
            }
        }
    }
}
