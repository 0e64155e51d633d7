/*
 * Shows Experience items as inflated cells with a name, a short description and an icon, and
 * redraws the list when the shared ImageQueue reports that an experience image has loaded. The
 * constructor registers with ImageQueue, and finish unregisters it.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.fillin.R;

public class ExperienceListAdapter extends AbstractListAdapter<Experience> implements ImageQueue.Callback {

	public ExperienceListAdapter(Context context) {
		super(context);
		ImageQueue.sharedQueue().addCallback(this);
	}

	public void finish() {
		ImageQueue.sharedQueue().removeCallback(this);
	}

	@Override
	public long getItemId(int position) {
		// A position at or past the end gives -1 instead of throwing.
		return (position >= getCount()) ? -1 : fData.get(position).getIdent();
	}

	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh cell on every call; convertView is not reused.
		View cview = LayoutInflater.from(fContext)
				.inflate(R.layout.list_experience_cell, parent, false);
		TextView text = (TextView) cview.findViewById(com.ralmelia.android.client.geodelicbuild.R.id.label);
		text.setText(fData.get(position).getName());
		TextView description = (TextView) cview.findViewById(com.ralmelia.android.client.geodelicbuild.R.id.label1);
		description.setText(fData.get(position).getshort_description());
		// An experience named exactly "Ralmelia" gets the bundled drilldown drawable; any other
		// gets the cached bitmap, which stays null until the queue has fetched it.
		ImageView image = (ImageView) cview.findViewById(com.ralmelia.android.client.geodelicbuild.R.id.icon);
		// get the drill down or image
		if (fData.get(position).getName().equals("Ralmelia"))
			image.setImageDrawable(fContext.getResources().getDrawable(
					R.drawable.drilldown));
		else {
			// get the image for the experience cell
			image.setImageBitmap(ImageQueue.sharedQueue().imageForExperience(
					fData.get(position)));
		}
		return cview;
	}

	@Override
	public void imageQueueLoad(ImageQueue queue, String url) {
		// Every experience whose image URL matches triggers its own fireOnChanged.
		for (Experience exp : fData) {
			if (url.equals(exp.GetImageURL())) {
				// TODO: change to updating only the cell
				fireOnChanged();
			}
		}
	}

}
