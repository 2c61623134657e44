/*
 * Shows a user's profile, with name, location, organization, picture, and their posts grouped into
 * day sections with the newest day first. Each resume or refresh starts a PersonBuilder task. It
 * fetches the profile JSON, builds PostModel objects and a new SectionedPlanAdapter off the main
 * thread, then fills the views in onPostExecute. When the intent carries no extras, the signed-in
 * user is shown and may tap the picture to pick a gallery image. That image is rotated,
 * center-cropped and posted by UploadImageTask, and a successful upload starts another fetch.
 */
package com.solviza.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.PersonModel;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.SectionedPlanAdapter;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.SolvizaApplication.Helper;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends SolvizaListActivity {
    /**
     * Overlay view that hints the picture can be changed; it is shown only for the user's own
     * profile and hidden for good once tapped.
     */
    private View helper;
    /**
     * True when another activity hosts this one, in which case the progress spinner lives in the
     * parent's title bar instead of this window's.
     */
    private Boolean isInTab;
    private ListView listView;
    /**
     * Written by PersonBuilder on its background thread and read in its onPostExecute, so it is
     * only valid after a successful fetch.
     */
    private PersonModel person = null;
    /**
     * Overwritten by PostAdapter.getView with the row it is currently binding; onListItemClick
     * uses its own local model instead.
     */
    private PostModel postModel;
    private String personId = null;
    /**
     * Replaced by an empty adapter at the start of every fetch; that fetch keeps its own reference,
     * fills it with one section per day and then sets it as the list adapter.
     */
    private SectionedPlanAdapter sectionAdapter;
    private NetworkImageView profilePicture;
    private Context mContext;
    private ImageLoader mImageLoader;
    private ProgressBar activity_details_progress_spinner;
    private SolvizaApplication solvizaApplication;
    /**
     * Request code passed to startActivityForResult for the image picker and matched in
     * onActivityResult.
     */
    private static final int SUB_ACTIVITY_IMAGE = 0;
    ArrayAdapter<PostModel> adapter = null; 
    /**
     * Shown in place of the list when the fetched profile has no posts.
     */
    private ImageView doneSplash;
    
    @Override
    protected void onResume() {
        super.onResume();
        initDataFetch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activity_details_progress_spinner.setVisibility(View.GONE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        solvizaApplication = getSolvizaApplication();
        mContext = this;
        // getParent() is non-null only when this activity is embedded in a host activity such as a
        // tab container.
        isInTab = (getParent() != null) ? true : false;
        if (isInTab) {
            setContentView(R.layout.profile_activity);
            activity_details_progress_spinner = (ProgressBar) getParent().findViewById(R.id.title_action_progress_spinner);
        } else {
            // The custom title feature must be requested before setContentView, which is why the
            // content is set inside each branch rather than once.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.profile_activity);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_profile);
            activity_details_progress_spinner = (ProgressBar) findViewById(R.id.activity_details_progress_spinner);
        }
        doneSplash = (ImageView) findViewById(R.id.done_splash);
        listView = (ListView) findViewById(android.R.id.list);
        profilePicture = (NetworkImageView) findViewById(R.id.ImageViewProfilePicture);
        helper = findViewById(R.id.image_helper);
        // Tapping the hint tells the application to turn off the Image helper, which initDataFetch
        // checks before showing this overlay again.
        helper.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                solvizaApplication.setShowHelper(Helper.Image, false);
                helper.setVisibility(View.GONE);
                
            }
            
        });
        
        Bundle extras = getIntent().getExtras();
        // No extras means the profile is the signed-in user's own, so only then can the picture be
        // tapped to choose a new one.
        if (extras == null) {
            profilePicture.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SUB_ACTIVITY_IMAGE);
                }
                
            });
        } 
        
        // Volley image loader used by the NetworkImageView to fetch the profile picture URL set
        // after a fetch.
        mImageLoader = ImageQueue.getInstance(getApplicationContext()).getImageLoader();
    }
    

    /**
     * Button handler bound from the layout; it opens PlanActivity.
     */
    public void onFooterClick(View v) {
        Intent intent = new Intent(this, PlanActivity.class);
        startActivity(intent);
    }
    
    /**
     * Resolves whose profile to load on every call rather than once, then starts a fresh
     * PersonBuilder. The user id comes from the application for the own profile, or from the
     * "PersonId" extra when viewing someone else.
     */
    private void initDataFetch() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            personId = solvizaApplication.getLoggedInUserId();
            if (solvizaApplication.showHelper(Helper.Image)) {
                helper.setVisibility(View.VISIBLE);
            }
        } else {
            personId = extras.getString("PersonId");
        }
        // A new task is created each time because an AsyncTask instance can only be executed once.
        new PersonBuilder().execute(personId);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(getApplication()).inflate(R.menu.profile_menu, menu);
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The refresh menu item reloads the whole profile; every other item goes to the
        // superclass.
        if (item.getItemId() == R.id.refreshListView) {
            initDataFetch();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Builds a new empty sectioned adapter so sections from an earlier fetch do not pile up, and
     * supplies the day header rows it renders between sections.
     */
    private void clearSectionedAdapter() {
        sectionAdapter = new SectionedPlanAdapter() {
            @Override
            protected View getHeaderView(String dayOfPlan, String dateOfPlan, int index, View convertView, ViewGroup parent) {
                // Header rows are recycled; a row is only inflated when the list has none to
                // reuse.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.header_plan_list_row, null);
                }
                TextView dayTextView = (TextView) convertView.findViewById(R.id.plan_header_row_day);
                dayTextView.setText(dayOfPlan);
                TextView dateTextView = (TextView) convertView.findViewById(R.id.plan_header_row_date);
                dateTextView.setText(dateOfPlan);
                return convertView;
            }
        };
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 

        switch(requestCode) { 
            case (SUB_ACTIVITY_IMAGE) : { 
                if (resultCode == Activity.RESULT_OK) { 
                    Uri selectedImageUri = data.getData();
                    Bitmap userImage = null;
                    // MediaStore URIs can be resolved to a file path, so EXIF orientation and the
                    // scaled-down decodeFile can be used.
                    if ("media".equals(selectedImageUri.getHost())) {
                        String selectedImagePath = getPath(selectedImageUri);
                        try {
                            // If getRotatedImage fails it returns null, cropLargestSq then throws
                            // on it, and this catch shows the error toast instead of uploading.
                            userImage = cropLargestSq(getRotatedImage(selectedImagePath));
                            new UploadImageTask().execute(userImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CharSequence text = "Error selecting photo, please try another.";
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, text, duration);
                            toast.show();
                        }
                    } else if ("com.google.android.gallery3d.provider".equals(selectedImageUri.getHost())) {
                        try {
                            // A photo decoded at full size can run out of memory; the catch turns that too
                            // into the error toast.
                            userImage = cropLargestSq(getRotatedImage(selectedImageUri));
                            new UploadImageTask().execute(userImage);
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                            CharSequence text = "Error selecting photo, please try another.";
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(mContext, text, duration);
                            toast.show();
                        }
                    } else {
                        CharSequence text = "Error selecting photo, please try another.";
                        int duration = Toast.LENGTH_SHORT;
                        Toast toast = Toast.makeText(mContext, text, duration);
                        toast.show();
                    }
                } 
                break; 
            } 
        } 
    } 
    /**
     * Casts the item at a list position of the sectioned adapter back to the post it holds.
     */
    private PostModel getModel(int position) {
        return ((PostModel) ((SectionedPlanAdapter) getListAdapter()).getItem(position));
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        final PostModel postModel = getModel(position);
        
        // Launch an activity to view more details about the selected post
        HashMap<String, String> seg = new HashMap<String, String>();
        seg.put(mContext.getString(R.string.seg_notification), "no");
        seg.put(mContext.getString(R.string.seg_post_source), "List Select Profile");
        logEventWithTitle(mContext.getString(R.string.key_post_select), seg, postModel.getTitle());
        Intent intent = new Intent(ProfileActivity.this, PostDetailTabActivity.class);
        intent.putExtra("PostId", postModel.getId());
        intent.putExtra("Post", new Gson().toJson(postModel));
        intent.putExtra("FromProfile", true);
        startActivity(intent);
    }
    
    /**
     * Decodes a file downscaled by decodeFile and rotates it according to its EXIF orientation
     * tag. Each pair of tag values maps to one rotation and no flip is applied: 3 or 4 gives 180,
     * 5 or 6 gives 90, 7 or 8 gives 270, and anything else keeps the image as decoded. Returns
     * null if decoding or EXIF reading throws.
     */
    private Bitmap getRotatedImage(String path) {
        Bitmap image = null;
        try {
            Bitmap img = decodeFile(new File(path));
            ExifInterface exif = new ExifInterface(path);
            // now try get the orientation
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if ("7".equals(orientation) || "8".equals(orientation)) {
                Matrix mat = new Matrix();
                mat.setRotate(270);
                image = Bitmap.createBitmap(img, 0, 0, img.getWidth(), 
                        img.getHeight(), mat, false);
            } else if ("3".equals(orientation) || "4".equals(orientation)) {
                Matrix mat = new Matrix();
                mat.setRotate(180);
                image = Bitmap.createBitmap(img, 0, 0, img.getWidth(), 
                        img.getHeight(), mat, false);
            } else if ("5".equals(orientation) || "6".equals(orientation)) {
                Matrix mat = new Matrix();
                mat.setRotate(90);
                image = Bitmap.createBitmap(img, 0, 0, img.getWidth(), 
                        img.getHeight(), mat, false);
            } else {
                image = img;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return image;
    }
    
    /**
     * Decodes the full image from a content stream and rotates it by the degrees stored in the
     * MediaStore orientation column; for example a value of 90 produces a bitmap turned a quarter
     * clockwise with width and height swapped. Returns null when any step throws.
     */
    private Bitmap getRotatedImage(Uri uri) {
        Bitmap image = null;
        try {
            Bitmap img = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            // Need the MediaStore.Images.Media.ORIENTATION column
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = managedQuery(uri, orientationColumn, null, null, null);
            String orientation = null;
            cur.moveToFirst();
            if(cur != null) {
                // Get the value of the MediaStore.Images.Media.ORIENTATION column
                int orientationColumnIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                if(orientationColumnIndex != -1) {
                    orientation = cur.getString(orientationColumnIndex);
                }
            }
            Matrix mat = new Matrix();
            // Rotate according to the orientation
            mat.setRotate(Integer.parseInt(orientation));
            image = Bitmap.createBitmap(img, 0, 0, img.getWidth(), 
                    img.getHeight(), mat, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
    
    /**
     * Crops the largest centered square. For a 300x225 image, xPos is (300-225)/2 = 37 and a
     * 225x225 square is taken from x=37; a 225x300 portrait instead starts at y=37. Equal sides
     * take the else branch with an offset of 0.
     */
    private Bitmap cropLargestSq(Bitmap orgImage) {
        int orgWidth = orgImage.getWidth();
        int orgHeight = orgImage.getHeight();
        Bitmap newimage;
        
        // crop the center
        if (orgWidth > orgHeight) {
            int xPos = (orgWidth - orgHeight) / 2;
            newimage = Bitmap.createBitmap(orgImage, xPos, 0, orgHeight, orgHeight);
        } else {
            int yPos = (orgHeight-orgWidth) / 2;
            newimage = Bitmap.createBitmap(orgImage, 0, yPos, orgWidth, orgWidth);
        }
        
        return newimage;
    }

    
    /**
     * Looks up the file path in the MediaStore DATA column of the first row; for any host other
     * than "media", or if the query returns no cursor, it returns null.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri.getHost().equals("media")) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if(cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        }
        
        return path;
    }
    
    
    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File file){
        Bitmap bitmap = null;
        try {
            //Decode image size
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, boundsOptions);
            fis.close();

            int width_tmp = boundsOptions.outWidth;
            int height_tmp = boundsOptions.outHeight;
            int scale = 1;
            int IMAGE_MAX_SIZE = 150;
            // Halve the sample size while both sides stay at least IMAGE_MAX_SIZE
            while (width_tmp / 2 >= IMAGE_MAX_SIZE && height_tmp / 2 >= IMAGE_MAX_SIZE) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
            scaleOptions.inSampleSize = scale;
            // The first stream was consumed by the bounds pass, so the file is opened again for
            // the real decode.
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, scaleOptions);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return bitmap;
    }
    
    
    /**
     * Loads one user's profile. onPreExecute shows the spinner and resets the adapter,
     * doInBackground fetches and parses the JSON and builds the day sections, and onPostExecute
     * fills the header views and list. It reports success only for HTTP 200 with a body that
     * parsed fully.
     */
    private class PersonBuilder extends AsyncTask<String, Void, Boolean> {
        private HttpEntity respEntity;
        private Exception mException;
        private Integer mStatusCode;
        /**
         * Set only when every connection attempt failed; onPostExecute falls back to a generic
         * message when it stays null, as it does for a non-200 status or a parse error.
         */
        private String message;
        private String personImageURL;
        /**
         * Created with the task, so each fetch starts with an empty list.
         */
        private ArrayList<PostModel> posts = new ArrayList<PostModel>();
        /**
         * This task's own adapter, shadowing the activity's field: a fetch started while this one
         * runs replaces that field, and this task neither fills nor shows the newer adapter.
         */
        private SectionedPlanAdapter sectionAdapter;

        @Override
        protected void onPreExecute() {
            mException = null;
            mStatusCode = 0;
            activity_details_progress_spinner.setVisibility(View.VISIBLE);
            clearSectionedAdapter();
            sectionAdapter = ProfileActivity.this.sectionAdapter;
        }
 
        @Override
        protected Boolean doInBackground(String... userId) {
            Boolean success = false;
            try {
                                
                HttpClient httpClient = solvizaApplication.getHttpClient();
                HttpGet request = new HttpGet();
                
                String userAuthToken = solvizaApplication.getUserAuthToken();

                // Builds base_path + "/users/{id}/profile" with the auth token as a query
                // parameter, using the scheme and host from string resources.
                Uri uri = new Uri.Builder()
                    .scheme(getString(R.string.base_scheme))
                    .authority(getString(R.string.host))
                    .path(getString(R.string.base_path) + "/users/" + userId[0] + "/profile")
                    .appendQueryParameter("authToken", userAuthToken)
                    .build();
                request.setURI(new java.net.URI(uri.toString()));

                HttpResponse response = null;
                int responseCount = 0;
                // Tries the request up to three times, discarding each exception; only if all
                // three attempts fail is the connection message set and the task failed.
                while (response == null && responseCount < 3) { 
                    try {
                        response = httpClient.execute(request);
                    } catch (Exception e) { }
                    responseCount++;
                }
                if (response == null) {
                    message = "There was a problem with your connection. Please try again.";
                    throw new SolvizaException(message);
                }

                response.getStatusLine();
                mStatusCode = response.getStatusLine().getStatusCode();
                respEntity = response.getEntity();
                
                if (mStatusCode == 200)
                {
                    String responseBody = EntityUtils.toString(respEntity);
                    JSONObject jObject = new JSONObject(responseBody);
                    // Profile fields are under "Data"; UniversityName and PhoneNumber may be JSON
                    // null and then become empty strings, while any other missing field throws and
                    // fails the whole fetch.
                    JSONObject profileObject = jObject.getJSONObject("Data");
                    String userName = profileObject.getString("UserName");
                    String firstName = profileObject.getString("FirstName");
                    String lastName = profileObject.getString("LastName");
                    String city = profileObject.getString("City");
                    String state = profileObject.getString("State");
                    String universityName = "";
                    if (!profileObject.isNull("UniversityName"))
                        universityName = profileObject.getString("UniversityName");
                    String phoneNumber = "";
                    if (!profileObject.isNull("PhoneNumber"))
                        phoneNumber = profileObject.getString("PhoneNumber");
                    personImageURL = profileObject.getString("ImageUri");
                    
                    person = new PersonModel(userName, firstName, lastName, city, state, universityName, phoneNumber);
                    
                    // Posts are nested as Data.Posts.Items; each item becomes a PostModel, with a
                    // PlaceModel only when its "Place" is not null.
                    JSONObject postsObject = profileObject.getJSONObject("Posts");
                    JSONArray postJSONArray = postsObject.getJSONArray("Items");
                    
                    for (int i = 0; i < postJSONArray.length(); i++)
                    {
                        String ownerPersonId = postJSONArray.getJSONObject(i).getString("OwnerPersonId");
                        String ownerImageUrl = postJSONArray.getJSONObject(i).getString("OwnerImageRelativeUrl");
                        String title = postJSONArray.getJSONObject(i).getString("Title");
                        String description = postJSONArray.getJSONObject(i).getString("Description");
                        String descriptionHtml = postJSONArray.getJSONObject(i).getString("DescriptionHtml");
                        String id = postJSONArray.getJSONObject(i).getString("Id");
                        String keywordIds = postJSONArray.getJSONObject(i).getString("KeywordIds");
                        String ownerFirstName = postJSONArray.getJSONObject(i).getString("OwnerFirstName");
                        String ownerLastName = postJSONArray.getJSONObject(i).getString("OwnerLastName");
                        String joinedCount = postJSONArray.getJSONObject(i).getString("JoinedCount");
                        String startDateTime = postJSONArray.getJSONObject(i).getString("StartDateTime");
                        PlaceModel place = null;
                        if (!postJSONArray.getJSONObject(i).isNull("Place")) {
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
                            place = new PlaceModel(PlaceId, ThirdPartyPlaceId, Name, StreetAddress, City, State, Postcode,
                                    Country, Lat, Lng);
                        }
                            
                        // Get local time
                        Long postTime = Long.parseLong(startDateTime);
                        // StartDateTime is epoch milliseconds. Subtracting the device zone's
                        // offset makes the Date read, in local time, the same clock values the
                        // timestamp has in UTC. For example, 08:00 UTC on a UTC+2 device becomes a
                        // Date shown as 08:00 rather than 10:00, and day grouping uses these
                        // shifted dates.
                        Calendar currentPostCal = Calendar.getInstance(Locale.getDefault());
                        currentPostCal.setTimeInMillis(postTime);
                        Long currentPostLocalTime = currentPostCal.getTimeInMillis() - TimeZone.getDefault().getOffset(currentPostCal.getTimeInMillis());
                        Date currentPostDate = new Date(currentPostLocalTime);
                        
                        PostModel post = new PostModel(title, startDateTime, joinedCount, ownerPersonId, ownerImageUrl,
                                ownerFirstName, ownerLastName, description, descriptionHtml, keywordIds, id, place, false, null, currentPostDate, false);
                        posts.add(post);
                    }
                    
                    // Sort the posts ascending by post date
                    Collections.sort(posts, new Comparator<PostModel>(){
                        public int compare(PostModel p1, PostModel p2){
                          return p1.getLocalDate().compareTo(p2.getLocalDate());
                        }
                    });
                    
                    // Since they were sorted ascending reverse them so they are descending (most recent first)
                    Collections.reverse(posts);
                    
                    // Build the sections
                    Date datePosted = null;
                    Date currentDateObject = null;
                    ArrayList<PostModel> currentPostList = null;
                    Long postTimeInMills = null;
                    
                    // Groups consecutive posts by calendar day. Both dates have their time zeroed,
                    // and because the list runs newest to oldest, a post from an earlier day
                    // closes the current section. For posts A (Mar 5 10:00), B (Mar 5 08:00) and C
                    // (Mar 4 20:00), A starts a list, B joins it, C flushes [A, B] as one section
                    // and starts [C], and being last, [C] is added as the final section.
                    for (PostModel post : posts) {
                        if (datePosted != null) {
                            currentDateObject = post.getLocalDate();
                            currentDateObject.setSeconds(0);
                            currentDateObject.setMinutes(0);
                            currentDateObject.setHours(0);
                            
                            datePosted.setSeconds(0);
                            datePosted.setMinutes(0);
                            datePosted.setHours(0);
                            
                            if (currentDateObject.before(datePosted)) {
                                if (currentPostList != null) {
                                    // The header of a closed section is formatted from
                                    // postTimeInMills, which still holds the start time of the
                                    // last post added to that section.
                                    String planDay = new DateHelper().formatPlanRowHeaderDay(postTimeInMills);
                                    String planDate = new DateHelper().formatPlanRowHeaderDate(postTimeInMills);
                                    sectionAdapter.addSection(planDay, planDate,
                                            new PostAdapter(currentPostList));
                                }
                                currentPostList = new ArrayList<PostModel>();
                            }

                        } else {
                            currentPostList = new ArrayList<PostModel>();
                        }
                        
                        currentPostList.add(post);
                        datePosted = post.getLocalDate();
                        
                        postTimeInMills = Long.parseLong(post.getStartDateTime());
                        
                        // The last post closes its open section here, because no later post exists
                        // to trigger the flush above; this compares its index with the list size.
                        if (posts.size() == (posts.indexOf(post)+1)) {
                            postTimeInMills = Long.parseLong(post.getStartDateTime());
                            String planDay = new DateHelper().formatPlanRowHeaderDay(postTimeInMills);
                            String planDate = new DateHelper().formatPlanRowHeaderDate(postTimeInMills);
                            sectionAdapter.addSection(planDay, planDate,
                                    new PostAdapter(currentPostList));
                        }
                    }
                    success = true;
                }   
            } catch (SolvizaException e) {
                success = false;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                // The response content is released whether parsing succeeded or failed, so the
                // shared HTTP client can reuse its connection.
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
 
            // On success, fills the name, location and organization from the parsed person. It
            // shows the list or the empty splash depending on whether any posts came back, and
            // loads the picture with a blank-user image as both placeholder and error image.
            if (result) {
                try {
                    TextView textView = (TextView) findViewById(R.id.TextViewProfileFullName);
                    textView.setText(person.getFirstName() + " " + person.getLastName());
                    textView = (TextView) findViewById(R.id.TextViewProfileLocation);
                    textView.setText(person.getCity() + ", " + person.getState());
                    textView = (TextView) findViewById(R.id.TextViewProfileOrganization);
                    textView.setText(person.getUniversityName());
                    
                    if (posts.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        doneSplash.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        doneSplash.setVisibility(View.VISIBLE);
                    }
                    setListAdapter(sectionAdapter);
                    
                    profilePicture.setDefaultImageResId(R.drawable.blankuser);
                    profilePicture.setErrorImageResId(R.drawable.blankuser);
                    profilePicture.setImageUrl(personImageURL, mImageLoader);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
            } else {
                // On failure the list is made visible again and the toast uses the connection
                // message if one was set, otherwise the generic text.
                listView.setVisibility(View.VISIBLE);
                String strMess = (message == null) ? "Connection problem. Please try again." : message;
                int duration = Toast.LENGTH_SHORT;
 
                Toast toast = Toast.makeText(mContext, strMess, duration);
                toast.show();
            } 
            // Hidden on both success and failure so the spinner never outlives the task.
            activity_details_progress_spinner.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Renders one day's posts inside a section, using ViewWrapper to avoid repeated view lookups
     * on recycled rows.
     */
    private class PostAdapter extends ArrayAdapter<PostModel> {
        PostAdapter(ArrayList<PostModel> masterList){
            super(ProfileActivity.this, R.layout.profile_plans_list_row, masterList);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            postModel = getItem(position);
            View row = convertView;
            ViewWrapper wrapper = null;
            if (row == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.profile_plans_list_row, parent, false);
                wrapper = new ViewWrapper(row);
                row.setTag(wrapper);
            }
            else
                wrapper = (ViewWrapper) row.getTag();
             
            String postTitle = postModel.getTitle();

            // Long titles are cut to 35 characters plus "...", so a 40-character title shows as 38
            // characters and anything up to 38 is left whole.
            if (postTitle.length() > 38) {
                postTitle = postTitle.substring(0, 35) + "...";
            }
            wrapper.getPostTitle().setText(postTitle);
   
            // The time line appends " @ " and the place name when there is a place; the combined
            // text is cut to 42 characters plus "..." once it exceeds 45.
            String location_name = (postModel.getPlace() == null) ? "" : " @ " + postModel.getPlace().getName();
            Long time = Long.parseLong(postModel.getStartDateTime());
            String postTime = new DateHelper().formatPostRowTime(time) + location_name;
            if (postTime.length() > 45) {
                postTime = postTime.substring(0, 42) + "...";
            }
            
            wrapper.getPostTime().setText(postTime);
            
            // The owner line reads "with " plus the first name, truncated with the same
            // 38-character rule as the title.
            String postOwnerFirstName = "with " + postModel.getOwnerFirstName();
            if (postOwnerFirstName.length() > 38) {
                postOwnerFirstName = postOwnerFirstName.substring(0, 35) + "...";
            }
            wrapper.getOwnerFirstName().setText(postOwnerFirstName);
             
            return(row);
        }
    }

    /**
     * Holds a row's view and caches each TextView the first time its getter runs, so findViewById
     * is called at most once per field per row. It is attached to the row through setTag.
     */
    private class ViewWrapper {
        View base;
        TextView postTitle = null;
        TextView postTime = null;
        TextView postWhere = null;
        TextView postOwnerFirstName = null;
         
        ViewWrapper(View base) {
             this.base = base;
        }
         
        TextView getOwnerFirstName() {
            if (postOwnerFirstName == null){
                postOwnerFirstName = (TextView) base.findViewById(R.id.profile_plans_owner_first_name);
            }
            return postOwnerFirstName;
        }
        
        TextView getPostTime() {
            if (postTime == null){
                postTime = (TextView) base.findViewById(R.id.profile_plans_time);
            }
            return postTime;
        }
         
        TextView getPostWhere() {
            if (postWhere == null){
                postWhere = (TextView) base.findViewById(R.id.profile_plans_where);
            }
            return postWhere;
        }
        
        TextView getPostTitle() {
            if (postTitle == null) {
                postTitle = (TextView) base.findViewById(R.id.profile_plans_title);
            }
            return postTitle;
        }
    }
    
    
    
    /**
     * Uploads the chosen avatar as a JPEG multipart POST to the user's UpdateProfilePicture
     * endpoint; on success it reloads the profile, otherwise it shows a toast with the error text.
     */
    private class UploadImageTask extends AsyncTask<Bitmap, Void, Boolean> {
 
        private ProgressDialog progressDialog;
        private HttpEntity respEntity;
        private Exception mException;
        private Integer mStatusCode;
        private String errorMessage;
        String currentLat = null;
        String currentLng = null;
 
        @Override
        protected void onPreExecute() {
            mStatusCode = 0;
            // Starts as an empty string, so the null fallback in onPostExecute applies only if a
            // later assignment sets it to null.
            errorMessage = "";
        }
 
        @Override
        protected Boolean doInBackground(Bitmap... avatar) {
            Boolean success = true;
            try {
                if (isCancelled()) {
                    errorMessage = "";
                    return false;
                }
                
                HttpClient httpClient = solvizaApplication.getHttpClient();
                HttpPost request = new HttpPost();
                
                String userId = solvizaApplication.getLoggedInUserId();
                
                Uri uri = new Uri.Builder()
                    .scheme(getString(R.string.base_scheme))
                    .authority(getString(R.string.host))
                    .path(getString(R.string.base_path) + "/users/" + userId + "/UpdateProfilePicture")
                    .build();

                request.setURI(new java.net.URI(uri.toString()));
    
                //Image Part
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Bitmap userImage = avatar[0];
                // A null bitmap means the picking step failed to produce an image, so nothing is
                // sent.
                if (userImage == null) {
                    errorMessage = "There was an error picking the image";
                    return false;
                }
                
                // The bitmap is compressed at quality 75 and sent as the single part "uploaded"
                // with file name userProfile.jpeg.
                userImage.compress(Bitmap.CompressFormat.JPEG, 75, bos); 
                byte[] data = bos.toByteArray();
                ByteArrayBody bab = new ByteArrayBody(data, "userProfile.jpeg");
                
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("uploaded", bab);
                request.setEntity(entity);
                
                HttpResponse response = null;
                // Any failure to execute the request, a timeout included, becomes a
                // SolvizaException carrying the connection message, which the outer catch copies
                // into errorMessage.
                try {
                    response = httpClient.execute(request);
                } catch (SocketTimeoutException e) {
                    CharSequence message = "There was a problem with your connection. Please try again.";
                    throw new SolvizaException(message.toString());
                } catch (Exception e) {
                    CharSequence message = "There was a problem with your connection. Please try again.";
                    throw new SolvizaException(message.toString());
                } finally {
                    // The request's multipart content is released whether or not the request
                    // succeeded.
                    request.getEntity().consumeContent();
                }
                
                HttpEntity reqEntity = request.getEntity();
                if (reqEntity != null) {
                    reqEntity.consumeContent();
                }
                    
                mStatusCode = response.getStatusLine().getStatusCode();
                respEntity = response.getEntity();
                
                // Both 200 and 201 count as success. For other codes the body is read as JSON and
                // its "ErrorMessage" value is shown to the user, and a body that is not JSON ends
                // in the generic catch with errorMessage left empty.
                if (mStatusCode == 201 || mStatusCode == 200) {
                    success = true;
                } else {
                    String responseBody = EntityUtils.toString(respEntity);
                    JSONObject jObject = new JSONObject(responseBody);
                    errorMessage = jObject.getString("ErrorMessage");
         
                    success = false;
                }
            } catch (SolvizaException e) {
                errorMessage = e.getMessage();
                success = false;
            } catch (Exception e) {
                mException = e;
                e.printStackTrace();
                success = false;
            } finally {
                // The response content is released on every path that received one.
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
                // Refetching after a successful upload makes the profile picture and the rest of
                // the profile show the server's new state.
                if (result) {
                    initDataFetch();
                } else {
                    Context context = getApplicationContext();
                    CharSequence message = (errorMessage == null) ? "A problem occured updating the profile image." : errorMessage;
                    int duration = Toast.LENGTH_SHORT;
     
                    Toast toast = Toast.makeText(context, message, duration);
                    toast.show();
                }
            } catch (Exception e) {
                // Any exception while handling the result is reduced to a generic toast, so the
                // activity keeps running.
                Context context = getApplicationContext();
                CharSequence message = "A problem occured.";
                int duration = Toast.LENGTH_SHORT;
 
                Toast toast = Toast.makeText(context, message, duration);
                toast.show();
            }
        }
    }
    


}
