/*
 * Runs the app's main map screen. On each resume it looks up its views and wires callbacks into a
 * carousel, a map overlay, a POI list and a category search bar. It also registers with the shared
 * RalmeliaModel singleton, so model events drive overlays and refreshes. The carousel and map read
 * POIs through getPOIAtIndex, while the list adapter takes the model's list directly. A selection
 * in any of the three moves the other two, and the FYI panel, to the same index. onPause tears
 * down the map overlay, list adapter, redraw timer and model callback that onResume created, so
 * the two methods must stay paired.
 */
package com.ralmelia.android.client.fillin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.adapter.ExperienceDividedListAdapter;
import com.ralmelia.android.client.adapter.ExperienceListAdapter;
import com.ralmelia.android.client.adapter.POIListAdapter;
import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.data.SearchBarState;
import com.ralmelia.android.client.drawable.HeaderGradient;
import com.ralmelia.android.client.fillin.activity.AffinityActivity;
import com.ralmelia.android.client.fillin.activity.GotoLocationActivity;
import com.ralmelia.android.client.fillin.activity.POIBrowser;
import com.ralmelia.android.client.fillin.activity.SearchActivity;
import com.ralmelia.android.client.fillin.activity.SettingsActivity;
import com.ralmelia.android.client.fillin.activity.ShareActivity;
import com.ralmelia.android.client.utils.UIThread;
import com.ralmelia.android.client.utils.UITimer;
import com.ralmelia.android.client.views.AvatarView;
import com.ralmelia.android.client.views.CarouselView;
import com.ralmelia.android.client.views.FYIView;
import com.ralmelia.android.client.views.MapDisplay;
import com.ralmelia.android.client.views.SearchBar;
import com.ralmelia.android.client.views.TabBar;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.List;

/**
 * Extends MapActivity so the layout can hold a MapView; that base class is why isRouteDisplayed
 * has to be overridden.
 */
public class RalmeliaActivity extends MapActivity {

    /**
     * Option menu item ids, offset from Menu.FIRST. onOptionsItemSelected switches on them. The
     * order the items appear in follows the add calls, not these values.
     */
    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_GOTO = Menu.FIRST + 1;
    private static final int MENU_OPTIONS = Menu.FIRST + 2;
    private static final int MENU_AFFINITY = Menu.FIRST + 3;
    private static final int MENU_INFO = Menu.FIRST + 4;

    /**
     * Selected tab: 0 carousel, 1 map, 2 list. It is static, so the choice outlives this activity
     * instance and is reapplied on every onResume. Only setCurrentTabBar changes it.
     */
    private static int gSearchBar = 0;

    /**
     * Created in onResume, then finished and nulled in onPause. doUpdateSearchResults checks it
     * for null before pushing new POIs.
     */
    private POIListAdapter fListAdapter;

    private FrameLayout fCarouselFrame;

    private CarouselView fCarousel;

    private ListView fList;

    private ListView fExperienceList;

    /**
     * Per-group adapters that fillInExperienceList rebuilds on every call and joins into
     * fExperienceDividedListAdapter. The default one is created only when a current experience
     * exists.
     */
    private ExperienceListAdapter fCurrentExperienceListAdapter;
    private ExperienceListAdapter fDefaultExperienceListAdapter;
    private ExperienceListAdapter fOtherLocationExperienceListAdapter;
    private ExperienceListAdapter fYourLocationExperienceListAdapter;

    private ExperienceDividedListAdapter fExperienceDividedListAdapter;
    /**
     * Wraps fMap. It is null between onPause and the next onResume, which is why callers test it
     * before use.
     */
    private MapDisplay fMapDisplay;
    private MapView fMap;
    private AvatarView fAvatar;
    private TabBar fTabBar;
    private FYIView fFYIView;

    private TextView headerTitle;

    private TextView headerSubTitle;

    private ImageButton refreshButton;

    /**
     * Owns the search button's icon and filtered flag; updateSearchStatus keeps them in step with
     * the model.
     */
    private SearchActivityListener searchListener;

    private ImageButton searchButton;
    private SearchBar fSearchBar;
    /**
     * Holds the single progress or failure dialog being tracked, and hideProgressDialog dismisses
     * it. Each show method that fills this field calls hideProgressDialog first, so an older
     * tracked dialog is dismissed rather than orphaned.
     */
    private AlertDialog fProgressDialog;
    /**
     * Kept apart from fProgressDialog so the category-update spinner can be shown and hidden
     * independently of the search and startup dialogs.
     */
    private ProgressDialog fCategoryUpdatingDialog;
    WebView fWebView;
    private View fpromotContainer;
    private Button promotCloseButton;
    private ImageView promotButton;

    private Button closeButton;

    private View fExperienceListContainer;

    /**
     * Handle for the repeating redraw started in onResume. onPause cancels it, so onResume must
     * have set it before any pause.
     */
    private UITimer.Task fDisplayTimer;

