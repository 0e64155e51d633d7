/*
 * Category list screen that is reused at each level of a category tree. onCreate is final and
 * calls the overridable getLayout() and initialize() hooks, and initialize fills the list from the
 * static gData, which the caller must set before starting the screen; doDrillDown does this for
 * child categories. Tapping an item runs a category search and finishes with RESULT_OK.
 * onActivityResult passes a child's RESULT_OK upward by finishing as well, so the whole stack of
 * list screens closes.
 */
package com.ralmelia.android.client.geodelicbuild.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.ralmelia.android.client.adapter.CategoryLabelListAdapter;
import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.data.SearchBarState;
import com.ralmelia.android.client.data.SearchFilter;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.geodelicbuild.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class SubSearchActivity extends Activity implements AdapterView.OnItemClickListener
{
   // *************************************
   // Data Members
   // *************************************
   private ListView fList;
   private CategoryLabelListAdapter fListAdapter;
   
   /**
    * Shared by every instance and by SearchActivity's load callback; it carries categories from
    * the screen that sets it into the next screen's initialize().
    */
   protected static List<SearchInformation.Category> gData;
   
   //**************************************
   // Public Methods
   //**************************************
   protected int getLayout() {
      return R.layout.subsearch;
   }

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
   
   /*
    * (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(getLayout());
      initialize();
      
   }
   
   protected void initialize() {
   
      fList = (ListView)getWindow().findViewById(R.id.listView);
      fListAdapter = new CategoryLabelListAdapter(this);
      reloadCategories(gData);
      
      fList.setAdapter(fListAdapter);
      fList.setOnItemClickListener(this);
      fList.setFocusable(true);
      fList.requestFocus();
   }

   
   protected void reloadCategories(List<SearchInformation.Category> data)
   {
      // The comparator also decides equality, so categories with the same name keep only one
      // entry: "Food", "Bars", "Food" display as "Bars", "Food". A null list gives an empty
      // display.
      TreeSet<SearchInformation.Category> list = new TreeSet<SearchInformation.Category>(new CompareCategoryLabel());
      if (data != null)
      {
         list.addAll(data);
      }
      fListAdapter.setData(new ArrayList<SearchInformation.Category>(list));
   }

   /**
    * Start a search for the selected category
    */
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // position indexes the adapter's sorted copy, not gData, so the lookup has to go through the
      // adapter.
      SearchInformation.Category c = fListAdapter.getData().get(position);
      CategoryLabel cl = SearchInformation.getInstance().getCategoryLabelForCategory(c);
      
      SearchFilter filter = SearchFilter.initWithCategoryLabel(cl);
      RalmeliaModel.sharedInstance().doSearch(filter, new SearchBarState(c.getIdent(), true, c.getName()));
      setResult(Activity.RESULT_OK);
      RalmeliaModel.sharedInstance().doNewMSCAd(c.getIdent());
      finish();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // requestCode is not checked; a child closed without RESULT_OK, for example with Back,
      // leaves this screen open.
      if (resultCode == Activity.RESULT_OK) {
         setResult(Activity.RESULT_OK);
         finish();
      }
   }

   /**
    * Show the child categories of the given category
    */
   public void doDrillDown(SearchInformation.Category label)
   {
      // Returns null when the category is not in the lookup map, and then no new screen opens.
      gData = SearchInformation.getInstance().getCategoryForParent(label);
      if (gData != null) {
         Intent intent = new Intent(this, SubSearchActivity.class);
         startActivityForResult(intent, 1);
      }
   }

   //**************************************
   // Inner Classes
   //**************************************
   private class CompareCategoryLabel implements Comparator<SearchInformation.Category>
   {
      public int compare(SearchInformation.Category a, SearchInformation.Category b)
      {
         return a.getName().compareTo(b.getName());
      }
   }
}
