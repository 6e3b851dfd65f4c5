package com.dalmenia.logistics.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Empty shadow: lets Android's own TabActivity code run instead of Robolectric's replacement. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class HostTabActivity extends HostActivity {
}
