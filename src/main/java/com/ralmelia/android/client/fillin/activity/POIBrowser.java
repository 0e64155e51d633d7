/*
 * Shows a web page whose address comes from the intent extra "poiurl", which is passed through
 * URLSupport.expandURL before loading. The web view's history is saved into a static bundle on
 * each pause and restored on resume, so reopening the screen continues where it left off. Pressing
 * back with no page history left sets a static shutdown flag, and the next pause drops the saved
 * state instead. The Client keeps most links inside the view and hands telephone and Google Maps
 * links to other apps. A menu offers forward, reload and stop.
 */
package com.ralmelia.android.client.fillin.activity;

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
import com.ralmelia.android.client.fillin.RalmeliaSettings;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.utils.URLSupport;

public class POIBrowser extends Activity implements View.OnClickListener {
	private static final int MENU_FORWARD = 1;
	private static final int MENU_RELOAD = 2;
	private static final int MENU_STOP = 3;

	/**
	 * Static, so it outlives this instance and is shared by every instance. Null means the next
	 * resume loads the intent URL fresh.
	 */
	private static Bundle gSaveState;
	/**
	 * Set when back leaves with no history and cleared in onCreate. onPause reads it to decide
	 * between saving and dropping the web view state.
	 */
	private static boolean gShutdown;
	private WebView fWebView;

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it brackets each visible
		// period.
		FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
	}

	@Override
	public void onStop() {
		try {
			// The finally block makes sure super.onStop still runs if ending the session throws.
			FlurryAgent.onEndSession(this);
		} finally {
			super.onStop();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poibrowser);

		// A new instance clears any flag left by an earlier back-exit, so its pauses save state
		// again.
		gShutdown = false;

		fWebView = (WebView) getWindow().findViewById(R.id.poiWebView);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A pause that follows a back-exit finds the flag true and drops the state, so the next
		// open starts from the intent URL.
		if (!gShutdown) {
			gSaveState = new Bundle();
			fWebView.saveState(gSaveState);
		} else {
			gSaveState = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (gSaveState == null) {
			initializeBrowser();
		} else {
			// If restoring throws, the saved state is dropped and the page is loaded fresh from
			// the intent URL. A restored page gets the same scripts and link handling.
			try {
				fWebView.getSettings().setJavaScriptEnabled(true);
				fWebView.setWebViewClient(new Client());
				fWebView.restoreState(gSaveState);
			} catch (Exception e) {
				gSaveState = null;
				initializeBrowser();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is released after the activity's own teardown and is not used again.
		fWebView.destroy();
	}

	/**
	 * Lets other code force the next resume of this screen to load the intent URL fresh.
	 */
	public static void clearSaveState() {
		gSaveState = null;
	}

	private void initializeBrowser() {
		WebSettings settings = fWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		fWebView.setWebViewClient(new Client());
		String poiurl = getIntent().getStringExtra("poiurl");
		poiurl = URLSupport.expandURL(poiurl, true, true);
		fWebView.loadUrl(poiurl);
	}

	private class Client extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL stops the view from navigating by itself. The else
			// branch loads the page explicitly in the same view. Matching uses a literal,
			// case-sensitive prefix.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else if (url.startsWith("http://maps.google.com/maps")) {
				// Open Google Maps links outside the web view.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				fWebView.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only logs the error; the base class handles the error itself.
			Log.e("Ralmelia", "Error " + errorCode + ": " + description + " on url " + failingUrl);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids are the constants that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, MENU_FORWARD, Menu.NONE, "Forward").setIcon(R.drawable.ic_menu_forward);
		menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE, "Reload").setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_STOP, Menu.NONE, "Stop").setIcon(R.drawable.ic_menu_stop);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case MENU_RELOAD:
				fWebView.reload();
				handled = true;
				break;
			case MENU_FORWARD:
				fWebView.goForward();
				handled = true;
				break;
			case MENU_STOP:
				fWebView.stopLoading();
				handled = true;
				break;
			// Unknown ids return false so the framework can handle them.
			default:
				handled = false;
		}

		return handled;
	}

	public void onClick(View v) {
		// Unlike a back-exit, this leaves gShutdown false, so the following pause saves the state
		// and the next open restores the page.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first walks the page history. With none left, it drops the saved state and marks
		// shutdown before the default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && fWebView.canGoBack()) {
			fWebView.goBack();
			handled = true;
		} else {
			// Keys other than back go straight to the default handling and leave the saved state
			// alone.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				gSaveState = null;
				gShutdown = true;
			}
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
}
