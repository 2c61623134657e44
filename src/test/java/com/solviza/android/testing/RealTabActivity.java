/*
 * Registers the plain activity shadow for TabActivity, adding nothing.
 */
package com.solviza.android.testing;
import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {}
