/*
 * Shows the people attached to one post, grouped by their response, as a sectioned list. Each time
 * the activity resumes, an AsyncTask fetches the post named by the "PostId" extra, trying the GET
 * up to three times. It parses four user arrays into InviteeModel lists and builds a fresh
 * SectionedAdapter with one section for each non-empty list. onPostExecute installs that adapter
 * on the UI thread and shows either the list or a background image. A progress spinner that
 * belongs to the parent activity is shown while a load runs, and tapping a row opens
 * ProfileActivity for that person.
 */
package com.solviza.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solviza.android.Extras.ActivityDetailModel;
import com.solviza.android.Extras.InviteeModel;
import com.solviza.android.Extras.SectionedAdapter;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must run embedded in a parent activity, because initViews calls getParent() and uses the result
 * without a null check to find the spinner.
 */
public class PostDetailsWithActivity extends SolvizaListActivity {

	private ListView mList;

	private ProgressBar activity_details_progress_spinner;

	private ImageView mBackground;
	

	/**
	 * Set once in initViews from the "PostId" extra and used only to build the request path, so
	 * the launching intent must carry extras with that key.
	 */
	private String postId;

	/**
	 * Cleared in onPreExecute and rebuilt only when parsing succeeds; only its four invitee lists
	 * are ever filled.
	 */
	private ActivityDetailModel activityDetailModel = null;

	private ArrayAdapter<InviteeModel> adapter = null;

	/**
	 * Raw arrays from the latest response. Each is overwritten only when its key is present and
	 * non-null, so a later response that lacks a key leaves the older array in place.
	 */
	private JSONArray goingInviteeJSON = null;
	private JSONArray invitedInviteeJSON = null;
	private JSONArray checkedInInviteeJSON = null;
	private JSONArray notGoingInviteeJSON = null;
	private SolvizaApplication solvizaApplication;
	
