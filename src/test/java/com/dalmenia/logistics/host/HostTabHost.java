package com.dalmenia.logistics.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Empty shadow: lets Android's own TabHost code start the tab content activities. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
