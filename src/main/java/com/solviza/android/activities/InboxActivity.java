/*
 * Loads the signed-in user's plan posts from the server and shows them in a list, one row per post
 * with its title, place, start time, companions and the owner's picture. onResume and the refresh
 * menu item each start a fresh PostBuilder task, which runs the HTTP request and JSON parsing off
 * the main thread, sorts the posts, and then installs a new PostAdapter. PostAdapter keeps one row
 * and one ImageLoader per position; each ImageLoader fetches an owner picture once and caches the
 * bitmap on the PostModel so later redraws skip the download. When a fetch returns no posts, the
 * footer row stays and opens PlanActivity.
 */
package com.solviza.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends SolvizaListActivity {
	/**
	 * Spinner taken from the layout of this activity's grandparent, so the activity must be hosted
	 * two levels deep; for a top-level activity getParent() returns null and onCreate fails.
	 */
	private ProgressBar activity_details_progress_spinner;
    private ArrayAdapter<PostModel> adapter = null;
	private SolvizaApplication solvizaApplication;
	private ListView listView;
	/**
	 * The task currently fetching posts; a fresh instance is made for every fetch because an
	 * AsyncTask can execute only once.
	 */
	private PostBuilder mPostBuilder;
    private Context mContext;
    /**
     * Footer shown while the list has no posts; PostBuilder removes it once a non-empty result
     * arrives.
     */
    private View mListFooterRow;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		solvizaApplication = getSolvizaApplication();
		
		//toast messages use the application context
		mContext = getApplicationContext();
		
		
		/*Set up spinning load wheel here*/
		activity_details_progress_spinner = (ProgressBar) getParent().getParent().findViewById(R.id.title_action_progress_spinner);
		
        setContentView(R.layout.inbox_activity);
		
        /*Get Reference to the list view*/
		listView = (ListView)findViewById(android.R.id.list);
		
		mListFooterRow = getLayoutInflater().inflate(R.layout.user_assistance_row, null);
		mListFooterRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(InboxActivity.this, PlanActivity.class);
				startActivity(i);
				
			}
		});
		
		//Create a custom array adapter with an empty posts list
		ArrayAdapter<PostModel> adapter = new PostAdapter(new ArrayList<PostModel>());
		//add footer to listview 
	    getListView().addFooterView(mListFooterRow);
		// Starting with an empty PostAdapter lets getModel's cast hold before the first fetch
		// ends; the footer is added before the adapter because older platform versions only accept
		// footers added before setAdapter.
		setListAdapter(adapter);
		
	}
	
	 @Override
		protected void onResume() {
		 super.onResume();
		 // Every return to the foreground refetches, so the list reflects server changes made
		 // while the activity was paused.
		 mPostBuilder = new PostBuilder();
		 mPostBuilder.execute();
	 }

	 
	 @Override
		protected void onPause() {
			super.onPause();
			// Hidden here because a cancelled task never reaches onPostExecute, which is where the
			// spinner is normally turned off.
			activity_details_progress_spinner.setVisibility(View.GONE);
			if(mPostBuilder != null && mPostBuilder.getStatus() == AsyncTask.Status.RUNNING){
				mPostBuilder.cancel(true);
				mPostBuilder = null;
			}
		}
	 
	 
	 private PostModel getModel(int position) {
			// Safe while every adapter set on this list is a PostAdapter, which onCreate and
			// PostBuilder both ensure.
			return(((PostAdapter)getListAdapter()).getItem(position));
	}
	 
	 @Override
	 public void onListItemClick(ListView listView, View view, int position, long id) {
		 //Get the post object
		 PostModel post = getModel(position);
	     //reference to the post details activity
		 Intent i = new Intent(this, PostDetailTabActivity.class);
		 // The post travels both as its id and as a JSON string, so the detail screen can show it
		 // without refetching.
		 i.putExtra("PostId", post.getId());
		 i.putExtra("Post", post.toJSONString());
		 startActivity(i);
}
	 
	 //--------MENU STUFF--------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates with the application context rather than the activity.
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.inbox_menu, menu);
		return(super.onCreateOptionsMenu(menu));
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
	
		if(itemId == R.id.refreshListView){
			
			// A running fetch is cancelled first so that two tasks never race to replace the
			// adapter.
			if(mPostBuilder != null && mPostBuilder.getStatus() == AsyncTask.Status.RUNNING){
				mPostBuilder.cancel(true);
				mPostBuilder = null;
			}
			mPostBuilder = new PostBuilder();
			mPostBuilder.execute();
		}
		else{
			result = super.onOptionsItemSelected(item);
		}	
		return(result);
	}

	
	
	/*
     * PostAdapter may be reused or recycled by Android as the user scrolls through the list
     * so instead of looking up the View by id over and over, a ViewWrapper keeps the reference to the view
     * Each time the user scrolls around, the Array adapter will get views again and again from posts.
     * If each time the Array tries to access the XML it will have to look up the views by id which is costly
     * With ViewWrapper, Array Adapter can access the views as many times as it needs without the having to do an xml lookup.
     */

    private class ViewWrapper {
          /**
           * The row's root view; the child views below are looked up by id on first use and then
           * cached.
           */
          View base;

          TextView postTitle = null;
          TextView postWhen = null;
          TextView postWhere = null;
          TextView postWith = null;
          
          ImageView postImage = null;

          ViewWrapper(View base) {
                this.base = base;
          }

          TextView getWith() {
                if (postWith == null) {
                	postWith = (TextView) base.findViewById(R.id.plans_with);
                }
                return (postWith);
          }
          
          ImageView getOwnerImage(){
        	  if(postImage == null){
        		postImage = (ImageView) base.findViewById(R.id.plans_image);  
        	  }
        	  return postImage;
          }
          

          TextView getPostTime() {
                if (postWhen == null) {
                	postWhen = (TextView) base.findViewById(R.id.plans_when);
                }
                return (postWhen);
          }

          TextView getPostWhere() {
                if (postWhere == null) {
                	postWhere = (TextView) base.findViewById(R.id.plans_where);
                }
                return (postWhere);
          }
          
          TextView getPostTitle() {
                if (postTitle == null) {
                      postTitle = (TextView) base.findViewById(R.id.plans_title);
                }
                return (postTitle);
          }
    }
    
    
    /**
     * Adapter that keeps a wrapper and an image loader for every post position, both sized from
     * the posts list given to the constructor.
     */
    private class PostAdapter extends ArrayAdapter<PostModel> {
          private ArrayList<PostModel> posts;
          /**
           * Indexed by position, so each position owns exactly one inflated row; convertView from
           * the list is not reused.
           */
          private ViewWrapper[] views;
          private ArrayList<ImageLoader> imageLoaderList;

          PostAdapter(ArrayList<PostModel> posts) {
                super(InboxActivity.this, R.layout.plans_list_row, posts);
                this.posts = posts;
				this.views = new ViewWrapper[posts.size()];

				this.imageLoaderList = new ArrayList<ImageLoader>();

				// One ImageLoader per post, so index i in imageLoaderList matches position i in
				// posts and views.
				for (@SuppressWarnings("unused") PostModel i : posts) {
					imageLoaderList.add(new ImageLoader());
				}

			}

          @Override
          public View getView(final int position, View convertView, ViewGroup parent) {
                PostModel item = posts.get(position);
                View row = convertView;
                // A null entry means this position has never been drawn; otherwise its own earlier
                // row is returned in place of convertView.
                ViewWrapper wrapper = views[position];
                
                /*Each position keeps its own row; inflate it the first time the position is shown*/ 
                if (wrapper == null) {
                      LayoutInflater inflater = getLayoutInflater();
                      row = inflater.inflate(R.layout.plans_list_row, parent, false);
                      wrapper = new ViewWrapper(row);
                      views[position] = wrapper;
                } else {
                      row = wrapper.base;
                }

                // Titles pass through shorten with 33 before display.
                String title = solvizaApplication.shorten(item.getTitle(), 33);
                wrapper.getPostTitle().setText(title);
                
              //Get place details
    			String place = (item.getPlace() == null) ? "" : " @ " +  item.getPlace().getName();
    			
    			// place is empty only when the post has no PlaceModel; the where line is then
    			// hidden.
    			if(!(place.equals(""))){
    				wrapper.getPostWhere().setText(place);
    				wrapper.getPostWhere().setVisibility(View.VISIBLE);
    				}
                else{
                	wrapper.getPostWhere().setVisibility(View.GONE);
                }
    			
    			//Format the time
    			Long startDateTime;
    			try {
    				// A missing start time becomes -1, which the check below treats as no time and
    				// hides the time line.
    				startDateTime = (item.getStartDateTime() == null) ? -1 : Long.parseLong(item.getStartDateTime());
    				String dayAndDate = new DateHelper().formatPlansDayAndDate(startDateTime);
    				if(startDateTime > 0){
    					wrapper.getPostTime().setText(dayAndDate);
    					wrapper.getPostTime().setVisibility(View.VISIBLE);
    				}
    				else{
    					wrapper.getPostTime().setVisibility(View.GONE);	
    				}
    				
    				
    				// joinedCount picks one of three phrasings; a non-numeric value jumps to the
    				// catch and leaves the with text as it was for this row.
    				int joinedCount = Integer.parseInt(item.getJoinedCount());
    				String withText;
    				if(joinedCount > 2){
    					String ownerName = "";
    					if(SolvizaApplication.isNullOrBlank(item.getOwnerFirstName()) == false){
    						ownerName = item.getOwnerFirstName() + " & ";
    					}
    					// The count shown is joinedCount minus one; with joinedCount 5 and an
    					// owner first name X this gives "w/ X & 4 others". The limit shrinks as
    					// the date grows: a 12-character dayAndDate passes 33.
    					withText = solvizaApplication.shorten("w/ " + ownerName + (joinedCount - 1) + " others", (45 - dayAndDate.length()));
    				}
    				else if(joinedCount == 2){
    					String ownerName = "";
    					if(SolvizaApplication.isNullOrBlank(item.getOwnerFirstName()) == false){
    						ownerName = item.getOwnerFirstName() + " & ";
    					}
    					withText = solvizaApplication.shorten("w/ " + ownerName + "1 other", (45 - dayAndDate.length()));
    				}
    				else{
    					
    					// For one or zero joined, only the owner's name is shown, or an empty
    					// string if it is blank.
    					String status = SolvizaApplication.isNullOrBlank(item.getOwnerFirstName()) ? "" : "w/ " + item.getOwnerFirstName();
    					withText = solvizaApplication.shorten(status, (45 - dayAndDate.length()));
    				}
    				wrapper.getWith().setText(withText);  				
    				
				} catch (NumberFormatException e) {
					// Only parsing of the start time or joined count reaches here; the picture
					// handling below still runs.
					e.printStackTrace();
				}
    			
    			//Here we check if the image has been loaded or is loading
    			/*If its loading then we don't do anything*/
    			if(item.isImageLoaded()){
    				wrapper.getOwnerImage().setImageBitmap(item.getOwnerImage());
    			}
    			else if(imageLoaderList.get(position).getStatus().equals(AsyncTask.Status.PENDING)){
    				wrapper.getOwnerImage().setImageResource(R.drawable.blankuser);
    				// The placeholder is set first; the loader later replaces it in the same
    				// wrapper and stores the bitmap on the item.
    				imageLoaderList.get(position).execute(new UserImageInfo(wrapper, item.getOwnerImageUrl(), item
  					        ));
    				
    			}

    			return row;
          }

    }
    
    
    /**
     * Fetches and parses the plan posts in the background; its fields carry the outcome from
     * doInBackground to onPostExecute on the main thread.
     */
    private class PostBuilder extends AsyncTask<String, Void, Boolean> {
		private HttpResponse resp;
          private HttpEntity respEntity;
          private Exception mException;
          private Integer mStatusCode;
          
          /**
           * Filled in doInBackground and handed whole to the new PostAdapter in onPostExecute.
           */
          @SuppressWarnings("unchecked")
		private ArrayList<PostModel> posts = new ArrayList();
          private String message;

          @Override
          protected Boolean doInBackground(String... type) {
                boolean result = false;
                
                try{
	                	// A task cancelled before it starts makes no request and returns false.
	                	if(isCancelled()){
	    					result = false;
	    				}
	    				else{
	    				//Try the http get using the plans uri
	                	HttpClient client = solvizaApplication.getHttpClient();
	              		HttpGet httpGet = new HttpGet();
	                  	
	              		//Create the URI
	                  	String userId = solvizaApplication.getLoggedInUserId();
	                  	String authToken = solvizaApplication.getUserAuthToken();
	              		
	                    // The path puts the user id between users and posts/plans; authToken and
	                    // section=my go in the query string.
	                    Uri uri = 
	              			  new Uri.Builder()
	              			  		.scheme(getString(R.string.base_scheme))
	              			  		.authority(getString(R.string.host))
	              			  		.path(getString(R.string.base_path) + "/users/" + userId + "/posts/plans")
	              			  		.appendQueryParameter("authToken", authToken)
	              			  		.appendQueryParameter("section", "my")
	              			  		.build();
	                    
	              		httpGet.setURI(new URI(uri.toString()));
	              		//Try posting retry times before actually giving up
	                    int retry = 3;
	                    resp = null;
	                    // With retry at 3 the test runs 3>0, 2>0, 1>0, then 0>0 fails, so at most
	                    // three attempts; each failure is dropped silently.
	                    while (resp == null && retry-- > 0) {
	                          try {
	                                resp = client.execute(httpGet);
	                          }
	                          catch(Exception e){
	                          }
	                    }

	                    // Only this case sets message, so only it shows its own text in the toast.
	                    if(resp == null){
	                  	  message = "There was a problem with your connection. Please try again."; 
	                  	  throw new SolvizaException(message);
	                    }

	                    //200 is the GOOD STATUS CODE
	                    StatusLine status = resp.getStatusLine();
	                    mStatusCode = status.getStatusCode();
	                    respEntity = resp.getEntity();
	
	                    // Any other status leaves result false with mException null, so
	                    // onPostExecute shows no toast.
	                    if(mStatusCode == HttpStatus.SC_OK){
	                    	//If we passed a cancel message, then break out of running
	    					if(isCancelled()){
	    						result = false;
	    					}
	    					else{
	
	    						// Reads the whole body as text; the JSON holds the posts under
	    						// Data then Items.
	    						String requestResponse = EntityUtils.toString(respEntity);
	    						try {
	    							JSONObject jObject = new JSONObject(requestResponse);
	    							JSONObject postObject = jObject.getJSONObject("Data");
	    							
	    							//Get the post object
	    							JSONArray postJSONArray = postObject.getJSONArray("Items");
	    							
	    							//Start looping through the posts array and converting each item to a post object
	    							for(int i = 0; i < postJSONArray.length(); i++){
	    								//If we passed a cancel message, then break out of running
	    								if(isCancelled()){
	    									// Cancellation is checked per item so a long list
	    									// stops early; the finally block below still releases
	    									// the entity.
	    									return false;
	    								}
	
	    								String ownerPersonId = postJSONArray.getJSONObject(i).getString("OwnerPersonId");
	    								String ownerImageUrl = postJSONArray.getJSONObject(i).getString("OwnerImageRelativeUrl"); 
	    								String postTitle = postJSONArray.getJSONObject(i).getString("Title");
	    								String description = postJSONArray.getJSONObject(i).getString("Description");
	    								String postId = postJSONArray.getJSONObject(i).getString("Id");
	    								String keywordIds = postJSONArray.getJSONObject(i).getString("KeywordIds");
	    								String ownerFirstName = postJSONArray.getJSONObject(i).getString("OwnerFirstName");
	    								String ownerLastName = postJSONArray.getJSONObject(i).getString("OwnerLastName");
	    								String joinedCount = postJSONArray.getJSONObject(i).getString("JoinedCount");
	    								String startDateTime = postJSONArray.getJSONObject(i).getString("StartDateTime"); //Milliseconds since unix epoch
	    								String userImageRelativeUrl = "";
	    								
	    								//Create the place class if the post has it's place information
	    								PlaceModel place = null;
	    								// Place is optional; when it is null the post keeps a null
	    								// PlaceModel and getView hides the where line.
	    								if(postJSONArray.getJSONObject(i).isNull("Place") == false){
	    									JSONObject placeJSON = postJSONArray.getJSONObject(i).getJSONObject("Place");
	    									String Name = placeJSON.getString("Name");
	    									String StreetAddress = placeJSON.getString("StreetAddress");
	    									String City = placeJSON.getString("City");
	    									String State = placeJSON.getString("State");
	    									String Country = placeJSON.getString("Country");
	    									String Postcode = placeJSON.getString("Postcode");
	    									String Lng = placeJSON.getString("Lng");
	    									String Lat = placeJSON.getString("Lat");
	    									String ThirdPartyPlaceId = placeJSON.getString("ThirdPartyPlaceId");
	    									String PlaceId = placeJSON.getString("Id");
	    									place = new PlaceModel(PlaceId,
	    																		ThirdPartyPlaceId,
	    																		Name,
	    																		StreetAddress,
	    																		City,
	    																		State,
	    																		Postcode,
	    																		Country,
	    																		Lat,
	    																		Lng);
	    								}
	    								
	    								//create local time
	    								Long startDateTime_millisecond = Long.parseLong(startDateTime);
	    								// The local date is the start time minus the default
	    								// zone's offset at that instant; with an offset of
	    								// +3600000 ms the result is one hour earlier than the
	    								// server value.
	    								Calendar cal = Calendar.getInstance(Locale.getDefault());
	    								cal.setTimeInMillis(startDateTime_millisecond);
	    								int offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
	    								Long localTimeMillisecond = cal.getTimeInMillis() - offset; 
	    								Date localDate = new Date(localTimeMillisecond);
	    								
	    								PostModel post = new PostModel(postTitle, 
	    																						startDateTime, 
	    																						joinedCount,
	    																						ownerPersonId,
	    																						ownerImageUrl,
	    																						ownerFirstName,
	    																						ownerLastName,
	    																						description, 
	    																						userImageRelativeUrl,
	    																						keywordIds,
	    																						postId,
	    																						place, //This might be null
	    																						false,
	    																						null,
	    																						localDate,
	    																						false);
	    								// Posts are added in server order and reordered by the
	    								// sort below.
	    								posts.add(post);
	    							} 
	    							
	    							//Sort posts here according to local date
	    							Collections.sort(posts, new Comparator<PostModel>() {
	    								  // Sorts ascending by the derived local date, so the
	    								  // earliest plan comes first.
	    								  public int compare(PostModel m1, PostModel m2) {
	    									  return m1.getLocalDate().compareTo(m2.getLocalDate());
	    								  }
	    							});
	    							// Set only after every item parsed and the sort finished; a
	    							// single malformed item leaves the whole result false.
	    							result = true;
	    								
	    						} catch (Exception e) {
	    							// A JSON or number error here is swallowed, leaving result
	    							// false and mException null, so no toast appears.
	    							e.printStackTrace();
	    						}
	    					}
	                    }
	    				}
                }
                catch (SolvizaException e) {
              	  // Carries the no-connection case to onPostExecute, which shows message.
              	  mException = e;
              	  result = false;
    			} catch (Exception e) {
    				// Other failures, such as building the URI, get the default message in
    				// onPostExecute.
    				mException = e;

    				e.printStackTrace();
    			} finally {
    				try {
    					if (respEntity != null) {
    						// Runs on every path, including the early return inside the loop, so
    						// the connection is released.
    						respEntity.consumeContent();
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    			}
              
                
                return result;
          }
          
          
          @Override
  		public void onCancelled() {
  			try {
  				if (respEntity != null) {
  					respEntity.consumeContent();
  				}
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
          
          @Override
          protected void onPostExecute(Boolean result) {
                /*Replace the adapter with the loaded posts*/
        	  if(result){
        		  // The footer is removed only when posts arrived; with no posts it is shown to offer
        		  // PlanActivity.
        		  if(posts.size() > 0){
        			  
        			  //Because the number of posts is greater than zero we must remove the footer
        			  InboxActivity.this.getListView().removeFooterView(mListFooterRow);
        			  
                      PostAdapter adapter = new PostAdapter(posts);
                      setListAdapter(adapter);  
        		  }
        		  else{
        			  //No posts, so the footer is put back if an earlier refresh removed it, with no
        			  //adapter set, as older platform versions require
        			  if(InboxActivity.this.getListView().getFooterViewsCount() == 0){
        				  setListAdapter(null);
        				  InboxActivity.this.getListView().addFooterView(mListFooterRow);
        			  }
        			  PostAdapter adapter = new PostAdapter(posts);
                      setListAdapter(adapter);  
        		  }
        	  }
        	  else{
        		  // Failures without an exception, such as a non-200 status or bad JSON, end
        		  // silently with the old list kept.
        		  if(mException != null){
        			  if(message == null){
        				  message = "Connection problem. Please try again.";
        			  }
        			  
        			  Toast errorMessage = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        			  errorMessage.show();
        		  }
        	  }
        	  
        	  //Turn off the spinner
        	  activity_details_progress_spinner.setVisibility(View.GONE);
          }
          
          
          /*
           * Set the progress bar that it is spinning and reset the error and status conditions
           */
          @Override
          protected void onPreExecute() {
        	  // Resetting here clears any values from an earlier run of the same task.
        	  activity_details_progress_spinner.setVisibility(View.VISIBLE);
                mException = null;
                mStatusCode = 0;
          }
    }

	/**
	 * Downloads one owner picture for one list position and, on success, stores it on the post and
	 * shows it in that position's row.
	 */
	private class ImageLoader extends AsyncTask<UserImageInfo, Void, Boolean> {
		private ViewWrapper viewWrapper;
		private Bitmap userImage;
		private HttpResponse resp;
		private HttpEntity respEntity;
		private Exception mException;
		private Integer mStatusCode;
		private PostModel userPostModel;
		
		@Override
		protected Boolean doInBackground(UserImageInfo... userImageInfo) {
			// The single UserImageInfo argument carries the target row, the relative image URL and
			// the post to update.
			viewWrapper = userImageInfo[0].getViewWrapper();
			String URL = userImageInfo[0].getUrl();
			userPostModel = userImageInfo[0].getPostModel();

			Boolean loaded = false;

			try {
				HttpClient client = solvizaApplication.getHttpClient();
				HttpGet httpGet = new HttpGet();

				// Create the URI
				Uri uri = new Uri.Builder().scheme("http")
						.authority(getString(R.string.imagehost))
						.path(getString(R.string.base_path) + URL).build();

				// Try posting retry times before actually giving up
				int retry = 6;
				resp = null;

				httpGet.setURI(new URI(uri.toString()));
				// With retry at 6 the loop allows at most six attempts; a timeout and any other
				// error are both treated as no response.
				while (resp == null && retry-- > 0) {
					try {
						resp = client.execute(httpGet);
					} catch (SocketTimeoutException s) {
						resp = null;
					} catch (Exception e) {
						resp = null;
					}
				}

				if (resp == null) {
					throw new SolvizaException("connection problem");
				}

				// Checking response
				StatusLine status = resp.getStatusLine();
				mStatusCode = status.getStatusCode();
				respEntity = resp.getEntity();

				if (mStatusCode == HttpStatus.SC_OK) {

					// Buffering reads the whole body into memory first, so decoding works from a
					// complete copy of the stream.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							respEntity);
					InputStream instream = bufHttpEntity.getContent();

					// decodeStream returns null for data it cannot decode, which is why
					// onPostExecute checks userImage.
					userImage = BitmapFactory.decodeStream(instream);

					instream.close();

					loaded = true;
				}
			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				try {
					if (respEntity != null) {
						respEntity.consumeContent();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return loaded;
		}

		protected void onPostExecute(Boolean result) {

			if (result) {
				// Caching on the model lets getView later use the bitmap directly instead of
				// starting another download.
				if (userImage != null) {
					userPostModel.setOwnerImage(userImage);
					userPostModel.setImageLoaded(true);
					viewWrapper.getOwnerImage().setImageBitmap(userImage);
				}

			}

		}

		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;

		}

	}

	/**
	 * Bundles what an ImageLoader needs, because AsyncTask takes a single parameter type.
	 */
	private class UserImageInfo {
		private ViewWrapper viewWrapper;
		private String Url;
		private PostModel postModel;

		public ViewWrapper getViewWrapper() {
			return viewWrapper;
		}

		public void setViewWrapper(ViewWrapper viewWrapper) {
			this.viewWrapper = viewWrapper;
		}

		public String getUrl() {
			return Url;
		}

		public void setUrl(String url) {
			Url = url;
		}

		public UserImageInfo(ViewWrapper viewWrapper, String url, PostModel model) {
			this.viewWrapper = viewWrapper;
			this.postModel = model;
			this.Url = url;
		}

		public PostModel getPostModel() {
			return postModel;
		}

		public void setPostModel(PostModel postModel) {
			this.postModel = postModel;
		}

	}

}
