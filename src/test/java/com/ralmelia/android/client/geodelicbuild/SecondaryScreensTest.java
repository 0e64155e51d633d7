/*
 * Opens the secondary screens from the main activity's menu or from intents, and checks their
 * lists, what they send back and what they change in the shared model and settings. PlacesGeocoder
 * replaces Geocoder through @Config and answers name lookups from a static list that tests fill
 * with add. open clicks a menu item, checks which class the started intent names, then builds that
 * activity from the intent, since nothing launches started intents here. rows turns any of these
 * lists into strings and puts header rows in brackets.
 */
package com.ralmelia.android.client.geodelicbuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmelia.android.client.AppTestBase;
import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.data.GotoLocation;
import com.ralmelia.android.client.geodelicbuild.activity.AffinityActivity;
import com.ralmelia.android.client.geodelicbuild.activity.GotoLocationActivity;
import com.ralmelia.android.client.geodelicbuild.activity.POIBrowser;
import com.ralmelia.android.client.geodelicbuild.activity.SearchActivity;
import com.ralmelia.android.client.geodelicbuild.activity.SearchInformation;
import com.ralmelia.android.client.geodelicbuild.activity.SettingsActivity;
import com.ralmelia.android.client.geodelicbuild.activity.SubSearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

@Config(shadows = SecondaryScreensTest.PlacesGeocoder.class)
public class SecondaryScreensTest extends AppTestBase {
    /** The device's geocoder, answering from a list of known addresses. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Shared by every lookup; a test adds addresses before it searches.
         */
        static final List<Address> KNOWN = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<Address>();
            // A case-insensitive substring match on the first address line, so "griffith" finds
            // "2800 Griffith Park Dr".
            for (Address a : KNOWN) if (a.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) found.add(a);
            return found;
        }

        static void add(String line, double lat, double lng) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, line);
            // Every address gets the same second line. The goto list joins the two lines, which
            // gives names such as "2800 Griffith Park Dr; Los Angeles, CA".
            a.setAddressLine(1, "Los Angeles, CA");
            a.setLatitude(lat);
            a.setLongitude(lng);
            KNOWN.add(a);
        }
    }

    private RalmeliaActivity main;

    private RalmeliaModel m() { return RalmeliaModel.sharedInstance(); }

    private <T extends Activity> T open(int menuItem, Class<T> type) {
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        Intent intent = nextStarted(main);
        // Checks the full class name, so the wrong screen fails here rather than when its views
        // are looked up.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The test builds and sets up the started screen itself. The 500 ms lets the screen's
        // first loading run.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        runFor(500);
        return screen;
    }

    /**
     * Turns each adapter item into its display name. Headers come out as "[text]", and null items
     * take their text from the row view the adapter builds.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SearchInformation.Category) rows.add(((SearchInformation.Category) item).getName());
            else if (item instanceof GotoLocation) rows.add(((GotoLocation) item).getName());
            else if (item instanceof Affinity) rows.add(((Affinity) item).getAffinityName());
            else rows.add("[" + (item == null ? ((TextView) adapter.getView(i, null, list)).getText() : item) + "]");
        }
        return rows;
    }

    @Test
    public void searchScreenSearchesACategoryOrDrillsDownOrSearchesText() {
        main = startApp().get();
        SearchActivity search = open(1, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.listView);
        // The category screen lists the 18 default categories and asks the server for them.
        assertEquals(18, list.getAdapter().getCount());
        assertEquals("Arts & Culture", rows(list).get(0));
        assertTrue(requested("GET /api/v3.3/category"));

        View artsRow = list.getChildAt(0);
        // A tap near the right edge of a row drills down into subcategories instead of searching.
        tap(artsRow, artsRow.getWidth() - 10, 10);
        Intent drill = nextStarted(search);
        assertEquals(SubSearchActivity.class.getName(), drill.getComponent().getClassName());
        SubSearchActivity sub = Robolectric.buildActivity(SubSearchActivity.class, drill).setup().get();
        ListView subList = (ListView) sub.findViewById(R.id.listView);
        assertEquals("[Galleries]", rows(subList).toString());
        // Picking a subcategory finishes the sub screen with RESULT_OK.
        shadowOf(subList).performItemClick(0);
        assertTrue(sub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        // Passing that result back makes the search screen finish, and the subcategory search
        // runs.
        shadowOf(search).receiveResult(drill, Activity.RESULT_OK, null);
        assertTrue(search.isFinishing());
        runUntil(() -> !m().isSearching(), 10000);
        assertEquals("Galleries", m().getSearchLabel());
        assertEquals("Harbor Art Gallery", m().getPOIs().get(0).getName());

        SearchActivity text = open(1, SearchActivity.class);
        ((EditText) text.findViewById(R.id.searchText)).setText("   ");
        text.findViewById(R.id.searchButton).performClick();
        assertFalse(text.isFinishing());
        ((EditText) text.findViewById(R.id.searchText)).setText(" taco ");
        text.findViewById(R.id.searchButton).performClick();
        assertTrue(text.isFinishing());
        runUntil(() -> !m().isSearching(), 10000);
        assertEquals("taco", m().getSearchLabel());
        assertEquals("Quick Taco Stand", m().getPOIs().get(0).getName());

        SearchActivity category = open(1, SearchActivity.class);
        // A plain item click on a category searches it right away and closes the screen.
        shadowOf((ListView) category.findViewById(R.id.listView)).performItemClick(3); // Coffee Shops
        assertTrue(category.isFinishing());
        runUntil(() -> !m().isSearching(), 10000);
        assertEquals("Coffee Shops", m().getSearchLabel());
    }

    @Test
    public void drillingDownWorksOfflineAndACancelledTouchDrillsNothing() {
        main = startApp().get();
        server.stop();
        SearchActivity search = open(1, SearchActivity.class);
        View artsRow = ((ListView) search.findViewById(R.id.listView)).getChildAt(0);
        // A touch cancelled after going down on the drill-down area starts nothing. The tap at the
        // left edge that follows is not a drill-down either.
        touch(artsRow, MotionEvent.ACTION_DOWN, artsRow.getWidth() - 10, 10);
        touch(artsRow, MotionEvent.ACTION_CANCEL, artsRow.getWidth() - 10, 10);
        tap(artsRow, 10, 10);
        assertNull(nextStarted(search));

        // Drill-down works with the server stopped, so the subcategories come from data the app
        // already holds.
        tap(artsRow, artsRow.getWidth() - 10, 10);
        SubSearchActivity sub = Robolectric.buildActivity(SubSearchActivity.class, nextStarted(search)).setup().get();
        assertEquals("[Galleries]", rows((ListView) sub.findViewById(R.id.listView)).toString());
    }

    @Test
    public void theGotoSearchResultsReachAPausedScreenAndOutliveARecreatedOne() {
        PlacesGeocoder.add("2800 Griffith Park Dr", 34.1184, -118.3004);
        main = startApp().get();
        assertTrue(shadowOf(main).clickMenuItem(2));
        ActivityController<GotoLocationActivity> c = Robolectric.buildActivity(GotoLocationActivity.class, nextStarted(main)).setup();
        ((EditText) c.get().findViewById(R.id.gotoText)).setText("griffith");
        c.get().findViewById(R.id.gotoButton).performClick();
        // Results that arrive while the screen is paused still reach its list.
        c.pause();
        String found = "2800 Griffith Park Dr; Los Angeles, CA";
        assertTrue(runUntil(() -> rows((ListView) c.get().findViewById(R.id.listView)).contains(found), 5000));
        c.resume();
        // No dialog is left showing after resume.
        assertNull(shownDialog());
        // The results survive the activity being recreated.
        c.recreate();
        runFor(500);
        assertTrue(rows((ListView) c.get().findViewById(R.id.listView)).contains(found));
    }

    @Test
    public void gotoScreenFindsAddressesListsLocationsAndGoesThere() {
        PlacesGeocoder.add("100 Universal City Plaza", 34.1381, -118.3534);
        main = startApp().get();
        GotoLocationActivity go = open(2, GotoLocationActivity.class);
        ListView list = (ListView) go.findViewById(R.id.listView);
        // The fixed layout: a Locations header, the current-location row, a Locations of Interest
        // header and four preset places.
        assertEquals("[[Locations], Use current location, [Locations of Interest], Santa Monica Pier, Venice Beach, Hollywood, Downtown Los Angeles]",
                rows(list).toString());

        ((EditText) go.findViewById(R.id.gotoText)).setText("universal");
        go.findViewById(R.id.gotoButton).performClick();
        runUntil(() -> rows(list).contains("100 Universal City Plaza; Los Angeles, CA"), 5000);
        // Search results go in their own section at the top of the list.
        assertEquals("[Search Results]", rows(list).get(0));

        // Row 6 counts the Search Results header and the found address now at the top.
        shadowOf(list).performItemClick(6); // Venice Beach
        assertTrue(go.isFinishing());
        runUntil(() -> !m().isSearching(), 10000);
        assertTrue(m().locationManager().isGotoSet());
        assertEquals("Venice Beach", m().locationManager().getName());
        // Going to a place searches at its coordinates instead of the GPS fix.
        assertTrue(requested("GET /api/v3.3/poi/search?count=20&lat=33.985&lng=-118.4725"));

        server.stop();
        GotoLocationActivity again = open(2, GotoLocationActivity.class);
        // With the server stopped, the presets are still listed, and the place just chosen appears
        // last under a History header.
        List<String> cached = rows((ListView) again.findViewById(R.id.listView));
        assertTrue(cached.toString(), cached.contains("Downtown Los Angeles"));
        assertEquals("[History]", cached.get(cached.size() - 2));
        assertEquals("Venice Beach", cached.get(cached.size() - 1));
        shadowOf((ListView) again.findViewById(R.id.listView)).performItemClick(1); // Use current location
        // Row 1 is "Use current location", which turns goto mode off.
        assertFalse(m().locationManager().isGotoSet());
    }

    @Test
    public void aFailedGotoSearchGoesBackToTheGpsFix() throws Exception {
        main = startApp().get();
        GotoLocationActivity go = open(2, GotoLocationActivity.class);
        server.stop();
        shadowOf((ListView) go.findViewById(R.id.listView)).performItemClick(6); // Venice Beach
        // With the server down, the goto search fails and a dialog says so.
        runUntil(() -> "Unable to complete search".equals(dialogTitle()), 10000);
        server.start(server.getPort());
        tapSearchButton(main, 4);
        runUntil(() -> !m().isSearching(), 10000);
        // After the failure the model is back at the GPS latitude.
        assertEquals(LAT, m().locationManager().getLatitude(), 1e-9);
        List<String> searches = requests("GET /api/v3.3/poi/search");
        // The next search carries no goto coordinates. It goes straight from count to label_id,
        // while a goto search puts lat right after count.
        assertTrue(searches.toString(), searches.get(searches.size() - 1).startsWith("GET /api/v3.3/poi/search?count=20&label_id="));
    }

    @Test
    public void theHistoryKeepsTheLastTwentyPicksOnce() {
        main = startApp().get();
        for (int i = 0; i < 22; i++) {
            // Clearing the list leaves one match per round, so the first result sits at row 1,
            // right under the Search Results header.
            PlacesGeocoder.KNOWN.clear();
            PlacesGeocoder.add("Place " + i, 34.0 + i / 1000.0, -118.4);
            GotoLocationActivity go = open(2, GotoLocationActivity.class);
            ((EditText) go.findViewById(R.id.gotoText)).setText("place");
            go.findViewById(R.id.gotoButton).performClick();
            ListView list = (ListView) go.findViewById(R.id.listView);
            String name = "Place " + i + "; Los Angeles, CA";
            runUntil(() -> rows(list).contains(name), 5000);
            shadowOf(list).performItemClick(1);
            runUntil(() -> !m().isSearching(), 5000);
        }
        GotoLocationActivity go = open(2, GotoLocationActivity.class);
        List<String> rows = rows((ListView) go.findViewById(R.id.listView));
        int h = rows.indexOf("[History]");
        // 22 places were chosen but History holds 20 of them plus its header, newest first. Place
        // 21 is at the top and Place 2 at the bottom, so Places 0 and 1 have been dropped.
        assertEquals(21, rows.size() - h);
        assertEquals("Place 21; Los Angeles, CA", rows.get(h + 1));
        assertEquals("Place 2; Los Angeles, CA", rows.get(rows.size() - 1));
    }

    @Test
    public void settingsSavesTheDebugStringAndGenderAndShowsTheVersion() throws Exception {
        main = startApp().get();
        org.robolectric.android.controller.ActivityController<SettingsActivity> c =
                Robolectric.buildActivity(SettingsActivity.class, nextStartedSettings()).setup();
        SettingsActivity s = c.get();
        assertEquals("Version 2.1.103", ((TextView) s.findViewById(R.id.versionText)).getText().toString());
        Spinner gender = (Spinner) s.findViewById(R.id.genderSpinner);
        // The gender spinner starts on "robot" here.
        assertEquals("robot", gender.getSelectedItem());
        gender.setSelection(1);
        ((EditText) s.findViewById(R.id.debugSettings)).setText("s127.0.0.1:" + server.getPort() + " b4");
        // Pausing the settings screen saves the gender and the debug string and marks the debug
        // settings as changed.
        c.pause();
        assertTrue(SettingsActivity.debugSettingsChanged());
        assertEquals(1, RalmeliaSettings.sharedInstance().getGender());

        freshProcess();
        RalmeliaSettings settings = RalmeliaSettings.sharedInstance();
        assertEquals(1, settings.getGender());
        assertEquals(4, settings.getBrandID());
        assertEquals("http://127.0.0.1:" + server.getPort(), settings.getServer());
        assertEquals("2.1.103", settings.getMMVersion());
    }

    private Intent nextStartedSettings() {
        assertTrue(shadowOf(main).clickMenuItem(3));
        return nextStarted(main);
    }

    @Test
    public void aServerWithoutDotsOrSchemeIsCompleted() throws Exception {
        writeSettings(app, "sstaging b2");
        freshProcess();
        assertEquals("http://staging.example", RalmeliaSettings.sharedInstance().getServer());
        assertEquals(2, RalmeliaSettings.sharedInstance().getBrandID());
    }

    @Test
    public void interestProfileLearnsListsAndDeletes() {
        main = startApp().get();
        AffinityActivity profile = open(4, AffinityActivity.class);
        CheckBox learning = (CheckBox) profile.findViewById(R.id.learning);
        // Learning mode starts off, and only the Brands list is shown.
        assertFalse(learning.isChecked());
        assertEquals("[[Brands], Bluebird Coffee, Sunset Grocers]", rows((ListView) profile.findViewById(R.id.listView)).toString());
        learning.setChecked(true);
        // Turning learning on posts learning_mode to the server.
        runUntil(() -> requested("POST /api/v3.3/user/affinity/learning_mode"), 5000);

        // A Restaurants search made while learning is on adds Restaurants as a learned interest.
        for (com.ralmelia.android.client.data.CategoryLabel label : m().getCategories())
            if (label.getName().equals("Restaurants")) m().doSearch(label);
        runUntil(() -> !m().isSearching(), 10000);
        AffinityActivity again = open(4, AffinityActivity.class);
        ListView list = (ListView) again.findViewById(R.id.listView);
        assertTrue(((CheckBox) again.findViewById(R.id.learning)).isChecked());
        assertEquals("[[Brands], Bluebird Coffee, Sunset Grocers, [Learned Interests], Restaurants]", rows(list).toString());

        // Row 4 is Restaurants, after the Brands header, two brands and the Learned Interests
        // header.
        View row = list.getChildAt(4);
        assertTrue(row.performLongClick());
        // Context item 1 deletes the long-pressed interest. The row goes away and a DELETE for
        // NCI,265 is sent.
        again.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("[[Brands], Bluebird Coffee, Sunset Grocers]", rows(list).toString());
        runUntil(() -> requested("DELETE /api/v3.3/user/affinity/NCI,265"), 5000);

        ((CheckBox) again.findViewById(R.id.learning)).setChecked(false);
        // Turning learning off sends a DELETE for learning_mode. The next profile screen shows it
        // off, with only the three Brands rows.
        runUntil(() -> requested("DELETE /api/v3.3/user/affinity/learning_mode"), 5000);
        AffinityActivity last = open(4, AffinityActivity.class);
        assertFalse(((CheckBox) last.findViewById(R.id.learning)).isChecked());
        assertEquals(3, rows((ListView) last.findViewById(R.id.listView)).size());
    }

    @Test
    public void aProfileScreenClosedBeforeItsProfileFailsShowsNoError() {
        main = startApp().get();
        server.stop();
        java.util.concurrent.CountDownLatch busy = holdTheConnection();
        assertTrue(shadowOf(main).clickMenuItem(4));
        // The screen is destroyed while its profile request is still held. When the request then
        // fails, no error dialog may appear.
        Robolectric.buildActivity(AffinityActivity.class, nextStarted(main)).setup().pause().stop().destroy();
        busy.countDown();
        runFor(1000);
        assertNull(shownDialog());
    }

    @Test
    public void placePageLoadsWithTheAppsParametersAndLinksLeaveTheApp() {
        main = startApp().get();
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        Intent intent = nextStarted(main);
        org.robolectric.android.controller.ActivityController<POIBrowser> c = Robolectric.buildActivity(POIBrowser.class, intent).setup();
        POIBrowser browser = c.get();
        WebView web = (WebView) browser.findViewById(R.id.poiWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is the place's API path, followed by the user's guid, platform 2 and the
        // GPS data.
        assertTrue(url, url.startsWith(server.getBaseURL() + "/api/v3.3/poi/113/?user_guid="
                + com.ralmelia.android.client.geodelicbuild.AccountInformation.getInstance().getUniqueID() + "&platform_id=2&gpsdata="));
        // The brand, the URL-encoded debug string and the experience id are added as well.
        assertTrue(url, url.contains("&brand_id=1&debug=s127.0.0.1%3A" + server.getPort() + "&experience_id=1"));

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: link is handed to another app as an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "tel:3105551113");
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
        // An outside web link leaves the app with the same URL as its data.
        client.shouldOverrideUrlLoading(web, "http://maps.google.com/maps?q=34.0186,-118.4921");
        assertEquals("http://maps.google.com/maps?q=34.0186,-118.4921", shadowOf(browser).getNextStartedActivity().getDataString());
        // A link back to the app's server loads inside the web view instead.
        client.shouldOverrideUrlLoading(web, server.getBaseURL() + "/api/v3.3/poi/114/");
        assertEquals(server.getBaseURL() + "/api/v3.3/poi/114/", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).setCanGoBack(true);
        // Back goes back in the web history when it can, and the key is consumed.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(browser).clickMenuItem(2)); // Reload
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(shadowOf(browser).clickMenuItem(1)); // Forward
        assertTrue(shadowOf(browser).clickMenuItem(3)); // Stop

        // After recreation JavaScript is still on, and the web view client is again the class
        // nested in POIBrowser.
        WebView restored = (WebView) c.recreate().get().findViewById(R.id.poiWebView);
        assertTrue(restored.getSettings().getJavaScriptEnabled());
        assertEquals(POIBrowser.class, shadowOf(restored).getWebViewClient().getClass().getEnclosingClass());
    }
}
