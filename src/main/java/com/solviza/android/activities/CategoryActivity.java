/*
 * Shows the posts of one category as a sectioned list for a chosen day, with a row of date buttons
 * across the top. onCreate reads the category, optional map bounds and start date from the intent,
 * builds the date buttons and starts a CategoryBuilder task. The task fetches one page of posts,
 * splits them into sponsored and suggested sections, and hands paging data back to onPostExecute.
 * There it grows or refreshes the shared SectionedAdapter and updates currentPage and the
 * load-more footer. Tapping a date, the clear-filter header or the footer builds a new
 * FilteredPostsRequest and starts another CategoryBuilder; PostAdapter and ViewWrapper draw the
 * rows.
 */
package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.DateSelectedIndicator;
import com.solviza.android.Extras.FilteredPostsRequest;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.Region;
import com.solviza.android.Extras.SectionedAdapter;
import com.solviza.android.Extras.WebViewContainer;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.SolvizaApplication.Helper;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ImageQueue;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for one category. The date strip, the paging state and the optional map region all
 * feed each FilteredPostsRequest that this class sends.
 */
public class CategoryActivity extends SolvizaListActivity
{
	/**
	 * Channel id from the "CategoryId" extra. Every request filters by it, and it is passed on
	 * when switching to the map view.
	 */
	private String categoryId;
	/**
	 * The latest load, page one or load-more, that can still be running. The date-change and
	 * clear-filter paths cancel it before starting a new one.
	 */
	private CategoryBuilder mBuilder;
	private ListView listView;
	/**
	 * Title-bar spinner, shown from onPreExecute until onPostExecute finishes.
	 */
	private View progressBar;
	private ImageLoader mImageLoader;
	private Context mContext;
	private View mListFooterRow;
	private View loadMoreRow;
	/**
	 * Last page number reported by the server. A load-more request asks for currentPage + 1, and
	 * onDateChange sets it back to 1.
	 */
	private int currentPage = 1;
	/**
	 * Day whose posts are listed, always taken as a local midnight. It is sent as the request's
	 * minimum date and passed on to other screens.
	 */
	private Date mSelectedDate;
	/**
	 * Map bounds from the intent, or null when not all four bounds were given. While it is
	 * non-null, the clear-filter header is shown and position 0 of the list clears it.
	 */
	private Region mRegion;
	private View mClearFilterHeader;
	/**
	 * Tracking-pixel web views, keyed by list position, so each position loads its tracking URL
	 * only once.
	 */
	private SparseArray<WebViewContainer> mAdWebViews;
	/**
	 * Number of date buttons, read from a resource. Buttons get view ids 1 to mDateCount.
	 */
	private int mDateCount;
	/**
	 * Marker under the selected date. It is added to the button container first, so it is always
	 * child 0.
	 */
	private DateSelectedIndicator mIndicator;
	private RelativeLayout mButtonContainer;
	private String mTitle = "";
	private SolvizaApplication solvizaApplication;
	/**
	 * Hint overlay for the date strip. onResume shows it while the helper flag is set, and tapping
	 * it clears the flag.
	 */
	private View dateHelper;

	/**
	 * Measured width of the first date button. onWindowFocusChanged adds it to scrollX when
	 * deciding whether to scroll.
	 */
	private float mDateButtonWidthBuffer = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or the window rejects
		// it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.categories_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_categories);

		progressBar = findViewById(R.id.categories_title_progress);
		// Row that PostAdapter shows at position 0 when it is built with a header.
		mListFooterRow = getLayoutInflater().inflate(R.layout.user_assistance_row, null);
		dateHelper = findViewById(R.id.date_helper);
		// Load-more footer. Its spinner and text swap while a CategoryBuilder runs, and it is
		// added to the list with the data object "loadMore".
		loadMoreRow = getLayoutInflater().inflate(R.layout.load_more_row, null);
		mDateCount = getResources().getInteger(R.integer.date_count);

		Bundle extras = getIntent().getExtras();
		categoryId = extras.getString("CategoryId");
		// A region is built only when all four bounds are present. The Region constructor takes
		// east, west, north, south.
		if (extras.containsKey("EastBound")
				&& extras.containsKey("WestBound")
				&& extras.containsKey("SouthBound")
				&& extras.containsKey("NorthBound"))
		{
			mRegion = new Region(extras.getDouble("EastBound"),
					extras.getDouble("WestBound"),
					extras.getDouble("NorthBound"),
					extras.getDouble("SouthBound"));
		}
		else
		{
			mRegion = null;
		}

		// A missing or non-positive "SelectedDate" falls back to today at 00:00:00.000 local time.
		long dateInMillis = extras.getLong("SelectedDate", -1);
		Calendar defaultCal = Calendar.getInstance();
		defaultCal.set(Calendar.HOUR_OF_DAY, 0);
		defaultCal.set(Calendar.MINUTE, 0);
		defaultCal.set(Calendar.SECOND, 0);
		defaultCal.set(Calendar.MILLISECOND, 0);
		mSelectedDate = dateInMillis > 0 ? new Date(dateInMillis) : defaultCal.getTime();

		TextView title = (TextView) findViewById(R.id.title_text);
        mTitle = extras.getString("CategoryName");
		title.setText(mTitle);


		
		mContext = this;
		solvizaApplication = getSolvizaApplication();

		// Set up request for initial posts
		FilteredPostsRequest filter = new FilteredPostsRequest();
		filter.setPageNumber(currentPage);
	    filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
	    filter.setPersonId( solvizaApplication.getLoggedInUserId());
	    filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
	    filter.setChannelId(categoryId);
	    // Bounds are sent as strings, and only when a region came with the intent.
	    if (mRegion != null)
	    {
	    	filter.setEastBound(String.valueOf(mRegion.getEastBound()));
	    	filter.setWestBound(String.valueOf(mRegion.getWestBound()));
	    	filter.setNorthBound(String.valueOf(mRegion.getNorthBound()));
	    	filter.setSouthBound(String.valueOf(mRegion.getSouthBound()));
	    }
	    // The "Z" pattern gives the local zone offset. For a time of 1400000000000 at offset -0500
	    // the minimum date becomes "/Date(1400000000000-0500)/".
	    SimpleDateFormat format = new SimpleDateFormat("Z");
	    filter.setMinimumDate("/Date(" + String.valueOf(mSelectedDate.getTime()) +
	    		format.format(mSelectedDate.getTime()) + ")/");

