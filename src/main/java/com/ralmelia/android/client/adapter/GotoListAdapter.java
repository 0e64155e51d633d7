/*
 * Shows grouped GotoLocation items under DualListAdapter's section headers, drawing each item as a
 * bold TextView with the location name.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmelia.android.client.data.GotoLocation;

public class GotoListAdapter extends DualListAdapter<GotoLocation> {

	public GotoListAdapter(Context context) {
		super(context);
	}

	/**
	 * Every style property is set again on each call, because a recycled TextView keeps whatever
	 * it was last given.
	 */
	@Override
	public View getContentView(int position, View convertView,
			ViewGroup parent) {
		TextView ret;
		if (convertView instanceof TextView)
			ret = (TextView)convertView;
		else
			ret = new TextView(fContext);
		ret.setHeight(INNER_HEADER_HEIGHT);
		ret.setTextSize(INNER_HEADER_SIZE);
		ret.setGravity(INNER_HEADER_ALIGN);
		ret.setPadding(INNER_HEADER_INDENT,0,0,0);
		ret.setTypeface(INNER_HEADER_TYPE);
		ret.setText(getItem(position).getName());
		return ret;
	}
	
	/**
	 * Item rows are 44 high against 32 for DualListAdapter's headers; the other values match the
	 * header style.
	 */
	private static final int INNER_HEADER_HEIGHT = 44;
	private static final float INNER_HEADER_SIZE = 17;
	private static final int INNER_HEADER_ALIGN = Gravity.CENTER_VERTICAL;
	private static final int INNER_HEADER_INDENT = 10;
	private static final Typeface INNER_HEADER_TYPE = Typeface.DEFAULT_BOLD;

}
