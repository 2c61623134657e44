/*
 * Turns a push message's extras into a status-bar notification while holding a partial wake lock.
 * Defaults built from the app name are overridden by the ticker, title and text extras. A post_id,
 * url or promotion_id extra, checked in that order, picks the screen the notification opens; with
 * none of them, nothing is posted. Post and promotion notifications open a task with the main tabs
 * below the detail screen, and they raise the activity badge count, which is broadcast to the main
 * tabs screen. A promotion is posted only after its contest has been fetched asynchronously.
 */
package com.solviza.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

import com.solviza.android.Extras.PostModel;
import com.solviza.android.Extras.Promotion;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.activities.ContestActivity;
import com.solviza.android.activities.MainTabsActivity;
import com.solviza.android.activities.MarketUpdateActivity;
import com.solviza.android.activities.PostDetailTabActivity;
import com.solviza.android.activities.SplashActivity;
import com.solviza.android.net.ContestBuilder;
import com.solviza.android.net.NetDelegate;

public class NotificationService extends IntentService{

	/**
	 * Set in onCreate and used for every notify, including the one in the delayed contest
	 * callback.
	 */
	NotificationManager mNotificationManager;
	/**
	 * These per-intent fields are reassigned for each handled intent; IntentService handles one
	 * intent at a time on its worker thread.
	 */
	private PendingIntent contentIntent;
	private Notification notification;
	private Intent notificationIntent;
	private CharSequence tickerText;
	private CharSequence contentTitle;
	private CharSequence contentText;
	private int threadId;
	private Intent mainTabsIntent;