	/**
	 * One shared image loader from ImageQueue, passed to every NetworkImageView so that all row
	 * images load through the same queue.
	 */
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

	}

	private void initViews() {
		solvizaApplication = getSolvizaApplication();
		setContentView(R.layout.post_activity_details_with_activity);

		Bundle extras = getIntent().getExtras();
		postId = extras.getString("PostId");

		// The spinner lives in the parent's layout, not in this activity's own content view.
		activity_details_progress_spinner = (ProgressBar) getParent().findViewById(
				R.id.activity_details_progress_spinner);
		mBackground = (ImageView) findViewById(R.id.post_details_with_background);
		mList = (ListView) findViewById(android.R.id.list);

		mImageLoader = ImageQueue.getInstance(getApplicationContext()).getImageLoader();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task runs on every resume, so the list refreshes after returning from a profile;
		// each run owns its own adapter.
		new ActivityDetailBuilder().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the parent's spinner while this child is paused; a task that is still running
		// hides it again in onPostExecute.
		activity_details_progress_spinner.setVisibility(View.GONE);	
	}

	private InviteeModel getModel(int position) {
		return (((InviteeModel) getListAdapter()
				.getItem(position)));

	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Reads the model at the clicked position from whichever list adapter is currently set.
		InviteeModel inviteeModel = getModel(position);

		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("PersonId", inviteeModel.getId());
		startActivity(intent);
	}

	/**
	 * A missing or null FirstName or LastName becomes "", and a null ImageUri stays null so the
	 * row falls back to the placeholder image. "Id" is required: if it is absent, JSONException
	 * propagates to the caller, which substitutes a blank model.
	 */
	private InviteeModel getInviteeFromJSON(JSONObject theInvitee) throws JSONException {
		InviteeModel inviteeModel = new InviteeModel();
		inviteeModel.setFirstName((!theInvitee.isNull("FirstName")) ? theInvitee.getString("FirstName") :  "");
		inviteeModel.setLastName((!theInvitee.isNull("LastName")) ? theInvitee.getString("LastName") :  "");
		inviteeModel.setImageUri(!theInvitee.isNull("ImageUri") ? theInvitee.getString("ImageUri"): null);
		inviteeModel.setId(theInvitee.getString("Id"));
		return inviteeModel;
	}
	
	protected class ActivityDetailBuilder extends AsyncTask<String, Void, Boolean> {

		/**
		 * Reset to 0 for each run and recorded from the response; the body is parsed whatever its
		 * value.
		 */
		private Integer mStatusCode;

		/**
		 * Held as a field so that the finally block can consume it after success or after any
		 * exception.
		 */
		private HttpEntity respEntity;

		private SectionedAdapter sectionAdapter;

		@Override
		protected void onPreExecute() {
			mStatusCode = 0;
			activity_details_progress_spinner.setVisibility(View.VISIBLE);

			activityDetailModel = null;

			// A new adapter per run, held by the run itself, so sections from an earlier load
			// are never duplicated when onResume fires again, even while that load still runs.
			sectionAdapter = new SectionedAdapter() {
				protected View getHeaderView(String caption, int index,
						View convertView, ViewGroup parent) {
					TextView result = (TextView) convertView;

					if (convertView == null) {
						result = (TextView) getLayoutInflater().inflate(
								R.layout.header_listview, null);
					}

					result.setText(caption);

					return (result);
				}
			};

		}

		/**
		 * Returns true only when the body parses as JSON with a "Data" object. A connection
		 * failure, or an I/O, URI or JSON error, returns false, and then onPostExecute keeps
		 * whatever adapter was already set.
		 */
		protected Boolean doInBackground(String... params) {

			try {

				String accessToken = solvizaApplication.getUserAuthToken();
				HttpClient client = solvizaApplication.getHttpClient();

				HttpGet request = new HttpGet();

				// Create URI
				Uri uri = new Uri.Builder()
						.scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/posts/" + postId)
						.appendQueryParameter("authToken", accessToken)
						.build();

				// Converts the Android Uri into a java.net.URI; a malformed string raises
				// URISyntaxException, which is caught below. The auth token travels as the
				// authToken query parameter.
				request.setURI(new URI(uri.toString()));

				HttpResponse response = null;
				// Timeouts and other IOExceptions both leave response null, so the loop retries.
				// For example, two timeouts and then a success end with i = 3 and a response.
				// Three failures throw SolvizaException, which is caught without logging and leads
				// to false.
				int i = 0;

				// Try the request up to three times
				while (response == null && i < 3) {

					try {
						response = client.execute(request);
					} catch (SocketTimeoutException e) {
						response = null;
					} catch (IOException e) {
						response = null;
					}
					i++;
				}

				if (response != null) {
					mStatusCode = response.getStatusLine().getStatusCode();
					respEntity = response.getEntity();

				} else {
					// We did not get a response from the server, so there was a
					// connectivity error
					throw new SolvizaException("connection problem");

				}

				String respText = EntityUtils.toString(respEntity);
				try {
					JSONObject jObject = new JSONObject(respText);

					// Throws if "Data" is missing or is not an object, which fails the whole
					// parse.
					JSONObject data = jObject.getJSONObject("Data");

					
					
					// An absent or null "GoingUsers" leaves this list empty, so its section is
					// omitted.
					ArrayList<InviteeModel> goingList = new ArrayList<InviteeModel>();
					if(!data.isNull("GoingUsers")){
						
						JSONArray goingArray = data.getJSONArray("GoingUsers");
						goingInviteeJSON = data.getJSONArray("GoingUsers");
						// A bad entry still takes its position as an empty InviteeModel. For
						// example, three entries where the second lacks "Id" give three rows with
						// a blank middle row.
						for (int j = 0; j < goingArray.length(); j++) {							
							try {
								goingList.add(getInviteeFromJSON(goingArray.getJSONObject(j)));									
							} catch (JSONException e) {
								// There is a null object in the list, so this breaks the JSON Parsing
								goingList.add(new InviteeModel());
								Log.w("PostDetailsWithActivity JSON Exception", e.getLocalizedMessage());
							}
						}

					}
					
											
					// The invited, checked-in and not-going arrays follow exactly the same
					// pattern, each with its own key.
					ArrayList<InviteeModel> invitedList = new ArrayList<InviteeModel>();
					if(!data.isNull("InvitedUsers")){
						
						JSONArray invitedArray = data.getJSONArray("InvitedUsers");
						invitedInviteeJSON = data.getJSONArray("InvitedUsers");
						for (int j = 0; j < invitedArray.length(); j++) {
							try{
								invitedList.add(getInviteeFromJSON(invitedArray.getJSONObject(j)));
							}catch (JSONException e) {
								// There is a null object in the list, so this breaks the JSON Parsing
								invitedList.add(new InviteeModel());
								Log.w("PostDetailsWithActivity JSON Exception", e.getLocalizedMessage());
							}
						}
						

					}
					
					ArrayList<InviteeModel> checkedInList = new ArrayList<InviteeModel>();
					if(!data.isNull("CheckedInUsers")){
						
						JSONArray checkedInArray = data.getJSONArray("CheckedInUsers");
						checkedInInviteeJSON = data.getJSONArray("CheckedInUsers");
						for (int j = 0; j < checkedInArray.length(); j++) {
							
							try{
								checkedInList.add(getInviteeFromJSON(checkedInArray.getJSONObject(j)));
							}catch (JSONException e) {
								// There is a null object in the list, so this breaks the JSON Parsing
								checkedInList.add(new InviteeModel());
								Log.w("PostDetailsWithActivity JSON Exception", e.getLocalizedMessage());
							}
						}

					}
					
					ArrayList<InviteeModel> notGoingList = new ArrayList<InviteeModel>();
					if(!data.isNull("NotGoingUsers")){

						JSONArray notGoingArray = data.getJSONArray("NotGoingUsers");
						notGoingInviteeJSON = data.getJSONArray("NotGoingUsers");
						for (int j = 0; j < notGoingArray.length(); j++) {
							try{
								notGoingList.add(getInviteeFromJSON(notGoingArray.getJSONObject(j)));
							}catch (JSONException e) {
								// There is a null object in the list, so this breaks the JSON Parsing
								notGoingList.add(new InviteeModel());
								Log.w("PostDetailsWithActivity JSON Exception", e.getLocalizedMessage());
							}
						}

					}


					// The lists go in as the thirteenth to sixteenth arguments, in the order
					// checked in, invited, going, not going; every other field is null.
					activityDetailModel = new ActivityDetailModel(null, null, null,
							null, null, null, null, null, null, null, null,
							null, checkedInList, invitedList, goingList,
							notGoingList, null, null);

					// Sections are added in a fixed order (Checked In, Invited, Going, Not Going)
					// whatever the JSON order. Empty lists are skipped so that no header appears
					// without rows. The adapter is filled here, on the background thread, before
					// it is attached.
					if (!checkedInList.isEmpty())
						sectionAdapter.addSection("Checked In",
								new InviteeAdapter(checkedInList));
					if (!invitedList.isEmpty())
						sectionAdapter.addSection("Invited",
								new InviteeAdapter(invitedList));
					if (!goingList.isEmpty())
						sectionAdapter.addSection("Going",
								new InviteeAdapter(goingList));
					if (!notGoingList.isEmpty())
						sectionAdapter.addSection("Not Going",
								new InviteeAdapter(notGoingList));

				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}

				return true;

			} catch (SolvizaException e) {

			} catch (IOException e) {

				e.printStackTrace();
			} catch (URISyntaxException e) {

				e.printStackTrace();
			} finally {
				// Consuming the entity releases the connection so the shared client can reuse it;
				// this runs on both the success and failure paths.
				if (respEntity != null) {
					try {
						// Do not need the rest of the response body, and
						// do not want to maintain a connection, so
						// consume it to release it
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return false;

		}

		protected void onPostExecute(Boolean success) {

			try {

				// Only a successful run replaces the adapter. A zero count swaps the list for the
				// background image.
				if (success == true) {
					if (sectionAdapter.getCount() != 0) {
						mBackground.setVisibility(View.GONE);
						mList.setVisibility(View.VISIBLE);
					} else {
						mBackground.setVisibility(View.VISIBLE);
						mList.setVisibility(View.GONE);
					}

					setListAdapter(sectionAdapter);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached after either outcome, so a failed load does not leave the spinner showing.
			activity_details_progress_spinner.setVisibility(View.GONE);

		}

	}

	/**
	 * One instance is built for each section, and every row is inflated from
	 * post_activity_details_with_row.
	 */
	private class InviteeAdapter extends ArrayAdapter<InviteeModel> {

		InviteeAdapter(ArrayList<InviteeModel> inviteeList) {

			super(PostDetailsWithActivity.this,
					R.layout.post_activity_details_with_row, inviteeList);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			InviteeModel currentInviteeModel = getItem(position);

			View row = convertView;
			ViewWrapper wrapper = null;

			// A recycled row keeps its ViewWrapper in its tag, so the child views are looked up
			// only once per inflated row.
			if (row == null) {

				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(
						R.layout.post_activity_details_with_row, parent, false);

				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);

			} else {

				wrapper = (ViewWrapper) row.getTag();

			}

			wrapper.getInviteeFirstName().setText(
					currentInviteeModel.getFirstName());
			wrapper.getInviteeLastName().setText(
					currentInviteeModel.getLastName());

			// Default and error images are set before the URL, so the blank-user image shows while
			// loading, after a failure, or when the URI is null. Setting a new URL on a recycled
			// view replaces the previous row's image request.
			wrapper.getInviteeImage().setDefaultImageResId(R.drawable.blankuser);
			wrapper.getInviteeImage().setErrorImageResId(R.drawable.blankuser);
			wrapper.getInviteeImage().setImageUrl(currentInviteeModel.getImageUri(), mImageLoader);


			return row;
		}

	}

	/**
	 * Each getter finds its child view on the first call and caches it for later binds of the same
	 * row.
	 */
	private class ViewWrapper {

		TextView inviteeHeader = null;

		TextView inviteeOwnerFirstName = null;
		TextView inviteeOwnerLastName = null;
		NetworkImageView inviteeImage = null;

		View base;

		ViewWrapper(View base) {

			this.base = base;

		}

		TextView getInviteeFirstName() {

			if (inviteeOwnerFirstName == null) {
				inviteeOwnerFirstName = (TextView) base

				.findViewById(R.id.TextViewInviteeFirstName);

			}
			return (inviteeOwnerFirstName);

		}

		TextView getInviteeLastName() {

			if (inviteeOwnerLastName == null) {

				inviteeOwnerLastName = (TextView) base

				.findViewById(R.id.TextViewInviteeLastName);

			}
			return (inviteeOwnerLastName);

		}

		NetworkImageView getInviteeImage() {

			if (inviteeImage == null) {

				inviteeImage = (NetworkImageView) base

				.findViewById(R.id.ImageViewInviteeUserImage);

			}

			return (inviteeImage);

		}

		TextView getInviteeHeader() {
			if (inviteeHeader == null) {
				inviteeHeader = (TextView) base
						.findViewById(R.id.invitee_status_header);
			}
			return (inviteeHeader);
		}
	}

}