    /**
     * Opens the analytics session using the key from the shared settings; onStop ends it.
     */
    @Override public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
    }
        
    @Override
    public void onStop()
    {
        // The finally block makes sure super.onStop still runs if ending the analytics session
        // throws.
        try {
            FlurryAgent.onEndSession(this);
        } finally {
            super.onStop();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only inflates the layout. Every view lookup and listener hookup happens in onResume, so
        // all of it is redone after each pause.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared model outlives this activity. Location updates are switched on here and off
        // again in onPause.
        RalmeliaModel m = RalmeliaModel.sharedInstance();
                
        m.locationManager().setRunningState(true);

        View view = getWindow().findViewById(R.id.header_view);
        // Gives the header its gradient background drawable.
        HeaderGradient grad = new HeaderGradient();
        view.setBackgroundDrawable(grad);

        fCarousel = (CarouselView) getWindow().findViewById(R.id.carouselView);
        fMap = (MapView) getWindow().findViewById(R.id.mapView);
        fList = (ListView) getWindow().findViewById(R.id.listView);
        fAvatar = (AvatarView) getWindow().findViewById(R.id.avatarView);
        fCarouselFrame = (FrameLayout) getWindow().findViewById(R.id.carouselFrame);
        fTabBar = (TabBar) getWindow().findViewById(R.id.TabView);
        fFYIView = (FYIView) getWindow().findViewById(R.id.FYIView);
        headerTitle = (TextView) getWindow().findViewById(R.id.header_title);
        headerSubTitle = (TextView) getWindow().findViewById(R.id.header_sub_title);
        refreshButton = (ImageButton) getWindow().findViewById(R.id.refresh_button);
        searchButton = (ImageButton) getWindow().findViewById(R.id.search_button);
        fSearchBar = (SearchBar) getWindow().findViewById(R.id.SearchBar);

        // A new MapDisplay is built on every resume because onPause removes and drops the previous
        // one. It starts from the model's stored selection.
        fMapDisplay = new MapDisplay(fMap);
        fMapDisplay.setSelect(m.getCurrentSelected());
        fMapDisplay.onResume();

        // Clears any splash left over from an experience switch; the overlay choice further down
        // may show it again.
        hideSplashView();
        
        fFYIView.setDisplay(m.getCurrentFYIDisplay());
        fCarousel.onResume();
        fCarousel.centerAndRefresh();
                        
        fFYIView.onResume();
        fList = (ListView)getWindow().findViewById(R.id.listView);
        fExperienceList = (ListView)getWindow().findViewById(R.id.experienceListView);
        fExperienceListContainer = getWindow().findViewById(R.id.ExperienceContainer);
        // The experience chooser starts hidden. Only the Experiences search-bar button and the
        // no-results dialog slide it in.
        fExperienceListContainer.setVisibility(View.GONE);

        refreshButton.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    refreshToFirstPOI();
                }
            }
            );

        // The listener sets the button's initial icon in its constructor. updateSearchStatus later
        // in this method corrects it to match the model.
        searchListener = new SearchActivityListener(searchButton);
        searchButton.setOnClickListener(searchListener);

        // The chooser's close button slides the container away; the container is hidden only when
        // the animation ends.
        closeButton = (Button)findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener () {

                public void onClick(View v) {
                    setLayoutAnim_slideuptotop(fExperienceListContainer);
                }
            });

        // The promotion banner starts hidden; the Back key and its close button also hide it.
        fpromotContainer = getWindow().findViewById(R.id.PromotContainer);
        fpromotContainer.setVisibility(View.GONE);

        Bitmap bmap;
        // Two specific device model names get the larger banner image, and every other model gets
        // the smaller one. The same choice is repeated in setLayoutAnim_slidedownfromtop.
        if(Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One"))
            {
                bmap = ImageQueue.sharedQueue().imageFromURL("http://app.vendor.example/openpublishing/promotions/android/480x800/listbanner01-450x105.png");        
            }
        else
            {
                bmap = ImageQueue.sharedQueue().imageFromURL("http://app.vendor.example/openpublishing/promotions/android/320x480/listbanner01-306x70.png");
            }
        
        ImageView promotImage = (ImageView)getWindow().findViewById(R.id.promot);
        promotImage.setImageBitmap(bmap);

        // Caps the large banner at 105 pixels high. adjustViewBounds keeps its aspect ratio when
        // it is scaled down.
        if(Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One"))
            {
                promotImage.setAdjustViewBounds(true);
                promotImage.setMaxHeight(105);
            }

        // The banner opens the in-app browser. clearSaveState is called before the launch, as at
        // every browser launch in this activity.
        promotButton = (ImageView) findViewById(R.id.promot);
        promotButton.setOnClickListener(new View.OnClickListener () {
                public void onClick(View v) {

                    Intent intent = new Intent(RalmeliaActivity.this, POIBrowser.class);
                    intent.putExtra("poiurl", "http://app.vendor.example/openpublishing");
                    intent.putExtra("poiname", "Create Experience");
                    POIBrowser.clearSaveState();
                    startActivity(intent);
              
                }
            });
            
        promotCloseButton = (Button)findViewById(R.id.promotClose);
        promotCloseButton.setOnClickListener(new View.OnClickListener () {
                public void onClick(View v) {

                    fpromotContainer.setVisibility(View.GONE);
                }
            });

        // Callbacks are attached only after every view has been found. The map delegate has to go
        // on the MapDisplay that was just rebuilt above.
        fCarousel.setDataSource(new CarouselDataSource());
        fFYIView.setCallback(new FYIViewCallback());
        fSearchBar.setCallback(new SearchBarCallback());
        fTabBar.setCallback(new TabBarCallback());
        fMapDisplay.setDelegate(new MapViewDelegate());

        {
            LocManager lm = m.locationManager();

            // A stored previous latitude of exactly 0.0 is treated as unset and is seeded from the
            // current fix. The map then centres on the previous location, not the live one, until
            // new search results arrive.
            if (lm.getPreviousLat() == 0.0)
                lm.setPreviousLocation(lm.getLatitude(),lm.getLongitude(),lm.getAccuracy());

            fMapDisplay.setCurrentLocation(lm.getPreviousLat(),lm.getPreviousLong(),lm.getPreviousAcc());
            fMapDisplay.centerMapAtLocation();
            updateSearchStatus();
        }

        // Restores the tab chosen before the pause: both the visible view and the tab bar's
        // highlight.
        setTabBarVisible(gSearchBar);
        fTabBar.setSelect(gSearchBar);

        // From here on, model events reach this activity; onPause clears the callback again.
        m.setCallback(new ModelCallback());
        updateSearchBarSelection();
        headerSubTitle.setText(m.getCurrentLocation());
        headerSubTitle.invalidate();

        // Drops the carousel's tiles and cache so it rebuilds them from the current POI list.
        fCarousel.resetTilesAndCache();

        // A fresh adapter is made on every resume because onPause finishes the old one. It is
        // filled only if the model already has POIs.
        fListAdapter = new POIListAdapter(this);
        fList.setAdapter(fListAdapter);
        fList.setOnItemClickListener(new ListClickListener());
        fList.setOnItemSelectedListener(new ListSelectListener());

        if (m.getPOIs() != null)
            fListAdapter.setData(m.getPOIs());

        updateExperienceBackgrounds();
        fillInExperienceList();

        // Picks at most one overlay. An experience switch wins. During startup, a running search
        // shows the search spinner, otherwise the location spinner. Outside startup, only a
        // running search shows anything.
        if (m.switchingExperience())
            showExperienceOverlay();
        else if (m.isStartingUp()) {
            if (m.isSearching())
                showSearchOverlay();
            else 
                showStartupOverlay();
        } else if (m.isSearching()) {
            showSearchOverlay();
        }

        // Asks the carousel to redraw every 500 ms while the activity is resumed. The handle is
        // kept so onPause can cancel it.
        fDisplayTimer = UITimer.sharedInstance().startRepeating(500, new Runnable()
            {
                public void run()
                {
                    fCarousel.requestRender();
                }
            });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // A splash shown by an experience switch is not left over the screen across a pause.
        hideSplashView();

        fCarousel.onPause();
        fFYIView.onPause();
        // Detaches the adapter before finishing and dropping it; onResume builds and attaches a
        // new one.
        fList.setAdapter(null);

        if (fListAdapter != null) {
            fListAdapter.finish();
            fListAdapter = null;
        }
        fDisplayTimer.cancel();

        // After this the map is gone until onResume, and every later use checks fMapDisplay for
        // null.
        if (fMapDisplay != null) {
            fMapDisplay.onPause();
            fMapDisplay.onRemove();
            fMapDisplay = null;
        }
                
        RalmeliaModel m = RalmeliaModel.sharedInstance();
        // Stops location updates and unhooks the model, so model events stop updating these views
        // while the activity is paused.
        m.locationManager().setRunningState(false);
        m.clearCallback();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * Shows exactly one of the carousel frame, map and list, for tab 0, 1 or 2. Any other value
     * leaves the current visibility unchanged. It does not store the tab; setCurrentTabBar does
     * that.
     */
    private void setTabBarVisible(int sel)
    {
        switch(sel) {
        case 0:
            fCarouselFrame.setVisibility(View.VISIBLE);
            fMap.setVisibility(View.GONE);
            fList.setVisibility(View.GONE);
            break;
        case 1:
            fCarouselFrame.setVisibility(View.GONE);
            fMap.setVisibility(View.VISIBLE);
            fList.setVisibility(View.GONE);
            break;
        case 2:
            fCarouselFrame.setVisibility(View.GONE);
            fMap.setVisibility(View.GONE);
            fList.setVisibility(View.VISIBLE);
            break;
        }

    }
    /**
     * Stores the tab in the static gSearchBar and shows it. It does not move the tab bar's
     * highlight, so callers that are not the tab bar itself also call fTabBar.setSelect.
     */
    private void setCurrentTabBar(int sel) 
    {
        gSearchBar = sel;
        setTabBarVisible(sel);
    }

    /**
     * Pushes the model's current experience, which may be null, to the carousel and, while it
     * exists, the map, so both draw that experience's background.
     */
    private void updateExperienceBackgrounds()
    {
        Experience e = RalmeliaModel.sharedInstance().getCurExperience();
        fCarousel.setExperience(e);
        if (fMapDisplay != null)
            fMapDisplay.setExperience(e);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && fpromotContainer.isShown())
            {
                Log.v("KEY", "********************************************KEY OUT");
                fpromotContainer.setVisibility(View.GONE);
                return true;
            }
        else
            {
                Log.v("KEY", "********************************************KEY PRESSED" + fpromotContainer.isShown());
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {

                    openSearchActivity();
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_BACK && gSearchBar != 0)
                    {
                        // Both calls are needed: setCurrentTabBar changes the view and the stored
                        // tab, and setSelect moves the tab bar's highlight.
                        setCurrentTabBar(0);
                        fTabBar.setSelect(0);
                        return true;

                    } 
                else if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        if(fExperienceListContainer.isShown() == true)
                            {
                                // The container stays visible during the slide; the animation's
                                // end listener hides it.
                                setLayoutAnim_slideuptotop(fExperienceListContainer);
                                return true;
                            }
                        else
                            {
                                FlurryAgent.onEndSession(this);
                                System.exit(0);
                                return super.onKeyDown(keyCode, event);
                            }
                    }
                else
                    return super.onKeyDown(keyCode, event);
            }
    }

    /**
     * Also hides the experience splash, so any model event that ends an overlay clears the splash
     * too. When no dialog is tracked, only the splash is affected.
     */
    private void hideProgressDialog() 
    {
        hideSplashView();

        if (fProgressDialog != null) {
            fProgressDialog.dismiss();
            fProgressDialog = null;
        }
    }

    /**
     * Two-state search button. Unfiltered, it shows the search icon and a click opens the search
     * screen. Filtered, it shows the cancel icon and a click clears the filter by searching with a
     * null category. The constructor always starts unfiltered.
     */
    public class SearchActivityListener implements View.OnClickListener {
        private ImageButton searchButton;
        private boolean filtered;

        public SearchActivityListener(ImageButton searchButton) {
            this.searchButton = searchButton;
            this.searchButton.setImageResource(R.drawable.button_search);
            filtered = false;
        }

        public boolean isFiltered() {
            return filtered;
        }

        /**
         * Marks a filter as active and swaps to the cancel icon; invalidate forces the new icon to
         * be drawn.
         */
        public void setStateCancel() {
            filtered = true;
            searchButton.setImageResource(R.drawable.button_search_cancel);
            searchButton.invalidate();
        }

        public void setStateSearch() {
            filtered = false;
            searchButton.setImageResource(R.drawable.button_search);
            searchButton.invalidate();
        }

        public void onClick(View v) {
            if (isFiltered()) {
                // The button does not change back here. It switches only when updateSearchStatus
                // next runs, for example from doUpdateSearchResults.
                RalmeliaModel.sharedInstance().doSearch(null);
            } else {
                openSearchActivity();
            }
        }
    }

    /**
     * Offers two ways out of an empty result. Set Location cancels the automatic search, marks the
     * location manager's connect sequence done and opens the go-to screen. New Experience slides
     * the experience chooser in. This dialog is not stored in fProgressDialog, so
     * hideProgressDialog does not dismiss it.
     */
    private void showNoResultsOverlay()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            
        dialog.setTitle("No results at your location");
        dialog.setMessage("Goto location near experience, or select a new experience?");
            
        dialog.setPositiveButton("Set Location", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    hideProgressDialog();
                    RalmeliaModel.sharedInstance().cancelAutoSearch();
                            
                    LocManager lm = RalmeliaModel.sharedInstance().locationManager();
                    lm.initConnectSequenceDone();
                    openGotoActivity();
                }
            });
            
        dialog.setNegativeButton("New Experience", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    fExperienceListContainer.setVisibility(View.VISIBLE);
                    setLayoutAnim_slidedownfromtop(fExperienceListContainer);
                }
            });
            
        dialog.show();
    }
        
        
    /**
     * Syncs the search button's icon and click behaviour with whether the model currently has a
     * filtered search.
     */
    protected void updateSearchStatus() {
        if (RalmeliaModel.sharedInstance().isFilteredSearch())
            searchListener.setStateCancel();
        else
            searchListener.setStateSearch();
    }

    /**
     * Replaces any tracked dialog with a spinner naming the current category's label, or a generic
     * phrase when no category state exists. Cancel dismisses it and tells the model to cancel the
     * search.
     */
    private void showSearchOverlay()
    {
        hideProgressDialog();

        RalmeliaModel m = RalmeliaModel.sharedInstance();
        SearchBarState state = m.getSearchBarState();
        String searchType = "everything at your location";

        if (state != null) { 
            searchType = state.getLabel();
        }

        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setTitle("Searching...");
        pd.setMessage("Searching for " + searchType);
        pd.setButton("Cancel",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    hideProgressDialog();
                    RalmeliaModel.sharedInstance().cancelSearch();
                }
            });
        fProgressDialog = pd;
        pd.show();
    }
    /**
     * Shows the full-screen splash for the experience being switched to, instead of a dialog. The
     * image comes from the experience's splash URL through the image queue. A text label appears
     * only when no bitmap is returned, naming the experience, or a generic one when none is
     * current. hideProgressDialog removes the splash again through hideSplashView.
     */
    private void showExperienceOverlay()
    {
        hideProgressDialog();

        RalmeliaModel m = RalmeliaModel.sharedInstance();
        
        View splashContainer = getWindow().findViewById(R.id.SplashContainer);
        splashContainer.setVisibility(View.VISIBLE);
            
        Bitmap bmap = null;
        ImageView splashImage = (ImageView)getWindow().findViewById(R.id.SplashContainer1);
        // Get image for experience
        if(m.getCurExperience() != null)
            {
                bmap = ImageQueue.sharedQueue().imageFromURL(m.getCurExperience().getSplashURL());
                splashImage.setImageBitmap(bmap);
            }
        else
            splashImage.setImageBitmap(null);

        TextView label = (TextView)getWindow().findViewById(R.id.expswitchtext);
        // Cleared first so text from an earlier switch never shows over a loaded image.
        label.setText("");
        if (bmap == null)
            {
                if(m.getCurExperience() != null)
                    label.setText("Switching to " + m.getCurExperience().getName() + " experience");
                else
                    label.setText("Switching to the Ralmelia experience");
            }
        splashImage.setVisibility(View.VISIBLE);
    }

    /**
     * Spinner shown while the first location fix is awaited; it clears the model's FYI list first.
     * Cancel stops startup, ends the analytics session and exits the process. Set Location skips
     * the automatic search and opens the go-to screen so the user can pick a place by hand.
     */
    private void showStartupOverlay()
    {
        hideProgressDialog();

        RalmeliaModel.sharedInstance().clearFYIList();

        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setTitle("Obtaining your location...");
        pd.setMessage("Obtaining your current location from GPS and WiFi. This may take a few moments.");

        pd.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    hideProgressDialog();
                    RalmeliaModel.sharedInstance().cancelStartup();
                    FlurryAgent.onEndSession(RalmeliaActivity.this);
                    System.exit(0);
                }
            });
        pd.setButton(AlertDialog.BUTTON_POSITIVE, "Set Location", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    hideProgressDialog();
                    RalmeliaModel.sharedInstance().cancelAutoSearch();
                    LocManager lm = RalmeliaModel.sharedInstance().locationManager();
                    lm.initConnectSequenceDone();
                    openGotoActivity();
                }
            });
        fProgressDialog = pd;
        pd.show();
    }

    /**
     * Stored in fProgressDialog so a later overlay or hide event dismisses it; its Cancel button
     * only closes it.
     */
    private void showSearchFailedAlert()
    {
        hideProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Unable to complete search");
        builder.setMessage("There was a problem performing a search. Please check your network settings and try again");
        builder.setNegativeButton("Cancel", null);

        fProgressDialog = builder.show();
    }

    /**
     * Same pattern as showSearchFailedAlert, for a failed experience switch.
     */
    private void showExperienceFailedAlert()
    {
        hideProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Unable to switch experiences");
        builder.setMessage("There was a problem switching experiences. Please check your network settings and try again");
        builder.setNegativeButton("Cancel", null);

        fProgressDialog = builder.show();
    }

    /**
     * Highlights the search-bar button and header title that match the model's search state.
     * Button indexes follow SearchBarCallback: 0 is View All, then the optional Search button,
     * then the optional Experiences button, then one button per category. With no state, View All
     * is selected with the default title. With a custom search active, button 1, which is Search,
     * is selected. Example: experiences on, custom search off, matching category at list index 3
     * gives offset 2, so button 5.
     */
    private void updateSearchBarSelection()
    {
        RalmeliaModel m = RalmeliaModel.sharedInstance();
        SearchBarState state = m.getSearchBarState();

        if (state == null) {
            fSearchBar.setSelect(0);
            headerTitle.setText(getResources().getString(R.string.header_title));
            
        } else if (!m.getCustomSearchActive()) {
            headerTitle.setText(state.getLabel());
            
            List<CategoryLabel> list = m.getCategories();
            int len = list.size();
            int offset = 1;

            if (m.getCustomSearchActive())
                ++offset;
            if (m.getExperiencesActive())
                ++offset;

            for (int i = 0; i < len; ++i) {
                // If no category matches, the bar's earlier selection is left as it was, but the
                // title still changes.
                if (list.get(i).getIdent() == state.getIdent()) {
                    fSearchBar.setSelect(offset + i);
                    break;
                }
            }
        } else {
            fSearchBar.setSelect(1);
            headerTitle.setText(state.getLabel());
        } 


        headerTitle.invalidate();
    }

    /**
     * A null POI list counts as zero, so the carousel and map show nothing before the first
     * search.
     */
    private int getNumberOfPOIs()
    {
        List<PointOfInterest> pois = RalmeliaModel.sharedInstance().getPOIs();
        return pois == null ? 0 : pois.size();
    }

    /**
     * Returns null for a null list or for any index outside 0 to size-1; for example, index 3 of a
     * 3-item list gives null. Callers such as the FYI update and the open-page handlers therefore
     * get null rather than an exception.
     */
    private PointOfInterest getPOIAtIndex(int i)
    {
        List<PointOfInterest> pois = RalmeliaModel.sharedInstance().getPOIs();
        return pois == null ? null 
            : i < 0 || i >= pois.size() ? null 
            : pois.get(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item uses order 0, so they are listed in the order they are added.
        menu.add(0, MENU_SEARCH, 0, "Search").setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, MENU_GOTO, 0, "Go To Location").setIcon(android.R.drawable.ic_menu_mylocation);
        menu.add(0, MENU_OPTIONS, 0, "Settings").setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, MENU_INFO, 0, "Support").setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, MENU_AFFINITY, 0, "Interest Profile").setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the five ids added in onCreateOptionsMenu; any other id returns
        // false.
        boolean result = false;
        switch(item.getItemId()) {
        case MENU_SEARCH:
            openSearchActivity();
            result = true;
            break;
        case MENU_GOTO:
            openGotoActivity();
            result = true;
            break;
        case MENU_OPTIONS:
            openSettingsActivity();
            result = true;
            break;
        case MENU_AFFINITY:
            openAffinityProfile();
            result = true;
            break;
        case MENU_INFO:
            openShareActivity();
            result = true;
            break;
        } 
        return result;
    }

    private void openAffinityProfile()
    {
        // Request code 3. The launchers below use 0 for settings, 1 for go-to and 2 for search,
        // and onActivityResult acts only on 0.
        Intent intent = new Intent(this, AffinityActivity.class);
        startActivityForResult(intent, 3);
    }

    private void openSettingsActivity()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }

    private void openGotoActivity() 
    {
        Intent intent = new Intent(this, GotoLocationActivity.class);
        startActivityForResult(intent, 1);
    }

    private void openSearchActivity()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, 2);
    }

    private void openShareActivity()
    {
        Intent intent = new Intent(this, ShareActivity.class);
        startActivityForResult(intent, 2);
    }

    private void openInfoPage()
    {
        Intent intent = new Intent(this, POIBrowser.class);

        String whichbuild = "fillin";
        if(whichbuild.equals("Sherpa"))
            {
                intent.putExtra("poiurl", "http://app.vendor.example/android/sherpa");
            }
        else if(whichbuild.equals("Ralmelia"))
            {
                intent.putExtra("poiurl", "http://app.vendor.example/android/main");
            }
        else
            {
                intent.putExtra("poiurl", "http://app.vendor.example/android/main");
            }
            
        intent.putExtra("poiname", "About Sherpa");
        POIBrowser.clearSaveState();
        startActivity(intent);
    }

    private void openPOIPage(PointOfInterest poi)
    {
        // POIs without a URL are ignored. Otherwise the browser gets the URL, the display name and
        // the POI's ident.
        if (poi.getUrl() != null) {
            Intent intent = new Intent(this, POIBrowser.class);
            intent.putExtra("poiurl", poi.getUrl());
            intent.putExtra("poiname", poi.getName());
            intent.putExtra("poi", poi.getIdent());
            POIBrowser.clearSaveState();
            startActivity(intent);
        }
    }
        
    private void openBlurbPage(String url)
    {
        // Null or empty URLs are ignored, so a click on an FYI entry with no link does nothing.
        if (url != null && url.length() > 0) {
            Intent intent = new Intent(this, POIBrowser.class);
            intent.putExtra("poiurl", url);
            intent.putExtra("poiname", "FYI");
            POIBrowser.clearSaveState();
            startActivity(intent);
        }
    }
        
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen, request code 0, is checked. If it reports changed debug
        // settings, the user is asked to shut down; confirming ends the analytics session and
        // exits the process.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && SettingsActivity.debugSettingsChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("In order for debug settings to take effect, namefillin must be shut down. Proceed?");
            builder.setPositiveButton("Shut down", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.onEndSession(RalmeliaActivity.this);
                        System.exit(0);
                    }
                });
            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Debug Settings Changed");
            builder.show();
        }
    }

    public void showConnectionFailedAlert()
    {
        hideProgressDialog();
            
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Unable to determine your location");
        builder.setPositiveButton("Set Location", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    hideProgressDialog();
                    RalmeliaModel.sharedInstance().cancelAutoSearch();

                    LocManager lm = RalmeliaModel.sharedInstance().locationManager();
                    lm.initConnectSequenceDone();
                    openGotoActivity();
                }
            });
        builder.setTitle("Failed to Connect");
        builder.show();
    }

    public void setLayoutAnim_slidedownfromtop(View listContainer) 
    {
        Bitmap bmap;

        if(Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One"))
            {
                bmap = ImageQueue.sharedQueue().imageFromURL("http://app.vendor.example/openpublishing/promotions/android/480x800/listbanner01-450x105.png");        
            }
        else
            {
                bmap = ImageQueue.sharedQueue().imageFromURL("http://app.vendor.example/openpublishing/promotions/android/320x480/listbanner01-306x70.png");
            }
        
        ImageView promotImage = (ImageView)getWindow().findViewById(R.id.promot);
        promotImage.setImageBitmap(bmap);

        // Deltas are fractions of the parent's size: X stays at 0, and Y goes from 1.0, one parent
        // height down, to 0.
        Animation animation = new TranslateAnimation(
                                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                                     Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f
                                                     );
        animation.setDuration(500);
            
        listContainer.startAnimation(animation); 
    }
    public void setLayoutAnim_slideuptotop(View listContainer) 
    {
        Animation animation = new TranslateAnimation(
                                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                                     Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f
                                                     );
        animation.setDuration(220);
            
        animation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) 
                {
                    hideExperienceList();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

        listContainer.startAnimation(animation);  
    }


    public void fillInExperienceList() 
    {
        fExperienceDividedListAdapter = new ExperienceDividedListAdapter(this);
            
        RalmeliaModel m = RalmeliaModel.sharedInstance();

        // Must run before the getters below so they return the freshly built lists.
        m.createExperienceLists();
            
        fOtherLocationExperienceListAdapter = new ExperienceListAdapter(this);
        fExperienceList.setOnItemClickListener(new ExperienceListClickListener());
        if (m.getRemoteExperiences() != null)
            fOtherLocationExperienceListAdapter.setData(m.getRemoteExperiences());

        fYourLocationExperienceListAdapter = new ExperienceListAdapter(this);
        if (m.getLocalExperiences() != null)
            fYourLocationExperienceListAdapter.setData(m.getLocalExperiences());
            
        fCurrentExperienceListAdapter = new ExperienceListAdapter(this);
        if (m.getCurExperienceAsList() != null)
            fCurrentExperienceListAdapter.setData(m.getCurExperienceAsList());

        if (m.getCurExperience() != null) {
            fDefaultExperienceListAdapter = new ExperienceListAdapter(this);
            if (m.getDefaultExperienceAsList() != null)
                fDefaultExperienceListAdapter.setData(m.getDefaultExperienceAsList());
            fExperienceDividedListAdapter.addSection("Default Experience", fDefaultExperienceListAdapter);
        }

        fExperienceDividedListAdapter.addSection("Currently Active", fCurrentExperienceListAdapter);

        if (m.getLocalExperiences() != null && m.getLocalExperiences().size() != 0)
            fExperienceDividedListAdapter.addSection("Available at Your Location", fYourLocationExperienceListAdapter);

        if (m.getRemoteExperiences() != null && m.getRemoteExperiences().size() != 0)
            fExperienceDividedListAdapter.addSection("Available at Other Locations", fOtherLocationExperienceListAdapter);
            
        fExperienceList.setAdapter(fExperienceDividedListAdapter);
    }

    public void hideSplashView()
    {
        ImageView splashImage = (ImageView)getWindow().findViewById(R.id.SplashContainer1);
        splashImage.setVisibility(View.GONE);

        View splashContainer = getWindow().findViewById(R.id.SplashContainer);
        splashContainer.setVisibility(View.GONE);
    }

    public void hideExperienceList()
    {
        fExperienceListContainer.setVisibility(View.GONE);
    }

    /**
     * A click on the FYI panel opens its link in the browser, titled FYI.
     */
    private class FYIViewCallback implements FYIView.Callback {
        public void fyiClicked(FYIView v, String url) {
            openBlurbPage(url);
        }
    }
        
    /**
     * Maps the search bar's flat button index onto its parts: 0 is View All, then Search when
     * custom search is active, then Experiences when experiences are active, then the model's
     * categories. getButtonData and selectButton strip off each optional slot by decrementing
     * index in that same order. updateSearchBarSelection goes the other way, from a category to an
     * index.
     */
    private class SearchBarCallback implements SearchBar.Callback {

        /**
         * With both options on, index 3 steps down to 2, then 1, then 0 and yields category 0,
         * while index 2 yields Experiences. Category buttons take their image from the label's
         * image URL through the image queue, plus the label's short name and colour.
         */
        public SearchBar.ButtonData getButtonData(int index) {
            SearchBar.ButtonData data;

            if (index == 0) {
                data = new SearchBar.ButtonData(getResources().getDrawable(R.drawable.ralmelia_search), "View All", 0xff9dcbed);
            } else {
                --index;

                if (RalmeliaModel.sharedInstance().getCustomSearchActive()) {
                    if (index == 0) {
                        return new SearchBar.ButtonData(getResources().getDrawable(R.drawable.search_search), "Search", 0xff443135);
                    }
                    --index;
                }

                if (RalmeliaModel.sharedInstance().getExperiencesActive()) {
                    if (index == 0) {
                        return new SearchBar.ButtonData(getResources().getDrawable(R.drawable.experiences_search), "Experiences", 0xff443135);
                    }
                    --index;
                }

                List<CategoryLabel> list = RalmeliaModel.sharedInstance().getCategories();
                CategoryLabel label = list.get(index);
                Bitmap bmap = ImageQueue.sharedQueue().imageFromURL(label.getImgUrl());
                data = new SearchBar.ButtonData(bmap, label.getShortName(), label.getColor());
            }
            return data;
        }

        /**
         * One button per category, plus View All, plus each optional button; for example, 5
         * categories with both options on gives 8. This count must agree with getButtonData, or
         * the bar asks for an index past the category list.
         */
        public int getNumberButtons() {
            int len = RalmeliaModel.sharedInstance().getCategories().size();
            len++;
            if (RalmeliaModel.sharedInstance().getCustomSearchActive())
                len++;
            if (RalmeliaModel.sharedInstance().getExperiencesActive())
                len++;
            return len;
        }

        /**
         * View All runs an unfiltered search, Search refreshes the current search, Experiences
         * slides in the chooser without searching, and a category button searches for that
         * category. Each path then re-syncs the highlight and header through
         * updateSearchBarSelection.
         */
        public void selectButton(int index) {

            if (index == 0) {
                RalmeliaModel.sharedInstance().doSearch(null);
                updateSearchBarSelection();

            } else {
                --index;
                if (RalmeliaModel.sharedInstance().getCustomSearchActive()) {
                    if (index == 0) {
                        RalmeliaModel.sharedInstance().refreshSearch();
                        updateSearchBarSelection();
                        return;
                    }
                    --index;
                }

                if (RalmeliaModel.sharedInstance().getExperiencesActive()) {
                    if (index == 0) {
                        // set experience button
                        fExperienceListContainer.setVisibility(View.VISIBLE);
                        setLayoutAnim_slidedownfromtop(fExperienceListContainer);
                        updateSearchBarSelection();
                        return;
                    }
                    --index;
                }

                List<CategoryLabel> list = RalmeliaModel.sharedInstance().getCategories();
                CategoryLabel label = list.get(index);
                RalmeliaModel.sharedInstance().doSearch(label);
                updateSearchBarSelection();
            }
        }
    }

    /**
     * The refresh button's and the tab bar's refresh: searches again if needed and moves every
     * view back to the first POI.
     */
    private void refreshToFirstPOI() {
        RalmeliaModel.sharedInstance().refreshSearchIfNeeded();
        if (fMapDisplay != null)
            fMapDisplay.setSelect(0);
        fList.setSelection(0);
        fCarousel.resetTiles();
        // The FYI panel follows the first POI, or receives null when there are none.
        RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(0));
    }

    /**
     * Logs the tab switch as an analytics event and shows that tab. The tab bar's own refresh
     * takes the same path as the header refresh button.
     */
    private class TabBarCallback implements TabBar.Callback {
        public void refreshSelect() {
            refreshToFirstPOI();
        }

        public void tabBarSelect(int sel) {
            switch (sel) {
            case 0:
                FlurryAgent.onEvent("Switch to carousel");
                break;
            case 1:
                FlurryAgent.onEvent("Switch to map");
                break;
            case 2:
                FlurryAgent.onEvent("Switch to list");
                break;
            }

            setCurrentTabBar(sel);
        }
    }

    /**
     * A carousel selection moves the list and map to the same POI and updates the FYI panel.
     * Finishing a zoom on a page opens that POI's page. Counts and items come from the model's POI
     * list.
     */
    private class CarouselDataSource implements CarouselView.DataSource {
        public void carouselDidSelect(CarouselView c, int item) {
            fList.setSelection(item);
            if (fMapDisplay != null)
                fMapDisplay.setSelect(item);
            RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(item));
        }
        public void carouselStartZoomOnPage(CarouselView c, int item) {}    
        public void carouselEndZoomOnPage(CarouselView c, int item) {
            PointOfInterest poi = getPOIAtIndex(item);
            if (poi != null ) {
                openPOIPage(poi);
            }
        }
        public void carouselDidChange(CarouselView c) {}

        public int getNumPOIs() 
        {
            return getNumberOfPOIs();
        }

        public PointOfInterest getPOI(int i) 
        { 
            return getPOIAtIndex(i);
        }
    }

    /**
     * A map selection moves the list and carousel to the same POI and updates the FYI panel.
     * Opening a page on the map opens that POI's page.
     */
    private class MapViewDelegate implements MapDisplay.Delegate {

        public int getNumPOIs() 
        {
            return getNumberOfPOIs();
        }

        public PointOfInterest getPOI(int i) 
        { 
            return getPOIAtIndex(i);
        }

        public void mapDidChange(MapDisplay v) {
        }

        public void mapDidOpen(MapDisplay v, int page) 
        {
            PointOfInterest poi = getPOIAtIndex(page);
            if (poi != null ) {
                openPOIPage(poi);
            }
        }

        public void mapDidSelect(MapDisplay v, int page) 
        {
            fList.setSelection(page);
            fCarousel.setFrontPage(page);
            RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(page));
        }
    }

    /**
     * A selected list row moves the map and carousel to the same position and updates the FYI
     * panel.
     */
    private class ListSelectListener implements AdapterView.OnItemSelectedListener
    {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            if (fMapDisplay != null)
                fMapDisplay.setSelect(position);
            fCarousel.setFrontPage(position);
            RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(position));
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }
    /**
     * Tapping a row opens that POI's page; rows with no POI or no URL do nothing.
     */
    private class ListClickListener implements AdapterView.OnItemClickListener
    {

        public void onItemClick(AdapterView<?> parent, View view, int item, long id) 
        {
            PointOfInterest poi = getPOIAtIndex(item);
            if (poi != null ) {
                openPOIPage(poi);
            }
        }
    }  

    /**
     * Turns a raw row position in the divided experience list into an action. Positions not
     * matched below do nothing.
     */
    private class ExperienceListClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int item, long id) 
        {
            // With a current experience, positions shift down by 2, and the resulting -1 chooses
            // the default experience by passing null.
            if (RalmeliaModel.sharedInstance().getCurExperience() != null)
                item -= 2;

            if (item == -1 && RalmeliaModel.sharedInstance().getCurExperience() != null) {
                RalmeliaModel.sharedInstance().setExperience(null);
            } else if (item >= 3) {

                // map the list position to a local or remote experience index
                item -= 2;
                int nl = RalmeliaModel.sharedInstance().getNumLocalExperiences();
                int noLocalHeader = 0;
                if (nl == 0)
                    noLocalHeader = 1;

                Experience e;
                if (item > nl) {
                    item = item - nl - 1 + noLocalHeader;
                    e = RalmeliaModel.sharedInstance().findExperienceRemote(item - 1);
                } else {
                    e = RalmeliaModel.sharedInstance().findExperienceLocal(item - 1);
                }
                RalmeliaModel.sharedInstance().setExperience(e);
            }
        }
    }

    /**
     * Receives model events while installed, from onResume until onPause, and maps each one to a
     * screen update; most just show or hide an overlay.
     */
    private class ModelCallback implements RalmeliaModel.Callback {

        /**
         * Rebuilds the whole chooser, since fillInExperienceList replaces every adapter.
         */
        public void doUpdateExperienceList() 
        {
            fillInExperienceList();
        }

        public void doUpdateFYIDisplay(FYIView.Display display) 
        {
            fFYIView.setDisplay(display);
        }

        /**
         * Moves the map's location marker to the live fix and sets the avatar distance from the
         * accuracy. The avatar's flag is true only when isGPSSet is true and isGotoSet is false.
         */
        public void doUpdateLocation() 
        {
            LocManager lm = RalmeliaModel.sharedInstance().locationManager();

            if (fMapDisplay != null)
                fMapDisplay.setCurrentLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());

            fAvatar.setDistance(lm.getAccuracy(), lm.isGPSSet() && !lm.isGotoSet());
        }

        /**
         * After new results, refreshes location, resets the carousel, map and list to the first
         * POI, reloads the list, then updates the header subtitle, the FYI panel and the search
         * button.
         */
        public void doUpdateSearchResults() 
        {
            LocManager lm = RalmeliaModel.sharedInstance().locationManager();

            if (fMapDisplay != null)
                fMapDisplay.setCurrentLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());

            fAvatar.setDistance(lm.getAccuracy(), lm.isGPSSet() && !lm.isGotoSet());
            // Saved so the next onResume centres the map where these results were found.
            lm.setPreviousLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());

            fCarousel.resetTilesAndCache();
            fCarousel.setFrontPage(0);
            if (fMapDisplay != null) {
                fMapDisplay.setSelect(0);
                fMapDisplay.centerMapAtLocation();
            }

            // Null while paused; in that case the next onResume fills the list from the model
            // instead.
            if (fListAdapter != null) {
                fList.setSelection(0);
                fListAdapter.setData(RalmeliaModel.sharedInstance().getPOIs());
            }

            headerSubTitle.setText(RalmeliaModel.sharedInstance().getCurrentLocation());
            headerSubTitle.invalidate();
            RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(0));
            updateSearchStatus();
        }

        public void doShowStartupSearching() {
            showSearchOverlay();
        }

        public void doShowStartupOverlay() {
            showStartupOverlay();
        }

        public void doHideStartupOverlay() {
            hideProgressDialog();
        }

        public void doShowSearchOverlay() {
            showSearchOverlay();
        }

        public void doShowSearchFailed(Throwable ex) {
            showSearchFailedAlert();
        }

        public void doHideSearchOverlay() {
            hideProgressDialog();
        }

        public void doUpdateSearchBar() {
            // The bar is rebuilt before the selection is set, so the selected index refers to the
            // new button layout.
            fSearchBar.rebuildScrollBar();
            updateSearchBarSelection();
        }

        public void doshowConnectionFailedAlert() 
        {
            // Unlike the other events, this one is posted to the UI thread before the alert is
            // built.
            UIThread.executeInUIThread(new Runnable()
                {
                    public void run()
                    {
                        showConnectionFailedAlert();
                    }
                });
        }

        public void doHideExperienceSwitch() {
            hideProgressDialog();
        }

        public void doShowExperienceSwitch() {
            showExperienceOverlay();
        }

        public void doShowExperienceFailed(Throwable ex) {
            showExperienceFailedAlert();
        }

        public void doHideExperienceOverlay() {
            // Hides the chooser at once, without the slide-down animation.
            fExperienceListContainer.setVisibility(View.GONE);
        }

        public void doUpdateExperience() {
            updateExperienceBackgrounds();
        }

        public void doshowNoResultsOverlay() {
            showNoResultsOverlay();
        }

        public void doHideUpdatingCategoriesOverlay() {
            hideUpdatingCategoriesOverlay();
        }

        public void doShowUpdatingCategoriesOverlay() {
            showUpdatingCategoriesOverlay();
        }
    }


    /**
     * Has no buttons, so it stays until doHideUpdatingCategoriesOverlay calls
     * hideUpdatingCategoriesOverlay.
     */
    private void showUpdatingCategoriesOverlay()
    {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setTitle("Searching...");
        pd.setMessage("updating your search categories");
        pd.show();
        fCategoryUpdatingDialog = pd;
    }

    private void hideUpdatingCategoriesOverlay() 
    {
        // Dismisses the category spinner and clears the field; when none is showing, nothing
        // happens.
        if (fCategoryUpdatingDialog != null) {
            fCategoryUpdatingDialog.dismiss();
            fCategoryUpdatingDialog = null;
        }
    }
}
