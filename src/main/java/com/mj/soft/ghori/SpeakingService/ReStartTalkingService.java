/*
 * Restarts TalkingService whenever this receiver gets a broadcast. On Android O and later it is
 * started as a foreground service, and before that as a plain service; any exception from starting
 * it is swallowed.
 */
package com.mj.soft.ghori.SpeakingService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ReStartTalkingService extends BroadcastReceiver  {

    public Intent serviceIntent;

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                serviceIntent = new Intent(context, TalkingService.class);

                context.startForegroundService(serviceIntent);

            } else {

                context.startService(new Intent(context, TalkingService.class));
            }
        } catch (Exception e) {
        }

    }



}