		// Launch initial request
		mBuilder = new CategoryBuilder();
		// The first page loads in the background while the rest of the screen is built.
		mBuilder.execute(filter);
		    
		mImageLoader = ImageQueue.getInstance(getApplicationContext()).getImageLoader();

		// Set up scrollview
		mButtonContainer = (RelativeLayout)findViewById(R.id.categories_date_button_container);
		// Inflated against the container for its layout params, but added by hand and kept hidden
		// until a date is marked selected.
		mIndicator =
				(DateSelectedIndicator)getLayoutInflater()
				.inflate(R.layout.date_selected_indicator, mButtonContainer, false);
		mIndicator.setVisibility(View.GONE);
		mButtonContainer.addView(mIndicator);

		// scrollX ends up as the x position of the button matching mSelectedDate. It stays 0 if no
		// button matches.
		scrollX = 0;
		// Button i stands for today plus i - 1 days, at local midnight, so its time can be
		// compared exactly with mSelectedDate.
		for (int i = 1; i <= mDateCount; i++)
		{
			Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.DATE, i - 1);

			TextView month = null;
			// A month label goes before each button that falls on the 1st, except the first
			// button, which never gets one.
			if (c.get(Calendar.DATE) == 1 && i != 1)
			{
				month = (TextView)getLayoutInflater()
						.inflate(R.layout.date_month_separator, mButtonContainer, false);
				// Label ids start above the button ids 1 to mDateCount, so the two never clash.
				// With 30 buttons and March (MONTH 2), the id is 30 + 1 + 2 = 33.
				month.setId(mDateCount + 1 + c.get(Calendar.MONTH));
				SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
				monthFormatter.setCalendar(c);
				month.setText(monthFormatter.format(c.getTime()));
				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				// The label sits right of the previous button, whose id is i - 1, and the button
				// itself is then placed right of the label.
				params.addRule(RelativeLayout.RIGHT_OF, i - 1);
				month.setLayoutParams(params);
				mButtonContainer.addView(month);
			}

			View button =
					getLayoutInflater().inflate(R.layout.date_button, mButtonContainer, false);

			SimpleDateFormat dayOfWeek = new SimpleDateFormat("E");
			dayOfWeek.setCalendar(c);

			((TextView)button.findViewById(R.id.date_text))
			.setText(i == 1 ? "Today" : dayOfWeek.format(c.getTime()));
			((TextView)button.findViewById(R.id.date_number)).setText(String.valueOf(c.get(Calendar.DATE)));

