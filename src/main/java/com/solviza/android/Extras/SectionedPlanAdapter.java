package com.solviza.android.Extras;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A SectionedAdapter of plans by day: each section's header row shows its day and date. Header
 * rows are not enabled, so they cannot be clicked.
 */
public abstract class SectionedPlanAdapter extends SectionedAdapter {
	private List<String> dates = new ArrayList<String>();

	protected abstract View getHeaderView(String day, String date, int index,
			View convertView, ViewGroup parent);

	public void addSection(String day, String date, Adapter adapter) {
		dates.add(date);
		addSection(day, adapter);
	}

	@Override
	protected View getHeaderView(String day, int index, View convertView, ViewGroup parent) {
		return getHeaderView(day, dates.get(index), index, convertView, parent);
	}
}
