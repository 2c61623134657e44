/*
 * Shows one post's details and lets the user bookmark it, forward it into a plan, or share it with
 * contacts. onCreate fills the location, title, description and date views from a Gson-encoded
 * PostModel in the "Post" extra. onNewIntent fills the same views from an ActivityDetailModel in
 * the "Details" extra through setViews, then picks which action button to show. The bookmark
 * dialog either opens PlanActivity or calls post(), which sends the bookmark through PostTask,
 * while a contacts result becomes an invitees JSON body for ShareTask. Both tasks POST JSON to a
 * URL built from string resources, with the user's auth token as a query parameter, and report
 * back through broadcasts, toasts and dialogs.
 */
package com.solviza.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.apptentive.android.sdk.Apptentive;
import com.google.gson.Gson;
import com.solviza.android.Extras.ActivityDetailModel;
import com.solviza.android.Extras.ContactModel;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.GroupModel;
import com.solviza.android.Extras.PlaceModel;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.PostToCreateModel;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.data.DataLayer;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two sources can fill the screen: the PostModel read in onCreate and the ActivityDetailModel
 * delivered to onNewIntent. The button handlers check which of the two is set before using it.
 */
public class PostDetailsActivity extends SolvizaActivity {
	/**
	 * Request code matched in onActivityResult to pick out the contacts result that drives
	 * sharing.
	 */
	private static final int SUB_ACTIVITY_CONTACTS = 0;

	private Menu optionsMenu;
	private Context mContext;

	private SolvizaApplication mSolvizaApplication = null;

	/**
	 * Set only by onNewIntent; post() and the bookmark flow read it unguarded, so they need a
	 * "Details" intent to have arrived first.
	 */
	private ActivityDetailModel activityDetailModel = null;
	private PostTask mPostTask;

	/**
	 * Taken from the "PostId" extra; ShareTask puts it in the share URL path and post() passes it
	 * into the bookmark payload.
	 */
	private String postId;
	/**
	 * Copied from the post in onCreate; onNewIntent uses it to show the bookmark button instead of
	 * the invite button.
	 */
	private boolean isSuggested = false;
	private Button invite_btn;
	private Button bookmark_btn;
	private TextView whereData;
	private TextView whenDay;
	private TextView whenDate;
	private TextView whenDayEnd;
	private TextView whenDateEnd;
	private TextView withData;
	private TextView titleData;
	private TextView descriptionData;
	private WebView description;
	private NetworkImageView ownerImage;
	private ImageButton btnTicketing;

	private View helper;
	private View addressRow;

	private ImageButton shareButton;
	private LinearLayout loadingView;
	private LinearLayout postDetailsContainer;

	private boolean fromProfile = false;

	private PostModel post = null;
	private ImageLoader mImageLoader;

