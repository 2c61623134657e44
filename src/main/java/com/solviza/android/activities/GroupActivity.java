/*
 * Lists the user's friend groups from the local DataLayer inside a parent activity whose title-bar
 * views it changes through getParent(). Each resume hides the parent's map icon and divider, then
 * reloads the groups on a background thread with GetGroupsTask. That task shows either an
 * empty-state layout or the list with a fresh adapter. The add view opens GroupUtilityActivity in
 * create mode, and each row's edit button opens it in edit mode with that group's id.
 */
package com.solviza.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.GroupModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

public class GroupActivity extends SolvizaListActivity {
	private Context mContext;
	private SolvizaApplication mSolvizaApplication;
	private DataLayer mDataLayer;
	private ProgressBar actionTitleSpinner;
	private View noGroupLayout;
	private View helper;
	private View footerRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSolvizaApplication = getSolvizaApplication();
		// to be used by Listeners in this App.
		mContext = this;

		mDataLayer = new DataLayer(mContext);

		setContentView(R.layout.group_activity);

		noGroupLayout = findViewById(R.id.no_groups_layout);

		// The spinner lives in the parent's layout, so this activity must run as a child of
		// another activity.
		actionTitleSpinner = (ProgressBar) getParent().findViewById(
				R.id.title_action_progress_spinner);

		findViewById(R.id.add_groups_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addGroupIntent = new Intent(GroupActivity.this,GroupUtilityActivity.class);
                addGroupIntent.putExtra("create_group",true);
                startActivity(addGroupIntent);
            }
		});

		footerRow = this.getLayoutInflater().inflate(R.layout.group_list_footer, null);
		footerRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		helper = findViewById(R.id.groups_helper);
		helper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tells the application to stop showing the group helper and hides it at once.
				mSolvizaApplication.setShowHelper(SolvizaApplication.Helper.Group, false);
				helper.setVisibility(View.GONE);
			}
		});
		// The helper is made visible only when the application says so, and otherwise keeps its
		// layout visibility.
		if (mSolvizaApplication.showHelper(SolvizaApplication.Helper.Group)) {
			helper.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Hide the map icon
		ImageView mapIcon = (ImageView) getParent().findViewById(R.id.title_action_icon);
		mapIcon.setVisibility(View.GONE);
		
		View mainHr = getParent().findViewById(R.id.main_tabs_hr);
		mainHr.setVisibility(View.GONE);
		
		actionTitleSpinner.setVisibility(View.GONE);

        // Groups are reloaded on every resume so changes made in GroupUtilityActivity show on
        // return. The load starts after the spinner is hidden above, so it shows while loading.
        new GetGroupsTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * Shows a short toast, used for load failures.
	 */
	private void ToastIt(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the model at a list position straight from the list's adapter.
	 */
	private GroupModel getModel(int position) {
		return ((GroupModel) getListView().getAdapter().getItem(position));
	}

	private class GroupsAdapter extends ArrayAdapter<GroupModel> {
		GroupsAdapter(List<GroupModel> friendGroups) {
			super(mContext, R.layout.group_list_row, friendGroups);
		}

		/**
		 * Reuses recycled rows. The wrapper stored in the row's tag caches the child views, so
		 * lookups happen once per row view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			GroupModel groupModel = getItem(position);
			View row = convertView;
			GroupsViewWrapper wrapper;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.group_list_row, parent, false);

				wrapper = new GroupsViewWrapper(row);

				row.setTag(wrapper);
				
			} else {
				wrapper = (GroupsViewWrapper) row.getTag();
			}

			wrapper.getName().setText(groupModel.getName());
			// The edit button carries its group's id in its tag. The click handler casts that tag
			// to String, so the id must be a String.
			wrapper.getButton().setTag(groupModel.getId());

			wrapper.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String groupId = (String) view.getTag();
					Intent editGroupIntent = new Intent(mContext,GroupUtilityActivity.class);
					editGroupIntent.putExtra("create_group",false);
					editGroupIntent.putExtra("group_id",groupId);
					startActivity(editGroupIntent);
				}
			});
			return (row);
		}
	}

	private class GetGroupsTask extends AsyncTask<String, Void, Boolean> {

		private Integer mStatusCode = 0;
		private HttpEntity respEntity;
        private GroupsAdapter groupsAdapter;
        private List<GroupModel> friendGroups = new ArrayList<GroupModel>();

		@Override
		protected void onPreExecute() {

			// Runs on the main thread before the load, so the spinner shows while the groups are
			// read.
			actionTitleSpinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... searchQuery) {

			try{
                // Runs off the main thread, and any exception makes the result false, which leads
                // to an error toast.
                friendGroups = mDataLayer.selectAllGroups();
			}catch (Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			try {
				if (success) {

					RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.group_activity_root);

					// With no groups, the list is hidden and the empty-state layout is shown.
					if(friendGroups.isEmpty()){
						getListView().setVisibility(View.GONE);
                        noGroupLayout.setVisibility(View.VISIBLE);
					}else{
                        noGroupLayout.setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
						// The footer shows only when there is exactly one group. The count check
						// stops a repeat reload from adding it twice, so one group gets the footer
						// and three groups have it removed.
						if(friendGroups.size() == 1){
							if(getListView().getFooterViewsCount() == 0){
								getListView().addFooterView(footerRow);
								getListView().setFooterDividersEnabled(false);
							}
						}else{
							getListView().removeFooterView(footerRow);
							getListView().setFooterDividersEnabled(true);
						}
                        // Get Adapter
                        groupsAdapter = new GroupsAdapter(friendGroups);
                        // A new adapter is created on every load, so the list always matches the
                        // latest read.
                        getListView().setAdapter(groupsAdapter);
					}

				} else {
					ToastIt("There was an issue with your request, please try again.");
				}

			} catch (Exception e) {				
				// Any error while updating the views is reported with the same toast.
				ToastIt("There was an issue with your request, please try again.");
			}

			// Hides the spinner on every outcome, success or failure.
			actionTitleSpinner.setVisibility(View.GONE);

		}
	}

	/**
	 * Looks up each row child view only on first use and keeps it for later rebinds.
	 */
	private class GroupsViewWrapper {

		View base;
		TextView groupName = null;
		ImageView editButton = null;

		GroupsViewWrapper(View base) {
			this.base = base;
		}

        TextView getName() {
			if (groupName == null) {
				groupName = (TextView) base.findViewById(R.id.group_name_text_view);
			}
			return (groupName);
		}

        ImageView getButton() {
            if (editButton == null) {
                editButton = (ImageView) base.findViewById(R.id.group_edit_button);
            }
            return (editButton);
        }
	}
}
