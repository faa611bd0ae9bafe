/*
 * Drives the app in one Robolectric test. It builds MainActivity with a launcher intent and drains
 * the main looper so the restart broadcast reaches its receiver. It then creates and starts
 * whatever service that receiver started, and waits for the service's worker thread. Afterwards it
 * prints the activity title, each interval option with its checked mark, the sleep switch, and the
 * title of each posted notification. Nothing is asserted; the output is only for reading.
 */
package com.mj.soft.ghori;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.RadioButton;

import com.mj.soft.ghori.SpeakingService.TalkingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the phone. Opens MainActivity as the launcher does, starts the
 * service that it asked for, and prints the screen and the notifications. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling delivers the broadcast sent in onCreate; before this, no service start is
        // recorded.
        shadowOf(getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        // Null when no service start was recorded; then only the screen and any notifications are
        // printed.
        if (started != null) {
            TalkingService service = Robolectric.buildService(TalkingService.class, started).create().startCommand(0, 1).get();
            // Joining the service's thread waits until the work handed to it by startCommand is
            // finished, so the notifications read below are complete.
            service.thread.join();
        }

        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < activity.momentTime.getChildCount(); i++) {
            RadioButton option = (RadioButton) activity.momentTime.getChildAt(i);
            System.out.println((option.isChecked() ? "(•) " : "( ) ") + option.getText());
        }
        System.out.println((activity.switchSleep.isChecked() ? "[x] " : "[ ] ") + activity.switchSleep.getText());
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }
}
