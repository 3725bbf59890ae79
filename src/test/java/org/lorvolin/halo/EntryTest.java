/*
 * Robolectric tests of the app's launch flow. They cover a delayed one-time ready toast, no toast
 * when the activity finishes early, numeric version comparison, and the update check against a
 * local HTTP server. Each test clears Entry.ready first. Afterwards it waits for the update thread
 * and drains the UI work that thread posted.
 */
package org.lorvolin.halo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Before public void reset() { Entry.ready = false; }

    /**
     * Joins each update thread for up to 5 s, then idles the main looper so a toast posted through
     * runOnUiThread is actually shown.
     */
    @After public void awaitUpdateCheck() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("AV-HALO update check")) thread.join(5000);
        idle(0);
    }

    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.lorvolin.halo");
        // The manifest's launcher activity is plain android.app.Activity, so the test builds that
        // class.
        assertEquals("android.app.Activity", intent.getComponent().getClassName());
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("AV-HALO").stream().anyMatch(log -> log.msg.equals(message));
    }

    static HttpServer serve(String version) throws Exception {
        // The update tests only pass if the manifest's update URL reaches this port and the
        // /version path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/version", exchange -> {
            // Content length is the string length, which matches the byte count only for ASCII
            // bodies like the versions served here.
            exchange.sendResponseHeaders(200, version.length());
            exchange.getResponseBody().write(version.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test public void launchShowsReadyToastOnce() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        launch();
        assertEquals(0, ShadowToast.shownToastCount());
        // No toast appears at launch; the ready toast shows only after 700 ms of looper time.
        idle(700);
        assertEquals("HALO.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("ready android.app.Activity"));
        launch();
        idle(700);
        // A second launch adds no toast, so the count stays at the first ready toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void activityFinishedWithinDelayGetsNoToast() {
        launch().finish();
        idle(700);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(Entry.isReady());
    }

    @Test public void versionsCompareByNumericParts() {
        assertTrue(Entry.isNewer("1.2", "1.2.1"));
        // "1.2.0" is not newer than "1.2", and 1.10 beats 1.9, so parts compare as numbers, not
        // strings.
        assertFalse(Entry.isNewer("1.2.0", "1.2"));
        assertTrue(Entry.isNewer("1.9", "1.10"));
        for (String malformed : new String[] {"1.2.", "1.a", "", null, "1.1234567890123456789"}) {
            assertNull(Entry.parseVersion(malformed));
            assertFalse(Entry.isNewer("1.0", malformed));
        }
    }

    @Test public void newerServedVersionShowsUpdateToast() throws Exception {
        // readLine drops the trailing newline, giving the toast text "Update available: 1.1".
        HttpServer server = serve("1.1\n");
        launch();
        idle(700);
        awaitUpdateCheck();
        assertEquals("Update available: 1.1", ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }

    @Test public void sameServedVersionShowsNoUpdateToast() throws Exception {
        HttpServer server = serve("1.0.0");
        launch();
        idle(700);
        awaitUpdateCheck();
        assertFalse(logged("Update check unavailable"));
        // The single toast is the ready toast; an equal version adds none.
        assertEquals(1, ShadowToast.shownToastCount());
        server.stop(0);
    }

    @Test public void updateServerDownIsLoggedAndAppCarriesOn() throws Exception {
        launch();
        idle(700);
        awaitUpdateCheck();
        // With no server listening, the failed read is logged and Entry still reports ready.
        assertTrue(logged("Update check unavailable"));
        assertTrue(Entry.isReady());
    }
}
