/*
 * Shows any list of objects as bold TextView rows, using each item's toString.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleListAdapter extends AbstractListAdapter<Object> {
	
	public SimpleListAdapter(Context context) {
		super(context);
	}

	/**
	 * Recycled TextViews are restyled in full each time; a null item throws at toString.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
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
		ret.setText(fData.get(position).toString());
		return ret;
	}
	
	/**
	 * Height 44 and text size 17 match GotoListAdapter's item rows, so the two lists look alike.
	 */
	private static final int INNER_HEADER_HEIGHT = 44;
	private static final float INNER_HEADER_SIZE = 17;
	private static final int INNER_HEADER_ALIGN = Gravity.CENTER_VERTICAL;
	private static final int INNER_HEADER_INDENT = 10;
	private static final Typeface INNER_HEADER_TYPE = Typeface.DEFAULT_BOLD;

}
