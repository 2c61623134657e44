/*
 * Shows one list of plans in sections: invited plans still marked Pending come first, then
 * suggested plans, each section sorted by start time. Each resume or refresh starts a PostBuilder
 * task that fetches one JSON document for the user and parses it into two PostModel lists on a
 * worker thread. It fills a fresh SectionedAdapter, which onPostExecute puts in place on the main
 * thread, or it shows a toast on failure. PostAdapter binds the rows through one ViewWrapper per
 * position and starts one ImageLoader per position. That loader stores the decoded owner bitmap on
 * the PostModel so later binds reuse it. A progress spinner owned by an outer activity is shown
 * while a fetch runs.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.SectionedAdapter;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Lists the plans the user is invited to and the suggested plans, in sections
public class GoingActivity extends SolvizaListActivity {

    /**
     * The spinner is looked up in the grandparent activity's view tree, so it is only found when
     * this screen is embedded two levels deep; PostBuilder shows it, and onPause and onPostExecute
     * hide it.
     */
    private ProgressBar activity_details_progress_spinner;
    /**
     * The fetch task most recently started. It is replaced on every resume and on every refresh,
     * and it is set to null only when a running task is cancelled.
     */
    private PostBuilder mPostBuilder;
    /**
     * Row holding the invite button; the button's click handler, set in onCreate, opens
     * InviteActivity.
     */
    private View mInviteFooterRow;
    /**
     * Footer shown under the first, empty adapter, prompting the user to go plan something; it is
     * removed once a fetch returns at least one post.
     */
    private View mListFooterRow;
    /**
     * Replaced with a new empty instance by clearSectionedAdapter at the start of each fetch and
     * filled on the worker thread; it becomes the list adapter only in onPostExecute, and only
     * when a section has posts.
     */
    private SectionedAdapter sectionAdapter;
    /**
     * Application context used for resource strings and toasts, so these keep working after the
     * activity is paused.
     */
    private Context mContext;
    private SolvizaApplication solvizaApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also the source of the shared HttpClient, the user id and auth token, and the text
        // shortening used while binding rows.
        solvizaApplication = getSolvizaApplication();
        mContext = getApplicationContext();

        setContentView(R.layout.home_activity);

        // The spinner belongs to the outer title bar, so it is not inside this activity's own
        // content view.
        activity_details_progress_spinner = (ProgressBar) getParent().getParent().findViewById(R.id.title_action_progress_spinner);

        // add invite footer row for 'Invite'
        mInviteFooterRow = getLayoutInflater().inflate(R.layout.invite_row, null);
        ImageButton inviteButton = (ImageButton) mInviteFooterRow.findViewById(R.id.going_btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(GoingActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });

        // The footer is attached to the ListView before setListAdapter is called below. ListView
        // on older Android versions refuses footers that are added after an adapter is set.
        mListFooterRow = getLayoutInflater().inflate(R.layout.user_assistance_row, null);
        mListFooterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // user assistance row. Navigate to Plan to choose something to go to!
                Intent intent;
                intent = new Intent(GoingActivity.this, PlanActivity.class);
                startActivity(intent);
            }
        });

        // create new, empty adapter
        ArrayAdapter<PostModel> adapter = new PostAdapter(new ArrayList<PostModel>());
        // add the footer Row
        getListView().addFooterView(mListFooterRow);
        // set and display the new Adapter
        setListAdapter(adapter);
    }


    /**
     * Every resume starts a new fetch, so coming back to this screen reloads both sections. The
     * spinner appears when the task's onPreExecute runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // start the post builder async task
        mPostBuilder = new PostBuilder();
        mPostBuilder.execute();

    }


    /**
     * Hides the spinner here because onCancelled does not touch it. A task that is still RUNNING
     * is cancelled with interruption; doInBackground then stops at its next isCancelled check, and
     * onPostExecute is skipped, so no adapter swap happens after pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activity_details_progress_spinner.setVisibility(View.GONE);
        if (mPostBuilder != null) {
            if (mPostBuilder.getStatus() == AsyncTask.Status.RUNNING) {
                mPostBuilder.cancel(true);
                mPostBuilder = null;
            }
        }
    }


    /**
     * Downloads one owner image for one row. It reads a single UserImageInfo, tries the GET up to
     * six times, decodes a 200 body into a Bitmap, and on the main thread stores the bitmap on the
     * PostModel and shows it in the row. An AsyncTask instance can be executed only once, which is
     * why PostAdapter keeps one loader per position and runs only those still PENDING.
     */
    private class ImageLoader extends AsyncTask<UserImageInfo, Void, Boolean> {

        private ViewWrapper viewWrapper;
        private PostModel userPostModel;
        private Exception mException;
        /**
         * Status code of the image response; onPreExecute sets it to 0, and it stays 0 if no
         * response arrives.
         */
        private Integer mStatusCode;
        private Bitmap userImage;       // to return as post image
        /**
         * Kept as a field so the finally block can release the entity on every exit path,
         * including the early returns.
         */
        private HttpEntity respEntity;

        @Override
        protected Boolean doInBackground(UserImageInfo... userImageInfo) {

            // Only the first element is read; PostAdapter.getView always passes exactly one
            // UserImageInfo.
            viewWrapper = userImageInfo[0].getViewWrapper();
            String URL = userImageInfo[0].getUrl();
            userPostModel = userImageInfo[0].getPostModel();

            try {
                HttpClient httpClient = solvizaApplication.getHttpClient();
                // The scheme is fixed to http here, whereas PostBuilder reads its scheme from
                // resources. The relative URL is appended straight after the base path, with no
                // separator added between them.
                HttpGet request = new HttpGet();

                // create Uri
                Uri uri = new Uri.Builder()
                        .scheme("http")
                        .authority(getString(R.string.imagehost))
                        .path(getString(R.string.base_path) + URL)
                        .build();

                request.setURI(new URI(uri.toString()));

                // request the information
                HttpResponse response = null;
                // count the number of attempts made
                Integer responseCount = 0;
                // try up to six times to get any response, then give up
                while (response == null && responseCount <= 5) {
                    // responseCount starts at 0 and the loop runs while it is at most 5, so there
                    // are at most six attempts (counts 0 to 5). Any exception counts as one failed
                    // attempt, and the next try follows at once with no delay.
                    try {
                        // response will receive the contents of the service call
                        response = httpClient.execute(request);
                    } catch (SocketTimeoutException e) {
                        response = null;
                    } catch (Exception e) {
                        response = null;
                    }
                    // Counted after a successful attempt too; the loop then ends because response
                    // is no longer null.
                    responseCount++;
                }

                // Reached after six failures. The outer catch turns this into a false result, so
                // the row keeps its placeholder image.
                if (response == null) {
                    throw (new SolvizaException("connection problem"));
                }

                // the status line is read here, its result is not used
                response.getStatusLine();
                // The entity is taken before the status is checked, so finally also releases a
                // body that came with a non-200 status.
                respEntity = response.getEntity();
                mStatusCode = response.getStatusLine().getStatusCode();

                // read the http response data
                if (mStatusCode == HttpStatus.SC_OK) {
                    // got the data
                    /*
                    * HttpEntity from execute() method
                    * get the nonrepeatable instream from the httpEntity
                    * HttpEntity is returned by the HttpResponse to read data
                    * wrap in BufferedHttpEntity so its content
                    * is buffered (i.e. stored as a byte array)
                    */
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(respEntity);
                    // The buffered entity has already read the whole body into memory, so the
                    // decoder reads from bytes rather than from the network.
                    InputStream instream = bufHttpEntity.getContent();
                    // success
                    userImage = BitmapFactory.decodeStream(instream);
                    instream.close();
                    return true;
                } else {
                    // other status code.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs after the return statements above as well. Consuming the content lets the
                // shared HttpClient reuse the underlying connection.
                if (respEntity != null) {
                    try {
                        respEntity.consumeContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs on the main thread. The model is updated first, so every later getView for this
         * post takes the cached-bitmap branch. The wrapper is never recycled for another position,
         * so the image always lands in the row of the same post.
         */
        protected void onPostExecute(Boolean success) {
            if (success && userImage != null) {
                userPostModel.setOwnerImage(userImage);
                userPostModel.setImageLoaded(true);
                viewWrapper.getOwnerImage().setImageBitmap(userImage);
            }
        }

        /**
         * Runs on the main thread before doInBackground and resets the per-run error state.
         */
        protected void onPreExecute() {
            mException = null;
            mStatusCode = 0;
        }
    }


    /**
     * Packs the three values one ImageLoader run needs into the single parameter AsyncTask passes:
     * the row's views, the owner image's relative URL, and the model that receives the bitmap.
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
            Url = url;
        }

        public PostModel getPostModel() {
            return postModel;
        }

        public void setPostModel(PostModel postModel) {
            this.postModel = postModel;
        }
    }


    /**
     * Replaces the field with a new empty adapter instead of clearing the old one. An old adapter
     * already set on the list keeps being shown until onPostExecute swaps in the new one.
     */
    private void clearSectionedAdapter() {
        sectionAdapter = new SectionedAdapter() {
            @Override
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                // A non-null convertView is assumed to be a header TextView returned earlier by
                // this method; otherwise a new one is inflated from the light grey header layout.
                TextView result = (TextView) convertView;
                if (convertView == null) {
                    result = (TextView) getLayoutInflater().inflate(R.layout.header_listview_lightgrey, null);
                }
                result.setText(caption);
                return result;
            }
        };
    }


    /**
     * Binds one list of PostModel rows. It is used as a section inside SectionedAdapter, and also
     * on its own as an empty adapter. It ignores convertView and keeps one ViewWrapper and one
     * ImageLoader per position, so a row view always belongs to the same post and its image load
     * always writes into that row.
     */
    private class PostAdapter extends ArrayAdapter<PostModel> {

        /**
         * The same list is handed to the ArrayAdapter constructor, so the superclass count and
         * this field always describe the same posts.
         */
        private ArrayList<PostModel> posts;        // the posts shown by this adapter

        /**
         * Sized from the list at construction; the list must not grow afterwards, or getView would
         * index past this array and past imageLoaderList.
         */
        private ViewWrapper views[];
        private ArrayList<ImageLoader> imageLoaderList;


        PostAdapter(ArrayList<PostModel> posts) {
            // call superclass constructor to initialize
            // the data member of superclass ArrayAdapter<PostModel>
            // appropriately
            super(GoingActivity.this, R.layout.plans_list_row, posts);

            // get a reference to our new array list object
            this.posts = posts;
            // the following to maintain the set of imageLoader objects
            // that fetch the owner images, one per post
            this.views = new ViewWrapper[posts.size()];
            // One loader per post, in list order. Since each loader runs at most once, an owner
            // image is requested at most once per adapter instance.
            this.imageLoaderList = new ArrayList<ImageLoader>();
            for (PostModel each : posts) {
                ImageLoader imageLoader = new ImageLoader();
                imageLoaderList.add(imageLoader);
            }
        }


        /**
         * Builds the row for a position only on its first display and caches it in views, then
         * refills the texts and the image on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PostModel postModel = posts.get(position);
            // Null until this position is first shown; after that the cached row is reused
            // whatever convertView holds.
            ViewWrapper viewWrapper = views[position];
            View singlePostView;

            // optimize
            // check if we can reuse an existing view for the position
            // parameter
            if (viewWrapper == null) {
                // no existing view present
                // since there were no existing ones
                // the views need to be declared and loaded

                // first get a layout inflater
                // LayoutInflater inflates a layout from xml and returns corresponding
                // view objects for each item in the layout
                LayoutInflater inflater = getLayoutInflater();

                // now inflate the view elements for the row specified by the index
                singlePostView = inflater.inflate(R.layout.plans_list_row,
                        parent,
                        false);

                // statically cache the row's view elements
                viewWrapper = new ViewWrapper(singlePostView);

                // also cache the list of viewwrappers maintained in views?
                views[position] = viewWrapper;

            } else {
                // Reuses the row inflated for this position on its first display.
                singlePostView = viewWrapper.base;

            }
            
            // title
            String title = solvizaApplication.shorten(postModel.getTitle(), 33);
            // Titles are cut by shorten to a limit of 33 before display.
            viewWrapper.getPostTitle().setText(title);

            // Set to " @ " followed by the place name when the post has a place, otherwise left
            // empty.
            String location = "";
            if (postModel.getPlace() == null) {
                location = "";
            } else {
                location = " @ " + postModel.getPlace().getName();
            }

            // An empty location hides the where line, so rows without a place take up no space for
            // it.
            if (!location.equals("")) {
                viewWrapper.getPostWhere().setText(location);
                viewWrapper.getPostWhere().setVisibility(View.VISIBLE);
            } else {
                viewWrapper.getPostWhere().setVisibility(View.GONE);
            }

            // fill the view elements with data from the corresponding data members
            // in the current post object
            try {
                // get epoch time, if post doesn't have a startDateTime set to -1
                Long epochTime = postModel.getStartDateTime() == null ? -1L : Long.parseLong(postModel.getStartDateTime());

                // The label is computed even for the -1 epoch, because its length is also used
                // below to size the with text.
                DateHelper dateHelper = new DateHelper();
                String timeLabel = dateHelper.formatPlansDayAndDate(epochTime);

                // Only a positive epoch is shown; posts without a start time (-1) hide the time
                // line.
                if (epochTime > 0) {
                    viewWrapper.getPostTime().setText(timeLabel);
                    viewWrapper.getPostTime().setVisibility(View.VISIBLE);
                } else {
                    viewWrapper.getPostTime().setVisibility(View.GONE);
                }

                // A non-numeric JoinedCount throws NumberFormatException, which is caught below;
                // the with text is then left unchanged, while the time line has already been set.
                int joinedCount = Integer.parseInt(postModel.getJoinedCount());
                String with = "";
                // The joined count includes the owner, so one is subtracted. For example, a count
                // of 5 with owner first name F gives "w/ F & 4 others", and with a blank name it
                // gives "w/ 4 others".
                if (joinedCount > 2) {
                    with = "w/ " + ((SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName())) ? "" : postModel.getOwnerFirstName() + " & ") + (joinedCount - 1) + " others";
                    // The with text shares its width with the time label: a 12-character label
                    // leaves a limit of 45 - 12 = 33 characters.
                    with = solvizaApplication.shorten(with, 45 - timeLabel.length());
                } else if (joinedCount == 2) {
                    // A count of exactly 2 uses the singular, for example "w/ F & 1 other".
                    with = "w/ " + ((SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName())) ? "" : postModel.getOwnerFirstName() + " & ") + (1) + " other";
                    with = solvizaApplication.shorten(with, 45 - timeLabel.length());
                } else {
                    // A count of 0 or 1 shows only "w/ " and the owner's first name, or nothing
                    // when the name is blank.
                    with = (SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName())) ? "" : "w/ " + postModel.getOwnerFirstName();
                    with = solvizaApplication.shorten(with, 45 - timeLabel.length());
                }
                viewWrapper.getWith().setText(with);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // Set by ImageLoader.onPostExecute, so a bitmap downloaded earlier is shown without
            // another request.
            if (postModel.isImageLoaded()) {
                // use the bitmap loaded before. So never refetches it from the server
                viewWrapper.getOwnerImage().setImageBitmap(postModel.getOwnerImage());
            } else {

                // Only a PENDING loader is started. If a load failed, its loader is already
                // FINISHED, so the row keeps the placeholder until a refresh builds new adapters.
                if (imageLoaderList.get(position).getStatus().equals(AsyncTask.Status.PENDING)) {
                    // The placeholder is shown first, so the row never shows an empty image while
                    // the download runs.
                    viewWrapper.getOwnerImage().setImageResource(R.drawable.blankuser);
                    imageLoaderList.get(position).execute(new UserImageInfo(viewWrapper, postModel.getOwnerImageUrl(), postModel));
                }
            }

            // return the inflated view
            return singlePostView;
        }
	}
	

    // The inner nested class responsible for fetching posts from the http service call.
    // doInBackground runs on a worker thread; onPreExecute and onPostExecute
    // run on the main thread and update the UI.
    // The AsyncTask type parameters are
    //     Params (input as Parameter to execute)
    //     Progress (not used)
    //     Result (Output Result of the task processed by doInBackground)
    private class PostBuilder extends AsyncTask<String, Void, Boolean> {
        /**
         * Set only by the outer catch blocks. JSON errors are caught inside and leave it null, so
         * a parse failure returns false and shows no toast.
         */
        private Exception mException;
        private Integer mStatusCode;
        /**
         * Set only when every connection attempt fails, and then shown as the toast text in place
         * of the default message.
         */
        private String message;
        private HttpEntity respEntity;

        /**
         * Both lists are filled on the worker thread and read on the main thread in onPostExecute.
         * Each refresh creates a new PostBuilder, so they always start empty.
         */
        ArrayList<PostModel> friendsPostList = new ArrayList<PostModel>();
        ArrayList<PostModel> trendingPostList = new ArrayList<PostModel>();
        /**
         * This task's own adapter, so a later task replacing sectionAdapter gets none of its
         * sections.
         */
        private SectionedAdapter adapter;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the worker starts.
            activity_details_progress_spinner.setVisibility(View.VISIBLE);
            mStatusCode = 0;
            // The adapter that doInBackground fills is created here, on the main thread, before
            // any parsing.
            clearSectionedAdapter();
            adapter = sectionAdapter;
        }

        // runs on a worker thread (background thread)
        @Override
        protected Boolean doInBackground(String... type) {

            Boolean status = false;

            try {
                // A task cancelled before it reaches the network returns at once; the same check
                // is repeated between later steps so cancellation takes effect quickly.
                if (isCancelled()) {
                    status = false;
                    return status;
                }

                // create a httpclient object
                HttpClient httpClient = solvizaApplication.getHttpClient();

                // create a httpGet object
                HttpGet request = new HttpGet();

                // construct the http frame
                // uri is users/userId/posts/AllPlans
                String userId = solvizaApplication.getLoggedInUserId();
                // The auth token goes in the query string. For user id U the request is base_path
                // + "/users/U/posts/AllPlans" with authToken set.
                String authToken = solvizaApplication.getUserAuthToken();

                Uri uri = new Uri.Builder()
                        .scheme(getString(R.string.base_scheme))
                        .authority(getString(R.string.host))
                        .path(getString(R.string.base_path) + "/users/" + userId + "/posts/AllPlans")
                        .appendQueryParameter("authToken", authToken)
                        .build();

                request.setURI(new URI(uri.toString()));

                HttpResponse response = null;
                // The loop runs while count < 3, so there are at most three attempts (counts 0, 1,
                // 2). Every exception is swallowed and retried at once.
                int count = 0;      // count attempts to access the server

                // while loop executes till response isn't null or count < 3 retries
                while (response == null && count < 3) {
                    // executes as many times as loop conditions are met or exceptioned
                    try {
                        // response will receive the contents of the service call
                        response = httpClient.execute(request);
                    } catch (Exception e) {
                        // there is a problem. response is null and loop iterates again
                        // till all retry attempts have been used up
                    }
                    // Counted after success as well; a non-null response ends the loop.
                    count++;
                }

                // on the final retry (count = 3) 
                // response is null and need to give useful message to the user
                if (response == null) {
                    // The message is stored before the throw so that onPostExecute shows it
                    // instead of the generic text.
                    message = "There was a problem with your connection. Please try again.";
                    throw (new SolvizaException(message));
                }

                // if we are here it means there is a response

                // the following may be omitted
                // only reading the resposne objects' contents
                // gets the statusLine sent in the http response
                response.getStatusLine();

                // gets mStatusCode from the statusLine
                mStatusCode = response.getStatusLine().getStatusCode();

                // Get the HttpEntity from the response
                // which was the output from the service path
                // make a copy of the httpentity in respEntity
                respEntity = response.getEntity();

                // read the http response contents to build post list and display it in list view
                // status is 200 OK
                if (mStatusCode == HttpStatus.SC_OK) {
                    // Only reached on 200. Any other status skips parsing and returns false with
                    // mException null, so no toast appears and the list keeps its current adapter.
                    if (isCancelled()) {
                        status = false;
                        return status;
                    }
                    // get the contents of the response as a JSON data string and parse it
                    String feed = EntityUtils.toString(respEntity);

                    // The expected body is
                    // {"Data":{"Invited":{"Items":[...]},"Suggested":{"Items":[...]}}}. A missing
                    // key throws JSONException, which the catch below absorbs, leaving status
                    // false.
                    JSONObject jObject;
                    try {
                        // root object of the response
                        jObject = new JSONObject(feed);

                        // invited is sequence of jsonObjects. Make it an array to traverse them
                        JSONObject posts = jObject.getJSONObject("Data").getJSONObject("Invited");

                        JSONArray postJSONArray = posts.getJSONArray("Items");

                        // build a PostModel for each pending invited post
                        Integer pos = 0;
                        // iterate thru the result
                        while (pos < postJSONArray.length()) {
                            if (isCancelled()) {
                                status = false;
                                return status;
                            }
                            // Only invited posts whose PostStatus is exactly "Pending" are kept;
                            // every other status is skipped without building a model.
                            if (postJSONArray.getJSONObject(pos).getString("PostStatus").equals("Pending")) {
                                String ownerPersonId = postJSONArray.getJSONObject(pos).getString("OwnerPersonId");
                                String ownerImageRelativeUrl = postJSONArray.getJSONObject(pos).getString("OwnerImageRelativeUrl");
                                String title = postJSONArray.getJSONObject(pos).getString("Title");
                                String description = postJSONArray.getJSONObject(pos).getString("Description");
                                String postId = postJSONArray.getJSONObject(pos).getString("Id");
                                String categoryIds = postJSONArray.getJSONObject(pos).getString("KeywordIds");
                                String ownerFirstName = postJSONArray.getJSONObject(pos).getString("OwnerFirstName");
                                String ownerLastName = postJSONArray.getJSONObject(pos).getString("OwnerLastName");
                                String joinedCount = postJSONArray.getJSONObject(pos).getString("JoinedCount");
                                String StartDateTime = postJSONArray.getJSONObject(pos).getString("StartDateTime");

                                // get Place
                                PlaceModel postPlace = null;
                                // isNull is true both for an absent Place key and for a JSON null,
                                // and either case leaves postPlace null, which hides the where
                                // line in getView.
                                if (!postJSONArray.getJSONObject(pos).isNull("Place")) {
                                    JSONObject placeObj = postJSONArray.getJSONObject(pos).getJSONObject("Place");
                                    String Name = placeObj.getString("Name");
                                    String StreetAddress = placeObj.getString("StreetAddress");
                                    String City = placeObj.getString("City");
                                    String State = placeObj.getString("State");
                                    String Country = placeObj.getString("Country");
                                    String Postcode = placeObj.getString("Postcode");
                                    String Lng = placeObj.getString("Lng");
                                    String Lat = placeObj.getString("Lat");
                                    String ThirdPartyPlaceId = placeObj.getString("ThirdPartyPlaceId");
                                    String Id = placeObj.getString("Id");
                                    // The constructor takes Id and ThirdPartyPlaceId first and Lat
                                    // before Lng, an order different from the order the fields are
                                    // read in.
                                    postPlace = new PlaceModel(Id, ThirdPartyPlaceId, Name, StreetAddress, City, State, Postcode, Country, Lat, Lng);
                                }

                                // convert the start time fetched from the server to a local date
                                Long startDateEpoch = Long.parseLong(StartDateTime);
                                // StartDateTime must be an integer count of milliseconds;
                                // parseLong fails otherwise and aborts the whole parse.
                                Calendar startDateTime = Calendar.getInstance(Locale.getDefault());
                                startDateTime.setTimeInMillis(startDateEpoch);
                                // must transform from UTC to local
                                Long localStartDateEpoch = startDateTime.getTimeInMillis() - TimeZone.getDefault().getOffset(startDateTime.getTimeInMillis());
                                // The zone offset at that instant is subtracted. For example,
                                // epoch 3,600,000 in a zone one hour ahead (offset 3,600,000)
                                // gives a local date at epoch 0. This date is only used to sort;
                                // the raw StartDateTime string is what getView formats.
                                Date localDate = new Date(localStartDateEpoch);

                                Boolean isSuggested = false;

                                PostModel post = new PostModel(title, StartDateTime, joinedCount, ownerPersonId, ownerImageRelativeUrl, ownerFirstName, ownerLastName, description,
                                        "", categoryIds, postId, postPlace, false, null, localDate, isSuggested);

                                // The invited list backs the friends section.
                                friendsPostList.add(post);
                            }

                            pos++;
                        }

                        // Populating friendsPostList
                        if (isCancelled()) {
                            // Checked once more before sorting, because the list may be long.
                            status = false;
                            return status;
                        }

                        // Sort list in place
                        Collections.sort(friendsPostList, new Comparator<PostModel>() {
                            public int compare(PostModel post1, PostModel post2) {
                                // Ascending order, so the earliest plan is listed first. localDate
                                // is set for every model built above, so compareTo never gets a
                                // null here.
                                return post1.getLocalDate().compareTo(post2.getLocalDate());
                            }
                        });

                        // get suggested posts
                        posts = jObject.getJSONObject("Data").getJSONObject("Suggested");

                        // The parsing variables from the invited pass are reused for the Suggested
                        // items.
                        postJSONArray = posts.getJSONArray("Items");

                        pos = 0;

                        // Unlike the invited loop, every suggested item is kept, with no
                        // PostStatus filter.
                        while (pos < postJSONArray.length()) {
                            if (isCancelled()) {
                                status = false;
                                return status;
                            }
                            String ownerPersonId = postJSONArray.getJSONObject(pos).getString("OwnerPersonId");
                            String ownerImageRelativeUrl = postJSONArray.getJSONObject(pos).getString("OwnerImageRelativeUrl");
                            String title = postJSONArray.getJSONObject(pos).getString("Title");
                            String description = postJSONArray.getJSONObject(pos).getString("Description");
                            String postId = postJSONArray.getJSONObject(pos).getString("Id");
                            String categoryIds = postJSONArray.getJSONObject(pos).getString("KeywordIds");
                            String ownerFirstName = postJSONArray.getJSONObject(pos).getString("OwnerFirstName");
                            String ownerLastName = postJSONArray.getJSONObject(pos).getString("OwnerLastName");
                            String joinedCount = postJSONArray.getJSONObject(pos).getString("JoinedCount");
                            String StartDateTime = postJSONArray.getJSONObject(pos).getString("StartDateTime");

                            // get Place
                            PlaceModel postPlace = null;
                            if (!postJSONArray.getJSONObject(pos).isNull("Place")) {
                                JSONObject placeObj = postJSONArray.getJSONObject(pos).getJSONObject("Place");
                                String Name = placeObj.getString("Name");
                                String StreetAddress = placeObj.getString("StreetAddress");
                                String City = placeObj.getString("City");
                                String State = placeObj.getString("State");
                                String Country = placeObj.getString("Country");
                                String Postcode = placeObj.getString("Postcode");
                                String Lng = placeObj.getString("Lng");
                                String Lat = placeObj.getString("Lat");
                                String ThirdPartyPlaceId = placeObj.getString("ThirdPartyPlaceId");
                                String Id = placeObj.getString("Id");
                                postPlace = new PlaceModel(Id, ThirdPartyPlaceId, Name, StreetAddress, City, State, Postcode, Country, Lat, Lng);
                            }

                            // convert the start time fetched from the server to a local date
                            Long startDateEpoch = Long.parseLong(StartDateTime);
                            Calendar startDateTime = Calendar.getInstance(Locale.getDefault());
                            startDateTime.setTimeInMillis(startDateEpoch);
                            // must transform from UTC to local
                            Long localStartDateEpoch = startDateTime.getTimeInMillis() - TimeZone.getDefault().getOffset(startDateTime.getTimeInMillis());
                            Date localDate = new Date(localStartDateEpoch);

                            // Marks the model as coming from the Suggested part of the response.
                            Boolean isSuggested = true;

                            PostModel post = new PostModel(title, StartDateTime, joinedCount, ownerPersonId, ownerImageRelativeUrl, ownerFirstName, ownerLastName, description,
                                    "", categoryIds, postId, postPlace, false, null, localDate, isSuggested);

                            // The suggested list backs the trending section.
                            trendingPostList.add(post);

                            pos++;
                        }

                        // Populating trendingPostList
                        // Sort list in place
                        if (isCancelled()) {
                            status = false;
                            return status;
                        }

                        // Same earliest-first ordering as the friends list.
                        Collections.sort(trendingPostList, new Comparator<PostModel>() {
                            public int compare(PostModel post1, PostModel post2) {
                                return post1.getLocalDate().compareTo(post2.getLocalDate());
                            }
                        });

                        // if there is something loaded, update main data structure with new results
                        if (!friendsPostList.isEmpty()) {
                            // The friends section is added before the trending one, and an empty
                            // list adds no section at all. The adapter is only filled here; it is
                            // attached to the list on the main thread in onPostExecute.
                            adapter.addSection(mContext.getResources().getString(R.string.friends_section_title), new PostAdapter(friendsPostList));
                        }
                        if (!trendingPostList.isEmpty()) {
                            adapter.addSection(mContext.getResources().getString(R.string.trending_section_title), new PostAdapter(trendingPostList));
                        }

                        // True only after both lists are parsed and sectioned. A failure while
                        // parsing Suggested returns false even though the invited posts were
                        // already added.
                        status = true;

                    } catch (Exception e) {
                        // exception occurred
                        // due to some problem with making use of the JSON object
                        // most likely cause:
                        //                  the JSON string may be missing an element

                        e.printStackTrace();

                    }
                }

            } catch (SolvizaException se) {
                // The connection-failure path. Returning from the catch still runs finally.
                mException = se;
                status = false;
                return status;
            } catch (Exception e) {
                // Covers other failures outside the JSON block, such as building the URI or
                // reading the body.
                status = false;
                mException = e;
            } finally {
                // The body was already read by EntityUtils.toString on success; consuming it also
                // covers the other paths and lets the shared client reuse the connection.
                if (respEntity != null) {
                    try {
                        respEntity.consumeContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            return status;
        }

        // executes on the main thread
        // success will indicate whether or not the data was successfully fetched
        // JSON fetched from worker thread
        @Override
        protected void onPostExecute(Boolean success) {

            // Not called for a cancelled task, which gets onCancelled instead, so a cancelled
            // fetch never replaces the adapter.
            if (success) {

                // At least one post: the user assistance footer is removed and the sectioned
                // adapter takes over the list.
                if (friendsPostList.size() > 0 || trendingPostList.size() > 0) {
                    getListView().removeFooterView(mListFooterRow);
                    GoingActivity.this.setListAdapter(adapter);
                } else {
                    // create 0 post object datamember
                    ArrayList<PostModel> posts = new ArrayList<PostModel>();
                    // create new empty adapter
                    ArrayAdapter<PostModel> noPostsAdapter = new PostAdapter(posts);
                    // set and adapter to 0 results
                    GoingActivity.this.setListAdapter(noPostsAdapter);
                }

            } else {
                // there was an exception
                if (mException != null) {
                    // reset the sectioned adapter
                    clearSectionedAdapter();
                    // Default text for errors other than exhausted retries, which set message.
                    String errMesg = "Connection problem. Please try again.";

                    if (message != null) {
                        errMesg = message;
                    }

                    // show the exception
                    int toastDuration = Toast.LENGTH_SHORT;
                    // Uses the application context, so the toast can still be shown when the
                    // activity is no longer in front.
                    Toast toast = Toast.makeText(mContext, errMesg, toastDuration);
                    toast.show();

                }
            }

            // hide the spinner until the next async task starts
            activity_details_progress_spinner.setVisibility(View.GONE);
        }

        /**
         * Runs on the main thread in place of onPostExecute after cancel. It only releases the
         * response body; the spinner is hidden by onPause, or shown again by the next task's
         * onPreExecute.
         */
        @Override
        public void onCancelled() {
            if (respEntity != null) {
                try {
                    respEntity.consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    // The looks-up for each view are cached in the viewwrapper
    // so each time the getView() of the adapter needs to be loked-up
    // it can look-up using the wrapper cache.
    private class ViewWrapper {

        /**
         * Each getter looks up its child view on the first call and caches it, so later binds of
         * the row skip findViewById.
         */
        TextView postTitle = null;
        TextView postWhen = null;
        TextView postWhere = null;
        TextView postWith = null;

        ImageView postImage = null;
        /**
         * The inflated row that getView returns.
         */
        View base;

        ViewWrapper(View base) {
            this.base = base;
        }

        TextView getWith() {
            if (postWith == null) {
                postWith = (TextView) base.findViewById(R.id.plans_with);
            }
            return (postWith);
        }

        ImageView getOwnerImage() {
            if (postImage == null) {
                postImage = (ImageView) base.findViewById(R.id.plans_image);
            }
            return (postImage);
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

    // |===============================================================================================================================================|
    // |=============================                        MENUS                     ============================|
    // |===============================================================================================================================================|

    private PostModel getModel(int position) {
        // Turns a list position into its PostModel through the sectioned adapter, which holds the
        // section headers and the per-section PostAdapters.
        return ((PostModel) ((SectionedAdapter) getListAdapter()).getItem(position));

    }

    /**
     * Opens the detail screen for the clicked plan.
     */
    public void onListItemClick(ListView list, View view, int position, long id) {
        // get the corresponding postmodel object from data
        PostModel postModel = getModel(position);

        // pass the postId to the Post Details Activity
        Intent intent = new Intent(this, PostDetailTabActivity.class);
        // Both the id and the whole post as JSON are passed, so the detail screen has the plan's
        // data as soon as it opens.
        intent.putExtra("PostId", postModel.getId());
        intent.putExtra("Post", postModel.toJSONString());

        // start new activity
        startActivity(intent);
    }


    // Creation of an action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // get the inflater object from the hosting activity
        MenuInflater inflater = new MenuInflater(getApplication());

        // make the current activity inflate the menu
        // based on menu resource (home_menu.xml)
        inflater.inflate(R.menu.home_menu, menu);

        // The home menu resource is inflated before the base class handles the menu, and the base
        // class result decides whether the menu is shown.
        return (super.onCreateOptionsMenu(menu));
    }

    // Executes the event handler code
    // when a menu item specified in the menu resource
    // is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True means the item was handled here; other items are passed to the base class.
        boolean result = true;

        // check conditions
        switch (item.getItemId()) {
            // Refresh cancels a fetch that is still running and then always starts a new one. Only
            // the new task reaches onPostExecute, so only it can swap the adapter.
            case R.id.refreshListView:
                // restart the post builder, cancelling one that is still running
                if (mPostBuilder != null) {
                    if (mPostBuilder.getStatus() == AsyncTask.Status.RUNNING) {
                        mPostBuilder.cancel(true);
                        mPostBuilder = null;
                    }
                }
                mPostBuilder = new PostBuilder();
                mPostBuilder.execute();
                break;

            // All other menu items are handled by the base class.
            default:
                // default condition
                result = super.onOptionsItemSelected(item);
                break;
        }

        return (result);
    }

}
