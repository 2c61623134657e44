/*
 * Shows a post's comment thread as a list and lets the signed-in user add comments to it. Each
 * onResume starts PopulateChatTask, which GETs the post's comments, turns the JSON items into
 * ChatModel rows for ChatAdapter and, after a successful load, starts CallingPersonImageLoader
 * until the user's own picture has been set once. That loader reads CallingPersonImageRelativeUrl,
 * which only a successful populate stores, so it must run after one. Sending, by the keyboard's
 * send action or the button, runs SentChatTask, which POSTs the text as a form field and, on
 * success, clears the input and reloads the list. The progress spinner lives in the parent
 * activity's layout: populate shows it, and populate's end and onPause hide it.
 */
package com.solviza.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solviza.android.Extras.AddCommentRequestModel;
import com.solviza.android.Extras.ChatModel;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs inside a parent activity, since onCreate looks up the progress spinner through getParent();
 * started without a parent, that lookup fails.
 */
public class PostChatActivity extends SolvizaListActivity {
	/**
	 * Written by PopulateChatTask from the response's Data object and appended to base_path by
	 * CallingPersonImageLoader.
	 */
	private String CallingPersonImageRelativeUrl;
	private String postId;
	// Views
	private EditText chat_submit_text;
	private Button chat_submit_button;
	private ImageView chat_image_person;
	/**
	 * Inflated once and reused as the list header that marks an empty thread; it is added only
	 * while the loaded list is empty.
	 */
	private View chatEmpty;
	private ProgressBar activity_details_progress_spinner;

	// Context
	private Context mContext;
	private SolvizaApplication mSolvizaApplication;

	/**
	 * Becomes true only after a bitmap is decoded and shown, so a failed picture load is tried
	 * again after the next successful populate, and a successful one is never repeated for this
	 * instance.
	 */
	private Boolean CallingPersonImageLoaded = false;

	/**
	 * One Volley loader shared by every row's NetworkImageView.
	 */
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSolvizaApplication = getSolvizaApplication();

		// Storage of activity context for Toasts
		mContext = PostChatActivity.this;

		// Set content first
		setContentView(R.layout.post_activity_details_chat);

		// getExtras() returns null when the intent has no extras, so the intent must carry a
		// "PostId" string; both the GET and the POST URLs embed it.
		postId = getIntent().getExtras().getString("PostId");

		activity_details_progress_spinner = (ProgressBar) getParent().findViewById(
				R.id.activity_details_progress_spinner);

