/*
 * Lists Affinity items in DualListAdapter's sectioned layout, where the base class draws the
 * section headers and this class draws only the item rows.
 */
package com.ralmelia.android.client.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.views.cells.AffinityListViewCell;

public class AffinityListAdapter extends DualListAdapter<Affinity> implements ImageQueue.Callback {

	public AffinityListAdapter(Activity context) {
		super(context);
	}

	/**
	 * DualListAdapter.getView calls this only for non-header positions, so getItem returns an
	 * Affinity here; a passed view of any other class is replaced by a new cell.
	 */
	public View getContentView(int position, View convertView,
			ViewGroup parent) {
		AffinityListViewCell ret;
		if (convertView instanceof AffinityListViewCell)
			ret = (AffinityListViewCell) convertView;
		else
			ret = new AffinityListViewCell(fContext);
		ret.setAffinity(getItem(position));
		return ret;
	}

	@Override
	public void imageQueueLoad(ImageQueue queue, String url) {
	}
	
}
