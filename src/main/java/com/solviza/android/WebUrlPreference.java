/*
 * Defines a preference row, configured from XML, that logs a Countly event named by
 * key_more_select, with the row's title as a segment, and then opens WebActivity on the row's URL.
 */
package com.solviza.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solviza.android.activities.WebActivity;

import java.util.HashMap;

import ly.count.android.api.Countly;

public class WebUrlPreference extends Preference {
	private Context mContext;
	private String url;
	
	public WebUrlPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.web_url_preference);
		// url is null when the XML omits the url attribute.
		url = typedArray.getString(R.styleable.web_url_preference_url);
		typedArray.recycle();
	}
	
	@Override
	public void onClick() {
		HashMap<String, String> seg = new HashMap<String, String>();
		// The title is cast to String, so a title of another CharSequence type throws
		// ClassCastException.
		seg.put(mContext.getString(R.string.seg_title),(String) getTitle());
		Countly.sharedInstance().recordEvent(mContext.getString(R.string.key_more_select), seg, 1);

		Intent webIntent = new Intent(mContext, WebActivity.class);
		webIntent.putExtra("Url", url);
		webIntent.putExtra("NoGuess", true);
		
		mContext.startActivity(webIntent);
	}
}