		mImageLoader = ImageQueue.getInstance(getApplicationContext()).getImageLoader();

		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A load still running would leave the parent's shared spinner visible while this screen
		// is paused until it finishes.
		activity_details_progress_spinner.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Run our async task
		new PopulateChatTask().execute();
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	private void initViews()
	{
		chat_submit_text = (EditText) findViewById(R.id.chat_submit_text);
		chat_submit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions fall through and return false
				// so the default handling applies.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// Blank input is never sent; the field is cleared instead and false lets the
					// editor go on with its default handling.
					if (!SolvizaApplication.isNullOrBlank(chat_submit_text.getText().toString())) {
						// No button disabling is needed here, because SentChatTask.onPreExecute
						// disables both the field and the button before posting.
						new SentChatTask().execute();
						HideTheKeyboard();
						return true;

					} else {
						chat_submit_text.setText("");
					}

				}
				return false;
			}
		});

		chat_submit_button = (Button) findViewById(R.id.chat_submit_button);
		chat_submit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!SolvizaApplication.isNullOrBlank(chat_submit_text.getText().toString())) {
					// Only the button path logs this event; the keyboard send action posts without
					// logging it.
					logEvent(mContext.getString(R.string.key_post_comment), null);
					new SentChatTask().execute();
					HideTheKeyboard();
					// The button stays disabled until SentChatTask ends or PopulateChatTask next
					// succeeds; both re-enable it in onPostExecute.
					chat_submit_button.setEnabled(false);
				} else {
					chat_submit_text.setText("");
				}
			}
		});

		chat_image_person = (ImageView) findViewById(R.id.chat_image_person);
		chatEmpty = View.inflate(mContext, R.layout.chat_list_empty, null);
	}

	private void HideTheKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chat_submit_text.getWindowToken(), 0);
	}

	/**
	 * Casts the adapter item at a list position back to the ChatModel that ChatAdapter holds.
	 */
	private ChatModel getModel(int position) {
		return ((ChatModel) (getListAdapter().getItem(position)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Caches each row's child views on first use, so a recycled row skips findViewById; getView
	 * stores it in the row's tag.
	 */
	private class ViewWrapper {
		View base;
		TextView ChatListRowTVName = null;
		TextView ChatListRowTVTimeStamp = null;
		TextView ChatListRowTVMessage = null;
		NetworkImageView ChatListRowImage = null;

		ViewWrapper(View base) {
			this.base = base;
		}

		TextView getName() {
			if (ChatListRowTVName == null) {
				ChatListRowTVName = (TextView) base.findViewById(R.id.chat_poster);
			}
			return (ChatListRowTVName);
		}

		TextView getTimeStamp() {
			if (ChatListRowTVTimeStamp == null) {
				ChatListRowTVTimeStamp = (TextView) base.findViewById(R.id.chat_time);
			}
			return (ChatListRowTVTimeStamp);
		}

		TextView getMessage() {
			if (ChatListRowTVMessage == null) {
				ChatListRowTVMessage = (TextView) base.findViewById(R.id.chat_message);
			}
			return (ChatListRowTVMessage);
		}

		NetworkImageView getOwnerImage() {
			if (ChatListRowImage == null) {
				ChatListRowImage = (NetworkImageView) base.findViewById(R.id.chat_image);
			}
			return (ChatListRowImage);
		}
	}

	private class ChatAdapter extends ArrayAdapter<ChatModel> {
		private ArrayList<ChatModel> chats;

		ChatAdapter(ArrayList<ChatModel> chat_item) {
			super(PostChatActivity.this, R.layout.chat_list_row, chat_item);
			chats = chat_item;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null convertView is a recycled row that already carries its ViewWrapper tag;
			// only new rows are inflated.
			View row = convertView;
			ChatModel chatModel = chats.get(position);
			ViewWrapper wrapper;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.chat_list_row, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}

			wrapper.getName().setText(chatModel.getFirstName());
			wrapper.getMessage().setText(chatModel.getComment());
			wrapper.getTimeStamp().setText(chatModel.getDate().toString());
			// The default and error images are set on every bind, so a recycled row shows the
			// blank placeholder while loading or on failure rather than the picture of an earlier
			// person.
			wrapper.getOwnerImage().setDefaultImageResId(R.drawable.blankuser);
			wrapper.getOwnerImage().setErrorImageResId(R.drawable.blankuser);
			wrapper.getOwnerImage().setImageUrl(chatModel.getImageUri(), mImageLoader);

			return (row);
		}

	}

	/**
	 * Downloads the signed-in user's picture over plain http from imagehost and decodes it into
	 * chat_image_person.
	 */
	private class CallingPersonImageLoader extends AsyncTask<Void, Void, Boolean> {
		private HttpEntity respEntity;
		private Integer mStatusCode;
		private Exception mException;
		private Bitmap userImage;

		@Override
		protected Boolean doInBackground(Void... image) {
			// Initialize entity in a finally block, it's a hassle but that's what we'll do
			try {
				// Initialize our HttpClient
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpGet mHttpGet = new HttpGet();
				// The path is base_path followed by the stored relative URL; a relative URL of
				// "/u/5.png" is appended directly, so it must start with its own slash.
				Uri uri = new Uri.Builder().scheme("http").authority(getString(R.string.imagehost))
						.path(getString(R.string.base_path) + CallingPersonImageRelativeUrl).build();
				mHttpGet.setURI(new URI(uri.toString()));
				HttpResponse response = null;
				Integer responseCount = 0;
				// responseCount runs 0 through 5 under the <= test, so up to six attempts are
				// made, and every exception counts as a failed attempt.
				while (response == null && responseCount <= 5) {
					try {
						response = httpClient.execute(mHttpGet);
					} catch (SocketTimeoutException e) {
						response = null;
					} catch (Exception e) {
						response = null;
					}
					responseCount++;
				}
				response.getStatusLine();

				// Collect the request parameters
				mStatusCode = response.getStatusLine().getStatusCode();
				// Store the returned HttpEntity for cleanup
				respEntity = response.getEntity();
				if (mStatusCode == 200) {
					// Buffering reads the whole body before decoding; the finally block then
					// consumes the original entity so the shared client's connection is released.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(respEntity);

					InputStream instream = bufHttpEntity.getContent();
					userImage = BitmapFactory.decodeStream(instream);
					instream.close();

					return true;
				} else {

					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs for success, non-200 and exceptions alike, because the client is shared
				// with other requests and its connection must be freed.
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			mException = null;
			mStatusCode = 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// decodeStream returns null for bytes it can't decode, so a 200 alone does not count
			// as loaded.
			if (result && userImage != null) {
				CallingPersonImageLoaded = true;
				chat_image_person.setImageBitmap(userImage);
			}

		}

	}

	private class PopulateChatTask extends AsyncTask<Void, Void, Boolean> {
		private HttpResponse response;
		private HttpEntity respEntity;
		private Integer mStatusCode;
		private ChatAdapter cAdapter;
		/**
		 * Each task instance starts with an empty list, so a reload replaces the rows rather than
		 * appending to them.
		 */
		private ArrayList<ChatModel> chatItemArrayList = new ArrayList<ChatModel>();
		private String title;
		private String result;
		private String message;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity_details_progress_spinner.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("static-access")
		@Override
		protected Boolean doInBackground(Void... urls) {
			// Initialize entity in a finally block, it's a hassle but that's what we'll do
			try {
				// Initialize our HttpClient
				HttpClient httpClient = mSolvizaApplication.getHttpClient();
				HttpGet mHttpGet = new HttpGet();

				// Append our query params to the URL
				String usersId = mSolvizaApplication.getLoggedInUserId();
				String userAuthToken = mSolvizaApplication.getUserAuthToken();
				// For user 42 and post 7 the path is base_path + "/users/42/posts/7/comments",
				// with the auth token as a query parameter.
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme)).authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/users/" + usersId + "/posts/" + postId + "/comments")
						.appendQueryParameter("authToken", userAuthToken).build();
				mHttpGet.setURI(new URI(uri.toString()));

				int server_id = 0;
				int user_id = 0;
				String FirstName = "";
				String LastName = "";
				String CreatedDate = "";
				String dateString = "";
				String CommentText = "";
				String ImageRelativeUrl = "";
				String imageUri = null;
				int attempts = 0;
				response = null;
				// Up to three attempts; exceptions are swallowed so the loop only ends on a
				// response or after the third try.
				while (response == null && attempts < 3) {
					try {
						response = httpClient.execute(mHttpGet);
					} catch (Exception e) {
						// Re-execute
					}
					attempts++;
				}

				// If the response came back empty, throw an exception
				if (response == null) {
					// message survives the throw and the catch below, so onPostExecute shows this
					// connection text instead of the generic one.
					message = "There was a problem with your connection. Please refresh.";
					throw new SolvizaException(message);
				}
				// Collect the request parameters
				if (response == null) {
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				}
				mStatusCode = response.getStatusLine().getStatusCode();

				// Store the returned HttpEntity for cleanup
				respEntity = response.getEntity();

				// If the request didn't succeed, pop an error
				if (mStatusCode == 200) {
					// Expects an object whose "Data" holds an "Items" array and a
					// "CallingPersonImageRelativeUrl" string; if either is missing a JSONException
					// reaches the generic catch and the load returns false.
					result = EntityUtils.toString(respEntity);
					JSONArray jsonResponse = new JSONArray();
					// Collect our JSON data
					JSONObject jObject = new JSONObject(result);
					JSONObject jData = jObject.getJSONObject("Data");
					JSONArray chat_items = jData.getJSONArray("Items");

					CallingPersonImageRelativeUrl = jData.getString("CallingPersonImageRelativeUrl");

					for (int numChats = 0; numChats < chat_items.length(); numChats++)
					{
						// isNull is true for a missing key as well as a JSON null, so each absent
						// text field becomes "" and an absent ImageUri becomes null.
						if (!chat_items.getJSONObject(numChats).isNull("FirstName")) {
							FirstName = chat_items.getJSONObject(numChats).getString("FirstName");
						} else {
							FirstName = "";
						}
						if (!chat_items.getJSONObject(numChats).isNull("LastName")) {
							LastName = chat_items.getJSONObject(numChats).getString("LastName");
						} else {
							LastName = "";
						}
						if (!chat_items.getJSONObject(numChats).isNull("CreatedDate"))
						{
							CreatedDate = chat_items.getJSONObject(numChats).getString("CreatedDate");
						} else {
							CreatedDate = "";
						}
						if (!chat_items.getJSONObject(numChats).isNull("CommentText")) {
							CommentText = chat_items.getJSONObject(numChats).getString("CommentText");
						} else {
							CommentText = "";
						}
						if (!chat_items.getJSONObject(numChats).isNull("ImageRelativeUrl")) {
							ImageRelativeUrl = chat_items.getJSONObject(numChats).getString("ImageRelativeUrl");
						} else {
							ImageRelativeUrl = "";
						}
						if (!chat_items.getJSONObject(numChats).isNull("ImageUri")) {
							imageUri = chat_items.getJSONObject(numChats).getString("ImageUri");
						} else {
							imageUri = null;
						}

						// CreatedDate must be a number in string form; a missing date leaves "",
						// which parseLong rejects, and that failure ends the whole load with
						// false.
						Long time = Long.parseLong(CreatedDate);
						DateHelper dateHelper = new DateHelper();
						dateString = dateHelper.formatChatTime(time);

						// server_id and user_id are never read from the response, so every row
						// gets 0 for both.
						ChatModel chatItem = new ChatModel(server_id, user_id, FirstName, LastName,
								dateString, CommentText, dateString, false, null, null, ImageRelativeUrl);
						chatItem.setImageUri(imageUri);
						chatItemArrayList.add(chatItem);
					}

					// Built on the background thread but attached only in onPostExecute, on the UI
					// thread.
					cAdapter = new ChatAdapter(chatItemArrayList);
					return true;
				} else {
					return false;

				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (SolvizaException se) {
				se.printStackTrace();
			} catch (Exception e) {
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
			// Reached only after one of the catches above, since the 200 and non-200 branches both
			// return inside the try.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// The empty-state header of an earlier load is taken off, and added again only
					// while the list is empty, before setListAdapter: a ListView must receive
					// headers while it has no adapter on older platform versions.
					getListView().removeHeaderView(chatEmpty);
					// cAdapter is always set when result is true, because that is the only path
					// that returns true.
					if (cAdapter.isEmpty()) {
						setListAdapter(null);
						getListView().addHeaderView(chatEmpty);
					}
					setListAdapter(cAdapter);

					chat_submit_button.setEnabled(true);
					// The picture depends on the relative URL stored by this successful load, so
					// it is requested only here.
					if (!CallingPersonImageLoaded) {
						new CallingPersonImageLoader().execute();
					}

				} else {
					// Only the no-response path sets message; non-200 statuses and parse failures
					// fall back to this text.
					if (message == null) {
						message = "An error occured loading the chat, please try again.";
					}
					Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
					toast.show();

				}
			} catch (Exception e) {

				CharSequence text = "Something happened uh oh :(";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(mContext, text, duration);
				toast.show();

			}
			// Outside the try, so the spinner is hidden even when the UI update throws.
			activity_details_progress_spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts one comment to the same comments URL that PopulateChatTask reads, then triggers a
	 * reload on success.
	 */
	private class SentChatTask extends AsyncTask<Void, Void, Boolean> {
		private HttpResponse response;
		private HttpEntity respEntity;
		private String result;
		private Integer mStatusCode;
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both controls stay disabled while the request is in flight, so the text can't be
			// edited or sent a second time.
			chat_submit_text.setEnabled(false);
			chat_submit_button.setEnabled(false);
		}

		@SuppressWarnings("static-access")
		@Override
		protected Boolean doInBackground(Void... nothing) {
			// Initialize entity in a finally block, it's a hassle but that's what we'll do
			try {
				// Append our query params to the URL
				String userAuthToken = mSolvizaApplication.getUserAuthToken();
				String userId = mSolvizaApplication.getLoggedInUserId();

				// Initialize our HttpClient and HttpPost object
				HttpClient httpClient = mSolvizaApplication.getHttpClient();

				HttpPost mHttpPost = new HttpPost();

				// Build our URI
				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme)).authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "/users/" + userId + "/posts/" + postId + "/comments")
						.appendQueryParameter("authToken", userAuthToken).build();

				// Encode it as a URI
				mHttpPost.setURI(new URI(uri.toString()));

				// Collect our data and create a model object
				String comment = chat_submit_text.getText().toString();
				// The field is disabled from onPreExecute on, so the text read here is the text
				// the user submitted.
				AddCommentRequestModel addCommentRequestModel = new AddCommentRequestModel(postId, comment);

				// Send it as a form-encoded body
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The body is a single form field; the comment "Hi there" is encoded as
				// comment=Hi+there.
				nameValuePairs.add(new BasicNameValuePair("comment", addCommentRequestModel.getComment()));

				mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// One attempt only; any failure sets message and throws, and the catch below turns
				// that into false.
				try {
					response = httpClient.execute(mHttpPost);
				} catch (SocketTimeoutException e) {
					response = null;
					message = "There was a problem getting your location. Please try again.";
					throw new SolvizaException(message);
				} catch (Exception e) {

					response = null;
					message = "There was a problem getting your location. Please try again.";
					throw new SolvizaException(message);
				}
				HttpEntity reqEntity = mHttpPost.getEntity();
				if (reqEntity != null) {
					// The request entity is consumed here, and the response entity in the finally
					// block below.
					reqEntity.consumeContent();
				}
				// Collect the request parameters
				mStatusCode = response.getStatusLine().getStatusCode();

				// Store the returned HttpEntity for cleanup
				respEntity = response.getEntity();

				// If the request didn't succeed, pop an error
				if (mStatusCode == 200) {
					// Read the response body
					result = EntityUtils.toString(respEntity);
					// Only the status decides success; the body is read in full so the entity is
					// drained before the finally block runs.
					return true;
				} else {
					return false;
				}
			} catch (SolvizaException e) {
				// message keeps whatever text was set before the throw, and onPostExecute shows
				// it.
				return false;

			} catch (Exception e) {
				return false;
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if (result) {
					// The comment is cleared only on success, so a failed send keeps the text for
					// another try.
					chat_submit_text.setText("");
					chat_submit_text.setEnabled(true);
					chat_submit_button.setEnabled(true);
					// The reload fetches the new comment from the server instead of inserting it
					// into the current adapter.
					new PopulateChatTask().execute();

				} else {
					// message is non-null only when execute itself failed. A non-200 status uses
					// the generic text. The controls come back so the comment can be sent again.
					chat_submit_text.setEnabled(true);
					chat_submit_button.setEnabled(true);
					if (message == null) {
						message = "An issue occured sending your message, please to try again.";
					}
					Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
					toast.show();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
