/*
 * Shows the main plans screen: a horizontal strip of day buttons above a sectioned list of
 * trending and sponsored posts fetched from the server. onResume starts a PostBuilder background
 * task. Its onPostExecute builds or refreshes named sections of a SectionedAdapter, each backed by
 * a PostAdapter that inflates post, channel, ad or user-assistance rows through a ViewWrapper
 * holder. Tapping a day button, or receiving an update-date broadcast, moves a shared indicator
 * view and highlights later days. A tap also opens a list or map screen for that date, chosen by
 * the plans_view_settings preference. Only one PostBuilder is kept in mPostBuilder, and list edits
 * that arrive while it runs are deferred until it finishes or is cancelled.
 */
package com.solviza.android.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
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
import com.solviza.android.Extras.DateHelper;
import com.solviza.android.Extras.DateSelectedIndicator;
import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.Promotion;
import com.solviza.android.Extras.Region;
import com.solviza.android.Extras.SectionedAdapter;
import com.solviza.android.Extras.WebViewContainer;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.SolvizaApplication.Helper;
import com.solviza.android.exceptions.SolvizaException;
import com.solviza.android.net.ContestBuilder;
import com.solviza.android.net.GeoMagic;
import com.solviza.android.net.ImageQueue;
import com.solviza.android.net.ImageURLLoader;
import com.solviza.android.net.NetDelegate;

import java.net.URI;
import java.text.SimpleDateFormat;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs embedded in a parent activity: the title spinner, the main divider and the map icon are
 * looked up through getParent(), so every lifecycle method here expects that parent to exist.
 */
public class PlansActivity extends SolvizaListActivity {
    /**
     * Broadcast action that PlansBroadcastReceiver answers by removing the post named in the
     * PostId extra from the first section.
     */
    public static final String ACTION_CANCEL = "com.solviza.android.plans.cancel";
    private GeoMagic geoMagic;
    private SectionedAdapter sectionAdapter;
    private View mListFooterRow;
    private Context mContext;
    private PostBuilder mPostBuilder;
    private View activityHelper;
    private View mapHelper;
    private View mContestHeaderRow;
    private View mInviteFooterRow;
    private Promotion contest;
    private ProgressBar actionTitleSpinner;
    private View mainHr;
    private View loadingView;
    /**
     * Broadcast action that makes the loading row visible.
     */
    public static final String ACTION_POP_LOADING = "com.solviza.android.plans.poploading";
    /**
     * Broadcast action whose Post extra carries the JSON of a post to add to the You section.
     */
    public static final String ACTION_INSERT = "com.solviza.android.plans.insert";
    /**
     * Broadcast action that only hides the loading row.
     */
    public static final String ACTION_FAIL = "com.solviza.android.plans.FAIL";

    private ImageLoader mImageLoader;
    private RelativeLayout mButtonContainer;
    private DateSelectedIndicator mIndicator;
    /**
     * Midnight of the chosen day. onCreate sets it to today's midnight, and day taps and
     * update-date broadcasts replace it. It is passed as SelectedDate to the map and category
     * screens.
     */
    private Date mSelectedDate = null;
    /**
     * Per list position, the tracking WebView and the URL it last loaded, so getView reloads a
     * tracking page only when the URL at that position changes.
     */
    private SparseArray<WebViewContainer> mAdWebViews;
    /**
     * Number of day buttons, read from resources; the buttons get view ids 1 through this count.
     */
    private int mDateCount;
    /**
     * Horizontal scroll offset to restore when the window regains focus. It is set from the
     * visible rect of the button picked by an update-date broadcast.
     */
    private int scrollX = 0;
    public static final String ACTION_UPDATE_DATE_PICKER = "com.solviza.android.plans.updatedate";
    private DateUpdateReceiver mUpdateDateReceiver = new DateUpdateReceiver();
    private PlansBroadcastReceiver mPlansReceiver = new PlansBroadcastReceiver();
    /**
     * Indicator X saved across pause and resume; -1 means nothing was saved, so onResume leaves
     * the indicator where it is.
     */
    private float mIndicatorPosX = -1f;
    /**
     * Natural width of the Today button, measured once in onCreate and used as slack in the scroll
     * check in onWindowFocusChanged.
     */
    private float mDateButtonWidthBuffer = 0;

