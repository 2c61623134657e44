package com.solviza.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the periodic broadcast that makes the service re-register for push messages, and runs
 * the registration when that broadcast arrives.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		// Action names are prefixed with the package name, so sender and receiver must build them
		// the same way.
		if (action.equals(context.getPackageName( ) + ".intent.action.SYNC_C2DM")) {
			context.startService(new Intent( ).setAction(context.getPackageName() + ".intent.action.REGISTER_C2DM"));
		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(context.getPackageName( ) + ".intent.action.SCHEDULE_SYNC_C2DM")) {
			Intent registerIntent = new Intent(context.getPackageName( ) + ".intent.action.SYNC_C2DM");
			PendingIntent registerPIntent = PendingIntent.getBroadcast(context,
					0 /* requestCode*/, registerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first stops a reboot or repeated schedule request from stacking alarms on
			// the same PendingIntent.
			am.cancel(registerPIntent);
			// A trigger time of 0 is already past, so this fires the registration right away. It
			// has its own request code, or the repeating alarm below would replace it.
			am.set(AlarmManager.RTC_WAKEUP, 0 /* triggerAtTime */,
					PendingIntent.getBroadcast(context, 1, registerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			// First repeat comes 6 hours (360 min) after scheduling, then about every 12 hours
			// (720 min); the inexact timing lets the system batch it.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					(System.currentTimeMillis( ) + 360 * 60 * 1000)
					/* first sync 6 hours later */,
					720 * 60 * 1000 /* interval 12 hours */,
					registerPIntent);
		}
	}
}