	/**
	 * Binds the views, reads the extras, and fills the details only when a "Post" extra is
	 * present; the click listeners are wired in every case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSolvizaApplication = getSolvizaApplication();
		mContext = getApplicationContext();


		setContentView(R.layout.post_details_activity);
		
		invite_btn = (Button) findViewById(R.id.invite_btn);
		bookmark_btn = (Button) findViewById(R.id.bookmark_btn);
		postDetailsContainer = (LinearLayout) findViewById(R.id.post_details_container);

		whereData = (TextView) findViewById(R.id.TextViewPostDetailWhereLocationName);
		whenDay = (TextView) findViewById(R.id.TextViewPostDetailWhenDay);
		whenDate = (TextView) findViewById(R.id.TextViewPostDetailWhenDate);
		whenDayEnd = (TextView) findViewById(R.id.TextViewPostDetailWhenDay2);
		whenDateEnd = (TextView) findViewById(R.id.TextViewPostDetailWhenDate2);
		titleData = (TextView) findViewById(R.id.TextViewPostDetailTitle);
		descriptionData = (TextView) findViewById(R.id.TextViewPostDetailDescription);
		description = (WebView) findViewById(R.id.WebViewDetailDescription);
		ownerImage = (NetworkImageView) findViewById(R.id.ImageViewPostDetailOwnerImage);
		helper = findViewById(R.id.forward_helper);
		addressRow = findViewById(R.id.ActivityDetailsInfoSection2);
		btnTicketing = (ImageButton) findViewById(R.id.ticketing_btn);

		// Both extras are optional, so postId and post may stay null when the activity is started
		// without them.
		Bundle extras = getIntent().getExtras();
		if ((extras != null)) {
			if (extras.containsKey("PostId")) {
				postId = extras.getString("PostId");
			}
			if (extras.containsKey("Post")) {
				post = (new Gson()).fromJson(extras.getString("Post"), PostModel.class);
			}
		}
		

		mImageLoader = ImageQueue.getInstance(getApplicationContext()).getImageLoader();

		if (post != null) {
			isSuggested = post.getIsSuggested();

			// A missing place shows placeholder text. Otherwise each address part that is null or
			// the literal string "null" becomes empty before the parts are joined.
			PlaceModel iPlace = post.getPlace(); 
			TextView iLocationAddress = (TextView) findViewById(R.id.TextViewPostDetailWhereLocationAddress);
			if(iPlace==null){
                whereData.setText("Where?");
                iLocationAddress.setText("We'll figure it out");
            }else{
            	String whereText = post.getPlace().getName();
                whereData.setText(whereText);

				String cleanStreet, cleanCity, cleanState, postcode;
				if (iPlace.getStreetAddress() != null && !iPlace.getStreetAddress().equals("null"))
					cleanStreet = iPlace.getStreetAddress().trim();
				else
					cleanStreet = "";
				if (iPlace.getCity() != null && !iPlace.getCity().equals("null"))
					cleanCity = iPlace.getCity().trim();
				else
					cleanCity = "";
				if (iPlace.getState() != null && !iPlace.getState().equals("null"))
					cleanState = iPlace.getState().trim();
				else
					cleanState = "";
				if (iPlace.getPostcode() != null && !iPlace.getPostcode().equals("null"))
					postcode = iPlace.getPostcode().trim();
				else
					postcode = "";

				// Street on the first line, then "city, state postcode". For example, street "1
				// Main St", city "Austin", state "TX" and postcode absent give "1 Main St\nAustin,
				// TX ".
				String formattedLocation = cleanStreet+"\n"+cleanCity+", "+cleanState+" "+postcode;
				iLocationAddress.setText(formattedLocation);
            }
			

			String iTitle = post.getTitle();
			if(iTitle!=null){
				// The header title is passed through shorten with a limit of 26; a null title
				// leaves the view's text unchanged.
				String iHeaderTitle = mSolvizaApplication.shorten(iTitle, 26);
				titleData.setText(iHeaderTitle);
			}

			// Plain text is used only when there is no HTML description; it gets web links made
			// clickable. Otherwise the HTML is wrapped in a page carrying the app's description
			// style and loaded into the WebView. Only one of the two views is left visible.
			if (SolvizaApplication.isNullOrBlank(post.getDescriptionHtml())) {
				String descriptionText = post.getDescription();
				if (SolvizaApplication.isNullOrBlank(descriptionText))
					descriptionText = "";
				descriptionData.setText(descriptionText);
				Linkify.addLinks(descriptionData, Linkify.WEB_URLS);
				descriptionData.setVisibility(View.VISIBLE);
				description.setVisibility(View.GONE);
			} else {
				String descriptionHtml = "<html><head><title></title>" + "<style>" + getString(R.string.description_html_style) + "</style>"
						+ "</head><body>" + post.getDescriptionHtml() + "</body></html>";
				// A null base URL and null history URL load the string directly as UTF-8 HTML.
				description.loadDataWithBaseURL(null, descriptionHtml, "text/html", "UTF-8", null);
				final WebSettings settings = description.getSettings();
				settings.setDefaultFontSize(14);
				description.setVisibility(View.VISIBLE);
				descriptionData.setVisibility(View.GONE);
			}


			postDetailsContainer.setVisibility(View.VISIBLE);
			String iStartDateTime = post.getStartDateTime(); 
			if(iStartDateTime != null){
				String[] dayDate;

				// Both times start at 0, and a failed parse leaves them there. Long.parseLong
				// throws NumberFormatException for null as well as for non-numeric text, so a
				// missing end time also ends up as 0.
				Long iTime  = 0L;
				Long iEndTime = 0L;
				try{ iTime  = Long.parseLong(iStartDateTime);} catch (NumberFormatException nfe) {}
				try{ iEndTime  = Long.parseLong(post.getEndDateTime());} catch (NumberFormatException nfe) {}

				// A range is shown only when both times are positive and the start comes before
				// the end. For example, start 1000 with end 2000 shows "start–" and a second end
				// line. Start 2000 with end 1000, or end 0, falls to the single-date branch, and a
				// start of 0 clears the date text.
				if ( (iTime != null) && (iTime > 0) && (iEndTime != null) && (iEndTime > 0) && iTime < iEndTime){
		            dayDate = DateHelper.formatWhenDetailSection(iTime, post.getHasTime());
		            whenDay.setText(dayDate[0]);
		            whenDate.setText(dayDate[1]+'\u2013');

		            // The end date is always formatted with hasTime false, whatever the post says.
		            dayDate = DateHelper.formatWhenDetailSection(iEndTime, false);
		            whenDayEnd.setText(dayDate[0]);
		            whenDateEnd.setText(dayDate[1]);
		            whenDayEnd.setVisibility(View.VISIBLE);
		            whenDateEnd.setVisibility(View.VISIBLE);
		        }else if ( (iTime != null) && (iTime > 0) ){
		            dayDate = DateHelper.formatWhenDetailSection(iTime, post.getHasTime());
		            whenDay.setText(dayDate[0]);
		            whenDate.setText(dayDate[1]);
		            whenDayEnd.setVisibility(View.GONE);
		            whenDateEnd.setVisibility(View.GONE);
		        }else{
		            whenDay.setText("");
		            whenDate.setText("");
		            whenDayEnd.setVisibility(View.GONE);
		            whenDateEnd.setVisibility(View.GONE);
		        }
			}else{
				whenDay.setText("");
	            whenDate.setText("");
			}
			// Opens the owner's profile; the listener reads post when clicked, using the post's
			// owner id.
			ownerImage.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(PostDetailsActivity.this, ProfileActivity.class);
					intent.putExtra("PersonId", post.getOwnerPersonId());
					startActivity(intent);
				}
			});


			// The blank user image covers both the loading and the failed-load cases of the
			// network image.
			ownerImage.setDefaultImageResId(R.drawable.blankuser);
			ownerImage.setErrorImageResId(R.drawable.blankuser);
			ownerImage.setImageUrl(post.getImageUri(), mImageLoader);
		}


		// The bookmark button is only made visible by onNewIntent when the details are not expired
		// and the post is suggested.
		bookmark_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showDialog(BOOKMARK_DIALOG);
			}
		});


		// Forwards the post into PlanActivity in suggested mode. post takes priority over
		// activityDetailModel for id, title and owner, and nothing happens when neither is set.
		invite_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (post != null || activityDetailModel != null) {
					Intent intent;
					intent = new Intent().setClass(mContext, PlanActivity.class);
					intent.putExtra("SuggestedMode", true);

					// This local shadows the postId field; the field keeps its value.
					String postId = null;
					if(post!=null){
						postId = post.getId();
					}else{
						postId = activityDetailModel.getId();
					}
					intent.putExtra("PostId", postId);

					String title = null;
					if(post!=null){
						title = post.getTitle();
					}else if(activityDetailModel!=null){
						title = activityDetailModel.getTitle();
					}
					if(title!=null){
						intent.putExtra("PostTitle", title);
					}
					
					// If post exists but has no owner id, the owner comes from activityDetailModel
					// when that is set.
					String ownerPersonId = null;
					if(post!=null && post.getOwnerPersonId()!=null){ 
						ownerPersonId = post.getOwnerPersonId();
					}else if(activityDetailModel!=null ){
						ownerPersonId = activityDetailModel.getOwnerPersonId();
					}
					// Edit mode applies only when a PostModel is loaded and its resolved owner is
					// the logged-in user; in that case this screen is finished so PlanActivity
					// replaces it.
					if(post!=null && ownerPersonId!=null && ownerPersonId.equals(mSolvizaApplication.getLoggedInUserId())) {
						intent.putExtra("EditMode", true);
						startActivity(intent);
						finish();
					}else{
						startActivity(intent);
					}
				}
			}
		});


		// Tapping the forward helper turns that helper off in the application's settings and hides
		// it at once.
		helper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSolvizaApplication.setShowHelper(SolvizaApplication.Helper.Forward, false);
				helper.setVisibility(View.GONE);
			}
		});


		// Assumes this activity runs inside a PostDetailTabActivity parent, which owns the map
		// view.
		addressRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((PostDetailTabActivity)getParent()).goToMap();
			}
		});

	}

	/**
	 * Only the contacts request is handled. A successful pick is turned into invitee objects,
	 * logged, and shared through ShareTask.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case SUB_ACTIVITY_CONTACTS:
			if (resultCode == Activity.RESULT_OK) {
				// Each entry in "ContactData" is a JSON string for one ContactModel; malformed
				// entries are printed and skipped.
				ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();
				JSONArray array = new JSONArray();
				final ArrayList<String> contactsExtra = intent.getExtras()
						.getStringArrayList("ContactData");
				if (contactsExtra != null) {
					for (final String s : contactsExtra) {
						try {
							JSONObject jObj = new JSONObject(s);
							contacts.add(new ContactModel(jObj));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Group contacts are expanded into their stored members from DataLayer.
				// Individuals add themselves. Other contact types are ignored.
				for (final ContactModel contact : contacts) {
					if (contact.getContactType() == ContactModel.CONTACT_TYPE_GROUP) {
						DataLayer d = new DataLayer(mContext);
						GroupModel group = d.selectGroup(contact.getId());
						for (final FriendModel friend : group.getMembers()) {
							final JSONObject o = new JSONObject();
							// A name is split on single spaces. One part becomes the first name
							// and two parts become first and last. Three or more parts, such as
							// "Ana Maria Lopez", leave both names empty, but the phone is still
							// sent.
							String[] fullName = friend.getFullName().split(" ");
							String firstName = "";
							String lastName = "";
							if (fullName.length == 1)
								firstName = fullName[0];
							else if (fullName.length == 2) {
								firstName = fullName[0];
								lastName = fullName[1];
							}
							try {
								o.put("FirstName", firstName);
								o.put("LastName", lastName);
								o.put("Phone", friend.getPhone());
								array.put(o);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else if (contact.getContactType() == ContactModel.CONTACT_TYPE_INDIVIDUAL) {
						final JSONObject o = new JSONObject();
						String[] fullName = contact.getFullName().split(" ");
						String firstName = "";
						String lastName = "";
						if (fullName.length == 1)
							firstName = fullName[0];
						else if (fullName.length == 2) {
							firstName = fullName[0];
							lastName = fullName[1];
						}
						try {
							o.put("FirstName", firstName);
							o.put("LastName", lastName);
							o.put("Phone", contact.getPhone());
							array.put(o);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Logs the invite with the invitee count and reads post's title, so a PostModel
				// must have been loaded by onCreate.
				logEventWithTitle(mContext.getString(R.string.key_post_invite),
						null, array.length(), post.getTitle());
				// The share endpoint receives {"invitees": [...]}; an empty array is still sent
				// when no contact produced an entry.
				JSONObject invitees = new JSONObject();
				try {
					invitees.put("invitees", array);
				} catch (Exception e) {
					e.printStackTrace();
				}

				new ShareTask().execute(invitees.toString());
			}
			break;
		}
	}

	// MENU CONTROLS ////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the details menu and keeps a reference to it in optionsMenu.
		MenuInflater menuInflater = new MenuInflater(getApplication());
		menuInflater.inflate(R.menu.activity_details_menu, menu);

		optionsMenu = menu;
		optionsMenu.findItem(R.id.activity_details_menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles a "Details" extra carrying an ActivityDetailModel as JSON: fills the views, shows an
	 * action button, and rebinds the owner image click. Intents without that extra change nothing.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		final Gson gson = new Gson();

		if (intent.hasExtra("Details")) {
			final ActivityDetailModel model = gson.fromJson(intent
					.getStringExtra("Details"), ActivityDetailModel.class);
			this.activityDetailModel = model;
			setViews(model);
			
			ownerImage.setImageUrl(model.getImageUri(), mImageLoader);

			// Expired details show neither the bookmark nor the invite button and never show the
			// helper.
			if (!model.getIsExpired()) {
				if (isSuggested)
					bookmark_btn.setVisibility(View.VISIBLE);
				else
					invite_btn.setVisibility(View.VISIBLE);

				// The forward helper appears only when the user still has it enabled, the post is
				// not suggested, and exactly one user is going with none declined or invited.
				if (mSolvizaApplication.showHelper(SolvizaApplication.Helper.Forward)
						&& (activityDetailModel != null) && !isSuggested
						&& (activityDetailModel.getGoingUsers().size() == 1)
						&& (activityDetailModel.getNotGoingUsers().size() == 0)
						&& (activityDetailModel.getInvitedUsers().size() == 0)) {
					helper.setVisibility(View.VISIBLE);
				}
			}

			// Replaces the listener set in onCreate so the profile opened is the details' owner.
			ownerImage.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(PostDetailsActivity.this, ProfileActivity.class);
					intent.putExtra("PersonId", activityDetailModel.getOwnerPersonId());
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Mirrors the post rendering in onCreate for an ActivityDetailModel, and adds the ticketing
	 * button. Everything runs in one try block, so the first exception stops all later views from
	 * updating.
	 */
	private void setViews(ActivityDetailModel model) {
		try {
			ownerImage.setDefaultImageResId(R.drawable.blankuser);
			ownerImage.setErrorImageResId(R.drawable.blankuser);
			ownerImage.setImageUrl(model.getImageUri(), mImageLoader);

			
			TextView TextViewPostDetailWhereLocationAddress = (TextView) findViewById(R.id.TextViewPostDetailWhereLocationAddress);
			PlaceModel activityPlace = model.getPlace();
			
			// Unlike onCreate, each address getter must be non-null here, and a value is blanked
			// only when its trimmed text is "null". A kept value is shown untrimmed.
			if(activityPlace == null){
                whereData.setText("Where?");
                TextViewPostDetailWhereLocationAddress.setText("We'll figure it out");
            }else{
				String whereText = model.getPlace().getName().toString();
	            whereData.setText(whereText);

	            String cleanStreet, cleanCity, cleanState, postcode;
	            if( activityPlace.getStreetAddress().trim().equals("null") )
	            	cleanStreet = "";
	            else
	            	cleanStreet = activityPlace.getStreetAddress();
	            if( activityPlace.getCity().trim().equals("null") )
	            	cleanCity = "";
	            else
	            	cleanCity = activityPlace.getCity();
	            if( activityPlace.getState().trim().equals("null") )
	            	cleanState = "";
	            else
	            	cleanState = activityPlace.getState();
	            if( activityPlace.getPostcode().trim().equals("null") )
	            	postcode = "";
	            else
	            	postcode = activityPlace.getPostcode();

				String formattedLocation = cleanStreet+"\n"+cleanCity+", "+cleanState+" "+postcode;
				TextViewPostDetailWhereLocationAddress.setText(formattedLocation);
            }

			// A null title throws here, which skips the description, dates and ticketing below.
			String postDetailHeader = model.getTitle().toString();
			titleData.setText(postDetailHeader);

			String descriptionHtml = model.getDescriptionHtml();
			if (SolvizaApplication.isNullOrBlank(descriptionHtml)) {
				String descriptionText = model.getDescription();
				if (SolvizaApplication.isNullOrBlank(descriptionText))
					descriptionText = "";
				descriptionData.setText(descriptionText);
				Linkify.addLinks(descriptionData, Linkify.WEB_URLS);
				descriptionData.setVisibility(View.VISIBLE);
				description.setVisibility(View.GONE);
			} else {
				descriptionHtml = "<html><head><title></title>" + "<style>" + getString(R.string.description_html_style) + "</style>"
						+ "</head><body>" + descriptionHtml + "</body></html>";
				description.loadDataWithBaseURL(null, descriptionHtml, "text/html", "UTF-8", null);
				final WebSettings settings = description.getSettings();
				settings.setDefaultFontSize(14);
				description.setVisibility(View.VISIBLE);
				descriptionData.setVisibility(View.GONE);
			}



			// There is no local parse guard. A non-numeric start, or an end time that is null or
			// non-numeric, throws into the outer catch, leaving dates and ticketing unset. The
			// range rules match onCreate.
			String startDateTime = model.getStartDateTime();
			if(startDateTime != null){
				String[] dayDate;

				Long time = Long.parseLong(startDateTime);
				Long endTime = Long.parseLong(model.getEndDateTime());

				if ( (time != null) && (time > 0) && (endTime != null) && (endTime > 0) && time < endTime){
		            dayDate = DateHelper.formatWhenDetailSection(time, model.getHasTime());
		            whenDay.setText(dayDate[0]);
		            whenDate.setText(dayDate[1]+'\u2013');

		            dayDate = DateHelper.formatWhenDetailSection(endTime, false);
		            whenDayEnd.setText(dayDate[0]);
		            whenDateEnd.setText(dayDate[1]);
		            whenDayEnd.setVisibility(View.VISIBLE);
		            whenDateEnd.setVisibility(View.VISIBLE);
		        }else if ( (time != null) && (time > 0) ){
		            dayDate = DateHelper.formatWhenDetailSection(time, model.getHasTime());
		            whenDay.setText(dayDate[0]);
		            whenDate.setText(dayDate[1]);
		            whenDayEnd.setVisibility(View.GONE);
		            whenDateEnd.setVisibility(View.GONE);
		        }else{
		            whenDay.setText("");
		            whenDate.setText("");
		            whenDayEnd.setVisibility(View.GONE);
		            whenDateEnd.setVisibility(View.GONE);
		        }
			}else{
				whenDay.setText("");
	            whenDate.setText("");
			}

			// The URL is stored in the button's tag, and the click handler reads it back from the
			// clicked view.
			final String ticketingUrl = model.getTicketingUrl();
			if (!SolvizaApplication.isNullOrBlank(ticketingUrl)) {
				btnTicketing.setVisibility(View.VISIBLE);
				btnTicketing.setTag(ticketingUrl);
				btnTicketing.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final Intent webIntent = new Intent(PostDetailsActivity.this, WebActivity.class);
						webIntent.putExtra("Url", (String) view.getTag());
						startActivity(webIntent);
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current details to the server as a bookmark, prompts a rating, bumps the activity
	 * badge, and closes the progress dialog. It needs activityDetailModel; any exception shows a
	 * generic toast.
	 */
	private void post() {
		try {
			logEventWithTitle(mContext
					.getString(R.string.key_post_bookmark), null, activityDetailModel.getTitle());

			// The bookmark copies place, start time, title, description, owner and ticketing URL
			// from the details. It refers to the original through postId; the other arguments are
			// fixed blanks or nulls.
			PostToCreateModel postToCreate = new PostToCreateModel(mSolvizaApplication.getLoggedInUserId(),
																	"",
																	"",
																	activityDetailModel.getPlace(),
																	activityDetailModel.getStartDateTime(),
																	"",
																	null,
																	activityDetailModel.getTitle(),
																	activityDetailModel.getDescription(),
																	false,
																	null,
																	postId,
																	activityDetailModel.getOwnerPersonId(),
																	activityDetailModel.getTicketingUrl() );
			postToCreate.setHasTime( activityDetailModel.getHasTime() );

		    if (postToCreate != null) {
				mPostTask = new PostTask();
				// PostTask runs in the background, so the badge update and broadcast below happen
				// before the server answers, whatever the outcome.
				mPostTask.execute(postToCreate.toJSONString());
				
		    }

			Apptentive.engage(this, "trigger_rating");

			// The incremented count travels in "BadgeCount" on the maintab update broadcast for
			// listeners to refresh their badge.
			int badgeCount = mSolvizaApplication.incrementActivityBadgeCount();

			Bundle data = new Bundle();
			data.putInt("BadgeCount", badgeCount);

			Intent intent = new Intent("com.solviza.android.activities.maintab.activity.update");
			intent.putExtras(data);

			sendBroadcast(intent);

	        // Closes the progress dialog that the bookmark dialog's negative button shows just
	        // before calling post().
	        dismissDialog(DIALOG_POST_PLAN);
		} catch (Exception e) {
			Context context = getApplicationContext();
			CharSequence text = "Oops something unexpected happened";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			// On failure the progress dialog is dismissed only if the task has already finished.
			if (mPostTask != null && mPostTask.getStatus() == AsyncTask.Status.FINISHED)
				this.dismissDialog(DIALOG_POST_PLAN);
		}
	}

	/**
	 * Creates the bookmark on the server. It announces loading, the created post, or failure
	 * through broadcasts on the application context, so it can outlive this activity.
	 */
	private class PostTask extends AsyncTask<String, Void, Boolean> {

		private String errorMessage;
		String resultPost = null;
		private HttpEntity respEntity; 
   		private Integer mStatusCode;

		/**
		 * Resets the status and broadcasts that loading has started.
		 */
		@Override
		protected void onPreExecute() {
			mStatusCode = 0;

	    	Intent intent = new Intent("com.solviza.android.plans.poploading");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	mContext.sendBroadcast(intent);
		}

		/**
		 * Returns true only for HTTP 201 with a readable body, which is kept in resultPost.
		 * Connection errors store a user-facing message in errorMessage and end as false.
		 */
		@Override
		protected Boolean doInBackground(final String... postToCreate) {
			Boolean result = false;
			try {
				String userAuthToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				HttpClient httpClient = mSolvizaApplication.getHttpClient();

				HttpPost request = new HttpPost();

				Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/users/" + userId
								+ "/posts")
						.appendQueryParameter("authToken", userAuthToken);

				Uri uri = builder.build();
				request.setURI(new URI(uri.toString()));
				request.setHeader("Content-type", "application/json");

				StringEntity sEntity = new StringEntity(postToCreate[0], "UTF-8");
				request.setEntity(sEntity);
				
				HttpResponse response = null;		
				// Any execute failure, timeout or otherwise, becomes a SolvizaException caught by
				// the outer catch, so the result is false and errorMessage holds the connection
				// message.
				try {
					response = httpClient.execute(request);
				} catch (SocketTimeoutException e) {
					errorMessage = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(errorMessage);
				} catch (Exception e) {
					errorMessage = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(errorMessage);
				} finally {
					// The request entity is consumed whether or not execute succeeded.
					HttpEntity requestEntity = request.getEntity();
			    	requestEntity.consumeContent();
				}
				
				HttpEntity reqEntity = request.getEntity();
				if (reqEntity != null) {
					reqEntity.consumeContent();
				}
				
				mStatusCode = response.getStatusLine().getStatusCode();
			    respEntity = response.getEntity();
			    
			    // Only 201 Created counts as success; any other status returns false without
			    // reading the body.
			    switch (mStatusCode) {
					case HttpStatus.SC_CREATED:
						break;
					default:
						return result;
			    }
				resultPost = EntityUtils.toString(respEntity);
				result = true;
			} catch (Exception e) {
				result = false;
			} finally {
				// The response body is consumed in every path that received one, so the shared
				// HttpClient can reuse its connection.
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread. On success it broadcasts the created post and records the
		 * bookmark locally. On failure it broadcasts FAIL and shows errorMessage, or a generic
		 * toast if there is none.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			try {    
				if (result) {
					Intent intent = new Intent("com.solviza.android.plans.insert");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
        			intent.putExtra("Post", resultPost);
	         		mContext.sendBroadcast(intent);

	         		// The response must be a JSON object with a "Data" object whose "Id" parses as
	         		// a long; a bad number only skips the local bookmark.
	         		JSONObject jo = new JSONObject(resultPost);
		            JSONObject detailObject = jo.getJSONObject("Data");
		         	try { 
	         			Long id = Long.parseLong( detailObject.getString("Id") );
	         			// A missing "EndDateTime" stores an expiration of 0.
	         			Long expiration = (detailObject.has("EndDateTime")) ? Long.parseLong( detailObject.getString("EndDateTime") ) : 0;
	         			(new DataLayer(PostDetailsActivity.this)).addPostBookmark(id, expiration);
	         		} catch(NumberFormatException e){
	         			e.printStackTrace();
	         		}
	         		
				} else {
					Intent intent = new Intent("com.solviza.android.plans.FAIL");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					mContext.sendBroadcast(intent);


					Context context = getApplicationContext();
					CharSequence text = "There was an issue with your post. Please try again.";
					int duration = Toast.LENGTH_SHORT;

					if(!SolvizaApplication.isNullOrBlank(errorMessage))
						text = errorMessage;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			} catch (Exception e) {
				// A JSON error after success still sends the FAIL broadcast, even though the
				// insert broadcast has already gone out.
				Intent intent = new Intent("com.solviza.android.plans.FAIL");
	  			intent.addCategory(Intent.CATEGORY_DEFAULT);
	  			mContext.sendBroadcast(intent);

	  			e.printStackTrace();
			}
		}
	}

	/**
	 * Shares the post with the invitees. It shows a progress dialog, retries the request, and
	 * finishes the activity when it is done, whatever the result.
	 */
	private class ShareTask extends AsyncTask<String, Void, Boolean> {
		private Exception mException;
		private HttpEntity respEntity;
   		private Integer mStatusCode;

		/**
		 * Clears the previous error and status before showing the sharing progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;

			showProgressDialog("Sharing Activity", "Please be patient while your activity is being shared.");
		}

		/**
		 * POSTs the invitees JSON and returns true for 200 or 201. mException records only
		 * unexpected errors, not the gave-up case.
		 */
		@Override
		protected Boolean doInBackground(final String... invitees) {
			Boolean result = false;
			try {
				String userAuthToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();
				HttpClient httpClient = mSolvizaApplication.getHttpClient();

				HttpPost request = new HttpPost();

				// The URL is {base}/users/{userId}/posts/{postId}/share?authToken=..., so postId
				// must have come from the "PostId" extra.
				Uri.Builder builder = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/users/" + userId
								+ "/posts/" + postId + "/share")
						.appendQueryParameter("authToken", userAuthToken);

				Uri uri = builder.build();
				request.setURI(new URI(uri.toString()));
				request.setHeader("Content-type", "application/json");

				StringEntity sEntity = new StringEntity(invitees[0], "UTF-8");
				request.setEntity(sEntity);
				
				// Attempts run for i = 0 through 5, and every exception is swallowed. If all six
				// fail, the loop reaches i = 6 and throws SolvizaException, which leaves
				// mException null and mStatusCode 0.
				HttpResponse response = null;
				// retry the request, giving up after six failed attempts
				for (Integer i = 0; (response == null) && (i < 7); i++) {
					if (i > 5) {
						String message = "Sorry we had a problem with your connection - please try again.";
						throw new SolvizaException(message);
					}
					try {
						response = httpClient.execute(request);
					} catch (SocketTimeoutException e) {
					} catch (Exception e) {
					}
				}
				
				// The request entity is consumed only after a response has arrived.
				HttpEntity reqEntity = request.getEntity();
				if (reqEntity != null) {
					reqEntity.consumeContent();
				}
				
				mStatusCode = response.getStatusLine().getStatusCode();
			    respEntity = response.getEntity();
			    
			    switch (mStatusCode) {
					case HttpStatus.SC_OK:
						result = true;
						break;
					case HttpStatus.SC_CREATED:
						result = true;
						break;
					default:
						return false;
			    }
			} catch (SolvizaException e) {
				// Giving up after the retries is not recorded as an exception, so onPostExecute
				// reports it through the status code instead.
				result = false;
			} catch (Exception e) {
				result = false;
				mException = e;
				e.printStackTrace();
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		/**
		 * Picks the toast text, closes the progress dialog and finishes the activity on every
		 * outcome.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			final String resultMessage;
			// An unexpected exception shows the connection-failed text. Otherwise, a status of 0
			// after the retries give up, or any non-2xx status, shows request_failed.
			if (mException != null) {
				resultMessage = getString(R.string.connection_failed);
			} else {
				resultMessage = getString(
						((mStatusCode != HttpStatus.SC_OK && mStatusCode != HttpStatus.SC_CREATED) ? R.string.request_failed 
								: R.string.request_succeeded));
			}
			dismissProgressDialog();
			Toast toast = Toast.makeText(mContext, resultMessage, Toast.LENGTH_SHORT);
			toast.show();
			finish();
		}
	}

   	/**
   	 * Dialog ids for showDialog and onCreateDialog: 0 for the bookmark choice and 1 for the
   	 * posting progress dialog.
   	 */
   	private final int BOOKMARK_DIALOG = 0;
   	private final int DIALOG_POST_PLAN = 1;
   
	/**
	 * Builds the managed dialogs by id; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    // The negative button bookmarks through post() and then finishes this screen. The positive
	    // button opens PlanActivity for the loaded post and finishes, and does nothing when no
	    // PostModel was passed in.
	    case BOOKMARK_DIALOG:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.bookmark_dialog_message).setNegativeButton(R.string.bookmark_dialog_negative, 
	        		new DialogInterface.OnClickListener(){
                    // The progress dialog must be shown before post(), which dismisses it once the
                    // task has been started.
                    public void onClick(DialogInterface dialog, int which){
                        showDialog(DIALOG_POST_PLAN);
                    	post();
                        finish();
                    }
                }).setPositiveButton(R.string.bookmark_dialog_positive, 
                		new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                		Intent intent;
                		if (post != null) {
                			intent = new Intent().setClass(mContext, PlanActivity.class);
                			intent.putExtra("SuggestedMode", true);
                    		intent.putExtra("PostId", post.getId());
                    		intent.putExtra("PostTitle", post.getTitle());
                    		startActivity(intent);
                    		finish();
                		}
                    }
                });
	        dialog = builder.create();
	        break;
	    // Not cancelable, so the user cannot dismiss it while the bookmark is being sent.
	    case DIALOG_POST_PLAN:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage("Posting Activity...");
	        progressDialog.setCancelable(false);
	        dialog = progressDialog;
	        break;
	    default:
	    	dialog = null;
	    }
	    return dialog;
	}

}
