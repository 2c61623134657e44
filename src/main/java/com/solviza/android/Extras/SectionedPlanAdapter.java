package com.solviza.android.Extras;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens several adapters into one list of plans by day, like SectionedAdapter: each section
 * takes a header row, showing the section's day and date, followed by its adapter's rows. Header
 * rows are not enabled, so they cannot be clicked.
 */
public abstract class SectionedPlanAdapter extends BaseAdapter {
	class Section {
		String day;
		String date;
		Adapter adapter;

		Section(String day, String date, Adapter adapter) {
			this.day = day;
			this.date = date;
			this.adapter = adapter;
		}
	}

	/**
	 * Builds the header row of the section at index, showing its day and date.
	 */
	protected abstract View getHeaderView(String day, String date, int index,
			View convertView, ViewGroup parent);

	/**
	 * View type 0 is the header; the view types of each adapter class follow, in the order the
	 * classes were first added.
	 */
	private static final int TYPE_SECTION_HEADER = 0;
	private List<Section> sections = new ArrayList<Section>();
	private List<Class<?>> adapterClasses = new ArrayList<Class<?>>();

	public SectionedPlanAdapter() {
	}

	/**
	 * Appends a section: a header with the day and date, then the rows of the adapter.
	 */
	public void addSection(String day, String date, Adapter adapter) {
		sections.add(new Section(day, date, adapter));
		if (!adapterClasses.contains(adapter.getClass())) {
			adapterClasses.add(adapter.getClass());
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the section itself for a header row, else the item of the section's adapter.
	 */
	@Override
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Class<?> c : adapterClasses)
			total += firstAdapterOf(c).getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		for (Section section : sections) {
			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				int typeOffset = TYPE_SECTION_HEADER + 1;
				for (Class<?> c : adapterClasses) {
					if (c == section.adapter.getClass())
						break;
					typeOffset += firstAdapterOf(c).getViewTypeCount();
				}
				return typeOffset + section.adapter.getItemViewType(position - 1);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are the only disabled rows.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Section section : sections) {
			if (position == 0)
				return getHeaderView(section.day, section.date, sectionIndex,
						convertView, parent);
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getView(position - 1, convertView,
						parent);
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private Adapter firstAdapterOf(Class<?> c) {
		for (Section section : sections) {
			if (section.adapter.getClass() == c)
				return section.adapter;
		}
		return null;
	}
}
