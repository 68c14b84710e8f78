// Stand-in for the maker's analytics service (com.ape.apps.library.AnalyticsHelper), not rebuilt:
// nothing is sent anywhere, each call logs what it is given.
package com.ape.apps.library;

import android.app.Activity;
import android.util.Log;

public class AnalyticsHelper {

	private static final String TAG = "AnalyticsHelper";

	public AnalyticsHelper(Activity activity, String trackingId, String appName) {
		Log.d(TAG, "tracking " + appName + " as " + trackingId);
	}

	public void trackInstall(String market) {
		Log.d(TAG, "install from " + market);
	}

	public void trackScreen(String screen, boolean newSession) {
		Log.d(TAG, "screen " + screen);
	}

	public void trackCustomScreen(String trackingId, String appName) {
		Log.d(TAG, "custom screen " + appName + " as " + trackingId);
	}
}
