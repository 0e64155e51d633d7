/*
 * Singleton model that holds the client's shared state: current location, the running search and
 * its point-of-interest results, the active experience, the category set, and the queue of FYI
 * items. Searches follow one path: doSearch, refreshSearch or fireGotoSearch snapshot the previous
 * filter state, runSearch enqueues a ServerV3Search, and SearchResultsDelegate hands the result to
 * finishSearch, which updates state, may fetch info and may auto-switch experience. An experience
 * switch first fetches a ServerV3MobileInit, whose delegate installs the new categories and then
 * searches. The UI is told of changes through one Callback; each notification is skipped while
 * none is set. createExperienceLists must run before the experience-list getters or before a
 * search that returns a brand experience.
 */
package com.ralmelia.android.client.geodelicbuild;

import com.ralmelia.android.client.application.FYIQueue;
import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.application.LocManagerDelegate;
import com.ralmelia.android.client.application.LocManagerImpl;
import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.GotoLocation;
import com.ralmelia.android.client.data.LocationFYI;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.data.SearchBarState;
import com.ralmelia.android.client.data.SearchFilter;
import com.ralmelia.android.client.server.ServerConnection;
import com.ralmelia.android.client.server.ServerRequest;
import com.ralmelia.android.client.server.ServerV3Category;
import com.ralmelia.android.client.server.ServerV3Info;
import com.ralmelia.android.client.server.ServerV3MobileInit;
import com.ralmelia.android.client.server.ServerV3Search;
import com.ralmelia.android.client.startup.Init;
import com.ralmelia.android.client.utils.UITimer;
import com.ralmelia.android.client.utils.Utilities;
import com.ralmelia.android.client.views.FYIView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RalmeliaModel {

	/**
	 * Created lazily by sharedInstance; every other entry point in the class reaches the model
	 * through it.
	 */
	private static RalmeliaModel gModel;
	/**
	 * Shown as the location text until a finished search supplies a street.
	 */
	private String fCurrentLocation = "Searching for your location";
	private Experience fCurExperience;
	private LocManager fLocManager;
	/**
	 * Position of the last finished search; finishSearch and refreshSearchIfNeeded measure the
	 * location manager's distance from here to decide whether to refresh.
	 */
	private double fCurrentLatitude;
	private double fCurrentLongitude;
	/**
	 * Non-null only while a search is in flight; runSearch starts nothing while it is set and
	 * isSearching reports it.
	 */
	private ServerV3Search fCurrentSearch;
	private List<PointOfInterest> fCurrentPOIs;
	/**
	 * Snapshots of filter, search bar and goto state taken before a search so that cancelSearch
	 * can put them back; completeSearchState clears them.
	 */
	private SearchFilter fPrevSearchFilter;
	private SearchBarState fPrevSearchBarState;
	private LocManager.SaveState fPrevGotoState;
	private Init fInitData = new Init();
	/**
	 * Starts as the built-in category set for the configured language and is later replaced by
	 * server category data or an experience's categories.
	 */
	private ArrayList<CategoryLabel> fCategories = fInitData.getCategoriesForLanguage(RalmeliaSettings.sharedInstance()
			.getInternalLanguage());
	/**
	 * Seconds left before the ad is hidden; the repeating timer decrements it and hides the ad on
	 * the tick it reaches zero, and does nothing while it is zero.
	 */
	public int MSCADCountdown = 0;

	//Start variables for ad retry attempts.
	public boolean adAttemptagain = false;
	/**
	 * The timer decrements this only on ticks where adAttemptInProgress is set, consuming that
	 * flag; a new ad is requested when it lands exactly on zero and adAttemptagain is true.
	 */
	public int adTimeout = 0;
	public boolean adAttemptInProgress = false;

	/**
	 * Keyword sent with the ad request after each search; set by doNewMSCAd and emptied when
	 * switching to a non-default experience.
	 */
	public String currentMSCKeyword = "";
	/**
	 * Simply queue up, so we have items to show on the "FYI"
	 * display when we don't have anything else to display.
	 */
	private FYIQueue fFYIQueue = new FYIQueue();
	/**
	 * The FYI currently on display, replaced either by the rotation in refreshFYIItem or by
	 * setCurrentFYIFromPOI.
	 */
	private FYIView.Display fCurrentFYI = new FYIView.Display();
	/**
	 * Wall-clock time in milliseconds after which refreshFYIItem pulls the next FYI item.
	 */
	private long fFYITimer;
	/**
	 * True from init until the first search finishes or cancelStartup runs; it makes
	 * hideSearchOverlay close the startup overlay instead of the search overlay.
	 */
	private boolean fStartup;
	/**
	 * Lets the first location update during startup trigger one automatic search; cleared once
	 * that search starts or by either cancel method.
	 */
	private boolean fStartSearch;
	/**
	 * True while an experience switch is pending; runSearch then shows no search overlay and
	 * hideSearchOverlay closes the switch overlay.
	 */
	private boolean fSwitchExperience;
	private SearchFilter fSearchFilter;
	private SearchBarState fSearchBarState;
	private Callback fCallback;
	private Experience fPrevExperience;
	private ArrayList<CategoryLabel> fPrevCategories;
	private ServerV3MobileInit fMobileInit;
	/**
	 * Set on every experience switch so the next finishSearch clears the FYI queue and may refetch
	 * info even when the position has not moved far.
	 */
	private boolean fRefreshInfo;
	/**
	 * Set once search results arrive so cancelSearch becomes a no-op while they are applied; reset
	 * at the start of each runSearch.
	 */
	private boolean ftooLateToCancel;
	/**
	 * Cached copies of experience lists (local, remote).
	 */
	private List<Experience> fLocalExperiencesQueued;
	private List<Experience> fRemoteExperiencesQueued;
	/**
	 * Ident of the experience the user left through setExperience, or -1 for none;
	 * updateExperiences will not auto-switch back to it while it remains in the local list.
	 */
	private int fExitExperienceID = -1;
	private int fCurrentSelected = 0; // 0-based; keeps track of the current selection for Experience list selection overlay, globally
	/**
	 * Set by ExperienceSwitchCallback so the search that follows a switch reports empty results
	 * instead of evaluating another auto-switch.
	 */
	private boolean expSwitchInProgress = false;


		/**
		 * Defaults that should be used if no experience is
		 * currently selected.
		 */
	private Experience fDefaultExperience;
	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;
	private String mapURL;

		/**
		 * Internal cache of whatever data might be needed for
		 * a list of default experiences (at this time
		 * just fDefaultExperience above) and current
		 * experience.
		 */
	private ArrayList<Experience> fDefaultExperienceAsList;
	private ArrayList<Experience> fCurExperienceAsList;

	/**
	 * Compared with ServerV3Category.cacheKey() in refreshCategories to choose between a
	 * revalidation request and a cache load.
	 */
	private String cacheKey;
	/**
	 * Last-modified value from the latest category response, sent back when revalidating the
	 * category set.
	 */
	private String lastModified;

	private RalmeliaModel() {
	}

		/**
		 * Called every second by the timer. Once fFYITimer has passed it takes one item and shows
		 * it for item.getTime() seconds, e.g. a time of 4.5 keeps it up for 4500 ms; an empty
		 * queue waits 5000 ms before trying again.
		 */
		private void refreshFYIItem() {
			long t = System.currentTimeMillis();
			if (t > fFYITimer) {
				Collection<LocationFYI> fyi = fFYIQueue.getNextFYI(1);
				if (fyi != null && fyi.size() >= 1) {
					/**
					 * Use first FYI item in the list returned from fFYIQueue.getNextFYI.
					 * The time is specified in seconds, so multiply by 1000 to
					 * get the milliseconds.
					 */
					LocationFYI item = fyi.iterator().next();
					fCurrentFYI = new FYIView.Display(item);
					fFYITimer = (long)(item.getTime() * 1000.0) + t;
					if (fCallback != null) fCallback.doUpdateFYIDisplay(fCurrentFYI);
				} else {
					fFYITimer = t + 5000L;
				}
			}
		}

		public FYIView.Display getCurrentFYIDisplay() {
			return fCurrentFYI;
		}

		/**
		 * Shows a point of interest as the FYI and holds off the queue rotation for three seconds;
		 * a null POI leaves the display unchanged.
		 */
		public void setCurrentFYIFromPOI(PointOfInterest poi) {
			if (poi != null) {
				fCurrentFYI = new FYIView.Display(poi);
				/*
					The lifetime of the POI FYI is hard-coded at
					3 seconds.
				 */
				fFYITimer = System.currentTimeMillis() + 3000L;
				if (fCallback != null) fCallback.doUpdateFYIDisplay(fCurrentFYI);
			}
		}

		public void setCallback(Callback c) {
			fCallback = c;
		}

		public void clearCallback() {
			fCallback = null;
		}

		public boolean isStartingUp() {
			return fStartup;
		}

		/**
		 * Ends startup mode and stops the pending automatic first search.
		 */
		public void cancelStartup() {
			fStartup = false;
			fStartSearch = false;
		}

		public void cancelAutoSearch() {
			fStartSearch = false;
		}

		/**
		 * Starts a search with the current fSearchFilter, asking the server for 20 results; while
		 * another search is in flight the call does nothing.
		 */
		private void runSearch() {
			ftooLateToCancel = false;
			if (fCurrentSearch == null) {
				fCurrentSearch = new ServerV3Search(new SearchResultsDelegate(),20);
				fCurrentSearch.setSearchFilter(fSearchFilter);
				ServerConnection.getInstance().enqueueRequest(fCurrentSearch);
				// Startup and experience switching have their own overlays, so the search overlay
				// is shown only for ordinary searches.
				if (!fStartup && !fSwitchExperience) {
					if (fCallback != null) fCallback.doShowSearchOverlay();
				}
				if (fCallback != null) fCallback.doUpdateSearchBar();
			}
		}

		/**
		 * Ends the search cycle: drops the restore snapshots and the in-flight marker so that
		 * runSearch can start a new search.
		 */
		private void completeSearchState() {
			fPrevGotoState = null;
			fPrevSearchFilter = null;
			fPrevSearchBarState = null;
			fCurrentSearch = null;
			fPrevExperience = null;
			fPrevCategories = null;
			if (fCallback != null) fCallback.doUpdateSearchBar();
		}

		/**
		 * Applies a finished search. It is called with expSwitch true for server results and false
		 * for the search restored from the saved file in init, which then leaves the experience
		 * lists untouched.
		 */
		private void finishSearch(ServerV3Search search, boolean expSwitch) {
			/**
			 * Try for an ad to display:
			 */
			if (fCallback != null) fCallback.doRequestMSCAdUsingKeyword(currentMSCKeyword);

			/**
			 * Save off the current filters, in case
			 * they need to be restored.
			 */
			fPrevSearchFilter = fSearchFilter;
			fPrevSearchBarState = fSearchBarState;
			/**
			 * Determine if we should refresh the global
			 * info (FYI's for majors etc).
			 */
			double lat =  fLocManager.getLatitude();
			double lng =  fLocManager.getLongitude();

			// The position is compared with the previous search before the new coordinates
			// overwrite it further down; moving more than 100 distance units or a pending
			// fRefreshInfo allows an info refresh.
			if (Utilities.distance(lat, lng, fCurrentLatitude, fCurrentLongitude) > 100 || fRefreshInfo) {
				/**
				 * Only refresh majors if we don't have an experience
				 * selected, or we have no location FYI.
				 */
				if (getCurExperience() == null || search.getLocationFYI().size() == 0) {
					if (fRefreshInfo) {
						/**
						 * Clear out previous FYI's for majors.
						 */
						fFYIQueue.clearAll();
						fRefreshInfo = false;
					}
					/**
					 * Actually enqueue the info fetch.
					 */
					if (getCurExperience() == null) {
						ServerV3Info info = new ServerV3Info(new InfoResultsDelegate());
						ServerConnection.getInstance().enqueueRequest(info);
					}
				}
			}
			/**
			 * Update UI elements with retrieved info:
			 */
			fCurrentPOIs = search.getPois();
			fCurrentLocation = search.getStreet();
			fCurrentLatitude = search.getLatitude();
			fCurrentLongitude = search.getLongitude();
			// Replaces the queued location FYI items with those of this search.
			fFYIQueue.updateFYIContents(search.getLocationFYI(), false);
			if (expSwitch) {
				updateExperienceQueues(search.getLocalExperiences(),
						search.getRemoteExperiences(), search.getBrandExperience());
			}
			// The in-flight marker is cleared before updateExperiences so that an auto-switch it
			// triggers is able to start its own search through runSearch.
			completeSearchState();
			if (fCallback != null) fCallback.doUpdateSearchResults();
			hideSearchOverlay();
			if (expSwitch)
			{
				updateExperiences(search.getLocalExperiences(), search.getRemoteExperiences());
			}
		}

		/**
		 * Closes one overlay, chosen in order: startup first, then experience switch, then the
		 * plain search overlay, clearing the matching flag.
		 */
		private void hideSearchOverlay() {
			if (fStartup) {
				if (fCallback != null) fCallback.doHideStartupOverlay();
				fStartup = false;
			} else if (fSwitchExperience) {
				if (fCallback != null) fCallback.doHideExperienceSwitch();
				fSwitchExperience = false;
			} else {
				if (fCallback != null) fCallback.doHideSearchOverlay();
			}
		}

		/**
		 * Dequeues the running search, restores the goto location and the previous filter and
		 * search bar, then closes the overlay; ignored once results have started being applied.
		 */
		public void cancelSearch() {
			if (!ftooLateToCancel) {
				if (fCurrentSearch != null) {
					ServerConnection.getInstance().dequeueRequest(fCurrentSearch);
				}
				if (fPrevGotoState != null) {
					fLocManager.restoreSaveState(fPrevGotoState);
				}
				fSearchFilter = fPrevSearchFilter;
				fSearchBarState = fPrevSearchBarState;
				completeSearchState();
				hideSearchOverlay();
			}
		}

		public boolean isSearching() {
			return fCurrentSearch != null;
		}

		public List<PointOfInterest> getPOIs() {
			return fCurrentPOIs;
		}

		public String getCurrentLocation() {
			return fCurrentLocation;
		}

		/**
		 * The caller has already moved the location manager; oldState is kept so that a cancelled
		 * search can move it back.
		 */
		public void fireGotoSearch(LocManager.SaveState oldState) {
			fPrevGotoState = oldState;
			fPrevSearchFilter = fSearchFilter;
			fPrevSearchBarState = fSearchBarState;
			runSearch();
		}

		/**
		 * Installs a new filter and search bar state and searches; the previous ones are kept for
		 * cancelSearch.
		 */
		public void doSearch(SearchFilter filter, SearchBarState searchBarState) {
			fPrevGotoState = null;
			fPrevSearchFilter = fSearchFilter;
			fPrevSearchBarState = fSearchBarState;
			fSearchFilter = filter;
			fSearchBarState = searchBarState;
			runSearch();
		}

		public List<CategoryLabel> getCategories() {
			return fCategories;
		}

		/**
		 * True for a free-text search, or for a category search whose ident is not in the current
		 * category set; e.g. a bar state for a category missing after an experience switch counts
		 * as custom. No search bar state means false.
		 */
		public boolean getCustomSearchActive() {
			boolean custom;
			if (fSearchBarState == null) {
				custom = false;
			} else {
				if (fSearchBarState.isCategory()) {
					for (CategoryLabel c : fCategories) {
						if (c.getIdent() == fSearchBarState.getIdent()) {
							return false;
						}
					}
					return true;
				} else {
					custom = true;
				}
			}
			return custom;
		}

		public String getSearchLabel() {
			return fSearchBarState == null ? "Your Surroundings" : fSearchBarState.getLabel();
		}

		public boolean getExperiencesActive()
		{
			// True when either queued experience list exists and holds at least one entry.
			if ( (fLocalExperiencesQueued != null && fLocalExperiencesQueued.size() > 0) ||
					(fRemoteExperiencesQueued != null && fRemoteExperiencesQueued.size() > 0) )
				return true;
			else
				return false;
		}

		public SearchBarState getSearchBarState() {
			return fSearchBarState;
		}

		public void refreshSearch() {
			fPrevGotoState = null;
			fPrevSearchFilter = fSearchFilter;
			fPrevSearchBarState = fSearchBarState;

			runSearch();
		}

		/**
		 * Searches again only when the device has moved more than 10 distance units from the last
		 * search position.
		 */
		public void refreshSearchIfNeeded() {
			double lat =  fLocManager.getLatitude();
			double lng =  fLocManager.getLongitude();
			if (Utilities.distance(lat, lng, fCurrentLatitude, fCurrentLongitude) > 10)
				refreshSearch();
		}

		/**
		 * A null label clears the filter, returning to the plain surroundings search labelled
		 * "Your Surroundings".
		 */
		public void doSearch(CategoryLabel label) {
			if (label == null) {
				doSearch(null, null);
			} else {
				doSearch(
						SearchFilter.initWithCategoryLabel(label),
						new SearchBarState(label.getIdent(), true, label.getName()));
			}
		}

		public boolean switchingExperience() {
			return fSwitchExperience;
		}

		public String getExperienceName() {
			return fCurExperience == null ? "Ralmelia" : fCurExperience.getName();
		}

		public String getExperienceSplashUrl() {
			return fCurExperience == null ? null : fCurExperience.getSplashURL();
		}

		/**
		 * Reverts a pending switch: stops the init request, restores the previous experience and
		 * categories, and lets cancelSearch restore the filter state.
		 */
		public void cancelExperienceSwitch() {
			if (fSwitchExperience) {
				if (fCallback != null) fCallback.doHideExperienceSwitch();
				if (fMobileInit != null) {
					ServerConnection.getInstance().dequeueRequest(fMobileInit);
				}
				fCurExperience = fPrevExperience;
				fCategories = fPrevCategories;
				cancelSearch();
				if (fCallback != null) fCallback.doUpdateExperience();
				fPrevExperience = null;
				fPrevCategories = null;
				fSwitchExperience = false;
			}
		}

		/**
		 * Starts a switch to e, with null meaning the default experience. The filters are reset
		 * and snapshotted for cancellation, and fRefreshInfo forces new info. A null target
		 * reloads the built-in categories and searches at once; any other target first fetches its
		 * init data through ExperienceSwitchCallback.
		 */
		private void switchToExperience(Experience e) {
			// The ad keyword is emptied and the ad hidden only for a non-default experience.
			if((e != null) && !e.equals(fDefaultExperience)) {
				currentMSCKeyword = "";
				if(fCallback != null) fCallback.doHideMSCAd();
			}
			fPrevGotoState = null;
			fPrevSearchFilter = fSearchFilter;
			fPrevSearchBarState = fSearchBarState;
			fSearchFilter = null;
			fSearchBarState = null;
			fPrevExperience = fCurExperience;
			fPrevCategories = fCategories;
			fRefreshInfo = true;
			fCurExperience = e;
			if (e != null) setMapInfo(e.getMapURL(), e.getMinLat(), e.getMinLng(), e.getMaxLat(), e.getMaxLng());
			fSwitchExperience = true;
			if (fCallback != null) {
				fCallback.doUpdateExperience();
				fCallback.doUpdateSearchBar();
				fCallback.doShowExperienceSwitch();
			}
			if (e == null) {
				fCategories = fInitData.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
				refreshCategories();
				runSearch();
			} else {
				fMobileInit = new ServerV3MobileInit(new ExperienceSwitchCallback());
				ServerConnection.getInstance().enqueueRequest(fMobileInit);
			}
		}

		/*
		 * See if the default experience needs to be updated,
		 * by looking at brand experience returned from the
		 * search.
		 */
		private void updateExperienceQueues(ArrayList<Experience> localExperiences,
		                                    ArrayList<Experience> remoteExperiences, Experience theBrandExperience) {
			fLocalExperiencesQueued = localExperiences;
			fRemoteExperiencesQueued = remoteExperiences;
			/**
			 * See if default experiences have changed:
			 */
			if (theBrandExperience != null) {
				// Replaces element 0, so createExperienceLists must have created
				// fDefaultExperienceAsList before a search returns a brand experience.
				fDefaultExperience = theBrandExperience;
				fDefaultExperienceAsList.set(0, theBrandExperience);
			}
		}


		/**
		 * After a search, chooses whether to auto-switch. If a switch was just made, it only
		 * reports an empty result set. Otherwise it scans the local experiences: the last
		 * auto-switch entry that is neither the current nor the exited experience becomes the
		 * target. The current experience counts as out of range when its ident is not the brand
		 * ident and it is absent from the list. An exited ident no longer in the list is
		 * forgotten.
		 */
		private void updateExperiences(ArrayList<Experience> localExperiences,ArrayList<Experience> remoteExperiences)
		{
			if (fCallback != null) fCallback.doUpdateExperienceList();
			if (sharedInstance().expSwitchInProgress) {
				sharedInstance().expSwitchInProgress = false;
				if (sharedInstance().getPOIs() != null && sharedInstance().getPOIs().size() == 0) {
					// post a message about no results in this experience
					if (fCallback != null) fCallback.doshowNoResultsOverlay();
				}
			} else {
				// figure out which experience we should be switching to, if any
				int experience = this.getExperienceID();
				int brandID = RalmeliaSettings.sharedInstance().getBrandID();

				boolean userDidLeaveRemoteExperience = true;
				boolean isBetweenExperiences = experience != brandID;
				Experience switchToThisExperience = null;

				for (Experience e : fLocalExperiencesQueued) {
					if (e.isAutoSwitch()) {
						if ((e.getIdent() != fExitExperienceID) && (e.getIdent() != experience)) {
							switchToThisExperience = e;
						}
					}

					if(e.getIdent() == experience) {
						isBetweenExperiences = false;
					}

					if(e.getIdent() == fExitExperienceID) {
						userDidLeaveRemoteExperience = false;
					}
				}

				if(userDidLeaveRemoteExperience) fExitExperienceID = -1;

				// With no auto-switch target but the current experience out of range, the target
				// stays null, e.g. current ident 5 missing from the local list and not the brand
				// ident switches back to the default.
				if (switchToThisExperience != null || isBetweenExperiences) {
					// Outside the current experience's area with nothing to switch to, the null
					// target brings the default experience back.

					if(fCurExperience != switchToThisExperience)
						switchToExperience(switchToThisExperience);
				}
			}
		}

		/**
		 * @return the experience ident of the current experience
		 */
		public int getExperienceID() {
			// Falls back to the configured brand ident while no experience is selected.
			return (fCurExperience == null
					? RalmeliaSettings.sharedInstance().getBrandID()
					: fCurExperience.getIdent());
		}

		public Experience getCurExperience() {
			return fCurExperience;
		}

		public int getCurrentSelected()
		{
			return fCurrentSelected;
		}
		public void setCurrentSelected(int newval)
		{
			fCurrentSelected = newval;
		}

		/**
		 * Index into the cached local list, for example the overlay selection held in
		 * fCurrentSelected.
		 */
		public Experience findExperienceLocal(int isearch)
		{
			return fLocalExperiencesQueued.get(isearch);
		}

		public Experience findExperienceRemote(int isearch)
		{
			return fRemoteExperiencesQueued.get(isearch);
		}

		/**
		 * Builds the one-element default list around a built-in default experience; the list
		 * getters and updateExperienceQueues depend on it having run.
		 */
		public void createExperienceLists() {
			fCurExperienceAsList = new ArrayList<Experience>(1);
			fDefaultExperienceAsList = new ArrayList<Experience>(1);
			fDefaultExperience = new Experience();
			fDefaultExperience.setDemoData(true, "", "default", 1, "Ralmelia", "{maxLng=-118.352497, minLng=-118.358663, maxLat=34.14264, map_url=images/experiences/UHHNcustommap.png, minLat=34.136147}", "images/experiences/ralmelia_background.png", "The Default Ralmelia Experience");
			fDefaultExperienceAsList.add(fDefaultExperience);
		}

		public List<Experience> getDefaultExperienceAsList() {
			return (fDefaultExperienceAsList);
		}

		/**
		 * Returns the same list object on every call, refilled each time, so a list returned
		 * earlier changes with it.
		 */
		public List<Experience> getCurExperienceAsList() {
			fCurExperienceAsList.clear();
			if (fCurExperience == null) {
				fCurExperienceAsList.add(fDefaultExperience);
			} else {
				fCurExperienceAsList.add(fCurExperience);
			}
			return (fCurExperienceAsList);
		}

		//just return the value of varible fLocalExperiencesQueued
		public List<Experience> getLocalExperiences() {
			return fLocalExperiencesQueued;
		}

		//just return the value of varible fRemoteExperiencesQueued
		public List<Experience> getRemoteExperiences() {
			return fRemoteExperiencesQueued;
		}

		public int getNumLocalExperiences() {
			return fLocalExperiencesQueued.size();
		}

		// This experience set is used when the user hits 'apply' in the experience selection overlay
		public void setExperience(Experience e) {
			sharedInstance().clearFYIList();

			if(e != null)
				ImageQueue.sharedQueue().imageFromURL(e.getSplashURL());

			fCallback.doHideExperienceOverlay();
			//if experience != default exp, then do experience switch, otherwise switch to default
			if((e != null) && !e.equals(fDefaultExperience)) {
				switchToExperience(e);
					GotoLocation location = e.getGoto_location();
					if ((location != null) && (e.getAvailAtMyLocation() == false)) {
						/**
						 * goto this location.
						 */
						LocManager lm = sharedInstance().locationManager();
						LocManager.SaveState oldState = lm.getCurrentState();
						lm.setLocation(location.getLatitude(), location.getLongitude(), location.getName());
						sharedInstance().fireGotoSearch(oldState);
					}
			} else {
				// The experience left is not auto-switched to again while it stays local.
				fExitExperienceID = getExperienceID();
				fCurExperience = null;
				//have to keep location where user went when selecting non-default exp
				LocManager lm = sharedInstance().locationManager();
				// The location is re-set to its current coordinates with GPS kept on.
				lm.setLocationKeepGPSon(lm.getLatitude(), lm.getLongitude(), "Current");
				switchToExperience(e);
				sharedInstance().doSearch(null);
				if (fCallback != null) fCallback.doUpdateSearchBar();
			}
		}

		public void setMapInfo(String dMapURL, double dMinLat, double dMinLng, double dMaxLat, double dMaxLng)
		{
			mapURL = dMapURL;
			minLat = dMinLat;
			minLng = dMinLng;
			maxLat = dMaxLat;
			maxLng = dMaxLng;
		}

		//getter methods for individual map info fields
		public String getMapURL() {
			return mapURL;
		}

		public double getMinLat() {
			return minLat;
		}

		public double getMinLng() {
			return minLng;
		}

		public double getMaxLat() {
			return maxLat;
		}

		public double getMaxLng() {
			return maxLng;
		}

		public void clearFYIList()
		{
			fFYIQueue.clearAll();
		}

		/**
		 * Matches by ident; always false while the default experience is active.
		 */
		public boolean isCurrentExperience(Experience thisExperience)
		{
			return fCurExperience != null &&
					fCurExperience.getIdent() == thisExperience.getIdent();
		}

		/**
		 * Completes an experience switch: the categories come from the init request, and the flag
		 * set here makes the following search skip the auto-switch check.
		 */
		private class ExperienceSwitchCallback implements ServerRequest.Delegate {
			public void requestCompleted(ServerRequest req) {
				/**
				 * Take the category set delivered with the
				 * experience, then search again:
				 */
				fCategories = fMobileInit.getCategory();
				fMobileInit = null;
				if (fCallback != null) fCallback.doUpdateSearchBar();


				sharedInstance().expSwitchInProgress = true;

				runSearch();

			}

			/**
			 * A failed init request reverts the switch and reports the error to the UI.
			 */
			public void requestFailed(ServerRequest req, Throwable ex) {
				fMobileInit = null;
				cancelExperienceSwitch();
				if (fCallback != null) fCallback.doShowExperienceFailed(ex);
			}

			@Override
			public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
				requestFailed(req, ex);
			}
		}

		/**
		 * Feeds info FYI items into the queue; failures are ignored and the queue keeps its
		 * contents.
		 */
		private class InfoResultsDelegate implements ServerRequest.Delegate {
			public void requestCompleted(ServerRequest req) {
				ServerV3Info info = (ServerV3Info)req;
				fFYIQueue.updateFYIContents(info.getFyis(), true);
			}

			public void requestFailed(ServerRequest req, Throwable ex) {
			}

			@Override
			public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
				requestFailed(req, ex);
			}
		}

		private class CategoryResultsDelegate implements ServerRequest.Delegate {

			/**
			 * Only checks that a cache key was given; the key is not stored.
			 */
			public CategoryResultsDelegate(String theCacheKey) {
				if (theCacheKey == null) {
					throw new NullPointerException(
							"Invalid value for parameter \"theCacheKey\"");
				}
			}

			/**
			 * Installs the server's category set and remembers its last-modified value for the
			 * next revalidation.
			 */
			public void requestCompleted(ServerRequest req) {
				ServerV3Category cats = (ServerV3Category)req;
				lastModified = cats.getLastModified();
				fCategories = (ArrayList<CategoryLabel>)cats.getCategories();
				if (fCallback != null) fCallback.doUpdateSearchBar();

			}
			/**
			 * Failures keep the current category set.
			 */
			public void requestFailed(ServerRequest req, Throwable ex) {
			}

			@Override
			public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
			}
		}

		/**
		 * Results that arrive after the search was cancelled, when fCurrentSearch is null, are
		 * ignored.
		 */
		private class SearchResultsDelegate implements ServerRequest.Delegate {
			public void requestCompleted(ServerRequest req) {
				if (fCurrentSearch != null) {
					ftooLateToCancel = true;
					ServerV3Search search = (ServerV3Search)req;
					finishSearch(search, true);
				}
			}

			public void requestFailed(ServerRequest req, Throwable ex) {
				if (fCurrentSearch != null) {
					// Cleared first so that cancelSearch does not try to dequeue the failed
					// request, while it still restores the previous filter state.
					fCurrentSearch = null;
					cancelSearch();
					if (fCallback != null) fCallback.doShowSearchFailed(ex);
				}
			}

			@Override
			public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
				requestFailed(req, ex);
			}
		}

		/**
		 * UI hooks the model calls; set with setCallback and removed with clearCallback.
		 */
		public interface Callback {

			public void doShowStartupOverlay();

			public void doHideStartupOverlay();

			public void doShowStartupSearching();

			public void doshowNoResultsOverlay();

			public void doUpdateLocation();

			public void doUpdateSearchBar();

			public void doShowSearchOverlay();

			public void doHideSearchOverlay();

			public void doUpdateSearchResults();

			public void doShowSearchFailed(Throwable ex);

			public void doShowExperienceSwitch();

			public void doHideExperienceSwitch();

			public void doUpdateExperience();

			public void doShowExperienceFailed(Throwable ex);

			public void doUpdateFYIDisplay(FYIView.Display curFYI);

			public void doshowConnectionFailedAlert();

			public void doUpdateExperienceList();

			public void doHideExperienceOverlay();

			public void doRequestMSCAd();

			public void doHideMSCAd();

			public void doRequestMSCAdUsingKeyword(String mscKeyword);

			public void doShowUpdatingCategoriesOverlay();

			public void doHideUpdatingCategoriesOverlay();

		}

		/**
		 * The first call creates the model and runs init. gModel is assigned before init, so a
		 * call back into sharedInstance during init returns this same instance instead of building
		 * another.
		 */
		public static RalmeliaModel sharedInstance() {
			if (gModel == null) {
				gModel = new RalmeliaModel();
				gModel.init();
			}
			return gModel;
		}

		/**
		 * Order matters: the location manager must exist before finishSearch reads it, and the
		 * restored search runs before startup mode is set, so its overlay handling sees no
		 * startup.
		 */
		private void init() {
			/**
			 * Setup the handler for updates to the
			 * current location (from the SDK):
			 */
			fLocManager = new LocManagerImpl(RalmeliaApplication.sharedApplication(), new LocManagerCallback());
			/**
			 * Last search might have been saved to
			 * phone, so default to that for current
			 * set of POI's.
			 */
			ServerV3Search search = ServerV3Search.initFromSavedFile();
			if (search != null) {
				finishSearch(search, false);
			}
			fStartup = true;
			fStartSearch = true;
			if (fCallback != null) fCallback.doShowStartupOverlay();
			// The first FYI rotation waits five seconds.
			fFYITimer = System.currentTimeMillis() + 5000L;

			/**
			 * Timer setup:
			 */
			UITimer.sharedInstance().startRepeating(1000, new Runnable() {
				@Override
				public void run() {
					refreshFYIItem();

					if (MSCADCountdown > 0) {
						MSCADCountdown--;
						if (MSCADCountdown == 0) {
							if (fCallback != null) fCallback.doHideMSCAd();
						}
					}
					if (adAttemptInProgress) {
						adTimeout--;
						adAttemptInProgress = false;
						if (adTimeout == 0) {
							if (adAttemptagain && fCallback != null)
								fCallback.doRequestMSCAd();
						}
					}
				} // public void run() {
			});

			refreshCategories();
		}

		/**
		 * The first location update during startup starts the initial search once; later updates
		 * only notify the UI.
		 */
		private class LocManagerCallback implements LocManagerDelegate {
			public void locationManagerUpdated(LocManager lm) {
				if (fCallback != null) fCallback.doUpdateLocation();
				if (fStartup && fStartSearch) {
					fStartSearch = false;
					if (fCallback != null) fCallback.doShowStartupSearching();
					lm.initConnectSequenceDone();
					refreshSearch();
				}
			}

			public void locationManagerFailed(LocManager locManager) {
				if (fCallback != null) {
					fCallback.doshowConnectionFailedAlert();
				}
			}

			/**
			 * Disabling location is ignored.
			 */
			public void locationManagerDisabled(LocManager locManager) {
				return;
			}
		}

		/**
		 * Refreshes the category set. A matching cache key revalidates the current set against the
		 * server; otherwise the cached set is loaded and a request is sent. If the cache cannot be
		 * read, the current categories are kept, falling back to the built-in set when there are
		 * none, and the server is asked for new ones.
		 */
		public void refreshCategories()
		{
			String cacheKey = ServerV3Category.cacheKey();
			CategoryResultsDelegate delegate = new CategoryResultsDelegate(cacheKey);

            /* Same cache key as before: ask the server for the
             * category set, passing the current one and its
             * last-modified time.
             */
			if (cacheKey.equals(this.cacheKey)) {
				ServerV3Category request = new ServerV3Category(delegate,
						fCategories, lastModified);
				ServerConnection.getInstance().enqueueRequest(request);
			} else {
            /* Use the cached category set if there is one; otherwise keep
             * the current or default category set and fetch from the server.
             */
				try {
					ServerV3Category request =
							ServerV3Category.createFromCache(cacheKey, delegate);
					fCategories = (ArrayList<CategoryLabel>) request.getCategories();
					ServerConnection.getInstance().enqueueRequest(request);
				} catch (IOException | ClassNotFoundException e) {
					/**
				 	* Load up the default set of categories, while
					* searching for new version (which will probably
					* need to be used for subsequent searches):
					*/
					RalmeliaModel model = sharedInstance();
					List<CategoryLabel> temp = model.getCategories();
					if (temp != null)
					{
						fCategories = (ArrayList<CategoryLabel>) temp;
					}
					if (fCategories != null) {
						ServerV3Category c = new ServerV3Category(delegate);
						ServerConnection.getInstance().enqueueRequest(c);
					} else {
						Init init = new Init();
						fCategories = init.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
						ServerConnection.getInstance().enqueueRequest(
								new ServerV3Category(delegate));
					}
				}
			}
		}

		/**
		 * Hides the current ad, allows a retry, and maps a category ident to the ad keyword used
		 * after the next search; an unlisted ident gives an empty keyword, as does any active
		 * non-default experience.
		 */
		public void doNewMSCAd(int ident) {
			if (fCallback != null) fCallback.doHideMSCAd();
			sharedInstance().adAttemptagain = true;

			String kw = "";
			if (ident == 293) kw = "RALMELIABarsAndNightclubs";
			if (ident == 300) kw = "RALMELIAMoviesAndEntertainment";
			if (ident == 312) kw = "RALMELIABanks";
			if (ident == 313) kw = "RALMELIAGroceriesAndEssentials";
			if (ident == 321) kw = "RALMELIAShopping";
			if (ident == 335) kw = "RALMELIALookingGood";
			if (ident == 345) kw = "RALMELIAArtsAndCulture";
			if (ident == 355) kw = "RALMELIASportsAndRecreation";
			if (ident == 373) kw = "RALMELIAGasStations";
			if (ident == 398) kw = "RALMELIAKidsAndPets";
			if (ident == 265) kw = "RALMELIADining";
			if (ident == 281) kw = "RALMELIAFastFoodAndSnacks";
			if (ident == 292) kw = "RALMELIACafesAndCoffeeShops";

			if (ident == 392 || ident == 372) kw = "RALMELIATransport";

			if (ident == 383) kw = "RALMELIAHotelAndTravel";
			if (ident == 406) kw = "RALMELIAServices";

			currentMSCKeyword = kw;

			if ((fCurExperience != null) && !fCurExperience.equals(fDefaultExperience))
				currentMSCKeyword = "";

		}

		public LocManager locationManager() {
			return fLocManager;
		}
	}
