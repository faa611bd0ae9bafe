/*
 * Checks the settings round trip. A fresh activity shows the off option. Clicking the 30-minute
 * option and the sleep switch stores 30 and true and starts TalkingService. A second activity then
 * shows both choices again from the stored values.
 */
package com.mj.soft.ghori;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mj.soft.ghori.SpeakingService.TalkingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void settingsAreSavedShownAgainAndRestartTheService() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With empty preferences the saved interval reads as 0, so this holds only if the off
        // option is tagged "0".
        assertEquals(R.id.off, activity.momentTime.getCheckedRadioButtonId());

        activity.findViewById(R.id.every_30).performClick();
        activity.switchSleep.performClick();
        // Idling delivers the pending restart broadcasts so a started service is recorded.
        shadowOf(getMainLooper()).idle();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(30, sp.getInt("moment_time", 0));
        assertTrue(sp.getBoolean("Switch_Sleep", false));
        // Only the first recorded start is read; the broadcasts from creation and from each change
        // may each start the service.
        assertEquals(TalkingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.every_30, reopened.momentTime.getCheckedRadioButtonId());
        assertTrue(reopened.switchSleep.isChecked());
    }
}
