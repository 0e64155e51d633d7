/*
 * Search screen that shows the top-level categories and adds a free-text search. Before the base
 * list setup runs, it registers a callback with the shared SearchInformation that reloads the
 * top-level categories into the list when a category load finishes, and it unregisters that
 * callback when destroyed. The search button runs a keyword search through the model and closes
 * the screen with RESULT_OK.
 */
package com.ralmelia.android.client.geodelicbuild.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralmelia.android.client.data.SearchBarState;
import com.ralmelia.android.client.data.SearchFilter;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.R;

public class SearchActivity extends SubSearchActivity
{
   // *************************************
   // Data Members
   // *************************************
   private EditText fEdit;
   private Button fSearch;
   private Runnable fCallback;

   //**************************************
   // Protected Methods
   //**************************************
   @Override
   protected int getLayout() {
    return R.layout.search;
   }

   @Override
   protected void initialize() {
      
      fCallback = new Runnable() {
         public void run() {
            gData = SearchInformation.getInstance().getCategoryForParent(null);
            reloadCategories(gData);
         }
      };
      SearchInformation sa = SearchInformation.getInstance();
      sa.refresh(fCallback);
      // Sets the shared gData before super.initialize(), which fills the list from gData;
      // otherwise the first display would show whatever an earlier screen left there.
      gData = sa.getCategoryForParent(null);   
      
   	super.initialize();
      fSearch = (Button)getWindow().findViewById(R.id.searchButton);
      fEdit = (EditText)getWindow().findViewById(R.id.searchText);
      fSearch.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            RalmeliaModel.sharedInstance().currentMSCKeyword = "";
            doSearchButton();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (fCallback != null) {
         // The singleton keeps listeners in a set until they are removed, and this callback
         // reaches into this activity's list, so it has to be unregistered here.
         SearchInformation.getInstance().removeListener(fCallback);
         fCallback = null;
      }
   }

   //**************************************
   // Private Methods
   //**************************************
   private void doSearchButton() {
      String str = fEdit.getText().toString().trim();
      // Whitespace-only input such as "  " trims to empty and is ignored, so the screen stays
      // open.
      if (str == null || str.length() == 0) {
         return;
      }
      SearchFilter filter = SearchFilter.initWithSearchString(str);
      
      RalmeliaModel.sharedInstance().doSearch(filter, new SearchBarState(SearchBarState.SEARCHBUTTON, false, str));
      setResult(Activity.RESULT_OK);
      finish();
   }

}
