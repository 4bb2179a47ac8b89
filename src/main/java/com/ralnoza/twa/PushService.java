package com.ralnoza.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/// Receives Firebase notifications and renders them in Android's tray for the TWA shell.
///
public class PushService extends FirebaseMessagingService {

    /// Notification channel ID used for marketplace updates.
    ///
    static final String CHANNEL = "marketplace_updates";

    /// Creates the Android 8+ notification channel used for marketplace updates.
    ///
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel =
                new NotificationChannel(CHANNEL, "Marketplace updates",
                        NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Messages, listing updates, and saved finds");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /// Persists a rotated Firebase device token and marks it for sync.
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("native_push", MODE_PRIVATE).edit()
                .putString("token", token)
                .putBoolean("needs_sync", true)
                .apply();
    }

    /// Displays the notification using the payload-provided marketplace path.
    ///
    /// The path is revalidated on the client so that only trusted pages on the
    /// app's own host can be opened; anything else falls back to the notifications page.
    ///
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Skip when notifications are disabled locally or the OS permission is missing.
        if (!getSharedPreferences("native_push", MODE_PRIVATE).getBoolean("enabled", false)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // "enabled" defaults to false, so nothing is shown until it has been stored as true.
            return;
        }
        Map<String, String> data = message.getData();
        String path = data.get("url");
        // Only a path with one leading slash and no backslash is kept, so it cannot be read as a
        // host of its own. A null path or anything else opens the notifications page.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\\")) {
            path = "/notifications";
        }
        Uri target = Uri.parse("https://market-app.example" + path);
        // Even an accepted path must pass LauncherActivity.trusted and keep this exact host after
        // parsing. Otherwise the tap falls back to the notifications page.
        if (!LauncherActivity.trusted(target) || !"market-app.example".equals(target.getHost())) {
            target = Uri.parse("https://market-app.example/notifications");
        }
        String stableTag = data.get("tag");
        // Missing or overlong tags all share one default tag, so those messages replace each other
        // in the tray.
        if (stableTag == null || stableTag.length() > 300) stableTag = "marketplace_update";
        Intent open = new Intent(this, LauncherActivity.class).setData(target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the tag, so different tags usually get separate
        // PendingIntents. FLAG_IMMUTABLE stops the intent from being filled in later.
        PendingIntent tap = PendingIntent.getActivity(this, stableTag.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Creating a channel whose ID already exists is harmless, so this runs before every
        // notification.
        channel(this);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        String body = data.get("body");
        // An overlong body is replaced rather than truncated.
        if (body == null || body.length() > 250) body = "You have an update on MarketApp.";
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification).setContentTitle("MarketApp")
                .setContentText(body).setContentIntent(tap).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // Notifications sharing a tag replace each other in the tray.
        getSystemService(NotificationManager.class).notify(stableTag, 0, notification);
    }
}
