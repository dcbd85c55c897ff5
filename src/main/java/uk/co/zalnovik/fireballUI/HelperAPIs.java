package uk.co.zalnovik.fireballUI;

import android.app.PendingIntent;
import android.os.Build;

public final class HelperAPIs
{
	public static int getAndroidVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The widget rebuilds its PendingIntents on every update, so the current intent replaces a
	 * stored one. FLAG_IMMUTABLE exists from API 23 and is required from API 31.
	 */
	public static int getPendingIntentFlags()
	{
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (getAndroidVersion() >= 23)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return flags;
	}
}
