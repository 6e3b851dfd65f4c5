package com.dalmenia.logistics.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Empty shadow: lets Android's own TabHost.TabSpec code run. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