    /**
     * Sets up the screen in a fixed order: the helper and title views, the list with a placeholder
     * adapter, the date receiver, and then the row of day buttons with the indicator as the
     * container's first child.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plans_activity);
        mContext = getApplicationContext();

        solvizaApplication = getSolvizaApplication();
        actionTitleSpinner = (ProgressBar) getParent().findViewById(R.id.title_progress_spinner);
        mainHr = getParent().findViewById(R.id.main_tabs_hr);
        activityHelper = findViewById(R.id.activity_helper);
        mapHelper = findViewById(R.id.map_helper);
        loadingView = findViewById(R.id.loading_row_root);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mSelectedDate = Calendar.getInstance().getTime();
        Calendar defaultCal = Calendar.getInstance();
        defaultCal.set(Calendar.HOUR_OF_DAY, 0);
        defaultCal.set(Calendar.MINUTE, 0);
        defaultCal.set(Calendar.SECOND, 0);
        defaultCal.set(Calendar.MILLISECOND, 0);

        // The assignment above is replaced here by today's midnight, so the selected date always
        // starts at 00:00:00.000 local time.
        mSelectedDate = defaultCal.getTime();

        mDateCount = getResources().getInteger(R.integer.date_count);

        ImageView mapIcon = (ImageView) getParent().findViewById(R.id.title_action_icon);
        mapIcon.setImageResource(R.drawable.map_flip);
        // Storing Map makes later channel taps and day taps open the map screen as well. This
        // handler passes the same -1 / Everything pair that onDateChange uses.
        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("plans_view_settings", "Map").apply();

                Intent intent = new Intent(PlansActivity.this, PlansMapActivity.class);
                intent.putExtra("CategoryId", "-1");
                intent.putExtra("CategoryName", "Everything");
                intent.putExtra("SelectedDate", mSelectedDate.getTime());
                startActivity(intent);
            }
        });
        mapIcon.setColorFilter(Color.WHITE);

        activityHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing a helper is persisted through setShowHelper, so the showHelper checks
                // in onResume keep it hidden on later visits.
                solvizaApplication.setShowHelper(Helper.Activity, false);
                activityHelper.setVisibility(View.GONE);
            }
        });
        mapHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solvizaApplication.setShowHelper(Helper.Map, false);
                mapHelper.setVisibility(View.GONE);
            }
        });

        mInviteFooterRow = getLayoutInflater().inflate(R.layout.invite_row, null);
        ImageButton inviteButton = (ImageButton) mInviteFooterRow.findViewById(R.id.going_btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlansActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });

        mListFooterRow = getLayoutInflater().inflate(R.layout.user_assistance_row, null);

        mContestHeaderRow = findViewById(R.id.contest_header);
        // If contest is still null, or has fewer than four text lines, the exception is caught and
        // ContestActivity still starts, just without the Contest extra.
        mContestHeaderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlansActivity.this, ContestActivity.class);
                try {
                    HashMap<String, String> seg = new HashMap<String, String>();
                    seg.put(solvizaApplication.getString(R.string.seg_notification), "no");
                    logEventWithTitle(PlansActivity.this.mContext.getString(R.string.key_contest_select), seg, contest.getTextLines().get(3));
                    intent.putExtra("Contest", contest.toJSONString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                startActivity(intent);
            }
        });

        geoMagic = new GeoMagic(mContext, "location");
        // sectionAdapter is always null on a fresh instance, so the list starts with an empty
        // PostAdapter. The footer is added before setListAdapter because older ListView versions
        // reject addFooterView once an adapter is set.
        if (sectionAdapter == null) {
            ArrayAdapter<PostModel> adapter = new PostAdapter(new ArrayList<PostModel>());

            if (!getResources().getBoolean(R.bool.hide_plans_user_assistance)) {
                getListView().addFooterView(mListFooterRow);
            }
            getListView().setFooterDividersEnabled(false);
            setListAdapter(adapter);
        }

        registerIntentReceivers();
        mImageLoader = ImageQueue.getInstance(this.getApplicationContext()).getImageLoader();

        mButtonContainer = (RelativeLayout) findViewById(R.id.plans_date_button_container);

        // The indicator is added before any button, so it is child 0 of the container;
        // resetSelectedDates and setFutureDatesSelected start at index 1 for that reason.
        mIndicator = (DateSelectedIndicator) getLayoutInflater().inflate(R.layout.date_selected_indicator, mButtonContainer, false);
        mIndicator.setVisibility(View.INVISIBLE);
        mButtonContainer.addView(mIndicator);

        // Builds one button per day, starting today. Each button's tag is a local-midnight
        // Calendar for its day, which the click handler reads back and DateUpdateReceiver matches
        // against.
        for (int i = 1; i <= mDateCount; i++) {
            Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Clearing the time fields before adding days keeps every tag at 00:00, so comparing
            // tags by time in millis orders the days exactly.
            c.add(Calendar.DATE, i - 1);

            TextView month = null;
            // On the first day of a month, a short month label goes before that day's button. Its
            // id, mDateCount + 1 + month index, stays above the button ids 1..mDateCount; with 14
            // buttons, a March label gets 15 + 2 = 17.
            if (c.get(Calendar.DAY_OF_MONTH) == 1) {
                month = (TextView) getLayoutInflater().inflate(R.layout.date_month_separator, mButtonContainer, false);
                month.setId((mDateCount + 1) + c.get(Calendar.MONTH));
                SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
                monthFormatter.setCalendar(c);
                month.setText(monthFormatter.format(c.getTime()));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                // The label sits to the right of the previous day's button (id i - 1), and the
                // day's own button is then placed to the right of the label.
                params.addRule(RelativeLayout.RIGHT_OF, i - 1);
                month.setLayoutParams(params);
                mButtonContainer.addView(month);
            }

            View button = getLayoutInflater().inflate(R.layout.date_button, null);
            SimpleDateFormat dayOfWeek = new SimpleDateFormat("E");
            dayOfWeek.setCalendar(c);
            ((TextView) button.findViewById(R.id.date_text)).setText(i == 1 ? "Today" : dayOfWeek.format(c.getTime()));
            ((TextView) button.findViewById(R.id.date_number)).setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            // Read back by the click handler, by setFutureDatesSelected and by findViewWithTag in
            // DateUpdateReceiver.
            button.setTag(c);

            // Clears every highlight, marks this button and turns its number white, moves the
            // indicator over it, highlights every later day, and then routes through onDateChange.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View selectedView = v.findViewById(R.id.background_date_selected);
                    TextView dateNumber = (TextView) v.findViewById(R.id.date_number);

                    resetSelectedDates();

                    Resources r = getResources();
                    if (selectedView != null) {
                        selectedView.setVisibility(View.VISIBLE);
                        // Indicator X = button X + X of the selected background inside the button
                        // + a dp padding from resources converted to pixels.
                        mIndicator.setX(v.getX() + selectedView.getX() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r.getInteger(R.integer.date_indicator_padding_left), r.getDisplayMetrics()));
                    } else {
                        // Without a background view, a 27 dp background is assumed to be centred
                        // in the button. With density 2 and a 100 px button, offset = 50 - 54 / 2
                        // = 23 px.
                        float backgroundDateSelectedWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, r.getDisplayMetrics());
                        float offset = ((float) v.getMeasuredWidth() / 2) - (backgroundDateSelectedWidthPx / 2);
                        mIndicator.setX(v.getX() + offset + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r.getInteger(R.integer.date_indicator_padding_left), r.getDisplayMetrics()));
                    }
                    if (dateNumber != null) {
                        dateNumber.setTextColor(Color.WHITE);
                        // Centres the indicator vertically on the day number: with number Y 20,
                        // height 40 and indicator height 30, Y = 20 + 20 - 15 = 25.
                        mIndicator.setY((dateNumber.getY() + ((float) dateNumber.getHeight() / 2)) - ((float) mIndicator.getHeight() / 2));
                    }
                    mIndicator.setVisibility(View.VISIBLE);

                    Calendar cal = (Calendar) v.getTag();
                    if (cal != null) {
                        // Only strictly later days are highlighted here; the tapped day was
                        // already marked above.
                        setFutureDatesSelected(cal.getTimeInMillis());
                        onDateChange(cal);
                    }
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            button.setId(i);
            // The first button is pinned to the left edge; every other button follows either the
            // month label just added or the previous button.
            if (i == 1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (month != null) {
                params.addRule(RelativeLayout.RIGHT_OF, month.getId());
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, i - 1);
            }
            button.setLayoutParams(params);
            mButtonContainer.addView(button);

            if (i == 1) {
                // Measuring with unspecified specs gives the button's natural width before any
                // layout pass has run.
                button.measure(0, 0);
                mDateButtonWidthBuffer = button.getMeasuredWidth();
            }

            mAdWebViews = new SparseArray<WebViewContainer>();
        }
    }

    /**
     * Hides the indicator and clears the highlight and white number on every day button. A child
     * that is not a RelativeLayout is taken as a month label, and the index jumps to the next
     * child, so this relies on a label always being followed by its button.
     */
    private void resetSelectedDates() {
        mIndicator.setVisibility(View.INVISIBLE);
        for (int i = 1; i < mButtonContainer.getChildCount(); i++) {
            View button = mButtonContainer.getChildAt(i);
            if (!(button instanceof RelativeLayout)) {
                button = mButtonContainer.getChildAt(++i);
            }
            button.findViewById(R.id.background_date_selected).setVisibility(View.GONE);
            ((TextView) button.findViewById(R.id.date_number)).setTextColor(Color.BLACK);
        }
    }

