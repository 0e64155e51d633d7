/*
 * Shows the user's interest profile as category lists, lets them delete one interest through a
 * long-press context menu, and toggles a learning checkbox. onCreate enqueues a fetch whose
 * delegate is this activity; the callbacks hop to the UI thread, where the reply replaces the
 * adapter's data and sets the checkbox. fAffinityRequest is non-null only while that fetch is
 * pending, and onResume, onCancel, onDestroy and both callbacks test it before acting. Deletions
 * and learning changes go out as separate requests with a null delegate, so their results are not
 * observed.
 */
package com.ralmelia.android.client.fillin.activity;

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
import com.ralmelia.android.client.fillin.RalmeliaSettings;
import com.ralmelia.android.client.fillin.R;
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

public class AffinityActivity extends Activity implements DialogInterface.OnCancelListener, ServerRequest.Delegate {
	private ProgressDialog fProgress;
	private Map<String,ArrayList<Affinity>> fAffinityData;
	private ServerV3GetAffinity fAffinityRequest;
	private CheckBox fCheckbox;
	private ListView fAffinity;
	private AffinityListAdapter fAdapter;
	/**
	 * True only while completeRequest sets the checkbox from server data, so that programmatic
	 * change does not send a learning request back to the server.
	 */
	private boolean fDontSend;
	/**
	 * The item long-pressed in onCreateContextMenu, kept until the menu choice arrives in a later
	 * callback.
	 */
	private Affinity fTmpAffinity;

	public void onStart() {
		super.onStart();
 	    // startup Flurry
 	    FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey() );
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
		setContentView(R.layout.affinity);
		
		// A TreeMap keeps category keys sorted; the list stays empty until the fetch completes.
		fAffinityData = new TreeMap<String,ArrayList<Affinity>>();
		fCheckbox = (CheckBox)getWindow().findViewById(R.id.learning);
		fAffinity = (ListView)getWindow().findViewById(R.id.listView);
		fCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				doCheckedChanged(buttonView, isChecked);
			}
		});
		
		fDontSend = false;
		fAdapter = new AffinityListAdapter(this);
		fAdapter.setData(fAffinityData);
		
		fAffinity.setAdapter(fAdapter);
		// Registering this activity routes long presses on list rows to onCreateContextMenu.
		fAffinity.setOnCreateContextMenuListener(this);
		
    	fAffinityRequest = new ServerV3GetAffinity(this);
    	ServerConnection.getInstance().enqueueRequest(fAffinityRequest);
	}
    
    private void doCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if(!fDontSend) {
        	ServerV3SetAffinityLearning req = new ServerV3SetAffinityLearning(null, isChecked);
        	ServerConnection.getInstance().enqueueRequest(req);
    	}
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	fTmpAffinity = fAdapter.getItem(info.position);
    	
    	menu.setHeaderTitle(getResources().getText(R.string.modify_interests));
    	// Item id 1 is the value onContextItemSelected switches on.
    	menu.add(0, 1, 0, "Delete Interest");
    }
    
    public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case 1:
    		doDeleteAffinity();
    		break;
    	}
    	
    	// Returning false lets normal context menu processing continue.
    	return false;
    }
    
    private void doDeleteAffinity() {
    	for(ArrayList<Affinity> list: fAffinityData.values()) {
    		for(Iterator<Affinity> i = list.iterator(); i.hasNext();) {
    			// Identity comparison removes that exact instance from every category list it
    			// appears in; equal but distinct objects stay.
    			if(i.next() == fTmpAffinity) {
    				i.remove();
    			}
    		}
    	}
    	
    	// The list is updated locally before the server has handled the delete.
    	fAdapter.setData(fAffinityData);
    	ServerV3DeleteAffinity del = new ServerV3DeleteAffinity(null, fTmpAffinity);
    	ServerConnection.getInstance().enqueueRequest(del);
    }
    
    /**
     * Reached when the user cancels the progress dialog shown in onResume: the pending fetch is
     * dropped and the screen closes.
     */
    public void onCancel(DialogInterface dialog) {
		if(fAffinityRequest != null) {
			ServerConnection.getInstance().dequeueRequest(fAffinityRequest);
			fAffinityRequest = null;
		}
		
		finish();
	}
	
	private void completeRequest(ServerV3GetAffinity affinity) {
		fAffinityData = affinity.getAffinity();
		fAdapter.setData(fAffinityData);
		// The guard is raised around setChecked so doCheckedChanged skips sending.
		fDontSend = true;
		fCheckbox.setChecked(affinity.getLearning());
		fDontSend = false;
	}
	
	private void requestFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("Unable to obtain Interest Profile from the server.");
		// Without the profile there is nothing to show, so dismissing the error closes the
		// activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setTitle("Connection Error");
		builder.show();
	}
	
	/*
	 * Callbacks:
	 */
	
	public void requestCompleted(ServerRequest req) {
		if(fProgress != null) {
			fProgress.dismiss();
			fProgress = null;
		}
		
		UIThread.executeInUIThread(new Runnable() {
			@Override
			public void run() {
				// The null check applies the reply at most once, and not after onCancel or
				// onDestroy dropped the request.
				if(fAffinityRequest != null) {
					completeRequest(fAffinityRequest);
					fAffinityRequest = null;
				}
			}
		});
	}
	
	public void requestFailed(ServerRequest req, Throwable ex) {
		if(fProgress != null) {
			fProgress.dismiss();
			fProgress = null;
		}
		
		UIThread.executeInUIThread(new Runnable() {
			@Override
			public void run() {
				if(fAffinityRequest != null) {
					// Clearing the request first means a later onResume will not show the progress
					// dialog again.
					fAffinityRequest = null;
					requestFailed();
				}
			}
		});
	}
	
	public void requestFailed(ServerRequest req, Throwable ex, byte[] data) {
		requestFailed(req, ex);
	}
	
	/*
	 * Overrides:
	 */
	
	@Override
	protected void onPause() {
		if(fProgress != null) {
			fProgress.dismiss();
			fProgress = null;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending fetch is dropped, so its reply never reaches a destroyed screen.
		if(fAffinityRequest != null) {
			ServerConnection.getInstance().dequeueRequest(fAffinityRequest);
			fAffinityRequest = null;
		}
	}
	
	@Override
	protected void onResume() {
		if(fAffinityRequest != null) {
			// Shown only while the fetch is pending; it is cancellable, with this activity as
			// listener, which leads to onCancel.
			fProgress = ProgressDialog.show(this, "Getting Interest Profile", "Obtaining your Interest Profile from the remote server. One moment", true, true, this);
		}
			
		super.onResume();
	}
}
