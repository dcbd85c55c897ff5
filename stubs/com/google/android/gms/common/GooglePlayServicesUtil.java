// Stand-in for Play services' availability check. Play services are not on this host, so it answers SERVICE_MISSING (1).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
