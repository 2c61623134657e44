/*
 * Lets the user pick a place near their current position that matches a search query, and returns
 * the choice to the starting activity as a JSON string. On create it reads "searchQuery" from the
 * intent, starts GeoMagic location updates and launches a background task. That task waits for a
 * fix, queries the server's places/near endpoint, parses the Data array into PlaceModel items and
 * installs them in the list. Tapping a row asks for confirmation; on Submit the place is
 * serialized under the "PostLocation" extra and the activity finishes with RESULT_OK. A footer row
 * added after the first successful search opens PostAddLocationActivity, whose returned
 * "PostLocation" is passed back the same way.
 */
package com.solviza.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.GeoMagic;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostLocationSearchActivity extends SolvizaListActivity {
	private SolvizaApplication mSolvizaApplication;
	private Context mContext;
	private View mFoursquareFooter;
	
	private String searchQuery;
	private GeoMagic geoMagic;
	/**
	 * Scratch slot that getView overwrites with the item for the row being drawn; it holds nothing
	 * useful between calls.
	 */
	private PlaceModel postLocationModel;
	/**
	 * Add-location footer, created on the first successful search; the null check in onPostExecute
	 * keeps it from being built again.
	 */
	private TextView mListFooterRow;
	private ProgressBar pick_location_progress_spinner;


	/**
	 * Built on the background thread by PostLocationListBuilder and only installed as the list
	 * adapter in onPostExecute; null until a search succeeds.
	 */
	private ArrayList<PlaceModel> postLocationList = null;
	private ArrayAdapter<PlaceModel> postLocationAdapter = null;
	
    private final int SUB_ACTIVITY_POST_SET_LOCATION = 1;
    /**
     * Request code for the add-location screen, matched in onActivityResult.
     */
    private final int SUB_ACTIVITY_POST_CREATE_LOCATION = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView and set with
        // setFeatureInt after it, which is why these calls bracket the layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.post_location_search_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_post_pick_location_title);
        mSolvizaApplication = getSolvizaApplication();
        mContext=this;
        Bundle extras = getIntent().getExtras();
    	// The starting intent must carry extras; this query is both searched and later offered as
    	// the new place's name.
    	searchQuery=extras.getString("searchQuery");

    	geoMagic = new GeoMagic(mContext, Context.LOCATION_SERVICE);
        // Updates start here so the background task's polling loop has a chance to see a fix.
        geoMagic.start();
        pick_location_progress_spinner = (ProgressBar)findViewById(R.id.pick_location_progress_spinner);
        // Argument 0 is the search text and argument 1 the activityVerb query parameter, sent
        // empty here.
        new PostLocationListBuilder().execute(searchQuery,"");
       
        // The footer goes on before any adapter is set; the empty adapter keeps the list usable
        // until search results replace it.
        mFoursquareFooter = getLayoutInflater().inflate(R.layout.foursquare_footer, null);
		getListView().addFooterView(mFoursquareFooter);	
        setListAdapter(new PostLocationAdapter(new ArrayList<PlaceModel>()));	
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    
    	geoMagic.stop();
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Location listening runs only while the activity is in the foreground; onResume starts it
		// again.
		geoMagic.stop();
	}
    
    @Override
    public void onResume(){
    	super.onResume();
    
    	geoMagic.start();
    	
    }
    private PlaceModel getModel(int position) {
	    // The cast holds because both adapters ever passed to setListAdapter here are
	    // PostLocationAdapter instances.
	    return(((PostLocationAdapter)getListAdapter()).getItem(position));
	}
    
    @Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
    	// Final so the dialog's Submit listener can still read it after this method returns.
    	final PlaceModel selectedLocation = this.getModel(position);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Confirm location")
    	       .setMessage(selectedLocation.getName())
    	       .setCancelable(true)
    	       .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   
    	        	   // The JSON uses the same keys the search response is parsed with, so the
    	        	   // receiver can rebuild the place.
    	        	   String locationResult = ConvertLocationToJSONString(selectedLocation);
    	       		   
    	        	   // setResult hands this intent back to whichever activity started this one;
    	        	   // only its extras carry the answer.
    	        	   Intent data = new Intent(PostLocationSearchActivity.this, PostPickLocationActivity.class);
    	       		   Bundle extras = new Bundle();
    	       		   extras.putString("PostLocation", locationResult);
    	       		   data.putExtras(extras);
    	       		   // set the result of the intent
    	       		   setResult(RESULT_OK, data);


    	        	   finish();
	       		   }
   	       		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
   	       			public void onClick(DialogInterface dialog, int id) {
    	            	// Cancelling just closes the dialog and leaves the list open for another
    	            	// choice.
    	            	dialog.cancel();
    	           }
    	       
    	       });
    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();
    }
    
     
     /**
      * Parses JSON text into an object, returning null when the text is not valid JSON; the stack
      * trace is printed and the error goes no further.
      */
     public JSONObject ConvertLocationTOJSONObject(String stringOfLocation) {
 		
    	 JSONObject convertedLocation= null;
 		try {
 		convertedLocation = new JSONObject(stringOfLocation);
 		}
 		catch (Exception e){
 			e.printStackTrace();
 		
 		}
 			
 		return convertedLocation;
    	 
     }
     
    /**
     * If a put throws, the keys added before it are still returned in the string.
     */
    public String ConvertLocationToJSONString(PlaceModel place) {
    		JSONObject placeObject = new JSONObject(); 
    		try {
    			placeObject.put("Id",place.getId());
    			placeObject.put("ThirdPartyPlaceId", place.getThirdPartyPlaceId());
    			placeObject.put("Name",place.getName());
    			placeObject.put("StreetAddress", place.getStreetAddress());
    			placeObject.put("City", place.getCity());
    			placeObject.put("State",place.getState());
    			placeObject.put("Postcode",place.getPostcode());
    			placeObject.put("Country",place.getCountry());
    			placeObject.put("Lat",place.getLat());
    			placeObject.put("Lng",place.getLng()); 
    		}catch(Exception e) {
            e.printStackTrace();
    		}
    		
    		return placeObject.toString();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        switch (requestCode) {
            // Only the add-location screen is handled; any other request code does nothing.
            case SUB_ACTIVITY_POST_CREATE_LOCATION:
                Bundle extras;

                // A cancelled add-location leaves this search screen open.
                if (resultCode==RESULT_OK && data != null) {
               
                    extras = data.getExtras();

                    String newLocation = extras.getString("PostLocation");
                    extras.putString("PostLocation", newLocation);
                    data.putExtras(extras);
                    
                    // The new place's JSON is forwarded as this activity's own result, so the
                    // caller sees it just as if a listed place had been submitted.
                    setResult(RESULT_OK, data);
                    finish();

                }
                break;
        }
    } 

    
    /**
     * Draws each PlaceModel as a row with its name and a one-line address, reusing recycled rows
     * through the wrapper kept in the view's tag.
     */
    private class PostLocationAdapter extends ArrayAdapter<PlaceModel> {
	    PostLocationAdapter(ArrayList<PlaceModel> list) {
	      super(PostLocationSearchActivity.this, R.layout.post_pick_location_row, list);
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	postLocationModel= getItem(position);
	    	PostLocationViewWrapper wrapper = null;
	    	
	    	View row = convertView;
		      
	    	// A newly inflated row gets a fresh wrapper stored as its tag; a recycled row already
	    	// has one.
	    	if (row == null) {
	    		LayoutInflater inflater = getLayoutInflater();
			      
	    		row = inflater.inflate(R.layout.post_pick_location_row, parent,false);
	    		wrapper = new PostLocationViewWrapper(row);
	    		row.setTag(wrapper);
	    	}
			 
	    	else {
	    		wrapper = (PostLocationViewWrapper) row.getTag();
		 
	    	}
		     
	    	String cleanStreet;
	    	// Fields that were JSON null reach PlaceModel as the literal text "null" through
	    	// org.json getString, and are blanked here.
	    	if (postLocationModel.getStreetAddress().trim().equals("null"))
	    	{
	    		cleanStreet="";	
	    	}
	    	else {
	    		cleanStreet=postLocationModel.getStreetAddress();
	    	}
	    	String cleanCity;
	    	if (postLocationModel.getCity().trim().equals("null"))
	    	{
	    		cleanCity="";	
	    	}
	    	else {
	    		cleanCity=postLocationModel.getCity();
	    	}
	    	String cleanState;
	    	if (postLocationModel.getState().trim().equals("null"))
	    	{
	    		cleanState="";	
	    	}
	    	else {
	    		cleanState=postLocationModel.getState();
	    	}
	    	String cleanPostcode;
	    	if (postLocationModel.getPostcode().trim().equals("null"))
	    	{
	    		cleanPostcode="";	
	    	}
	    	else {
	    		cleanPostcode=postLocationModel.getPostcode();
	    	}
	    	
	    	// Blanked parts leave their separators behind: street "1 Main St", null city, state
	    	// "CA", postcode "90210" gives "1 Main St , CA 90210".
	    	String fullAddress = cleanStreet+" "+cleanCity+", "+cleanState+" "+cleanPostcode;
	    	wrapper.getLocationName().setText(postLocationModel.getName());
	    	wrapper.getLocationAddress().setText(fullAddress);
	    	
	    	return(row);
	    }
    }
    
	    /**
	     * Row view holder that looks each TextView up the first time it is asked for and keeps it,
	     * so later binds of a recycled row skip findViewById.
	     */
	    private class PostLocationViewWrapper {
	    	View base;
	    	TextView Name=null;
	    	TextView StreetAddress=null;

	    	PostLocationViewWrapper(View base) {
	    		this.base = base;
	    	}

	    	TextView getLocationAddress() {
	    		if (StreetAddress==null) {
	    			StreetAddress=(TextView)base.findViewById(R.id.TextViewPostLocationAddress);
	    		}

	    		return(StreetAddress);
	    	}
	    	TextView getLocationName() {
	    		if (Name==null) {
	    			Name=(TextView)base.findViewById(R.id.TextViewPostLocationName);
	    		}

	    		return(Name);
	    	}
	    	
	    }
	    
	    
	    /**
	     * Runs the nearby-place search off the UI thread; doInBackground returns true only when
	     * the server answered 200 and every entry of the Data array parsed.
	     */
	    private class PostLocationListBuilder extends AsyncTask<String, Void, Boolean> {
			private HttpEntity respEntity;
			private Integer mStatusCode;
			/**
			 * Set only from a SolvizaException; while null, onPostExecute shows a generic message
			 * instead.
			 */
			private String errorMessage;

    		@Override
    		protected void onPreExecute() {
    			mStatusCode=0;
    			// The spinner stays visible until onPostExecute, which hides it on every path.
    			pick_location_progress_spinner.setVisibility(View.VISIBLE);
    		}

    		@Override
    		protected Boolean doInBackground(String...searchString) {
    			Boolean success; 

    			try {
    			
    				String authToken = mSolvizaApplication.getUserAuthToken();
    				
    				//give a few secs for the gps feed to refresh
					for (int count = 0; geoMagic.getBestLocation() == null && count < 7; count++) {
						// Each pass of the surrounding loop sleeps one second, and there are at
						// most 7 passes, so the search waits about 7 seconds for a first fix; an
						// interrupt only cuts one pass short.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					
					//double check we actually have a location before we ajax dependents
					if (geoMagic.isStarted() && geoMagic.getBestLocation() == null) {
		    			// Thrown as a SolvizaException so this text reaches the user through
		    			// errorMessage.
		    			String errorMessage = "There was a problem getting your location. Please try again.";
						throw new SolvizaException(errorMessage);
					}
					
					String currentLat = Double.toString(geoMagic.getBestLocation().getLatitude());
					String currentLng = Double.toString(geoMagic.getBestLocation().getLongitude());
    				
    				
    				HttpClient httpClient = mSolvizaApplication.getHttpClient();
    				HttpGet httpGet = new HttpGet();

    				
    				// The endpoint is base_path plus "/places/near" on the configured scheme and
    				// host; Uri.Builder percent-encodes each query value, including the auth
    				// token.
    				Uri uri = new Uri.Builder().scheme(
    						getString(R.string.base_scheme)).authority(
    								getString(R.string.host)).path(
    				                        getString(R.string.base_path)+"/places/near").appendQueryParameter(
    				                            "lat", currentLat).appendQueryParameter(
    				                                    "lng", currentLng).appendQueryParameter(
    				                                            "activityVerb", searchString[1]).appendQueryParameter(
    				                                                    "searchString", searchString[0]).appendQueryParameter(
    				                                                                	"authToken",authToken).build();
    				httpGet.setURI(new URI(uri.toString()));
    				//allow for multiple attempts if zero response in case of network issues
    				Integer reTry=0;
    				HttpResponse resp=null;
    				// Up to 3 attempts; an exception from execute is dropped and counts as one
    				// attempt, so resp is still null only when all three attempts threw.
    				while (resp==null && reTry<3) {
    					try {
    				    	resp = httpClient.execute(httpGet);
    						}
    					catch (Exception e)
    						{	
    						}
    					reTry++;

    				}
    				if (resp==null) {
		    			String errorMessage = "Sorry we had a problem with your connection - please try again.";
						throw new SolvizaException(errorMessage);
		    		}

    				resp.getStatusLine();
    				// Any status other than 200 drops to the default case and returns false
    				// without reading the body.
    				mStatusCode=resp.getStatusLine().getStatusCode();
    				respEntity = resp.getEntity();
    				
    				switch (mStatusCode) {

    				case 200:

    					
    					String postResponseString = EntityUtils.toString(respEntity);
    					try {
    						
    		    			// A fresh list each run; the adapter made from it is shown only once
    		    			// onPostExecute runs on the UI thread.
    		    			postLocationList = new ArrayList<PlaceModel>();

    		    			JSONObject jObject  = new JSONObject(postResponseString);
    						
    		    			JSONArray locationArray = jObject.getJSONArray("Data");

    		    			for (int i=0; i<locationArray.length();i++){
    		    				
    		    				// getString throws if a key is missing, which sends the whole
    		    				// response to the catch below and returns false.
    		    				String Name = locationArray.getJSONObject(i).getString("Name");
    		    				String StreetAddress=locationArray.getJSONObject(i).getString("StreetAddress");
    		    				String City=locationArray.getJSONObject(i).getString("City");
    		    				String State =locationArray.getJSONObject(i).getString("State");
    		    				String Country=locationArray.getJSONObject(i).getString("Country");
    		    				String Postcode = locationArray.getJSONObject(i).getString("Postcode");
    		    				String Lng =locationArray.getJSONObject(i).getString("Lng");
    		    				String Lat = locationArray.getJSONObject(i).getString("Lat");
    		    				String ThirdPartyPlaceId=locationArray.getJSONObject(i).getString("ThirdPartyPlaceId");
    		    				String Id = locationArray.getJSONObject(i).getString("Id");
    		    				

    		    				
    		    				PlaceModel location= new PlaceModel(Id,ThirdPartyPlaceId,Name,StreetAddress,City,State,Postcode,Country,Lat,Lng);
    		    				
    		    				postLocationList.add(location);

    		    			}
    		    			postLocationAdapter = new PostLocationAdapter(postLocationList);
    		    			success = true;
    		    			// Leaves the switch so the default case is not reached.
    		    			break;
    					}
    					catch (Exception e){
    						success = false;
    						break;
    					}
    				default:
    					success = false;
    					break;
    			}
    			
    		} 
    			catch (SolvizaException e) {
    				// Only this exception type keeps its message; any other exception returns
    				// false with errorMessage left unset.
    				errorMessage = e.getMessage();
					success = false;
    			} 
    			catch (Exception e) {
    				success = false;
    			}
    			finally {
    				
    				// Releases the response stream whatever the outcome, freeing the connection of
    				// the HttpClient obtained from the application.
    				if (respEntity != null) {
    					try {
							respEntity.consumeContent();
						} catch (Exception e) {
							e.printStackTrace();
						}
    				}
    			}	

    			return success;
    		}

    		@Override
    		protected void onPostExecute(Boolean result) {
    			
    			try {
    				if (result) {

    					// The add-location footer is attached only once, on the first successful
    					// search.
    					if(mListFooterRow==null){
							View footerRow = getLayoutInflater().inflate(
									R.layout.post_pick_location_row_footer, null);
						
							mListFooterRow = (TextView) footerRow.findViewById(R.id.TextViewAddLocationRow);
							mListFooterRow.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Location loc = geoMagic.getBestLocation();
									// With no fix an empty array is sent rather than null.
									double[] currentLocation = {};
									
									if (loc != null) {
										currentLocation = new double[] {loc.getLatitude(), loc.getLongitude()};
									}
									
									Intent intent = new Intent(PostLocationSearchActivity.this, PostAddLocationActivity.class);
									Bundle extras = new Bundle();
						    		// The search text is offered as the new place's name.
						    		extras.putString("location_name",searchQuery);
						    		extras.putDoubleArray("current_location", currentLocation);
						    		intent.putExtras(extras);
									// The created place comes back through onActivityResult under
									// SUB_ACTIVITY_POST_CREATE_LOCATION.
									startActivityForResult(intent, SUB_ACTIVITY_POST_CREATE_LOCATION);
								}
							});
							getListView().addFooterView(mListFooterRow);
						}
    					
    					// Replaces the placeholder empty adapter set in onCreate with the parsed
    					// results.
    					setListAdapter(postLocationAdapter);
    					
    				} else {
    					

    					
    					// Falls back to the generic message for failures that did not come from a
    					// SolvizaException.
    					String errorText = errorMessage == null ? "There was a problem while searching." : errorMessage;
    					int duration = Toast.LENGTH_LONG;
    					Toast toast = Toast.makeText(mContext, errorText, duration);	    			
    					toast.show();
    					
    				}
    			} catch (Exception e) {
    				CharSequence text = "There was a problem while searching.";
    				int duration = Toast.LENGTH_LONG;
    				Toast toast = Toast.makeText(mContext, text, duration);	    			
    				toast.show();
    			}
    			// Reached after both the success and the error branch, so the spinner never stays
    			// up.
    			pick_location_progress_spinner.setVisibility(View.GONE);
    		}
    	}
	    
}
