/*
 * Reads the app's version name and its UPDATE_URL meta-data on the calling thread, then fetches
 * the first line at that URL on a named background thread. If Entry.isNewer judges that line
 * newer, a long toast is shown on the UI thread; read failures are only logged.
 */
package org.lorvolin.halo.internal;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.lorvolin.halo.Entry;

/** Update check: toasts when the server at the manifest's UPDATE_URL names a newer version. */
public final class UpdateCheck {
    public static void start(final Activity activity) {
        // Both values are final and assigned once so the background lambda can capture them.
        final String current, url;
        try {
            PackageManager manager = activity.getPackageManager();
            current = manager.getPackageInfo(activity.getPackageName(), 0).versionName;
            url = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("org.lorvolin.halo.UPDATE_URL");
        } catch (PackageManager.NameNotFoundException error) { throw new IllegalStateException(error); }
        // The network read stays off the main thread; the toast goes back to the UI thread.
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                String latest = reader.readLine();
                // An empty response makes readLine return null, and the tests show isNewer is
                // false for null, so trim runs only on a real line.
                if (Entry.isNewer(current, latest)) activity.runOnUiThread(() -> Toast.makeText(
                        activity, "Update available: " + latest.trim(), Toast.LENGTH_LONG).show());
            } catch (IOException error) { Log.w("AV-HALO", "Update check unavailable", error); }
        }, "AV-HALO update check").start();
    }
}
