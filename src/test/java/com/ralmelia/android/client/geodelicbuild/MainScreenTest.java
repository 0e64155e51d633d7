/*
 * Drives the main activity through AppTestBase's startApp, taps, fake locations and the test
 * server, and checks that dialogs, the result list, the map, the carousel and the FYI strip all
 * follow the shared model. Helpers wrap common steps: tapTab turns a tab index into a tap position
 * on the tab bar, waitForSearch waits for the model to stop searching, and fyi reads private
 * fields of the FYI view's display by reflection. Time moves only when a test calls runFor or
 * idleFor on the main looper, which lets location timeouts, the ad countdown and FYI rotation fire
 * in a known order.
 */
package com.ralmelia.android.client.geodelicbuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.microsoft.advertising.mobile.AdView;
import com.ralmelia.android.client.AppTestBase;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.data.SearchBarState;
import com.ralmelia.android.client.data.SearchFilter;
import com.ralmelia.android.client.geodelicbuild.activity.SettingsActivity;
import com.ralmelia.android.client.views.CarouselView;
import com.ralmelia.android.client.views.FYIView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {
    /**
     * The activity under test, set by start() or by tests that build it themselves to control the
     * location.
     */
    private RalmeliaActivity a;
    private final RalmeliaModel m() { return RalmeliaModel.sharedInstance(); }

    private ListView list() { return (ListView) a.findViewById(R.id.listView); }
    /**
     * Reads from the adapter rather than the child views, so rows that are scrolled out of view
     * can be read too.
     */
    private PointOfInterest row(int i) { return (PointOfInterest) list().getAdapter().getItem(i); }

    private void start() {
        a = startApp().get();
        // Gives work posted by startApp 300 ms of looper time before the test looks at the views.
        runFor(300);
    }

    private void tapSearchButton(int i) {
        tapSearchButton(a, i);
    }

    private void tapTab(int i) {
        // Index i taps x = 100 + 60i, so 0 gives 100 (carousel), 1 gives 160 (map) and 2 gives 220
        // (list). Any negative index taps x 300, which the tests use as the refresh control.
        tap(a.findViewById(R.id.TabView), i < 0 ? 300 : 100 + 60 * i, 20);
        runFor(200);
    }

    private void waitForSearch() {
        // Waits up to ten seconds for the model's searching flag to clear. The extra 200 ms lets
        // the views pick up the new results after the flag drops.
        runUntil(() -> !m().isSearching(), 10000);
        runFor(200);
    }

    private String fyiTitle() throws Exception {
        return fyi("fTitle");
    }

    private String fyi(String field) throws Exception {
        // The display's fields are private, so they are read by name through reflection. A renamed
        // field fails with NoSuchFieldException, not an assertion.
        FYIView.Display d = ((FYIView) a.findViewById(R.id.FYIView)).getFYIDisplay();
        java.lang.reflect.Field f = FYIView.Display.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(d);
    }

    @Test
    public void startShowsObtainingThenSearchingThenResults() {
        // Built without startApp, so no fix exists yet and the first dialog must be the location
        // wait.
        a = Robolectric.buildActivity(RalmeliaActivity.class).setup().get();
        runFor(200);
        assertEquals("Obtaining your location...", dialogTitle());
        assertNotNull(((android.app.AlertDialog) shownDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Set Location", ((android.app.AlertDialog) shownDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        giveLocation(app, LAT, LNG);
        waitForSearch();
        // The searching dialog was shown at some point, as the last dialog in the shown list, but
        // nothing is showing once the results arrive.
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        assertEquals("Searching...", String.valueOf(shadowOf(shown.get(shown.size() - 1)).getTitle()));
        assertNull(shownDialog());
        assertEquals("Coastal Savings Bank", row(0).getName());
    }

    @Test
    public void noFixShowsFailedToConnectAndReportsTheLocationLog() {
        a = Robolectric.buildActivity(RalmeliaActivity.class).setup().get();
        // After 21 seconds the app is still waiting. After 42 it has given up, so the location
        // timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("Obtaining your location...", dialogTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        runFor(200);
        assertEquals("Failed to Connect", dialogTitle());
        // Giving up also posts a location error report to the server.
        assertTrue(runUntil(() -> !server.getReports().isEmpty(), 5000));
        assertTrue(server.getReports().get(0).startsWith("Location Error Report"));
        // The positive button of the failure dialog opens the goto-location screen.
        clickDialogButton("Set Location");
        assertEquals(".activity.GotoLocationActivity", startedClass(a));
    }

    @Test
    public void aLocationUpdateMovesTheMapMarkAndAvatar() throws Exception {
        start();
        // Six seconds of looper time pass before the new fix is given, as in the other test here
        // that moves the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        giveLocation(app, 34.0100, -118.4950);
        runFor(200);
        MapView map = (MapView) a.findViewById(R.id.mapView);
        // The map display object and its latitude are private, so both are read by reflection. The
        // latitude must equal the new fix exactly.
        java.lang.reflect.Field display = RalmeliaActivity.class.getDeclaredField("fMapDisplay");
        display.setAccessible(true);
        java.lang.reflect.Field lat = display.get(a).getClass().getDeclaredField("fLatitude");
        lat.setAccessible(true);
        assertEquals(34.0100, lat.getDouble(display.get(a)), 1e-9);
    }

    @Test
    public void mapListAndCarouselStayInStep() throws Exception {
        start();
        tapTab(1);
        MapView map = (MapView) a.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The first row's marker carries the callout, which covers a box from 22 px left to 124 px
        // right and from 39 px above to 5 px below that marker.
        Point first = map.getProjection().toPixels(geo(row(0)), null);
        int pick = -1;
        // Walks from the last row toward row 1 and picks the first marker that is on the map,
        // right of x 50 and outside that callout box. For example, with the first marker at (100,
        // 200), a marker at (150, 190) is skipped and one at (250, 190) is picked.
        for (int i = list().getAdapter().getCount() - 1; i > 0 && pick < 0; i--) {
            Point p = map.getProjection().toPixels(geo(row(i)), null);
            boolean inCallout = p.x >= first.x - 22 && p.x <= first.x + 124 && p.y >= first.y - 39 && p.y <= first.y + 5;
            if (!inCallout && p.x > 50 && p.x < map.getWidth() && p.y > 0 && p.y < map.getHeight()) pick = i;
        }
        assertTrue(pick > 0);
        Point p = map.getProjection().toPixels(geo(row(pick)), null);
        // Tapping the chosen marker must select the same row in the list and the model, show its
        // title in the FYI strip and move the carousel off its first page.
        tap(map, p.x, p.y);
        runFor(100);
        assertEquals(pick, list().getSelectedItemPosition());
        assertEquals(pick, m().getCurrentSelected());
        assertEquals(row(pick).getName(), fyiTitle());
        CarouselView carousel = (CarouselView) a.findViewById(R.id.carouselView);
        assertNotEquals(0, carousel.frontPage());

        tapTab(0);
        // A 100 px swipe from right to left over the carousel.
        touch(carousel, MotionEvent.ACTION_DOWN, 250, 120);
        touch(carousel, MotionEvent.ACTION_MOVE, 150, 120);
        touch(carousel, MotionEvent.ACTION_UP, 150, 120);
        // 1.5 seconds lets the carousel settle on its new page before the selection is read.
        runFor(1500);
        int selected = list().getSelectedItemPosition();
        assertNotEquals(pick, selected);
        assertEquals(selected, m().getCurrentSelected());
        assertEquals(row(selected).getName(), fyiTitle());
    }

    private static GeoPoint geo(PointOfInterest p) {
        // GeoPoint takes integer microdegrees, for example 34.0100 becomes 34010000. The int cast
        // drops any fraction beyond six decimals.
        return new GeoPoint((int) (p.getLocation().getLatitude() * 1E6), (int) (p.getLocation().getLongitude() * 1E6));
    }

    @Test
    public void tabBarSwitchesViewsAndRefreshGoesBackToTheFirstPlace() throws Exception {
        start();
        tapTab(2);
        assertEquals(View.VISIBLE, list().getVisibility());
        // The list tab hides the carousel frame.
        assertEquals(View.GONE, a.findViewById(R.id.carouselFrame).getVisibility());
        list().setSelection(4);
        // The listener is called directly with position 4, so the test does not depend on
        // setSelection notifying it.
        list().getOnItemSelectedListener().onItemSelected(list(), null, 4, 4);
        assertEquals(row(4).getName(), fyiTitle());
        assertEquals(4, m().getCurrentSelected());
        // Refresh sends the selection back to the first row, in the model and in the FYI title.
        tapTab(-1);
        assertEquals(0, m().getCurrentSelected());
        assertEquals(row(0).getName(), fyiTitle());
        tapTab(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapView).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void searchBarButtonsSearchAndOpenTheExperiences() {
        start();
        tapSearchButton(4); // Coffee Shops: View All, Experiences, Restaurants, Fast Food, Coffee
        waitForSearch();
        assertEquals("Coffee Shops", m().getSearchLabel());
        // The Coffee Shops button searches by label id 292 of type NCI with a count of 20.
        assertTrue(requested("GET /api/v3.3/poi/search?count=20&label_id=292&label_type=NCI"));
        assertEquals("Bluebird Coffee", row(0).getName());
        assertEquals(3, list().getAdapter().getCount());

        tapSearchButton(0);
        waitForSearch();
        assertEquals("Your Surroundings", m().getSearchLabel());
        // View All brings back the full page of 20 results.
        assertEquals(20, list().getAdapter().getCount());

        tapSearchButton(1);
        // The Experiences button opens the experience chooser instead of searching.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ExperienceContainer).getVisibility());

        // A text search started straight on the model turns on the custom-search state, which adds
        // a Search button to the bar.
        m().doSearch(SearchFilter.initWithSearchString("books"), new SearchBarState(1, false, "books"));
        waitForSearch();
        assertTrue(m().getCustomSearchActive());
        // Cleared so that the assertion below sees only the request made by the Search button.
        server.getRequests().clear();
        tapSearchButton(1); // the Search button comes before Experiences while a text search is on
        waitForSearch();
        // The Search button repeats the text query rather than a category search.
        assertTrue(requested("GET /api/v3.3/poi/search?count=20&q=books"));
        assertEquals("Seaside Books", row(0).getName());
    }

    @Test
    public void openingAPlaceOpensItsPage() throws Exception {
        start();
        shadowOf(list()).performItemClick(0);
        Intent page = nextStarted(a);
        // An item click opens the place page with the place's API path in the poiurl extra.
        assertEquals(".activity.POIBrowser", page.getComponent().getShortClassName());
        assertEquals("/api/v3.3/poi/113/", page.getStringExtra("poiurl"));

        CarouselView carousel = (CarouselView) a.findViewById(R.id.carouselView);
        // A tap in the middle of the carousel opens the front row's page. The wait lets the
        // carousel handle the tap.
        tap(carousel, 160, 120);
        runFor(600);
        assertEquals(row(0).getUrl(), nextStarted(a).getStringExtra("poiurl"));

        tapTab(1);
        MapView map = (MapView) a.findViewById(R.id.mapView);
        Point p = map.getProjection().toPixels(geo(row(0)), null);
        // A tap 50 px right of and 10 px above the first marker lands on its callout, which opens
        // the same page.
        tap(map, p.x + 50, p.y - 10);
        assertEquals(row(0).getUrl(), nextStarted(a).getStringExtra("poiurl"));

        // Waits up to 15 seconds for the strip to show a card whose URL starts with /fyi/.
        // Reflection errors count as not yet.
        runUntil(() -> {
            try { return fyi("fURL") != null && fyi("fURL").startsWith("/fyi/"); }
            catch (Exception e) { return false; }
        }, 15000);
        String card = fyi("fURL");
        // A tap on the strip opens the card's own URL as a page.
        tap(a.findViewById(R.id.FYIView), 100, 20);
        assertEquals(card, nextStarted(a).getStringExtra("poiurl"));
    }

    @Test
    public void theFyiStripRotatesTheQueuedCardsWithTheGlobalOnes() throws Exception {
        start();
        assertTrue(requested("GET /api/v3.3/info"));
        java.util.Set<String> seen = new java.util.HashSet<String>();
        // Samples the strip's title on every check and keeps all titles seen, because the strip
        // rotates and any single reading shows only one card.
        runUntil(() -> {
            try { seen.add(fyiTitle()); } catch (Exception e) { }
            // At least one title from each pair must appear, so cards from both sources have to
            // take turns in the strip.
            return (seen.contains("Beach Weather") || seen.contains("Traffic"))
                    && (seen.contains("Farmers Market") || seen.contains("Pier Concerts"));
        }, 15000);
        assertTrue(seen.toString(), (seen.contains("Beach Weather") || seen.contains("Traffic"))
                && (seen.contains("Farmers Market") || seen.contains("Pier Concerts")));
    }

    private ListView experienceList() {
        return (ListView) a.findViewById(R.id.experienceListView);
    }

    private String experienceRow(int i) {
        ListAdapter adapter = experienceList().getAdapter();
        Object item = adapter.getItem(i);
        // Header rows are not Experience objects and are written as "[text]" so they can be told
        // apart from experience names.
        return item instanceof Experience ? ((Experience) item).getName() : "[" + item + "]";
    }

    @Test
    public void choosingAnExperienceSwitchesToItsCategoriesAndDefaultGoesBack() {
        start();
        assertEquals("[Currently Active]", experienceRow(0));
        assertEquals("Ralmelia", experienceRow(1));
        assertEquals("[Available at Your Location]", experienceRow(2));
        assertEquals("Pier Days", experienceRow(3));
        assertEquals("[Available at Other Locations]", experienceRow(4));
        assertEquals("Hollywood Nights", experienceRow(5));
        // The "Available at Other Locations" header cannot be chosen.
        assertFalse(experienceList().getAdapter().isEnabled(4));

        shadowOf(experienceList()).performItemClick(3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.SplashContainer).getVisibility());
        String text = ((TextView) a.findViewById(R.id.expswitchtext)).getText().toString();
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) a.findViewById(R.id.SplashContainer1)).getDrawable();
        // The switch screen shows either a splash bitmap with empty text, or the text message when
        // no splash image has loaded. Either way passes.
        boolean splash = image != null && ((android.graphics.drawable.BitmapDrawable) image).getBitmap() != null;
        assertTrue(text, splash ? text.isEmpty() : text.equals("Switching to Pier Days experience"));
        // Waits up to ten seconds for the switch to finish. The switch calls mobile_init, loads
        // the experience's four categories and a map URL, and runs a new search.
        runUntil(() -> !m().switchingExperience(), 10000);
        runFor(200);
        assertTrue(requested("GET /api/v3.3/mobile_init"));
        assertEquals("Pier Days", m().getExperienceName());
        assertEquals(4, m().getCategories().size());
        assertEquals(View.GONE, a.findViewById(R.id.SplashContainer).getVisibility());
        assertEquals(server.getBaseURL() + "/images/map/21.png", m().getMapURL());
        assertEquals("Bluebird Coffee", row(0).getName());

        // While an experience is active the first header changes, and row 1 is the default
        // experience, which clears the current one.
        assertEquals("[Default Experience]", experienceRow(0));
        shadowOf(experienceList()).performItemClick(1);
        runUntil(() -> !m().switchingExperience() && !m().isSearching(), 10000);
        runFor(200);
        assertNull(m().getCurExperience());
        assertEquals("Coastal Savings Bank", row(0).getName());
    }

    @Test
    public void aRemoteExperienceWithNothingThereShowsNoResults() {
        start();
        // Row 5 is the experience at another location. Choosing it moves the model to that place,
        // where the server has no results.
        shadowOf(experienceList()).performItemClick(5);
        runUntil(() -> "No results at your location".equals(dialogTitle()), 10000);
        assertEquals("Hollywood Nights", m().getExperienceName());
        assertEquals(34.1016, m().locationManager().getLatitude(), 1e-9);
        // The dialog's New Experience button reopens the experience chooser.
        clickDialogButton("New Experience");
        assertEquals(View.VISIBLE, a.findViewById(R.id.ExperienceContainer).getVisibility());
    }

    @Test
    public void aLocalAutoSwitchExperienceIsSwitchedToOnArrivalAndNotAgainAfterLeavingIt() {
        // Starting at these coordinates is inside an auto-switch area, so the app switches without
        // being asked.
        a = startApp(app, 33.9850, -118.4725).get();
        runUntil(() -> !m().switchingExperience() && !m().isSearching(), 10000);
        assertEquals("Venice Boardwalk", m().getExperienceName());

        assertEquals("Ralmelia", experienceRow(1));
        shadowOf(experienceList()).performItemClick(1);
        runUntil(() -> !m().switchingExperience() && !m().isSearching(), 10000);
        // After going back to the default, 500 ms more pass to show that the app does not switch
        // back while the device is still in the area.
        runFor(500);
        assertNull(m().getCurExperience());
        // The default experience has 18 categories, against four for the experience above.
        assertEquals(18, m().getCategories().size());
    }

    @Test
    public void leavingTheAreaOfTheExperienceGoesBackToTheDefault() {
        a = startApp(app, 33.9850, -118.4725).get();
        runUntil(() -> !m().switchingExperience() && !m().isSearching(), 10000);
        assertEquals("Venice Boardwalk", m().getExperienceName());
        // Six seconds pass before the new fix, as in the map test above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        giveLocation(app, LAT, LNG);
        // The search after the move is what brings the model back to the default experience.
        tapSearchButton(0);
        runUntil(() -> m().getCurExperience() == null && !m().switchingExperience() && !m().isSearching(), 10000);
        assertNull(m().getCurExperience());
        assertEquals(18, m().getCategories().size());
    }

    @Test
    public void aFailedSwitchSaysSoAndKeepsTheExperience() {
        start();
        // With the server down, the switch fails. The app reports it and keeps the default
        // experience and its categories.
        server.stop();
        shadowOf(experienceList()).performItemClick(3);
        runUntil(() -> "Unable to switch experiences".equals(dialogTitle()), 10000);
        assertNull(m().getCurExperience());
        assertEquals(18, m().getCategories().size());
    }

    @Test
    public void aFailedSearchSaysSoAndCancelRestoresTheResults() {
        start();
        // The latch is counted down only after Cancel, so the search is still open when it is
        // cancelled.
        java.util.concurrent.CountDownLatch busy = holdTheConnection();
        tapSearchButton(4);
        assertEquals("Searching...", dialogTitle());
        clickDialogButton("Cancel");
        busy.countDown();
        runFor(1000);
        // Cancelling restores the earlier label and all 20 earlier rows.
        assertEquals("Your Surroundings", m().getSearchLabel());
        assertEquals(20, list().getAdapter().getCount());
        assertFalse(m().isSearching());

        server.stop();
        // With the server stopped, the failed search shows a dialog and leaves the earlier label
        // and first row in place.
        tapSearchButton(4);
        runUntil(() -> "Unable to complete search".equals(dialogTitle()), 10000);
        assertEquals("Your Surroundings", m().getSearchLabel());
        assertEquals("Coastal Savings Bank", row(0).getName());
    }

    @Test
    public void theMenuAndKeysOpenTheOtherScreens() {
        start();
        // Menu item ids and the screens they open, paired by position. Item 5 opens the place page
        // and item 4 the profile screen, which is why they come out of order.
        int[] items = { 1, 2, 3, 5, 4 };
        String[] screens = { ".activity.SearchActivity", ".activity.GotoLocationActivity", ".activity.SettingsActivity",
                ".activity.POIBrowser", ".activity.AffinityActivity" };
        Intent settingsIntent = null;
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(a).clickMenuItem(items[i]));
            Intent next = nextStarted(a);
            assertEquals(screens[i], next.getComponent().getShortClassName());
            // The settings intent is kept so that a result can be sent back for it further down.
            if (items[i] == 3) settingsIntent = next;
        }
        a.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertEquals(".activity.SearchActivity", startedClass(a));

        tapTab(2);
        // With the list showing, Back is consumed and returns to the carousel instead of leaving
        // the activity.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.carouselFrame).getVisibility());
        tapSearchButton(1);
        // With the experience chooser open, Back closes it.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        runFor(500);
        assertEquals(View.GONE, a.findViewById(R.id.ExperienceContainer).getVisibility());

        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        ((TextView) settings.get().findViewById(R.id.debugSettings)).setText("s127.0.0.1:1 b4");
        settings.pause();
        // Even a cancelled result from settings makes the main screen announce that the debug
        // settings changed.
        shadowOf(a).receiveResult(settingsIntent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Debug Settings Changed", dialogTitle());
    }

    @Test
    public void aCategorySearchShowsAnAdUntilTheCountdownEnds() {
        start();
        tapSearchButton(4);
        waitForSearch();
        ViewGroup layer = (ViewGroup) a.findViewById(R.id.MSCAdlayout1);
        // The ad view is the first child of the ad layout.
        AdView ad = (AdView) layer.getChildAt(0);
        runFor(300);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(m().MSCADCountdown > 0);
        // Eleven seconds of looper time bring the countdown to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, m().MSCADCountdown);
    }

    @Test
    public void theLastResultsComeBackAtTheNextStart() throws Exception {
        start();
        List<PointOfInterest> before = m().getPOIs();
        // After a restart no GPS fix is set, yet the previous results come back with the same size
        // and order.
        freshProcess();
        assertFalse(m().locationManager().isGPSSet());
        assertEquals(before.size(), m().getPOIs().size());
        assertEquals(before.get(0).getName(), m().getPOIs().get(0).getName());
    }
}
