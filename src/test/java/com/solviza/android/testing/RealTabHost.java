package com.solviza.android.testing;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
/** Lets the real TabHost run (Robolectric's default shadow never starts tab content intents). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
