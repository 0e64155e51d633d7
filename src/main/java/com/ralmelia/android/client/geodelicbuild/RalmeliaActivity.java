/*
 * Runs the app's main map screen, which shows one list of points of interest from the shared
 * RalmeliaModel in three interchangeable views: a carousel, a map and a list, chosen with a tab
 * bar. The screen also carries a category search bar, an FYI banner, a slide-in experience picker,
 * a promotion banner and three stacked ad views. onResume looks up the views, plugs the inner
 * callback classes into them and into the model, picks a startup, search or experience overlay
 * from model state, and starts a 500 ms carousel redraw; onPause releases the adapter, timer, map
 * display and model callback again. Selecting a point in any of the three views is copied to the
 * other two and to the model's current FYI item. The static gSearchBar and AdViewindex keep the
 * chosen tab and the active ad slot across activity instances.
 */
package com.ralmelia.android.client.geodelicbuild;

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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ralmelia.android.client.geodelicbuild.activity.AffinityActivity;
import com.ralmelia.android.client.geodelicbuild.activity.GotoLocationActivity;
import com.ralmelia.android.client.geodelicbuild.activity.POIBrowser;
import com.ralmelia.android.client.geodelicbuild.activity.SearchActivity;
import com.ralmelia.android.client.geodelicbuild.activity.SettingsActivity;
import com.ralmelia.android.client.utils.UIThread;
import com.ralmelia.android.client.utils.UITimer;
import com.ralmelia.android.client.views.AvatarView;
import com.ralmelia.android.client.views.CarouselView;
import com.ralmelia.android.client.views.FYIView;
import com.ralmelia.android.client.views.HeaderView;
import com.ralmelia.android.client.views.MapDisplay;
import com.ralmelia.android.client.views.SearchBar;
import com.ralmelia.android.client.views.TabBar;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.microsoft.advertising.mobile.AdView;

