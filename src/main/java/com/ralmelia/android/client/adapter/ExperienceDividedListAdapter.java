/*
 * Joins several list adapters into one list. Each section takes a title row followed by the rows
 * of its adapter, in the order addSection was called. Each position-based call first maps the list
 * position to a section and a row inside that section with findSection, then either answers for
 * the title or passes the call on to the section's adapter. A change in any section, or a new
 * section, is passed on to this adapter's own observers.
 */
package com.ralmelia.android.client.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralmelia.android.client.geodelicbuild.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Sections in the order they are added, each a header row (not enabled) followed by the rows of
 * its adapter.
 */
public class ExperienceDividedListAdapter implements ListAdapter {

	private Context fContext;
	private ArrayList<String> fTitles;
	private ArrayList<ListAdapter> fSections;
	private HashSet<DataSetObserver> fObservers;
	/**
	 * One shared observer is registered on every section, so a change in any section notifies this
	 * adapter's observers without saying which section changed.
	 */
	private DataSetObserver fSectionObserver;
	
	public ExperienceDividedListAdapter(Context context) {
		fContext = context;
		fTitles = new ArrayList<String>();
		fSections = new ArrayList<ListAdapter>();
		fObservers = new HashSet<DataSetObserver>();
		fSectionObserver = new DataSetObserver() {
			public void onChanged() {
				fireOnChanged();
			}
		};
	}
	
	public void addSection(String title, ListAdapter adapter) {
		fTitles.add(title);
		fSections.add(adapter);
		adapter.registerDataSetObserver(fSectionObserver);
		fireOnChanged();
	}
	
	private void fireOnChanged() {
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(fObservers))
			observer.onChanged();
	}
	
	/**
	 * Finds the section of a position: returns its index and leaves in offset[0] the row inside
	 * the section, -1 for the header.
	 */
	private int findSection(int position, int[] offset) {
		// Walks the sections, subtracting each section's length until the position falls inside
		// one. For example, with sections of 2 and 3 rows, position 4 is past the first section's
		// 3 rows (title plus 2), leaving 1. That is inside the second section's 4 rows, so
		// offset[0] becomes 0, the second section's first row.
		for (int i = 0; i < fSections.size(); i++) {
			// The extra 1 is the section's title row.
			int size = fSections.get(i).getCount() + 1;
			if (position < size) {
				// Position 0 within a section is its title, which gives an offset of -1.
				offset[0] = position - 1;
				return i;
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException("No row " + position);
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		int[] offset = new int[1];
		int section = findSection(position, offset);
		// Title rows are never enabled. Other rows are enabled only if their section's adapter
		// says so.
		return offset[0] >= 0 && fSections.get(section).isEnabled(offset[0]);
	}

	/**
	 * The sum of every section's rows plus one title row per section. It is read anew on each
	 * call, so it always reflects the sections' current counts.
	 */
	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : fSections)
			count += adapter.getCount() + 1;
		return count;
	}

	public Object getItem(int position) {
		int[] offset = new int[1];
		int section = findSection(position, offset);
		return offset[0] < 0 ? fTitles.get(section) : fSections.get(section).getItem(offset[0]);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Headers are type 0; a section's rows follow after, one type each.
	 */
	public int getItemViewType(int position) {
		int[] offset = new int[1];
		int section = findSection(position, offset);
		if (offset[0] < 0)
			return 0;
		// Each section gets its own block of type numbers after the title type 0, so the sections'
		// views are never recycled into each other. For example, if section 0 has 1 type and
		// section 1 has 2, then section 1's type 1 becomes 1 + 1 + 1 = 3, and getViewTypeCount is
		// 4.
		int type = 1;
		for (int i = 0; i < section; i++)
			type += fSections.get(i).getViewTypeCount();
		return type + fSections.get(section).getItemViewType(offset[0]);
	}

	public int getViewTypeCount() {
		int count = 1;
		for (ListAdapter adapter : fSections)
			count += adapter.getViewTypeCount();
		return count;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] offset = new int[1];
		int section = findSection(position, offset);
		if (offset[0] >= 0)
			return fSections.get(section).getView(offset[0], convertView, parent);
		// A recycled view here can only have come from a type 0 row, so it is a title view that
		// can be reused as it is.
		View header = convertView;
		if (header == null)
			header = LayoutInflater.from(fContext).inflate(R.layout.list_header, parent, false);
		TextView title = (TextView) header.findViewById(R.id.list_header_title);
		title.setText(fTitles.get(section));
		return header;
	}

	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isEmpty() {
		return getCount() == 0;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		fObservers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		fObservers.remove(observer);
	}
}
