/*
 * Shows the user's interest profile from the server as a grouped list, with a checkbox for the
 * server's learning setting. onCreate enqueues one load request, and fAffinityRequest stays
 * non-null only while that load is pending. onResume, onCancel, onDestroy and the delegate
 * callbacks all test this field, so it decides whether the progress dialog appears and whether a
 * reply is used. Checkbox changes and context-menu deletes each send their own request, and a
 * delete also updates the local map at once.
 */
package com.ralmelia.android.client.geodelicbuild.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.adapter.AffinityListAdapter;
import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.geodelicbuild.R;
import com.ralmelia.android.client.server.ServerConnection;
import com.ralmelia.android.client.server.ServerRequest;
import com.ralmelia.android.client.server.ServerV3DeleteAffinity;
import com.ralmelia.android.client.server.ServerV3GetAffinity;
import com.ralmelia.android.client.server.ServerV3SetAffinityLearning;
import com.ralmelia.android.client.utils.UIThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class AffinityActivity extends Activity
					          implements DialogInterface.OnCancelListener, ServerRequest.Delegate {
	/**
	 * Non-null only while the initial load is pending; completion, failure, cancel and destroy all
	 * set it back to null.
	 */
	private ServerV3GetAffinity  	  fAffinityRequest;
	/**
	 * Sorted by key; starts as an empty map so the adapter has data before any reply, and
	 * completeRequest replaces it with the server's map.
	 */
	private Map<String, ArrayList<Affinity>> fAffinityData;
	private AffinityListAdapter       fAdapter;
	private ListView	              fAffinity;
	private ProgressDialog            fProgress;
	private CheckBox                  fCheckbox;
	/**
	 * True only while completeRequest sets the checkbox, so the listener does not send the
	 * server's own value back to it.
	 */
	private boolean                   fDontSend;
	/**
	 * The item pressed for the context menu, kept because the menu choice arrives later in a
	 * separate callback.
	 */
	private Affinity                 fTmpAffinity;
	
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
			// The finally block makes sure super.onStop still runs if ending the Flurry session
			// throws.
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

		setContentView(R.layout.affinity);

        fAffinityData = new TreeMap<String, ArrayList<Affinity>>();
        
        fCheckbox = (CheckBox)getWindow().findViewById(R.id.learning);
        fAffinity = (ListView)getWindow().findViewById(R.id.listView);
        fCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            	doCheckedChanged(buttonView, isChecked);
            }        	
        });
        
        fDontSend = false;
        fAdapter = new AffinityListAdapter(this);
        fAdapter.setData(fAffinityData);
        
        fAffinity.setAdapter(fAdapter);
        // A long press on a row now calls onCreateContextMenu on this activity.
        fAffinity.setOnCreateContextMenuListener(this);
        
		// fAffinityRequest is now non-null, so the onResume that follows shows the progress
		// dialog.
		fAffinityRequest = new ServerV3GetAffinity(this);
		ServerConnection.getInstance().enqueueRequest(fAffinityRequest);
	}
	
	private void doCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// setChecked called from code also fires this listener, so the guard keeps server-driven
		// updates from becoming requests.
		if (!fDontSend)
		{
			ServerV3SetAffinityLearning req = new ServerV3SetAffinityLearning(null, isChecked); 
			ServerConnection.getInstance().enqueueRequest(req);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	fTmpAffinity = fAdapter.getItem(info.position);
    	
    	menu.setHeaderTitle(getResources().getText(R.string.modify_interests));
    	// Item id 1 is the case handled in onContextItemSelected.
    	menu.add(0, 1, 0, "Delete Interest");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	switch (item.getItemId())
    	{
    	case 1:
    		doDeleteAffinity();
    		break;
    	}
    	
    	return false;
	}

    private void doDeleteAffinity()
    {
    	// Matches by identity (==), not equals, across every group, so only the exact object under
    	// the menu is removed; a group left empty stays in the map.
    	Iterator<ArrayList<Affinity>> outer = fAffinityData.values().iterator();
    	while (outer.hasNext())
    	{
    		ArrayList<Affinity> l = outer.next();
    		Iterator<Affinity> i = l.iterator();
    		while (i.hasNext())
    		{
    			if (i.next() == fTmpAffinity)
    				i.remove();
    		}
    	}
    	
    	fAdapter.setData(fAffinityData);
    	// The server delete is enqueued only after the local list has been refreshed.
    	ServerV3DeleteAffinity del = new ServerV3DeleteAffinity(null, fTmpAffinity);
    	ServerConnection.getInstance().enqueueRequest(del);
    }
    
	/**
	 * Runs when the progress dialog from onResume is cancelled, because that dialog has this
	 * activity as its cancel listener.
	 */
	public void onCancel(DialogInterface dialog) {
		// Remove the request from the queue.
		if (fAffinityRequest != null)
		{
			ServerConnection.getInstance().dequeueRequest(fAffinityRequest);
			fAffinityRequest = null;
		}
		
		finish();
	}
	
	private void completeRequest(ServerV3GetAffinity affinity)
	{
		fAffinityData = affinity.getAffinity();
		
		fAdapter.setData(fAffinityData);

		// Set the checkbox without sending the change back to the server.
		fDontSend = true;
		// CompoundButton calls its listener synchronously when the state changes, so fDontSend is
		// still true when doCheckedChanged runs.
		fCheckbox.setChecked(affinity.getLearning());
		fDontSend = false;
	}
	
	private void requestFailed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("Unable to obtain Interest Profile from the server.");
		// Cancelling the error dialog closes the screen, because it cannot work without the
		// profile.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				finish(); // Done, no one to see here.
			}
		});
		
		builder.setTitle("Connection Error");
		builder.show();
	}
	
	/**
	 * The dialog is dismissed on the calling thread, and the data is applied on the UI thread. A
	 * null field means the load was cancelled or the screen destroyed, so the reply is dropped.
	 */
	public void requestCompleted(ServerRequest req) {
		if (fProgress != null)
		{
			fProgress.dismiss();
			fProgress = null;
		}
		
		UIThread.executeInUIThread(new Runnable()
		{
			public void run()
			{
				if (fAffinityRequest != null)
				{
					completeRequest(fAffinityRequest);
					fAffinityRequest = null;
				}
			}
		});
	}

	public void requestFailed(ServerRequest req, Throwable ex) {
		if (fProgress != null)
		{
			fProgress.dismiss();
			fProgress = null;
		}
		
		UIThread.executeInUIThread(new Runnable()
		{
			public void run()
			{
				// The field is cleared before the dialog is shown, so a second failure callback
				// finds null and shows no second dialog.
				if (fAffinityRequest != null)
				{
					fAffinityRequest = null;
					requestFailed();
				}
			}
		});
	}

	/**
	 * The response bytes are ignored, and this is handled like any other failure.
	 */
	public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
		requestFailed(req, ex);
	}
	
	@Override
	protected void onPause()
	{
		// The dialog is closed with the window, and onResume shows it again if the load is still
		// pending.
		if (fProgress != null)
		{
			fProgress.dismiss();
			fProgress = null;
		}
		
		super.onPause();
	}
	
	/**
	 * A request still pending is dropped, so its reply never reaches a destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (fAffinityRequest != null)
		{
			ServerConnection.getInstance().dequeueRequest(fAffinityRequest);
			fAffinityRequest = null;
		}
	}
	
	@Override
	protected void onResume()
	{
		// The dialog is indeterminate and cancelable, and has this activity as its cancel
		// listener, so Back leads to onCancel.
		if (fAffinityRequest != null)
			fProgress = ProgressDialog.show(this, "Getting Interest Profile", "Obtaining your Interest Profile from the remote server. One moment", true, true, this);
		
		super.onResume();
	}
}
