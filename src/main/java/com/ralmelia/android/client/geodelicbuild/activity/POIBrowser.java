/*
 * Shows a point-of-interest web page in a WebView, loading the intent's "poiurl" extra after
 * URLSupport expands it. The WebView's state is saved to a static Bundle on each pause and
 * restored on resume, so a later instance returns to the last page. Pressing Back with no page
 * history sets gShutdown, so the next pause throws the state away. tel: links and map links are
 * handed to other apps through ACTION_VIEW, and all other links load in this WebView.
 */
package com.ralmelia.android.client.geodelicbuild.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.geodelicbuild.R;
import com.ralmelia.android.client.utils.URLSupport;

public class POIBrowser extends Activity implements View.OnClickListener
{
    private static final int MENU_FORWARD = Menu.FIRST;
    private static final int MENU_RELOAD = Menu.FIRST + 1;
    private static final int MENU_STOP = Menu.FIRST + 2;

	/**
	 * Static, so it outlives this instance; clearSaveState, Back with no history, or a failed
	 * restore set it back to null.
	 */
	private static Bundle gSaveState = null;
	/**
	 * Set by Back with no page history and reset in onCreate, so it affects only the pause that
	 * follows.
	 */
	private static boolean gShutdown = false;
	
	private WebView fWebView;
	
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poibrowser);
		
		// A new instance resets the flag, so its pauses save state again.
		gShutdown = false;
		
		fWebView = (WebView)getWindow().findViewById(R.id.poiWebView);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// After a Back exit the state is discarded, so the next onResume calls initializeBrowser
		// with the intent URL.
		if (!gShutdown)
		{
			gSaveState = new Bundle();
			fWebView.saveState(gSaveState);
		}
		else
			gSaveState = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (gSaveState != null)
		{
			try
			{
				// A successful restore skips initializeBrowser, so the intent URL is not reloaded,
				// but the page gets the same scripts and link handling. On failure the browser
				// starts fresh.
				fWebView.getSettings().setJavaScriptEnabled(true);
				fWebView.setWebViewClient(new Client());
				fWebView.restoreState(gSaveState);
				return;
			}
			catch (Exception e)
			{
			}
		}
		
		// If we get here, need to reset things up.
		gSaveState = null;
		initializeBrowser();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Let go of the mighty WebView
		fWebView.destroy();
	}
	
	/**
	 * Lets other code make the next resume load the intent URL instead of the saved page.
	 */
	public static void clearSaveState()
	{
		gSaveState = null;
	}
	
	private class Client extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Phone links open in another app through ACTION_VIEW.
			if (url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			else if (url.startsWith("http://maps.google.com/maps"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			else
				fWebView.loadUrl(url);
			// Returning true tells the WebView the URL has been handled, since every branch has
			// either started an intent or called loadUrl.
			return true;
		}
		
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error is only logged; the WebView shows whatever it displays for the failed
			// page.
			Log.e("Ralmelia", "Error " + errorCode + ": " + description + " on url " + failingUrl);
		}
	}
	
	private void initializeBrowser()
	{
		WebSettings settings = fWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		fWebView.setWebViewClient(new Client());

		String poiUrl = getIntent().getStringExtra("poiurl");
		// Both expansion flags are passed as true before the page is loaded.
		poiUrl = URLSupport.expandURL(poiUrl, true, true);
		fWebView.loadUrl(poiUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    menu.add(0, MENU_FORWARD, 0, "Forward").setIcon(R.drawable.ic_menu_forward);
        menu.add(0, MENU_RELOAD, 0, "Reload").setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_STOP, 0, "Stop").setIcon(R.drawable.ic_menu_stop);
        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean result = false;

	    switch (item.getItemId()) 
	    {
	        case MENU_RELOAD:
	        	fWebView.reload();
	            result = true;
	            break;

	        case MENU_STOP:
	        	fWebView.stopLoading();
	            result = true;
	            break;

	        case MENU_FORWARD:
	        	fWebView.goForward();
	            result = true;
	            break;
	    }

	    // Unknown ids return false, leaving them to default handling.
	    return result;
	}

	public void onClick(View v)
	{
		// Closes the screen for any view that has this activity as its click listener.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		
		// Back first moves through the WebView's own history, and the activity closes only when
		// there is none left.
		if (keyCode == KeyEvent.KEYCODE_BACK && fWebView.canGoBack())
		{
			fWebView.goBack();
			result = true;
		}
		else
		{
			// Back with no history left: back off for a while...
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				gSaveState = null;
				gShutdown = true;
			}
			
			// super handles the key, which for Back closes the activity after the state has been
			// marked for discard.
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
