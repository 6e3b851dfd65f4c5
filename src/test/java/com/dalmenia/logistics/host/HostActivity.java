/*
 * Replaces Robolectric's Activity shadow with one whose getParent reads the private field that
 * Activity itself sets. HostActivityGroup and HostTabActivity extend it, so tab hosts and their
 * child activities share this behaviour.
 */
package com.dalmenia.logistics.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * getParent() answers the parent that Android's own code attached (a tab's ActivityGroup), as on a
 * device; Robolectric's activity shadow keeps a parent field of its own.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
