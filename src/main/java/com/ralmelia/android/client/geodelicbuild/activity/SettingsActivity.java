/*
 * Screen for editing two stored settings, a gender choice and a free-form debug text, and for
 * showing the version. onCreate copies the stored values into the widgets, and onPause writes them
 * back, so edits are saved whenever the screen leaves the foreground. A static flag records
 * whether the debug text changed, and debugSettingsChanged() can read it after the screen is gone.
 * An analytics session runs from onStart to onStop.
 */
package com.ralmelia.android.client.geodelicbuild.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.geodelicbuild.R;

public class SettingsActivity extends Activity
{
   // *************************************
   // Data Members
   // *************************************
   private static boolean gDebugChanged;
   private EditText fEditText;
   private Spinner fGender;
   
   //**************************************
   // Public Methods
   //**************************************
   @Override
   public void onStart() {
      super.onStart();
      FlurryAgent.onStartSession(this, RalmeliaSettings.sharedInstance().getFlurryAPIKey());
   }
   
   @Override
   public void onStop() {
      // The finally block makes super.onStop() run even if ending the analytics session throws,
      // which the framework requires.
      try {
         FlurryAgent.onEndSession(this);
      } finally {
         super.onStop();
      }
   }

   /*
    * (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      RalmeliaSettings s = RalmeliaSettings.sharedInstance();
      
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings);
      fEditText = (EditText)getWindow().findViewById(R.id.debugSettings);
      fEditText.setText(s.getDebugSettings());
      fGender = (Spinner)getWindow().findViewById(R.id.genderSpinner);
      // The stored gender is used directly as a spinner position, which matches the position that
      // onPause saves.
      fGender.setSelection(s.getGender());
      TextView tv = (TextView)getWindow().findViewById(R.id.versionText);
      tv.setText(RalmeliaSettings.sharedInstance().getVersion());
      // Cleared on each new visit, so a stale true from an earlier visit is not reported; a
      // recreated screen keeps it.
      if (savedInstanceState == null)
         gDebugChanged = false;
   }
   
   protected void onPause()
   {
      int sel = fGender.getSelectedItemPosition();
      // Skips saving when nothing is selected, so INVALID_POSITION is never stored as a gender.
      if (sel != AdapterView.INVALID_POSITION)
      {
         RalmeliaSettings.sharedInstance().setGender(sel);
      }
      String oldDebug = RalmeliaSettings.sharedInstance().getDebugSettings();
      String newDebug = fEditText.getText().toString();
      RalmeliaSettings.sharedInstance().setDebugSettings(newDebug);
      // Becomes true once the debug text differs from what was stored before a pause.
      gDebugChanged |= !oldDebug.equals(newDebug);
      super.onPause();
   }
   
   /**
    * Once set, the flag stays true: stored "a" with typed "b" sets it, and a later pause with "b"
    * on both sides ORs in false, so it remains true.
    */
   public static boolean debugSettingsChanged()
   {
      return gDebugChanged;
   }

}
