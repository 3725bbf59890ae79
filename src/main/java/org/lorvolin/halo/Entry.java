/*
 * Registers the application as its own activity lifecycle listener, so each resumed activity posts
 * a delayed toast task to the main thread. The static ready flag, checked and set by that task,
 * keeps the toast to one showing. The class also parses and compares dotted numeric version
 * strings.
 */
package org.lorvolin.halo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.lorvolin.halo.internal.ReadyToastTask;

/**
 * Shows a one-time toast on the first activity that gets resumed.
 */
public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by ReadyToastTask once it runs; volatile, so reads on any thread see that write.
     */
    public static volatile boolean ready;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration onActivityResumed never fires and nothing is shown.
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isReady() { return ready; }

    // True when the candidate version is higher than the current one; missing parts count as 0.
    public static boolean isNewer(String current, String candidate) {
        long[] currentVersion = parseVersion(current);
        long[] candidateVersion = parseVersion(candidate);
        if (currentVersion == null || candidateVersion == null) return false;
        // The shorter version is padded with zeros. For 1.2 against 1.2.1, the third part reads 0
        // against 1, so the candidate is newer. For 1.2 against 1.2.0, no part differs and the
        // result is false.
        int max = Math.max(currentVersion.length, candidateVersion.length);
        for (int i = 0; i < max; i++) {
            long c = i < currentVersion.length ? currentVersion[i] : 0;
            long l = i < candidateVersion.length ? candidateVersion[i] : 0;
            if (c != l) return l > c;
        }
        return false;
    }

    // Parses a dotted numeric version; returns null for anything malformed or oversized.
    public static long[] parseVersion(String version) {
        if (version == null || version.length() > 256) return null;
        String normalized = version.trim();
        if (normalized.length() == 0) return null;
        String[] segments = normalized.split("\\.", -1);
        if (segments.length > 32) return null;
        long[] parts = new long[segments.length];
        for (int i = 0; i < segments.length; i++) {
            // With at most 18 digits, each part stays below 10^18, so the long accumulation below
            // cannot overflow.
            if (segments[i].length() == 0 || segments[i].length() > 18)
                return null;
            long value = 0;
            for (int j = 0; j < segments[i].length(); j++) {
                char c = segments[i].charAt(j);
                if (c < '0' || c > '9') return null;
                value = value * 10 + (c - '0');
            }
            parts[i] = value;
        }
        return parts;
    }

    public static void show(Activity activity) {
        if (activity == null) return;
        // Every task runs on the main looper in turn, so one task's check and set of ready cannot
        // interleave with another's. The toast comes 700 ms after the resume.
        new Handler(Looper.getMainLooper()).postDelayed(new ReadyToastTask(activity), 700L);
    }

    @Override public final void onActivityResumed(Activity activity) { show(activity); }

    @Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public final void onActivityStarted (Activity activity) { }
    @Override public final void onActivityPaused  (Activity activity) { }
    @Override public final void onActivityStopped (Activity activity) { }
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle out) { }
    @Override public final void onActivityDestroyed(Activity activity) { }
}
