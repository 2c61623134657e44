/*
 * Subclasses Android's Address and adds nothing beyond its locale constructor.
 */
package com.solviza.android.Extras;

import android.location.Address;

import java.util.Locale;

public class SolvizaAddress extends Address
{

	public SolvizaAddress(Locale locale)
	{
		super(locale);
	}

}
