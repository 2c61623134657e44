/*
 * Receives Google C2DM broadcasts and forwards their content to services as intents whose actions
 * are the app's package name plus a suffix. Registration results go to handleRegistration, which
 * passes a new id on with UPDATE_C2DM_ID and asks for a retry on SERVICE_NOT_AVAILABLE. Incoming
 * pushes go to handleMessage, which can start one NOTIFY service for each kind of target found in
 * the payload. The receiving services must declare these exact package-based actions.
 */
package com.solviza.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class C2DMReceiver extends BroadcastReceiver {

	Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than these two C2DM actions is ignored.
		if (intent.getAction( ).equals("com.google.android.c2dm.intent.REGISTRATION"))
			this.handleRegistration(context, intent);
		else if (intent.getAction( ).equals("com.google.android.c2dm.intent.RECEIVE"))
			this.handleMessage(context, intent);
	}
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		// An error extra takes priority, so no registration id is forwarded in that case.
		if (intent.getStringExtra("error") != null) {
			// Registration failed
			String errorCode = intent.getStringExtra("error");
			// Only this code starts a service; every other error code, listed below or not, leads
			// to no action.
			if ("SERVICE_NOT_AVAILABLE".equals(errorCode)) {
				// Ask for the registration to be retried later
				Intent updateIntent = new Intent( ).setAction(
						context.getPackageName( ) + ".intent.action.RETRY_REGISTER_C2DM");
				context.startService(updateIntent);
			}
			else if (errorCode.equals("ACCOUNT_MISSING")) {
			}
			else if (errorCode.equals("AUTHENTICATION_FAILED")) {
			}
			else if (errorCode.equals("TOO_MANY_REGISTRATIONS")) {
			}
			else if (errorCode.equals("INVALID_SENDER")) {
			}
			else if (errorCode.equals("PHONE_REGISTRATION_ERROR")) {
			}
		}
		else if (intent.getStringExtra("unregistered") == null) {
			// Reached only when neither an error nor an unregistered extra is present, and nothing
			// is sent if the id is missing.
			if (registration != null) {
				Intent updateIntent = new Intent( ).setAction(
						context.getPackageName( ) + ".intent.action.UPDATE_C2DM_ID").putExtra(
								"registration_id", registration);
				context.startService(updateIntent);
			}

		}
	}
	private void handleMessage(Context context, Intent intent) {
		// Extract the message
		Bundle extras = intent.getExtras( );
		String message = extras.getString("message");
		String postId = extras.getString("PostId");
		String promotionId = extras.getString("PromotionId");
		String url = extras.getString("Url");
		String postTitle = extras.getString("Title");
		boolean isSuggested = false;
		// A post notification needs both message and PostId; Title may be null and is passed on as
		// it is.
		if (message != null && postId != null)
		{
			Intent notificationIntent = new Intent( ).setAction(
					context.getPackageName( ) + ".intent.action.NOTIFY");
			notificationIntent = notificationIntent.putExtra("full_message", message);
			notificationIntent = notificationIntent.putExtra("post_id", postId);
			notificationIntent = notificationIntent.putExtra("title_message",postTitle);
			// Type Comment adds tab 1, while Type VendorPost sets isSuggested instead; for
			// example, Type=Comment gives tab=1 and isSuggested=false.
			if (extras.containsKey("Type") && extras.getString("Type").equals("Comment") 
					&& (!extras.containsKey("Type") || !extras.getString("Type").equals("VendorPost")))
				notificationIntent.putExtra("tab", 1);
			else if (extras.containsKey("Type") && extras.getString("Type").equals("VendorPost"))
				isSuggested = true;
			
			// Type and SubType are copied through unchanged whenever they are present.
			if (extras.containsKey("Type"))
				notificationIntent.putExtra("Type", extras.getString("Type"));
			if (extras.containsKey("SubType"))
				notificationIntent.putExtra("SubType", extras.getString("SubType"));
			
			notificationIntent.putExtra("isSuggested", isSuggested);
			
			context.startService(notificationIntent);
		}
			
		// The three checks are independent, so a payload carrying both PostId and Url starts two
		// NOTIFY services.
		if (message != null && promotionId != null)
		{
			Intent notificationIntent = new Intent( ).setAction(
					context.getPackageName( ) + ".intent.action.NOTIFY");
			notificationIntent = notificationIntent.putExtra("full_message", message);
			notificationIntent = notificationIntent.putExtra("promotion_id", promotionId);
			notificationIntent = notificationIntent.putExtra("title_message",postTitle);
			context.startService(notificationIntent);
		}
		
		if (message != null && url != null)
		{
			Intent notificationIntent = new Intent( ).setAction(
					context.getPackageName( ) + ".intent.action.NOTIFY");
			notificationIntent = notificationIntent.putExtra("full_message", message);
			notificationIntent = notificationIntent.putExtra("url", url);
			notificationIntent = notificationIntent.putExtra("title_message",postTitle);
			context.startService(notificationIntent);
		}
	}
}
