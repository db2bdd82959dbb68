package obtevik.al.bbd;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import bbdserver.BbdServer;
import obtevik.al.bbd.home.HomeActivity;
import obtevik.al.bbd.intro.IntroActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the stand-in server on the app's base_url, and the app driven as a
 * user drives it.
 */
public class AppTestSupport {

    private static BbdServer server;

    /**
     * A fresh server from the data file, so that records one test sends do not reach the next.
     */
    public static void startServer() {
        stopServer();
        server = BbdServer.start(8089, "stubs/server/data.json");
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds, letting background threads (HTTP calls,
     * Realm's async transactions) work in between.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Activities of earlier tests are never stopped and stay subscribed: each sign-in gets a new
     * default bus.
     */
    public static void newBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Starts IntroActivity, waits for the login screen, types the credentials and taps sign-in.
     */
    public static ActivityController<IntroActivity> startAndSignIn(String email, String password) throws Exception {
        newBus();
        final ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        final IntroActivity activity = intro.get();
        EditText etEmail = activity.findViewById(R.id.etEmail);
        EditText etPassword = activity.findViewById(R.id.etPassword);
        etEmail.setText(email);
        etPassword.setText(password);
        activity.findViewById(R.id.cpbLogIn).performClick();
        return intro;
    }

    /**
     * Signs in as a user of the data file and opens the home screen the app starts.
     */
    public static HomeActivity signInToHome(String email, String password) throws Exception {
        final ActivityController<IntroActivity> intro = startAndSignIn(email, password);
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(intro.get()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        idleFor(300);
        return home;
    }

    /** Grants the location permission and gives the device a GPS fix in Tirana. */
    public static void giveLocation(HomeActivity home) {
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.3275);
        fix.setLongitude(19.8187);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
