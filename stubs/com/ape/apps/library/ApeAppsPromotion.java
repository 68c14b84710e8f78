// Stand-in for the maker's market and promotion service (com.ape.apps.library.ApeAppsPromotion), not rebuilt:
// it shows no prompt, and with no market server to ask, no update is ever ready.
package com.ape.apps.library;

import android.app.Activity;

public class ApeAppsPromotion {

	private final String platform;

	public ApeAppsPromotion(Activity activity, String appName, String marketId, String version, String appPackage, String platform) {
		this.platform = platform;
	}

	// The market is the one that the platform names
	public String getMarketName() {
		return platform;
	}

	public void presentRateIfTime(Activity activity) {
	}

	public boolean updateReady() {
		return false;
	}

	public void presentUpdate(Activity activity) {
	}
}
