/*
 * Shows SearchInformation.Category entries as SearchViewCell rows, and wires each row back to the
 * owning SubSearchActivity as its category callback.
 */
package com.ralmelia.android.client.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ralmelia.android.client.geodelicbuild.activity.SearchInformation;
import com.ralmelia.android.client.geodelicbuild.activity.SubSearchActivity;
import com.ralmelia.android.client.views.cells.SearchViewCell;

public class CategoryLabelListAdapter extends AbstractListAdapter<SearchInformation.Category> {

	/**
	 * Kept beside the superclass's Context because setCategoryCallback needs the activity type.
	 */
	private SubSearchActivity fActivity;
	
	public CategoryLabelListAdapter(SubSearchActivity context) {
		super(context);
		fActivity = context;
	}

	/**
	 * Row ids come from each category's ident, which is what lets hasStableIds report true.
	 */
	@Override
	public long getItemId(int position) {
		return fData.get(position).getIdent();
	}
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchViewCell ret;
		if (convertView instanceof SearchViewCell)
			ret = (SearchViewCell) convertView;
		else
			ret = new SearchViewCell(fContext);
		ret.setCategory(fData.get(position));
		ret.setCategoryCallback(fActivity);
		return ret;
	}

}
