/*
 * Settings screen that loads the debug settings string and the gender choice from RalmeliaSettings
 * into widgets and shows the version. Both values are written back on every pause. A static flag
 * records whether the debug string changed while the screen was open, and debugSettingsChanged
 * lets other code read it after the screen closes.
 */
package com.ralmelia.android.client.fillin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.fillin.RalmeliaSettings;
import com.ralmelia.android.client.fillin.R;

public class SettingsActivity extends Activity {
	/**
	 * Static, so it survives recreation and can still be read after this activity finishes.
	 */
	private static boolean gDebugChanged;
	private EditText fEditText;
	private Spinner fGender;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
	}

	@Override
	public void onStop() {
		try {
			FlurryAgent.onEndSession(this);
		} finally {
			super.onStop();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RalmeliaSettings settings = RalmeliaSettings.sharedInstance();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		fEditText = (EditText) getWindow().findViewById(R.id.debugSettings);
		fEditText.setText(settings.getDebugSettings());

		fGender = (Spinner) getWindow().findViewById(R.id.genderSpinner);
		// Gender is stored as the spinner's position index.
		fGender.setSelection(settings.getGender());

		TextView tv = (TextView) getWindow().findViewById(R.id.versionText);
		tv.setText(RalmeliaSettings.sharedInstance().getVersion());

		// A recreated screen keeps a change from before.
		if (savedInstanceState == null)
			gDebugChanged = false;
	}

	@Override
	protected void onPause() {
		int position = fGender.getSelectedItemPosition();
		// With no selection the spinner reports INVALID_POSITION, and the stored gender is left
		// unchanged.
		if (position != Spinner.INVALID_POSITION) {
			RalmeliaSettings.sharedInstance().setGender(position);
		}

		String oldDebug = RalmeliaSettings.sharedInstance().getDebugSettings();
		String newDebug = fEditText.getText().toString();  
		RalmeliaSettings.sharedInstance().setDebugSettings(newDebug);
		// OR-ing keeps the flag set once any pause sees a change. For example, "a" edited to "b",
		// then back to "a" on a later pause, still reports true until a fresh onCreate clears it.
		gDebugChanged |= !oldDebug.equals(newDebug);
		
		super.onPause();
	}
	
	public static boolean debugSettingsChanged() {
		return gDebugChanged;
	}
}
