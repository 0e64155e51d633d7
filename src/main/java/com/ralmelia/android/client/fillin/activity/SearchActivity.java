/*
 * Search screen built on SubSearchActivity: it supplies the layout, fills the inherited gData with
 * the top-level categories from SearchInformation and reloads them whenever that singleton
 * notifies. The search button submits the trimmed text through RalmeliaModel, returns RESULT_OK
 * and closes the screen. onDestroy unregisters the listener.
 */
package com.ralmelia.android.client.fillin.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralmelia.android.client.data.SearchBarState;
import com.ralmelia.android.client.data.SearchFilter;
import com.ralmelia.android.client.fillin.RalmeliaModel;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.geodelicbuild.activity.SearchInformation;
import com.ralmelia.android.client.geodelicbuild.activity.SubSearchActivity;

public class SearchActivity extends SubSearchActivity {
	private Button fSearch;
	private EditText fEdit;
	private Runnable fCallback;

	@Override
	protected int getLayout() {
		return R.layout.search;
	}

	@Override
	protected void initialize() {
		// Runs each time SearchInformation notifies. The refresh call may post it to the UI
		// thread, and triggerLoaded runs it when the category request completes or fails.
		fCallback = new Runnable() {
			public void run() {
				gData = SearchInformation.getInstance().getCategoryForParent(null);
				reloadCategories(gData);
			}
		};

		SearchInformation sa = SearchInformation.getInstance();

		// refresh registers fCallback. It can also fill the categories synchronously from a cache,
		// so gData is read straight after the call.
		sa.refresh(fCallback);
		gData = sa.getCategoryForParent(null);

		super.initialize();

		fSearch = (Button) getWindow().findViewById(R.id.searchButton);
		fEdit = (EditText) getWindow().findViewById(R.id.searchText);
		fSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearchButton();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The singleton outlives this activity, so the listener must be removed or it would keep
		// reloading a destroyed screen. The null reset makes a repeated call do nothing.
		if (fCallback != null) {
			SearchInformation.getInstance().removeListener(fCallback);
			fCallback = null;
		}
	}

	private void doSearchButton() {
		String text = fEdit.getText().toString().trim();

		// Empty or whitespace-only input does nothing, and the screen stays open.
		if ((text != null) && (text.length() != 0)) {
			SearchFilter filter = SearchFilter.initWithSearchString(text);
			RalmeliaModel.sharedInstance().doSearch(filter, new SearchBarState(SearchBarState.SEARCHBUTTON, false, text));
			setResult(RESULT_OK);
			finish();
		}
	}
}