import java.util.List;

	public class RalmeliaActivity extends MapActivity {

		private CarouselView fCarousel;
		private MapView fMap;
		private ListView fList;
		private POIListAdapter fListAdapter;
		private TabBar fTabBar;
		private FYIView fFYIView;
		private AvatarView fAvatar;
		/**
		 * Holds the one dialog currently shown through this field: a search spinner, a startup
		 * spinner or a failure alert. hideProgressDialog dismisses it and clears the field, so
		 * each show method can safely replace whatever was up before.
		 */
		private AlertDialog fProgressDialog;
		private HeaderView fHeaderView;
		/**
		 * Rebuilt around fMap on every onResume and set to null in onPause. Callbacks therefore
		 * null-check it before use.
		 */
		private MapDisplay fMapDisplay;
		private SearchBar fSearchBar;
		private FrameLayout fCarouselFrame;
		
		/**
		 * Repeating redraw task. It is started in onResume and must be cancelled in onPause, or a
		 * new one would pile up on each resume.
		 */
		private UITimer.Task fDisplayTimer;
		
		/**
		 * Selected tab, where 0 is the carousel, 1 the map and 2 the list. It is static, so the
		 * choice outlives this activity instance and is restored in onResume.
		 */
		private static int gSearchBar = 0; 
		
		/**
		 * Menu item ids. onOptionsItemSelected switches on these same constants.
		 */
		private static final int MENU_SEARCH = 1;
		private static final int MENU_GOTO = 2;
		private static final int MENU_OPTIONS = 3;
		private static final int MENU_AFFINITY = 4;
		private static final int MENU_INFO = 5;

	    /**
	     * Kept apart from fProgressDialog, so the categories spinner can be shown and dismissed
	     * without touching the search or startup overlays.
	     */
	    private ProgressDialog fCategoryUpdatingDialog;
		/**
		 * Sectioned adapter for the experience picker. fillInExperienceList rebuilds it from the
		 * four per-section adapters below.
		 */
		private ExperienceDividedListAdapter fExperienceDividedListAdapter;
		private View fExperienceListContainer;
		private Button closeButton;
		private ListView fExperienceList;
		private ExperienceListAdapter fDefaultExperienceListAdapter;
		private ExperienceListAdapter fCurrentExperienceListAdapter;
		private ExperienceListAdapter fOtherLocationExperienceListAdapter;
		private ExperienceListAdapter fYourLocationExperienceListAdapter;
		private Button promotCloseButton;
		private ImageView promotButton;
		private View fpromotContainer;
		WebView fWebView;


	    @Override
	    public void onStart()  {
	    	super.onStart();
			FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
		}

	    @Override
	    public void onStop() {
	    
	    	// The try/finally makes sure super.onStop still runs if closing the analytics session
	    	// throws.
	    	try {
	    	FlurryAgent.onEndSession(this);
			} finally {
		    super.onStop();
			}
	    }

	    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Only the layout is set here. View lookup and all wiring happen in onResume, because
			// onPause tears them down on every pause.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			
		}
		

		@Override
		public void onResume() {
			super.onResume();

			RalmeliaModel m = RalmeliaModel.sharedInstance();
			
			// Location updates run only while the screen is in front. onPause sets the running
			// state back to false.
			m.locationManager().setRunningState(true);
			
			// The countdown starts at 0 on each resume. The new-ad listener sets it to 10 when an
			// ad arrives.
			RalmeliaModel.sharedInstance().MSCADCountdown=0;

			fCarousel = (CarouselView) getWindow().findViewById(R.id.carouselView);
			fMap = (MapView) getWindow().findViewById(R.id.mapView);
			fList = (ListView) getWindow().findViewById(R.id.listView);
			fAvatar = (AvatarView) getWindow().findViewById(R.id.avatarView);
			fCarouselFrame = (FrameLayout) getWindow().findViewById(R.id.carouselFrame);
			fTabBar = (TabBar) getWindow().findViewById(R.id.TabView);
			fFYIView = (FYIView) getWindow().findViewById(R.id.FYIView);
			fHeaderView = (HeaderView) getWindow().findViewById(R.id.HeaderView);		
			fSearchBar = (SearchBar) getWindow().findViewById(R.id.SearchBar);				
			
			// A fresh MapDisplay is needed on each resume, since onPause removes the previous one
			// and sets it to null.
			fMapDisplay = new MapDisplay(fMap);
			
			// Restores the map selection from the model, so the map keeps the point chosen before
			// the pause.
			fMapDisplay.setSelect(m.getCurrentSelected());
			fMapDisplay.onResume();
			// The splash starts hidden. showExperienceOverlay, called further down, can show it
			// again when an experience switch is in progress.
			hideSplashView();
			
			fFYIView.setDisplay(m.getCurrentFYIDisplay());
			fCarousel.onResume();
			fCarousel.centerAndRefresh();
			fFYIView.onResume();

			fList = (ListView)getWindow().findViewById(R.id.listView);
			
			fExperienceList = (ListView)getWindow().findViewById(R.id.experienceListView);
			
			fExperienceListContainer = getWindow().findViewById(R.id.ExperienceContainer);
			// The experience picker starts hidden. It opens from the search bar's Experiences
			// button or from the No Results dialog.
			fExperienceListContainer.setVisibility(View.GONE); 
			
			//close button
			closeButton = (Button)findViewById(R.id.close);
			// Close slides the picker away. The animation's end listener then sets it to GONE.
			closeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					setLayoutAnim_slideuptotop(fExperienceListContainer);
				}
			});

			fpromotContainer = getWindow().findViewById(R.id.PromotContainer);
			// The promotion container starts hidden. When it is visible, Back closes it before any
			// other key handling.
			fpromotContainer.setVisibility(View.GONE);
			ImageQueue imageQueue = ImageQueue.sharedQueue();
			Bitmap bmap;
			// Devices whose model is Droid or Nexus One get the larger banner. Every other model
			// gets the smaller one, and only the larger one is given a 105-pixel height cap below.
			if (Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One") ) {
				bmap = imageQueue.imageFromURL("http://mobi.vendor.example/openpublishing/promotions/android/480x800/listbanner01-450x105.png");
			} else {
				bmap = imageQueue.imageFromURL("http://mobi.vendor.example/openpublishing/promotions/android/320x480/listbanner01-306x70.png");
			}
			ImageView promotImage = (ImageView)getWindow().findViewById(R.id.promot);
			promotImage.setImageBitmap(bmap);
			if ((Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One")) )  {
				promotImage.setAdjustViewBounds(true);
				promotImage.setMaxHeight(105);
			}
			//create experience button
			promotButton = (ImageView)findViewById(R.id.promot);
			// Tapping the banner opens the in-app browser. POIBrowser.clearSaveState is called
			// before every browser launch in this class.
			promotButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(RalmeliaActivity.this, POIBrowser.class);
					intent.putExtra("poiurl", "http://mobi.vendor.example/openpublishing");
					intent.putExtra("poiname", "Create Experience");
					POIBrowser.clearSaveState();
					startActivity(intent);
				}
				
			});
			
			//promotion close button
			promotCloseButton = (Button)findViewById(R.id.promotClose);
			promotCloseButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					fpromotContainer.setVisibility(View.GONE);
				}
			});


			
			//connect views to the callbacks
			fCarousel.setDataSource(new CarouselDataSource());
			fFYIView.setCallback(new FYIViewCallback());
			fSearchBar.setCallback(new SearchBarCallback());
			fTabBar.setCallback(new TabBarCallback());
			fMapDisplay.setDelegate(new MapViewDelegate());
			
			// A previous latitude of exactly 0 is treated as "no previous fix". In that case the
			// current location, including its accuracy, is copied in, so the map below always
			// centers on a stored position.
			LocManager lm = m.locationManager();
			if (lm.getPreviousLat()==0) {
				lm.setPreviousLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());
			}
			fMapDisplay.setCurrentLocation(lm.getPreviousLat(), lm.getPreviousLong(), lm.getPreviousAcc());
			fMapDisplay.centerMapAtLocation();
			
			// Shows the tab stored in the static gSearchBar and highlights the matching tab
			// button.
			setTabBarVisible(gSearchBar);
			fTabBar.setSelect(gSearchBar);
			
			// The model reports events through this callback only while the activity is resumed.
			// onPause clears it.
			m.setCallback(new ModelCallback());
			updateSearchBarSelection();
			
			fHeaderView.setLocation(m.getCurrentLocation());
			fCarousel.resetTilesAndCache();
			
			// The list adapter is recreated here because onPause finishes it and sets it to null.
			// When the model has no points yet, the list stays empty.
			fListAdapter = new POIListAdapter(this);
			fList.setAdapter(fListAdapter);
	        fList.setOnItemClickListener(new ListClickListener());
	        fList.setOnItemSelectedListener(new ListSelectListener());
	        if (m.getPOIs()!=null) fListAdapter.setData(m.getPOIs());
			
	        // The backgrounds must be updated after fMapDisplay exists, or the map would miss the
	        // current experience.
	        updateExperienceBackgrounds();
	        
	        fillInExperienceList();
			
	        
			//determine which dialog to display if any.
	        if (m.switchingExperience()) {
	        	showExperienceOverlay();
	        } else if (m.isStartingUp()) {
	        	if (m.isSearching()) {
	        		showSearchOverlay();
	        	} else {
	        		showStartupOverlay();
	        	}
	        } else if (m.isSearching()) {
	        	showSearchOverlay();
	        }
	        
			//setup 500 ms display refresh of carousel
	        fDisplayTimer = UITimer.sharedInstance().startRepeating(500, new Runnable() {

				public void run() {
		 			fCarousel.requestRender();
				}});

	        // Ad setup comes last because it uses fFYIView, which is looked up earlier in this
	        // method.
	        setUpMSCAds();

		}
		
		//////////////////////////////////////////////////////////////////////////////
		// MSC: setup array of banner views
		//////////////////////////////////////////////////////////////////////////////
		private AdView[] mAdView;
		/**
		 * Becomes true after the first setUpMSCAds on this instance. Later resumes then skip
		 * creating and initializing the views and only attach the listeners again.
		 */
		private boolean AdViewInitialized = false;
		private String publisherId = "YOUR_PUBLISHER_ID";
		private String placementId = "YOUR_PLACEMENT_ID_1";
		/**
		 * Active ad slot, from 0 to 2. RequestAd, getPlacementID and the new-ad listener all read
		 * it when they run, not when they were set up.
		 */
		static int AdViewindex = 0;
		
		/**
		 * Requires mAdView to be filled by setUpMSCAds, which is why the model callbacks call this
		 * only once AdViewInitialized is true. It refreshes the active slot's location, requests
		 * its next ad, then sets the model's adTimeout to 10 and marks an attempt in progress; the
		 * new-ad listener clears that mark.
		 */
		public void RequestAd() {
			mAdView[AdViewindex].setSearchLocation(RalmeliaModel.sharedInstance().locationManager().getLatitude(),RalmeliaModel.sharedInstance().locationManager().getLongitude());
			Log.v("x", "------------------------------------- request ad for index="+AdViewindex);
			Log.v("x", "------------------------------------- request ad for pi=="+mAdView[AdViewindex].getPlacementId());
			mAdView[AdViewindex].requestNextAd();
			RalmeliaModel.sharedInstance().adTimeout=10;
			RalmeliaModel.sharedInstance().adAttemptInProgress=true;
			
		}
					
		/**
		 * Walks the three slots with AdViewindex itself as the loop counter, because
		 * getPlacementID reads AdViewindex to choose each slot's placement. The caller's slot is
		 * saved first and restored at the end.
		 */
		private void setUpMSCAds() {
			if (AdViewInitialized==false) {
				mAdView = new AdView[3];
			}
			LinearLayout parentLayout = null; 
			
			int origValue = AdViewindex;
			AdViewindex=0;
			
			// In each pass, slot n is attached to its own layout: MSCAdlayout1, 2 or 3.
			while (AdViewindex < 3) {
				switch (AdViewindex)
				{
				case 0:parentLayout = (LinearLayout)findViewById(R.id.MSCAdlayout1);break;
				case 1:parentLayout = (LinearLayout)findViewById(R.id.MSCAdlayout2);break;
				case 2:parentLayout = (LinearLayout)findViewById(R.id.MSCAdlayout3);break;
				}
				Log.v("x", "----------------------  view number "+AdViewindex);
				
				// First-time creation only. The view stays INVISIBLE until an ad arrives, and it
				// is added to its layout at full width and 58 pixels high.
				if (AdViewInitialized==false) {
					AdView.setTestMode(false);
					mAdView[AdViewindex] = new AdView(this);
					mAdView[AdViewindex].setSearchLocation(RalmeliaModel.sharedInstance().locationManager().getLatitude(),RalmeliaModel.sharedInstance().locationManager().getLongitude());
					mAdView[AdViewindex].setSearchRadius(12500.0);
					mAdView[AdViewindex].setSearchQuery("RALMELIADining");
					
					mAdView[AdViewindex].setVisibility(View.INVISIBLE);
					
					parentLayout.addView(mAdView[AdViewindex], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 58));
				}
				fFYIView.setVisibility(View.VISIBLE);

				

				if (AdViewInitialized==false) { 
					Log.v("x", "------------------------------------- initlaizing object ="+mAdView[AdViewindex] +" with "+ getPlacementID());
					// The placement comes from getPlacementID while AdViewindex equals this slot.
					// Slot 0 gets the first placement, slot 1 the second and slot 2 the third.
					mAdView[AdViewindex].initialize(publisherId, getPlacementID(), 3, false);
				}
				
				mAdView[AdViewindex].setOnErrorListener(new AdView.OnErrorListener() {
					
					public void onError(int param1, String param2) {
						// On an ad error the FYI view leaves ad mode and shows its normal content.
						fFYIView.MSCModeOff(); //if an error then shut down the widget
						Log.v("x", "------------------------------------- POINT INSIDE ERROR param1="+param1 +" param2="+ param2);
						Log.v("x", "------------------------------------- POINT INSIDE ERROR param1="+param1 +" param2="+ param2);
					}
				});
				
				mAdView[AdViewindex].setOnNewAdListener(new AdView.OnNewAdListener() {
					public void onNewAd() {
						
						
						// AdViewindex is read when the ad arrives, so this brings forward the
						// layout of the slot active at that moment, which may differ from the slot
						// that registered the listener.
						LinearLayout parentLayout = null; 
						//while on a new ad, ensure the parent layer related to this view is on top
						switch (AdViewindex)
						{
						case 0:parentLayout = (LinearLayout)findViewById(R.id.MSCAdlayout1);break;
						case 1:parentLayout = (LinearLayout)findViewById(R.id.MSCAdlayout2);break;
						case 2:parentLayout = (LinearLayout)findViewById(R.id.MSCAdlayout3);break;
						}
						
						//put this view on top
						parentLayout.bringToFront();
						//now ensure FYI view is on top within the frame parent
						FrameLayout fparentLayout;
						fparentLayout= (FrameLayout)findViewById(R.id.biglayout1);
						fparentLayout.bringChildToFront(fFYIView);
					
						// Marks the request as finished, switches the FYI view into ad mode and
						// arms the countdown at 10, then reveals the ad.
						RalmeliaModel.sharedInstance().adAttemptInProgress=false;
						fFYIView.MSCModeOn();
						RalmeliaModel.sharedInstance().MSCADCountdown=10;
			
					
					    mAdView[AdViewindex].setVisibility(View.VISIBLE);

					};
				});
				
				mAdView[AdViewindex].setOnAdEngagedListener(new AdView.OnAdEngagedListener() {
					public void onAdEngaged() {
						//do nothing
						};
				});
				
				mAdView[AdViewindex].setOnAdDisengagedListener(new AdView.OnAdDisengagedListener() {
					public void onAdDisengaged() {
					 //do nothing
					};
				});

				AdViewindex++;
			}//end of while loop
			
			//turn on layers now
			AdViewInitialized=true;
			// After the loop, parentLayout still refers to the third slot's layout, the last one
			// assigned. The FYI view then starts outside ad mode until an ad arrives.
			parentLayout.setVisibility(View.VISIBLE);
			fFYIView.MSCModeOff();
			
			//restore the previously active view index
			AdViewindex=origValue;
			
		}
		
		private void setMSCActiveAd() {
			//nothing to do
		}

		
		
		/**
		 * Undoes onResume. The list loses its adapter before the adapter is finished, the redraw
		 * timer is cancelled, and the map display is removed and set to null so later callbacks
		 * skip it. Location updates stop and the model callback is detached.
		 */
		public void onPause() {
			super.onPause();
			Log.v("d", "---------------------- PAUSING "+AdViewindex);
			if (fFYIView!=null) {fFYIView.MSCModeOff();}
			hideSplashView();
			fCarousel.onPause();
			fFYIView.onPause();
			fList.setAdapter(null);
			if (fListAdapter!=null) {
				fListAdapter.finish();
				fListAdapter = null;
			}
			fDisplayTimer.cancel();
			if (fMapDisplay!=null) {
				fMapDisplay.onPause();
				fMapDisplay.onRemove();
				fMapDisplay = null;
			}
			//stop the location manager
			RalmeliaModel m = RalmeliaModel.sharedInstance();
			m.locationManager().setRunningState(false);			
			
			m.clearCallback();
		}
		
		@Override
		protected boolean isRouteDisplayed() {
	        return false;
	    }
		
		
		/**
		 * Shows exactly one of the carousel frame, the map or the list for 0, 1 or 2. Any other
		 * value leaves visibility unchanged.
		 */
		private void setTabBarVisible(int sel) {
			switch (sel) {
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
		 * Stores the tab in the static field first, so the next onResume and the Back-key logic
		 * see it.
		 */
		private void setCurrentTabBar(int sel) {
			gSearchBar = sel;
			setTabBarVisible(sel);
		}
		
		/**
		 * The experience may be null, which means the default experience. The map is skipped while
		 * it is torn down between pause and resume.
		 */
		private void updateExperienceBackgrounds() {
			Experience e = RalmeliaModel.sharedInstance().getCurExperience();
			fCarousel.setExperience(e);
			if (fMapDisplay!=null) {
				fMapDisplay.setExperience(e);
			}
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////
		//// Key Override Handlers
		///////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Checks in this order: Back while the promotion is showing hides it; Search opens the
			// search screen; Back on the map or list tab returns to the carousel; Back on the
			// carousel closes the experience picker if it is showing, and otherwise ends the
			// process.
			boolean ret = false;

			if (keyCode==KeyEvent.KEYCODE_BACK && fpromotContainer.isShown()) {
				Log.v("KEY","********************************************KEY OUT");
				fpromotContainer.setVisibility(View.GONE);
				ret = true; //we consumed this key
			} else {
				Log.v("KEY", "********************************************KEY PRESSED"+fpromotContainer.isShown());
				if (keyCode==KeyEvent.KEYCODE_SEARCH) { //search
					openSearchActivity();
					ret = true;
				} else if ((keyCode==KeyEvent.KEYCODE_BACK)&&(gSearchBar!=0)) { //carousel
					setCurrentTabBar(0);
					fTabBar.setSelect(0);
					ret = true;
				} else if (keyCode==KeyEvent.KEYCODE_BACK) {
					if (fExperienceListContainer.isShown())
					{
						setLayoutAnim_slideuptotop(fExperienceListContainer);
						ret = true; //we consumed this key
					} else {
						// The analytics session is closed by hand because System.exit ends the
						// process, so onStop will not run.
						FlurryAgent.onEndSession(this);
						System.exit(0);
						ret = super.onKeyDown(keyCode, event);
					}
					
				} else
					ret = super.onKeyDown(keyCode, event);
			}
			return ret;
			
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////
		//// UI Updaters, Alerts, Overlays, etc.
		///////////////////////////////////////////////////////////////////////////////////////////
		
		private void hideProgressDialog() {
			// Also hides the splash, so any switch of overlay removes a leftover experience
			// splash.
			hideSplashView();
			if (fProgressDialog!=null) {
				fProgressDialog.dismiss();
				fProgressDialog = null;
			}
		}
		
		/**
		 * This dialog is not stored in fProgressDialog, so hideProgressDialog does not close it;
		 * only its own buttons do.
		 */
		private void showNoResultsOverlay() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("No results at your location");
			dialog.setMessage("Goto location near experience, or select a new experience?");
			dialog.setPositiveButton("Set Location", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					//go to location
					hideProgressDialog();
					// Same three steps as the startup dialog's and the connection alert's Set
					// Location: stop the automatic search, mark the location connect sequence
					// done, then open the go-to-location screen.
					RalmeliaModel.sharedInstance().cancelAutoSearch();
					LocManager lm = RalmeliaModel.sharedInstance().locationManager();
					lm.initConnectSequenceDone();
					openGotoActivity();
				}
			});
			dialog.setNegativeButton("New Experience", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					//go to experience
					fExperienceListContainer.setVisibility(View.VISIBLE);
					setLayoutAnim_slidedownfromtop(fExperienceListContainer);
				}

			});
			dialog.show();
		}
		
		private void showSearchOverlay() {
			hideProgressDialog();
			RalmeliaModel m = RalmeliaModel.sharedInstance();
			SearchBarState state = m.getSearchBarState();
			// With no search bar state, the message names the everything-search, matching the View
			// All button.
			String searchType = "everything at your location";
			if (state!=null) {
				searchType = state.getLabel();
			}
			ProgressDialog pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle("Searching...");
			pd.setMessage("Searching for "+searchType);
			pd.setButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hideProgressDialog();
					RalmeliaModel.sharedInstance().cancelSearch();
				}
			});
			// Stored so that Cancel, the model's hide callbacks and the next overlay can dismiss
			// this spinner.
			fProgressDialog = pd;
			pd.show();
		}
		
		/**
		 * Uses the splash container rather than a dialog. It shows the current experience's splash
		 * image, or, when there is no image, text naming the experience being switched to.
		 */
		private void showExperienceOverlay() {
			hideProgressDialog();

			RalmeliaModel m = RalmeliaModel.sharedInstance();

			
			View splashContainer = getWindow().findViewById(R.id.SplashContainer); //Splash Screen
			splashContainer.setVisibility(View.VISIBLE);
			
			Bitmap bmap = null;
			ImageView splashImage = (ImageView)getWindow().findViewById(R.id.SplashContainer1);
			
			//check for splash
			if (m.getCurExperience()!=null) {
			ImageQueue imageQueue = ImageQueue.sharedQueue();
			bmap = imageQueue.imageFromURL(m.getCurExperience().getSplashURL());
			splashImage.setImageBitmap(bmap);
			} else {
				splashImage.setImageBitmap(null);
			}
			
			TextView label = (TextView)getWindow().findViewById(R.id.expswitchtext);
			// The label is cleared first, so text appears only when no bitmap was obtained, either
			// because no experience is set or because the image queue returned null.
			label.setText("");
			
			if (bmap==null) {
				if (m.getCurExperience()!=null) {
					label.setText("Switching to "+m.getCurExperience().getName()+" experience");
				} else {
					label.setText("Switching to the Ralmelia experience");
				}
				
			}
			
			
			splashImage.setVisibility(View.VISIBLE);
			
		}
		
		private void showStartupOverlay() {
			hideProgressDialog();
			
			RalmeliaModel m = RalmeliaModel.sharedInstance();
			// The FYI list is cleared before the location spinner appears, so no earlier item
			// stays on screen during startup.
			m.clearFYIList();
			
	        ProgressDialog pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle("Obtaining your location...");
			pd.setMessage("Obtaining your current location from GPS and WiFi. This may take a few moments.");
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hideProgressDialog();
					RalmeliaModel.sharedInstance().cancelStartup();
					// Cancel at startup ends the analytics session and the whole process, because
					// System.exit skips onStop.
					FlurryAgent.onEndSession(RalmeliaActivity.this);
					System.exit(0);
					return;
				}});
			pd.setButton(DialogInterface.BUTTON_POSITIVE, "Set Location", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hideProgressDialog();
					RalmeliaModel.sharedInstance().cancelAutoSearch();
					LocManager lm = RalmeliaModel.sharedInstance().locationManager();
					lm.initConnectSequenceDone();
					openGotoActivity();
				}});
			fProgressDialog = pd;
    		pd.show();
			
		}
		
		private void showSearchFailedAlert() {
			hideProgressDialog();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Unable to complete search");
			builder.setMessage("There was a problem performing a search. Please check your network settings and try again");
			builder.setNegativeButton("Cancel", null);
			
			// The alert is kept in fProgressDialog, so the next hideProgressDialog also closes it.
			fProgressDialog = builder.show();
		}
		
		private void showExperienceFailedAlert() {
			hideProgressDialog();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Unable to switch experiences");
			builder.setMessage("There was a problem switching experiences. Please check your network settings and try again");
			builder.setNegativeButton("Cancel", null);
			
			fProgressDialog = builder.show();
		}
		
		/**
		 * Mirrors the search bar button order: 0 is View All, then Search if custom search is on,
		 * then Experiences if experiences are on, then one button per category. For example, with
		 * experiences on and the state matching the category at index 2, offset becomes 2 and
		 * button 4 is selected.
		 */
		private void updateSearchBarSelection() {
			RalmeliaModel m = RalmeliaModel.sharedInstance();
			SearchBarState state = m.getSearchBarState();
			if (state==null) {
				fSearchBar.setSelect(0);
				fHeaderView.setHeader("Your Surroundings");
			} else {
				// An active custom search always highlights button 1, which is the Search button.
				if (m.getCustomSearchActive()) {
					fSearchBar.setSelect(1);
					fHeaderView.setHeader(state.getLabel());
				} else {
					fHeaderView.setHeader(state.getLabel());
					List<CategoryLabel> list = m.getCategories();
					int len = list.size();
					int offset = 1;
					if (m.getCustomSearchActive())
						offset++;
					if (m.getExperiencesActive())
						offset++;
					// The match is by category ident. If no category matches, the bar's selection
					// is left as it was, though the header already shows the state's label.
					for (int i = 0; i < len; i++) {
						if (list.get(i).getIdent()==state.getIdent()) {
							fSearchBar.setSelect(offset+i);
							break;
						}
					}
				}
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////////
		//// Model query helpers
		///////////////////////////////////////////////////////////////////////////////////////////
		
		private int getNumberOfPOIs() {
			// A model without points counts as zero points, so the views see an empty set.
			List<PointOfInterest> pois = RalmeliaModel.sharedInstance().getPOIs();
			if (pois==null)
				return 0;
			else
				return pois.size();
		}
		
		private PointOfInterest getPOIAtIndex(int i) {
			// Returns null for a missing list or an index outside 0 to size-1, so a stale index
			// from a view yields null instead of throwing.
			List<PointOfInterest> pois = RalmeliaModel.sharedInstance().getPOIs();
			if (pois==null)
				return null;
			else if (i< 0 || i >= pois.size())
				return null;
			else
				return pois.get(i);
		}
		
		///////////////////////////////////////////////////////////////////////////////////////////
		//// Activity Selectors
		///////////////////////////////////////////////////////////////////////////////////////////
		
		public boolean onCreateOptionsMenu(Menu menu) {
	        
			// Menu order is Search, Go To Location, Settings, Support, Interest Profile. The ids
			// are separate from the order and are matched in onOptionsItemSelected.
			menu.add(0, MENU_SEARCH, 0, "Search").setIcon(android.R.drawable.ic_menu_search);
			menu.add(0, MENU_GOTO, 0, "Go To Location").setIcon(android.R.drawable.ic_menu_mylocation);
			menu.add(0, MENU_OPTIONS, 0, "Settings").setIcon(android.R.drawable.ic_menu_manage);
			menu.add(0, MENU_INFO, 0, "Support").setIcon(android.R.drawable.ic_menu_info_details);
			menu.add(0, MENU_AFFINITY, 0, "Interest Profile").setIcon(android.R.drawable.ic_menu_preferences);

	        return true;
	    }
		
	    public boolean onOptionsItemSelected(MenuItem item) {
			// Returns true only for the five known ids; any other item reports not handled.
			boolean ret = false;
	        
			switch (item.getItemId()) {
	        
			case MENU_SEARCH:
				openSearchActivity();
				ret = true;
				break;
	        
			case MENU_GOTO:
				openGotoActivity();
				ret = true;
				break;
			
			case MENU_OPTIONS:
				openSettingsActivity();
				ret = true;
				break;

			case MENU_AFFINITY:
				openAffinityProfile();
				ret = true;
				break;
				
			case MENU_INFO:
				openInfoPage();
				ret = true;
				break;
	        
			}
			
			return ret;
	        
		}
		
		private void openAffinityProfile() {
			// Request codes: 0 is settings, 1 go-to location, 2 search and 3 interest profile.
			// onActivityResult acts only on 0.
			Intent intent = new Intent(this, AffinityActivity.class);
	        startActivityForResult(intent, 3);
		}

		private void openSettingsActivity() {
	        Intent intent = new Intent(this, SettingsActivity.class);
	        startActivityForResult(intent, 0);
			
		}
		
		private void openGotoActivity() {
	        Intent intent = new Intent(this, GotoLocationActivity.class);
	        startActivityForResult(intent, 1);
			
		}
		
		private void openSearchActivity() {
	        Intent intent = new Intent(this, SearchActivity.class);
	        startActivityForResult(intent, 2);
	        
		}
		
		private void openInfoPage() {
			Intent intent = new Intent(this, POIBrowser.class);
			// whichbuild is fixed here, so the Ralmelia branch supplies the page address.
			String whichbuild= "Ralmelia";	
			if (whichbuild.equals("Sherpa")) {
				intent.putExtra("poiurl", "http://mobi.vendor.example/android/sherpa");
			} else if (whichbuild.equals("Ralmelia")) {
				intent.putExtra("poiurl", "http://mobi.vendor.example/android/ralmelia");
			} else {
				intent.putExtra("poiurl", "http://mobi.vendor.example/android/ralmelia");
			}
			intent.putExtra("poiname", "About Sherpa");
			POIBrowser.clearSaveState();
			startActivity(intent);
		}
		
		private void openPOIPage(PointOfInterest poi) {
			// A point with no URL opens nothing.
			if ((poi.getUrl()!=null)) { 
				Intent intent = new Intent(this, POIBrowser.class);
				intent.putExtra("poiurl", poi.getUrl());
				intent.putExtra("poiname", poi.getName());
				intent.putExtra("poi", poi.getIdent());
				POIBrowser.clearSaveState();
				startActivity(intent);
			}
		}
		
		private void openBlurbPage(String url) {
			// A null or empty URL opens nothing.
			if (url!=null) {
				if (url.length() > 0) {
					Intent intent = new Intent(this, POIBrowser.class);
					intent.putExtra("poiurl", url);
					intent.putExtra("poiname", "FYI");
					POIBrowser.clearSaveState();
					startActivity(intent);
				}
			}
		}
		
		/* Activity callback */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
			super.onActivityResult(requestCode, resultCode, data);				    
			// Only a return from settings is checked. If debug settings changed, the user is
			// offered a full shutdown, which again ends the analytics session by hand before
			// System.exit.
			if (requestCode==0) {
				if (SettingsActivity.debugSettingsChanged()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("In order for debug settings to take effect, Ralmelia must be shut down. Proceed?");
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
		}
		
		public void showConnectionFailedAlert() {
			// Closes any current overlay first. ModelCallback posts the call to the UI thread
			// before it gets here.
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
		
		///////////////////////////////////////////////////////////////////////////////////////////
		//// Inner class: Model Data
		///////////////////////////////////////////////////////////////////////////////////////////
		
		private class CarouselDataSource implements CarouselView.DataSource {

			public void carouselStartZoomOnPage(CarouselView c, int item) {
				//if we want something to happen here then
				//add it here
			}

		    public void carouselDidChange(CarouselView c) {
		    }
		    
			/**
			 * A selection in the carousel moves the list and map to the same index and makes that
			 * point the current FYI item. A null point from an out-of-range index is passed on to
			 * the model as it is.
			 */
			public void carouselDidSelect(CarouselView c, int item) {
				fList.setSelection(item);
				if (fMapDisplay!=null) {
					fMapDisplay.setSelect(item);
				}
				RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(item));
			}
		    
		    /**
		     * Finishing a zoom on a page opens that point's web page, provided the index still
		     * maps to a point.
		     */
		    public void carouselEndZoomOnPage(CarouselView c, int item) {
		    	PointOfInterest poi = getPOIAtIndex(item);
		    	if (poi!=null) {
		    		openPOIPage(poi);
		    	}
		    }
		    
			/**
			 * Count and lookup both go through the activity helpers, so the carousel sees the same
			 * model list as the map and the list.
			 */
			public int getNumPOIs() {
				return getNumberOfPOIs();
			}
		    
		    public PointOfInterest getPOI(int i) {
		    	return getPOIAtIndex(i);
		    }
		}

		private class FYIViewCallback implements FYIView.Callback {
			/**
			 * FYI taps open in the browser only when the URL is non-empty.
			 */
			public void fyiClicked(FYIView v, String url) {
				openBlurbPage(url);
			}
		}
		
		private class SearchBarCallback implements SearchBar.Callback {

			public int getNumberButtons() {
				// View All is always counted, and one button is added for each optional feature
				// that is on. For example, 5 categories with both custom search and experiences on
				// gives 7 buttons.
				int len = RalmeliaModel.sharedInstance().getCategories().size()+1; //we always have the View All button
				if (RalmeliaModel.sharedInstance().getCustomSearchActive()) //if custom search is on
					len++;
				if (RalmeliaModel.sharedInstance().getExperiencesActive())  //if experiences are on
					len++;
				return len;
			}

			
			public void selectButton(int index) {
				
				// View All runs a search with a null category, meaning everything, and then
				// resyncs the bar's highlight and the header.
				if (index==0) { //the first button is always the View All button
					RalmeliaModel.sharedInstance().doSearch(null);
					updateSearchBarSelection();
				} else {
					
					boolean customNeeded = RalmeliaModel.sharedInstance().getCustomSearchActive();
					boolean expNeeded = RalmeliaModel.sharedInstance().getExperiencesActive();
					// Steps past each optional button in turn. Example with both on: index 3 goes
					// to 2, then 1, then 0, and selects categories[0].
					index--;
					
					if (customNeeded) {
						if (index==0) {
							//custom search button
							RalmeliaModel.sharedInstance().refreshSearch();
							updateSearchBarSelection();
							return;
						}
						index--;
					}
					if (expNeeded) {
						if (index==0) {
							//experiences button
							fExperienceListContainer.setVisibility(View.VISIBLE);
							setLayoutAnim_slidedownfromtop(fExperienceListContainer);
							updateSearchBarSelection();
							return; 
						}
						index--;
					}
					//these are all the other category buttons
					List<CategoryLabel> list = RalmeliaModel.sharedInstance().getCategories();
					// After the optional buttons are skipped, index is a direct position in the
					// model's category list, so the categories must match the count given by
					// getNumberButtons.
					CategoryLabel label = list.get(index);
					RalmeliaModel.sharedInstance().doSearch(label);
  					updateSearchBarSelection();
  					int ident = label.getIdent(); 
  					Log.v("ads", "-------------------   GETTING AD FOR "+ident);
  					Log.v("ads", "-------------------   GETTING AD FOR "+ident);

  					//categories update matches an ad
  					RalmeliaModel.sharedInstance().doNewMSCAd(ident);
				}
			}

			/**
			 * Walks the index exactly as selectButton does, so each button's image and label match
			 * the action it triggers. Colors are opaque ARGB ints.
			 */
			public SearchBar.ButtonData getButtonData(int index) {

				SearchBar.ButtonData data;
				if (index==0) {
					data = new SearchBar.ButtonData(getResources().getDrawable(R.drawable.ralmelia_search), "View All", 0xFF9DCBED);
				} else {
					index--;
					boolean customNeeded = RalmeliaModel.sharedInstance().getCustomSearchActive();
					boolean expNeeded = RalmeliaModel.sharedInstance().getExperiencesActive();
					if (customNeeded) {
						if (index==0) {
							return new SearchBar.ButtonData(getResources().getDrawable(R.drawable.search_search), "Search", 0xFF443135);
						}
						index--;
					}
					if (expNeeded) {
						if (index==0) {
							return new SearchBar.ButtonData(getResources().getDrawable(R.drawable.experiences_search), "Experiences", 0xFF443135);
						}
						index--;
					}
					List<CategoryLabel> list = RalmeliaModel.sharedInstance().getCategories();
					CategoryLabel label = list.get(index);
					ImageQueue imageQueue = ImageQueue.sharedQueue();
					// Category icons come from the shared image queue by URL, and the label and
					// color come from the category itself.
					Bitmap bmap = imageQueue.imageFromURL(label.getImgUrl());
					data = new SearchBar.ButtonData(bmap, label.getShortName(), label.getColor());
				}
				return data;
				
			}
		}
		
		private class MapViewDelegate implements MapDisplay.Delegate {

			public int getNumPOIs() {
				return getNumberOfPOIs();
			}

			public PointOfInterest getPOI(int i) {
				return getPOIAtIndex(i);
			}
			
			public void mapDidChange(MapDisplay v) {}
			
			/**
			 * Opening a map marker opens its point's web page, if the index still maps to a point.
			 */
			public void mapDidOpen(MapDisplay v, int page) {
				PointOfInterest poi = getPOIAtIndex(page);
		    	if (poi!=null) {
		    		openPOIPage(poi);
		    	}
			}

			public void mapDidSelect(MapDisplay v, int page) {
				// A selection on the map is copied to the list, the carousel front page and the
				// current FYI item.
				fList.setSelection(page);
				fCarousel.setFrontPage(page);
				RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(page));
			}
		}
		
		private class TabBarCallback implements TabBar.Callback {
			/**
			 * Refreshes the search if the model needs it, then moves every view back to the first
			 * point and shows that point's FYI.
			 */
			public void refreshSelect() {
				RalmeliaModel.sharedInstance().refreshSearchIfNeeded();
				if (fMapDisplay!=null) {
					fMapDisplay.setSelect(0);
				}
				fList.setSelection(0);
				fCarousel.resetTiles();
				RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(0));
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
				// The tab is stored statically and shown, then AdViewindex is set to the same
				// number, so ad slot n goes with tab n and getPlacementID returns that slot's
				// placement.
				setCurrentTabBar(sel);
				//always set this regardless of view displaed. this allows it to become current and match the new placement ad
				AdViewindex=sel;
				Log.v("B","--------------------------- placement id"+ getPlacementID()+" is now active");
				setMSCActiveAd();
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////////
		//// Listeners
		///////////////////////////////////////////////////////////////////////////////////////////
	        
		private class ListClickListener implements AdapterView.OnItemClickListener {

			public void onItemClick(AdapterView<?> parent, View view, int item,
					long id) {
				// Tapping a list row opens that point's web page; an out-of-range row does
				// nothing.
				PointOfInterest poi = getPOIAtIndex(item);
		    	if (poi!=null) {
		    		openPOIPage(poi);
		    	}
			}

		}
		
		private class ListSelectListener implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A selection in the list moves the map and carousel and updates the FYI item, as
				// the other two views do.
				if (fMapDisplay!=null) {
					fMapDisplay.setSelect(position);
				}
				fCarousel.setFrontPage(position);
				RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		}
		
		private class ModelCallback implements RalmeliaModel.Callback {

			/**
			 * Ignored until the ad views exist, or when the keyword is empty. Otherwise the
			 * keyword becomes the active slot's search query before the request.
			 */
			public void doRequestMSCAdUsingKeyword(String kw) {
				if (AdViewInitialized==true)  {
					if (!kw.equals("")) {
						mAdView[AdViewindex].setSearchQuery(kw);
						RequestAd();
					}
				}
			}
			
			public void doHideMSCAd() {
				fFYIView.MSCModeOff();
				
				// Leaves ad mode and keeps the FYI view visible, so its normal content shows
				// instead of the ad.
				fFYIView.setVisibility(View.VISIBLE);
			}
			
			public void doRequestMSCAd() {
				if (AdViewInitialized==true) RequestAd();
			}
			
	        public void doShowUpdatingCategoriesOverlay() {
	        	showUpdatingCategoriesOverlay();
	        }
			
	        public void doHideUpdatingCategoriesOverlay() {
	        	hideUpdatingCategoriesOverlay();
	        }
			
			public void doHideExperienceOverlay() {
				fExperienceListContainer.setVisibility(View.GONE);
			} 
			
	        public void doshowNoResultsOverlay() {
	        	showNoResultsOverlay();
	        }
	        
	        public void doUpdateExperienceList() {
	        	fillInExperienceList();
	        }
	        
			public void doshowConnectionFailedAlert() {
				// This callback posts the alert to the UI thread before building it.
				UIThread.executeInUIThread(new Runnable() {
					public void run() {
					RalmeliaActivity.this.showConnectionFailedAlert();
					}
				});
			}
			
			public void doUpdateSearchBar() {
				fSearchBar.rebuildScrollBar();
				updateSearchBarSelection();
			}
	        
			public void doHideSearchOverlay() {
				hideProgressDialog();
			}
			
			public void doShowSearchFailed(Throwable ex) {
				showSearchFailedAlert();
			}
			
			public void doShowSearchOverlay() {
				showSearchOverlay();
			}
	        
			
			public void doHideStartupOverlay() {
				hideProgressDialog();
			}
	        
			public void doShowStartupOverlay() {
				showStartupOverlay();
			}
			
			public void doShowStartupSearching() {
				showSearchOverlay();
			}
			
			public void doUpdateSearchResults() {
	    		// Moves the map marker and avatar to the new fix and saves it as the previous
	    		// location, which onResume uses to center the map. Then the carousel tiles are
	    		// rebuilt and every view returns to the first point.
	    		LocManager lm = RalmeliaModel.sharedInstance().locationManager();
	    		if (fMapDisplay!=null) {
	    			fMapDisplay.setCurrentLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());
	    		}
	    		// The avatar's second argument is true only when a GPS fix exists and no manual
	    		// go-to location is set.
	    		fAvatar.setDistance(lm.getAccuracy(), lm.isGPSSet() && !lm.isGotoSet());
	    		lm.setPreviousLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());
	    		fCarousel.resetTilesAndCache();
	    		fCarousel.setFrontPage(0);
	    		if (fMapDisplay!=null) {
	    			fMapDisplay.setSelect(0);
	    			fMapDisplay.centerMapAtLocation();
	    		}
	    		
				// The list adapter is null between pause and resume, so the list is updated only
				// while resumed.
				if (fListAdapter!=null) {
		    		fList.setSelection(0);
					fListAdapter.setData(RalmeliaModel.sharedInstance().getPOIs());
				}
				
				fHeaderView.setLocation(RalmeliaModel.sharedInstance().getCurrentLocation());
				RalmeliaModel.sharedInstance().setCurrentFYIFromPOI(getPOIAtIndex(0));
			}
			
			public void doUpdateLocation() {
	    		LocManager lm = RalmeliaModel.sharedInstance().locationManager();
	    		if (fMapDisplay!=null) {
	    			fMapDisplay.setCurrentLocation(lm.getLatitude(), lm.getLongitude(), lm.getAccuracy());
	    		}
	    		// Updates only the position display, without touching the result views.
	    		fAvatar.setDistance(lm.getAccuracy(), lm.isGPSSet() && !lm.isGotoSet());
			}
			
			public void doUpdateFYIDisplay(FYIView.Display display) {
				fFYIView.setDisplay(display);
			}
	        
			public void doHideExperienceSwitch() {
				hideProgressDialog();
			}
			
			public void doShowExperienceFailed(Throwable ex) {
				showExperienceFailedAlert();
			}
	        
			public void doShowExperienceSwitch() {
				showExperienceOverlay();
			}
			
			public void doUpdateExperience() {
				updateExperienceBackgrounds();
			}

		}
		
		private class ExperienceListClickListener implements AdapterView.OnItemClickListener {
			public void onItemClick(AdapterView<?> parent, View view, int item,
					long id) {
				
				//first lets compute raw slot and null if a header
				if (RalmeliaModel.sharedInstance().getCurExperience()!=null) {
					// Maps a row position to an experience, treating each section as a header row
					// followed by its items, with one row each for the default and current
					// sections. With a current experience set, 2 is subtracted first, so the
					// default experience row becomes -1 and selects the default (null) experience.
					item = item - 2;
				}
				
				if ((item==-1) && (RalmeliaModel.sharedInstance().getCurExperience()!=null)) {
					Experience e=null;
					// Passing null to setExperience selects the default experience.
					RalmeliaModel.sharedInstance().setExperience(e); //set the default experience
				} else if (item >= 3) {
				
					//Experience offset
					item = item -2;
					//set the object header offset 1 local 2 remote
					int nl = RalmeliaModel.sharedInstance().getNumLocalExperiences();
					int noLocalHeader = 0; 
					// With no local experiences, the local section and its header are absent, so
					// the remote index is shifted back by one. For example, row 5 becomes 3, then
					// 1, then 1-0-1+1=1, giving findExperienceRemote(0).
					if (nl==0) { noLocalHeader=1;} 
					
					//From 0 start counting the slot
					Experience e;
					if (item > nl) {
						//from the item number substract number local
						//then increment by one for the remote header
						//then increment by one for the local header
						item = item - nl -1 + noLocalHeader;
						e = RalmeliaModel.sharedInstance().findExperienceRemote(item-1);
					} else {
						e = RalmeliaModel.sharedInstance().findExperienceLocal(item-1);
					}
					RalmeliaModel.sharedInstance().setExperience(e);
				}	
			}
		}
		
		public void hideSplashView() {
			// Hides both the splash image and its container. Called on every resume, pause and
			// overlay change.
			ImageView splashImage = (ImageView)getWindow().findViewById(R.id.SplashContainer1); //Splash Screen
			splashImage.setVisibility(View.GONE);
			View splashContainer = getWindow().findViewById(R.id.SplashContainer); //Splash Screen
			splashContainer.setVisibility(View.GONE);
		}
		
		public void setLayoutAnim_slidedownfromtop(View listContainer) {
        	// Reloads the promotion banner image with the same device-model choice as onResume
        	// before the picker appears.
        	Bitmap bmap;
			
			if (Build.MODEL.equals("Droid") || Build.MODEL.equals("Nexus One") ) {
				bmap = ImageQueue.sharedQueue().imageFromURL("http://mobi.vendor.example/openpublishing/promotions/android/480x800/listbanner01-450x105.png");
			} else {
				bmap = ImageQueue.sharedQueue().imageFromURL("http://mobi.vendor.example/openpublishing/promotions/android/320x480/listbanner01-306x70.png");
			}
			ImageView promotImage = (ImageView)getWindow().findViewById(R.id.promot);
			promotImage.setImageBitmap(bmap);
			
			
			final View myContainer = listContainer;
        	// Starts one parent height below the laid-out position and moves into place over 500
        	// ms. The caller makes the container visible first.
        	TranslateAnimation slide = new TranslateAnimation(
        		    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
        		    0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
        		    Animation.RELATIVE_TO_PARENT, 0.0f);

        		slide.setDuration(500);
        		
        		myContainer.startAnimation(slide);
		}
		
		public void setLayoutAnim_slideuptotop(View listContainer) {
			final View myContainer = listContainer;
        	// Moves from the laid-out position to one parent height lower over 220 ms. The
        	// container is set to GONE only when the animation ends, so it stays visible while it
        	// slides.
        	TranslateAnimation slide = new TranslateAnimation(
        		    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
        		    0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        		    Animation.RELATIVE_TO_PARENT, 1.0f);

        		slide.setDuration(220);
        		
				Animation.AnimationListener animL = new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						hideExperienceList();
					}

					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
					
				};
        		slide.setAnimationListener(animL);
        		
        		myContainer.startAnimation(slide);
		}

		/**
		 * Rebuilds every section adapter and the sectioned adapter from fresh model lists on each
		 * call. The section order set here is the layout that ExperienceListClickListener's
		 * arithmetic depends on.
		 */
		public void fillInExperienceList() {
			//ensure this is reset 
			fExperienceDividedListAdapter = new ExperienceDividedListAdapter(this);

			RalmeliaModel m = RalmeliaModel.sharedInstance();
			// The model must build its experience lists before the getters below read them.
			m.createExperienceLists();
			
			fOtherLocationExperienceListAdapter = new ExperienceListAdapter(this);
			
	        fExperienceList.setOnItemClickListener(new ExperienceListClickListener());
	        
			if (m.getRemoteExperiences()!=null) fOtherLocationExperienceListAdapter.setData(m.getRemoteExperiences());
		
			fYourLocationExperienceListAdapter = new ExperienceListAdapter(this);
			if (m.getLocalExperiences()!=null) fYourLocationExperienceListAdapter.setData(m.getLocalExperiences());
			
			fCurrentExperienceListAdapter = new ExperienceListAdapter(this);
			if (m.getCurExperienceAsList()!=null) fCurrentExperienceListAdapter.setData(m.getCurExperienceAsList());
		
			//the default experience section is only shown while another experience is active
			if (m.getCurExperience()!=null) {
				fDefaultExperienceListAdapter = new ExperienceListAdapter(this);
				if (m.getDefaultExperienceAsList()!=null) fDefaultExperienceListAdapter.setData(m.getDefaultExperienceAsList());
				fExperienceDividedListAdapter.addSection("Default Experience", fDefaultExperienceListAdapter);
			}
			
			//Currently active
			fExperienceDividedListAdapter.addSection("Currently Active", fCurrentExperienceListAdapter);
			
			//Local experiences
			if ((m.getLocalExperiences()!=null) && (m.getLocalExperiences().size()!=0)) {
				fExperienceDividedListAdapter.addSection("Available at Your Location", fYourLocationExperienceListAdapter);
			} 

			//remote
			if ((m.getRemoteExperiences()!=null) && (m.getRemoteExperiences().size()!=0)) {
				fExperienceDividedListAdapter.addSection("Available at Other Locations", fOtherLocationExperienceListAdapter);
			} 
			
			fExperienceList.setAdapter(fExperienceDividedListAdapter);
	        
			
		}
		
		public void hideExperienceList() {
			
			// Called when the slide-up animation ends. doHideExperienceOverlay hides the picker
			// the same way, but without animating.
			fExperienceListContainer.setVisibility(View.GONE);
			
		}
		
		
		private void showUpdatingCategoriesOverlay() {
	        // Unlike the other spinners, this one has no Cancel button. Only
	        // doHideUpdatingCategoriesOverlay closes it.
	        ProgressDialog pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setTitle("Searching...");
			pd.setMessage("updating your search categories");
			pd.show();
			fCategoryUpdatingDialog = pd;
		}
		
		private void hideUpdatingCategoriesOverlay() {
			// Safe to call twice, because the field is cleared after the dismiss.
			if (fCategoryUpdatingDialog!=null) {
				fCategoryUpdatingDialog.dismiss();
				fCategoryUpdatingDialog = null;
			}
		}
		
	
	/**
	 * Maps AdViewindex 0, 1 and 2 to the first, second and third placement. Any other value falls
	 * back to the first.
	 */
	private String getPlacementID() {
	if (AdViewindex==0) return "YOUR_PLACEMENT_ID_1";
	if (AdViewindex==1) return  "YOUR_PLACEMENT_ID_2";
	if (AdViewindex==2) return  "YOUR_PLACEMENT_ID_3";
	return "YOUR_PLACEMENT_ID_1"; //use default
	}
	
	

}
