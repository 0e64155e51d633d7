/*
 * Base for list adapters that show one row per element of a list held in memory, with every row
 * enabled and of a single view type. setData swaps in the whole list and then tells each
 * registered observer, so a list view re-reads the count and the rows. Subclasses supply getView
 * and read the rows from fData.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Plain list of rows, one per element of the data list. Subclasses build the views.
 */
public abstract class AbstractListAdapter<T> implements ListAdapter {

	protected Context fContext;
	protected List<T> fData;
	/**
	 * A set, so an observer registered twice is still told only once per change.
	 */
	private HashSet<DataSetObserver> fObservers;
	
	public AbstractListAdapter(Context context) {
		fObservers = new HashSet<DataSetObserver>();
		fContext = context;
		fData = new ArrayList<T>();
	}
	
	protected void fireOnChanged() {
		// Iterates over a copy, so an observer may unregister itself inside onChanged without
		// breaking the loop.
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(fObservers))
			observer.onChanged();
	}
	
	/**
	 * Replaces the rows, then notifies observers.
	 */
	public void setData(List<T> data) {
		// The list is kept as given and not copied, so changes made to it later show no
		// notification until setData or fireOnChanged runs.
		fData = data;
		fireOnChanged();
	}
	
	public List<T> getData() {
		return fData;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public int getCount() {
		return fData.size();
	}

	public T getItem(int position) {
		return fData.get(position);
	}

	/**
	 * The id is just the position, so it shifts when rows are added or removed; hasStableIds
	 * answers false to match.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isEmpty() {
		return fData.isEmpty();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		fObservers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		fObservers.remove(observer);
	}
}
