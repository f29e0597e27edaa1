package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: a server of stubs/ for the tests, with the app's setting
 * (the system property "kisekaejump.server") pointed at it, and ways to let the main looper
 * take the server's answers.
 */
public class TestServer {

    private static StubServer server;

    /**
     * Each Robolectric sandbox loads its own copy of these classes (and of Net), so each gets its
     * own server, whose data its tests can change.
     */
    public static void start() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("kisekaejump.server", server.url());
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** The activity that the given one started last and that is now showing, else the given one. */
    public static Activity currentActivity(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) return from;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
