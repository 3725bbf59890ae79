/*
 * Runs on the main thread after an activity resumes. It sets the ready flag, shows the toast, logs
 * the activity class and starts the update check. It does nothing if ready is already set or the
 * activity is finishing or destroyed.
 */
package org.lorvolin.halo.internal;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import org.lorvolin.halo.Entry;

public final class ReadyToastTask implements Runnable {
    public final Activity activity;

    public ReadyToastTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (Entry.isReady() || activity.isFinishing() || activity.isDestroyed()) return;
        Entry.ready = true;
        Toast.makeText(activity, "HALO.EXAMPLE", Toast.LENGTH_LONG).show();
        Log.i("AV-HALO", "ready " + activity.getClass().getName());
        // A runtime failure here is logged rather than thrown on the main thread.
        try { UpdateCheck.start(activity); }
        catch (RuntimeException error) { Log.w("AV-HALO", "Update check unavailable", error); }
    }
}
