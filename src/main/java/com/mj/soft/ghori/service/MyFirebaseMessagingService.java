/*
 * Turns incoming Firebase Cloud Messaging data messages into a notification with a custom layout.
 * onMessageReceived reads the title, image, text, link and buttontext values, builds the tap
 * intent, and uses the link to decide whether to show anything. showNotification then fills
 * collapsed and expanded RemoteViews from those values and posts the notification. The two methods
 * pass data through instance fields, so showNotification depends on onMessageReceived having set
 * them first.
 */
package com.mj.soft.ghori.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mj.soft.ghori.MainActivity;
import com.mj.soft.ghori.R;

import java.util.Calendar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static NotificationCompat.Builder notificationBuilder;
    public static RemoteViews contentViews;
    public String title, text, buttonText, link = "", imageUrl;
    public NotificationManager notificationManager;
    public Notification notification;
    /**
     * The id comes once per service instance from the current millisecond, so it lies between 0
     * and 999. Each notification this instance posts uses the same id and replaces the one before
     * it. The initializer also fills calendar, and the later declaration, which has no
     * initializer, leaves that value in place.
     */
    public int notificationId = (this.calendar = Calendar.getInstance()).get(Calendar.MILLISECOND);
    public Intent intent;
    public Bitmap image;
    public PendingIntent pendingIntent;
    /**
     * Name of the high-importance channel created on Android O and later.
     */
    public CharSequence appName="Talking Clock";
    public Calendar calendar;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("FirebaseMessageService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FirebaseMessageService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FirebaseMessageService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        try {
            // The payload is expected to carry a "link" key, empty for an in-app notification. If
            // it is missing, link.isEmpty() throws, the catch logs it, and nothing is shown.
            title = remoteMessage.getData().get("title");
            imageUrl = remoteMessage.getData().get("image");
            text = remoteMessage.getData().get("text");
            link = remoteMessage.getData().get("link");
            buttonText = remoteMessage.getData().get("buttontext");


            if (link.isEmpty()) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT with request code 0 cancels the pending intent left by the
            // previous message, so only the latest target stays usable.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            PushHelper.linkedPackage = link.replace("market://details?id=", "");

            if (!PushHelper.linkedPackage.equals(getPackageName())) {

                // For another app, a notification is shown only when that package has no launch
                // intent, which includes the case where it is not installed. If the target has a
                // launch intent, nothing is shown.
                if (this.getPackageManager().getLaunchIntentForPackage(PushHelper.linkedPackage) == null) {
                    image = PushHelper.downloadImage(imageUrl);

                    showNotification(true);

                }

            } else {

                // A link to this app itself is shown with the launcher icon instead of a
                // downloaded image.
                showNotification(false);

            }

        } catch (Exception e) {
            Log.e("FirebaseMessageService", "Message not shown", e);
        }

    }

    public final void showNotification(boolean onlyImage) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later this channel id is replaced by channel_id below; older versions
        // ignore channels.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");

        // The collapsed and expanded layouts get the same title, text and button text; only the
        // image source depends on onlyImage.
        contentViews = new RemoteViews(getPackageName(), R.layout.custom_push);

        if (onlyImage) {
            contentViews.setImageViewBitmap(R.id.image, image);
        } else {
            contentViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        }
        contentViews.setTextViewText(R.id.title, title);
        contentViews.setTextViewText(R.id.text, text);
        contentViews.setTextViewText(R.id.click, buttonText);

        RemoteViews bigContentView = new RemoteViews(getPackageName(), R.layout.custom_push_expanded);

        if (onlyImage) {
            bigContentView.setImageViewBitmap(R.id.image, image);
        } else {
            bigContentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);

        }
        bigContentView.setTextViewText(R.id.title, title);
        bigContentView.setTextViewText(R.id.text, text);
        bigContentView.setTextViewText(R.id.click, buttonText);


        notificationBuilder.setSmallIcon(R.drawable.shop);
        notificationBuilder.build().flags = Notification.FLAG_SHOW_LIGHTS;
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        notificationBuilder.setContent(contentViews);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setCustomBigContentView(bigContentView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "channel_id";
            NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(false);
            channel.enableLights(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Creating a channel whose id already exists does not change its importance, vibration
            // or lights, so these settings take effect only when the channel is first created.
            notificationManager.createNotificationChannel(channel);

            notificationBuilder.setChannelId(channelId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notification = notificationBuilder.build();
            notificationManager.notify(notificationId, notification);

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            notification = notificationBuilder.build();
            notificationManager.notify(notificationId, notification);

        }

    }

}
