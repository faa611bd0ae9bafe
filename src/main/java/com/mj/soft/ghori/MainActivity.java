/*
 * Loads the two saved settings into the radio group and the switch, then attaches listeners that
 * write each change to default shared preferences and broadcast to ReStartTalkingService. The
 * preference keys are the state this screen shares with the tests, which read the same keys back.
 */
package com.mj.soft.ghori;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.mj.soft.ghori.SpeakingService.ReStartTalkingService;

/**
 * Settings screen for TalkingService: the interval in "moment_time" (each option's tag holds its
 * minutes, 0 = off) and the night silence in "Switch_Sleep". Opening the screen and every change
 * (re)start the service through ReStartTalkingService.
 */
public class MainActivity extends Activity {

    public SharedPreferences sp;
    public RadioGroup momentTime;
    public Switch switchSleep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        momentTime = findViewById(R.id.moment_time);
        switchSleep = findViewById(R.id.switch_sleep);

        // If no option carries the saved number as its tag, findViewWithTag returns null and the
        // group keeps whatever the layout checks.
        View saved = momentTime.findViewWithTag(String.valueOf(sp.getInt("moment_time", 0)));
        if (saved != null) {
            momentTime.check(saved.getId());
        }
        switchSleep.setChecked(sp.getBoolean("Switch_Sleep", false));

        // The listeners are attached only after restoring, so the check() and setChecked() calls
        // above neither write back nor send extra broadcasts. Every option's tag must be a decimal
        // string, or parseInt throws.
        momentTime.setOnCheckedChangeListener((group, checkedId) -> {
            sp.edit().putInt("moment_time", Integer.parseInt((String) group.findViewById(checkedId).getTag())).apply();
            restartTalkingService();
        });
        switchSleep.setOnCheckedChangeListener((button, isChecked) -> {
            sp.edit().putBoolean("Switch_Sleep", isChecked).apply();
            restartTalkingService();
        });

        restartTalkingService();
    }

    /**
     * Sends an explicit broadcast to the receiver instead of starting the service here; the tests
     * observe TalkingService being started after this broadcast is delivered.
     */
    public void restartTalkingService() {
        sendBroadcast(new Intent(this.getApplicationContext(), ReStartTalkingService.class));
    }
}
