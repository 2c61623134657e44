package com.solviza.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.solviza.android.R;

/**
 * The market update screen a push with a url opens: it sends the user to the app's page in the
 * store and closes itself.
 */
public class MarketUpdateActivity extends SolvizaActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No store app on this device.
			Toast.makeText(this, "No store app found to update " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
