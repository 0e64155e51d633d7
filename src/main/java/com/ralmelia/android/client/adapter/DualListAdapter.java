/*
 * Flattens a map of titled lists into one row sequence, where each non-empty group becomes a
 * header row followed by its items. setData rebuilds fUnrolledData and notifies observers, and
 * every position-based method then indexes that flat list. Headers are drawn here as styled,
 * disabled TextViews, and subclasses draw item rows through getContentView. Groups appear in the
 * map's iteration order.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class DualListAdapter<T> implements ListAdapter {

	protected Context fContext;
	/**
	 * Only stored; the rows shown come from fUnrolledData, so later changes to this map take
	 * effect only after another setData call.
	 */
	private Map<String, ? extends List<? extends T>> fData;
	private ArrayList<Entry> fUnrolledData;
	private HashSet<DataSetObserver> fObservers;
	
	public DualListAdapter(Context context) {
		fObservers = new HashSet<DataSetObserver>();
		fContext = context;
		fUnrolledData = new ArrayList<Entry>();
	}
	
	/**
	 * One flat row: when fTOCHeader is true, fContent is the group key; otherwise it is an item of
	 * type T.
	 */
	private class Entry {
		private boolean fTOCHeader;
		private Object fContent;
		
		Entry(boolean isHeader, Object content) {
			fTOCHeader = isHeader;
			fContent = content;
		}
		
		boolean isHeader() { return fTOCHeader; }
		Object getContent() { return fContent; }
	}
	
	protected void fireOnChanged() {
		for (DataSetObserver observer : fObservers)
			observer.onChanged();
	}
	
	/**
	 * Example: {"A": [x, y], "B": []} yields the rows header A, x, y. Group B is skipped because
	 * it is empty, so no header appears without items.
	 */
	public void setData(Map<String, ? extends List<? extends T>> data) {
		fData = data;
		fUnrolledData = new ArrayList<Entry>();
		for (Map.Entry<String, ? extends List<? extends T>> e : fData.entrySet()) {
			if (e.getValue().size() > 0) {
				fUnrolledData.add(new Entry(true, e.getKey()));
				for (T t : e.getValue())
					fUnrolledData.add(new Entry(false, t));
			}
		}

		fireOnChanged();
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Headers return false so they cannot be clicked; areAllItemsEnabled returns false so the list
	 * asks this method for each row.
	 */
	public boolean isEnabled(int position) {
		Entry e = fUnrolledData.get(position);
		return !e.isHeader();
	}

	public int getCount() {
		return fUnrolledData.size();
	}

	/**
	 * Returns null for a header position; the unchecked cast holds because setData stores only T
	 * values in non-header entries.
	 */
	public T getItem(int position) {
		Entry e = fUnrolledData.get(position);
		return e.isHeader() ? null : (T) e.getContent();
	}

	/**
	 * Ids are just positions, which is why hasStableIds returns false.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 1 marks a header and 0 an item, matching the two types from getViewTypeCount, so the
	 * list hands each view type its own recycled views.
	 */
	public int getItemViewType(int position) {
		Entry e = fUnrolledData.get(position);
		return e.isHeader() ? 1 : 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View ret;
		Entry e = fUnrolledData.get(position);
		if (e.isHeader()) {
			TextView header;
			if (convertView instanceof TextView)
				header = (TextView)convertView;
			else
				header = new TextView(fContext);
			header.setHeight(INNER_HEADER_HEIGHT);
			header.setTextSize(INNER_HEADER_SIZE);
			header.setGravity(INNER_HEADER_ALIGN);
			header.setPadding(INNER_HEADER_INDENT,0,0,0);
			header.setTypeface(INNER_HEADER_TYPE);
			header.setText(e.getContent().toString());
			header.setBackgroundColor(INNER_HEADER_BACKGROUND);
			ret = header;
		} else
			ret = getContentView(position, convertView, parent);
		return ret;
	}

	public abstract View getContentView(int position, View convertView, ViewGroup parent);
	
	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isEmpty() {
		return fUnrolledData.isEmpty();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		fObservers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		fObservers.remove(observer);
	}
	
	private static final int INNER_HEADER_HEIGHT = 32;
	private static final float INNER_HEADER_SIZE = 17;
	private static final int INNER_HEADER_ALIGN = Gravity.CENTER_VERTICAL;
	private static final int INNER_HEADER_INDENT = 10;
	private static final Typeface INNER_HEADER_TYPE = Typeface.DEFAULT_BOLD;
	private static final int INNER_HEADER_BACKGROUND = Color.DKGRAY;
}