    /**
     * Highlights each day button whose tagged midnight is strictly after selectedTime, skipping
     * month labels the same way as resetSelectedDates. Buttons at or before the time are left
     * untouched, so callers reset them first.
     */
    private void setFutureDatesSelected(long selectedTime) {
        for (int i = 1; i < mButtonContainer.getChildCount(); i++) {
            View button = mButtonContainer.getChildAt(i);
            if (!(button instanceof RelativeLayout)) {
                button = mButtonContainer.getChildAt(++i);
            }
            long buttonTime = ((Calendar) button.getTag()).getTimeInMillis();
            if (buttonTime > selectedTime) {
                button.findViewById(R.id.background_date_selected).setVisibility(View.VISIBLE);
                ((TextView) button.findViewById(R.id.date_number)).setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerIntentReceivers in onCreate, so the date receiver lives for the whole
        // life of the activity, not only while it is resumed.
        unregisterIntentReceivers();
    }

    /**
     * Opens PlanActivity; the public View-taking signature is the form a layout onClick attribute
     * needs.
     */
    public void onFooterClick(View v) {
        Intent intent = new Intent(this, PlanActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The helper overlays reappear on every resume until they are dismissed by their click
        // handlers.
        if (solvizaApplication.showHelper(Helper.Activity)) {
            activityHelper.setVisibility(View.VISIBLE);
        }
        if (solvizaApplication.showHelper(Helper.Map)) {
            mapHelper.setVisibility(View.VISIBLE);
        }

        ImageView mapIcon = (ImageView) getParent().findViewById(R.id.title_action_icon);
        mapIcon.setVisibility(View.VISIBLE);

        if (solvizaApplication.showPlansRatingsDialog()) {
            Apptentive.engage(this, "show_rating");
        }

        // Starts a fetch when none is running. If one is running, it is cancelled and the new
        // fetch starts from onCancelled through the registered listener. The parameter is "0" when
        // channels are shown, otherwise the user id.
        if (mPostBuilder == null || mPostBuilder.getStatus() != AsyncTask.Status.RUNNING) {
            mPostBuilder = new PostBuilder();
            mPostBuilder.execute(new String[] {(this.getResources().getBoolean(R.bool.show_channels) ? "0" : solvizaApplication.getLoggedInUserId())});
        } else {
            mPostBuilder.cancel(true);
            mPostBuilder.registerOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel() {
                    mPostBuilder = new PostBuilder();
                    mPostBuilder.execute(new String[] {(PlansActivity.this.getResources().getBoolean(R.bool.show_channels) ? "0" : solvizaApplication.getLoggedInUserId())});
                }
            });
        }
        updateContestBanner();

        // Restores the indicator X saved in onPause or by DateUpdateReceiver, since the layout may
        // have put it back at its default place.
        if (mIndicatorPosX >= 0) {
            mIndicator.setX(mIndicatorPosX);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionTitleSpinner.setVisibility(View.GONE);
        // Cancelling and clearing the task here means onResume always finds no running fetch and
        // starts a fresh one.
        if (mPostBuilder != null && mPostBuilder.getStatus() == AsyncTask.Status.RUNNING) {
            mPostBuilder.cancel(true);
            mPostBuilder = null;
        }

        // The position is saved only while the indicator is shown, so a hidden indicator keeps the
        // last saved value.
        if (mIndicator.getVisibility() == View.VISIBLE) {
            mIndicatorPosX = mIndicator.getX();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location tracking is stopped only if it was started, and the ratings flag is cleared so
        // onResume engages the rating prompt only while the flag is set again elsewhere.
        if (geoMagic.isStarted()) {
            geoMagic.stop();
        }
        solvizaApplication.setShowPlansRatingsDialog(false);
    }

    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Scrolls back to the offset saved by DateUpdateReceiver when the current scroll is left
        // of it plus one button width, or when that offset lies past the right edge of what is
        // shown. With scrollX 300, a 60 px buffer and a current scroll of 0, 0 < 360, so the strip
        // scrolls to 300. Posting the scroll lets pending layout finish first.
        final HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.plans_scrollview);
        if (sv.getScrollX() < scrollX + mDateButtonWidthBuffer
                || scrollX > sv.getScrollX() + sv.getWidth()) {
            sv.post(new Runnable() {
                public void run() {
                    sv.scrollTo(scrollX, 0);
                }
            });
        }
    }

    /**
     * Registers the date-picker update receiver and the plans receiver (insert, cancel, loading
     * and failure), each filter with the default category added, as the senders set it.
     */
    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_DATE_PICKER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mUpdateDateReceiver, filter);

