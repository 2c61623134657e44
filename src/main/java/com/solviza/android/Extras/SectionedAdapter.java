package com.solviza.android.Extras;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Flattens several adapters into one list, each section taking a header row followed by its
 * adapter's rows.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	class Section {
		String caption;
		Adapter adapter;
		int type;

		Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}

		Section(String caption, Adapter adapter, int type) {
			this.caption = caption;
			this.adapter = adapter;
			this.type = type;
		}
	}

	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

	/**
	 * View type 0 is reserved for headers, and adapter view types are shifted past it.
	 */
	private static int TYPE_SECTION_HEADER = 0;
	private List<Section> sections = new ArrayList<Section>();
	private int adapterTypeCount = 0;
	private int[] adapterViewTypeCounts;

	public SectionedAdapter() {
	}

	/**
	 * Sections whose adapters share a class share one type slot, so their view types are counted
	 * once.
	 */
	public void addSection(String caption, Adapter adapter) {
		for (Section s : sections) {
			if (s.adapter.getClass() == adapter.getClass()) {
				sections.add(new Section(caption, adapter, s.type));
				notifyDataSetChanged();
				return;
			}
		}

		sections.add(new Section(caption, adapter, adapterTypeCount));
		adapterTypeCount++;
		notifyDataSetChanged();
	}

	public void addSection(String caption, Adapter adapter, int position) {
		List<Section> sectionBuffer = new ArrayList<Section>();
		Section newSection = null;

		for (Section s : sections) {
			if (s.adapter.getClass() == adapter.getClass()) {
				newSection = new Section(caption, adapter, s.type);
				break;
			}
		}

		if (newSection == null) {
			newSection = new Section(caption, adapter, adapterTypeCount);
			adapterTypeCount++;
		}

		// When position is at or past the end, the section is appended. For example, with 2
		// sections, position 2 or 7 both append.
		if (position < sections.size()) {
			for (int i = 0; i < sections.size(); i++) {
				if (i == position)
					sectionBuffer.add(newSection);
				sectionBuffer.add(sections.get(i));
			}

			sections = sectionBuffer;
		} else {
			sections.add(newSection);
		}

		notifyDataSetChanged();
	}

	/**
	 * Removes a section by index
	 * 
	 * @param index
	 *            of the section to remove
	 */
	public void removeSection(int index) {
		sections.remove(index);
		notifyDataSetChanged();
	}

	/**
	 * Removes a section by its label
	 * 
	 * @param caption
	 *            label of the section
	 */
	public void removeSection(String caption) {
		// Copies to a separate list so removals do not disturb the loop over sections. Every
		// section with a matching caption is removed.
		List<Section> sectionBuffer = new CopyOnWriteArrayList<Section>();
		sectionBuffer.addAll(sections);

		for (Section value : sections) {
			if (value.caption.equals(caption)) {
				sectionBuffer.remove(value);
			}
		}

		sections.clear();
		sections.addAll(sectionBuffer);
		notifyDataSetChanged();
	}

	/**
	 * Checks if section exists or not by comparing caption strings
	 * 
	 * @param caption
	 *            label of the section to check
	 * @return true if section exists, otherwise false
	 */
	public boolean contains(String caption) {
		for (Section s : sections) {
			if (s.caption.equals(caption))
				return true;
		}

		return false;
	}

	@Override
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0)
				return section;
			// The +1 counts the header. For example, with sections of 3 and 2 items, position 4
			// falls in the first section's range of 0 to 3, so position 4 becomes 0, which is the
			// second section's header.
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
	
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		// Recomputes the per-slot counts that getItemViewType relies on.
		adapterViewTypeCounts = new int[adapterTypeCount];
		for (int i = 0; i < adapterTypeCount; i++) {
			for (Section section : sections) {
				if (section.type == i) {
					adapterViewTypeCounts[i] = section.adapter
							.getViewTypeCount();
					total += section.adapter.getViewTypeCount();
					
					break;
				}
			}
		}

		return total;
	}

	@Override
	public int getItemViewType(int position) {

		// Counts not taken yet, or a slot added since, are taken now.
		if (adapterViewTypeCounts == null || adapterViewTypeCounts.length < adapterTypeCount)
			getViewTypeCount();
		for (Section section : sections) {
			// Offset = 1 plus the view-type counts of all lower slots. For example, with slot counts
			// [2, 3], slot 1 items start at 1 + 2 = 3.
			int typeOffset = TYPE_SECTION_HEADER + 1;
			for (int i = 0; i < adapterTypeCount; i++) {
				if (section.type == i)
					break;
				else
					typeOffset += adapterViewTypeCounts[i];
			}

			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return typeOffset + section.adapter.getItemViewType(position - 1);
			}
			position -= size;
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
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
				return getHeaderView(section.caption, sectionIndex,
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

	/**
	 * Retrieve an adapter from the section list
	 * 
	 * @param index
	 *            of the current adapter needed
	 * @return current adapter in the index
	 */
	public Adapter getAdapter(int index) {
		return sections.get(index).adapter;
	}

	/**
	 * Retrieve an adapter from the section list
	 * 
	 * @param caption
	 *            of the current adapter needed
	 * @return current adapter with a specified caption
	 */
	public Adapter getAdapter(String caption) {
		for (Section s : sections) {
			if (s.caption.equals(caption))
				return s.adapter;
		}

		return null;
	}

	/**
	 * Check if current adapter exists or not by using caption
	 * 
	 * @param caption
	 *            label of the section to check
	 * @return true if current adapter exists and false if it doesn't
	 */
	public boolean hasAdapter(String caption) {
		for (Section s : sections) {
			if (s.caption.equals(caption))
				return true;
		}

		return false;
	}

	public boolean isUniqueAdapterType(Adapter adapter) {
		for (Section section : sections) {
			if (section.adapter.getClass() == adapter.getClass()) {
				return false;
			}
		}

		return true;
	}
}
