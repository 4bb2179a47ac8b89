/*
 * Runs the app under Robolectric and acts as Android and Firebase around it. launch starts
 * LauncherActivity from the package's launcher intent, checks that it asked for POST_NOTIFICATIONS
 * and passes the answer to onRequestPermissionsResult, which writes the "enabled" flag into the
 * native_push preferences. push hands a built RemoteMessage to a fresh PushService and returns
 * what the shadowed tray holds, while opened reads the page from the next started VIEW intent. The
 * prefs and tray fields are the state the app writes, so the push tests call launch first to set
 * that state.
 */
package com.ralnoza.twa;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/// Plays Android and Firebase around the app: launches it and hands PushService messages.
///
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE, and the name matches the file the launcher writes its switch to.
     */
    final SharedPreferences prefs = app.getSharedPreferences("native_push", 0);
    final NotificationManager tray = app.getSystemService(NotificationManager.class);
    static final String SITE = "https://market-app.example";

    /// Starts the app from its launcher intent, for the page when given, and answers its
    /// notification request.
    ActivityController<LauncherActivity> launch(String page, boolean grant) {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(
                LauncherActivity.class, start.setData(page == null ? null : Uri.parse(page))).setup();
        assertEquals(POST_NOTIFICATIONS,
                shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow grant is made on its own, because onRequestPermissionsResult only stores the
        // preference and grants nothing.
        if (grant) shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // The launcher reads only results[0], so null permissions are fine; 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        launcher.get().onRequestPermissionsResult(0, null, new int[] {grant ? 0 : -1});
        return launcher;
    }

    /// The page that the app opened last.
    String opened() {
        // Each call takes the next start from the queue, so the first call after launch returns
        // the page that onCreate opened.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /// Hands PushService a message as Firebase does: pairs of key and value, null left out.
    List<Notification> push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender");
        // Steps through the arguments in pairs, so an odd count throws on data[i + 1]; push("url",
        // null) adds nothing and sends an empty data map.
        for (int i = 0; i < data.length; i += 2) if (data[i + 1] != null) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(PushService.class).onMessageReceived(message.build());
        // Returns every notification in the tray, not only the one just posted.
        return shadowOf(tray).getAllNotifications();
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void tokenRotationIsStoredForSync() {
        Robolectric.setupService(PushService.class).onNewToken("t-2");
        assertEquals("t-2", prefs.getString("token", null));
        assertTrue(prefs.getBoolean("needs_sync", false));
    }

    @Test
    public void grantedLaunchShowsPushAndItsTapOpensThePage() throws Exception {
        ActivityController<LauncherActivity> launcher = launch(null, true);
        assertEquals(SITE + "/", opened());
        Notification shown = push("url", "/listings/7?x=1", "body", "Price drop", "tag", "l7").get(0);
        assertSame(shown, shadowOf(tray).getNotification("l7", 0));
        assertEquals("marketplace_updates", shown.getChannelId());
        assertEquals("MarketApp", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Price drop", text(shown));
        assertNotNull(app.getDrawable(shown.getSmallIcon().getResId()));
        shown.contentIntent.send();
        // Passes the intent that the tapped notification started to the running launcher, as
        // SINGLE_TOP delivery would.
        launcher.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(SITE + "/listings/7?x=1", opened());
    }

    @Test
    public void launchOpensOnlyTrustedPages() {
        // The first page fails the https check and the second has host
        // market-app.example.evil.test, so only the third is trusted.
        for (String page : new String[] {"http://market-app.example/s", SITE + ".evil.test/s", SITE + "/s"}) {
            launch(page, true);
            // Only SITE + "/s" starts with SITE + "/"; the other two fall back to the start page.
            assertEquals(page.startsWith(SITE + "/") ? page : SITE + "/", opened());
        }
    }

    @Test
    public void rejectedPathsFallBackToNotifications() {
        launch(null, true);
        for (String path : new String[] {"//evil.test/x", "/a\\b", "saved", null}) {
            Notification shown = push("url", path).get(0);
            assertEquals(SITE + "/notifications",
                    shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        }
    }

    @Test
    public void missingOrOverlongBodyAndTagTakeDefaults() {
        launch(null, true);
        for (String[] data : new String[][] {{}, {"body", "b".repeat(251), "tag", "t".repeat(301)}}) {
            // The second push reuses the default tag, so it replaces the first and the tray still
            // holds one notification.
            assertEquals(1, push(data).size());
            assertEquals("You have an update on MarketApp.", text(shadowOf(tray).getNotification("marketplace_update", 0)));
        }
        push("body", "b".repeat(250), "tag", "t".repeat(300));
        assertEquals("b".repeat(250), text(shadowOf(tray).getNotification("t".repeat(300), 0)));
    }

    @Test
    public void nothingShowsUnlessEnabledAndPermitted() {
        // commit writes at once, so the service sees the flag while the permission is still
        // ungranted.
        prefs.edit().putBoolean("enabled", true).commit();
        assertTrue(push("body", "x").isEmpty());
        launch(null, false);
        assertFalse(prefs.getBoolean("enabled", true));
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Granting later does not help, because the denied launch stored false.
        assertTrue(push("body", "x").isEmpty());
    }
}