        IntentFilter plansFilter = new IntentFilter(ACTION_INSERT);
        plansFilter.addAction(ACTION_CANCEL);
        plansFilter.addAction(ACTION_POP_LOADING);
        plansFilter.addAction(ACTION_FAIL);
        plansFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mPlansReceiver, plansFilter);
    }

    private void unregisterIntentReceivers() {
        unregisterReceiver(mUpdateDateReceiver);
        unregisterReceiver(mPlansReceiver);
    }

    /**
     * Creates the sectioned adapter with the same header_pow layout for every section header;
     * caption and index are not used, and a recycled header is returned as it is.
     */
    private void initSectionedAdapter() {
        sectionAdapter = new SectionedAdapter() {
            @Override
            protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
                View layout = convertView;
                if (layout == null) {
                    layout = getLayoutInflater().inflate(R.layout.header_pow, null);
                }
                return layout;
            }
        };
    }

    /**
     * Shortcut with no trending arrows, no ad bars and source -1.
     */
    private ArrayList<PostModel> getListFromJSON(
            JSONArray jsonArray, boolean hideExpired) {
        return getListFromJSON(jsonArray, hideExpired, false, false);
    }

    private ArrayList<PostModel> getListFromJSON(
            JSONArray jsonArray, boolean hideExpired, boolean showTrending, boolean showAdBars) {
        return getListFromJSON(jsonArray, hideExpired, showTrending, showAdBars, -1);
    }

    /**
     * Turns a JSON array of post objects into PostModels that all share the given source code and
     * arrow flag.
     */
    private ArrayList<PostModel> getListFromJSON(
            JSONArray jsonArray, boolean hideExpired, boolean showTrending, boolean showAdBars, int source) {
        ArrayList<PostModel> list = new ArrayList<PostModel>();
        PostModel post = null;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A post is kept when its PostStatus is Pending, or always when hideExpired is
                // false. A missing PostStatus or a non-object entry throws JSONException, which
                // ends the loop and returns the posts parsed before it.
                if (jsonArray.getJSONObject(i).getString("PostStatus").equals("Pending") || !hideExpired) {
                    post = new PostModel(jsonArray.getJSONObject(i));
                    post.setSource(source);
                    post.setShowArrow(showTrending);
                    list.add(post);
                }
            }
        } catch (JSONException e) {
            // keep the posts parsed so far
        }
        return list;
    }

    /**
     * Lets any thread set a bitmap by posting the call to the UI thread.
     */
    private void setImage(final ImageView imageView, final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Positions come from the list, so they index the sectioned adapter including its section
     * header rows; the cast expects the list to hold a SectionedAdapter.
     */
    private PostModel getModel(int position) {
        return ((PostModel) ((SectionedAdapter) getListAdapter()).getItem(position));
    }

    /** {@inheritDoc} */
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // Dispatches on post type. Activities and activity ads open the detail screen, web ads
        // open WebActivity on the ticketing URL, and everything else opens a category list or map
        // filtered by the post id, following plans_view_settings.
        PostModel m = this.getModel(position);
        String postId = m.getId();
        if (m.getType() == PostModel.PostType.Activity || m.getType() == PostModel.PostType.ActivityAd) {
            if (m.getType() != PostModel.PostType.Activity) {
                logEventWithTitle(mContext.getString(R.string.key_advertisement_select), null, m.getTitle());
            } else {
                HashMap<String, String> seg = new HashMap<String, String>();
                seg.put(mContext.getString(R.string.seg_notification), "no");

                // The source label appended to "List Select" is one of the section titles with a
                // leading space, or empty for a source outside the four listed.
                if (m.getSource() != PostModel.Source.Unknown) {
                    String source;
                    switch (m.getSource()) {
                        case You:
                            source = " " + mContext.getResources().getString(R.string.you_section_title);
                            break;
                        case Friends:
                            source = " " + mContext.getResources().getString(R.string.friends_section_title);
                            break;
                        case Trending:
                            source = " " + mContext.getResources().getString(R.string.trending_section_title);
                            break;
                        case Sponsored:
                            source = " " + mContext.getResources().getString(R.string.sponsored_section_title);
                            break;
                        default:
                            source = "";
                    }
                    seg.put(mContext.getString(R.string.seg_post_source), "List Select" + source);
                }

                logEventWithTitle(mContext.getString(R.string.key_post_select), null, m.getTitle());

            }
            Intent intent = new Intent(this, PostDetailTabActivity.class);
            intent.putExtra("PostId", postId);
            intent.putExtra("Post", m.toJSONString());
            // The clickthrough URL is forwarded only when the post has one; the same rule applies
            // in every branch below.
            if (m.getClickthruUrl() != null) {
                intent.putExtra("ClickthruUrl", m.getClickthruUrl());
            }
            startActivity(intent);
        } else if (m.getType() == PostModel.PostType.WebAd) {
            logEventWithTitle(mContext.getString(R.string.key_advertisement_select), null, m.getTitle());

            Intent webIntent = new Intent(mContext, WebActivity.class);
            webIntent.putExtra("Url", m.getTicketingUrl());
            webIntent.putExtra("NoGuess", false);
            if (m.getClickthruUrl() != null) {
                webIntent.putExtra("ClickthruUrl", m.getClickthruUrl());
            }
            startActivity(webIntent);
        } else {
            if (m.getType() != PostModel.PostType.Channel) {
                logEventWithTitle(mContext.getString(R.string.key_advertisement_select), null, m.getTitle());
            } else {
                logEventWithTitle(mContext.getString(R.string.key_channel_select), null, m.getTitle());
            }

            // List is the default when the preference is unset; the title map icon is the code
            // shown here that writes Map.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs.getString("plans_view_settings", "List").equals("Map")) {
                Intent intent = new Intent(this, PlansMapActivity.class);
                intent.putExtra("CategoryId", String.valueOf(postId));
                intent.putExtra("CategoryName", m.getTitle());
                if (mSelectedDate != null) {
                    intent.putExtra("SelectedDate", mSelectedDate.getTime());
                }
                if (m.getClickthruUrl() != null) {
                    intent.putExtra("ClickthruUrl", m.getClickthruUrl());
                }
                startActivity(intent);
            } else if (prefs.getString("plans_view_settings", "List").equals("MapFiltered")) {
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("CategoryId", String.valueOf(postId));
                intent.putExtra("CategoryName", m.getTitle());
                if (mSelectedDate != null) {
                    intent.putExtra("SelectedDate", mSelectedDate.getTime());
                }

                // The last map region's four bounds are added only when one was stored.
                Region lastVisibleRegion = solvizaApplication.getLastMapRegion();
                if (lastVisibleRegion != null) {
                    intent.putExtra("EastBound", lastVisibleRegion.getEastBound());
                    intent.putExtra("NorthBound", lastVisibleRegion.getNorthBound());
                    intent.putExtra("WestBound", lastVisibleRegion.getWestBound());
                    intent.putExtra("SouthBound", lastVisibleRegion.getSouthBound());
                }
                if (m.getClickthruUrl() != null) {
                    intent.putExtra("ClickthruUrl", m.getClickthruUrl());
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("CategoryId", String.valueOf(postId));
                intent.putExtra("CategoryName", m.getTitle());
                if (mSelectedDate != null) {
                    intent.putExtra("SelectedDate", mSelectedDate.getTime());
                }
                if (m.getClickthruUrl() != null) {
                    intent.putExtra("ClickthruUrl", m.getClickthruUrl());
                }
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu, whose refresh item onOptionsItemSelected handles.
        new MenuInflater(getApplication()).inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike onResume, refresh cancels a running fetch without a cancel listener and starts
        // the new one straight away.
        if (item.getItemId() == R.id.refreshListView) {
            if (mPostBuilder != null && mPostBuilder.getStatus() == AsyncTask.Status.RUNNING) {
                mPostBuilder.cancel(true);
                mPostBuilder = null;
            }
            mPostBuilder = new PostBuilder();
            mPostBuilder.execute(new String[] {(getResources().getBoolean(R.bool.show_channels) ? "0" : solvizaApplication.getLoggedInUserId())});
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background fetch of the AllPlans feed for one user id. doInBackground fills the trending and
     * sponsored lists off the UI thread, onPostExecute merges them into sectionAdapter on the UI
     * thread, and cancellation frees the response and hands control to an optional listener.
     */
    private class PostBuilder extends AsyncTask<String, Void, Boolean> {

        private String userId;
        private Exception mException;
        private Integer mStatusCode;
        private String message;
        private HttpEntity respEntity;
        private PostExecuteCallback mCallback;
        private ArrayList<PostModel> youPostList = new ArrayList<PostModel>();
        ArrayList<PostModel> friendsPostList = new ArrayList<PostModel>();
        ArrayList<PostModel> trendingPostList = new ArrayList<PostModel>();
        ArrayList<PostModel> sponsoredPostList = new ArrayList<PostModel>();
        private OnCancelListener mListener = null;
        /**
         * Set in onPostExecute: setAdapter when this run created sectionAdapter and must install
         * it, notifyChanged when it refreshed an existing section in place.
         */
        private boolean setAdapter = false;
        private boolean notifyChanged = false;

        @Override
        protected void onPreExecute() {
            // Clears the status and both flags for this run and shows the title spinner until
            // onPostExecute or onCancelled hides it.
            mStatusCode = 0;
            actionTitleSpinner.setVisibility(View.VISIBLE);
            setAdapter = false;
            notifyChanged = false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;
            try {
                // Cancellation is checked before each step that does work, so a cancelled task
                // returns false as early as possible.
                if (isCancelled()) {
                    return false;
                }

                userId = params[0];
                HttpGet request = new HttpGet();
                String userAuthToken = solvizaApplication.getUserAuthToken();

                JSONObject jObject = null;
                JSONObject postObject = null;
                JSONArray postJSONArray = null;
                Uri uri = null;

                uri = new Uri.Builder()
                        .scheme(getString(R.string.base_scheme))
                        .authority(getString(R.string.host))
                        .path(getString(R.string.base_path) + "/users/" + userId +
                                "/posts/AllPlans")
                        .appendQueryParameter("authToken", userAuthToken)
                        .build();
                request.setURI(new URI(uri.toString()));
                // The installed package's versionName is sent in an appVersion header on every
                // request.
                String vers = mContext.getPackageManager().getPackageInfo(mContext.getApplicationInfo().packageName, 0).versionName;
                request.addHeader(new BasicHeader("appVersion",vers));
                HttpResponse response = null;
                // Each attempt counts whether or not it threw. A pool timeout is retried quietly,
                // other errors are printed and retried, and after three attempts without a
                // response the loop ends.
                int responseCount = 0;

                // only try to connect 3 times before throwing exception
                while (response == null && responseCount < 3) {
                    try {
                        // Checked before each attempt, so a cancelled task makes no new request.
                        if (isCancelled()) {
                            return false;
                        }

                        response = solvizaApplication.getHttpClient().execute(request);
                    } catch (ConnectionPoolTimeoutException e) {
                        // retry
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    responseCount++;
                }

                if (response != null) {
                    response.getStatusLine();
                    mStatusCode = response.getStatusLine().getStatusCode();
                    respEntity = response.getEntity();

                    // Any status other than 200 returns false without setting mException, so
                    // onPostExecute shows no toast for it.
                    if (mStatusCode == HttpStatus.SC_OK)  {
                        if (isCancelled()) {
                            return false;
                        }

                        String result_user = EntityUtils.toString(respEntity);
                        try {
                            jObject = new JSONObject(result_user);
                            if (isCancelled()) {
                                return false;
                            }

                            // Data.Suggested.Items fills the trending list, with arrows when the
                            // id is "0" and source 3. A missing key throws inside this try, which
                            // makes the result false without a toast.
                            postObject = jObject.getJSONObject("Data").getJSONObject("Suggested");
                            if (isCancelled()) {
                                return false;
                            }
                            postJSONArray = postObject.getJSONArray("Items");
                            if (isCancelled()) {
                                return false;
                            }
                            trendingPostList = getListFromJSON(postJSONArray, false, userId.equals("0"), true, 3);
                            if (isCancelled()) {
                                return false;
                            }

                            // Sponsored is optional; when it is absent, the sponsored list stays
                            // empty and onPostExecute drops any existing sponsored section.
                            if (jObject.getJSONObject("Data").has("Sponsored")) {
                                postJSONArray = jObject.getJSONObject("Data")
                                        .getJSONObject("Sponsored")
                                        .getJSONArray("Items");
                                if (isCancelled()) {
                                    return false;
                                }
                                sponsoredPostList = getListFromJSON(postJSONArray, false, false, true, 4);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    // A missing response after all attempts becomes a SolvizaException; its
                    // message is what onPostExecute shows in a toast.
                    message = "There was a problem with your connection. Please try again.";

                    throw new SolvizaException(message);
                }
            } catch (SolvizaException e) {
                mException = e;
                result = false;
            } catch (Exception e) {
                mException = e;
                result = false;
            } finally {
                // Runs on every path, including the early returns on cancellation. Consuming the
                // entity reads out the rest of the body so the shared client can reuse the
                // connection.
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
         * Runs on the UI thread with the result of doInBackground and merges the fetched lists
         * into the sectioned list, or reports a failure.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // When the "0" fetch gave no trending posts, a second fetch starts with the user
                // id and replaces mPostBuilder; this run's callback still fires at the end.
                if (userId.equals("0") && trendingPostList.size() == 0) {
                    mPostBuilder = new PostBuilder();
                    mPostBuilder.execute(new String[] {solvizaApplication.getLoggedInUserId()});
                } else {
                    // The assistance footer is removed as soon as any list has posts.
                    if (youPostList.size() > 0 || friendsPostList.size() > 0
                            || trendingPostList.size() > 0 || sponsoredPostList.size() > 0) {
                        // hide user assistance if there are posts returned
                        getListView().removeFooterView(mListFooterRow);

                        // Sponsored is handled first. It is created with a new adapter, refreshed
                        // in place if the section exists, or inserted after the You and Friends
                        // sections. With only You present, position is 1.
                        if (!sponsoredPostList.isEmpty()) {
                            if (sectionAdapter == null) {
                                initSectionedAdapter();
                                sectionAdapter.addSection(mContext.getResources().getString(R.string.sponsored_section_title), new PostAdapter(sponsoredPostList));
                                setAdapter = true;
                            } else {
                                Adapter sponsoredAdapter = sectionAdapter.getAdapter(mContext.getResources().getString(R.string.sponsored_section_title));
                                if (sponsoredAdapter != null && sponsoredAdapter instanceof PostAdapter) {
                                    ((PostAdapter) sponsoredAdapter).refreshPosts(sponsoredPostList);
                                    notifyChanged = true;
                                } else {
                                    int position = 0;
                                    if (sectionAdapter.contains(mContext.getResources().getString(R.string.you_section_title))) {
                                        position++;
                                    }
                                    if (sectionAdapter.contains(mContext.getResources().getString(R.string.friends_section_title))) {
                                        position++;
                                    }
                                    sectionAdapter.addSection(mContext.getResources().getString(R.string.sponsored_section_title), new PostAdapter(sponsoredPostList), position);
                                }
                            }
                        } else if (sectionAdapter != null) {
                            // No sponsored posts this time, so an existing sponsored section is
                            // dropped.
                            Adapter sponsoredAdapter = sectionAdapter.getAdapter(mContext.getResources().getString(R.string.sponsored_section_title));
                            if (sponsoredAdapter != null) {
                                sectionAdapter.removeSection(mContext.getResources().getString(R.string.sponsored_section_title));
                            }
                        }

                        // Trending is handled the same way but inserted after You, Friends and
                        // Sponsored; with You and Sponsored present, it goes at position 2.
                        if (!trendingPostList.isEmpty()) {
                            if (sectionAdapter == null) {
                                initSectionedAdapter();
                                sectionAdapter.addSection(mContext.getResources().getString(R.string.trending_section_title), new PostAdapter(trendingPostList));
                                setAdapter = true;
                            } else {
                                Adapter trendingAdapter = sectionAdapter.getAdapter(mContext.getResources().getString(R.string.trending_section_title));
                                if (trendingAdapter != null && trendingAdapter instanceof PostAdapter) {
                                    ((PostAdapter) trendingAdapter).refreshPosts(trendingPostList);
                                    notifyChanged = true;
                                } else {
                                    int position = 0;
                                    if (sectionAdapter.contains(mContext.getResources().getString(R.string.you_section_title))) {
                                        position++;
                                    }
                                    if (sectionAdapter.contains(mContext.getResources().getString(R.string.friends_section_title))) {
                                        position++;
                                    }
                                    if (sectionAdapter.contains(mContext.getResources().getString(R.string.sponsored_section_title))) {
                                        position++;
                                    }
                                    sectionAdapter.addSection(mContext.getResources().getString(R.string.trending_section_title), new PostAdapter(trendingPostList), position);
                                }
                            }
                        } else if (sectionAdapter != null) {
                            Adapter trendingAdapter = sectionAdapter.getAdapter(mContext.getResources().getString(R.string.trending_section_title));
                            if (trendingAdapter != null) {
                                sectionAdapter.removeSection(mContext.getResources().getString(R.string.trending_section_title));
                            }
                        }


                        // The adapter is installed when this run created it or an empty fetch
                        // replaced it; in-place refreshes only need a change notice.
                        if (setAdapter || getListAdapter() != sectionAdapter) {
                            setListAdapter(sectionAdapter);
                        }
                        if (notifyChanged) {
                            sectionAdapter.notifyDataSetChanged();
                        }

                    } else {
                        // No posts at all: the list shows an empty PostAdapter in place of the
                        // sections.
                        ArrayAdapter<PostModel> adapter = new PostAdapter(new ArrayList<PostModel>());
                        setListAdapter(adapter);
                    }
                }
            } else if (mException != null) {
                // Only failures that set mException show a toast. message is set only in the
                // no-response case, so other exceptions fall back to the generic text.
                String s = message == null
                        ? "Connection problem. Please try again."
                        : message;
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(mContext, s, duration);
                toast.show();
            }
            actionTitleSpinner.setVisibility(View.GONE);
            // The callback runs after the adapter work, which is why removePost defers its edit to
            // it.
            if (mCallback != null) {
                mCallback.onPostExecute();
            }
        }

        @Override
        public void onCancelled() {
            actionTitleSpinner.setVisibility(View.GONE);

            if (respEntity != null) {
                try {
                    respEntity.consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mListener != null) {
                mListener.onCancel();
            }
        }

        /**
         * Only one listener is kept; a later registration replaces the earlier one.
         */
        public void registerOnCancelListener(OnCancelListener listener) {
            mListener = listener;
        }

        /**
         * Only one callback is kept, and it runs once at the end of onPostExecute, not on
         * cancellation.
         */
        public void setPostExecuteCallback(PostExecuteCallback callback) {
            mCallback = callback;
        }

    }

    /**
     * Hook run from onCancelled; the callers use it to start a new PostBuilder after the old one
     * stops.
     */
    private abstract class OnCancelListener {
        public abstract void onCancel();
    }

    /**
     * Shows either the contest banner or the main divider. It first decides from the cached
     * contest, then again when ContestBuilder delivers a fresh one. A contest whose id equals the
     * dismissed id hides the banner, and a null result hides it too while keeping the cached
     * contest.
     */
    private void updateContestBanner() {
        if (contest != null) {
            if (contest.getId() == solvizaApplication.getDismissedContestId()) {
                mContestHeaderRow.setVisibility(View.GONE);
                mainHr.setVisibility(View.VISIBLE);
            } else {
                mContestHeaderRow.setVisibility(View.VISIBLE);
                mainHr.setVisibility(View.GONE);
            }
        } else {
            mainHr.setVisibility(View.VISIBLE);
            mContestHeaderRow.setVisibility(View.GONE);
        }

        new ContestBuilder(this.solvizaApplication, null, new NetDelegate<Promotion>() {
            @Override
            public void execute(Promotion contest) {
                if (contest != null && (solvizaApplication.getDismissedContestId() != contest.getId())) {
                    PlansActivity.this.mContestHeaderRow.setVisibility(View.VISIBLE);
                    PlansActivity.this.mainHr.setVisibility(View.GONE);
                    PlansActivity.this.contest = contest;
                } else {
                    PlansActivity.this.mainHr.setVisibility(View.VISIBLE);
                    PlansActivity.this.mContestHeaderRow.setVisibility(View.GONE);
                }
            }
        }).execute();
    }

    /**
     * Array adapter over one section's posts. posts is the same list handed to the ArrayAdapter
     * constructor, so editing it directly changes what the adapter shows. With hasHeader set,
     * position 0 shows the user-assistance row in place of a post.
     */
    private class PostAdapter extends ArrayAdapter<PostModel> {
        private boolean hasHeader;
        private ArrayList<PostModel> posts;
        private ImageURLLoader mLoader = null;

        PostAdapter(ArrayList<PostModel> posts, boolean addUserAssistanceHeader) {
            super(PlansActivity.this, R.layout.plans_list_row, posts);
            hasHeader = addUserAssistanceHeader;
            this.posts = posts;
        }

        PostAdapter(ArrayList<PostModel> posts) {
            this(posts, false);
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a row for the post at position, reusing convertView and its ViewWrapper when
            // given.
            View row = convertView;

            // The header row is the activity's single assistance view, not a new inflation.
            if (position == 0 && hasHeader) {
                row = mListFooterRow;
            } else {
                PostModel postModel = posts.get(position);

                PostModel.PostType type = postModel.getType();

                ViewWrapper wrapper = null;

                // New rows are inflated by view type and tagged with a ViewWrapper. Recycled rows
                // arrive for the same view type, so the tag holds a wrapper over the matching
                // layout.
                if (row == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    if (this.getItemViewType(position) == 1) {
                        row = inflater.inflate(R.layout.channel_row, parent, false);
                    } else if (this.getItemViewType(position) == 2) {
                        row = inflater.inflate(R.layout.advertisement_row, parent, false);
                    } else {
                        row = inflater.inflate(R.layout.plans_list_row, parent, false);
                    }

                    wrapper = new ViewWrapper(row);
                    row.setTag(wrapper);
                } else {
                    wrapper = (ViewWrapper) row.getTag();
                }

                // Non-ad posts: channels show a title, a sponsored tag and an image; other posts
                // also show place, time and companions.
                if (type != PostModel.PostType.ActivityAd && type != PostModel.PostType.ChannelAd
                        && type != PostModel.PostType.DisplayAd && type != PostModel.PostType.WebAd) {
                    if (type == PostModel.PostType.Channel) {
                        wrapper.getPostTitle().setText(postModel.getTitle());

                        if (postModel.getIsSponsored()) {
                            wrapper.getChannelSponsored().setVisibility(View.VISIBLE);
                        } else {
                            wrapper.getChannelSponsored().setVisibility(View.GONE);
                        }

                        wrapper.getOwnerImage().setDefaultImageResId(R.drawable.blankuser);
                        wrapper.getOwnerImage().setErrorImageResId(R.drawable.blankuser);
                        wrapper.getOwnerImage().setImageUrl(postModel.getImageUri(), mImageLoader);
                        wrapper.showPostArrow(postModel.showArrow());
                        row.setClickable(false);
                    } else {
                        wrapper.getPostTitle().setText(postModel.getTitle());

                        // The place reads " @ name". A sponsored post shows the sponsored label
                        // and its colour instead, even when it has a place.
                        String locationName = postModel.getPlace() == null ? "" : " @ " + postModel.getPlace().getName();

                        // show the location name, or the sponsored tag for sponsored posts
                        if (!locationName.equals("") && !postModel.getIsSponsored()) {
                            wrapper.getPostWhere().setText(locationName);
                            wrapper.getPostWhere().setVisibility(View.VISIBLE);
                            wrapper.getPostWhere().setTextColor(mContext.getResources().getColor(R.color.dark_grey));
                        } else if (postModel.getIsSponsored()) {
                            wrapper.getPostWhere().setText(getResources().getString(R.string.sponsored_post));
                            wrapper.getPostWhere().setTextColor(mContext.getResources().getColor(R.color.channel_cell_sponsored_tag));
                        } else {
                            wrapper.getPostWhere().setVisibility(View.GONE);
                        }

                        try {
                            String timeString;
                            // A missing start time becomes -1, which hides the time line below.
                            Long time = postModel.getStartDateTime() == null ? -1 : Long.parseLong(postModel.getStartDateTime());

                            // A range is shown when the end time exists, is not "0" and differs
                            // from the start: the short start, an en dash, then the short end.
                            if (postModel.getEndDateTime() != null && !postModel.getEndDateTime().equals("0") && !postModel.getEndDateTime().equals(postModel.getStartDateTime())) {
                                timeString = DateHelper.formatPlansShortDayAndDate(time, false)
                                        + '\u2013'
                                        + DateHelper.formatPlansShortDayAndDate(Long.parseLong(postModel.getEndDateTime()), false);
                            } else {
                                timeString = DateHelper.formatPlansDayAndDate(time, postModel.getHasTime());
                            }

                            // Time text appears only for Activity posts with a positive start.
                            if (time > 0 && postModel.getType() == PostModel.PostType.Activity) {
                                wrapper.getPostTime().setText(timeString);
                                wrapper.getPostTime().setVisibility(View.VISIBLE);
                            } else {
                                wrapper.getPostTime().setVisibility(View.GONE);
                            }

                            if (!postModel.getOwnerFirstName().equals("")) {
                                // joinedCount includes the owner, so 5 joined reads "w/ <first
                                // name> & 4 others" and 2 reads "& 1 other". The text goes to
                                // shorten with 45 minus the time text's length, which is 25 for a
                                // 20-character time.
                                int joinedCount = Integer.parseInt(postModel.getJoinedCount());
                                String withText;
                                if (joinedCount > 2) {
                                    withText = PlansActivity.this.solvizaApplication.shorten("w/ " + (SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" : postModel.getOwnerFirstName() + " & ") + (joinedCount - 1) + " others", 45 - timeString.length());
                                } else if (joinedCount == 2) {
                                    withText = PlansActivity.this.solvizaApplication.shorten("w/ " + (SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" : postModel.getOwnerFirstName() + " & ") + "1 other", 45 - timeString.length());
                                } else {
                                    withText = PlansActivity.this.solvizaApplication.shorten((SolvizaApplication.isNullOrBlank(postModel.getOwnerFirstName()) ? "" : "w/ " + postModel.getOwnerFirstName()), 45 - timeString.length());
                                }
                                wrapper.getWith().setText(withText);
                                wrapper.getWith().setVisibility(View.VISIBLE);
                            } else {
                                wrapper.getWith().setVisibility(View.GONE);
                            }
                        } catch (NumberFormatException e) {
                            // A non-numeric start, end or joined count skips the rest of this
                            // block, so the time and companion views keep whatever the recycled
                            // row showed.
                            e.printStackTrace();
                        }

                        wrapper.getOwnerImage().setDefaultImageResId(R.drawable.blankuser);
                        wrapper.getOwnerImage().setErrorImageResId(R.drawable.blankuser);
                        wrapper.getOwnerImage().setImageUrl(postModel.getImageUri(), mImageLoader);
                        wrapper.showPostArrow(postModel.showArrow());
                        row.setClickable(false);
                    }
                } else {
                    // Ads show an arrow unless they are display ads. Display-ad rows are made
                    // clickable so they handle their own touches, in line with isEnabled returning
                    // false for them.
                    wrapper.showAdArrow(type != PostModel.PostType.DisplayAd);
                    wrapper.getAdImage().setDefaultImageResId(android.R.color.transparent);
                    wrapper.getAdImage().setErrorImageResId(android.R.color.transparent);
                    wrapper.getAdImage().setImageUrl(postModel.getImageUri(), mImageLoader);
                    row.setClickable(type == PostModel.PostType.DisplayAd);
                }

                // Posts with a tracking URL load it in a hidden WebView with JavaScript on. The
                // container is cached per position, so a scrolled-back row does not reload the
                // same page.
                String adUrl = postModel.getTrackingImageUrl();
                if (adUrl != null) {
                    WebView adWebView = null;
                    WebViewContainer container = mAdWebViews.get(position);
                    if (container == null || container.getWebView() == null) {
                        adWebView = wrapper.getAdWebView();
                        adWebView.getSettings().setJavaScriptEnabled(true);
                        adWebView.setWebViewClient(new WebViewClient() {});
                        container = new WebViewContainer(null, adWebView);
                    } else {
                        adWebView = container.getWebView();
                    }
                    String currentUrl = container.getUrl();
                    if (currentUrl == null || !currentUrl.equals(adUrl)) {
                        // Loading about:blank first replaces the old tracking page before the new
                        // URL starts.
                        adWebView.loadUrl("about:blank");
                        adWebView.loadUrl(adUrl);
                        container.setUrl(adUrl);
                    }
                    mAdWebViews.put(position, container);
                }
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled()     { return false; }
        @Override
        public boolean isEnabled(int position)  { return !(hasHeader && position == 0) && posts.get(position).getType() != PostModel.PostType.DisplayAd; }
        @Override
        public int getCount() {
            int size = posts.size();
            if (hasHeader && size == 0) {
                size = 1;
            }
            return size;
        }

        /**
         * Removes the first post with this id and returns straight away, which keeps the list from
         * being changed while the loop goes on. When the list becomes empty and user assistance is
         * not hidden, hasHeader turns on, so getCount reports 1.
         */
        public boolean removePost(String id) {
            for (PostModel post : posts) {
                if (post.getId().equals(id)) {
                    boolean result = posts.remove(post);
                    if (result) {
                        if (posts.size() == 0 && !getResources().getBoolean(R.bool.hide_plans_user_assistance)) {
                            hasHeader = true;
                        }
                    }
                    return result;
                }
            }
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Folds PostType ids into the layouts getView inflates: 7 goes to the channel layout,
            // 4, 5, 6 and 8 to the ad layout, and all others to the post layout; 3 marks the
            // header row.
            int result;
            if (hasHeader && position == 0) {
                result = 3;
            } else {
                // view types: 0 = post row, 1 = channel row, 2 = advertisement row
                switch (posts.get(position).getType().id()) {
                    case 1:
                        result = 0;
                        break;
                    case 2:
                        result = 0;
                        break;
                    case 3:
                        result = 0;
                        break;
                    case 4:
                        result = 2;
                        break;
                    case 5:
                        result = 2;
                        break;
                    case 6:
                        result = 2;
                        break;
                    case 7:
                        result = 1;
                        break;
                    case 8:
                        result = 2;
                        break;
                    default:
                        result = 0;
                }
            }
            return result;
        }
        // Counts the header type 3 even while no header shows, since the list reads the count
        // only when the adapter is set.
        @Override
        public int getViewTypeCount() { return 4; }

        /**
         * Adds a post unless one with the same id exists, re-sorts by PostDateComparator and
         * clears the header flag. Any exception, such as a non-numeric id in the sort fallback,
         * makes it return false.
         */
        public boolean addPost(PostModel pm) {
            boolean result = false;
            try {
                if (!contains(pm.getId())) {
                    posts.add(pm);
                    Collections.sort(posts, new PostDateComparator());
                    if (hasHeader) {
                        hasHeader = false;
                    }
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Replaces the contents only for a non-empty list, so an empty fetch keeps the old rows;
         * it always returns false.
         */
        public boolean refreshPosts(ArrayList<PostModel> posts) {
            if (posts != null && !posts.isEmpty()) {
                this.posts.clear();
                this.posts.addAll(posts);
            }
            return false;
        }

        private boolean contains(String id) {
            for (PostModel post : posts) {
                if (post.getId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class PostDateComparator implements Comparator<PostModel> {
        /**
         * Orders by local date ascending, with undated posts after dated ones. Two undated posts
         * go by numeric id descending: ids 5 and 9 give 9 - 5 = 4, so 9 comes first.
         */
        public int compare(PostModel p1, PostModel p2) {
            Date d1 = p1.getLocalDate();
            Date d2 = p2.getLocalDate();
            return d1 == null
                    ? d2 == null
                    // sort post list by ID as a fallback
                        ? (Integer.parseInt(p2.getId()) - Integer.parseInt(p1.getId()))
                        : Integer.MAX_VALUE
                    : d2 == null
                        ? Integer.MIN_VALUE
                        : d1.compareTo(d2);
        }
    }

    /**
     * Row holder kept in the row's tag; each getter looks its view up once and caches it. One
     * wrapper type serves all three row layouts, and findViewById gives null for views a layout
     * lacks, so getView calls only the getters that match the row type.
     */
    private class ViewWrapper {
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
        NetworkImageView trackingImage = null;
        PublisherAdView adView = null;
        WebView adWebView = null;
        View base;

        ViewWrapper(View base) {
            this.base = base;
        }

        TextView getWith() {
            if (postWith == null) {
                postWith = (TextView) base.findViewById(R.id.plans_with);
            }
            return postWith;
        }

        NetworkImageView getOwnerImage() {
            if (postImage == null) {
                postImage = (NetworkImageView) base.findViewById(R.id.plans_image);
            }
            return postImage;
        }

        TextView getPostTime() {
            if (postWhen == null) {
                postWhen = (TextView) base.findViewById(R.id.plans_when);
            }
            return postWhen;
        }

        TextView getPostWhere() {
            if (postWhere == null) {
                postWhere = (TextView) base.findViewById(R.id.plans_where);
            }
            return postWhere;
        }

        TextView getChannelSponsored() {
            if (channelSponsored == null) {
                channelSponsored = (TextView) base.findViewById(R.id.channels_sponsored);
            }
            return channelSponsored;
        }

        TextView getPostTitle() {
            if (postTitle == null) {
                postTitle = (TextView) base.findViewById(R.id.plans_title);
            }
            return postTitle;
        }

        /**
         * The arrow is looked up on first use; show toggles between VISIBLE and GONE, so a hidden
         * arrow takes no space.
         */
        void showPostArrow(boolean show) {
            if (arrow == null) {
                arrow = (ImageView) base.findViewById(R.id.post_arrow);
            }
            if (show) {
                arrow.setVisibility(View.VISIBLE);
            } else {
                arrow.setVisibility(View.GONE);
            }
        }

        void showAdArrow(boolean show) {
            if (adArrow == null) {
                adArrow = (ImageView) base.findViewById(R.id.ad_arrow);
            }
            if (show) {
                adArrow.setVisibility(View.VISIBLE);
            } else {
                adArrow.setVisibility(View.GONE);
            }
        }

        NetworkImageView getAdImage() {
            if (adImage == null) {
                adImage = (NetworkImageView) base.findViewById(R.id.ad_image);
            }
            return adImage;
        }

        NetworkImageView getTrackingImage() {
            if (trackingImage == null) {
                trackingImage = (NetworkImageView) base.findViewById(R.id.tracking_image);
            }
            return trackingImage;
        }

        PublisherAdView getAdView() {
            if (adView == null) {
                adView = (PublisherAdView) base.findViewById(R.id.tracking_adview);
            }
            return adView;
        }

        WebView getAdWebView() {
            if (adWebView == null) {
                adWebView = (WebView) base.findViewById(R.id.adview_loader);
            }
            return adWebView;
        }
    }

    /**
     * One-shot hook run at the end of PostBuilder.onPostExecute, used to apply edits that had to
     * wait for a fetch.
     */
    private interface PostExecuteCallback {
        void onPostExecute();
    }

    /**
     * Dispatches the plans broadcasts by action; a blank PostId or Post extra is ignored.
     */
    private class PlansBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_POP_LOADING)) {
                showLoadingView();
            } else if (intent.getAction().equals(ACTION_FAIL)) {
                loadingView.setVisibility(View.GONE);
            } else if (intent.getAction().equals(ACTION_CANCEL)) {
                if (intent.hasExtra("PostId")) {
                    String postId = intent.getStringExtra("PostId");
                    if (!SolvizaApplication.isNullOrBlank(postId)) {
                        removePost(postId);
                    }
                }
            } else if (intent.getAction().equals(ACTION_INSERT)) {
                if (intent.hasExtra("Post")) {
                    String postJSON = intent.getStringExtra("Post");
                    if (!SolvizaApplication.isNullOrBlank(postJSON)) {
                        insertPost(postJSON);
                    }
                }
            }
        }
    }

    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * With a fetch running, the fetch is cancelled and restarted from its cancel listener.
     * Otherwise the JSON's Data object becomes a You post, added to the existing You section or to
     * a new You section at position 0. On a list without sections yet, the sectioned adapter is
     * created and put on the list as onPostExecute does, and the empty footer is dropped. The
     * loading row is hidden in every case.
     */
    private void insertPost(String postJSON) {
        try {
            if (postJSON != null) {
                if (mPostBuilder != null && mPostBuilder.getStatus() == AsyncTask.Status.RUNNING) {
                    mPostBuilder.cancel(true);
                    mPostBuilder.registerOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel() {
                            mPostBuilder = new PostBuilder();
                            mPostBuilder.execute(new String[] {(PlansActivity.this.getResources().getBoolean(R.bool.show_channels) ? "0" : solvizaApplication.getLoggedInUserId())});
                        }
                    });
                } else {
                    JSONObject jsonData = new JSONObject(postJSON);
                    PostModel newPost = new PostModel(jsonData.getJSONObject("Data"));
                    newPost.setSource(PostModel.Source.You);
                    newPost.setShowArrow(false);

                    boolean setAdapter = sectionAdapter == null;
                    if (setAdapter) {
                        initSectionedAdapter();
                    }
                    PostAdapter mePosts = (PostAdapter) sectionAdapter.getAdapter(mContext.getResources().getString(R.string.you_section_title));

                    if (mePosts != null) {
                        mePosts.addPost(newPost);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sectionAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        ArrayList<PostModel> posts = new ArrayList<PostModel>();
                        posts.add(newPost);
                        sectionAdapter.addSection(mContext.getResources().getString(R.string.you_section_title), new PostAdapter(posts), 0);
                        if (setAdapter) {
                            getListView().removeFooterView(mListFooterRow);
                            setListAdapter(sectionAdapter);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sectionAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            loadingView.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * While a fetch runs, the removal waits for its completion callback; otherwise it happens now.
     * Section 0 is taken as the You section. The section is removed only when its count reaches 0,
     * which happens only when user assistance is hidden; otherwise the header turns on and the
     * count stays 1.
     */
    private void removePost(String id) {
        try {
            if (!SolvizaApplication.isNullOrBlank(id)) {
                if (mPostBuilder != null && mPostBuilder.getStatus() == AsyncTask.Status.RUNNING) {
                    mPostBuilder.setPostExecuteCallback(new PostExecuteCallback() {
                        @Override
                        public void onPostExecute() {
                            PostAdapter meAdapter = (PostAdapter) sectionAdapter.getAdapter(0);
                            if (meAdapter.removePost(id)) {
                                // refresh list view
                                sectionAdapter.notifyDataSetChanged();

                                // remove section if there are no posts
                                if (meAdapter.getCount() == 0) {
                                    sectionAdapter.removeSection(0);
                                    setListAdapter(sectionAdapter);
                                }
                            }
                        }
                    });
                } else {
                    PostAdapter meAdapter = (PostAdapter) sectionAdapter.getAdapter(0);
                    if (meAdapter.removePost(id)) {
                        // refresh list view
                        sectionAdapter.notifyDataSetChanged();

                        // remove section if there are no posts
                        if (meAdapter.getCount() == 0) {
                            sectionAdapter.removeSection(0);
                            setListAdapter(sectionAdapter);
                        }
                    }
                }
            }
            loadingView.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Records the date and opens the all-categories screen for it: the map, the category list with
     * the last map bounds, or the plain category list, chosen by plans_view_settings.
     */
    public void onDateChange(Calendar date) {
        mSelectedDate = date.getTime();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getString("plans_view_settings", "List").equals("Map")) {
            Intent intent = new Intent(this, PlansMapActivity.class);
            intent.putExtra("CategoryId", "-1");
            intent.putExtra("CategoryName", "Everything");
            intent.putExtra("SelectedDate", date.getTimeInMillis());
            startActivity(intent);
        } else if (prefs.getString("plans_view_settings", "List").equals("MapFiltered")) {
            Intent intent = new Intent(this, CategoryActivity.class);
            intent.putExtra("CategoryId", "-1");
            intent.putExtra("CategoryName", "Everything");
            intent.putExtra("SelectedDate", date.getTimeInMillis());

            Region lastVisibleRegion = solvizaApplication.getLastMapRegion();
            if (lastVisibleRegion != null) {
                intent.putExtra("EastBound", lastVisibleRegion.getEastBound());
                intent.putExtra("NorthBound", lastVisibleRegion.getNorthBound());
                intent.putExtra("WestBound", lastVisibleRegion.getWestBound());
                intent.putExtra("SouthBound", lastVisibleRegion.getSouthBound());
            }

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CategoryActivity.class);
            intent.putExtra("CategoryId", "-1");
            intent.putExtra("CategoryName", "Everything");
            intent.putExtra("SelectedDate", date.getTimeInMillis());
            startActivity(intent);
        }
    }

    /**
     * Syncs the day strip with a date chosen on another screen: it clears every highlight, then,
     * unless the date is today, highlights that day and all later days and moves the indicator
     * onto it.
     */
    private class DateUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_DATE_PICKER)) {
                if (intent.hasExtra("SelectedDate")) {
                    // hasExtra is checked first, so the default of 0 is never used.
                    mSelectedDate = new Date(intent.getLongExtra("SelectedDate", 0));
                    resetSelectedDates();

                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    // When the date is today, nothing more is done: every button stays cleared and
                    // the indicator stays hidden.
                    if (mSelectedDate.getTime() != today.getTimeInMillis()) {
                        // Subtracting one day turns the strictly-later test into "this day or
                        // later": for day D at midnight the threshold is midnight of D - 1, so D
                        // and every following day light up.
                        setFutureDatesSelected(mSelectedDate.getTime() - DateUtils.DAY_IN_MILLIS);

                        RelativeLayout buttonContainer = (RelativeLayout) findViewById(R.id.plans_date_button_container);
                        Calendar c = Calendar.getInstance();
                        c.setTime(mSelectedDate);
                        // findViewWithTag matches with Calendar.equals, which compares the time
                        // and the calendar settings, so a button is found only when the broadcast
                        // time is the local midnight that the button tags hold.
                        View button = buttonContainer.findViewWithTag(c);

                        View selectedView = button.findViewById(R.id.background_date_selected);
                        View dateNumber = button.findViewById(R.id.date_number);

                        Resources r = getResources();
                        if (selectedView != null) {
                            // Same indicator placement as the click handler, so both paths put the
                            // indicator in the same spot for a given day.
                            mIndicator.setX(button.getX() + selectedView.getX() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r.getInteger(R.integer.date_indicator_padding_left), r.getDisplayMetrics()));
                        } else {
                            float backgroundDateSelectedWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, r.getDisplayMetrics());
                            float offset = ((float) button.getMeasuredWidth() / 2) - (backgroundDateSelectedWidthPx / 2);
                            mIndicator.setX(button.getX() + offset + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r.getInteger(R.integer.date_indicator_padding_left), r.getDisplayMetrics()));
                        }
                        if (dateNumber != null) {
                            mIndicator.setY((dateNumber.getY() + ((float) dateNumber.getHeight() / 2)) - ((float) mIndicator.getHeight() / 2));
                        }
                        mIndicator.setVisibility(View.VISIBLE);

                        // Saved so that onResume puts the indicator back here.
                        mIndicatorPosX = mIndicator.getX();

                        Rect rect = new Rect();
                        button.getLocalVisibleRect(rect);
                        // The button's left visible edge becomes the offset that
                        // onWindowFocusChanged scrolls back to.
                        scrollX = rect.left;
                    }
                }
            }
        }
    }
}
