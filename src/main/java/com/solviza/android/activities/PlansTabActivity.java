/*
 * Builds a nested two-tab screen whose tabs launch GoingActivity and InboxActivity, with the first
 * tab selected on start. It looks up a progress spinner in its parent activity's window, so it
 * must run as a child of another activity, and it hides that spinner on every resume and pause.
 */
package com.solviza.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.solviza.android.R;

public class PlansTabActivity extends SolvizaTabActivity  {	
	private ProgressBar actionTitleSpinner;
	/**
	 * The icon drawable is set as the view's background rather than its image, so it stretches to
	 * the view's size.
	 */
	private static View createTabView(final Context context, 
			final Drawable image, final String text) {
			View view = LayoutInflater.from(context).inflate(R.layout.tabs_plans, null);
			ImageView icon = (ImageView) view.findViewById(R.id.tabsButton);
			icon.setBackgroundDrawable(image);
			TextView label = (TextView) view.findViewById(R.id.tabsText);
			label.setText(text);
			return view;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plans_tab_activity);


		final Resources res = getResources();
		final TabHost tabHost = getTabHost();	// The activity TabHost
		TabHost.TabSpec spec;
		Intent intent;
		  		  		  
		
		// Create an Intent to launch an Activity for the tab (to be reused)
    	View tabviewEveryone = createTabView(tabHost.getContext(),
  	    		res.getDrawable(R.drawable.tab_going_left),
  	    		"What's happening");
		intent = new Intent().setClass(this,GoingActivity.class);
		
		spec = tabHost.newTabSpec("everyone").setIndicator(tabviewEveryone)
		  	  .setContent(intent);
		tabHost.addTab(spec);

		   
		  // Do the same for the other tabs  
    	View tabviewMe = createTabView(tabHost.getContext(),
	    		res.getDrawable(R.drawable.tab_going_right),
  	    		"I'm doing it");
		intent = new Intent().setClass(this,InboxActivity.class);

		  
		spec = tabHost.newTabSpec("me").setIndicator(tabviewMe)
		  	  .setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
		
		// getParent() is non-null only when this activity is embedded in another one. The spinner
		// is found in the parent's views because this layout does not hold it.
		actionTitleSpinner = (ProgressBar) getParent().findViewById(R.id.title_action_progress_spinner);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden on both resume and pause, so a spinner left showing is cleared whenever this
		// screen gains or loses focus.
		actionTitleSpinner.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		actionTitleSpinner.setVisibility(View.GONE);
	}

}
