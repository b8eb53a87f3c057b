/*
 * Stand-in for the Airpush ad client (an outside ad service that is not rebuilt here). It shows no
 * ads and makes no network calls; it only logs that the app started it.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {
	public Airpush(Context context, String appId, String apiKey, boolean testMode, boolean enablePushNotification,
			boolean enableIcon) {
		Log.i("Airpush", "ad client stand-in started for " + context.getPackageName());
	}
}
