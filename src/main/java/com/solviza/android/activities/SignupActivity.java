/*
 * Collects a new user's profile (name, email, gender, optional school, avatar) and posts it as a
 * multipart request to the server to create the account. When the launching intent lacks the
 * "noFB" extra, onCreate first fills the form from the active Facebook session's /me fields and
 * downloads a large profile picture; otherwise the form is shown at once. The avatar can be
 * replaced through the image picker, which applies orientation correction and a centred square
 * crop, and a school comes back from a sub-activity as JSON. Tapping finish runs SignupTask, which
 * checks location settings on the UI thread, validates and uploads in the background, stores the
 * returned auth token and user id, and then opens the splash screen. geoMagic is started in
 * onResume and stopped in onPause and onStop, and its best location is sent with the signup when
 * one is available.
 */
package com.solviza.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.solviza.android.Extras.UniversityModel;
import com.solviza.android.Extras.UserToCreate;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.GeoMagic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SignupActivity extends SolvizaActivity
{
    /**
     * Ids passed to showDialog and matched in onCreateDialog to build the location prompts.
     */
    private final static int DIALOG_GOTOLOC_ID = 0;
    private final static int DIALOG_WAITLOC_ID = 1;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int SUB_ACTIVITY_UNIVERSITY = 1;
    private static final int SUB_ACTIVITY_IMAGE = 2;

    private SolvizaApplication solvizaApplication;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private Spinner genderSpinner;
    private TextView textSchool;
    private TextView textStudentHelp;
    private TextView textViewSignupUnivData;
    private UniversityModel universityModel;
    private Button buttonCompleteSignup;
    private TextView imageText;

    private ImageView userImage;
    /**
     * Square avatar from either the Facebook download or the picker; the later of the two wins,
     * and it stays null if neither succeeds.
     */
    private Bitmap avatarBitmap;
    private String facebookId;
    private String first_name = null;
    private String last_name = null;
    private String email;
    private String gender;
    /**
     * True unless the launching intent carries the "noFB" extra; decides whether the form is
     * prefilled from Facebook.
     */
    private boolean hasFB;

    private Handler mHandler;
    private Context mContext;
    private ImageView schoolArrow;
    private GeoMagic geoMagic;
    /**
     * Set when the user answers No in the location-settings dialog, after which SignupTask goes
     * ahead without a location even if no provider is enabled.
     */
    private boolean cancelledLocServices = false;

    /**
     * Kept in a field so onPreExecute can cancel this same task when location is off.
     */
    private SignupTask mSignupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	solvizaApplication = getSolvizaApplication();
	mHandler = new Handler();
	mContext = this;

	geoMagic = new GeoMagic(mContext, "location");

	// The window feature has to be requested before setContentView adds content, and the custom
	// title layout is applied only after it.
	this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.signup_activity);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		R.layout.window_title_signup);

	hasFB = !(getIntent().hasExtra("noFB"));
	
	// Without Facebook, the loading view is swapped for the form straight away because nothing
	// needs to be fetched.
	if(!hasFB)
	{
	    final LinearLayout loading = (LinearLayout) findViewById(R.id.loadingView);
	    loading.setVisibility(View.GONE);
	    final LinearLayout main = (LinearLayout) findViewById(R.id.mainView);
	    main.setVisibility(View.VISIBLE);
	}
	else
	{
	    Session currentSession = Session.getActiveSession();
	    if (currentSession.isOpened())
	    {
		    Bundle params = new Bundle();
		    // The Graph fields requested here are the only ones the callback reads: id, names,
		    // email and gender.
		    params.putString("fields", "id,first_name, last_name,email,gender,picture");
		    params.putString("access_token",
	                    currentSession.getAccessToken());
	            
		    Request request = new Request(currentSession, "/me", params, HttpMethod.GET, new Request.Callback() {
			    @Override
			    public void onCompleted(Response response) 
			    {
				try
				{
				    // Any Graph error becomes an exception, so it ends in the catch below, which
				    // shows the profile toast and closes the activity.
				    if (response.getError() != null)
					throw new SolvizaException(response.getError().getErrorMessage());
				    GraphObject user = response.getGraphObject(); 
				    JSONObject json = user.getInnerJSONObject();
				    // Names are reset to null first, so a missing field leaves the matching
				    // EditText empty rather than keeping an older value.
				    first_name = null;
					if (json.has("first_name"))
					    first_name = json.getString("first_name");
					last_name = null;
					if (json.has("last_name"))
					    last_name = json.getString("last_name");
	
					if (json.has("gender"))
					    gender = json.getString("gender");
					
				    // Email and id are required; if either is absent the whole prefill fails and
				    // the activity finishes.
				    if (json.has("email"))
					email = user.getInnerJSONObject().getString("email");
				    else
				    {
					throw new SolvizaException("Unable to read email");
				    }
				    if (json.has("id"))
					facebookId = user.getInnerJSONObject().getString("id");
				    else
				    {
					throw new SolvizaException("Unable to read id");
				    }
				    
				    String fbToken = Session.getActiveSession().getAccessToken();
				    HttpClient httpClient = getSolvizaApplication()
					    .getHttpClient();
				    HttpGet request = new HttpGet();
				    // The picture URL uses the scheme and path resources with the Graph host, asks
				    // for the large size and passes the session token as a query parameter.
				    Uri uri = new Uri.Builder()
					    .scheme(
						    getString(R.string.base_scheme))
					    .authority(
						    "graph.facebook.com")
					    .path(getString(R.string.base_path)	+ "/" + facebookId + "/picture")
					    .appendQueryParameter("type", "large")
					    .appendQueryParameter(
						    "access_token", fbToken)
					    .build();
				    request.setURI(new URI(uri.toString()));
	
				    HttpResponse fbResponse = null;
				    // attempts runs from 0 through 5, so up to six requests are made; every
				    // exception is swallowed, and only after the sixth failure is the connection
				    // message thrown.
				    Integer attempts = 0;
				    while (fbResponse == null && attempts <= 5) {
					try {
					    fbResponse = httpClient
						    .execute(request);
					} catch (SocketTimeoutException e) {
					    fbResponse = null;
					} catch (Exception e) {
					    fbResponse = null;
					}
					attempts++;
				    }
				    if (fbResponse == null) {
					String message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				    }
				    
				    //get the response
				    HttpEntity entity = fbResponse.getEntity();
				    // The entity is buffered so the whole body can be read as one stream; if it
				    // does not decode as an image, decodeStream returns null and cropLargestSq
				    // throws, which lands in the catch.
				    InputStream instream = new BufferedHttpEntity(entity).getContent();
				    Bitmap imgPreProc = BitmapFactory.decodeStream(instream);
				    avatarBitmap = cropLargestSq(imgPreProc);
				    if (entity != null)
				    {
					entity.consumeContent();
					instream.close();
				    }
				    
				    // View changes are posted to the UI thread: the fields get the Facebook
				    // values, the loading view gives way to the form, and the image prompt text is
				    // hidden because a picture now exists.
				    runOnUiThread(new Runnable() 
				    {
					public void run() 
					{
					    firstNameField.setText(first_name);
					    lastNameField.setText(last_name);
					    emailField.setText(email);
					    userImage.setImageBitmap(avatarBitmap);
					    LinearLayout loading = (LinearLayout) findViewById(R.id.loadingView);
					    loading.setVisibility(View.GONE);
					    LinearLayout main = (LinearLayout) findViewById(R.id.mainView);
					    main.setVisibility(View.VISIBLE);
					    imageText.setVisibility(View.GONE);
					}
				    });
				}
				catch(Exception e)
				{
				    e.printStackTrace();
				    runOnUiThread(new Runnable() 
				    {
					public void run() 
					{
					    Context context = getApplicationContext();
					    CharSequence text = "A problem occured retrieving your profile's details.";
					    int duration = Toast.LENGTH_SHORT;
		
					    Toast toast = Toast.makeText(context, text, duration);
					    toast.show();
					}
				    });
				    // finish runs after the toast is posted, so any failure in the prefill closes
				    // the signup screen.
				    finish();                
				}
			    }
		    });
		    Request.executeBatchAsync(request);
            }
	}

	// One listener is shared by the prompt text and the image view; it opens a chooser over a pick
	// from external images, and the result returns under SUB_ACTIVITY_IMAGE.
	View.OnClickListener imageOnClickListener = new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
		Intent intent = new Intent(Intent.ACTION_PICK,
			android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SUB_ACTIVITY_IMAGE);
	    }
	    
	};
	
	// These views are assigned after the Facebook request has been started; the request's callback
	// writes to several of them.
	imageText =  (TextView) findViewById(R.id.signup_image_text);
	imageText.setOnClickListener(imageOnClickListener);
	userImage = (ImageView) findViewById(R.id.signupPickImage);
	userImage.setOnClickListener(imageOnClickListener);
	firstNameField = (EditText) findViewById(R.id.firstName);
	lastNameField = (EditText) findViewById(R.id.lastName);
	emailField = (EditText) findViewById(R.id.email);
	textSchool = (TextView) findViewById(R.id.text_school);
	textStudentHelp = (TextView) findViewById(R.id.text_if_student);

	genderSpinner = (Spinner) findViewById(R.id.genderSpinner);

	// Items come from the gender_array resource; spinner_grey_item lays out the closed spinner and
	// the platform dropdown item lays out the open list.
	ArrayAdapter<CharSequence> adapter = SpinnerArrayAdapter.createFromResource(
		SignupActivity.this,
		R.array.gender_array,
		R.layout.spinner_grey_item);

	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	genderSpinner.setAdapter(adapter);

	textViewSignupUnivData = (TextView) findViewById(R.id.text_schools_subtext);
	
	schoolArrow = (ImageView) findViewById(R.id.more_arrow_schools);

	// Tapping the school row opens UniversityGeoActivity, whose answer arrives in onActivityResult
	// under SUB_ACTIVITY_UNIVERSITY.
	RelativeLayout uniLayout = (RelativeLayout) findViewById(R.id.schools);
	uniLayout.setOnClickListener(new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
		Intent intent = new Intent(SignupActivity.this,
			UniversityGeoActivity.class);
		startActivityForResult(intent, SUB_ACTIVITY_UNIVERSITY);
	    }
	});
	// Set up actions for buttons
	buttonCompleteSignup = (Button) findViewById(R.id.finish);
	buttonCompleteSignup.setOnClickListener(new View.OnClickListener()
	{
	    public void onClick(View v)
	    {
		// Disabled so a second tap cannot start another upload; it is enabled again in onResume,
		// when onPreExecute cancels, and when onPostExecute reports failure.
		buttonCompleteSignup.setClickable(false);
		
		// The analytics event always records the facebook segment as "no" and records the gender
		// with "optional" replaced, so "optional" becomes "not selected" and "male" stays "male".
		HashMap<String, String> seg = new HashMap<String, String>();
		seg.put(mContext.getString(R.string.seg_facebook), "no");
		
		String gender = genderSpinner.getSelectedItem().toString();
		String genderEdited = gender.replace("optional", "not selected");
		seg.put(mContext.getString(R.string.seg_gender), genderEdited);
		logEvent(mContext.getString(R.string.key_signup),seg);
		
		// A fresh task is made for each tap because an AsyncTask instance can be executed only
		// once.
		mSignupTask = new SignupTask();
		mSignupTask.execute();

	    }
	});
    }

    @Override
    public void onPause()
    {
	super.onPause();
	
	geoMagic.stop();
    }

    @Override
    public void onResume()
    {
	super.onResume();

	// Re-enables the button when returning to this screen, for example from the location settings
	// opened by the dialog.
	buttonCompleteSignup.setClickable(true);
	
	geoMagic.start();
    }

    @Override
    protected void onStop()
    {
	super.onStop();

	geoMagic.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);

	switch (requestCode)
	{
	case SUB_ACTIVITY_UNIVERSITY:
	{
	    // A cancelled pick leaves the earlier school choice and label unchanged.
	    if (resultCode == Activity.RESULT_OK)
	    {
		// A null or blank "SchoolData" marks the user as not a student and clears any earlier
		// choice.
		String schoolData = data.getExtras().getString("SchoolData");
		if (schoolData != null
			&& !SolvizaApplication.isNullOrBlank(schoolData))
		{
		    try
		    {
			// The JSON must hold schoolName and schoolCode; if either is missing, getString
			// throws, the catch only logs, and the previous choice stays.
			JSONObject jsonObject = new JSONObject(schoolData);

			String schoolName = jsonObject.getString("schoolName");
			String schoolCode = jsonObject.getString("schoolCode");
			universityModel = new UniversityModel(schoolCode,
				schoolName);
			
			// The arrow is hidden once a school has been picked, so the row shows only the chosen
			// name.
			schoolArrow.setVisibility(View.GONE);

			textViewSignupUnivData.setText(schoolName);
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
		    }
		}
		else
		{   
		    universityModel = null;
		    String notStudent = "Not a student";
		    textViewSignupUnivData.setText(notStudent);
		}
	    }
	    break;
	}
	case SUB_ACTIVITY_IMAGE:
	{
	    if (resultCode == Activity.RESULT_OK)
	    {
		// Only two providers are handled: a "media" URI is resolved to a file path and decoded
		// with sampling, and a gallery3d provider URI is read as a stream; any other host gets the
		// error toast.
		Uri selectedImageUri = data.getData();
		if("media".equals(selectedImageUri.getHost()))
		{
		    // getRotatedImage returns null on any failure, so cropLargestSq then throws and the
		    // catch turns it into the error toast.
		    String selectedImagePath = getPath(selectedImageUri);
		    try
		    {
			Bitmap image = cropLargestSq(getRotatedImage(selectedImagePath));
			userImage.setImageDrawable(new BitmapDrawable(image));
			avatarBitmap = image;
			imageText.setVisibility(View.GONE);
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
			CharSequence text = "Error selecting photo, please try another.";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(mContext, text, duration);
			toast.show();
		    }
		}
		else if ("com.google.android.gallery3d.provider".equals(selectedImageUri.getHost()))
		{
		    try
		    {
			// A photo decoded at full size can run out of memory; the catch turns that too
			// into the error toast.
			Bitmap image = cropLargestSq(getRotatedImage(selectedImageUri));
			userImage.setImageDrawable(new BitmapDrawable(image));
			avatarBitmap = image;
			imageText.setVisibility(View.GONE);
		    }
		    catch (Exception | OutOfMemoryError e)
		    {
			e.printStackTrace();
			CharSequence text = "Error selecting photo, please try another.";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(mContext, text, duration);
			toast.show();
		    }
		}
		else
		{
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
     * Decodes a downsampled copy of the file and turns it upright using the EXIF orientation. Tags
     * 7/8 rotate 270 degrees, 3/4 rotate 180 and 5/6 rotate 90. Mirroring in 2/4/5/7 is not
     * undone. A file with no orientation tag is not rotated. Returns null on any error.
     */
    private Bitmap getRotatedImage(String path)
    {
	// Stays null when anything below fails, and callers treat a null result as an error.
	Bitmap rotated = null;
	Matrix mat;
	try
	{
	    Bitmap img = decodeFile(new File(path));
	    String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
	    if (orientation == null) orientation = ""; // no orientation tag: left as it is
	    if(orientation.equals("7") || orientation.equals("8"))
	    {
		mat = new Matrix();
		mat.setRotate(270);
		// Creating the bitmap with a rotation matrix swaps width and height for 90 and 270
		// degrees, so a 250x187 sampled image tagged "6" comes back as 187x250.
		rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mat, false);
	    }
	    else if (orientation.equals("3") || orientation.equals("4"))
	    {
		mat = new Matrix();
		mat.setRotate(180);
		rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mat, false);
	    }
	    else if(orientation.equals("5") || orientation.equals("6"))
	    {
		mat = new Matrix();
		mat.setRotate(90);
		rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mat, false);
	    }
	    else
	    {
		rotated = img;
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	
	return rotated;
    }
    
    /**
     * Decodes the stream at full size, without the sampling used for files, then rotates by the
     * provider's orientation column. Returns null on any error.
     */
    private Bitmap getRotatedImage(Uri uri)
    {
	Bitmap rotated = null;
	Matrix mat;
	try
	{
	    Bitmap img = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
	    
	    String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
	    // managedQuery hands the cursor to the activity, which manages its lifecycle.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    String orientation = null;
	    cursor.moveToFirst();
	    if (cursor != null)
	    {
		int orientationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
		if (orientationColumnIndex != -1)
		{
		    orientation = cursor.getString(orientationColumnIndex);
		}
	    }
	    
	    mat = new Matrix();
	    // The column holds degrees, so "90" rotates a quarter turn and "0" gives an unrotated
	    // copy; a null orientation makes parseInt throw, which the catch turns into a null result.
	    mat.setRotate(Integer.parseInt(orientation));
	    rotated = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mat, false);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	
	return rotated;
    }

    /**
     * Cuts the centred square whose side is the shorter dimension. For 400x300, x = (400-300)/2 =
     * 50, so a 300x300 square starts at x 50; for 401x300, x is still 50 and the extra pixel is
     * dropped on the right. A null bitmap throws.
     */
    private Bitmap cropLargestSq(Bitmap img)
    {
        Bitmap bitmap;
	int orgWidth = img.getWidth();
        int orgHeight = img.getHeight();
        if(orgWidth > orgHeight)
        {
            int x = (orgWidth - orgHeight) / 2;
            bitmap = Bitmap.createBitmap(img, x, 0, orgHeight, orgHeight);
        }
        else
        {
            int y = (orgHeight - orgWidth) / 2;
            bitmap = Bitmap.createBitmap(img, 0, y, orgWidth, orgWidth);
        }
        return bitmap;
    }
    
    /**
     * Resolves a media URI to its file path through the DATA column, and returns null when the
     * query yields no cursor.
     */
    public String getPath(Uri uri)
    {
	String[] projection = { MediaStore.Images.Media.DATA };
	Cursor cursor = managedQuery(uri, projection, null, null, null);
	if (cursor != null)
	{
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	} 
	else
	    return null;
    }
    
    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two inSampleSize. The stream is reopened because the first pass has consumed it.
     * Returns null if the file cannot be read.
     */
    private Bitmap decodeFile(File file)
    {
	Bitmap bitmap = null;
	
	try
	{
	    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	    boundsOptions.inJustDecodeBounds = true;
	    FileInputStream fis = new FileInputStream(file);
	    BitmapFactory.decodeStream(fis,null, boundsOptions);
	    fis.close();
	    
	    final int REQUIRED_SIZE = 150;
	    int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
	    int scale = 1;
	    // Halves while both halves stay at least 150. For 4000x3000: 2000x1500 (scale 2), 1000x750
	    // (4), 500x375 (8), 250x187 (16); the next halves, 125 and 93, are too small, so scale is
	    // 16. An image whose shorter side is under 300 keeps scale 1.
	    while (true) {
		if (width_tmp / 2 < REQUIRED_SIZE
			|| height_tmp / 2 < REQUIRED_SIZE) {
		    break;
		}
		width_tmp /= 2;
		height_tmp /= 2;
		scale *= 2;
	    }
	    
	    BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
	    scaleOptions.inSampleSize = scale;
	    fis = new FileInputStream(file);
	    bitmap = BitmapFactory.decodeStream(fis,null, scaleOptions);
	    fis.close();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	
	return bitmap;
    }

    /**
     * Broadcasts an intent whose action is the package name plus
     * ".intent.action.SCHEDULE_SYNC_C2DM", only when SDK_INT is above 7. It is called after a
     * successful signup.
     */
    private void registerC2DM()
    {
	if (Build.VERSION.SDK_INT > 7)
	{
	    Intent registrationIntent = new Intent().setAction(mContext
		    .getPackageName() + ".intent.action.SCHEDULE_SYNC_C2DM");
	    sendBroadcast(registrationIntent);
	}
    }

    /**
     * Builds the dialog for an id given to showDialog; the activity caches each built dialog and
     * reuses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
	Dialog dialog;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	switch (id)
	{
	case DIALOG_GOTOLOC_ID:
	    // This dialog cannot be cancelled. Yes opens the location source settings without setting
	    // the flag, so the provider check runs again on the next tap; No sets cancelledLocServices
	    // so the next tap skips the check.
	    builder.setMessage("Location settings on, please.  We'd like to show you what's up in your 'hood.\n\nCool?")
		    .setCancelable(false)
		    .setPositiveButton("Yes",
			    new DialogInterface.OnClickListener()
			    {
				public void onClick(
					final DialogInterface dialog,
					final int id)
				{
				    Intent intent = new Intent(
					    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    startActivity(intent);
				}
			    })
		    .setNegativeButton("No",
			    new DialogInterface.OnClickListener()
			    {
				public void onClick(
					final DialogInterface dialog,
					final int id)
				{
				    cancelledLocServices = true;
				    dialog.dismiss();
				}
			    });
	    dialog = builder.create();
	    break;
	case DIALOG_WAITLOC_ID:
	    // Both buttons of this dialog only dismiss it; neither changes any state.
	    builder.setMessage("In order to recieve local solviza promotional offers, the phone needs to get a lock on your location.\n\nWait for a lock on your location?")
		    .setCancelable(true)
		    .setPositiveButton("Yes",
			    new DialogInterface.OnClickListener()
			    {
				public void onClick(
					final DialogInterface dialog,
					final int id)
				{
				    dialog.dismiss();
				}
			    })
		    .setNegativeButton("No",
			    new DialogInterface.OnClickListener()
			    {
				public void onClick(
					final DialogInterface dialog,
					final int id)
				{
				    dialog.dismiss();
				}
			    });
	    dialog = builder.create();
	    break;
	default:
	    dialog = null;
	}
	return dialog;
    }

    private class SignupTask extends AsyncTask<Void, Void, Boolean>
    {
	/**
	 * User-facing message for the failure toast, taken from validation, connection errors or the
	 * server's ErrorMessage.
	 */
	private String errorMessage;

	private HttpEntity respEntity;

	private Exception mException;

	private ProgressDialog progressDialog;

	private Integer mStatusCode;
	
	/**
	 * Coordinates as Double.toString text, left null when no location was available.
	 */
	String   currentLat  = null;
	String   currentLng  = null;

	@Override
	protected void onPreExecute()
	{
	    mStatusCode = 0;
	    
	    String locProvider;

	    // The setting is a list of enabled provider names. If it contains neither gps nor network
	    // and the user has not declined, the task cancels itself and shows the settings dialog.
	    locProvider = android.provider.Settings.Secure.getString(SignupActivity.this.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    if (!locProvider.contains("gps") && !locProvider.contains("network") && !cancelledLocServices)
	    {
	        // A task cancelled here never reaches onPostExecute, which is why the button is
	        // re-enabled here and no progress dialog is created.
	        SignupActivity.this.mSignupTask.cancel(true);
	        buttonCompleteSignup.setClickable(true);
	        
	        SignupActivity.this.showDialog(DIALOG_GOTOLOC_ID);
	    }
	    else
	    {
	        try {
	        // A location is read on the UI thread first; a failure is only logged and the fields
	        // stay null.
	        if(geoMagic.isStarted() && geoMagic.getBestLocation() != null){
		currentLat = Double.toString(geoMagic.getBestLocation().getLatitude());
		currentLng = Double.toString(geoMagic.getBestLocation().getLongitude()); }
	        }catch (Exception e)    { e.printStackTrace(); }
	        progressDialog = ProgressDialog.show(SignupActivity.this, "",
		    "Completing signup...", true);
	    progressDialog.show();
	    }
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
	    Boolean succeeded = false;
	    String message = null;

	    try
	    {
		// A cancelled task does no work and returns false with an empty message.
		if (isCancelled())
		{
		    errorMessage = "";
		    succeeded = false;
		}
		else
		{
		String FirstName = firstNameField.getText().toString();
		String LastName = lastNameField.getText().toString();

		// Email is checked before the names; each failure throws, and the catch below copies the
		// message into errorMessage for the toast.
		if (SolvizaApplication.isNullOrBlank(emailField
			.getText().toString()))
		{
		    message = "Please enter a valid email address";
		    throw new SolvizaException(message);
		}
		String UserName = emailField.getText().toString();

		if ((SolvizaApplication.isNullOrBlank(FirstName))
			|| SolvizaApplication.isNullOrBlank(LastName))
		{
		    message = "Please enter a valid first and last name";
		    throw new SolvizaException(message);
		}

		String UniversityKeywordId = null;
		
		if (universityModel != null)
		{
		    UniversityKeywordId = universityModel.getCode();
		}

		String selectedGender = genderSpinner.getSelectedItem()
			.toString();
		String Gender = null;
		// "optional" is the spinner's no-choice entry and is sent as a null gender.
		if(selectedGender.equals("optional"))
		{
		    Gender = null;
		}
		else
		{
		    Gender = selectedGender;
		}

		// The phone id is preferred, and the Android id is used only when it is null.
		String phoneId = solvizaApplication.getPhoneId();
		String MobileId = null;
		if(phoneId != null)
		{
		    MobileId = phoneId;
		}
		else
		{
		    MobileId = solvizaApplication.getAndroidId();
		}
		
		String MobileNumber = solvizaApplication.getPhoneNumber();
		String MobilePlatform = "Android";
		// Tries the location again only when onPreExecute did not obtain one.
		try {
	        if(geoMagic.isStarted() && geoMagic.getBestLocation() != null)   {
	            if(currentLat == null || currentLng == null)        {
		currentLat = Double.toString(geoMagic.getBestLocation().getLatitude());
		currentLng = Double.toString(geoMagic.getBestLocation().getLongitude());    }
	            }
	        } catch (Exception e) { e.printStackTrace(); }

		UserToCreate user = new UserToCreate(FirstName,
			LastName, UserName, UniversityKeywordId,
			
			currentLat, currentLng,
			
MobileId,
			MobileNumber, Gender, MobilePlatform, null, avatarBitmap);

		// An invalid user returns false with no errorMessage, so onPostExecute shows the generic
		// signup toast; the finally block still runs.
		if (!user.isValidNoFB())
		{
		    return false;
		}

		HttpClient httpClient = solvizaApplication.getHttpClient();
		HttpPost request = new HttpPost();
		// The endpoint is built from the scheme, host and path resources plus "/users/create".
		Uri uri = new Uri.Builder()
			.scheme(getString(R.string.base_scheme))
			.authority(getString(R.string.host))
			.path(getString(R.string.base_path) + "/users/create")
			.build();
		request.setURI(new URI(uri.toString()));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap userImage = user.getUserImage();
        // With no avatar, the bundled blank user image is uploaded instead, and either image is
        // sent as JPEG at quality 75.
        if (userImage == null)  { userImage = BitmapFactory.decodeResource(getResources(), R.drawable.blankuser); }
        userImage.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		byte[] data = bos.toByteArray();
		ByteArrayBody imageBody = new ByteArrayBody(data,
			"userProfile.jpeg");

		// Two parts are sent: "userToCreate" holds the user JSON with WhiteLabelId added from
		// resources, and "uploaded" holds the image bytes named userProfile.jpeg.
		MultipartEntity entity = new MultipartEntity(
			HttpMultipartMode.BROWSER_COMPATIBLE);
		JSONObject userJSON = user.toJSON();
		userJSON.put("WhiteLabelId", getResources().getInteger(R.integer.white_label_id));
		entity.addPart("userToCreate", new StringBody(userJSON.toString(), Charset.forName("UTF-8")));
		entity.addPart("uploaded", imageBody);
		request.setEntity(entity);

		HttpResponse response = null;
		// Any exception from execute becomes the same connection message, and the request entity
		// is consumed in the finally block whether or not the call succeeded.
		try
		{
		    response = httpClient.execute(request);
		}
		catch (SocketTimeoutException e)
		{
		    message = "There was a problem with your connection. Please try again.";
		    throw new SolvizaException(message);
		}
		catch (Exception e)
		{
		    message = "There was a problem with your connection. Please try again.";
		    throw new SolvizaException(message);
		}
		finally
		{
		    request.getEntity().consumeContent();
		}

		// free up the source entity, just in case
		HttpEntity reqEntity = request.getEntity();
		if (reqEntity != null)
		{
		    reqEntity.consumeContent();
		}

		// Only 200 and 201 count as success; Data.AuthToken and Data.UserId are stored on the
		// application. Any other status reads ErrorMessage from the body, and a body that is not
		// JSON ends in the generic catch.
		mStatusCode = response.getStatusLine().getStatusCode();
		respEntity = response.getEntity();
		if (mStatusCode == HttpStatus.SC_CREATED
			|| mStatusCode == HttpStatus.SC_OK)
		{
		    String respStr = EntityUtils.toString(respEntity);
		    JSONObject jObject = new JSONObject(respStr);
		    JSONObject dataObject = jObject.getJSONObject("Data");
		    String authToken = dataObject.getString("AuthToken");
		    String userId = dataObject.getString("UserId");
		    solvizaApplication.setUserAuthToken(authToken);
		    solvizaApplication.setUserId(userId);
		    succeeded = true;
		}
		else
		{
		    String respStr = EntityUtils.toString(respEntity);
		    JSONObject jObject = new JSONObject(respStr);
		    errorMessage = jObject.getString("ErrorMessage");
		}
		}
	    }
	    catch (SolvizaException e)
	    {
		errorMessage = e.getMessage();
	    }
	    catch (Exception e)
	    {
		mException = e;
		e.printStackTrace();
	    }
	    finally
	    {
		// Releases the response entity on every path, including the error paths.
		if (respEntity != null)
		{
		    try
		    {
			respEntity.consumeContent();
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
		    }
		}
	    }
	    return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
	    try
	    {
		if (result)
		{
		    // On success this activity finishes and the splash screen starts with NEW_TASK and
		    // CLEAR_TOP and the "FromSignup" extra.
		    registerC2DM();
		    SignupActivity.this.finish();
		    Intent intent = new Intent(SignupActivity.this,
			    SplashActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.putExtra("FromSignup", true);
		    startActivity(intent);
		}
		else
		{
		    Context context = getApplicationContext();
		    CharSequence text = "A problem occured during signup.";
		    int duration = Toast.LENGTH_SHORT;

		    // A non-blank errorMessage is shown and then cleared; otherwise the generic signup
		    // text is shown.
		    if (!SolvizaApplication.isNullOrBlank(errorMessage))
		    {
			if (errorMessage == "")
			{
			    errorMessage = null;
			}
			else
			{
			    text = errorMessage;
			    Toast toast = Toast.makeText(context, text,
				    duration);
			    toast.show();
			    errorMessage = null;
			}
		    }
		    else
		    {
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		    }
		    buttonCompleteSignup.setClickable(true);
		}
	    }
	    catch (Exception e)
	    {
		Context context = getApplicationContext();
		CharSequence text = "A problem occured during signup.";
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		buttonCompleteSignup.setClickable(true);
	    }
	    // progressDialog is created only on the path where the task was not cancelled, hence the
	    // null check.
	    if (progressDialog != null)
		progressDialog.dismiss();
	}
    }
    
    private class SignupFacebookTask extends AsyncTask<Void, Void, Boolean>
    {
	private Integer mStatusCode;

	@Override
	protected void onPreExecute()
	{
	    mStatusCode = 0;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
	    return false;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
	}

    }
    
    /**
     * Applies a "helvetica" typeface to the spinner's closed view and to its dropdown rows. Both
     * overrides reuse the base view and cast it, so the row layout must be a TextView.
     */
    private class SpinnerArrayAdapter extends ArrayAdapter<String> {
	    private Typeface myFont;
	    
	    public SpinnerArrayAdapter(Context context, int textViewResourceId) {
		
		super(context, textViewResourceId);
		myFont = Typeface.create("helvetica", Typeface.NORMAL);
	    }
	    
	    public SpinnerArrayAdapter(Context context, int arrayViewId, int textViewResourceId) {
		
		super(context, arrayViewId, textViewResourceId);
		myFont = Typeface.create("helvetica", Typeface.NORMAL);
	    }

	    @Override
	    public TextView getView(int position, View convertView, ViewGroup parent) {
	        TextView v = (TextView) super.getView(position, convertView, parent);   
	        v.setTypeface(myFont);
	        return v;
	    }

	    @Override
	    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
	        TextView v = (TextView) super.getView(position, convertView, parent);   
	        v.setTypeface(myFont);
	        return v;
	    }     
	}
}
