/*
 * A settings entry that opens a dialog showing the installed app's version name above a linkified
 * about text, and whose buttons launch WebActivity on the privacy URL. The constructor sets the
 * version as the dialog message, onCreateDialogView builds the body from the preference's dialog
 * layout, and onClick reacts to the button that was pressed.
 */
package com.solviza.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solviza.android.activities.WebActivity;

public class AboutDialogPreference extends DialogPreference
{
	private View root;
	private Context mContext;
	
	/**
	 * NameNotFoundException from getPackageInfo is declared rather than caught, so creating the
	 * preference fails if the app's own package cannot be looked up.
	 */
	public AboutDialogPreference(Context context, AttributeSet attrs) throws PackageManager.NameNotFoundException
	{
		super(context, attrs);
		this.mContext = context;
	    String pn = context.getApplicationInfo().packageName;
	    PackageInfo pi = context.getPackageManager().getPackageInfo(pn, 0);
	    // The version name from the package info becomes the dialog's message text.
	    setDialogMessage(pi.versionName);
	    
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	    // Both dialog buttons open the same privacy page.
	    if (which == DialogInterface.BUTTON_POSITIVE)
	    {
	      // Button1
	    	Intent termsIntent = new Intent(mContext, WebActivity.class);
	    	termsIntent.putExtra("Url", mContext.getResources().getString(R.string.privacy_url));
	    	// NoGuess is sent as true alongside the Url extra; what it changes is decided by
	    	// WebActivity.
	    	termsIntent.putExtra("NoGuess", true);
	    	mContext.startActivity(termsIntent);
	    }
	    else if (which == DialogInterface.BUTTON_NEGATIVE)
	    {
	      // Button2
	    	
	    	Intent termsIntent = new Intent(mContext, WebActivity.class);
	    	termsIntent.putExtra("Url", mContext.getResources().getString(R.string.privacy_url));
	    	termsIntent.putExtra("NoGuess", true);
	    	mContext.startActivity(termsIntent);
	    }
	}
	
    @Override
    public View onCreateDialogView()
    {
      LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The layout is inflated with no parent view.
      this.root = li.inflate(getDialogLayoutResource(), null);
      TextView aboutUs = (TextView)root.findViewById(R.id.aboutUsText);
      // The about text is filled in only if the layout contains this view; otherwise the layout is
      // returned as inflated.
      if (aboutUs!= null)
      {
	      SpannableString ss = new SpannableString(mContext.getText(R.string.about_us));
	      // Web addresses in the string become clickable spans, and the link movement method is
	      // what lets a tap on one open it.
	      Linkify.addLinks(ss, Linkify.WEB_URLS);
	      aboutUs.setText(ss);
	      aboutUs.setMovementMethod(LinkMovementMethod.getInstance());
      }
      return this.root;
    }
    
   

}
