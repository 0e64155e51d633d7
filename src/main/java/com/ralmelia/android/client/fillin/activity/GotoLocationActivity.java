/*
 * Lets the user choose where searches are centred: geocoded text, the current GPS position, a
 * server list of locations of interest, or up to 20 recent picks kept in a private file.
 * loadWithGotoLocations turns these into a sectioned map for the adapter each time any source
 * changes. Geocoding runs on GeocodeThread and posts results to the UI thread through static
 * fields, so they reach whichever instance gActivity points to and survive for a recreated one. A
 * pick updates the history, sets or clears the location manager's position, fires a goto search
 * with the prior state and finishes.
 */
package com.ralmelia.android.client.fillin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.adapter.GotoListAdapter;
import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.application.LocManagerDelegate;
import com.ralmelia.android.client.data.GotoLocation;
import com.ralmelia.android.client.fillin.RalmeliaModel;
import com.ralmelia.android.client.fillin.RalmeliaSettings;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.server.ServerConnection;
import com.ralmelia.android.client.server.ServerRequest;
import com.ralmelia.android.client.server.ServerV3GotoLocations;
import com.ralmelia.android.client.utils.UIThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class GotoLocationActivity extends Activity implements AdapterView.OnItemClickListener, LocManagerDelegate {
	/**
	 * App-private file; writeHistory and readHistory must agree on its layout.
	 */
	private static final String FILENAME = "goto_history.dat";
	/**
	 * These statics outlive any one activity instance. gActivity is non-null only between
	 * onResume() and onDestroy(), so background geocode results reach a paused activity too; the
	 * last results stay for a recreated instance.
	 */
	private static LinkedHashMap<String,ArrayList<GotoLocation>> gGotoList;
	private static String gPrevGoto;
	private static LinkedList<GotoLocation> gHistory = new LinkedList<GotoLocation>();
	private static GotoLocationActivity gActivity;
	private static List<Address> gGeocoderFound;
	private static String gGeocoderSearch;
	
	private ListView fList;
	private Button fSearch;
	private GotoListAdapter fListAdapter;
	private EditText fEdit;
	private ArrayList<GotoLocation> fGotoLocations;
	private ServerV3GotoLocations fGotoRequest;
	private ProgressDialog fProgress;
	private boolean fHasLocation = false;
	
	/**
	 * Joins address lines with "; " until getAddressLine returns null; lines "1 Main St" and
	 * "Springfield" give "1 Main St; Springfield", and an address with no lines gives an empty
	 * name.
	 */
	private static String addressToName(Address addr) {
		StringBuffer sbuffer = new StringBuffer();
		for(int i=0;;i++) {
			String line = addr.getAddressLine(i);
			if(line == null)
				break;
			
			if(sbuffer.length() > 0)
				sbuffer.append("; ");
			
			sbuffer.append(line);
		}
		
		return sbuffer.toString();
	}
	
	private void readHistory() {
		InputStream is = null;
		try {
			// History is reset first, so a missing file leaves it empty, while a failure partway
			// keeps the entries read so far.
			gHistory = new LinkedList<GotoLocation>();
			
			is = openFileInput(FILENAME);
			if(is != null) {
				ObjectInputStream ois = new ObjectInputStream(is);
				// Header order is entry count, then version, as writeHistory writes it.
				int len = ois.readInt();
				int version = ois.readInt();
				
				// A file with version above 1 is skipped whole, leaving the history empty.
				if(version <= 1) { /* ignore newer file versions */
					for(int i=0;i<len;i++) {
						String name = ois.readUTF();
						double latitude = ois.readDouble();
						double longitude = ois.readDouble();
						
						gHistory.add(new GotoLocation(name, latitude, longitude));
					}
				}
				ois.close();
			}
			
		} catch(IOException e) {
			/* Do Nothing */
		} finally {
			if(is != null) try { is.close(); } catch(IOException e) {}
		}
	}
	
	private void writeHistory() {
		try {
			OutputStream os = openFileOutput(FILENAME, MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			
			// Layout: count, version 1, then name, latitude and longitude per entry; readHistory
			// reads in this exact order.
			oos.writeInt(gHistory.size());
			oos.writeInt(1); /* Version */
			for(GotoLocation gl : gHistory) {
				oos.writeUTF(gl.getName());
				oos.writeDouble(gl.getLatitude());
				oos.writeDouble(gl.getLongitude());
			}
			
			oos.close();
			
		} catch(IOException e) {
			/* Do Nothing */
		}
	}
	
        public void onStart() {
	    super.onStart();
            // startup Flurry
            FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
        }
        
        public void onStop() {
    	    try {
    		    // shutdown Flurry
    		    FlurryAgent.onEndSession(this);
    	    } finally {
    	    	super.onStop();
    	    }
    	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gotolocation);
		
		/* 
		 * Load History:
		 */
		readHistory();
		
		/*
		 * If we are loading the Goto List, then load it now:
		 */
		fGotoRequest = new ServerV3GotoLocations(new GotoLocationResponse());
		// A cached list is shown at once; the request is still sent and GotoLocationResponse
		// refreshes the list.
		if(fGotoRequest.wasLoadedFromCache())
			fGotoLocations = new ArrayList<GotoLocation>(fGotoRequest.getGotoLocations());
		
		ServerConnection.getInstance().enqueueRequest(fGotoRequest);
		
		/*
		 * The rest of the UI Initialisation:
		 */
		fList = (ListView)getWindow().findViewById(R.id.listView);
		fSearch = (Button)getWindow().findViewById(R.id.gotoButton);
		fEdit = (EditText)getWindow().findViewById(R.id.gotoText);
		fListAdapter = new GotoListAdapter(this);
		fList.setAdapter(fListAdapter);
		fList.setOnItemClickListener(this);
		
		// The last search's results stay unless a pick has wiped the saved list.
		boolean restore = gGotoList != null;
		// With no saved list, old geocode results are dropped too.
		if(!restore)
			gGeocoderFound = null;
		// This rebuilds gGotoList, which is why the restore flag is read before it.
		loadWithGotoLocations(gGeocoderFound, gGeocoderSearch);
		fList.setFocusable(true);
		fList.requestFocus();
		
		if(restore) {
			// Puts back the text of the last search alongside its results.
			fEdit.setText(gPrevGoto);
			fListAdapter.setData(gGotoList);
		}
		
		fSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearchButton();
			}
		});
		
	}

	protected void onPause() {
		super.onPause();
		
		RalmeliaModel.sharedInstance().locationManager().removeDelegateListener(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if(gActivity == this)
			gActivity = null;
		
		/*
		 * Drop the pending request so it is torn down with the activity.
		 */
		if(fGotoRequest != null) {
			ServerConnection.getInstance().dequeueRequest(fGotoRequest);
			fGotoRequest = null;
		}
	}
	
	protected void onResume() {
		gActivity = this;
		super.onResume();
		
		RalmeliaModel.sharedInstance().locationManager().addDelegateListener(this);		
	}
	
	/**
	 * Sections keep insertion order: Search Results when geocoding produced a list, Locations when
	 * GPS is set, Locations of Interest and History when non-empty. Lists are copied so later
	 * history edits do not change what the adapter holds.
	 */
	private void loadWithGotoLocations(List<Address> sresult, String search) {
		gGotoList = new LinkedHashMap<String,ArrayList<GotoLocation>>();
		
		if(sresult != null) {
			ArrayList<GotoLocation> gloc = new ArrayList<GotoLocation>();
			for(Address a: sresult)
				gloc.add(new GotoLocation(addressToName(a), a.getLatitude(), a.getLongitude()));
			
			if(search.equalsIgnoreCase("dei"))
				gloc.add(new GotoLocation("feif", 34.136379, -118.122939));
			
			gGotoList.put("Search Results", gloc);
		}
		
		ArrayList<GotoLocation> gloc = new ArrayList<GotoLocation>();
		if(RalmeliaModel.sharedInstance().locationManager().isGPSSet()) {
			// Once the GPS entry is present, locationManagerUpdated no longer rebuilds the list.
			fHasLocation = true;
			gloc.add(new GotoLocation("Use current location"));
			gGotoList.put("Locations", gloc);
		}
		
		if(fGotoLocations != null && fGotoLocations.size() > 0)
			gGotoList.put("Locations of Interest", new ArrayList<GotoLocation>(fGotoLocations));
		
		if(gHistory != null && gHistory.size() > 0)
			gGotoList.put("History", new ArrayList<GotoLocation>(gHistory));
		
		fListAdapter.setData(gGotoList);
	}
	
	// Geocodes the entered text on a background thread
	private void doSearchButton() {
		String text = fEdit.getText().toString().trim();
		// Blank or whitespace-only input starts no search.
		if(text == null || text.length() == 0) {
			/* Nothing */
		
		} else {
			// Not cancellable; only the runnables posted by GeocodeThread dismiss it.
			fProgress = ProgressDialog.show(this, "Getting Locations", "Searching for the locations that match your request", true, false);
			gPrevGoto = text;
			new GeocodeThread(new Geocoder(this), text).start();
		}
	}
	
	/*
	 * A threaded search for the location Geocoder.  To prevent locking the UI as
	 * we search for this data, we need to put this on a background thread.
	 */
	
	private class GeocodeThread extends Thread {
		private Geocoder fGeocoder;
		private String fText;
		
		GeocodeThread(Geocoder g, String text) {
			fGeocoder = g;
			fText = text;
		}
		
		public void run() {
			try {
				// A blocking lookup of up to 20 matches, which is why it runs off the UI thread.
				final List<Address> list = fGeocoder.getFromLocationName(fText, 20);
				
				UIThread.executeInUIThread(new Runnable() {
					public void run() {
						// The class lock guards the shared statics; results are stored even with
						// no live activity, so a new instance can restore them.
						synchronized(GotoLocationActivity.class) {
							gGeocoderFound = list;
							gGeocoderSearch = fText;
							if(gActivity != null) {
								gActivity.loadWithGotoLocations(list, fText);
								if(gActivity.fProgress != null)
									gActivity.fProgress.dismiss();
							}
						}
					}
				});

			} catch(IOException e) {
				UIThread.executeInUIThread(new Runnable() {
					public void run() {
						synchronized(GotoLocationActivity.class) {
							// With no activity between onResume and onDestroy, the error is
							// dropped silently.
							if(gActivity != null) {
								if(gActivity.fProgress != null)
									gActivity.fProgress.dismiss();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(gActivity);
								
								builder.setMessage("An unexpected error occurred while performing your request.");
								builder.setTitle("Connection Error");
								builder.show();
							}
						}
					}
				});
			}
		}
	}
	
	/*
	 * Reloads the list once a GPS location becomes available.
	 */
	public void	locationManagerUpdated(LocManager lm) {
                LocManager lm1 = RalmeliaModel.sharedInstance().locationManager();
                // Only the first GPS fix after the list was built without one triggers a rebuild.
                if(!fHasLocation && lm1.isGPSSet())
                        loadWithGotoLocations(gGeocoderFound, gGeocoderSearch);		
	}
	
	public void	locationManagerFailed(LocManager lm) {
	}
		
	public void	locationManagerDisabled(LocManager lm) {
	}
	
	/*
	 * Implement the callback when people click on a list item:
	 */
	
	public void	onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GotoLocation location = fListAdapter.getItem(position);
		// Entries with coordinates set an explicit location; the "Use current location" entry has
		// none and takes the else branch, which clears it.
		if(location.getHasLocation()) {
			// Equal entries are removed so a repeated pick moves to the front instead of
			// duplicating; beyond 20 the oldest is dropped.
			for(Iterator<GotoLocation> iter = gHistory.iterator(); iter.hasNext();)
				if(iter.next().equals(location))
					iter.remove();
			
			gHistory.addFirst(new GotoLocation(location.getName(), location.getLatitude(), location.getLongitude()));
			if(gHistory.size() > 20)
				gHistory.removeLast();
			writeHistory();
				
			LocManager lm = RalmeliaModel.sharedInstance().locationManager();
			// The state is captured before the change so fireGotoSearch receives the prior
			// location.
			LocManager.SaveState oldState = lm.getCurrentState();
			lm.setLocation(location.getLatitude(), location.getLongitude(), location.getName());
			RalmeliaModel.sharedInstance().fireGotoSearch(oldState);
		
		} else {
			LocManager lm = RalmeliaModel.sharedInstance().locationManager();
			LocManager.SaveState oldState = lm.getCurrentState();
	
			lm.clearSetLocation();
			RalmeliaModel.sharedInstance().fireGotoSearch(oldState);
		}
		
		// A null list makes the next onCreate start fresh, discarding the last search results.
		gGotoList = null;
		finish();
	}
	
	/*
	 * Request callback:
	 */
	
	private class GotoLocationResponse implements ServerRequest.Delegate {
		@Override
		public void requestCompleted(ServerRequest req) {
			// Rebuilds with the fresh server list while keeping any current search results. A reply
			// that arrives after onDestroy dropped the request is ignored.
			if(fGotoRequest == null)
				return;
			fGotoLocations = new ArrayList<GotoLocation>(fGotoRequest.getGotoLocations());
			loadWithGotoLocations(gGeocoderFound, gGeocoderSearch);
		}
		
		@Override
		public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
		}
		
		@Override
		public void requestFailed(ServerRequest req, Throwable ex) {
		}
	}
}
