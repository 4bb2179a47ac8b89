package com.ralnoza.twa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/// The launcher of the TWA shell: opens the trusted page it was started for in the browser.
///
public class LauncherActivity extends Activity {

    /// Whether the page may be opened: only https on the app's own host.
    ///
    static boolean trusted(Uri page) {
        return page != null && "https".equals(page.getScheme())
                && "market-app.example".equals(page.getHost());
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        PushService.channel(this);
        // Android 13 made notifications a runtime permission; below it they are on at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 0);
        } else {
            enable(true);
        }
        open(getIntent());
    }

    /// A tapped notification reaches the running launcher here (SINGLE_TOP).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    /// Stores the user's answer as the "enabled" switch that PushService reads.
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        enable(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void enable(boolean on) {
        getSharedPreferences("native_push", MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
    }

    /// Opens the intent's page when trusted, else the start page.
    private void open(Intent intent) {
        Uri page = intent.getData();
        if (!trusted(page)) page = Uri.parse("https://market-app.example/");
        startActivity(new Intent(Intent.ACTION_VIEW, page));
    }
}
