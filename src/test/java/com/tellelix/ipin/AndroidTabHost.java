package com.tellelix.ipin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run Android's own code: Robolectric's default stand-ins keep the
 * tabs in a list of their own, so no tab change reaches a listener and TabWidget stays empty.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
