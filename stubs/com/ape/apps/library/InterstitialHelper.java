// Stand-in for the maker's interstitial ads (com.ape.apps.library.InterstitialHelper), not rebuilt:
// no ad is shown, it logs where one would show.
package com.ape.apps.library;

import android.app.Activity;
import android.util.Log;

public class InterstitialHelper {

	public InterstitialHelper(Activity activity, String platform, String mobfoxId, String admobInterstitialId, String amazonId) {
	}

	public void onCreate() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void showInterstitial() {
		Log.d("InterstitialHelper", "an interstitial would show here");
	}
}
