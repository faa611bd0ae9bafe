/*
 * Feeds the messaging service data messages and inspects what NotificationManager holds. A
 * loopback HTTP server serves a 3×2 PNG as the message image, so the image download goes over a
 * real socket. The tests check the collapsed and expanded custom layouts and their texts. They
 * also check which image and tap intent a notification gets for the app's own package, an
 * uninstalled package and an empty link. Finally, nothing may be posted when the linked package
 * has a launcher activity or the link key is absent.
 */
package com.mj.soft.ghori.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mj.soft.ghori.MainActivity;
import com.mj.soft.ghori.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * Built once per test instance; JUnit makes a new instance for each test.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private HttpServer server;
    private String imageUrl;

    @Before
    public void startImageServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 3-pixel width is checked later to prove the downloaded image reached the
        // notification.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, read back into imageUrl after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad.png", exchange -> {
            // The content length is set to the exact PNG size before the body is written.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png";
    }

    @After
    public void stopImageServer() {
        server.stop(0);
    }

    /** Hands the service a data message, as Firebase would, and returns what it posted. */
    private List<Notification> receive(String link) {
        // Cancelling first means the returned list holds only what this message posted.
        notificationManager.cancelAll();
        Bundle data = new Bundle();
        data.putString("title", "নতুন অ্যাপ");
        data.putString("text", "দেখুন");
        data.putString("buttontext", "ইনস্টল");
        data.putString("image", imageUrl);
        // A null link leaves the key out entirely, while an empty string is still put.
        if (link != null) {
            data.putString("link", link);
        }
        // The assertions right after this call rely on the notification being posted before
        // onMessageReceived returns.
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(notificationManager).getAllNotifications();
    }

    private View show(RemoteViews views, int layout) {
        assertEquals(layout, views.getLayoutId());
        // apply() inflates the RemoteViews into a real view tree so the texts can be read.
        View view = views.apply(app, new FrameLayout(app));
        assertEquals("নতুন অ্যাপ", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("দেখুন", ((TextView) view.findViewById(R.id.text)).getText().toString());
        assertEquals("ইনস্টল", ((TextView) view.findViewById(R.id.click)).getText().toString());
        return view;
    }

    @Test
    public void dataMessageBecomesTheCustomNotification() {
        // For the app's own package the small layout shows the launcher icon, not the downloaded
        // image.
        List<Notification> posted = receive("market://details?id=" + app.getPackageName());
        assertEquals(1, posted.size());
        Notification own = posted.get(0);
        assertEquals("channel_id", own.getChannelId());
        show(own.bigContentView, R.layout.custom_push_expanded);
        ImageView icon = show(own.contentView, R.layout.custom_push).findViewById(R.id.image);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // For an uninstalled package the downloaded image is shown, and a tap opens the link
        // itself with ACTION_VIEW.
        String link = "market://details?id=com.example.notinstalled";
        posted = receive(link);
        assertEquals(1, posted.size());
        ImageView image = show(posted.get(0).contentView, R.layout.custom_push).findViewById(R.id.image);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(link, tap.getDataString());

        // With an empty link, a tap opens MainActivity instead.
        posted = receive("");
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installedAppOrMissingLinkPostsNothing() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.installed";
        launcher.activityInfo.name = "com.example.installed.Main";
        // Registering a launcher activity for the package makes it resolve as installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.installed"), launcher);

        assertTrue(receive("market://details?id=com.example.installed").isEmpty());
        // A message without a link key posts nothing.
        assertTrue(receive(null).isEmpty());
    }
}
