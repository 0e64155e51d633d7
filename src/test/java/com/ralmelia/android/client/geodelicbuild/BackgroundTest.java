/*
 * Checks the app's background services against the test server from AppTestBase: category caching
 * across restarts, the shared image queue and its disk cache, crash reports, the stored device
 * identity, the location timestamp, affinity parsing, the tee stream, Java serialization of data
 * objects and analytics log lines. Most tests call startApp first, then read what the server
 * recorded through requests(...) or getReports(). After freshProcess the singletons read their
 * files again, so a test can write a file, restart, and see the new process pick it up.
 */
package com.ralmelia.android.client.geodelicbuild;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralmelia.android.client.AppTestBase;
import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.Interests;
import com.ralmelia.android.client.data.ResponseIcon;
import com.ralmelia.android.client.server.ServerV3GetAffinity;
import com.ralmelia.android.client.utils.ExceptionHandler;
import com.ralmelia.android.client.utils.TeeInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BackgroundTest extends AppTestBase {
    /**
     * The restart tests also call this on its own, for its side effect of bringing the model up
     * after freshProcess so that it starts its category check.
     */
    private RalmeliaModel m() { return RalmeliaModel.sharedInstance(); }

    private CategoryLabel category(String name) {
        // Linear search by name that returns the first match or null. A category that is not there
        // makes the caller fail with a NullPointerException at getLabels rather than an assertion
        // message.
        for (CategoryLabel c : m().getCategories()) if (c.getName().equals(name)) return c;
        return null;
    }

    @Test
    public void categoriesComeFromTheServerAreCachedAndCheckedAtTheNextStart() throws Exception {
        startApp();
        // The first start has no cached definitions, so it makes exactly one category request and
        // sends no since= field.
        assertEquals(1, requests("GET /api/v3.3/category").size());
        assertFalse(requests("GET /api/v3.3/category").get(0).contains("since="));
        assertEquals(3, category("Restaurants").getLabels().size());
        // The downloaded definitions are written to categoriesDef.dat in the app's files
        // directory, which is what the restart below reads.
        assertTrue(new File(app.getFilesDir(), "categoriesDef.dat").exists());

        // Cleared so that the request checks below count only what the new process sends.
        server.getRequests().clear();
        freshProcess();
        m();
        // The labels are there at once from the cached file, before any network answer has
        // arrived.
        assertEquals(3, category("Restaurants").getLabels().size());
        runUntil(() -> !requests("GET /api/v3.3/category").isEmpty(), 5000);
        // Gives the answer to the background check 500 ms to be processed before the labels are
        // checked again.
        runFor(500);
        // Because a cached copy now exists, the check carries a since= field, unlike the first
        // start.
        assertTrue(requests("GET /api/v3.3/category").get(0).contains(" since="));
        assertEquals(3, category("Restaurants").getLabels().size());
    }

    @Test
    public void imagesAreFetchedCachedAndAnnounced() throws Exception {
        startApp();
        ImageQueue queue = ImageQueue.sharedQueue();
        // A relative icon path is answered at once; the assertion further down shows that this
        // never reaches the server.
        assertNotNull(queue.imageFromURL("images/icons/Dining.png"));
        String url = server.getBaseURL() + "/images/poi/999.png";
        List<String> loaded = new ArrayList<String>();
        // Records every URL the queue announces as loaded, so the test can wait for the download
        // and later prove that a failed one is never announced.
        queue.addCallback((q, u) -> loaded.add(u));
        // The first lookup of a remote URL returns null and queues the download. The callback
        // fires once the bitmap is stored.
        assertNull(queue.imageFromURL(url));
        runUntil(() -> loaded.contains(url), 5000);
        Bitmap image = queue.imageFromURL(url);
        assertEquals(32, image.getWidth());
        assertEquals(1, requests("GET /images/poi/999.png").size());
        // Downloaded images are kept in ralmeliaImages.db under the cache directory.
        assertTrue(new File(app.getCacheDir(), "ralmeliaImages.db").exists());
        assertTrue(requests("GET /images/icons").isEmpty());

        String missing = server.getBaseURL() + "/nothing.png";
        // A URL the server does not have: the first lookup queues one request, which fails.
        assertNull(queue.imageFromURL(missing));
        runUntil(() -> !requests("GET /nothing.png").isEmpty(), 5000);
        runFor(300);
        // Asking again after that failure returns null without a second request, as the count of
        // exactly one shows. This is unlike a connection failure, which the next test shows being
        // retried.
        assertNull(queue.imageFromURL(missing));
        runFor(300);
        assertEquals(1, requests("GET /nothing.png").size());
        assertFalse(loaded.contains(missing));
    }

    @Test
    public void anImageThatFailedOnTheNetworkIsFetchedAgain() throws Exception {
        startApp();
        ImageQueue queue = ImageQueue.sharedQueue();
        List<String> loaded = new ArrayList<String>();
        queue.addCallback((q, u) -> loaded.add(u));
        String url = server.getBaseURL() + "/images/poi/998.png";
        // With the server stopped, the fetch fails at the connection, not with a server answer.
        server.stop();
        assertNull(queue.imageFromURL(url));
        runFor(500);
        // Restarted on the same port so that the queued URL points at a live server again.
        server.start(server.getPort());
        // The second lookup after a network failure queues the image again instead of remembering
        // the failure.
        assertNull(queue.imageFromURL(url));
        assertTrue(runUntil(() -> loaded.contains(url), 5000));
        assertNotNull(queue.imageFromURL(url));
    }

    @Test
    public void anUncaughtExceptionIsReportedAndPassedOn() {
        startApp();
        // startApp installs the app's handler as the process-wide default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The collector is installed before the handler is built and called. Whether the handler
        // reads the default when it is built or when it is called, it finds the collector, and the
        // throwable must reach it unchanged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            RuntimeException boom = new RuntimeException("boom");
            new ExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(boom, passedOn.get(0));
        } finally {
            // Restores the app's handler so that later tests in the same JVM see the state that
            // startApp set up.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The handler also posts a report whose text starts with a fixed header and includes the
        // app version and the exception's toString.
        String report = server.getReports().get(0);
        assertTrue(report, report.startsWith("Android crash log at "));
        assertTrue(report, report.contains("Android Version Version 2.1.103"));
        assertTrue(report, report.contains("java.lang.RuntimeException: boom"));
    }

    @Test
    public void theIdentityIsKeptAndSentWithEveryRequest() throws Exception {
        startApp();
        String id = AccountInformation.getInstance().getUniqueID();
        // The generated id is 32 uppercase hexadecimal characters.
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        // Every API request made during startup carries the id as its guid field.
        for (String r : server.getRequests()) if (r.contains("/api/")) assertTrue(r, r.contains(" guid=" + id));

        // writeUTF stores a two-byte length and then the modified UTF-8 bytes. This is the form
        // AccountInformation reads back, so after the restart it must report exactly SAVED-ID.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("uniqueid.dat", 0));
        out.writeUTF("SAVED-ID");
        out.close();
        freshProcess();
        server.getRequests().clear();
        assertEquals("SAVED-ID", AccountInformation.getInstance().getUniqueID());
        m();
        runUntil(() -> !requests("GET /api/v3.3/category").isEmpty(), 5000);
        // The next process sends the stored id instead of making a new one.
        assertTrue(requests("GET /api/v3.3/category").get(0).contains(" guid=SAVED-ID"));
    }

    @Test
    public void aDeviceWithoutADeviceIdGetsAnIdOfItsOwn() throws Exception {
        // Without a telephony device id the app must make an id of its own. The two installs
        // differ, so that id is not taken from fixed device data.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        List<String> ids = new ArrayList<String>();
        for (int install = 0; install < 2; install++) {
            // Deleting the file and restarting models a fresh install; keeping the file would just
            // return the first id.
            app.deleteFile("uniqueid.dat");
            freshProcess();
            ids.add(AccountInformation.getInstance().getUniqueID());
        }
        assertNotEquals(ids.get(0), ids.get(1));
    }

    @Test
    public void theLocationSentWithTheRequestsHasItsTimeInGmt() throws Exception {
        startApp();
        String json = RalmeliaModel.sharedInstance().locationManager().jsonLocation();
        String utc = new JSONObject(json).getJSONObject("properties").getString("utc");
        // Parses the utc property in an RFC 1123 style with an explicit zone. A time written in
        // local hours but labelled GMT would be off by the zone offset and fall outside the
        // one-minute window on any machine not running at GMT.
        long at = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(utc).getTime();
        assertTrue(utc, Math.abs(at - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void anAffinityLabelWithoutAColorGetsTheDefaultGrey() throws Exception {
        ServerV3GetAffinity request = new ServerV3GetAffinity(null);
        // processResponseObject is not public, so reflection is used to feed it a hand-made
        // response without any network call.
        Method parse = ServerV3GetAffinity.class.getDeclaredMethod("processResponseObject", JSONObject.class, String.class);
        parse.setAccessible(true);
        // Label 7 is an object with a name but no color, and label 8 is a bare string. The CHN
        // group becomes the Brands list read below.
        parse.invoke(request, new JSONObject("{\"affinity_labels\":{\"CHN\":{\"7\":{\"name\":\"Bluebird Coffee\"},\"8\":\"Sunset Grocers\"}}}"), "");
        // Both forms of label must come out with the fallback ARGB color 0xFFCCCCCC.
        for (Affinity a : request.getAffinity().get("Brands")) assertEquals(a.getAffinityName(), 0xFFCCCCCC, a.getAffinityColor());
    }

    @Test
    public void aTeeGivesAndCopiesEveryByteOnceWhateverTheReads() throws Exception {
        // 22 bytes. The single-byte read takes the first, one chunk read takes the other 21, and
        // the next read returns -1, which ends the loop.
        byte[] data = "{\"pois\":[113,114,115]}".getBytes("UTF-8");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        TeeInputStream tee = new TeeInputStream(new ByteArrayInputStream(data), copy);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Mixing read() with read(byte[]) checks that each path copies what it returns and that
        // neither copies a byte twice.
        read.write(tee.read());
        byte[] chunk = new byte[64];
        for (int n; (n = tee.read(chunk)) > 0;) read.write(chunk, 0, n);
        // Closed before the copy is compared, so anything the tee still holds has been written
        // out.
        tee.close();
        assertArrayEquals(data, read.toByteArray());
        assertArrayEquals(data, copy.toByteArray());
    }

    @Test
    public void experiencesIconsAndInterestsSurviveAnObjectStream() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Values are given as strings, and the id "23" must become the int 23.
        map.put("id", "23");
        map.put("name", "Venice Boardwalk");
        map.put("background", "images/background/23.png");
        map.put("transition_image", "images/splash/23.png");
        map.put("available", true);
        Experience e = (Experience) roundTrip(new Experience(map));
        assertEquals(23, e.getIdent());
        // transition_image is what getSplashURL returns, and with no map entry in the input
        // getMapURL is null.
        assertEquals("images/splash/23.png", e.getSplashURL());
        assertNull(e.getMapURL());
        assertEquals(0xFF336699, ((ResponseIcon) roundTrip(new ResponseIcon(7, "Coffee", null, 0xFF336699))).getColor());
        // The nested list shows that child Interests survive serialization together with their
        // parent.
        Interests coffee = new Interests(2, "Coffee", "NCI", new ArrayList<Interests>(), null);
        Interests food = (Interests) roundTrip(new Interests(1, "Food", "NCI", new ArrayList<Interests>(Arrays.asList(coffee)), null));
        assertEquals("Coffee", food.getInterests().get(0).getName());
    }

    /**
     * Writes the object with Java serialization and reads back a new copy. Any object in the graph
     * that is not Serializable makes writeObject throw and fails the test.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void fillinKeepsItsIdentityInTheFileItReads() throws Exception {
        // Deleted first so that the id below must be freshly made and written, not read from an
        // earlier test's file.
        app.deleteFile("uniqueid.dat");
        com.ralmelia.android.client.fillin.RalmeliaApplication fillin = new com.ralmelia.android.client.fillin.RalmeliaApplication();
        // attachBaseContext is protected on ContextWrapper, so reflection is used to give the
        // application its context without the framework creating it.
        java.lang.reflect.Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", android.content.Context.class);
        attach.setAccessible(true);
        attach.invoke(fillin, app);
        String id = com.ralmelia.android.client.fillin.AccountInformation.getInstance().getUniqueID();
        java.io.DataInputStream in = new java.io.DataInputStream(app.openFileInput("uniqueid.dat"));
        // The value written to uniqueid.dat with writeUTF must be the same id the class returned.
        assertEquals(id, in.readUTF());
        in.close();
    }

    @Test
    public void eachScreenReportsItsSessionsAndTheTabEvents() {
        ShadowLog.clear();
        org.robolectric.android.controller.ActivityController<RalmeliaActivity> c = startApp();
        // x 160 on the tab bar is the map tab, which matches the expected "Switch to map" event.
        tap(c.get().findViewById(R.id.TabView), 160, 20);
        // Pausing and stopping the activity is what ends its session in the log.
        c.pause().stop();
        List<String> said = new ArrayList<String>();
        // Collects every message logged under the analytics tag so that the start, tab event and
        // end can be checked together.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) said.add(item.msg);
        assertTrue(said.toString(), said.contains("onStartSession RalmeliaActivity"));
        assertTrue(said.toString(), said.contains("onEvent Switch to map"));
        assertTrue(said.toString(), said.contains("onEndSession RalmeliaActivity"));
    }
}
