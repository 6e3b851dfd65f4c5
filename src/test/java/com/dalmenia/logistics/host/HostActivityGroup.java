package com.dalmenia.logistics.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Empty shadow: lets Android's own ActivityGroup and LocalActivityManager code run. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class HostActivityGroup extends HostActivity {
}
