/*
 * Holds the app-wide client state for location-based search, rotating FYI tips and switchable
 * experiences, and reports changes to one UI Callback. A search starts from doSearch,
 * refreshSearch or fireGotoSearch. These snapshot the current filter, search-bar state and
 * sometimes the location, then runSearch enqueues a single ServerV3Search. Its delegate then runs
 * finishSearch, or on failure cancelSearch, which restores the snapshots. Switching experience
 * also snapshots the experience and categories, fetches new categories with ServerV3MobileInit and
 * searches again; each search finished by the server may then auto-switch to another nearby
 * experience. A one-second UI timer rotates FYI items, and categories are refreshed from cache and
 * server in the background.
 */
package com.ralmelia.android.client.fillin;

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
     * Hooks through which the model drives overlays and refreshes, called from model methods and
     * from the server and location delegates. Nearly every call is guarded by a null check on
     * fCallback, so with no callback attached the state still changes but nothing is shown.
     */
    public interface Callback {
        void doShowExperienceFailed(Throwable ex);
        void doShowStartupOverlay();
        void doHideStartupOverlay();
        void doUpdateExperience();
        void doUpdateSearchBar();
        void doHideSearchOverlay();
        void doUpdateSearchResults();
        void doShowSearchOverlay();
        void doUpdateLocation();
        void doUpdateFYIDisplay(FYIView.Display theDisplay);
        void doShowExperienceSwitch();
        void doHideExperienceSwitch();
        void doHideExperienceOverlay();
        void doUpdateExperienceList();
        void doshowConnectionFailedAlert();
        void doShowStartupSearching();
        void doShowUpdatingCategoriesOverlay();
        void doHideUpdatingCategoriesOverlay();
		void doshowNoResultsOverlay();
        void doShowSearchFailed(Throwable theError);
    }
    
    // instance state
    private static RalmeliaModel gModel;
    /**
     * One-element list reused and refilled by every getCurExperienceAsList call.
     */
    private ArrayList<Experience> fCurExperienceAsList;
    /**
     * One-element list created by createExperienceLists whose only entry is replaced by the brand
     * experience a switching search returns.
     */
    private ArrayList<Experience> fDefaultExperienceAsList;
    /**
     * Local and remote experiences from the last search finished by the server; null until such a
     * search arrives.
     */
    private List<Experience> fLocalExperiencesQueued;
    private List<Experience> fRemoteExperiencesQueued;
    private Experience fDefaultExperience;
    private LocManager fLocManager;
    /**
     * True until the first location update starts the startup search, or until startup or
     * auto-search is cancelled.
     */
    private boolean fStartSearch;
    /**
     * Startup overlay is showing; hideSearchOverlay clears it when the first result arrives.
     */
    private boolean fStartup;
    private Callback fCallback;
    private Experience fCurExperience;
    /**
     * The fPrev fields are snapshots taken when a search or switch begins, restored by
     * cancelSearch and cancelExperienceSwitch and cleared by completeSearchState.
     */
    private Experience fPrevExperience;
    private ArrayList<CategoryLabel> fPrevCategories;
    private ArrayList<CategoryLabel> fCategories;
    private SearchBarState fSearchBarState;
    private SearchBarState fPrevSearchBarState;
    private SearchFilter fSearchFilter;
    private SearchFilter fPrevSearchFilter;
    private LocManager.SaveState fPrevGotoState;
    /**
     * Request in flight; while it is set, runSearch enqueues nothing new and isSearching returns
     * true.
     */
    private ServerV3Search fCurrentSearch;
    private String fCurrentLocation = "Searching for your location";
    /**
     * Position of the last finished search, compared with the location manager to judge how far
     * the user has moved since.
     */
    private double fCurrentLatitude;
    private double fCurrentLongitude;
    private List<PointOfInterest> fCurrentPOIs;
    /**
     * Set by switchToExperience so the next finished search can empty the FYI queue and refetch
     * general info.
     */
    private boolean fRefreshInfo;
    private FYIQueue fFYIQueue;
    private FYIView.Display fCurrentFYI;
    /**
     * True from switchToExperience until the following search hides the switch overlay or the
     * switch is cancelled.
     */
    private boolean fSwitchExperience;
    /**
     * Set when results arrive, after which cancelSearch does nothing, so results being applied are
     * not rolled back.
     */
    private boolean ftooLateToCancel;
    private ServerV3MobileInit fMobileInit;
    /**
     * Wall-clock time in milliseconds after which refreshFYIItem rotates the FYI display.
     */
    private long fFYITimer;
    private String mapURL;
    private String lastModified;
    private String cacheKey;
   	private int fCurrentSelected;
   	
   	private double minLat;
   	private double minLng;
   	private double maxLat;
   	private double maxLng;
    /**
     * Set when ServerV3MobileInit finishes, so the next search's updateExperiences only reports
     * empty results instead of auto-switching again.
     */
    private boolean expSwitchInProgress;

    private int fExitExperienceID;

	private Init fInitData;

    /**
     * Private so instances come only from sharedInstance; categories start from the built-in Init
     * data for the configured language until refreshCategories replaces them.
     */
    private RalmeliaModel() {
    	fFYIQueue = new FYIQueue();
        fCurrentFYI = new FYIView.Display();
        fExitExperienceID = -1; //stands for none
    	fCurrentSelected = 0;
        expSwitchInProgress = false;
	    fInitData = new Init();
	    fCategories = fInitData.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
    }
    
    public LocManager locationManager() {
        return fLocManager;
    }
    
    /**
     * gModel is assigned before init runs, so any call inside init that reaches sharedInstance,
     * such as the cache-failure path of refreshCategories, gets this instance rather than building
     * a second one.
     */
    public static RalmeliaModel sharedInstance() {
        if (gModel == null) {
            gModel = new RalmeliaModel();
            gModel.init();
        }
        return gModel;
    }
    
    /**
     * The location manager must exist before finishSearch, which reads its coordinates. A search
     * saved by an earlier run is applied with expSwitch false, so its POIs and FYIs show without
     * touching the experience queues. The startup flags then let the first location update run a
     * fresh search.
     */
    private void init() {
        fLocManager = new LocManagerImpl(
                RalmeliaApplication.sharedApplication(),
                new LocManagerCallback());
        ServerV3Search search = ServerV3Search.initFromSavedFile();
        if (search != null) {
            finishSearch(search,false);
        }
        fStartup = true;
        fStartSearch = true;
        if (fCallback != null) {
            fCallback.doShowStartupOverlay();
        }
        // The timer ticks every second, but refreshFYIItem acts only once this deadline has
        // passed, so the first rotation waits at least 5 seconds.
        fFYITimer = System.currentTimeMillis() + 5000;
        UITimer.sharedInstance().startRepeating(1000, new Runnable() {
            @Override
			public void run() {
                refreshFYIItem();
            }
        });
        refreshCategories();
    }

    /**
     * After the deadline, takes one item from the queue and keeps it for item.getTime() seconds;
     * for example a time of 7.5 puts the next deadline 7500 ms later. An empty or null result
     * leaves the current display and retries in 5 seconds.
     */
    private void refreshFYIItem() {
        long t = System.currentTimeMillis();
        if (t > fFYITimer) {
            Collection<LocationFYI> fyi = fFYIQueue.getNextFYI(1);
            if ((fyi != null) && (fyi.size() >= 1)) {
                LocationFYI item = fyi.iterator().next();
                fCurrentFYI = new FYIView.Display(item);
                fFYITimer = t + (long)(1000.0*item.getTime());
                if (fCallback != null) {
                    fCallback.doUpdateFYIDisplay(fCurrentFYI);
                }
            } else {
                fFYITimer = t + 5000;
            }
        }
    }
    
    public FYIView.Display getCurrentFYIDisplay() {
        return fCurrentFYI;
    }

    /**
     * Shows the POI at once and holds it for 3 seconds before the rotation may replace it; a null
     * POI changes nothing.
     */
    public void setCurrentFYIFromPOI(PointOfInterest poi) {
        if (poi != null) {
            fCurrentFYI = new FYIView.Display(poi);
            fFYITimer = System.currentTimeMillis() + 3000;
            if (fCallback != null) {
                fCallback.doUpdateFYIDisplay(fCurrentFYI);
            }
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
     * Clearing both flags stops the first location update from starting the automatic search, and
     * later hides fall through to the non-startup overlays.
     */
    public void cancelStartup() {
        fStartup = false;
        fStartSearch = false;
    }
    
    public void cancelAutoSearch() {
        fStartSearch = false;
    }
    
    /**
     * If a search is already in flight, nothing new is enqueued. The search overlay is skipped
     * during startup and experience switches, which have their own overlays.
     */
    private void runSearch() {
        ftooLateToCancel = false;
        if (fCurrentSearch == null) {
            fCurrentSearch = new ServerV3Search(new SearchResultsDelegate(),20);
            fCurrentSearch.setSearchFilter(fSearchFilter);
            ServerConnection.getInstance().enqueueRequest(fCurrentSearch);
            if (!fStartup && !fSwitchExperience && fCallback != null) {
                fCallback.doShowSearchOverlay();
            }
            if (fCallback != null) {
                fCallback.doUpdateSearchBar();
            }
        }
    }
    
    /**
     * Dropping every snapshot here means a later cancel has nothing to roll back to.
     */
    private void completeSearchState() {
        fPrevGotoState = null;
        fPrevSearchFilter = null;
        fPrevSearchBarState = null;
        fCurrentSearch = null;
        fPrevExperience = null;
        fPrevCategories = null;
        if (fCallback != null) {
            fCallback.doUpdateSearchBar();
        }
    }
    
    /**
     * The distance test must run before the current coordinates are overwritten below, because it
     * compares the new location with the previous result's position.
     */
    private void finishSearch(ServerV3Search search, boolean expSwitch) {
        fPrevSearchFilter = fSearchFilter;
        fPrevSearchBarState = fSearchBarState;
        double lat = fLocManager.getLatitude();
        double lng = fLocManager.getLongitude();
        // Refreshing happens only after a move of more than 100 units as measured by
        // Utilities.distance, or when a switch asked for it. The queue is emptied only when no
        // experience is active or the search brought no FYIs. Info is requested only when no
        // experience is active. Otherwise fRefreshInfo stays set for a later search.
        if ((Utilities.distance(lat, lng, fCurrentLatitude, fCurrentLongitude) > 100.0) || fRefreshInfo) {
            if ((getCurExperience() == null) || (search.getLocationFYI().size() == 0)) {
                if (fRefreshInfo) {
                    fFYIQueue.clearAll();
                    fRefreshInfo = false;
                }
                if (getCurExperience() == null) {
                    ServerV3Info info = new ServerV3Info(new InfoResultsDelegate());
                    ServerConnection.getInstance().enqueueRequest(info);                
                }
            }
        }
        fCurrentPOIs = search.getPois();
        fCurrentLocation = search.getStreet();
        fCurrentLatitude = search.getLatitude();
        fCurrentLongitude = search.getLongitude();
        fFYIQueue.updateFYIContents(search.getLocationFYI(), false);
        // Queues are filled before the callbacks so the UI reads the new lists. updateExperiences
        // runs last because it may start another switch: its fresh snapshots and switch overlay
        // would otherwise be wiped by completeSearchState and hidden by hideSearchOverlay.
        if (expSwitch)
        	updateExperienceQueues(
                    search.getLocalExperiences(),
                    search.getRemoteExperiences(),
                    search.getBrandExperience()
                    );
        completeSearchState();
        if (fCallback != null) {
            fCallback.doUpdateSearchResults();
        }
        hideSearchOverlay();
        if (expSwitch)
        	updateExperiences(                
                    search.getLocalExperiences(),
                    search.getRemoteExperiences()
                    );
    }
    
    /**
     * Only one overlay is hidden: startup first, otherwise the experience switch, otherwise the
     * plain search overlay. Clearing each flag sends the next search down the plain path.
     */
    private void hideSearchOverlay() {
        if (fStartup) {
            if (fCallback != null) {
                fCallback.doHideStartupOverlay();
            }
            fStartup = false;
        } else {
            if(fSwitchExperience){
            	if (fCallback != null) {
            		fCallback.doHideExperienceSwitch();
            	}
            	fSwitchExperience = false;
            }else{
            	if (fCallback != null) {
                    fCallback.doHideSearchOverlay();
                }
            }
        }
    }
    
    /**
     * Does nothing once results are being applied. Otherwise it removes the pending request, moves
     * the location back when the search came from fireGotoSearch, and restores filter and bar
     * state from the snapshots before clearing them.
     */
    public void cancelSearch() {
        if(!ftooLateToCancel){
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
     * oldState is the location-manager state from before the caller moved the location, kept so
     * cancelSearch can move it back.
     */
    public void fireGotoSearch(LocManager.SaveState oldState) {
        fPrevGotoState = oldState;
        fPrevSearchFilter = fSearchFilter;
        fPrevSearchBarState = fSearchBarState;
        runSearch();
    }
    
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
     * True when the bar shows something other than a known category. For example, a category state
     * with ident 12 gives false when fCategories holds idents 3 and 12, but true when it holds
     * only 3. Any non-category state gives true, and no state gives false.
     */
    public boolean getCustomSearchActive() {
    	boolean result = false;
    	
    	if (fSearchBarState == null) {
    		result = false;
    	}
    	else {
    		if (fSearchBarState.isCategory()) {
    			// loop through all the categories to find one that matches.
    			boolean known = false;
    			for (CategoryLabel c : fCategories) {
    				 if (c.getIdent() == fSearchBarState.getIdent()) {
    					 known = true;
    					 break;
    				 }
    			}
    			// we couldn't find a match so don't do the default search
    			result = !known;
    		}
    		else
    			result = true;
    	}
    	
    	return result;
    }
    
    public String getSearchLabel() {
    	return (fSearchBarState == null ? "Your Surroundings" : fSearchBarState.getLabel());
    }
    
    /**
     * True when either experience queue from the last switching search has at least one entry;
     * false before any such search.
     */
    public boolean getExperiencesActive() {
    	boolean active = false;
    	
    	if ((fLocalExperiencesQueued != null) && (fLocalExperiencesQueued.size() > 0))
    		active = true;
    	else if ((fRemoteExperiencesQueued != null) && (fRemoteExperiencesQueued.size() > 0))
    		active = true;
    	
    	return active;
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
     * Uses a 10-unit threshold, smaller than the 100 units finishSearch needs before refetching
     * info, so searches rerun on shorter moves.
     */
    public void refreshSearchIfNeeded() {
        double lat = fLocManager.getLatitude();
        double lng = fLocManager.getLongitude();
        if (Utilities.distance(lat, lng, fCurrentLatitude, fCurrentLongitude) > 10.0) {
            refreshSearch();
        }
    }
    
    /**
     * A null label clears the filter and bar state for an unfiltered search; otherwise the
     * category's ident and name build a category bar state.
     */
    public void doSearch(CategoryLabel label) {
        if (label == null) {
            doSearch(null, null);
        } else {
            doSearch(SearchFilter.initWithCategoryLabel(label), new SearchBarState(label.getIdent(),true,label.getName()));
        }
    }

    public boolean switchingExperience(){
    	return fSwitchExperience;
    }

    public String getExperienceName() {
        return (fCurExperience == null ? "Ralmelia" : fCurExperience.getName());
    }

    public String getExperienceSplashUrl() {
    	return (fCurExperience == null ? null : fCurExperience.getSplashURL());
    }

    /**
     * The previous experience and categories are restored before cancelSearch, because
     * cancelSearch ends in completeSearchState, which nulls those snapshots. cancelSearch also
     * restores the filter and bar state that switchToExperience cleared. Nothing happens when no
     * switch is in progress.
     */
    public void cancelExperienceSwitch() {
    	if (fSwitchExperience) {
    		if (fCallback != null) {
                fCallback.doHideExperienceSwitch();
    		}
    		if (fMobileInit != null) {
    			ServerConnection.getInstance().dequeueRequest(fMobileInit);
    		}
    		fCurExperience = fPrevExperience;
            fCategories = fPrevCategories;
            cancelSearch();
    		if (fCallback != null) {
    			fCallback.doUpdateExperience();
    		}
    		fPrevExperience = null;
            fPrevCategories = null;
    		fSwitchExperience = false;
    	}
    }
    
    /**
     * Clears filter and bar state so the new experience starts unfiltered. For a null target, the
     * built-in categories reload and the search starts at once. Otherwise ServerV3MobileInit
     * supplies the categories first, and its callback then runs the search.
     */
    private void switchToExperience(Experience e) {
        fPrevGotoState = null;
        fPrevSearchFilter = fSearchFilter;
        fPrevSearchBarState = fSearchBarState;
        fSearchFilter = null;
        fSearchBarState = null;
        fPrevExperience = fCurExperience;
        fPrevCategories = fCategories;
		fRefreshInfo = true;
    	fCurExperience = e;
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
    
    /**
     * createExperienceLists must have run, since set(0, ...) replaces its existing element; a null
     * brand experience keeps the previous default.
     */
    private void updateExperienceQueues(ArrayList<Experience> localExperiences, ArrayList<Experience> remoteExperiences, Experience theBrandExperience) {
        fLocalExperiencesQueued = localExperiences;
        fRemoteExperiencesQueued = remoteExperiences;
        if(null != theBrandExperience) {
        	fDefaultExperience = theBrandExperience;
        	fDefaultExperienceAsList.set(0, theBrandExperience);
        }
    }
    
    /**
     * Runs at the end of every search finished by the server, after the queues were updated.
     */
    private void updateExperiences(ArrayList<Experience> localExperiences, ArrayList<Experience> remoteExperiences) {
        if (fCallback != null) {
            fCallback.doUpdateExperienceList();
        }
        // This search followed a switch, so the flag is consumed and no auto-switch is tried; the
        // no-results overlay shows only for an empty POI list, not a null one.
        if(sharedInstance().expSwitchInProgress){
        	sharedInstance().expSwitchInProgress = false;
        	//show no results
        	if(sharedInstance().getPOIs() != null && sharedInstance().getPOIs().size() == 0){
            	if (fCallback != null) {
            		fCallback.doshowNoResultsOverlay();
            	}
        	}
        }else{
        // A candidate is the last local experience marked auto-switch that is neither current nor
        // the one the user left. outsideExperience starts true only when a non-brand experience is
        // current, and becomes false if that experience is still in the local list. The loop needs
        // fLocalExperiencesQueued to be non-null.
        Experience switchExperience = null;
        int experience = getExperienceID();
        boolean outsideExperience = false;
        int brandID = RalmeliaSettings.sharedInstance().getBrandID();
        
        if(experience != brandID)
        	outsideExperience = true;
        
        boolean leftExperience = true;
        
        for(Experience e : fLocalExperiencesQueued){
        	if(e.isAutoSwitch() && e.getIdent() != fExitExperienceID && e.getIdent() != experience){
        		switchExperience = e;
        	}
        	if(e.getIdent() == experience)
        		outsideExperience = false;
        	if(e.getIdent() == fExitExperienceID)
        		leftExperience = false;
        }
        
        // The left experience stays blocked only while it is still local; once it drops out of the
        // list, it may be auto-switched to again.
        if(leftExperience)
        	fExitExperienceID = -1;
        
        // Example: current ident 7, brand 1, local list holding auto-switch idents 4 then 9 gives
        // a switch to 9. With an empty local list there is no candidate but outsideExperience is
        // true, so the null target is used.
        if(switchExperience != null || outsideExperience){
        	// Outside the current experience's area with nothing to switch to, the null target
        	// brings the default experience back.
        	if(fCurExperience != switchExperience){
				switchToExperience(switchExperience);
        	}
        }
    }
    }

    /**
     * The brand ID stands in as the ident of the default experience when none is active.
     */
    public int getExperienceID() {
    	return (fCurExperience == null ? RalmeliaSettings.sharedInstance().getBrandID() : fCurExperience.getIdent());
    }

	public Experience getCurExperience(){
		return fCurExperience;
	}
	
	public int getCurrentSelected(){
		return fCurrentSelected;
	}

	public void setCurrentSelected(int newval){
		fCurrentSelected = newval;
	}
	
	/**
	 * Takes a list index, not an experience ident, and throws if no switching search has filled
	 * the queue or the index is out of range.
	 */
	public Experience findExperienceLocal(int isearch){
		return fLocalExperiencesQueued.get(isearch);
	}
	
	public Experience findExperienceRemote(int isearch){
		return fRemoteExperiencesQueued.get(isearch);
	}
	
	/**
	 * Must run before getCurExperienceAsList, getDefaultExperienceAsList or any switching search,
	 * which use the lists built here; the default experience comes from fixed demo data.
	 */
	public void createExperienceLists(){
		fCurExperienceAsList = new ArrayList<Experience>(1);
		fDefaultExperienceAsList = new ArrayList<Experience>(1);
		fDefaultExperience = new Experience();
		fDefaultExperience.setDemoData(true, "", "default", 1, "Ralmelia", 
				"{maxLng=-118.352497, minLng=-118.358663, maxLat=34.14264, map_url=images/experiences/UHHNcustommap.png, minLat=34.136147}",
				"images/experiences/ralmelia_background.png", 
				"The Default Ralmelia Experience");
		fDefaultExperienceAsList.add(fDefaultExperience);		
	}
	
	public List<Experience> getDefaultExperienceAsList(){
		return fDefaultExperienceAsList;
	}
	
	/**
	 * Returns the same list object on every call, so a caller holding an earlier result sees its
	 * content replaced.
	 */
	public List<Experience> getCurExperienceAsList(){
		fCurExperienceAsList.clear();
		if(fCurExperience == null){
			fCurExperienceAsList.add(fDefaultExperience);
			return fCurExperienceAsList;
		}
		else{
			fCurExperienceAsList.add(fCurExperience);
			return fCurExperienceAsList;
		}
	}
	
	public List<Experience> getLocalExperiences(){
		return fLocalExperiencesQueued;
	}
	
	public List<Experience> getRemoteExperiences(){
		return fRemoteExperiencesQueued;
	}
	
	/**
	 * Throws NullPointerException until a switching search has filled the local queue.
	 */
	public int getNumLocalExperiences(){
		return fLocalExperiencesQueued.size();
	}
   	
	/**
	 * Clears the FYI queue and requests the splash image ahead of time before switching.
	 */
	public void setExperience(Experience e){
		sharedInstance().clearFYIList();
		
		if(e != null)
			ImageQueue.sharedQueue().imageFromURL(e.getSplashURL());

		fCallback.doHideExperienceOverlay();

		// The exit ID must be read before fCurExperience is nulled, or getExperienceID would
		// return the brand ID. The location then goes back to live GPS before the unfiltered
		// search starts.
		if (e == null || e.equals(fDefaultExperience)) {
			// The experience left is not auto-switched to again while it stays local.
			fExitExperienceID = getExperienceID();
			fCurExperience = null;
			LocManager lm = sharedInstance().locationManager();
	        lm.setLocationKeepGPSon(lm.getLatitude(), lm.getLongitude(), "Current");
            switchToExperience(e);
            sharedInstance().doSearch(null);
            if (fCallback != null) {
                fCallback.doUpdateSearchBar();
            }
        } else {
			switchToExperience(e);
			
			// move to the experience's location if it isn't available here
			GotoLocation location = e.getGoto_location();
			if(location != null && e.getAvailAtMyLocation() == false){
			    LocManager lm = sharedInstance().locationManager();
		        // The prior location state is saved so cancelling the goto search moves the user
		        // back.
		        LocManager.SaveState oldState = lm.getCurrentState();
		        lm.setLocation(location.getLatitude(), location.getLongitude(), location.getName());
		        sharedInstance().fireGotoSearch(oldState);
	        }
		}
	}
    
	/**
	 * Stores the map URL and bounds exactly as given, with no check that the minimums lie below
	 * the maximums.
	 */
	public void setMapInfo(String dMapURL, double dMinLat, double dMinLng, double dMaxLat, double dMaxLng){
		mapURL = dMapURL;
		minLat = dMinLat; minLng = dMinLng; maxLat = dMaxLat;  maxLng = dMaxLng;
	}
	
	public String getMapURL() {return mapURL;}
	public double getMinLat() {return minLat;}
	public double getMinLng() {return minLng;}
	public double getMaxLat() {return maxLat;}
	public double getMaxLng() {return maxLng;}

    public void clearFYIList() {
    	fFYIQueue.clearAll();
    }

	/**
	 * False while the default experience is active. Idents are compared, so a different object
	 * with the same ident still counts as current.
	 */
	public boolean isCurrentExperience(Experience thisExperience) {
		Experience current = fCurExperience;
		return (current != null && current.getIdent() == thisExperience.getIdent());
	}

    /**
     * When the key matches the stored one, a conditional request is sent with lastModified and the
     * current list. Otherwise the cached list is used at once while the same request refreshes it.
     */
    public void refreshCategories() {
        CategoryResultsDelegate delegate = null;
        String cacheKey = ServerV3Category.cacheKey();
        delegate = new CategoryResultsDelegate(cacheKey);
        if (cacheKey.equals(this.cacheKey)) {
            ServerV3Category request = new ServerV3Category(delegate, fCategories, lastModified);
            ServerConnection.getInstance().enqueueRequest(request);
        } else {
            try {
                ServerV3Category request = ServerV3Category.createFromCache(cacheKey, delegate);
                fCategories = (ArrayList<CategoryLabel>) request.getCategories();
                ServerConnection.getInstance().enqueueRequest(request);
            } catch (IOException e) {
                RalmeliaModel model = RalmeliaModel.sharedInstance();
                List<CategoryLabel> temp = model.getCategories();
                if(temp != null)
                    fCategories = (ArrayList<CategoryLabel>) temp;
                if(fCategories != null){
                    ServerV3Category c = new ServerV3Category(delegate);
                    ServerConnection.getInstance().enqueueRequest(c);
                }else{ 
                    Init init = new Init();
                    fCategories = init.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
                    ServerConnection.getInstance().enqueueRequest(new ServerV3Category(delegate));
                }
            } catch (ClassNotFoundException e) {
                RalmeliaModel model = RalmeliaModel.sharedInstance();
                List<CategoryLabel> temp = model.getCategories();
                if(temp != null)
                    fCategories = (ArrayList<CategoryLabel>) temp;
                if(fCategories != null){
                    ServerV3Category c = new ServerV3Category(delegate);
                    ServerConnection.getInstance().enqueueRequest(c);
                }else{ 
                    Init init = new Init();
                    fCategories = init.getCategoriesForLanguage(RalmeliaSettings.sharedInstance().getInternalLanguage());
                    ServerConnection.getInstance().enqueueRequest(new ServerV3Category(delegate));
                }
            }
        }
    }

    public boolean isFilteredSearch(){
		return fSearchFilter != null;
	}

    private class LocManagerCallback implements LocManagerDelegate {
        public LocManagerCallback() {
            // do nothing
        }

        @Override
        public void locationManagerUpdated(LocManager lm) {
            // Acts only on the first update during startup. The flag is cleared first so later
            // updates do not search again.
            if (fStartup && fStartSearch) {
                fStartSearch = false;
                if (fCallback != null) {
                    fCallback.doShowStartupSearching();
                }
                lm.initConnectSequenceDone();
                refreshSearch();
            }
        }

        @Override
        public void locationManagerDisabled(LocManager locManager) {
            // do nothing
        }

        @Override
        public void locationManagerFailed(LocManager locManager) {
            if (fCallback != null)
            	fCallback.doshowConnectionFailedAlert();
        }
    }
    
    /**
     * Results and failures are ignored once fCurrentSearch is null, which completeSearchState sets
     * when a search is cancelled or finished.
     */
    private class SearchResultsDelegate implements ServerRequest.Delegate {
        public SearchResultsDelegate() {
        	// do nothing
        }

		@Override
        public void requestCompleted(ServerRequest req) {
            if (fCurrentSearch != null) {
                // Set before finishSearch so a cancel triggered by UI callbacks during it has no
                // effect.
                ftooLateToCancel = true;
                ServerV3Search search = (ServerV3Search)req;
                finishSearch(search, true);
            }
        }

        @Override
        public void requestFailed(ServerRequest req, Throwable ex) {
            if (fCurrentSearch != null) {
                // Nulled first so cancelSearch does not dequeue the failed request; the snapshots
                // are still restored because ftooLateToCancel is false at this point.
                fCurrentSearch = null;
                cancelSearch();
                if (fCallback != null) {
                    fCallback.doShowSearchFailed(ex);
                }
            }
        }

        @Override
        public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
            requestFailed(req, ex);
        }
    }
    
    /**
     * Info FYIs are merged with the flag true, while search FYIs use false. Failures leave the
     * existing queue as it was.
     */
    private class InfoResultsDelegate implements ServerRequest.Delegate {
        public InfoResultsDelegate() {
        	// do nothing
        }

        @Override
        public void requestCompleted(ServerRequest req) {
            ServerV3Info info = (ServerV3Info)req;
            fFYIQueue.updateFYIContents(info.getFyis(), true);
        }

        @Override
        public void requestFailed(ServerRequest req, Throwable ex) {
            // do nothing
        }

        @Override
        public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
        	requestFailed(req, ex);
        }
    	
    }
    
    /**
     * The key is only checked for null and not kept. On success, lastModified is saved for the
     * next conditional request in refreshCategories; failures keep the current categories.
     */
    private class CategoryResultsDelegate implements ServerRequest.Delegate {
        public CategoryResultsDelegate(String theCacheKey) {
            if(theCacheKey == null)
                throw new NullPointerException("Invalid value for parameter \"theCacheKey\"");
        }
    
        @Override
        public void requestCompleted(ServerRequest req) {
            ServerV3Category cats = (ServerV3Category)req;
            lastModified = cats.getLastModified();
            fCategories = (ArrayList<CategoryLabel>) cats.getCategories();
            if (fCallback != null) {
                fCallback.doUpdateSearchBar();
            }
        }

        @Override
        public void requestFailed(ServerRequest req, Throwable ex) {
            // do nothing
        }

        @Override
        public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
            // do nothing
        }
    }
    
    /**
     * On success, the new categories are installed and the flag makes the following search skip
     * auto-switching; runSearch adds nothing if a goto search from setExperience is already in
     * flight. On failure, fMobileInit is nulled before cancelExperienceSwitch so the finished
     * request is not dequeued, and the switch is rolled back before the error is shown.
     */
    private class ExperienceSwitchCallback implements ServerRequest.Delegate {
		@Override
		public void requestCompleted(ServerRequest req) {
			fCategories = fMobileInit.getCategory();
			fMobileInit = null;
            if (fCallback != null) {
                fCallback.doUpdateSearchBar();
            }
            sharedInstance().expSwitchInProgress = true;
			runSearch();
		}

		@Override
		public void requestFailed(ServerRequest req, Throwable ex) {
			fMobileInit = null;
			cancelExperienceSwitch();
    		if (fCallback != null) {
                fCallback.doShowExperienceFailed(ex);
            }
		}

		@Override
		public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
			requestFailed(req, ex);
		}
    }

}