	public NotificationService() {
		super("NotificationService");
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	public void onHandleIntent(Intent intent) {
		WakeLock lock = null;
		try
		{
			PowerManager pm =  (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationWakeLock");
			if(!lock.isHeld()){
				lock.acquire();
			}
			int icon = R.drawable.icon;
			tickerText =getApplication().getResources().getString(R.string.app_name);
			contentTitle =tickerText + " default notification";
			contentText = tickerText;
			// This is the default notification id. Post and promotion ids replace it, so a new
			// push for the same item replaces its earlier notification.
			threadId = 1;

			String postId = null;
			String promotionId = null;
			String url = null;
			boolean isSuggested = false;
			if(intent.hasExtra("ticker_message")){
				tickerText = intent.getStringExtra("ticker_message");
			}
			// C2DMReceiver always puts this extra, null for a push without a title.
			if(intent.getStringExtra("title_message") != null){
				contentTitle = intent.getStringExtra("title_message");
			}
			if(intent.hasExtra("full_message")){
				contentText = intent.getStringExtra("full_message");
			}
			
			if(intent.hasExtra("post_id")){
				try {
					postId = intent.getStringExtra("post_id");
					// A non-numeric id leaves threadId at 1 but keeps the string id, so the post
					// branch below still runs.
					threadId = Integer.parseInt(postId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(intent.hasExtra("promotion_id")){
				try {
					promotionId = intent.getStringExtra("promotion_id");
					threadId = Integer.parseInt(promotionId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(intent.hasExtra("url")){
				url = intent.getStringExtra("url");
			}
			if(intent.hasExtra("isSuggested")){
				isSuggested  = intent.getBooleanExtra("isSuggested",false);
			}         

			long when = System.currentTimeMillis();

			notification = new Notification(icon, tickerText, when);
			// Lights and auto-cancel apply to every notification. Sound is added only when the
			// setting is "On", which is also the default.
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String notifMode = sp.getString("notification_sound_settings", "On");

			if(notifMode.equals("On")){
				notification.defaults |= Notification.DEFAULT_SOUND;
			} 

			Context context = getApplicationContext();
			notificationIntent = new Intent(context, SplashActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			if(postId != null ){

				mainTabsIntent = new Intent(context,MainTabsActivity.class);
				// NEW_TASK is needed to start the activity stack from a service context.
				mainTabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent = new Intent(context, PostDetailTabActivity.class);
				// Builds a post carrying the title, post id and suggested flag, which is handed to
				// the detail screen as JSON.
				PostModel post = new PostModel((String)contentTitle,"0",null,null,null,null,null,"",null,null,postId,null,false,null,null,isSuggested);
				notificationIntent.putExtra("Post", post.toJSONString());
				notificationIntent.putExtra("PostId", postId).putExtra("PostTitle", contentTitle);
				if(intent.hasExtra("tab")){
					notificationIntent.putExtra("tab_index",intent.getIntExtra("tab", 0));
				}

				notificationIntent.putExtra("from_notification", true);
				if(intent.hasExtra("SubType") || intent.hasExtra("Type")){
					// SubType takes precedence over Type when both are present.
					notificationIntent.putExtra("notification_type", intent.hasExtra("SubType") ? intent.getStringExtra("SubType") : intent.getStringExtra("Type"));

				}
				// The action makes intents for different posts differ under Intent.filterEquals,
				// which ignores extras, so their PendingIntents are not merged into one.
				notificationIntent.setAction(postId);
				// getActivities places the main tabs below the post detail, so Back from the
				// detail returns to the tabs; FLAG_ONE_SHOT lets the PendingIntent fire only once.
				contentIntent = PendingIntent.getActivities(this, 0, new Intent[]{mainTabsIntent,notificationIntent}, PendingIntent.FLAG_ONE_SHOT);

				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				// Reusing the same id for the same post replaces that post's previous
				// notification.
				mNotificationManager.notify(threadId, notification);

				// This cast needs the application context to be SolvizaApplication.
				int badgeCount = ((SolvizaApplication)context).incrementActivityBadgeCount();
				Bundle bundle = new Bundle();

				bundle.putInt("BadgeCount", badgeCount);
				Intent updateBadgeIntent = new Intent("com.solviza.android.activities.maintab.activity.update");
				updateBadgeIntent.putExtras(bundle);
				// Sends the new badge count to the main tabs screen.
				this.sendBroadcast(updateBadgeIntent);


			} else if(url!= null){

				// A url notification opens the update screen; the url itself is not passed to that
				// screen.
				notificationIntent = new Intent(context, MarketUpdateActivity.class);
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(threadId, notification);

			}else if(promotionId != null){
				mainTabsIntent = new Intent(context,MainTabsActivity.class);
				mainTabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent = new Intent(context, ContestActivity.class);
				// The action keeps PendingIntents for different promotions distinct, as with
				// posts.
				notificationIntent.setAction(promotionId);
				SolvizaApplication app = (SolvizaApplication)context;
				// Here the notification is posted only from the callback, after the contest is
				// fetched. A later intent overwrites the service's fields before it runs, so the
				// callback keeps this intent's values.
				final Intent contestIntent = notificationIntent, tabsIntent = mainTabsIntent;
				final Notification contestNotification = notification;
				final CharSequence title = contentTitle, text = contentText;
				final int id = threadId;
				new ContestBuilder(app, null,new NetDelegate<Promotion>(){
					@Override
					public void execute(Promotion p) {
						try {
							
							
							// The fetched contest is passed to the contest screen as JSON.
							contestIntent.putExtra("Contest", p.toJSONString());
							contestIntent.putExtra("from_notification", true);

							contentIntent = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{tabsIntent,contestIntent}, PendingIntent.FLAG_ONE_SHOT);
							contestNotification.setLatestEventInfo(getApplicationContext(), title, text, contentIntent);
							mNotificationManager.notify(id, contestNotification);

							// The badge is raised only once the contest has been fetched. Any
							// exception thrown before notify is printed and leaves no
							// notification.
							int badgeCount = ((SolvizaApplication)getApplicationContext()).incrementActivityBadgeCount();
							Bundle bundle = new Bundle();
							bundle.putInt("BadgeCount", badgeCount);
							Intent updateBadgeIntent = new Intent("com.solviza.android.activities.maintab.activity.update");
							updateBadgeIntent.putExtras(bundle);
							sendBroadcast(updateBadgeIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}}).execute();
			}
		}
		finally
		{
			if (lock != null)
			{
				if(lock.isHeld()){
					lock.release();
				}
			}
		}
	}
}
