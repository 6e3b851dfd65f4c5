/*
 * Shadows a platform class outside the public SDK, named by string because it cannot be referenced
 * directly. Its one check always answers false, so each launch that asks takes the ordinary
 * activity path.
 */
package com.dalmenia.logistics.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** LocalActivityManager's launches ask this; no activity of the app is an SDK sandbox activity. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class HostSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
