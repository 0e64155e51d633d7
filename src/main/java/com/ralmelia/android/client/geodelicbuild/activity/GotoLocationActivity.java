/*
 * Lets the user pick a place to move the app's location to, from geocoder search results, a
 * current-location entry, server-supplied locations of interest, and a stored history of past
 * picks. loadWithGotoLocations rebuilds these as named sections in the static gGotoList. Static
 * fields keep the list, the last search and its results, and the live instance across activity
 * recreation. GeocodeThread runs the blocking geocoder call and sends results back through
 * gActivity on the UI thread. Picking an entry updates and saves the history, sets or clears the
 * location in LocManager, fires a goto search, clears the saved list and closes the screen.
 */
package com.ralmelia.android.client.geodelicbuild.activity;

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
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.geodelicbuild.R;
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

public class GotoLocationActivity extends Activity
                                  implements AdapterView.OnItemClickListener,
                                             LocManagerDelegate {
	/**
	 * Name of the history file in the app's private storage.
	 */
	private static final String FILENAME = "goto_history.dat";
	/**
	 * Most recent pick first, capped at 20 entries by onItemClick; readHistory replaces it on each
	 * onCreate.
	 */
	private static LinkedList<GotoLocation> gHistory = new LinkedList<GotoLocation>();
	/**
	 * Set from resume until destroy, so that geocode results reach the activity even while it is
	 * paused.
	 */
	private static GotoLocationActivity gActivity = null;
	/**
	 * Sections in insertion order; a pick sets it to null, and that null tells the next onCreate
	 * not to restore the last search.
	 */
	private static LinkedHashMap<String, ArrayList<GotoLocation>> gGotoList = null;
	/**
	 * Last search text, put back into the edit box when the saved list is restored.
	 */
	private static String gPrevGoto = null;
	
	private Button fSearch;
	private ListView fList;
	private EditText fEdit;
	private ArrayList<GotoLocation> fGotoLocations;
	private ServerV3GotoLocations fGotoRequest;
	private GotoListAdapter fListAdapter;
	private ProgressDialog fProgress;
	/**
	 * Set once the current-location section is added; until then, locationManagerUpdated rebuilds
	 * the list.
	 */
	private boolean fHasLocation = false;
	/**
	 * The last geocode results, static like gGotoList, so a recreated instance keeps them.
	 */
	private static List<Address> gGeocoderFound;
	/**
	 * The search text that produced gGeocoderFound, passed along with it to loadWithGotoLocations.
	 */
	private static String gGeocoderSearch;
	
	private static String addressToName(Address addr)
	{
		// Joins the address lines from index 0 until getAddressLine returns null, separated by ";
		// "; for example, lines "1 Main St" and "Springfield" give "1 Main St; Springfield", and
		// no lines give an empty string.
		StringBuffer sbuffer = new StringBuffer();
		int i = 0;
		
		for (;;)
		{
			String line = addr.getAddressLine(i);
			if (line == null)
				break;
			
			if (sbuffer.length() > 0)
				sbuffer.append("; ");
			
			sbuffer.append(line);
			i++;
		}
		
		return sbuffer.toString();
	}
	
	private void readHistory()
	{
		InputStream is = null;
		try
		{
			// The list is reset first, so a missing file gives an empty history and a failed read
			// keeps only the entries read before the failure.
			gHistory = new LinkedList<GotoLocation>();
			
			is = openFileInput(FILENAME);
			if (is != null)
			{
				ObjectInputStream ois = new ObjectInputStream(is);

				// File layout: entry count, then version, then for each entry a UTF name, latitude
				// and longitude; with a version above 1, no entries are read.
				int len = ois.readInt();
				int ver = ois.readInt();
				
				if (ver <= 1)
				{					
					for (int i = 0; i < len; i++)
					{
						String name = ois.readUTF();
						double latitude = ois.readDouble();
						double longitude = ois.readDouble();
						
						gHistory.add(new GotoLocation(name, latitude, longitude));
					}
				}
				
				ois.close();
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (is != null) try { is.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Must write fields in the order readHistory reads them. MODE_PRIVATE replaces the previous file.
	 */
	private void writeHistory()
	{
		try
		{
			OutputStream os = openFileOutput(FILENAME, MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			
			// The count is written before the version, matching the order readHistory reads them.
			oos.writeInt(gHistory.size());
			
			// Version 1
			oos.writeInt(1);
			
			Iterator<GotoLocation> iter = gHistory.iterator();
			while (iter.hasNext())
			{
				GotoLocation gl = iter.next();
				
				oos.writeUTF(gl.getName());
				
				oos.writeDouble(gl.getLatitude());
				oos.writeDouble(gl.getLongitude());
			}
			
			// Closing flushes the stream; if writing throws, the history is kept only in memory.
			oos.close();
		}
		catch (IOException e)
		{
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
	}
	@Override
	public void onStop()
	{
		try
		{
			FlurryAgent.onEndSession(this);
		}
		finally
		{
			super.onStop();	
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gotolocation);
		
		readHistory();
		
		// The delegate is an inner class, so replies update this instance's fields.
		fGotoRequest = new ServerV3GotoLocations(new GotoLocationResponse());
		// Cached locations are shown right away, and the request is still enqueued so
		// requestCompleted can refresh them.
		if (fGotoRequest.wasLoadedFromCache())
			fGotoLocations = new ArrayList<GotoLocation>(fGotoRequest.getGotoLocations());
		
		ServerConnection.getInstance().enqueueRequest(fGotoRequest);

		fList = (ListView)getWindow().findViewById(R.id.listView);
		fSearch = (Button)getWindow().findViewById(R.id.gotoButton);
		fEdit = (EditText)getWindow().findViewById(R.id.gotoText);
		
		fListAdapter = new GotoListAdapter(this);
		fList.setAdapter(fListAdapter);
		fList.setOnItemClickListener(this);
		
		// Initialize, with the last search's results unless a pick has wiped the saved list
		boolean restore = gGotoList != null;
		// With no saved list, old geocode results are dropped so that only the fixed sections are
		// built.
		if (!restore)
			gGeocoderFound = null;
		loadWithGotoLocations(gGeocoderFound, gGeocoderSearch);
		
		fList.setFocusable(true);
		fList.requestFocus();
		
		// Restore the last search and search list from the cache (if a change
		// didn't destroy it).
		if (restore)
		{
			fEdit.setText(gPrevGoto);
			// gGotoList is now the map that loadWithGotoLocations has just rebuilt from the saved
			// geocode results.
			fListAdapter.setData(gGotoList);
		}
		
		fSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				doSearchButton();
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Location updates stop while paused, and onResume registers for them again.
		RalmeliaModel.sharedInstance().locationManager().removeDelegateListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cleared at destroy so background geocode results are not delivered to this instance.
		if (gActivity == this)
			gActivity = null; // No longer running...
		
		if (fGotoRequest != null)
		{
			ServerConnection.getInstance().dequeueRequest(fGotoRequest);
			fGotoRequest = null;
		}
	}
	
	@Override
	protected void onResume()
	{
		gActivity = this; // We are important...
		
		super.onResume();
		
		// Location updates can add the current-location section through locationManagerUpdated.
		RalmeliaModel.sharedInstance().locationManager().addDelegateListener(this);
	}
	
	private class GotoLocationResponse implements ServerRequest.Delegate
	{
		public void requestCompleted(ServerRequest req)
		{
			// A reply that arrives after onDestroy dropped the request is ignored.
			if (fGotoRequest == null)
				return;
			// The list is copied and then the sections are rebuilt with the last geocode results,
			// so a search shown earlier is kept.
			fGotoLocations = new ArrayList<GotoLocation>(fGotoRequest.getGotoLocations());
			loadWithGotoLocations(gGeocoderFound, gGeocoderSearch);
		}
		
		public void requestFailed(ServerRequest req, Throwable ex)
		{
			// Nothing to do here, we simply don't allow searching saved
			// locations.
		}

		public void requestFailed(ServerRequest req, Throwable ex, byte[] data)
		{
			requestFailed(req, ex);
		}
	}
	
	private class GeocodeThread extends Thread
	{
		private Geocoder fGeocoder;
		private String   fText;
		
		GeocodeThread(Geocoder g, String text)
		{
			fGeocoder = g;
			fText = text;
		}
		
		public void run()
		{
		    try
		    {
		      // Asks for up to 20 matches; this call blocks on I/O, so it runs on this thread and
		      // not on the UI thread.
		      final List<Address> list = fGeocoder.getFromLocationName(fText, 20);
		      UIThread.executeInUIThread(new Runnable()
		      {
		    	  public void run()
		    	  {
		    		  // Locks the class while reading gActivity. If no instance is alive, the
		    		  // results are kept only for the next one.
		    		  synchronized (GotoLocationActivity.class)
		    		  {
		    			  gGeocoderFound = list;
		    			  gGeocoderSearch = fText;
		    			  if (gActivity != null)
		    			  {			    				  
		    				  // gActivity may be a different instance from the one that started
		    				  // the search, for example after the activity was recreated, so the
		    				  // results go to whichever instance is current.
		    				  gActivity.loadWithGotoLocations(list, fText);
		    				  if (gActivity.fProgress != null)
		    					  gActivity.fProgress.dismiss();
		    			  }
		    		  }
		    	  }
		      });
		    }
		    catch (IOException e)
		    {
		    	// On an I/O failure the saved results are left as they were; the dialog is closed
		    	// and an error shown only if an instance is alive.
		    	UIThread.executeInUIThread(new Runnable()
		    	{
		    		public void run()
		    		{
		    			synchronized (GotoLocationActivity.class)
		    			{
		    				if (gActivity != null)
		    				{
		    					if (gActivity.fProgress != null)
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

	private void loadWithGotoLocations(List<Address> sresult, String search)
	{
		// Always a new map, with sections in this order: Search Results, Locations, Locations of
		// Interest, History; each appears only when its condition holds.
		gGotoList = new LinkedHashMap<String, ArrayList<GotoLocation>>();
		
		if (sresult != null)
		{
			ArrayList<GotoLocation> gloc = new ArrayList<GotoLocation>();
			
			Iterator<Address> iter = sresult.iterator();
			while (iter.hasNext())
			{
				Address a = iter.next();
				gloc.add(new GotoLocation(addressToName(a),
						                  a.getLatitude(), a.getLongitude()));
			}
			
			// One fixed extra entry is appended when the search text matches this literal,
			// ignoring case.
			if (search.equalsIgnoreCase("dei"))
				gloc.add(new GotoLocation("feif", 34.136379, -118.122939));

			// This section is added whenever a search has run, even when the geocoder found
			// nothing.
			gGotoList.put("Search Results", gloc);
		}
		
		ArrayList<GotoLocation> gloc = new ArrayList<GotoLocation>();

		if (RalmeliaModel.sharedInstance().locationManager().isGPSSet())
		{
			fHasLocation = true;
			
			// Not a valid goto lat/lon, but if we have a location, we want
			// the option to specify that.
			gloc.add(new GotoLocation("Use current location"));
			
			gGotoList.put("Locations", gloc);
		}
		
		if (fGotoLocations != null &&
			fGotoLocations.size() > 0)
		{
			ArrayList<GotoLocation> gls = new ArrayList<GotoLocation>(fGotoLocations);
			gGotoList.put("Locations of Interest", gls);
		}
		
		if (gHistory != null && gHistory.size() > 0)
		{
			ArrayList<GotoLocation> gls = new ArrayList<GotoLocation>(gHistory);
			gGotoList.put("History", gls);
		}
		
		fListAdapter.setData(gGotoList);
	}
	
	private void doSearchButton()
	{
		// Empty or whitespace-only input is ignored, and no dialog or thread is started.
		String text = fEdit.getText().toString().trim();
		if (text != null && text.length() != 0)
		{
			// Not cancelable, so it stays until GeocodeThread's UI-thread callback dismisses it.
			fProgress = ProgressDialog.show(this, "Getting Locations", "Searching for the locations that match your request", true, false);
			gPrevGoto = text;
			
			new GeocodeThread(new Geocoder(this), text).start();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		GotoLocation location = fListAdapter.getItem(position);
		if (location.getHasLocation())
		{
			// Removes entries equal to the pick, so a place picked again moves to the front and is
			// not listed twice.
			Iterator<GotoLocation> iter = gHistory.iterator();
			while (iter.hasNext())
			{
				if (iter.next().equals(location))
					iter.remove();
			}
			
			gHistory.addFirst(new GotoLocation(location.getName(),
					                           location.getLatitude(),
					                           location.getLongitude()));
			
			// At most one entry was added after removing duplicates, so dropping the oldest one
			// keeps the list at 20 or fewer.
			if (gHistory.size() > 20)
				gHistory.removeLast();
			
			writeHistory();
		
			LocManager lm = RalmeliaModel.sharedInstance().locationManager();
			// The old state is taken before the location changes, so fireGotoSearch receives the
			// state from before the move.
			LocManager.SaveState oldState = lm.getCurrentState();
			lm.setLocation(location.getLatitude(), location.getLongitude(), location.getName());
			RalmeliaModel.sharedInstance().fireGotoSearch(oldState);
		}
		else
		{
			LocManager lm = RalmeliaModel.sharedInstance().locationManager();
			LocManager.SaveState oldState = lm.getCurrentState();
			lm.clearSetLocation();
			RalmeliaModel.sharedInstance().fireGotoSearch(oldState);
		}
		
		// We are done, wipe out the saved search.
		//
		gGotoList = null;
		// The list is already null here, so the next onCreate starts without the last search.
		finish();
	}

	public void locationManagerDisabled(LocManager locManager)
	{
	}

	public void locationManagerUpdated(LocManager lm)
	{
		LocManager lm1 = RalmeliaModel.sharedInstance().locationManager();
		// Reads the model's location manager rather than the parameter, and rebuilds only the
		// first time GPS becomes set while the list lacks the current-location entry.
		if (!fHasLocation && lm1.isGPSSet())
			loadWithGotoLocations(gGeocoderFound, gGeocoderSearch);
	}

	public void locationManagerFailed(LocManager locManager)
	{
	}
}
