/*
 * An empty shadow for TabHost.TabSpec, so its real methods run.
 */
package com.solviza.android.testing;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
