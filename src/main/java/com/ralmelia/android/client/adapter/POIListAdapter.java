/*
 * Shows PointOfInterest items as POIListViewCell rows. It registers with the shared ImageQueue on
 * construction, redraws the list when one of their image or icon URLs finishes loading, and finish
 * unregisters it.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.views.cells.POIListViewCell;

public class POIListAdapter extends AbstractListAdapter<PointOfInterest> implements ImageQueue.Callback {

	public POIListAdapter(Context context) {
		super(context);
		ImageQueue.sharedQueue().addCallback(this);
	}

	public void finish() {
		ImageQueue.sharedQueue().removeCallback(this);
	}
	
	@Override
	public long getItemId(int position) {
		// Gives -1 past the end; otherwise the POI's ident, which backs the stable-id claim below.
		return (position >= getCount()) ? -1 : fData.get(position).getIdent();
	}
	
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		POIListViewCell ret;
		if (convertView instanceof POIListViewCell)
			ret = (POIListViewCell) convertView;
		else
			ret = new POIListViewCell(fContext);
		ret.setPointOfInterest(fData.get(position));
		return ret;
	}

	@Override
	public void imageQueueLoad(ImageQueue queue, String url) {
		for (PointOfInterest poi : fData) {
			if (url.equals(poi.getV2image()) || url.equals(poi.getV2icon())) {
				// TODO: change to updating only the cell
				fireOnChanged();
				// One match is enough, because fireOnChanged redraws the whole list.
				break;
			}
		}
	}

}
