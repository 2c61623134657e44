/*
 * Lets the user pick a school from the server's full school list and hands the choice back to the
 * calling screen. onCreate starts a background task that fetches the list over HTTP and parses it
 * from JSON. On success the task installs an adapter, hooks the filter box to it, and swaps the
 * loading view for the main view. Typing in the box runs the adapter's filter, which rebuilds the
 * visible subset. Tapping a row opens a confirmation dialog; Submit returns the school's name and
 * code as JSON under the "SchoolData" extra with RESULT_OK.
 */
package com.solviza.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.UniversityModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UniversityActivity extends SolvizaListActivity {
	
	
	private SolvizaApplication solvizaApplication;
	/**
	 * Holds the tapped row's model so the dialog's Submit callback and the dialog label can read
	 * it after onListItemClick returns.
	 */
	private UniversityModel selectedUniversity;
	private EditText filterText = null;
	/**
	 * Overwritten by getView with the model of the row most recently bound.
	 */
	private UniversityModel universityModel;
	private ArrayList<UniversityModel> universities = null;
	/**
	 * Goes through UniversityAdapter.getItem, which reads the filtered list, so a position refers
	 * to the row as currently shown rather than to the full list.
	 */
	private UniversityModel getModel(int position) {
		
		return(((UniversityAdapter)getListAdapter()).getItem(position));
	}
	
  //Filter
	private ArrayAdapter<UniversityModel> adapter = null;
	/**
	 * Registered only in onPostExecute, after adapter is assigned, because onTextChanged
	 * dereferences adapter; onDestroy unregisters it.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//Set up layout and loading screen.
		this.requestWindowFeature (Window.FEATURE_CUSTOM_TITLE);
		// Android requires requestWindowFeature before setContentView, and the custom title layout
		// can only be set with setFeatureInt after the content view exists.
		setContentView(R.layout.university_activity);
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_all_universities_title);
		//Get handle on solviza application
		solvizaApplication = getSolvizaApplication();
		//Text filter
		filterText = (EditText) findViewById(R.id.schoolFilter);
		// The list load runs off the UI thread; the loading view stays visible until onPostExecute
		// succeeds.
		new SmbUniversityList().execute();
	}

	/**
	 * Returns the parsed list on success and null on any failure; onPostExecute uses that null to
	 * choose the error toast.
	 */
	private class SmbUniversityList extends AsyncTask<Void, Void,
			ArrayList<UniversityModel>> {
		/**
		 * HTTP Entity
		 */
		private HttpEntity respEntity;
		/**
		 * Exception
		 */
		private Exception mException;
		/**
		 * Status code
		 */
		private Integer mStatusCode;
		
		private String message;

		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;
		}

		@Override
		protected ArrayList<UniversityModel> doInBackground(final Void... params) {
			/*
			 * Load the list of all schools
			*/
			ArrayList<UniversityModel> universities =  new ArrayList<UniversityModel>();
				try {	
					HttpClient httpClient = getSolvizaApplication()
							.getHttpClient();
					HttpGet request= new HttpGet();
					request.setURI(new URI(new Uri.Builder()
					.scheme(getString(R.string.base_scheme))
					.authority(getString(R.string.host))
					.path(getString(R.string.base_path)+ "/schools/all")
					.appendQueryParameter("fullInfo", "True")
					.build().toString()));
					HttpResponse response = null;
					Integer responseCount = 0;
					// Retries until a response arrives, swallowing every exception from execute.
					// The counter starts at 0 and is checked before each try, so at most six
					// attempts are made (counts 0 to 5) before count 6 throws.
					while (response == null) {
						if (responseCount > 5) {
							// Sets the outer class's message field as well, so onPostExecute shows
							// this text instead of the generic error.
							throw new SolvizaException(message = "Sorry we had a " +
									"problem with your connection - please try again.");
						}
						try {
							response = httpClient.execute(request);
						} catch (SocketTimeoutException ste) {
							response = null;
						} catch (Exception pe) {
							response = null;
						}
						responseCount++;
					}
					response.getStatusLine();
					
					mStatusCode = response .getStatusLine().getStatusCode();
					respEntity = response.getEntity();
					// Ensure 200 response code
					if (mStatusCode == 200) {
						// Read response entity
						String result = EntityUtils.toString(respEntity);
						// Build ArrayList from JSON
						try {
							// Expects a top-level object whose "Data" array holds objects with
							// "Name" and "Id"; a missing key throws and the method returns null.
							JSONObject jso = new JSONObject(result);
							JSONArray schoolArray =  jso.getJSONArray("Data");
							for (int ib = 0; ib < schoolArray.length(); ib++) {

								//Get Simple shtuff:  
								String SchoolName = schoolArray.getJSONObject(ib).getString("Name");
								String SchoolCode = schoolArray.getJSONObject(ib).getString("Id");

								//Add to models
								UniversityModel uni = new UniversityModel(SchoolCode, SchoolName);
								universities.add(uni);
							}

						} 
						catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}
					} else {
						return null;
					}
				} catch (SolvizaException jlEx) {
					// Connection retries exhausted; message is shown to the user
					return null;
				} catch (Exception e) {
					
					e.printStackTrace();
					return null;
				} finally {
					// Runs on every exit path, including the early null returns, to release the
					// response body once it has been read or discarded.
					if (respEntity != null) {
						try {
							respEntity.consumeContent();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				
			// A non-200 status, bad JSON or any other error returns null above, so the screen
			// shows the error toast instead of an empty list.
			return (universities);

		}

		@Override
		protected void onPostExecute(ArrayList<UniversityModel> result) {
			if (result != null){
				universities = result;
				adapter = new UniversityAdapter(universities);
				// Call filtering of list
				filterText.addTextChangedListener(filterTextWatcher);
				setListAdapter(adapter);
				getListView().setTextFilterEnabled(true);
				//Make Loading screen disappear, and main screen appear.
				LinearLayout loadingView = (LinearLayout) findViewById(R.id.loadingView);
				loadingView.setVisibility(View.GONE);
				LinearLayout mainView = (LinearLayout) findViewById(R.id.mainView);
				mainView.setVisibility(View.VISIBLE);
			}
			else { 
				// message is non-null only when the retry limit was hit; other failures get the
				// generic text.
				Toast toast = Toast.makeText(getApplicationContext(), message 
						== null ? "There was an issue connecting to the Solviza Servers. Please try again."
						: message, 
						 Toast.LENGTH_SHORT);
			 toast.show();
			}
		}
	}
	/**
	 * Keeps two lists: mUniversities is the full list, and mSubUniversities is what getCount,
	 * getItem and getView expose; the filter replaces only the second.
	 */
	class UniversityAdapter extends ArrayAdapter<UniversityModel> implements Filterable{
		public ArrayList<UniversityModel> mUniversities;
		public ArrayList<UniversityModel> mSubUniversities;
		private multiPFilter mFilter;
		private final Object mLock = new Object();
		UniversityAdapter(ArrayList<UniversityModel> objects){
			super(UniversityActivity.this, R.layout.university_list_activity, objects);
			mUniversities = objects;
			// Starts with both references on the same list, so the unfiltered view shows every
			// school.
			mSubUniversities = mUniversities;
		}

		public View getView(final int position, View convertView, ViewGroup parent){
			universityModel = mSubUniversities.get(position);	
			View row = convertView;
			ViewWrapper wrapper;
			// Rows are recycled: a new row is inflated and tagged with a ViewWrapper only when no
			// convertView is given.
			if(row == null){
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.university_list_activity, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			}
			else {
				wrapper = (ViewWrapper)row.getTag();
				
			}

			wrapper.getSchoolName().setText(universityModel.getName());
			return row;

		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new multiPFilter();
			}
			return mFilter;
		}


		/**
		 * Matches the full list against the typed text. Several words must each prefix some word
		 * of the name; one word may also match as an acronym.
		 */
		private class multiPFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				ArrayList<UniversityModel> matches = new ArrayList<UniversityModel>();
				// Lower-cased and trimmed once, so matching is case-insensitive and ignores outer
				// spaces.
				String term = prefix.toString().toLowerCase().trim();

				// An empty query publishes the full list itself rather than a copy.
				if (prefix == null || prefix.toString().length() <= 0) {
					synchronized (mUniversities) {
						results.values = mUniversities;
						results.count = mUniversities.size();
					}
				} else {
					// Split on single spaces, so "state ari" becomes two terms matched
					// independently against the name's words.
					String[] preArray = term.split(" ");
					
					for (int index = 0; index < mUniversities.size(); index++) { 
						UniversityModel um = mUniversities.get(index);
						String uni =  um.getName().toLowerCase();
						String[] uniArray =   uni.split(" ");
						Boolean matchFound = true;
						if (preArray.length == 1) { // remove "of" if search is acronym.
							Boolean acronymFixFound = false;  // a single letter is never treated as an acronym
							// A one-letter term can only match as a word prefix; the acronym
							// lookup is skipped for it.
							if (term.length() == 1) {
								acronymFixFound = true;
							}
							for (int k = 0; k < uniArray.length; k++){
								if (uniArray[k].startsWith(term)){
									matches.add(um);
									acronymFixFound = true; // already matched, so the acronym lookup is skipped.
									break;
								}
							}
							
							// acronym lookup
							if (!acronymFixFound) {
								// Dropping " of" lets acronyms skip it, e.g. "mit" against
								// "Massachusetts Institute of Technology" becomes "massachusetts
								// institute technology", and m, i, t start the first three words
								// in order.
								uni =  um.getName().toLowerCase().replace(" of", "");
								uniArray =   uni.split(" ");
								// An acronym needs one name word per letter, so a name with fewer
								// words than letters cannot match.
								if (uniArray.length < term.length()) {
									// University Name is less letters than the term, no chance acronym is in it.
								}
								else {
									for (int k = 0; k < term.length(); k++) {
										if(uniArray[k].startsWith(term.substring(k,k+1 ))){
											// Added only when every letter matched, because any
											// mismatch breaks out earlier.
											if (k == term.length() -1 ) {
												matches.add(um);
												
											}
										}
										else {
											break;
										}
										
									}
									
								}
								
							}
							
							
							
							
						}
						else {
							// Each term must prefix at least one word of the name, in any order:
							// "state ari" matches "Arizona State University" because "state" and
							// "arizona" both have a match.
							for (int k = 0; k < preArray.length; k++){
								for (int kk = 0; kk < uniArray.length; kk++) {
									if (uniArray[kk].startsWith(preArray[k])) { // dont need to mark
										break;  
									}
									// Reaching the last word without a prefix match means this
									// term is absent, so the school is rejected.
									if (kk == uniArray.length-1) {
										//// word never found.
										matchFound= false;
										break;	
									}
								}
								
								if (matchFound) { 
									// Added only after the last term has also matched, and only
									// once per school.
									if (k == preArray.length - 1) { //word always found!
										matches.add(um);
										break;
									}
								}
								else {
									break;
								}
							}
						}
					}
					results.values = matches;
					results.count = matches.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// Replaces the visible list; an empty result invalidates the data set instead of
				// just refreshing it.
				mSubUniversities =  (ArrayList<UniversityModel>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}

			}
		}

		@Override
		public int getCount() {
			// Null-guarded because publishResults assigns whatever the filter returned.
			return (mSubUniversities==null) ? 0 : mSubUniversities.size();
		}
		@Override
		public UniversityModel getItem(int position) {
			return mSubUniversities.get(position);
		}
	}
	/**
	 * Caches the row's school-name TextView so findViewById runs at most once per inflated row.
	 */
	class ViewWrapper {
		View base;
		TextView schoolName = null;
		ViewWrapper(View base){
			this.base = base;
		}
		TextView getSchoolName() {
			if(schoolName == null){
				schoolName = (TextView)base.findViewById(R.id.schoolName);
			}
			return schoolName;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher added in onPostExecute; it was never added if loading failed, and
		// removing an unregistered listener is harmless.
		filterText.removeTextChangedListener(filterTextWatcher);
	}
	
	@Override 
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Dialog for USER to make sure they selected the right school
		UniversityModel item = getModel(position);
		selectedUniversity = item;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.school_pick_dialog,
                                       null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
  
         // set dialog message
        builder.setView(layout);
        builder.setMessage("Confirm School")
                .setCancelable(true)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
        			 JSONObject jsonObject = new JSONObject();
        			 try {
        			 // A failed put is only logged, and the dialog still returns whatever JSON was
        			 // built.
        			 jsonObject.put("schoolName", selectedUniversity.getName());	 
        			 jsonObject.put("schoolCode", selectedUniversity.getCode());	
        			 }
        			 catch(Exception ex) {
        				 ex.printStackTrace();
        			 }
        			 Intent result = new Intent(UniversityActivity.this, UniversityGeoActivity.class);
        			//set data here
        			 Bundle b = new Bundle(); 
        			 // The caller reads the choice from the "SchoolData" extra as a JSON string
        			 // with schoolName and schoolCode keys.
        			 b.putString("SchoolData", jsonObject.toString()); 
        			 result.putExtras(b);
        			 // The result is set before finish so the calling activity receives RESULT_OK
        			 // with the bundle.
        			 setResult(RESULT_OK, result);
                     finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
        // Looked up through the dialog after show, once the dialog's content view has been set up.
        TextView schoolNameDialogLabel = (TextView) alertDialog.findViewById(R.id.schoolNameDialogLabel);
        schoolNameDialogLabel.setText(selectedUniversity.getName());
		
}
}
