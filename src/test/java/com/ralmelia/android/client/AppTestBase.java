package com.ralmelia.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralmelia.android.client.geodelicbuild.R;
import com.ralmelia.android.client.geodelicbuild.RalmeliaActivity;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.server.ServerConnection;
import com.ralmelia.android.client.server.ServerRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.RalmeliaServer;

/**
 * Starts each test as a device would start the app: the permissions granted at install, the
 * stand-in server on 127.0.0.1, the app pointed at it through the settings file that its Settings
 * screen writes, and the app's singletons new, as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final double LAT = 34.0195, LNG = -118.4912;

    protected RalmeliaServer server;
    protected Application app;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        grantInstallPermissions(app);
        server = new RalmeliaServer();
        server.start(0);
        writeSettings(app, "s127.0.0.1:" + server.getPort());
        freshProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void grantInstallPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.INTERNET);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    /** The settings file as the Settings screen saves it: version 2, brand, gender, debug string. */
    public static void writeSettings(Application app, String debug) throws IOException {
        DataOutputStream out = new DataOutputStream(app.openFileOutput("ralmelia.settings", 0));
        out.writeInt(2);
        out.writeUTF("");
        out.writeInt(2);
        out.writeUTF(debug);
        out.close();
    }

    /** Sets the app's singletons back to the state of a process that has just started. */
    public static void freshProcess() throws Exception {
        setStatic("geodelicbuild.RalmeliaModel", "gModel", null);
        setStatic("geodelicbuild.RalmeliaSettings", "gSettings", null);
        setStatic("geodelicbuild.AccountInformation", "gInstance", construct("geodelicbuild.AccountInformation"));
        setStatic("application.ImageQueue", "gQueue", construct("application.ImageQueue"));
        setStatic("server.ServerConnection", "gInstance", construct("server.ServerConnection"));
        setStatic("geodelicbuild.activity.SearchInformation", "gSearchInformation", null);
        setStatic("geodelicbuild.activity.GotoLocationActivity", "gHistory", new LinkedList<Object>());
        setStatic("geodelicbuild.activity.GotoLocationActivity", "gGotoList", null);
        setStatic("geodelicbuild.activity.GotoLocationActivity", "gPrevGoto", null);
        setStatic("geodelicbuild.activity.POIBrowser", "gSaveState", null);
        setStatic("geodelicbuild.RalmeliaActivity", "gSearchBar", 0);
        setStatic("geodelicbuild.RalmeliaActivity", "AdViewindex", 0);
        setStatic("utils.URLSupport", "gImagePath", "http://imageserver.example:8080");
    }

    private static Object construct(String name) throws Exception {
        Constructor<?> c = Class.forName("com.ralmelia.android.client." + name).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static void setStatic(String name, String field, Object value) throws Exception {
        Field f = Class.forName("com.ralmelia.android.client." + name).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A fix from the GPS, as the device's LocationManager delivers it. */
    public static void giveLocation(Application app, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    /** Runs the main looper, letting its clock move on, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper for a while, for requests that should not change anything. */
    public static void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /** Launches the manifest's launcher activity at the location and waits for its first search. */
    public static ActivityController<RalmeliaActivity> startApp(Application app, double lat, double lng) {
        ActivityController<RalmeliaActivity> c = Robolectric.buildActivity(RalmeliaActivity.class).setup();
        giveLocation(app, lat, lng);
        RalmeliaModel m = RalmeliaModel.sharedInstance();
        runUntil(() -> !m.isStartingUp() && !m.isSearching() && m.getPOIs() != null, 15000);
        return c;
    }

    protected ActivityController<RalmeliaActivity> startApp() {
        return startApp(app, LAT, LNG);
    }

    /** The activity that the screen started last, or null. */
    protected static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static String startedClass(Activity from) {
        Intent next = nextStarted(from);
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** A touch on a view at view coordinates: down, then up at the same place. */
    protected static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** A tap on the main screen's search bar button at this index, with the bar scrolled to its start. */
    protected static void tapSearchButton(Activity main, int i) {
        tap(main.findViewById(R.id.SearchBar), 4 + 53 * i + 26, 30);
    }

    protected static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Keeps the app's one server connection busy until the latch is counted down. */
    protected static CountDownLatch holdTheConnection() {
        CountDownLatch busy = new CountDownLatch(1);
        ServerConnection.getInstance().enqueueRequest(new ServerRequest(null) {
            protected HttpUriRequest generateRequest() {
                try { busy.await(); } catch (InterruptedException e) { }
                return null;
            }
            protected void processResponseObject(JSONObject o, String t) { }
        });
        return busy;
    }

    /** The dialog shown last, if it still shows. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    protected static String dialogTitle() {
        Dialog d = shownDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** Clicks the button of the shown dialog that has this text. */
    protected static void clickDialogButton(String text) {
        AlertDialog d = (AlertDialog) shownDialog();
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No button " + text + " on " + dialogTitle());
    }

    /** The server's log lines of the requests that start with the prefix. */
    protected List<String> requests(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (server.getRequests()) {
            for (String r : server.getRequests()) if (r.startsWith(prefix)) found.add(r);
        }
        return found;
    }

    protected boolean requested(String prefix) {
        return !requests(prefix).isEmpty();
    }
}