			// The selected day and every later day get the highlighted look. Only an exact match
			// also places the indicator and sets scrollX.
			if (c.getTimeInMillis() >= mSelectedDate.getTime())
			{
				// Measuring the container before this button is added gives the width of
				// everything to its left, which is this button's x position.
				if (c.getTimeInMillis() - mSelectedDate.getTime() == 0)
				{
					mButtonContainer.measure(0, 0);
					scrollX = mButtonContainer.getMeasuredWidth();
					button.measure(0, 0);

					Resources r = getResources();
			        mIndicator.setVisibility(View.VISIBLE);
					float backgroundDateSelectedWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							27, r.getDisplayMetrics());
					// Centres a 27dp-wide highlight in the button. The marker's y is 50dp - 24dp -
					// 3.6dp = 22.4dp, converted to pixels.
					float xOffset = button.getMeasuredWidth() / 2.0f -
							backgroundDateSelectedWidthPx / 2;
					float indicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							24, r.getDisplayMetrics());
					float buttonHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							50, r.getDisplayMetrics());
					float yOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							3.6f, r.getDisplayMetrics());
					mIndicator.setX(scrollX + xOffset + button.findViewById(R.id.background_date_selected).getX() +
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									r.getInteger(R.integer.date_indicator_padding_left),
									r.getDisplayMetrics()));
					mIndicator.setY(buttonHeight - indicatorHeight - yOffset);
				}

				View selectedView = button.findViewById(R.id.background_date_selected);
				if (selectedView != null)
				{
					selectedView.setVisibility(View.VISIBLE);
				}
				TextView dateNumber = (TextView)button.findViewById(R.id.date_number);
				if (dateNumber != null)
				{
					dateNumber.setTextColor(Color.WHITE);
				}
			}

			// The tag holds the button's Calendar. Click handling and setFutureDatesSelected read
			// it back to get the date.
			button.setTag(c);
			// A tap clears all highlights, marks the tapped date, moves the marker under it,
			// highlights every later date and reloads the list.
			button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					View selectedView = v.findViewById(R.id.background_date_selected);
					TextView dateNumber = (TextView)v.findViewById(R.id.date_number);

					// Must run before the tapped button is re-marked, because it hides every
					// background and the marker itself.
					resetSelectedDates();

					Resources r = getResources();
					if (selectedView != null)
					{
						selectedView.setVisibility(View.VISIBLE);
				        mIndicator.setX(v.getX() + selectedView.getX() +
				        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										r.getInteger(R.integer.date_indicator_padding_left),
										r.getDisplayMetrics()));
					}
					else
					{
						// Without a highlight background, the marker is centred on the button
						// using the same 27dp width as in onCreate.
						float backgroundDateSelectedWidthPx =
								TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										27, r.getDisplayMetrics());
				        float offset = v.getMeasuredWidth() / 2.0f -
								backgroundDateSelectedWidthPx / 2;
				        mIndicator.setX(v.getX() + offset +
				        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										r.getInteger(R.integer.date_indicator_padding_left),
										r.getDisplayMetrics()));
					}
					if (dateNumber != null)
					{
						dateNumber.setTextColor(Color.WHITE);
						// Centres the marker vertically on the date number, using the heights from
						// the current layout.
						mIndicator.setY(dateNumber.getY() + (dateNumber.getHeight() / 2.0f) -
								(mIndicator.getHeight() / 2.0f));
					}
					mIndicator.setVisibility(View.VISIBLE);

					// A button with no Calendar tag changes only the highlight and triggers no
					// reload.
					Calendar cal = (Calendar)v.getTag();
					if (cal != null)
					{
						setFutureDatesSelected(cal.getTimeInMillis());
						onDateChange(cal);
					}
				}
			});

			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every button gets its own index as id so that the next button or month label can be
			// placed RIGHT_OF it. The first button is pinned to the left edge.
			if (i == 1)
			{
				button.setId(i);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else if (month != null)
			{
				button.setId(i);
				params.addRule(RelativeLayout.RIGHT_OF, month.getId());
			}
			else
			{
				button.setId(i);
				params.addRule(RelativeLayout.RIGHT_OF, i - 1);
			}

			button.setLayoutParams(params);
			mButtonContainer.addView(button);
			// The first button's measured width is kept as the scroll slack used in
			// onWindowFocusChanged.
			if (i == 1)
			{
				button.measure(0, 0);
				mDateButtonWidthBuffer = button.getMeasuredWidth();
			}
			mAdWebViews = new SparseArray<WebViewContainer>();
		}

		// Switch to the map view when the title icon is tapped
		ImageView listIcon = (ImageView) findViewById(R.id.title_action_icon);
		// Saves "Map" as the preferred plans view, then swaps this screen for the map screen with
		// the same category and date. finish() keeps the two screens from stacking.
		listIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString("plans_view_settings", "Map").apply();
				Intent intent = new Intent(CategoryActivity.this, PlansMapActivity.class);
				intent.putExtra("SelectedDate", mSelectedDate.getTime());
				intent.putExtra("CategoryId", categoryId);
				intent.putExtra("CategoryName", mTitle);
				startActivity(intent);
				finish();
			}
		});

		listIcon.setColorFilter(Color.WHITE);

        mClearFilterHeader = this.getLayoutInflater().inflate(R.layout.header_clear_map_filter, null);

		// Section captions use the light grey header layout with the powered-by line hidden.
		// onPostExecute builds the same header if no adapter is set.
		SectionedAdapter adapter =  new SectionedAdapter()
		{
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent)
			{
				TextView captionView = null;
				if (convertView == null)
				{
	                convertView = getLayoutInflater().inflate(R.layout.header_listview_lightgrey, null);
				}

                captionView = (TextView)convertView.findViewById(R.id.header_caption);
                captionView.setText(caption);
                convertView.findViewById(R.id.header_powered_by).setVisibility(View.GONE);

                return convertView;
            }
        };

        // The clear-filter header is added once and before setListAdapter, which older platform
        // versions require.
        if (getListView().getHeaderViewsCount() == 0)
        {
	        getListView().addHeaderView(mClearFilterHeader);
        }

        if (mRegion != null)
        {
	        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.VISIBLE);
	        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.VISIBLE);
        }
        else
        {
	        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.GONE);
	        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.GONE);
        }

        this.setListAdapter(adapter);

		// Dismissing the hint turns the date helper off in the application object, so onResume
		// will not show it again.
		dateHelper.setOnClickListener(new OnClickListener()
        {
			@Override
            public void onClick(View v)
            {
				solvizaApplication.setShowHelper(Helper.Date, false);
	            dateHelper.setVisibility(View.GONE);
            }
        });

		// A click-through URL that arrives with the intent goes to loadClickUrl once the screen is
		// set up.
		String clickthruUrl = extras.getString("ClickthruUrl");
		if (clickthruUrl != null)
		{
			loadClickUrl(clickthruUrl);
		}
	}

	/**
	 * Unmarks every date button and hides the marker. The loop starts at 1 to skip the marker,
	 * which is child 0.
	 */
	private void resetSelectedDates()
	{
		mIndicator.setVisibility(View.INVISIBLE);
		for (int i = 1; i < mButtonContainer.getChildCount(); i++)
		{
			View button = mButtonContainer.getChildAt(i);
			// Month labels are not RelativeLayouts. When one is met, the index moves to the next
			// child, which is the button placed after it.
			if (!(button instanceof RelativeLayout))
			{
				button = mButtonContainer.getChildAt(++i);
			}
			button.findViewById(R.id.background_date_selected).setVisibility(View.INVISIBLE);
			((TextView)button.findViewById(R.id.date_number)).setTextColor(Color.BLACK);
		}
	}

	/**
	 * Marks every button whose tagged time is strictly after selectedTime, using the same
	 * child-skipping walk as resetSelectedDates. The tapped button is marked by its click handler.
	 */
	private void setFutureDatesSelected(long selectedTime)
	{
		for (int i = 1; i < mButtonContainer.getChildCount(); i++)
		{
			View button = mButtonContainer.getChildAt(i);
			if (!(button instanceof RelativeLayout))
			{
				button = mButtonContainer.getChildAt(++i);
			}

			long buttonTime = ((Calendar)button.getTag()).getTimeInMillis();
			if (buttonTime > selectedTime)
			{
				button.findViewById(R.id.background_date_selected).setVisibility(View.VISIBLE);
				((TextView)button.findViewById(R.id.date_number)).setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Re-shows the date hint while its flag is set, sends the rating event, and makes the
	 * clear-filter header match the current region.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (solvizaApplication.showHelper(Helper.Date))
		{
            dateHelper.setVisibility(View.VISIBLE);
		}
		
		Apptentive.engage(this, "show_rating");

        if (mRegion != null)
        {
	        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.VISIBLE);
	        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.VISIBLE);
        }
        else
        {
	        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.GONE);
	        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.GONE);
        }
	}

	/**
	 * Scroll target for the date strip, set in onCreate.
	 */
	private int scrollX;

	/**
	 * Scrolls the date strip so the selected date can be seen once the window has focus. Scrolling
	 * now would happen before the views have sizes.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		final HorizontalScrollView sv = (HorizontalScrollView)this.findViewById(R.id.categories_scrollview);
		// Scrolls when the view is left of scrollX plus one button width, or when the target is
		// past the right edge. With scrollX 400, a 60px buffer and the view at 0, 0 < 460, so it
		// scrolls to 400.
		if (sv.getScrollX() < (scrollX + mDateButtonWidthBuffer) || scrollX > sv.getScrollX() + sv.getWidth())
		{
			// Posting runs the scroll after the pending layout pass, once the scroll view has its
			// size.
			sv.post(new Runnable() {			
				@Override
				public void run() {
			        sv.scrollTo(scrollX, 0);
				}
			});
		}
	}

	/**
	 * Broadcasts the selected date on the "updatedate" action so other screens can follow it, then
	 * leaves as usual.
	 */
	@Override
	public void onBackPressed() {
		Bundle bundle = new Bundle();
		bundle.putLong("SelectedDate", mSelectedDate.getTime());
		Intent intent = new Intent("com.solviza.android.plans.updatedate");
		intent.putExtras(bundle);
		sendBroadcast(intent);
		super.onBackPressed();
	}

	/**
	 * Turns each JSON object into a PostModel. If parsing fails, the posts built before the
	 * failure are returned and the rest are dropped.
	 */
	private ArrayList<PostModel> getListFromJSON(JSONArray postJSONArray)
	{
		// convert each JSON object to a PostModel and add it to the list
		ArrayList<PostModel> posts = new ArrayList<PostModel>();
		try
		{
			for (int i = 0; i < postJSONArray.length(); i++)
			{
				PostModel post = new PostModel(postJSONArray.getJSONObject(i));
				posts.add(post);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return posts;
	}

	/**
	 * Casts the list adapter's item. Callers check first that the item at that position is a
	 * PostModel.
	 */
	private PostModel getModel(int position)
	{
		return ((PostModel)(getListView().getAdapter().getItem(position)));
	}

	/**
	 * Handles taps on the clear-filter header, on posts and ads, and on the load-more footer.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id)
	{
		// if they pressed the "Clear Map Filter" header, run this query
		// again without the region filter
		if (mRegion != null && position == 0)
		{
			// Stores "List" as the preferred plans view, then drops the region and reloads the
			// same date from page 1 without bounds.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefs.edit().putString("plans_view_settings", "List").apply();
			
            mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.GONE);
            mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.GONE);
			mRegion = null;
			currentPage = 1;
			FilteredPostsRequest filter = new FilteredPostsRequest();
			filter.setPageNumber(currentPage);
		    filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
		    filter.setPersonId( solvizaApplication.getLoggedInUserId());
		    filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
		    filter.setChannelId(categoryId);
		    SimpleDateFormat format = new SimpleDateFormat("Z");
		    filter.setMinimumDate("/Date(" + String.valueOf(mSelectedDate.getTime()) +
		    		format.format(mSelectedDate.getTime()) + ")/");

		    // Cancels only a running load, so its onPostExecute cannot mix region-filtered results
		    // with the new ones.
		    if (mBuilder != null && mBuilder.getStatus() == AsyncTask.Status.RUNNING)
		    {
		    	mBuilder.cancel(true);
		    }
			mBuilder = new CategoryBuilder();
			mBuilder.execute(filter);
		}
		else
		{
			// Besides posts, the adapter can return the footer's "loadMore" data object or section
			// entries, and those are told apart by type.
			Object item = getListView().getAdapter().getItem(position);
	
			// make sure it was the object not the divider they click on
			if (item instanceof PostModel)
			{
				PostModel postModel = getModel(position);
				// Web ads open WebActivity at the ticketing URL. All other post types open the
				// detail screen with the post's JSON.
				if (postModel.getType() == PostModel.PostType.WebAd)
				{
					HashMap<String, String> seg = new HashMap<String, String>();
					seg.put(mContext.getString(R.string.seg_channel), mTitle);
					logEventWithTitle(mContext.getString(R.string.key_advertisement_select), seg, postModel.getTitle());
					Intent webIntent = new Intent(mContext, WebActivity.class);
					webIntent.putExtra("Url", postModel.getTicketingUrl());
					webIntent.putExtra("NoGuess", false);
					if (postModel.getClickthruUrl() != null)
					{
						webIntent.putExtra("ClickthruUrl", postModel.getClickthruUrl());
					}
					startActivity(webIntent);
				}
				else
				{
					HashMap<String, String> seg = new HashMap<String, String>();
					seg.put(mContext.getString(R.string.seg_channel), mTitle);
					// Posts of any type other than Activity are logged as advertisement
					// selections. Activity posts are logged as post selections with their source.
					if (postModel.getType() != PostModel.PostType.Activity)
					{
						logEventWithTitle(mContext.getString(R.string.key_advertisement_select), seg, postModel.getTitle());
					}
					else
					{
						seg.put(mContext.getString(R.string.seg_notification), "no");
						seg.put(mContext.getString(R.string.seg_post_source), "List Select Channel");
						logEventWithTitle(mContext.getString(R.string.key_post_select), seg, postModel.getTitle());
					}

					Intent intent = new Intent(this, PostDetailTabActivity.class);
					intent.putExtra("PostId", postModel.getId());
					intent.putExtra("Post", postModel.toJSONString());
					if (postModel.getClickthruUrl() != null)
					{
						intent.putExtra("ClickthruUrl", postModel.getClickthruUrl());
					}
					startActivity(intent);
				}
			}
			else if (item.equals("loadMore"))
			{
				// Requests the next page with the current region and date. The result is appended
				// to the Suggested section when its page number is above currentPage.
				HashMap<String, String> seg = new HashMap<String, String>();
				seg.put(mContext.getString(R.string.seg_channel), mTitle);
				logEvent(mContext.getString(R.string.key_load_more), seg);
				FilteredPostsRequest filter = new FilteredPostsRequest();
				filter.setPageNumber(currentPage + 1);
			    filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
			    filter.setPersonId( solvizaApplication.getLoggedInUserId());
			    filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
			    filter.setChannelId(categoryId);
			    if (mRegion != null)
			    {
			    	filter.setEastBound(String.valueOf(mRegion.getEastBound()));
			    	filter.setWestBound(String.valueOf(mRegion.getWestBound()));
			    	filter.setNorthBound(String.valueOf(mRegion.getNorthBound()));
			    	filter.setSouthBound(String.valueOf(mRegion.getSouthBound()));
			    }
			    SimpleDateFormat format = new SimpleDateFormat("Z");
			    filter.setMinimumDate("/Date(" + String.valueOf(mSelectedDate.getTime()) +
			    		format.format(mSelectedDate.getTime()) + ")/");
			    
				// Kept in mBuilder, so a date change or filter clear cancels it while it runs.
				mBuilder = new CategoryBuilder();
				mBuilder.execute(filter);
			}
		}
	}

	/**
	 * Called by a date button. It resets paging to page 1 and reloads for the new day, with the
	 * region bounds while the map filter is on, as onCreate and load-more do.
	 */
	public void onDateChange(Calendar date)
	{
		currentPage = 1;
		mSelectedDate = date.getTime();
		FilteredPostsRequest filter = new FilteredPostsRequest();
		filter.setPageNumber(currentPage);
	    filter.setPageSize(getResources().getInteger(R.integer.posts_page_size));
	    filter.setPersonId( solvizaApplication.getLoggedInUserId());
	    filter.setCallingPersonId(solvizaApplication.getLoggedInUserId());
	    filter.setChannelId(categoryId);
	    if (mRegion != null)
	    {
	    	filter.setEastBound(String.valueOf(mRegion.getEastBound()));
	    	filter.setWestBound(String.valueOf(mRegion.getWestBound()));
	    	filter.setNorthBound(String.valueOf(mRegion.getNorthBound()));
	    	filter.setSouthBound(String.valueOf(mRegion.getSouthBound()));
	    }
	    SimpleDateFormat format = new SimpleDateFormat("Z");
	    filter.setMinimumDate("/Date(" + String.valueOf(date.getTimeInMillis()) +
	    		format.format(date.getTime()) + ")/");

	    if (mBuilder != null && mBuilder.getStatus() == AsyncTask.Status.RUNNING)
	    {
	    	mBuilder.cancel(true);
	    }
		mBuilder = new CategoryBuilder();
		mBuilder.execute(filter);
	}

	/**
	 * Fetches one page of posts and returns a paging map with "CurrentPage" and "HasMore" (1 or
	 * 0), or null on failure. Its lists and error message are read back in onPostExecute on the UI
	 * thread.
	 */
	private class CategoryBuilder extends
			AsyncTask<FilteredPostsRequest, Void, HashMap<String, Integer>>
	{
		private Exception mException;
		private HttpEntity respEntity;
		private Integer mStatusCode;
		private ArrayList<PostModel> sponsored;
		private ArrayList<PostModel> suggested;
		private SectionedAdapter adapter;
		/**
		 * These views are looked up when the task is built, so loadMoreRow must already be
		 * inflated.
		 */
		private View loadMoreText = loadMoreRow.findViewById(R.id.load_more_text);
		private ProgressBar loadMoreSpinner = (ProgressBar)loadMoreRow.findViewById(R.id.load_more_spinner);
		private String message;
		

		@Override
		protected void onPreExecute()
		{
			mException = null;
			mStatusCode = 0;

			progressBar.setVisibility(View.VISIBLE);
			loadMoreText.setVisibility(View.GONE);
			loadMoreSpinner.setVisibility(View.VISIBLE);

		}

		/**
		 * Sends the filter as JSON with the auth token and an appVersion header, trying the
		 * request up to 3 times. A non-200 status, a missing response or a parse error all return
		 * null.
		 */
		@Override
		protected HashMap<String, Integer> doInBackground(FilteredPostsRequest... params)
		{
			try
			{
				FilteredPostsRequest filter = params[0];
				HttpClient httpClient = solvizaApplication.getHttpClient();
				HttpGet request = new HttpGet();
	
				String userToken = solvizaApplication.getUserAuthToken();

				Gson gson = new Gson();
				// The whole request object goes into one "filteredPostsRequest" query parameter.
				String json = gson.toJson(filter);

				Uri uri = new Uri.Builder().scheme(getString(R.string.base_scheme))
						.authority(getString(R.string.host))
						.path(getString(R.string.base_path) + "posts/FilteredPlans")
						.appendQueryParameter("authToken", userToken)
						.appendQueryParameter("filteredPostsRequest", json)
						.build();
				request.setURI(new URI(uri.toString()));

				// Add app version header
				String vers = mContext.getPackageManager().getPackageInfo(
						mContext.getApplicationInfo().packageName, 0).versionName;
				request.addHeader(new BasicHeader("appVersion", vers));

				HttpResponse resp = null;
				int attempts = 0;
				// Any failure to send counts as an attempt and leaves resp null. After three
				// failures the connection message is kept for the toast.
				final int maxAttempts = 3;//How many attempts to make in error situations, after which we give up.

				while (resp == null && attempts < maxAttempts)
				{
					try
					{
						// Execute
						resp = httpClient.execute(request);
					}
					catch (Exception e)
					{
						//Do nothing, this will result in resp == null again
					}
					attempts++;
				}

				if (resp == null)
				{
					message = "There was a problem with your connection. Please try again.";
					throw new SolvizaException(message);
				}
				else
				{
					resp.getStatusLine();
					mStatusCode = resp.getStatusLine().getStatusCode();
					respEntity = resp.getEntity();
				}

				// Other status codes skip parsing and fall through to the null return.
				if (mStatusCode == HttpStatus.SC_OK)
				{
					String result = EntityUtils.toString(respEntity);
					JSONObject jObject = new JSONObject(result);
					
					// retrieve the data object
					JSONObject postObject = jObject.getJSONObject("Data");
	
					// split the items into sponsored and suggested posts
					sponsored = new ArrayList<PostModel>();
					suggested = new ArrayList<PostModel>();
					PostModel post;
					// Sponsored posts and suggested posts go to separate sections, in server
					// order.
					if (postObject != null)
					{
						ArrayList<PostModel> posts = getListFromJSON(postObject.getJSONArray("Items"));
						for (Iterator<PostModel> postItr = posts.iterator(); postItr.hasNext(); /*nop*/)
						{
							post = postItr.next();
							if (post.getIsSponsored())
							{
								sponsored.add(post);
							}
							else
							{
								suggested.add(post);
							}
						}
					}

					HashMap<String, Integer> data = null;
					// Paging data comes from the server when it sends both fields. Failing that, a
					// non-empty sponsored list counts as a single final page. Otherwise the result
					// is null and the toast appears, even after a 200.
					if (postObject != null && postObject.has("CurrentPage") && postObject.has("HasMore"))
					{
						data = new HashMap<String, Integer>();
						data.put("CurrentPage", postObject.getInt("CurrentPage"));
						data.put("HasMore", postObject.getBoolean("HasMore") ? 1 : 0);
					}
					else if (sponsored != null && !sponsored.isEmpty())
					{
						data = new HashMap<String, Integer>();
						data.put("CurrentPage", 1);
						data.put("HasMore", 0);
					}

					return data;
				}
			}
			catch (SolvizaException se)
			{
				// connection problem; the message is shown in onPostExecute
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The response body is released on every path, including after a parse failure.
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

			return null;
		}

		/**
		 * Applies a result to the shared adapter on the UI thread and updates paging. A null
		 * result shows a toast. The spinners and cached lists are reset either way.
		 */
		@Override
		protected void onPostExecute(HashMap<String, Integer> result)
		{
			if (result != null)
			{
				try
				{
					// The adapter set in onCreate is normally reused. The branch below rebuilds
					// it, with footer and header, only when none is set.
					adapter = (SectionedAdapter)getListAdapter();
					if (adapter == null)
				    {
				        adapter = new SectionedAdapter()
				        {
				                protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent)
				                {
				                	TextView captionView = null;
		                            	
	                            	if (convertView == null)
	                            	{
				                        convertView = getLayoutInflater().inflate(R.layout.header_listview_lightgrey, null);
	                            	}
		                            	
                                    captionView = (TextView)convertView.findViewById(R.id.header_caption);
                                    captionView.setText(caption);
                                    convertView.findViewById(R.id.header_powered_by).setVisibility(View.GONE);
				
				                    return convertView;
				                }
				        };
				        getListView().addFooterView(loadMoreRow, "loadMore", true);
				        if (getListView().getHeaderViewsCount() == 0)
				        {
					        getListView().addHeaderView(mClearFilterHeader);
				        }
				        if (mRegion != null)
				        {
					        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.VISIBLE);
					        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.VISIBLE);
				        }
				        else
				        {
					        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.GONE);
					        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.GONE);
				        }
				        setListAdapter(adapter);
				    }
					
					// The sponsored section is added only once. Later sponsored lists are dropped
					// while that section exists.
					if (sponsored != null && !sponsored.isEmpty())
					{
						String key = getResources().getString(R.string.sponsored_section_title);
						if (!adapter.hasAdapter(key))
						{
							adapter.addSection(key, new PostAdapter(sponsored));						
					        if (getListView().getHeaderViewsCount() == 0)
					        {
						        getListView().addHeaderView(mClearFilterHeader);
					        }
					        if (mRegion != null)
					        {
						        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.VISIBLE);
						        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.VISIBLE);
					        }
					        else
					        {
						        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.GONE);
						        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.GONE);
					        }
					        setListAdapter(adapter);
						}
					}

					if (suggested != null && !suggested.isEmpty())
					{
						String key = "Suggested";
						if (adapter.hasAdapter(key))
						{
							// The section already exists: append a later page or merge a refreshed one
							PostAdapter suggestedAdapter = (PostAdapter)adapter.getAdapter(key);

							// A later page is appended. A page at or below currentPage counts as a
							// refresh and is merged. For example, with currentPage 1 a load-more
							// response for page 2 appends, while a reload after a date change
							// (page 1) merges.
							if (result.containsKey("CurrentPage") && result.get("CurrentPage") > currentPage)
							{
								suggestedAdapter.addAll(suggested);
							}
							else
							{
								suggestedAdapter.mergePosts(suggested);
							}

							adapter.notifyDataSetChanged();
						}
						else
						{
							adapter.addSection(key, new PostAdapter(suggested));
							if (getListView().getHeaderViewsCount() == 0)
					        {
						        getListView().addHeaderView(mClearFilterHeader);
					        }
					        if (mRegion != null)
					        {
						        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.VISIBLE);
						        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.VISIBLE);
					        }
					        else
					        {
						        mClearFilterHeader.findViewById(R.id.separator).setVisibility(View.GONE);
						        mClearFilterHeader.findViewById(R.id.header_clear_map_filter_text).setVisibility(View.GONE);
					        }
					        setListAdapter(adapter);
						}
					}
					
					// The footer is added back if a previous last page removed it.
					if (getListView().getFooterViewsCount() < 1)
					{
						getListView().addFooterView(loadMoreRow, "loadMore", true);
					}

					// Remove the loadMoreFooter if it is the last page
					if (result.containsKey("HasMore") && result.get("HasMore") == 0)
					{
						// When the server reports no further pages, the footer is removed so
						// load-more cannot be tapped.
						getListView().removeFooterView(loadMoreRow);
					}

					if (result.containsKey("CurrentPage"))
					{
						// Updated last, so the page comparison above uses the value from before
						// this response.
						currentPage = result.get("CurrentPage");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
			else
			{
				// Uses the connection message saved in doInBackground, or a general one.
				String text = message != null ? message : "Connection problem. Please try again.";
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(mContext, text, duration);
				toast.show();
			}

			// Lists are cleared so the task keeps no posts once it finishes.
			progressBar.setVisibility(View.GONE);
			sponsored = null;
			suggested = null;
			loadMoreText.setVisibility(View.VISIBLE);
			loadMoreSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds together a row's ViewWrapper, its post, an image URL and an ad flag.
	 */
	private class UserImageInfo
	{
		private ViewWrapper viewWrapper;
		private PostModel postModel;
		private String Url;
		private boolean isAd;

		public ViewWrapper getViewWrapper()
		{
			return viewWrapper;
		}

		public void setViewWrapper(ViewWrapper viewWrapper)
		{
			this.viewWrapper = viewWrapper;
		}

		public String getUrl()
		{
			return Url;
		}

		public void setUrl(String url)
		{
			Url = url;
		}

		public UserImageInfo(ViewWrapper viewWrapper, String url, PostModel model)
		{
			this.viewWrapper = viewWrapper;
			postModel = model;
			Url = url;
		}

		public UserImageInfo(ViewWrapper viewWrapper, String url, PostModel model, boolean isAd)
		{
			this.viewWrapper = viewWrapper;
			postModel = model;
			Url = url;
			this.isAd = isAd;
		}

		public PostModel getPostModel()
		{
			return postModel;
		}

		public void setPostModel(PostModel postModel)
		{
			this.postModel = postModel;
		}

		public void setIsAd(boolean isAd)
		{
			this.isAd = isAd;
		}

		public boolean isAd()
		{
			return isAd;
		}
	}

	/**
	 * Draws the posts of one section from a list it shares with ArrayAdapter. It can put a header
	 * row at position 0 and picks separate layouts for ads and posts.
	 */
	private class PostAdapter extends ArrayAdapter<PostModel>
	{
		private ArrayList<PostModel> posts;
		private boolean hasHeader;

		/**
		 * Builds an adapter with no header row.
		 */
		PostAdapter(ArrayList<PostModel> posts)
		{
			this(posts, false);
		}

		PostAdapter(ArrayList<PostModel> posts, boolean addUserAssistanceHeader)
		{
			super(CategoryActivity.this, R.layout.plans_list_row, posts);
			if (addUserAssistanceHeader)
			{
				hasHeader = true;
			}

			this.posts = posts;
		}

		/**
		 * Reuses a recycled row through its ViewWrapper tag, then fills it as an ad or a post. It
		 * also attaches a tracking web view when the post has a tracking URL.
		 */
		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			PostModel.PostType type = PostModel.PostType.Activity;
			// The header row is the shared mListFooterRow and is returned unchanged.
			if (position == 0 && hasHeader)
			{
				row = mListFooterRow;
			}
			else
			{
				PostModel postModel = posts.get(position);
				type = postModel.getType();
				ViewWrapper wrapper = null;

				if (row == null)
				{
					LayoutInflater inflater = getLayoutInflater();

					// View type 1 rows use the ad layout. The list recycles rows within a view
					// type, so the wrapper always matches the layout.
					if (getItemViewType(position) == 1)
					{
						row = inflater.inflate(R.layout.advertisement_row, parent, false);
					}
					else
					{
						row = inflater.inflate(R.layout.plans_list_row, parent, false);
					}

					wrapper = new ViewWrapper(row);
					row.setTag(wrapper);
				}
				else
				{
					wrapper = (ViewWrapper)row.getTag();
				}
				//Advertisement row item
				if (type == PostModel.PostType.ActivityAd || type == PostModel.PostType.ChannelAd || type == PostModel.PostType.DisplayAd || type == PostModel.PostType.WebAd)
				{
					// Every ad type except display ads shows the arrow. Only display ads make
					// their row clickable, and isEnabled turns them off as list items.
					wrapper.showAdArrow(type != PostModel.PostType.DisplayAd);
					
					wrapper.getAdImage().setImageUrl(postModel.getImageUri(), mImageLoader);
					row.setClickable(type == PostModel.PostType.DisplayAd);
				}
				else
				{
					// Post title
					wrapper.getPostTitle().setText(postModel.getTitle());

					String locationName;
					if (postModel.getPlace() == null)
					{
						locationName = "";
					}
					else
					{
						locationName = " @ " + postModel.getPlace().getName();
					}
					
					// The place line is hidden for sponsored posts and for posts with no place.
					// Otherwise it reads " @ " plus the place name.
					if (locationName.equals("") || postModel.getIsSponsored())
					{
						wrapper.getPostWhere().setVisibility(View.GONE);
					}
					else
					{
						wrapper.getPostWhere().setText(locationName);
						wrapper.getPostWhere().setVisibility(View.VISIBLE);
						wrapper.getPostWhere().setTextColor(mContext.getResources().getColor(R.color.dark_grey));
					}
					try
					{
						// A null start time becomes -1, which hides the time line below.
						Long time = postModel.getStartDateTime() == null ? -1
								: Long.parseLong(postModel.getStartDateTime());
						String timeString;
						// A missing end time, an end of "0" or an end equal to the start shows a
						// single date. Any other end shows a short start–end range.
						if ((postModel.getEndDateTime() == null) ||
								(postModel.getEndDateTime().equals("0")) ||
								(postModel.getEndDateTime().equals(postModel.getStartDateTime())))
						{
							timeString = DateHelper.formatPlansDayAndDate(
									time, 
									postModel.getHasTime());
						}
						else
						{
							timeString = DateHelper.formatPlansShortDayAndDate(time, false) +'\u2013'+
									DateHelper.formatPlansShortDayAndDate(
											Long.parseLong(postModel.getEndDateTime()),
											false);
						}
						
						// Only Activity posts with a positive start time show the time line.
						if (time > 0 && postModel.getType() == PostModel.PostType.Activity)
						{
							wrapper.getPostTime().setText(timeString);
							wrapper.getPostTime().setVisibility(View.VISIBLE);
						}
						else
						{
							wrapper.getPostTime().setVisibility(View.GONE);
						}
						if (!postModel.getOwnerFirstName().equals(""))
						{
							String with;
							int spaceNeeded;
							int joinedCount = Integer.parseInt(postModel.getJoinedCount());
							// The owner counts as one of those who joined. For 5 joined and owner
							// X the text is "w/ X & 4 others", for 2 it is "w/ X & 1 other", and
							// otherwise just "w/ X".
							if (joinedCount > 2)
							{
								with = "w/ " +
										(SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" :
											postModel.getOwnerFirstName() +
											" & ") + (joinedCount - 1) + " others";
							}
							else if (joinedCount == 2)
							{
								with = "w/ " +
										(SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" :
											postModel.getOwnerFirstName() +
											" & ") + "1 other";
							}
							else
							{
								with = (SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" :
										"w/ " + postModel.getOwnerFirstName());
							}

							// The join text gets the room the time leaves out of 45 characters. A
							// 15-character time allows 30.
							spaceNeeded = 45 - timeString.length();

							wrapper.getWith().setText(solvizaApplication.shorten(with, spaceNeeded));
							wrapper.getWith().setVisibility(View.VISIBLE);
						}
						else
						{
							wrapper.getWith().setVisibility(View.GONE);
						}
						
					}
					catch (NumberFormatException e)
					{
						// A start, end or joined count that is not a number stops this block. The
						// owner image and arrow are still set below.
						e.printStackTrace();
					}
	
					// The blank-user image shows while the owner image loads, when it fails, and
					// when a post has no image URL.
					wrapper.getOwnerImage().setDefaultImageResId(R.drawable.blankuser);
					wrapper.getOwnerImage().setErrorImageResId(R.drawable.blankuser);
					if (postModel.getImageUri() != null)
					{
						wrapper.getOwnerImage().setImageUrl(postModel.getImageUri(), mImageLoader);
					}
					wrapper.showPostArrow(postModel.showArrow());

					row.setClickable(false);
				}
				
				// Show a tracking image webview for every post, if necessary
				final String adUrl = postModel.getTrackingImageUrl();
				// Posts of any type can carry a tracking URL. It is loaded in a hidden web view in
				// the row.
				if (adUrl != null)
				{
					WebView adWebView;
					
					// The container cached for this position is reused. A new one wraps the row's
					// web view with JavaScript on and a plain WebViewClient, which keeps page
					// loads inside the view.
					WebViewContainer adWebViewContainer = mAdWebViews.get(position);
	
					if (adWebViewContainer == null || adWebViewContainer.getWebView() == null)
					{
						adWebView = wrapper.getAdWebView();
						adWebView.getSettings().setJavaScriptEnabled(true);
						adWebView.setWebViewClient(new WebViewClient()
						{
						});
	
						adWebViewContainer = new WebViewContainer(null, adWebView);
					}
					else
					{
						adWebView = adWebViewContainer.getWebView();
					}
	
					// A container loads a URL only when it differs from the one it holds, as when
					// another post takes this position. It first clears to about:blank, and the
					// URL is recorded so later getView calls do not reload it.
					if (adWebViewContainer.getUrl() == null || !adWebViewContainer.getUrl().equals(adUrl))
					{
						adWebView.loadUrl("about:blank");
						adWebView.loadUrl(adUrl);
						adWebViewContainer.setUrl(adUrl);
					}
	
					mAdWebViews.put(position, adWebViewContainer);
				}
	
			}

			return row;
		}

		/**
		 * Adds one to the count when a header row is shown.
		 */
		@Override
		public int getCount()
		{
			return posts.size() + (hasHeader ? 1 : 0);
		}

		/**
		 * Appends a non-empty list and reports whether anything was added. A null or empty list
		 * leaves the posts unchanged and returns false.
		 */
		public boolean addPosts(ArrayList<PostModel> newPosts)
		{
			boolean added = false;
			try
			{
				if (newPosts != null && newPosts.size() > 0)
				{
					posts.addAll(newPosts);							
					added = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return added;
		}

		/**
		 * Makes the list match newPosts, using PostModel.equals for membership. With current [A,
		 * B, C] and new [B, D], A and C are removed, then D is put at its index in newPosts, 1,
		 * giving [B, D].
		 */
		public void mergePosts(ArrayList<PostModel> newPosts)
		{
			try
			{
				if (newPosts != null && newPosts.size() > 0)
				{
					PostModel currentPost;
					int index;
					for (Iterator<PostModel> itr = posts.iterator(); itr.hasNext();)
					{
						currentPost = itr.next();
						if (!newPosts.contains(currentPost))
						{
							itr.remove();
							this.remove(currentPost);
						}
					}

					// Insertion uses each post's index in newPosts. This keeps the new order when
					// items arrive in order and each index fits the list's current size.
					for (PostModel newPost : newPosts)
					{
						if (!posts.contains(newPost))
						{
							index = newPosts.indexOf(newPost);
							posts.add(index, newPost);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Display ads cannot be tapped as list items. All other posts can.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return posts.get(position).getType() != PostModel.PostType.DisplayAd;
		}

		/**
		 * Type 2 is the header row, 1 is the ad layout and 0 is the normal post row.
		 * getViewTypeCount matches this.
		 */
		@Override
		public int getItemViewType(int position)
		{
			if (hasHeader && position == 0)
			{
				return 2;
			}

			// Type ids 4, 5, 6 and 8 get the ad layout.
			switch (posts.get(position).getType().id())
			{
			case 4:
			case 5:
			case 6:
			case 8:
				return 1;
			default:
				return 0;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			return hasHeader ? 3 : 2;
		}
	}

	/**
	 * Cached child-view lookups for one row, stored in the row's tag. Each getter runs
	 * findViewById on first use only, so one wrapper serves both the ad and the post layouts.
	 */
	private class ViewWrapper
	{
		TextView postTitle = null;
		TextView postWhen = null;
		TextView postWhere = null;
		TextView channelSponsored = null;
		TextView postWith = null;
		NetworkImageView postImage = null;
		ImageView arrow = null;
		View postContainer = null;
		View adImageContainer = null;
		ImageView adArrow = null;
		NetworkImageView adImage = null;
		PublisherAdView adView = null;
		WebView adWebView = null;
		View base;

		ViewWrapper(View base)
		{
			this.base = base;
		}

		TextView getWith()
		{
			if (postWith == null)
			{
				postWith = (TextView)base.findViewById(R.id.plans_with);
			}

			return postWith;
		}

		NetworkImageView getOwnerImage()
		{
			if (postImage == null)
			{
				postImage = (NetworkImageView)base.findViewById(R.id.plans_image);
			}

			return postImage;
		}

		TextView getPostTime()
		{
			if (postWhen == null)
			{
				postWhen = (TextView)base.findViewById(R.id.plans_when);
			}

			return postWhen;
		}

		TextView getPostWhere()
		{
			if (postWhere == null)
			{
				postWhere = (TextView)base.findViewById(R.id.plans_where);
			}

			return postWhere;
		}
		
		TextView getChannelSponsored()
		{
			if (channelSponsored == null)
			{
				channelSponsored = (TextView)base.findViewById(R.id.channels_sponsored);
			}

			return channelSponsored;
		}

		TextView getPostTitle()
		{
			if (postTitle == null)
			{
				postTitle = (TextView)base.findViewById(R.id.plans_title);
			}

			return postTitle;
		}

		void showPostArrow(boolean show)
		{
			if (arrow == null)
			{
				arrow = (ImageView)base.findViewById(R.id.post_arrow);
			}

			if (show)
			{
				arrow.setVisibility(View.VISIBLE);
			}
			else
			{
				arrow.setVisibility(View.GONE);
			}
		}

		void showAdArrow(boolean show)
		{
			if (adArrow == null)
			{
				adArrow = (ImageView)base.findViewById(R.id.ad_arrow);
			}

			if (show)
			{
				adArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				adArrow.setVisibility(View.GONE);
			}
		}
		
		NetworkImageView getAdImage()
		{
			if (adImage == null)
			{
				adImage = (NetworkImageView)base.findViewById(R.id.ad_image);
			}

			return adImage;
		}

		PublisherAdView getAdView()
		{
			if (adView == null)
			{
				adView = (PublisherAdView)base.findViewById(R.id.tracking_adview);
			}

			return adView;
		}

		WebView getAdWebView()
		{
			if (adWebView == null)
			{
				adWebView = (WebView)base.findViewById(R.id.adview_loader);
			}

			return adWebView;
		}
	}
}
